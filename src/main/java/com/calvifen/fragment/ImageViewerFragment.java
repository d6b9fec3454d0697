/*
 * Shows a large zoomable bitmap and switches the surrounding panels on and off with slide
 * animations. onActivityCreated finds the TouchImageView and the expand button in the activity's
 * layout and registers this fragment as the click listener for both, and setBigImage replaces the
 * shown bitmap. Tapping the image flips isFullScreen: going full screen hides the details and
 * cover panels, and leaving it brings back only the cover panel. The expand button brings back the
 * details panel. FileDetailFragment's collapse button also changes frag_details and
 * imageButton_frag_expand through the same activity lookups.
 */
package com.calvifen.fragment;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageButton;

import com.calvifen.FileDetailFragment.R;
import com.calvifen.tools.AnimationCreator;
import com.calvifen.view.TouchImageView;

public class ImageViewerFragment extends Fragment implements View.OnClickListener {

	TouchImageView imageView = null;
	ImageButton buttonFragExp = null;

	/**
	 * imageWidth and imageHeight are updated by setBigImage for non-null bitmaps; viewWidth and
	 * viewHeight are read once in onActivityCreated.
	 */
	int viewWidth, viewHeight, imageWidth, imageHeight;
	/**
	 * Starts false, so the first tap on the image hides the panels.
	 */
	boolean isFullScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.imageview, container, false);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
	}

	@TargetApi(11)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);



		imageView = (TouchImageView) getActivity().findViewById(R.id.imageView_image);
		imageView.setMaxZoom(15f);
		imageView.setOnClickListener(this);

		// These are read when the activity is created and may be 0 if the view has not been laid
		// out yet.
		viewWidth = imageView.getWidth();
		viewHeight = imageView.getHeight();
		
		// On API levels above 11 the image is drawn in a software layer; setLayerType exists from
		// API 11 onward, which matches the @TargetApi(11) annotation.
		if(Build.VERSION.SDK_INT > 11 ) {
			imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		buttonFragExp = (ImageButton) getActivity().findViewById(R.id.imageButton_frag_expand);
		buttonFragExp.setOnClickListener(this);

		getActivity().getIntent().getExtras().getString("filename");

	}

	public void setBigImage(Bitmap bitmap) {
		
		// Clearing the old drawable's callback before the swap stops it from calling back into
		// this view.
		Drawable preview = imageView.getDrawable();

		if(preview!= null) {
			preview.setCallback(null);
		}

		// A null bitmap still clears the image but keeps the previous dimensions.
		if(bitmap!=null) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}

		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {

		Log.d("app", "ImageViewerFragment onClick:"+ v.getId());

		if (v.getId() == R.id.imageButton_frag_expand) {
			showExifsDetails();
		} 

		else if (v.getId() == R.id.imageView_image || getId() == v.getId() ) {

			// Leaving full screen brings back only the cover panel, and the details panel stays
			// hidden until the expand button is tapped.
			if(isFullScreen) {
				showCoverFrag();
				isFullScreen = false;
			} else {
				hideExifsDetails();
				hideCoverFrag();
				isFullScreen = true;
			}

		}

	}


	private void showExifsDetails() {
		// The fade kept on the expand button by setFillAfter is cleared before the button is
		// hidden, and the details panel then slides its children in from the right.
		View vbf = getActivity().findViewById(R.id.imageButton_frag_expand);
		vbf.setAnimation(null);
		vbf.setVisibility(ImageButton.INVISIBLE);

		getActivity().findViewById(R.id.frag_details).setVisibility(View.VISIBLE);

		AnimationSet set = new AnimationSet(true);

		Animation animation = AnimationCreator.inFromRightAnimation();
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation anim) {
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


	private void showCoverFrag() {
		// The panel is made visible before its children slide up from the bottom, so they can be
		// seen as they move in.
		getActivity().findViewById(R.id.frag_cover).setVisibility(View.VISIBLE);

		AnimationSet set = new AnimationSet(true);

		Animation animation = AnimationCreator.inFromBottomAnimation();
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation anim) {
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

		ViewGroup content = (ViewGroup)getActivity().findViewById(R.id.frag_cover);
		content.setLayoutAnimation(controller);
		controller.start();		
	}


	private void hideExifsDetails() {

		// Runs the same sequence as FileDetailFragment's collapse button: slide out to the right,
		// then set the panel GONE and show a nearly faded expand button once the slide ends.
		AnimationSet set = new AnimationSet(true);

		Animation animation = AnimationCreator.outToRightAnimation();
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation anim) {
				getActivity().findViewById(R.id.frag_details).setVisibility(View.GONE);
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
		content.invalidate();
		content.setLayoutAnimation(controller);
		controller.start();
	}


	private void hideCoverFrag() {

		// The cover panel's children slide down, and the panel becomes GONE only at the end of the
		// animation, so it stays visible while it moves.
		AnimationSet set = new AnimationSet(true);

		Animation animation = AnimationCreator.outToBottomAnimation();
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation anim) {
				getActivity().findViewById(R.id.frag_cover).setVisibility(View.GONE);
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

		ViewGroup content = (ViewGroup)getActivity().findViewById(R.id.frag_cover);
		content.invalidate();
		content.setLayoutAnimation(controller);
		controller.start();
	}



}
