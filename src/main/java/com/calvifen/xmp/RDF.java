/*
 * Builds and reads the rdf:RDF body as one inline list of Description subclasses. Setters add
 * entries to that list: setFilename adds the about entry, setRating adds three rating variants,
 * and setCategory adds the category entry. Getters return the first entry of the wanted type, or
 * -1 or null if there is none.
 */
package com.calvifen.xmp;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

public class RDF {

	@ElementList(inline=true, required=false)
	@Namespace(prefix = "rdf", reference = "http://ns.adobe.com/xap/1.0/")
	ArrayList<RDFDescription> Descriptions = new ArrayList<RDFDescription>(); 
	
	AboutDescription about = new AboutDescription();
	RatingDescription rating = new RatingDescription();
	CatDescription Category = new CatDescription();
	
	
	/**
	 * Changes made to about show in the output only once this call has added it to the list.
	 */
	public void setFilename(String FileName){
		about.setRawFileName(FileName);
		this.Descriptions.add(about);
	}

	public int getRating() {
		for(RDFDescription description : Descriptions){
			if(description instanceof RatingDescription){
				this.rating = (RatingDescription) description;
				return rating.getRating();
			}
		}
		return -1;
	}
	
	public int getCategory(){
		for(RDFDescription description : Descriptions){
			if(description instanceof CatDescription){
				this.Category = (CatDescription) description;
				return this.Category.getCategory();
			}
		}
		return -1;
	}

	public void setRating(int rating) {
		this.about.setRating(rating);
		
		this.rating.setRating(rating);
		this.Descriptions.add(this.rating);
		
		//Microsoft's format stores rating differently
		MicrosoftPhotoRatingDescription microsoftDescription = new MicrosoftPhotoRatingDescription();
		// Scales by 20 and subtracts 1, so 1 becomes 19, 5 becomes 99 and 0 becomes -1.
		microsoftDescription.setRating((rating*20) - 1);//Conversion, consider 1 star = 19
		Descriptions.add(microsoftDescription);
		
		PhotoshopRatingDescription photoshopDescription = new PhotoshopRatingDescription();
		photoshopDescription.setRating(rating);//No Conversion, same format
		Descriptions.add(photoshopDescription);
		
	}

	public void setCategory(int category) {
		this.Category.setCategory(category);
		// The label text is looked up by index through LabelsManager, so it is null unless a
		// manager has been created.
		about.setLabel(LabelsManager.getLabel(category));
		
		this.Descriptions.add(this.Category);
		
	}

	public void addTag(String tag) {
		about.addTag(tag); //Sub-Tag
		
	}

	public void setTags(ArrayList<String> tags) {
		
		for(String tag : tags){
			about.addTag(tag);
		}
		
	}

	public ArrayList<String> getTags() {
		// Reads tags from the list only, never from the about field, so a list without an about
		// entry yields null.
		for(RDFDescription description : Descriptions){
			if(description instanceof AboutDescription){
				return ((AboutDescription) description).getTags();
			}
		}
		return null;
	}
}
