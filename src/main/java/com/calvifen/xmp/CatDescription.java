/*
 * Maps an rdf:Description whose single required Category element holds an integer category index,
 * 0 by default.
 */
package com.calvifen.xmp;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Description")
@Namespace(prefix = "rdf", reference = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
public class CatDescription extends RDFDescription{
	
	@Element
	private int Category = 0;
	
	public int getCategory() {
		return Category;
	}

	public void setCategory(int category) {
		this.Category = category;
	}
}
