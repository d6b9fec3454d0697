/*
 * Shows favourite folder paths as plain text rows and handles taps on them. A tap reads the path
 * back from the tapped row's text and asks the fragment to open and show that folder. A long press
 * offers one action, removal, which passes the row position to the fragment. Rows come from the
 * adapter's own items list, which getCount and getView read instead of the list handed to the
 * superclass.
 */
package com.calvifen.RawVision.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.fragment.FolderManagerFragment;

import java.io.File;
import java.util.ArrayList;

public class FavListAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener 
{
	private		Context						mContext = null;
	/**
	 * Filled with a copy of the constructor list and replaced by reference in setItems; this list,
	 * not the superclass one, decides the rows.
	 */
	private		ArrayList<String>			items = new ArrayList<String>();	
	private		FolderManagerFragment		fragment = null;

	private int textSize;

	public FavListAdapter(Context context, int textViewResourceId, ArrayList<String> objects, FolderManagerFragment fragment,int textSize) 
	{
		super(context, textViewResourceId, objects);
		mContext = context;
		this.fragment=fragment;
		this.textSize=textSize;
		if(objects != null)
		{
			items.addAll(objects);
		}
	}
	
	public ArrayList<String> getItems() {
		return items;
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

    @Override
    public int getCount() 
    {
        // A null list set through setItems gives zero rows.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View v = convertView;
        TextView tv;
        // The text size is applied only to new TextViews; a recycled row keeps the size it was
        // created with.
        if (v == null) 
        {
        	tv = new TextView(mContext);
        	tv.setTextSize(textSize);
        }
        else 
        {	
        	tv = (TextView) v;
        }
        String item = items.get(position);
        if (item != null) 
        {
        	tv.setText(item);
        }
        tv.setBackgroundColor(Color.TRANSPARENT);
        return tv;
    }
    
    
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) 
	{

		// This local array shadows the items field. It has one entry, so index 0 in the click
		// handler is always the remove action.
		final CharSequence[] items = {mContext.getResources().getString(R.string.list_remfav)};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.actions);
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) 
		    {
		        Toast.makeText(mContext, items[item], Toast.LENGTH_SHORT).show();
		        if(item == 0)
		        {
					// position is the row that was long-pressed, captured as final when the menu
					// opened.
					fragment.remFavFolder(position);
				}
		    }
		});
		AlertDialog favMenu = builder.create();

		favMenu.show();

		
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Log.d("app", "onItemLongClick");
		
		// The path is taken from the row's displayed text, so it depends on getView having written
		// the full path there.
		TextView tv = (TextView) view;
		File folderFile = new File(tv.getText().toString());
		// show in 'current folder'
		fragment.openFolder(folderFile);
		// The folder is opened in the folder list first, then its images are shown.
		fragment.showMozaik(folderFile);
	}    
}
