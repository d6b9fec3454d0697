package com.calvifen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvifen.tools.R;

/**
 * A zoomable image: the picture is fitted to the view, pinch zooms it (from the fitted size up to
 * the largest zoom), a drag moves a zoomed picture, a double tap zooms in (to 100 %, one image
 * pixel per screen pixel, or to the largest zoom) or back to the fitted size, and a single tap
 * is a click. Over the picture are the zoom percentage (R.id.textView_zoom, shown for a moment
 * after each zoom) and a load spinner (R.id.progressBar_load, hidden until a caller shows it).
 */
public class TouchImageView extends FrameLayout {

	/** Largest zoom, as a multiple of the fitted size (the viewer sets it from its preference). */
	public static float maxScale = 3f;
	/** A double tap zooms to 100 % (else to the largest zoom). */
	public static boolean is100Zoom = true;
	/** The zoom percentage is not shown (during a slideshow). */
	public static boolean isZoomDisplayDisabled = false;

	private static final long ZOOM_TEXT_DURATION = 1500; // ms

	private ImageView mImage;
	private TextView mZoomText;
	private ProgressBar mProgress;

	private final Matrix mMatrix = new Matrix();
	private float mMaxZoom = -1f; // set by setMaxZoom; maxScale otherwise
	private int mBitmapWidth = 0;
	private float mFitScale = 1f; // drawable to view scale of the fitted picture
	private float mZoom = 1f; // multiple of the fitted size
	private float mTransX = 0f, mTransY = 0f; // position of the picture's top left corner

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	private final Runnable mHideZoomText = new Runnable() {
		@Override
		public void run() {
			mZoomText.setVisibility(GONE);
		}
	};

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mImage = new ImageView(context);
		mImage.setScaleType(ImageView.ScaleType.MATRIX);
		addView(mImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mZoomText = new TextView(context);
		mZoomText.setId(R.id.textView_zoom);
		mZoomText.setTextColor(Color.WHITE);
		mZoomText.setBackgroundColor(0x80000000);
		int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
		mZoomText.setPadding(pad, pad / 2, pad, pad / 2);
		mZoomText.setVisibility(GONE);
		LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		textParams.bottomMargin = pad * 4;
		addView(mZoomText, textParams);

		mProgress = new ProgressBar(context);
		mProgress.setId(R.id.progressBar_load);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						// the pages around must not take a pinch for a swipe
						ViewParent parent = getParent();
						if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(),
								detector.getFocusY());
						return true;
					}
				});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				performClick();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mZoom > 1.01f) {
					zoomTo(1f, e.getX(), e.getY());
				} else {
					zoomTo(getDoubleTapZoom(), e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mZoom > 1f && !mScaleDetector.isInProgress()) {
					mTransX -= distanceX;
					mTransY -= distanceY;
					applyMatrix();
				}
				return true;
			}
		});
	}

	// ---------------------------------------------------------------- image

	public void setImageBitmap(Bitmap bitmap) {
		mImage.setImageBitmap(bitmap);
		mBitmapWidth = bitmap == null ? 0 : bitmap.getWidth();
		mZoom = 1f;
		fit();
	}

	public Drawable getDrawable() {
		return mImage.getDrawable();
	}

	/** Largest zoom of this view, as a multiple of the fitted size. */
	public void setMaxZoom(float max) {
		mMaxZoom = max;
		if (mZoom > getMaxZoom()) {
			zoomTo(getMaxZoom(), getWidth() / 2f, getHeight() / 2f);
		}
	}

	private float getMaxZoom() {
		float max = mMaxZoom > 0 ? mMaxZoom : maxScale;
		// 100 % stays reachable when the double tap goes there
		if (is100Zoom) max = Math.max(max, getZoomFor100());
		return Math.max(1f, max);
	}

	/** The zoom at which one image pixel is one screen pixel. */
	private float getZoomFor100() {
		Drawable d = mImage.getDrawable();
		if (d == null || mBitmapWidth <= 0 || d.getIntrinsicWidth() <= 0 || mFitScale <= 0) return 1f;
		return ((float) mBitmapWidth / d.getIntrinsicWidth()) / mFitScale;
	}

	private float getDoubleTapZoom() {
		if (is100Zoom) {
			float zoom100 = getZoomFor100();
			// an image smaller than the screen is already past 100 % when fitted
			if (zoom100 > 1.01f) return zoom100;
		}
		return getMaxZoom();
	}

	/** Fits the picture in the view, centred, at the current zoom. */
	private void fit() {
		Drawable d = mImage.getDrawable();
		int vw = getWidth(), vh = getHeight();
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mFitScale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
		float scale = mFitScale * mZoom;
		mTransX = (vw - d.getIntrinsicWidth() * scale) / 2f;
		mTransY = (vh - d.getIntrinsicHeight() * scale) / 2f;
		applyMatrix();
	}

	/** Zooms so that the picture point under (focusX, focusY) stays there. */
	private void zoomTo(float zoom, float focusX, float focusY) {
		Drawable d = mImage.getDrawable();
		if (d == null) return;
		zoom = Math.max(1f, Math.min(zoom, getMaxZoom()));
		float oldScale = mFitScale * mZoom;
		float newScale = mFitScale * zoom;
		float imageX = (focusX - mTransX) / oldScale;
		float imageY = (focusY - mTransY) / oldScale;
		mZoom = zoom;
		mTransX = focusX - imageX * newScale;
		mTransY = focusY - imageY * newScale;
		applyMatrix();
		showZoomText();
	}

	/** Keeps the picture on screen (centred on an axis where it is smaller) and shows it. */
	private void applyMatrix() {
		Drawable d = mImage.getDrawable();
		if (d == null) return;
		float scale = mFitScale * mZoom;
		float dw = d.getIntrinsicWidth() * scale;
		float dh = d.getIntrinsicHeight() * scale;
		int vw = getWidth(), vh = getHeight();

		if (dw <= vw) {
			mTransX = (vw - dw) / 2f;
		} else {
			mTransX = Math.max(vw - dw, Math.min(mTransX, 0f));
		}
		if (dh <= vh) {
			mTransY = (vh - dh) / 2f;
		} else {
			mTransY = Math.max(vh - dh, Math.min(mTransY, 0f));
		}
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(mTransX, mTransY);
		mImage.setImageMatrix(mMatrix);
		mImage.invalidate();
	}

	private void showZoomText() {
		if (isZoomDisplayDisabled) return;
		Drawable d = mImage.getDrawable();
		if (d == null || mBitmapWidth <= 0) return;
		float percent = mFitScale * mZoom * d.getIntrinsicWidth() / mBitmapWidth * 100f;
		mZoomText.setText(Math.round(percent) + "%");
		mZoomText.setVisibility(VISIBLE);
		removeCallbacks(mHideZoomText);
		postDelayed(mHideZoomText, ZOOM_TEXT_DURATION);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable d = mImage.getDrawable();
		if (d == null || oldw == 0 || oldh == 0 || mZoom <= 1f) {
			fit();
			return;
		}
		// keep the zoom and the picture point that was in the middle
		float oldScale = mFitScale * mZoom;
		float centreX = (oldw / 2f - mTransX) / oldScale;
		float centreY = (oldh / 2f - mTransY) / oldScale;
		mFitScale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
		float newScale = mFitScale * mZoom;
		mTransX = w / 2f - centreX * newScale;
		mTransY = h / 2f - centreY * newScale;
		applyMatrix();
	}

	// ---------------------------------------------------------------- touch

	/** A zoomed picture that can still move that way takes horizontal drags itself. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		Drawable d = mImage.getDrawable();
		if (d == null || mZoom <= 1f) return false;
		float dw = d.getIntrinsicWidth() * mFitScale * mZoom;
		if (direction < 0) {
			return mTransX < -0.5f;
		} else {
			return mTransX + dw > getWidth() + 0.5f;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
