/*
 * Root x:xmpmeta element of the XMP packet, with a fixed toolkit attribute and one required
 * rdf:RDF child. The constructor creates an empty RDF, which setRDF can replace.
 */
package com.calvifen.xmp;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root
@Namespace(prefix = "x", reference = "adobe:ns:meta/")
public class Xmpmeta {
 
	@Attribute
	@Namespace(prefix = "x", reference = "adobe:ns:meta/")
	private String xmptk = "Adobe XMP Core 5.3-c007 1.136881, 2010/06/10-18:11:35";
    
    @Element
	@Namespace(prefix = "rdf", reference = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
    private RDF RDF = null; 

    public Xmpmeta() {
        this.RDF = new RDF();
    }

    public RDF getRDF() {
        return RDF;
    }

    public void setRDF(RDF rDF) {
        RDF = rDF;
    }

}
