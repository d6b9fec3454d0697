/*
 * Maps an rdf:Description whose single integer Rating element sits in its own namespace.
 * RDF.setRating fills it with a scaled value, so a rating of 3 is stored as 59.
 */
package com.calvifen.xmp;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Description")
@Namespace(prefix = "rdf", reference = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
public class MicrosoftPhotoRatingDescription extends RDFDescription{
	
	@Element
	@Namespace(prefix = "MicrosoftPhoto", reference = "http://ns.microsoft.com/photo/1.0")
	private int Rating = 0;
	
	public int getRating() {
		return Rating;
	}

	public void setRating(int rating) {
		this.Rating = rating;
	}
}
