/*
 * Simple XML mapping for the main rdf:Description of an XMP packet. It carries an optional about
 * attribute, a creator tool, a required rating, an optional label and a raw file name, plus a
 * nested subject for tags. Plain fields are serialised through their annotations. Tag calls pass
 * straight through to the Subject object.
 */
package com.calvifen.xmp;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Description")
@Namespace(prefix = "rdf", reference = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
public class AboutDescription extends RDFDescription {

	@Attribute(required = false)
	private String About = "";
	
	@Element
	@Namespace(prefix = "xmp", reference = "http://ns.adobe.com/xap/1.0/")
	private String CreatorTool = "RawVision (Android)";
	
	@Element(name="Rating")
	@Namespace(prefix = "xmp", reference = "http://ns.adobe.com/xap/1.0/")
	private int  eRating = 0;
	
	@Element(name="Label", required=false)
	@Namespace(prefix = "xmp", reference = "http://ns.adobe.com/xap/1.0/")
	private String eLabel = "";
	
	
	/**
	 * This is the only element here that starts null; RDF.setFilename fills it when adding this
	 * description.
	 */
	@Element
	@Namespace(prefix = "crs", reference = "ns.adobe.com/camera-raw-settings/1.0/")
	private String RawFileName = null;
	
	@Element(name="subject", required=false)
	private Subject subject = new Subject();

	
	
	public String getAbout() { return About; }
	public void setAbout(String about) { this.About = about; }
	public int getRating() { return eRating; }
	public void setRating(int rating) { this.eRating = rating; }
	public String getLabel() { return eLabel; }
	public void setLabel(String label) { this.eLabel = label; }
	public String getRawFileName() { return RawFileName; }
	public void setRawFileName(String rawFileName) { RawFileName = rawFileName; }
	

	//Tags/Subjects
	public void addTag(String tag){
		// Tags are stored in the nested Subject, so getTags reads back from the same object.
		subject.addTag(tag);
	}
	
	public ArrayList<String> getTags(){
		return subject.getTags();
	}
	
}
