/*
 * One rdf:li entry holding a single tag as text; the no-argument constructor gives an empty string
 * and lets the serialiser create instances.
 */
package com.calvifen.xmp;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Text;

@Namespace(prefix="rdf",reference="http://www.w3.org/1999/02/22-rdf-syntax-ns#")
public class Li {
	
	@Text(required=false)
	public String li;
	
	public Li(String li) {
		this.li = li;
	}
	
	public Li() {
		this.li = "";
	}
	
	
}
