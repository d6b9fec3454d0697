/*
 * Maps an rdf:Description with one required integer Rating element; RDF.getRating returns the
 * first such entry it finds.
 */
package com.calvifen.xmp;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Description")
@Namespace(prefix = "rdf", reference = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
public class RatingDescription extends RDFDescription{
	
	@Element
	private int Rating = 0;

	public int getRating() {
		return Rating;
	}

	public void setRating(int rating) {
		this.Rating = rating;
	}
}
