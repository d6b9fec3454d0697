/*
 * Shows an image file's camera settings as a list of text rows and handles the taps on the detail
 * panel's buttons. Once the activity exists, onActivityCreated finds the buttons and text views in
 * the activity's layout and makes the fragment their click listener. The exif, extract and delete
 * buttons are passed on to a listener set through setOnRawDetailActionsListener, while the
 * collapse button slides the panel out and shows a faded expand button. showFileDetail empties the
 * linearLayout_exifs container and refills it from a metadata-extractor Metadata object.
 * setFileNameTitle sets mCurFile, which getFName, onSaveInstanceState and saveThumbnail read and
 * onPause clears along with the metadata field.
 */
package com.calvifen.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvifen.FileDetailFragment.R;
import com.calvifen.tools.AnimationCreator;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.SAMSUNGExifsDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDetailFragment extends Fragment implements View.OnClickListener {
	/**
	 * filenumber and filename are read from the launching intent's extras in onActivityCreated,
	 * not from the fragment arguments.
	 */
	int filenumber;
	String filename;

	ImageButton buttonExifs = null;
	ImageButton buttonExtract = null;
	ImageButton buttonDel = null;
	ImageButton collapse = null;
	TextView textBarInfo = null;

	/**
	 * Receives the exif, extract and delete taps; while it is null, onClick does nothing for those
	 * buttons.
	 */
	onRawDetailActionsListener mRawDetailActionsListener;

	public static FileDetailFragment newInstance(File fileFromIntent) {
		FileDetailFragment f = new FileDetailFragment();

		// Supply the file path as arguments.
		Bundle args = new Bundle();
		// The same path is stored under both the "filename" and "fpath" argument keys.
		args.putString("filename", fileFromIntent.getPath());
		args.putString("fpath", fileFromIntent.getPath());
		f.setArguments(args);

		return f;
	}

	public int getShownIndex() {
		// Falls back to 0 when the arguments have no "index" key.
		return getArguments().getInt("index", 0);
	}

	Metadata metadata = null;

	/**
	 * Set only by setFileNameTitle; it is null before that call and after onPause, and getFName
	 * then returns null.
	 */
	private File mCurFile;

	/**
	 * @return path of the file currently shown in detail view, or null
	 */
	public String getFName() {
		if(mCurFile == null) return null;
		return mCurFile.getPath();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.filedetail, container, false);
		return rootView;

	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// The saved path may be null, and it goes under the same "filename" key that newInstance
		// uses for the arguments.
		out.putString("filename", getFName());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reads the launching activity's intent rather than this fragment's arguments.
		filename = getActivity().getIntent().getExtras().getString("filename");
		filenumber = getActivity().getIntent().getExtras().getInt("filenumber");
		Log.d("app", "#FileDetailFragment: opening FileDetailFragment with filename="+ filename);
		
		// Views are looked up through the activity instead of the inflated root, so by this point
		// they must be in the activity's current view hierarchy.
		buttonExifs = (ImageButton) getActivity().findViewById(R.id.imageButton_exif);
		buttonExtract = (ImageButton) getActivity().findViewById(R.id.imageButton_extract);
		buttonDel = (ImageButton) getActivity().findViewById(R.id.imageButton_del);
		collapse  = (ImageButton) getActivity().findViewById(R.id.imageButton_collapse);
		textBarInfo  = (TextView) getActivity().findViewById(R.id.textView_barinfo);
		// ScrollingMovementMethod lets long text in the bar scroll inside its own bounds.
		textBarInfo.setMovementMethod(new ScrollingMovementMethod());
		
		TextView fname  = (TextView) getActivity().findViewById(R.id.fname);
		fname.setMovementMethod(new ScrollingMovementMethod());

		buttonExifs.setOnClickListener(this);
		buttonExtract.setOnClickListener(this);
		buttonDel.setOnClickListener(this);
		collapse.setOnClickListener(this);
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Forgets the current file and its metadata when pausing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mCurFile = null;
		metadata = null;
	}

	/**
	 * Replaces the shown EXIF fields with those of the given metadata.
	 * @param metada 
	 */
	public void showFileDetail(Metadata metada) {
		// fillWithMetada only appends rows, so clearing first stops rows from an earlier file from
		// piling up.
		clearView();
		fillWithMetada(metada);
	}

	private TextView makeTextView(String text) {
		TextView v = new TextView(getActivity());
		v.setText(text);
		return v;
	}

	/**
	 * Appends one TextView per tag found, made of a string-resource label, " :  " and the trimmed
	 * value; a tag with no value adds no row. A null metadata or a missing exposure directory adds
	 * one "no exif" row and stops.
	 */
	private void fillWithMetada(Metadata metada) {
		LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.linearLayout_exifs);

		if(metada == null) {
			ll.addView(makeTextView( getActivity().getString(R.string.str_noexif)));
			return;
		}
		
		Directory directory; 

		// raw format samsung: .SRW  
		if (metada.filename.toUpperCase().endsWith(".SRW")) {
			directory = metada.getDirectory(SAMSUNGExifsDirectory.class);
		} else {			
			directory = metada.getDirectory(ExifSubIFDDirectory.class);
		}
		
		if(directory == null ) { // no EXIF directory
			ll.addView(makeTextView( getActivity().getString(R.string.str_noexif)));
			return;
		}

		String t;

		// EXPOSURE in s
		t = directory.getString(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
		if(t!=null) ll.addView(makeTextView( getActivity().getString(R.string.exposuretime_title) +" :  "+ t.trim() ));

		// FOCAL_LENGTH  in mm
		t = directory.getString(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
		if(t!=null)  ll.addView(makeTextView( getActivity().getString(R.string.focallength_title) +" :  "+ t.trim() ));

		// ISO
		t = directory.getString(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
		if(t!=null)  ll.addView(makeTextView( getActivity().getString(R.string.iso_title) +" :  "+ t.trim() ));

		// FNUMBER
		t = directory.getString(ExifSubIFDDirectory.TAG_FNUMBER);
		if(t!=null) ll.addView(makeTextView( getActivity().getString(R.string.fnumber_title) +" :  "+ t.trim() ));

		// LENSMAKE & LENSMODEL
		String lname = null, lensModel = null;
		lname = directory.getString(ExifSubIFDDirectory.TAG_LENS_MAKE);
		lensModel = directory.getString(ExifSubIFDDirectory.TAG_LENS_MODEL);
		// Make and model are joined when both are present; a model with no make is shown alone.
		if(lensModel != null && lname != null) lname = lname + " "+ lensModel;
		else if(lname == null) lname = lensModel;
		if(lname != null) ll.addView(makeTextView( getActivity().getString(R.string.lens_title) +" :  "+ lname.trim() ));

		
		directory = metada.getDirectory(ExifIFD0Directory.class);
		if (directory != null) {
			// creation date
			t = directory.getString(ExifIFD0Directory.TAG_DATETIME);
			if(t!=null) ll.addView(makeTextView( getActivity().getString(R.string.datecreation_title) +" :  "+ t.trim() ));

			// copyright
			t = directory.getString(ExifIFD0Directory.TAG_COPYRIGHT);
			if(t!=null) ll.addView(makeTextView( getActivity().getString(R.string.copyright_title) +" :  "+ t.trim() ));
			else { // check IPTC copyright notice (2:116) if no COPYRIGHT in EXIF 
				IptcDirectory directoryIPTC =  metada.getDirectory(IptcDirectory.class);
				if(directoryIPTC!=null) { 
					t = directoryIPTC.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
					if(t!=null) ll.addView(makeTextView( getActivity().getString(R.string.copyright_title) +" :  "+ t.trim() ));
				}
			}

			// MAKE & MODEL
			String cname = null, cameraModel = null;
			cname = directory.getString(ExifIFD0Directory.TAG_MAKE);
			cameraModel = directory.getString(ExifIFD0Directory.TAG_MODEL);
			// Make and model are joined only when both are present.
			if(cameraModel != null && cname != null) cname = cname + " "+ cameraModel;
			// A model with no make adds no camera row, unlike the lens case above.
			if(cname != null) ll.addView(makeTextView( getActivity().getString(R.string.camera_title) +" :  "+ cname.trim() ));		
		} 
	}
	
	private void clearView() {
		LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.linearLayout_exifs);
		// Removes every row, including a "no exif" placeholder.
		ll.removeAllViews();
	}

	// Receives the actions of the detail view's buttons
	public interface onRawDetailActionsListener {
		/**
		 * Each action receives the hosting activity as its Context.
		 */
		void onActionExif(Context c);
		void onActionExtract(Context c);
		void onActionDelete(Context c);
	}

	public void setOnRawDetailActionsListener(onRawDetailActionsListener listener) {
		this.mRawDetailActionsListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view id. Exif, extract and delete are passed to the listener, and
		// collapse is handled here.
		if(v.getId() == R.id.imageButton_exif) {
			if (mRawDetailActionsListener != null ) {
				mRawDetailActionsListener.onActionExif(getActivity());
			}
		}
		
		else 
		if(v.getId() == R.id.imageButton_extract) {
			if (mRawDetailActionsListener != null ) {
				mRawDetailActionsListener.onActionExtract(getActivity());
			}
		}
		
		else 
		if(v.getId() == R.id.imageButton_del) {
			if (mRawDetailActionsListener != null ) {
				mRawDetailActionsListener.onActionDelete(getActivity());
			}
		}
		
		else 
		if(v.getId() == R.id.imageButton_collapse) {

			// The panel's children slide out to the right as a layout animation, and with a delay
			// of 0.75 each child starts 0.75 of the animation's duration after the one before it.
			AnimationSet set = new AnimationSet(true);

			Animation animation = AnimationCreator.outToRightAnimation();
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation anim) {
					// Hiding the panel only when the animation ends lets the slide finish on
					// screen; setFillAfter then keeps the expand button in its nearly faded state.
					getActivity().findViewById(R.id.frag_details).setVisibility(LinearLayout.GONE);
					getActivity().findViewById(R.id.imageButton_frag_expand).setVisibility(ImageButton.VISIBLE);
					
					Animation fadeAnimation = AnimationCreator.fadeAlmostOutAnimation();
					fadeAnimation .setFillAfter(true);
					View vbf = getActivity().findViewById(R.id.imageButton_frag_expand);
					vbf.startAnimation(fadeAnimation);
					
				}

				@Override
				public void onAnimationRepeat(Animation anim) {}

				@Override
				public void onAnimationStart(Animation anim) {
				}
			});
			set.addAnimation(animation);

			LayoutAnimationController controller =
					new LayoutAnimationController(set, 0.75f);

			ViewGroup content = (ViewGroup)getActivity().findViewById(R.id.frag_details);
			content.setLayoutAnimation(controller);
			controller.start();
		}
		
	}

	/* Saves the thumbnail as getFName()+"."+destination_idx+".ext":
	destination_idx == 1 => thumbnail of ExifThumbnailDirectory, otherwise of ExifIFD0Directory.
	.ext is ".jpg" if COMPRESSION (259 == 0x0103) is 6, ".tiff" if it is 1;
	any other compression saves nothing.
	 */
	private void saveThumbnail(Metadata metadata, int destination_idx) {
		BufferedOutputStream bos;
		byte[] thumb;
		// If reading the compression tag throws, compression stays 0 and nothing is written.
		int compression = 0;
		File outFile;

		if (destination_idx==1) {
			ExifThumbnailDirectory d = metadata.getDirectory(ExifThumbnailDirectory.class);
			thumb = d.getThumbnailData();
			try {
				compression = d.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_COMPRESSION);
			} catch(MetadataException e) {
				e.printStackTrace();
			}
		} else {
			ExifIFD0Directory d = metadata.getDirectory(ExifIFD0Directory.class);
			thumb = d.getThumbnailData();
			try {
				compression = d.getInt(259);
			} catch(MetadataException e) {
				e.printStackTrace();
			}
		}

		// Example: with destination_idx 2, path "/sd/a.srw" and compression 6, the output file is
		// "/sd/a.srw.2.jpg".
		if (compression==6) {
			outFile = new File(getFName() + "."+ destination_idx + ".jpg");
		}
		else if (compression==1) {
			outFile = new File(getFName() + "."+ destination_idx + ".tiff");
		}
		else {
			return;
		}

		try {
			// Open and write failures are only printed and are not rethrown to the caller.
			bos = new BufferedOutputStream(new FileOutputStream(outFile));
			bos.write(thumb);
			bos.close();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) { 
			e.printStackTrace();
		}

	}

	public void setTextBarInfo(String info) {
		// textBarInfo is null until onActivityCreated has run, so this must be called after that.
		textBarInfo.setText(info);		
	}

	public void setFileNameTitle(String info) {
		// Also records the path as the current file, which makes it the source for getFName and
		// for the names of saved thumbnails.
		mCurFile = new File(info);
		TextView fname  = (TextView) getActivity().findViewById(R.id.fname);	
		fname.setText(info);
	}
	
}
