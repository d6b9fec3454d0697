/*
 * Maps an rdf:Description under the lr prefix that carries a HierarchicalSubject, whose Bag stores
 * each added tag as an rdf:li entry. Reads return a fresh list of strings.
 */
package com.calvifen.xmp;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Description")
@Namespace(prefix = "lr", reference = "http://ns.adobe.com/lightroom/1.0/")
public class TagDescription extends RDFDescription{
	
	
	@Element
	private HierarchicalSubject hierarchicalSubject = new HierarchicalSubject();
	
	
	public void addTag(String tag){
		hierarchicalSubject.addTag(tag);
	}
	
	public ArrayList<String> getTags(){
		return hierarchicalSubject.getTags();
	}
	
	
}
