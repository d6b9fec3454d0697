/*
 * SAX handler that parses the text inside a validateResponse element as an integer into the public
 * result field. result stays -1 if no such element appears.
 */
package com.calvifen.licensing;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LicenseValidationHandler extends DefaultHandler
{
    public  int result = -1;
    private boolean in_innertag = false;
    private boolean in_mytag = false;

    @Override
    public void startDocument() throws SAXException
    {
    }
    public void endDocument() throws SAXException
    {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        if (true == localName.equals("validateResponse"))
            this.in_mytag = true;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (localName.equals("validateResponse"))
            this.in_mytag = false;
    }

    public void characters(char ch[], int start, int length)
    {
        // A parser may split an element's text across several characters calls, and each piece is
        // parsed on its own. A piece that fails to parse is printed and leaves result unchanged.
        if (this.in_mytag)
            try {result=Integer.parseInt(new String(ch, start, length));}
            catch (Exception e){System.out.println("error parsing xml: "+e.toString());}
    }
}
