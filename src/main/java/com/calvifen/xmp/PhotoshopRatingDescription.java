/*
 * Maps an rdf:Description with one integer Urgency element, exposed as getRating and setRating.
 * RDF.setRating stores the rating unscaled here, so 4 stays 4.
 */
package com.calvifen.xmp;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Description")
@Namespace(prefix = "rdf", reference = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
public class PhotoshopRatingDescription extends RDFDescription{
	
	@Element
	@Namespace(prefix = "Photoshop", reference = "http://ns.adobe.com/photoshop/1.0/")
	private int Urgency = 0;

	//Alternative Name: Urgency
	public int getRating() {
		return Urgency;
	}

	public void setRating(int rating) {
		this.Urgency = rating;
	}
}
