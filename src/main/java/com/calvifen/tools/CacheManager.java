/*
 * Shows a dialog that reports disk usage for the app's cache directory and can empty it. The
 * constructor builds and shows the dialog, then fills it through refreshStats, which lists total,
 * free and cache sizes as colored rows and passes the same three figures to a pie chart. The clear
 * button deletes the cache contents recursively through clearDir, which does nothing unless the
 * license check passes, and then refreshes the figures.
 */
package com.calvifen.tools;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvifen.licensing.LicenseManager;
import com.calvifen.view.ColoredListItem;
import com.calvifen.view.PieChartView;

import java.io.File;
import java.util.ArrayList;

@TargetApi(9)
public class CacheManager{
	
	Context mContext = null;
	Dialog dialog = null;
	
	public CacheManager(Context c){
		mContext = c;
		
		dialog = new Dialog(mContext);
		
		// The layout must be set before the findViewById lookups below, since they search the
		// dialog's content.
		dialog.setContentView(R.layout.cache_manager);
		dialog.setTitle(R.string.title_cachemgr);
		dialog.show();
		
		Button clearcache = (Button)dialog.findViewById(R.id.button_clearcache);
		clearcache.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				File cacheDir = mContext.getCacheDir();
				clearDir(cacheDir);
				
				// Refreshing after the clear makes the rows and chart show the new cache size.
				refreshStats();
			}
			
		});
		
		refreshStats();
	}
	
	private void refreshStats(){
		LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.linearlayout_datalist);
		// Rows are rebuilt on every refresh, so the old ones are removed first rather than
		// stacked.
		ll.removeAllViews();
		
		File cacheDir = mContext.getCacheDir();
		StatFs stats = new StatFs(cacheDir.getPath());
		
		long blocksize = stats.getBlockSize();
		// The block size is widened to long, so the product is computed in 64 bits: 1000000 blocks
		// of 4096 bytes give 4096000000 bytes, more than an int holds.
		long totalspace = stats.getBlockCount()*blocksize; // in bytes
		long freespace = stats.getFreeBlocks()*blocksize; // in bytes
		
		ll.addView(ColoredListItem.getNewItem(mContext, Color.WHITE, "total space disk ", getFormattedBytesSize(totalspace)));
		ll.addView(ColoredListItem.getNewItem(mContext, Color.GREEN, "free space on disk: ", getFormattedBytesSize(freespace)));
		
		double dirsize = getDirSize(cacheDir);
		ll.addView(ColoredListItem.getNewItem(mContext, Color.RED, "RawVision cache space: ", getFormattedBytesSize(dirsize)));

		
		RelativeLayout rl = (RelativeLayout)dialog.findViewById(R.id.view_camembert);
		// The chart is replaced on each refresh, and its values follow the colors in order: white
		// for total, green for free, red for cache.
		rl.removeAllViews();
		PieChartView pieChart = new PieChartView(mContext, null);
		ArrayList<Integer> cols = new ArrayList<Integer>();
		cols.add(Color.WHITE);
		cols.add(Color.GREEN);
		cols.add(Color.RED);
		ArrayList<Float> values = new ArrayList<Float>();
		values.add((float)totalspace);
		values.add((float)freespace);
		values.add((float)dirsize);
		pieChart.setColoredValues(cols, values);
		
		rl.addView(pieChart);
		
	}
	
	/*
	 * 	getRecursiveFormattedBytesSize:
	 * 		*retrieves the given amount of bytes in a ludicrous format: x go y mo z ko ...
	 * 			try not to use that ;-)
	 */
	private String getRecursiveFormattedBytesSize(double size){
		// Worked example: 1536 gives 1 ko plus a recursive call on the remaining 512, so "1 ko
		// 512.0 o".
		if(size < 1025){
			return ""+size+" o";
		}
		else if(size < 1048577){
			int sizelevel = 1024;
			int ko = (int) (size/sizelevel);
			return ""+ko+" ko "+getRecursiveFormattedBytesSize(size-ko*sizelevel);
		}
		else if(size < 1073741825){
			int sizelevel = 1024*1024;
			int mo = (int) (size/sizelevel);
			return ""+mo+" mo "+getRecursiveFormattedBytesSize(size-mo*sizelevel);
		}
		else if(size < 1){
			int sizelevel = 1024*1024*1024;
			int go = (int) (size/sizelevel);
			return ""+go+" go "+getRecursiveFormattedBytesSize(size-go*sizelevel);
		}
		return null;
	}
	
	private String getFormattedBytesSize(double size){
		
		// Up to 1024 bytes the raw double is printed, so 512 gives "512.0 o". From 1025 on, the
		// value is shown with two decimals in the next unit, so 1536 gives 1536/1024 = 1.50 Ko.
		if(size < 1025){
			return ""+size+" o";
		}
		else if(size < 1048577){
			int sizelevel = 1024;
			return String.format("%.02f Ko", (float)(size/sizelevel));
		}
		else if(size < 1073741825){
			int sizelevel = 1024*1024;
			return String.format("%.02f Mo", (float)(size/sizelevel));
		}
		else{
			int sizelevel = 1024*1024*1024;
			return String.format("%.02f Go", (float)(size/sizelevel));
		}
	}
	
	private void clearDir(File dir){
		
		// Without a valid license, nothing under the directory is deleted.
		if(!LicenseManager.checkValidity(mContext)){
			return;
		}
		
		File[] files = dir.listFiles();
		for(File f : files){
			if(f.isDirectory()){
				clearDir(f);
				// A directory is emptied first because File.delete removes only empty directories.
				// The directory passed in at the top level is itself kept.
				f.delete();
			}
			else{
				f.delete();
			}
		}
	}
	
	/**
	 * Sums the lengths of all files below dir recursively; directories add only their contents.
	 */
	private double getDirSize(File dir){
		double size = 0;
		
		File[] files = dir.listFiles();
		for(File f : files){
			if(f.isDirectory()){
				size += getDirSize(f);
			}
			else{
				size += f.length();
			}
		}
		
		return size;
	}
}
