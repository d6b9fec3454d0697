/*
 * Wraps one Bag under the lr prefix and forwards tag writes and reads to it.
 */
package com.calvifen.xmp;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

@Namespace(prefix="lr",reference="http://ns.adobe.com/lightroom/1.0/")
public class HierarchicalSubject {
	
	@Element(name="Bag")
	private Bag bag = new Bag();

	public void addTag(String tag){
		bag.addTag(tag);
	}
	
	public ArrayList<String> getTags(){
		return bag.getTags();
	}
	
}
