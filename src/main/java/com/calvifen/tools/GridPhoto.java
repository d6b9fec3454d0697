/*
 * Holds what a photo grid shows for one entry: file name, folder flag, rating, category and tags.
 * Every field is public, so other code sets path, selection and the USB and tag flags directly.
 */
package com.calvifen.tools;

import java.util.ArrayList;

public class GridPhoto 
{

	public String filename=null;
	public String filepath=null;
	public boolean isFolder=false;
	public boolean isUSB=false;
	public boolean isSelected=false;
	
	public int rating =0;
	public int category =0;
	
	public boolean isTags=false;
	public ArrayList<String> tags = new ArrayList<String>();
	
	
	public GridPhoto(String filename,int rating,int cat,ArrayList<String> tags,boolean isfolder)
	{
		this.filename = filename;
		this.isFolder=isfolder;
		this.rating=rating;
		this.category=cat;
		// Stores the caller's list itself, so later changes to it show here; a null list replaces
		// the empty default.
		this.tags=tags;
	}
	
	public GridPhoto(String filename,boolean isfolder)
	{
		this.filename = filename;
		this.isFolder=isfolder;
	}
	
	@Override
	public String toString()
	{
		return "grid photo:"+filename;
	}
	
	public String getFilename() {
		return filename;
	}

	public boolean isFolder() {
		return isFolder;
	}
	
}
