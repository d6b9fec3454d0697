/*
 * Holds tag strings as inline rdf:li children of a Bag element, converting between Li wrappers and
 * plain strings.
 */
package com.calvifen.xmp;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

@Namespace(prefix="rdf",reference="http://www.w3.org/1999/02/22-rdf-syntax-ns#")
public class Bag {
	@ElementList(inline=true, required=false)
	private ArrayList<Li> tags = new ArrayList<Li>();
	

	public void addTag(String tag){
		tags.add(new Li(tag));
	}
	
	public ArrayList<String> getTags(){
		// Returns null when the list field is null; otherwise each call builds a new list.
		if(tags==null) return null;
		ArrayList<String> list = new ArrayList<String>();
		for(Li li : tags){
			list.add(li.li);
		}
		return list;
	}

}
