/*
 * Shows a folder path as a row of clickable crumbs plus home, up and new-folder buttons, and
 * reports navigation to registered listeners. setPath rebuilds the crumbs from the path and
 * rebinds every button to that path, so the buttons do nothing until it has been called once.
 * Crumbs are built by BreadItem. Each click is sent to every listener in the order they were
 * added. Folder creation goes through a dialog, which hands the new path to onFolderCreated.
 */
package com.calvifen.RawVision.view;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvifen.RawVision.R;
import com.calvifen.tools.dialogs.DialogTools;

import java.util.ArrayList;

public class BreadCrumbView extends RelativeLayout {
	private Context mContext;
	private LinearLayout breads;
	private Button home,up,add;
	private View root;
	private String path;
	
	public interface BreadcrumbViewListener {
		public void onFolderCreated(String path);
		public void onFolderChanged(String path);
	}
	
	/**
	 * Listeners are not checked for duplicates, so one added twice is notified twice per click.
	 */
	ArrayList<BreadcrumbViewListener> listeners = new ArrayList<BreadcrumbViewListener>();
	
	
	public BreadCrumbView(Context context) {
		super(context);
        mContext = context;
        setup();
    }

    public BreadCrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    /**
     * Inflates the crumb layout into this view itself and keeps the crumb container and the three
     * buttons for setPath.
     */
    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.breadcrumb, this, true);
        breads = (LinearLayout) root.findViewById(R.id.breads);
        home = (Button) root.findViewById(R.id.button_home);
        up = (Button) root.findViewById(R.id.button_up);
        add = (Button) root.findViewById(R.id.button_add);
    }
    
    
	public void addListener(BreadcrumbViewListener l) {
		listeners.add(l);
	}
	
    public String getPath() {
		return path;
	}

	/**
	 * A null path throws at split. Example: "/sdcard/DCIM" splits into "", "sdcard", "DCIM",
	 * giving the crumbs "/", "sdcard" (to "/sdcard/") and "DCIM" (to "/sdcard/DCIM/"), and up goes
	 * to "/sdcard/".
	 */
	public void setPath(final String path) {
		this.path = path;
		// Old crumbs are removed first so that repeated calls do not pile up.
		breads.removeAllViews();
		
    	String[] segments = path.split("/");
    	
    	StringBuilder sb = new StringBuilder("/");
    	View rootBread = BreadItem.getNewItem(mContext, "/");
    	breads.addView(rootBread);
    	rootBread.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		for(BreadcrumbViewListener l:listeners)
        			l.onFolderChanged("/");
        	}
        });
    	
    	for(String s:segments){
    		// Skips the empty segments that a leading, doubled or trailing slash produces, so each
    		// crumb maps to a real folder name.
    		if(s!=null && !s.isEmpty() && !s.equals("/") && !s.equals("")){
	    		 View v = BreadItem.getNewItem(mContext, s);
	    		 sb.append(s);
	    		 sb.append("/");
	    		 breads.addView(v);
	    		 // Each crumb keeps its own snapshot of the builder, so it points to the folder up
	    		 // to and including its own segment, with a trailing slash.
	    		 final String destpath = sb.toString();
	    		 v.setOnClickListener(new OnClickListener() {
	            	@Override
	            	public void onClick(View v) {
	            		for(BreadcrumbViewListener l:listeners)
	            			l.onFolderChanged(destpath);
	            	}
	            });
    		}
        }
    	
    	
    	final StringBuilder destPath = new StringBuilder("/");
    	// Every segment except the last one is joined to form the parent path. For "/" the split
    	// is empty, so up stays at "/".
    	for(int i=0;i<segments.length-1;i++){
    		if(segments[i]!=null && !segments[i].isEmpty() && !segments[i].equals("/") && !segments[i].equals("")){
    			destPath.append(segments[i]);
    			destPath.append("/");
    		}
    	}
    	
    	up.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		for(BreadcrumbViewListener l:listeners)
        			l.onFolderChanged(destPath.toString());
        	}
        });
    	
    	add.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The dialog gets the path that was current when setPath ran, and the listeners
        		// get the path the dialog reports.
        		DialogTools.createNewFolderDialog(mContext, path, new DialogTools.NewFolderDialogListener(){
        			@Override
        			public void onNewFolderCreated(String path) {
        				for(BreadcrumbViewListener l:listeners)
                			l.onFolderCreated(path);
        			}
				});
        	}
        });
    	
    	home.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		for(BreadcrumbViewListener l:listeners)
        			l.onFolderChanged(Environment.getExternalStorageDirectory().getPath());
        	}
        });
    	
	}

}
