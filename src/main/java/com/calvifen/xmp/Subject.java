package com.calvifen.xmp;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

/**
 * The dc:subject element of the about description: one rdf Bag holding the keywords.
 */
@Namespace(prefix="dc",reference="http://purl.org/dc/elements/1.1/")
public class Subject {

	@Element(name="Bag")
	private Bag bag = new Bag();

	public void addTag(String tag){
		bag.addTag(tag);
	}

	public ArrayList<String> getTags(){
		return bag.getTags();
	}

}
