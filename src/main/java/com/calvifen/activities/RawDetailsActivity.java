/*
 * Shows one raw file at a time across three fragments: a large image viewer, a detail panel, and a
 * cover-flow strip of the sibling raw files. The folder of the intent's "filename" is listed with
 * RawFilter and sorted by "sorttype", and "filenumber" indexes that sorted array. openRawFile
 * records the current file and starts openRawFileTask, which decodes the biggest embedded image
 * off the UI thread and then fills the fragments. isCoverRefresh decides whether that task also
 * rebuilds the strip. The extract and delete actions rescan the folder and reopen a file, and
 * onPause writes filenumber back into the intent so onResume reopens the same position.
 */
package com.calvifen.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvifen.FileDetailFragment.R;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.fragment.CoverFlowFragment;
import com.calvifen.fragment.FileDetailFragment;
import com.calvifen.fragment.ImageViewerFragment;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.tools.FileComparator;
import com.calvifen.tools.FileDeleter;
import com.calvifen.tools.FileDeleterListener;
import com.calvifen.tools.GridPhoto;
import com.calvifen.tools.ImageTools;
import com.calvifen.tools.JPEGExtractor;
import com.calvifen.tools.JPEGExtractorListener;
import com.calvifen.tools.RawFilter;
import com.calvifen.widget.coverflow.CoverFlowListener;
import com.drew.metadata.Metadata;

import java.io.File;
import java.util.ArrayList;

public class RawDetailsActivity extends FragmentActivity implements CoverFlowListener {

	/**
	 * Written from the background task through the MetadataReceiver and read in onPostExecute.
	 */
	Metadata metadata = null ;
	/**
	 * The image currently shown. It is recycled before the next file is decoded.
	 */
	Bitmap bitmap = null ;


	String filename ;
	/**
	 * Index into rawFiles, which is valid only for the listing sorted with the same sorttype.
	 */
	int filenumber ;
	File[] rawFiles = null ;
	File mCurFile = null ;

	FileDetailFragment fragDetail = null ;
	ImageViewerFragment fragViewer = null;
	CoverFlowFragment fragCover = null ;
	LinearLayout container = null ;
	Context mContext = null;
	/**
	 * Set to false only when the user picks from the strip, since the strip already shows the
	 * current list.
	 */
	boolean isCoverRefresh = true ;
	private int sorttype = 0 ;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later reads of the extras, including the one in onResume,
		// see the new file.
		setIntent(intent);
		filename = getIntent().getExtras().getString("filename");
		filenumber = getIntent().getExtras().getInt("filenumber");
		sorttype = getIntent().getExtras().getInt("sorttype");
		Log.d("app","RawDetailsActivity.onResumee getting filenumber: "+filenumber);

		File file = new File(filename);
		rawFiles = file.getParentFile().listFiles(
				new RawFilter());
		FileComparator.compareByType(rawFiles,sorttype);
		isCoverRefresh = true ;
		// Assumes filenumber indexes the same sorted listing the caller used.
		openRawFile(rawFiles[filenumber]);

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mContext = this;
// The ".xml" file defines the view which is fill by RawdetailsActivity
		setContentView(R.layout.detail_layout);
        container = (LinearLayout) findViewById (R.id.linearlayout_container);
        
		fragDetail = (FileDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frag_details);
		fragDetail.setOnRawDetailActionsListener(new FileDetailFragment.onRawDetailActionsListener() {
			
			@Override
			public void onActionExtract(Context c) {

				if (!LicenseManager.checkValidity(c) )
					return ;
				
				ArrayList<GridPhoto> photos = new ArrayList<GridPhoto>(); 
				GridPhoto gridPhoto = new GridPhoto(mCurFile.getName(),mCurFile.isDirectory()) ;
				gridPhoto.filepath = mCurFile.getPath() ;
				photos.add(gridPhoto);
				
				JPEGExtractor dialog = new JPEGExtractor(c,photos,new JPEGExtractorListener() {
					
					@Override
					public void onJPEGExtractionCompleted(final boolean hasExtractedSomething, String[] arrayOfNewPaths) {
						// The count from before extraction is compared with a fresh listing.
						// Example: 10 raw files becoming 11 means something new was written, so
						// the first new path is opened and the strip is rebuilt. An unchanged
						// count leaves the current view as it is.
						int nbFilesInDir = rawFiles.length ;
						rawFiles = new File(filename).getParentFile().listFiles(
							new RawFilter());
						FileComparator.compareByType(rawFiles,sorttype);
						if ( rawFiles.length != nbFilesInDir )
						{
							isCoverRefresh = true ;
							openRawFile(new File(arrayOfNewPaths[0]));
						}
					}
				});
			    
				dialog.showDialog();				
				
			}
			
			@Override
			public void onActionExif(Context c) {
				ImageTools.makeExifDialog(c,RawDetailsActivity.this.metadata,RawDetailsActivity.this.mCurFile.getName());
			}
			
			@Override
			public void onActionDelete(Context c) {
				if (!LicenseManager.checkValidity(c) )
					return ;
				
				ArrayList<GridPhoto> photos = new ArrayList<GridPhoto>(); 
				GridPhoto gridPhoto = new GridPhoto(mCurFile.getName(),mCurFile.isDirectory()) ;
				gridPhoto.filepath = mCurFile.getPath() ;
				photos.add(gridPhoto);
				
				SharedPreferences sp = getSharedPreferences(RVPrefs.PREF_NAME,MODE_PRIVATE);
				// Confirmation is asked for unless the preference was explicitly turned off.
				boolean wantConfirmation = sp.getBoolean("confirmation_delete", true);
				
				FileDeleter fileDeleter = new FileDeleter(c, photos, wantConfirmation, new FileDeleterListener(){

					@Override
					public void onFileDeleterCompleted() {
					rawFiles = new File(filename).getParentFile().listFiles(
							new RawFilter());
					FileComparator.compareByType(rawFiles,sorttype);
					// the last raw file of the folder is gone: nothing is left to show
					if ( rawFiles.length == 0 ) {
						finish();
						return;
					}
					// Keeps the index inside the shorter list. Example: with 5 files, deleting
					// index 4 leaves 4 files, so 4 is clamped to 3. Deleting index 2 keeps 2,
					// which now points to the file that followed. Any value below 1 becomes 0.
					if ( filenumber > rawFiles.length - 1 )
						filenumber = rawFiles.length - 1 ;
					else if ( filenumber - 1 < 0 )
						filenumber = 0 ;
	
					isCoverRefresh = true ;
					openRawFile(rawFiles[filenumber]);
				}}, null);
	
			}
		});

		fragViewer = (ImageViewerFragment) getSupportFragmentManager().findFragmentById(R.id.frag_image);
		fragCover = (CoverFlowFragment) getSupportFragmentManager().findFragmentById(R.id.frag_cover);
		fragCover.setListener(this);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display_test = wm.getDefaultDisplay();
		int rotation = (display_test.getOrientation());
		// Sets the starting layout direction here; onConfigurationChanged applies the same rule
		// when the orientation changes at runtime.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if ( this.container != null )
				this.container.setOrientation(LinearLayout.HORIZONTAL);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if ( this.container != null )
				this.container.setOrientation(LinearLayout.VERTICAL);
		}
        
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	 	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
			if ( this.container != null )
				this.container.setOrientation(LinearLayout.HORIZONTAL);
    	}
	 	else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
	 	{
			if ( this.container != null )
				this.container.setOrientation(LinearLayout.VERTICAL);
	 	}
	}
	@Override
	public void onPause() {
        super.onPause();
        // onResume reads this extra back, so returning to the activity reopens the file last
        // shown, even one picked from the strip.
        getIntent().putExtra("filenumber",filenumber);
        
	}
	@Override
	public void onResume() {

		super.onResume();
        // The folder is listed again on every resume, so files added or removed while paused are
        // picked up.
        filename = getIntent().getExtras().getString("filename");
        filenumber = getIntent().getExtras().getInt("filenumber");
        sorttype = getIntent().getExtras().getInt("sorttype");

		File file = new File(filename);
		rawFiles = file.getParentFile().listFiles(
				new RawFilter());
		FileComparator.compareByType(rawFiles,sorttype);
		isCoverRefresh = true ;
		openRawFile(rawFiles[filenumber]);
	}

	public void openRawFile (File file)
	{
		mCurFile = file ;
		File[] tab = {file};
		// A new task is created on each call because an AsyncTask instance can execute only once.
		new openRawFileTask().execute(tab);
	}
	// ========  TASK openRawFile ========
	class openRawFileTask extends AsyncTask<File, Object, Object> {
		
	 	@Override
		protected Object doInBackground(File... files) {

	 		Log.d("app","opening RawFileTask with: "+files[0].getPath());

	 		String fileNameUpper = mCurFile.getName().toUpperCase();

	 		// release the previous bitmap on the UI thread
	 		if ( bitmap != null )
	 			publishProgress(bitmap);
		 		if ( metadata != null )
					metadata = null ;
			try
			{
				// size limit passed to getBiggestImage, only set before API 11
				int maxKBytesAllowed =0;
				// Before API level 11 a 2800 KB limit is passed; otherwise the value stays 0.
				if (Build.VERSION.SDK_INT < 11)
					maxKBytesAllowed = 2800;
				// handed over as the result: only the UI thread sets the bitmap field
				return ImageTools.getBiggestImage(mCurFile,
						maxKBytesAllowed, new ImageTools.MetadataReceiver() {
							@Override
							public void setMetadata(Metadata m) {
								metadata = m;
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}

	 		return null; 
			
		}
		
		// called from publishProgress
		@Override
		public void onProgressUpdate(Object... values) {
			// The viewer drops its reference first so it never draws a recycled bitmap.
			fragViewer.setBigImage(null);
		        ((Bitmap) values[0]).recycle();
		        if ( bitmap == values[0] )
		        	bitmap = null ;
		}

		@Override
		protected void onPostExecute(Object result) {

			// A null result only shows a toast; the file name and detail panel are still updated,
			// with metadata possibly null.
			bitmap = (Bitmap) result ;
			if ( bitmap != null )
			{
				fragDetail.setTextBarInfo(bitmap.getWidth() + " x "
						+ bitmap.getHeight());
				fragViewer.setBigImage(bitmap);
			}
			else
				Toast.makeText(mContext, R.string.err_loadingimage_ko,
						Toast.LENGTH_SHORT).show();

			fragDetail.setFileNameTitle(mCurFile.getPath());
			fragDetail.showFileDetail(metadata);

			if ( isCoverRefresh == true )
			{
				// Hands the strip the full listing together with the current index.
				fragCover.setFilesList(rawFiles, filenumber);
				Log.d("app","fragcover setfileslist done");
			}
		}
	}
	
	@Override
	public void onItemClicked(int position) {
		Log.d("app","opening raw file of clicked #"+position);
		filenumber = position ;
		// The strip already holds this listing, so only the image and details are reloaded.
		isCoverRefresh = false ;
		openRawFile(rawFiles[position]);
	}

	public void emptyBMPMem()
	{
		Bitmap b = null;
		try 
		{
    	// Tries to allocate 3200 x 4800 pixels at 4 bytes each, which is 61,440,000 bytes. The
    	// result is not kept, and any Throwable, including OutOfMemoryError, is caught and logged.
    	b = Bitmap.createBitmap(3200,4800,Bitmap.Config.ARGB_8888); 
	    } catch (Throwable t) 
    	{
			 t.printStackTrace();
 			System.out.println("CATCHED !!!!");
    	}
	}
}
