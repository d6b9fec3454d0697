/*
 * Shows the images of a folder, or of a USB MTP device, one page at a time in a swipeable
 * full-screen pager, optionally growing out of the thumbnail that was tapped. onCreate reads
 * preferences and intent extras, then either lists and sorts the folder through RawVisionFilter
 * and FileComparator or asks MTPManager to list the device, whose callbacks fill MTPphotos. The
 * two adapters load page bitmaps through ImageCache and prefetch neighbours, while the page-change
 * listener updates the title, loads the page's XMP sidecar and starts FillMetaTask for the
 * histogram and EXIF panel. Rating, label and tags live in fields that saveXMP writes back before
 * every page move, slideshow start and pause. finish() tells the caller whether anything changed.
 */
package com.calvifen.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.pagedimagesviewer.R;
import com.calvifen.tools.CacheSize;
import com.calvifen.tools.FileComparator;
import com.calvifen.tools.FileDeleter;
import com.calvifen.tools.FileDeleterListener;
import com.calvifen.tools.GridPhoto;
import com.calvifen.tools.ImageCache;
import com.calvifen.tools.ImageTools;
import com.calvifen.tools.MTPManager;
import com.calvifen.tools.RawVisionFilter;
import com.calvifen.view.HistogramView;
import com.calvifen.view.TagEntryView;
import com.calvifen.view.TouchImageView;
import com.calvifen.widgets.PagedAdapter;
import com.calvifen.widgets.PagedView;
import com.calvifen.xmp.LabelsManager;
import com.calvifen.xmp.Xmpmeta;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.SAMSUNGExifsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@SuppressLint("NewApi")
public class PagedImagesViewer extends AppCompatActivity {
	/**
	 * Prefix of the extras keys that carry the tapped thumbnail's screen bounds and orientation,
	 * read in onCreate.
	 */
	private static final String PACKAGE_NAME = "com.calvifen";

	/**
	 * Preferences file and keys that keep the info bar and tag bar visibility from onPause to the
	 * next onResume.
	 */
	private static String PREFS_PIV="piv";
	private static String PREFS_ISINFOBAR="isInfoBar";
	private static String PREFS_ISTAGSBAR="isTagsBar";

	/**
	 * Longest side in pixels asked for when decoding outside HD mode and for neighbour prefetch
	 * sizes; getBitmapFromDisk uses 0 instead when isHD is set. onCreate resets it to 2048.
	 */
	private static int MAXTEXTURESIZE = 2048;
	public static float FS_IMG_STD_SIZE = 1.5f; // full screen std size
	public static float FS_IMG_APX_SIZE = 0.9f; // full screen appears
	/**
	 * Overwritten in onCreate from the percent preference, so "300" gives 3.0 and is copied to
	 * TouchImageView.maxScale.
	 */
	private static float MAX_ZOOM = 5.0f;
	private static final int ANIM_DURATION = 750;
	/**
	 * Multiplies ANIM_DURATION; at 1 the enter and exit animations each last 750 ms.
	 */
	static float sAnimatorScale = 1;
	private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();

	public static boolean isBeingDragged = false;
	/**
	 * Label numbers 0 to 9, the same values the ten QuickAction items use as action ids; saveXMP
	 * treats 0 as no label.
	 */
	public static int CAT0=0;
	public static int CAT1=1;
	public static int CAT2=2;
	public static int CAT3=3;
	public static int CAT4=4;
	public static int CAT5=5;
	public static int CAT6=6;
	public static int CAT7=7;
	public static int CAT8=8;
	public static int CAT9=9;
	int _screenHeight;
	int _screenWidth;
	private String filename;
	private String folder;
	// position of the image in current view
	private int currentPosition;
	/**
	 * Sort order handed to FileComparator.compareByType, so indices from the caller refer to the
	 * sorted array.
	 */
	private int sorttype;
	/**
	 * Filtered, sorted folder listing backing the folder-mode pages; rebuilt by onNewIntent and
	 * after a deletion.
	 */
	File[] rawFiles;
	private Context mContext;
	private RelativeLayout infobar;
	private ProgressBar progressHist, progressExifs;
	private RelativeLayout actionsBar;
	private GestureDetector gestureDetector;
	private HistogramView histView;
	private MTPManager mtpManager;
	private LinearLayout tagsBar;

	private ImageButton showTagbarButton;
	private ImageButton addTagButton;

	private View mPageIndicatorNext;
	private View mPageIndicatorPrev;
	ColorDrawable mBackground;

	private boolean isTagBarVisible = true;
	/**
	 * Delay in milliseconds between slides; onCreate sets it from a preference given in seconds,
	 * so "5" becomes 5000.
	 */
	private int DIAPORAMA_DURATION = 2000;
	/**
	 * Picks the translucent theme and switches on the enter and exit animations.
	 */
	private boolean isAnimated = false;
	/**
	 * True when launched by a USB attach intent. It makes the adapters, listener, delete and
	 * slideshow use MTPphotos instead of rawFiles, and makes saveXMP and loadXMP return at once.
	 * onPause clears it and onResume recomputes it from the intent.
	 */
	private boolean isPTPMode = false;
	/**
	 * Handed to FileDeleter together with the photos to delete.
	 */
	private MtpDevice mtpDevice = null;
	@SuppressWarnings("unused")
	private UsbDeviceConnection usbDeviceConnection = null;
	/**
	 * Device photos in the order onUsbFileAddedToList received them; pager positions are indices
	 * into this list.
	 */
	private ArrayList<GridPhoto> MTPphotos = new ArrayList<GridPhoto>();

	private PagedView pagedView = null;
	/**
	 * At most one slideshow runs: every start, every tap that shows the bars and onPause cancel
	 * and drop the previous task.
	 */
	private SlideshowTask slideshowTask = null;
	/**
	 * Chooses CacheSize.RAW when true and CacheSize.LARGE otherwise for every cache lookup; it
	 * starts from the forceHD preference and is toggled from the menu.
	 */
	private boolean isHD = false;
	boolean showRaw = true, showJpg = true, showPng = true,
			showMov = true, showFolders = true;
	private boolean forceHD = false;

	// animation data

	private float mWidthScale, mHeightScale;
	/**
	 * Thumbnail position minus the pager's screen position, used as the start and end
	 * translations.
	 */
	private int mLeftDelta, mTopDelta;
	private int thumbnailTop, thumbnailLeft, thumbnailWidth, thumbnailHeight;
	/**
	 * Orientation at launch; the exit animation compares it with the current one.
	 */
	private int mOriginalOrientation;

	// xmp related ui

	private ImageButton imCat;
	private RatingBar ratingBar;

	/**
	 * When set, choosing a label or a rating saves the sidecar and moves to the next page. loadXMP
	 * clears both while it applies stored values.
	 */
	private boolean isMoveonlabel;
	private boolean isMoveonrating;

	/**
	 * Popup with ten label entries whose action id equals their position, built in onCreate.
	 */
	QuickAction quickAction;
	QuickAction.OnActionItemClickListener onActionItemClickListener = new QuickAction.OnActionItemClickListener() {			
		// loadXMP calls this directly with position and id both equal to the stored category,
		// which works because item i was added at position i with id i.
		public void onItemClick(QuickAction source, int pos, int actionId) {

			// only ask the calling activity to refresh if the label changed
			if(category!=actionId)isRefreshNeededForCallingActivity=true;
			// Reached from loadXMP as well, but loadXMP restores the refresh flag afterwards, so
			// only user choices count.
			category=actionId;			
			imCat.setImageDrawable(source.getActionItem(pos).getIcon());
			if(isMoveonlabel){
				saveXMP();
				pagedView.smoothScrollToNext();
			}
		}
	};

	// xmp metadata of the current image
	private int category=0;
	private int rating=0;

	/**
	 * Keywords of the current image, kept in step with the TagEntryView chips in the tag bar:
	 * addNewTag adds to both and a chip's delete removes from both.
	 */
	private ArrayList<String> tags;
	/**
	 * When true, finish returns RESULT_OK with "isrefreshneeded"; it is set by edits, deletions or
	 * the "askforrefresh" extra.
	 */
	private boolean isRefreshNeededForCallingActivity=false;

	// receives the events of the usb (MTP) device
	MTPManager.MTPManagerListener listener = new MTPManager.MTPManagerListener() {

		@Override
		public void onUsbListingFinished() {
			// In USB mode onCreate sets no adapter, so the pager gets its pages only once the
			// listing is complete, then jumps to the starting index.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pagedView.setAdapter(new MTPPhotoSwipeAdapter());
					pagedView.scrollToPage(currentPosition);
					pagedView.getAdapter().notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onUsbImageRetrieved(GridPhoto photo) {
			CacheSize size;
			if (isHD) {
				size = CacheSize.RAW;
			} else {
				size = CacheSize.LARGE;
			}
			// The arrived image is looked up in ImageCache by its filepath at the current mode's
			// size; a null result still hides the spinner and sets a null bitmap.
			final Bitmap bmp = ImageCache.cache.getImage(photo.filepath, size);
			// The first image to arrive triggers onPageChanged with oldPage -1, so the title,
			// sidecar and info bar are filled for the starting page once; the flag stops later
			// repeats.
			if (bmp != null && isFirstImageViewed) {
				mOnPagedViewChangedListener.onPageChanged(pagedView, -1, currentPosition);
				isFirstImageViewed = false;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ProgressBar) pagedView.findViewById(R.id.progressBar_load)).setVisibility(View.GONE);
					pagedView.setImageBitmap(bmp);
					pagedView.requestLayout();
					pagedView.getAdapter().notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onUsbFileDataReceived(File file) {
		}

		@Override
		public void onUsbFileAddedToList(GridPhoto p) {
			// Appended in arrival order, which fixes the page order.
			MTPphotos.add(p);
			Log.d("app", "onUsbFileAddedToList " + p.filename);
		}

		@Override
		public void onUsbDeviceOpened(String deviceName) {
		}

		@Override
		public void onUsbFileDeleted(GridPhoto photo) {
		}

		@Override
		public void onError(final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onUsbFileDataReceptionError(GridPhoto photo) {
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		// store parameters from calling intent in local variables
		if (getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			filename = bundle.getString("filename");
			folder = bundle.getString("folder");
			currentPosition = bundle.getInt("position");
			sorttype = bundle.getInt("sorttype");
		}

		if (filename != null) {

			SharedPreferences folderPrefs = getSharedPreferences(
					RVPrefs.PREF_NAME, 0);

			showRaw = folderPrefs.getBoolean("folder.filter.showraw", true);
			showJpg = folderPrefs.getBoolean("folder.filter.showjpg", true);
			showPng = folderPrefs.getBoolean("folder.filter.showpng", true);
			showMov = folderPrefs.getBoolean("folder.filter.showmov", true);
			showFolders = folderPrefs.getBoolean("is_showfolders", true);

			RawVisionFilter rvfilter = new RawVisionFilter();
			rvfilter.setShowStatus(showRaw, showJpg, showPng, showMov,
					showFolders);

			// Listed with the current filter, then sorted in place so the extras position indexes
			// the sorted array.
			rawFiles = new File(folder).listFiles(rvfilter);

			FileComparator.compareByType(rawFiles, sorttype);

			// The pager is refreshed only if onCreate has already created it.
			if (pagedView != null) {
				pagedView.getAdapter().notifyDataSetChanged();
				pagedView.scrollToPage(currentPosition);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_piv_alloptions, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem isHDItem = menu.findItem(R.id.piv_HD);

		if (isHD) {
			isHDItem.setIcon(R.drawable.buttonhd_on);
		} else {
			isHDItem.setIcon(R.drawable.buttonhd_off);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Preferences are read before super.onCreate so the theme can be chosen before the window
		// is set up.
		SharedPreferences prefs = getSharedPreferences(
				RVPrefs.PREF_NAME, 0);

		isAnimated = prefs.getBoolean("animate_fullscreen",true);

		forceHD = prefs.getBoolean("fullscreen_forceHD", false);
		isHD = forceHD;

		// The preference holds a percent string; "300" gives 3.0f. A non-numeric value makes
		// Integer.parseInt throw.
		MAX_ZOOM = Integer.parseInt(prefs.getString(
				"fullscreen_maxscale", "300"))/100.0f;
		TouchImageView.maxScale=MAX_ZOOM;
		TouchImageView.is100Zoom=prefs.getBoolean(
				"fullscreen_doubletap_100", true);
		// Seconds string times 1000; "5" gives 5000 ms.
		DIAPORAMA_DURATION=Integer.parseInt(prefs.getString(
				"fullscreen_diaporama_duration", "5"))*1000;

		isMoveonrating=prefs.getBoolean(
				"fullscreen_moveonrating", true);
		isMoveonlabel=prefs.getBoolean(
				"fullscreen_moveonlabel", true);


		if (isAnimated) {
			// The translucent theme lets the previous screen show through while mBackground's
			// alpha rises from 0 in runEnterAnimation.
			setTheme(R.style.PagedImagesTransparentTheme);
		} else {
			setTheme(R.style.PagedImagesTheme);
		}
		
		super.onCreate(savedInstanceState);

		mContext = this;
		// Any exception leaves mCastMgr null, and castMessage then only logs and returns.
		try{
			mCastMgr = DataCastManager.getInstance();
		}catch(Exception e){
			
		}

		SharedPreferences prefsFolder = getSharedPreferences(
				RVPrefs.PREF_NAME, 0);

		showRaw = prefsFolder.getBoolean("folder.filter.showraw", true);
		showJpg = prefsFolder.getBoolean("folder.filter.showjpg", true);
		showPng = prefsFolder.getBoolean("folder.filter.showpng", true);
		showMov = prefsFolder.getBoolean("folder.filter.showmov", true);
		showFolders = prefsFolder.getBoolean("is_showfolders", true);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before setContentView, which comes later.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(false);

		System.gc();

		Display display = getWindowManager().getDefaultDisplay();
		_screenWidth = display.getWidth();
		_screenHeight = display.getHeight();

		// Reset on each creation because the static field outlives the activity.
		MAXTEXTURESIZE = 2048;

		setContentView(R.layout.paged_view);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// ADS :
		AdView adTop = (AdView) findViewById(R.id.adview1);
		AdView adBot = (AdView) findViewById(R.id.adview2);
		// Licensed users get both ad views hidden; otherwise each view loads its own request.
		if (LicenseManager.hasTheRight()) {
			adTop.setVisibility(View.GONE);
			adBot.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("TEST_DEVICE_ID").build();
			adTop.loadAd(adRequest);
			adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("TEST_DEVICE_ID").build();
			adBot.loadAd(adRequest);
		}

		infobar = (RelativeLayout) findViewById(R.id.relativeLayout_infobar);
		progressHist = (ProgressBar) findViewById(R.id.progressBar_hist);
		progressExifs = (ProgressBar) findViewById(R.id.progressBar_exifs);


		// on dirige les glisement
		gestureDetector = new GestureDetector(PagedImagesViewer.this,
				detailsBoxGestureListener);
		// The info bar consumes every touch (the listener returns true); the gesture detector
		// hides it on a mostly horizontal fling.
		infobar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});

		histView = (HistogramView) findViewById(R.id.histoView);

		
		// A LabelsManager is built only when label 0 is not available yet; the loop below reads
		// labels 0 to 9 from it.
		if(LabelsManager.getLabel(0)==null)new LabelsManager(PagedImagesViewer.this);
		
		// Icons in label order, so labelIcones[i] belongs to label i.
		int[] labelIcones={R.drawable.catno,R.drawable.cat1,R.drawable.cat2,R.drawable.cat3,R.drawable.cat4, R.drawable.cat5,R.drawable.cat6,R.drawable.cat7,R.drawable.cat8,R.drawable.cat9};

		quickAction = new QuickAction(this,QuickAction.VERTICAL);

		// Each item gets action id i, keeping id equal to position as the label listener relies
		// on.
		for(int i=0;i<10;i++){
			ActionItem ai = new ActionItem(i,LabelsManager.getLabel(i),getResources().getDrawable(labelIcones[i]));
			quickAction.addActionItem(ai);
		}


		imCat=(ImageButton)findViewById(R.id.imageButton_cat);

		quickAction.setOnActionItemClickListener(onActionItemClickListener);
		imCat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quickAction.show(v);
			}
		});


		ratingBar = (RatingBar)findViewById(R.id.ratingBar_rating);

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {	
			// Runs for programmatic setRating calls too, since fromUser is ignored; loadXMP
			// therefore turns off isMoveonrating and restores the refresh flag around its call.
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				PagedImagesViewer.this.rating=(int)rating;
				isRefreshNeededForCallingActivity=true;
								
				if(isMoveonrating){
					saveXMP();
					pagedView.smoothScrollToNext();
				}

			}
		});

		
		tagsBar = (LinearLayout)findViewById(R.id.linearLayout_tagbar);
		
		showTagbarButton = (ImageButton)findViewById(R.id.button_showtags);
		showTagbarButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggled state is saved in onPause and restored in onResume.
				isTagBarVisible=!isTagBarVisible;

				
				if(!isTagBarVisible){
					tagsBar.setVisibility(View.GONE);
				}else{
					tagsBar.setVisibility(View.VISIBLE);
				}
			}
		});

		addTagButton = (ImageButton)findViewById(R.id.imageButton_addtag);
		addTagButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final EditText input = new EditText(mContext); 

				new AlertDialog.Builder(mContext)
				.setTitle("Enter tags/keywords")
				.setMessage("separate keywords by a coma ','")
				.setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(input.getText()!=null){
							// Input is split on commas with no trimming: "sky,sea" gives two tags,
							// "sky, sea" gives "sky" and " sea", and empty pieces such as the
							// middle of "a,,b" are dropped by addNewTag.
							String[] res=input.getText().toString().split(",");
							for(String s:res){	
								addNewTag(s);
							}
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {	
					}
				}).show();
			}
		});




		// check whether the activity has been started by an attached usb device
		Intent intent = getIntent();
		String action = intent.getAction();

		// si on vient de MTP on ne cherche pas plus loin
		Log.d("app","mozaik intent: "+intent+"action: "+action);

		// Launch by a USB attach intent: the position and sort come from extras, and the device
		// listing starts asynchronously with results arriving through listener.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			isPTPMode = true;

			Log.d("app", "USB-MTP: ");

			// same code as in starting activity
			Bundle bundle = getIntent().getExtras();
			currentPosition = bundle.getInt("position");
			sorttype = bundle.getInt("sorttype");

			mtpManager = MTPManager
					.getInstance(mContext.getApplicationContext());
			RawVisionFilter usbFilter = new RawVisionFilter();
			usbFilter.setShowStatus(showRaw, showJpg, showPng, showMov, showFolders);
			mtpManager.listUsbImages(listener, usbFilter);

			// Rating and label are hidden because saveXMP and loadXMP do nothing in USB mode.
			ratingBar.setVisibility(View.GONE);
			imCat.setVisibility(View.GONE);

		} else {
			// Get the file from the received intent
			if (getIntent().getExtras() != null) {
				Bundle bundle = getIntent().getExtras();
				filename = bundle.getString("filename");
				folder = bundle.getString("folder");
				currentPosition = bundle.getInt("position");
				sorttype = bundle.getInt("sorttype");

				// Lets the caller ask for a refresh result even if nothing is edited here.
				isRefreshNeededForCallingActivity = bundle.getBoolean("askforrefresh");							
				
				// Retrieve the data we need for the enter/exit animation
				thumbnailTop = bundle.getInt(PACKAGE_NAME + ".top");
				thumbnailLeft = bundle.getInt(PACKAGE_NAME + ".left");
				thumbnailWidth = bundle.getInt(PACKAGE_NAME + ".width");
				thumbnailHeight = bundle.getInt(PACKAGE_NAME + ".height");
				mOriginalOrientation = bundle.getInt(PACKAGE_NAME
						+ ".orientation");
			}

			if (filename != null) {

				RawVisionFilter rvfilter = new RawVisionFilter();
				rvfilter.setShowStatus(showRaw, showJpg, showPng, showMov,
						showFolders);

				rawFiles = new File(folder).listFiles(rvfilter);

				FileComparator.compareByType(rawFiles, sorttype);
			} else {

				// activity possibly relaunch after rotation
				Object data = getLastNonConfigurationInstance();

				if (data != null) {
					// TODO : save and get the global vars
					System.out
					.println("loading getLastNonConfigurationInstance: ");
				} else {
					// With no extras and no retained instance there is nothing to show, so the
					// activity closes before the pager is set up.
					Log.d("app", "error loading image, leave ViewImageActivity");
					Toast.makeText(PagedImagesViewer.this,
							"error while loading image", Toast.LENGTH_SHORT)
							.show();
					finish();
					return;
				}
			}
		}

		pagedView = (PagedView) findViewById(R.id.pagedview_widget);


		pagedView.setOnPageChangeListener(mOnPagedViewChangedListener);

		// In USB mode the adapter is installed later by onUsbListingFinished.
		if(!isPTPMode)pagedView.setAdapter(new PhotoSwipeAdapter());

		// Initialize background
		mBackground = new ColorDrawable(Color.BLACK);
		pagedView.setBackgroundDrawable(mBackground);

		// Set up indicators
		mPageIndicatorNext = findViewById(R.id.page_indicator_next);
		mPageIndicatorNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// isPageChangeBlocked stops further taps from saving and scrolling again until
				// onPageChanged clears it. saveXMP runs first, while currentPosition still points
				// at the page being left.
				if(!isPageChangeBlocked){
					isPageChangeBlocked=true;
					saveXMP();	
					pagedView.smoothScrollToNext();
				}
			}
		});

		mPageIndicatorPrev = findViewById(R.id.page_indicator_prev);
		mPageIndicatorPrev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!isPageChangeBlocked){
					isPageChangeBlocked=true;
					saveXMP();	
					pagedView.smoothScrollToPrevious();
				}

			}
		});
		
		
		ImageButton imNext = (ImageButton)findViewById(R.id.imageButton_next);
		imNext.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				if(!isPageChangeBlocked){
					isPageChangeBlocked=true;
					saveXMP();	
					pagedView.smoothScrollToNext();
				}
			}
		});
		
		
		ImageButton imPrev = (ImageButton)findViewById(R.id.imageButton_prev);
		imPrev.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				if(!isPageChangeBlocked){
					isPageChangeBlocked=true;
					saveXMP();	
					pagedView.smoothScrollToPrevious();
				}
			}
		});
		

		// One-based title, e.g. currentPosition 2 of 20 files gives "3/20 IMG_0003.CR2".
		if (isPTPMode) {
			getSupportActionBar().setTitle(
					currentPosition + 1 + "/" + MTPphotos.size() + " " + filename);
		} else {
			getSupportActionBar().setTitle(
					currentPosition + 1 + "/" + rawFiles.length + " "
							+ rawFiles[currentPosition].getName());

			pagedView.scrollToPage(currentPosition);
			pagedView.getAdapter().notifyDataSetChanged();
		}

		actionsBar = (RelativeLayout) findViewById(R.id.relativeLayout_actions);

		// Only on first creation, so recreation after a configuration change skips the enter
		// animation.
		if (savedInstanceState == null && isAnimated) {
			ViewTreeObserver observer = pagedView.getViewTreeObserver();
			observer
			.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				public boolean onPreDraw() {
					// Removed at once so it runs for one frame only; by then layout is done and
					// the pager has its size and screen location.
					pagedView.getViewTreeObserver()
					.removeOnPreDrawListener(this);

					// Figure out where the thumbnail and full size versions are, relative
					// to the screen and each other
					int[] screenLocation = new int[2];
					pagedView.getLocationOnScreen(screenLocation);
					// Example: thumbnail at (40, 300) sized 216x192 with the pager at (0, 0) sized
					// 1080x1920 gives deltas 40 and 300 and scales 0.2 and 0.1.
					mLeftDelta = thumbnailLeft - screenLocation[0];
					mTopDelta = thumbnailTop - screenLocation[1];

					// Scale factors to make the large version the same size as the
					// thumbnail
					mWidthScale = (float) thumbnailWidth
							/ pagedView.getWidth();
					mHeightScale = (float) thumbnailHeight
							/ pagedView.getHeight();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						runEnterAnimation();
					}

					return true;
				}
			});
		}
	}

	/**
	 * The enter animation scales the picture in from its previous thumbnail
	 * size/location, colorizing it in parallel. In parallel, the background of the
	 * activity is fading in.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void runEnterAnimation() {
		// Scaling around pivot (0, 0) keeps the pager's top-left corner on the translation, so it
		// starts exactly over the thumbnail and grows back to full size.
		final long duration = (long) (ANIM_DURATION * sAnimatorScale);

		// Set starting values for properties we're going to animate. These
		// values scale and position the full size version down to the thumbnail
		// size/location, from which we'll animate it back up
		pagedView.setPivotX(0);
		pagedView.setPivotY(0);
		pagedView.setScaleX(mWidthScale);
		pagedView.setScaleY(mHeightScale);
		pagedView.setTranslationX(mLeftDelta);
		pagedView.setTranslationY(mTopDelta);

		// Animate scale and translation to go from thumbnail to full size
		pagedView.animate().setDuration(duration).scaleX(1).scaleY(1)
		.translationX(0).translationY(0).setInterpolator(sDecelerator);

		// Fade in the black background
		ObjectAnimator bgAnim = ObjectAnimator
				.ofInt(mBackground, "alpha", 0, 255);
		bgAnim.setDuration(duration);
		bgAnim.start();

		// Animate a color filter to take the image from grayscale to full color.
		// This happens in parallel with the image scaling and moving into place.
		ObjectAnimator colorizer = ObjectAnimator.ofFloat(this, "saturation",
				0, 1);
		colorizer.setDuration(duration);
		colorizer.start();

		// Animate a drop-shadow of the image
		ObjectAnimator shadowAnim = ObjectAnimator.ofFloat(pagedView,
				"shadowDepth", 0, 1);
		shadowAnim.setDuration(duration);
		shadowAnim.start();
	}

	/** Target of the "saturation" animators: greys or colours the pages. */
	public void setSaturation(float saturation) {
		pagedView.setSaturation(saturation);
	}

	/**
	 * The exit animation is basically a reverse of the enter animation, except
	 * that if the orientation has changed we simply scale the picture back into
	 * the center of the screen.
	 * 
	 * @param endAction
	 *            This action gets run after the animation completes (this is
	 *            when we actually switch activities)
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void runExitAnimation(final Runnable endAction) {
		final long duration = (long) (ANIM_DURATION * sAnimatorScale);

		// First, slide/fade text out of the way
		getSupportActionBar().hide();
		// Chrome is hidden so only the image shrinks back.
		actionsBar.setVisibility(View.INVISIBLE);

		// Animate image back to thumbnail size/location
		boolean fadeOut = true;
		if (getResources().getConfiguration().orientation != mOriginalOrientation) {
			// If the screen orientation is different from the original, we need
			// to
			// simply scale the picture back into the center of the screen
			pagedView.setPivotX(pagedView.getWidth() / 2);
			pagedView.setPivotY(pagedView.getHeight() / 2);
			mLeftDelta = 0;
			mTopDelta = 0;
			fadeOut = true;
		}
		// endAction runs in onAnimationEnd, so finish happens only once the pager has shrunk back.
		pagedView.animate().setDuration(duration).scaleX(mWidthScale)
		.scaleY(mHeightScale).translationX(mLeftDelta)
		.translationY(mTopDelta).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				endAction.run();
			}

		});

		// Fade out background
		if (fadeOut)
			pagedView.animate().alpha(0);
		// With a single value the animator runs from the current alpha down to 0.
		ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0);
		bgAnim.setDuration(duration);
		bgAnim.start();

		// Animate the shadow of the image
		ObjectAnimator shadowAnim = ObjectAnimator.ofFloat(pagedView,
				"shadowDepth", 1, 0);
		shadowAnim.setDuration(duration);
		shadowAnim.start();

		// Animate a color filter to take the image back to grayscale,
		// in parallel with the image scaling and moving into place.
		ObjectAnimator colorizer = ObjectAnimator.ofFloat(PagedImagesViewer.this,
				"saturation", 1, 0);
		colorizer.setDuration(duration);
		colorizer.start();
	}

	/**
	 * Listener for the various touch events we need in order to do swipe and
	 * fling actions on the info drawer.
	 */

	private GestureDetector.OnGestureListener detailsBoxGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// hide the info bar on a mostly horizontal fling
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				hideInfoBar();
			}
			return false;
		}

	};

	private void hideInfoBar() {

		infobar.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {

			// The exit animation needs the property animators, so it is used only on Honeycomb and
			// later with animation enabled; otherwise finish is immediate.
			if (isAnimated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				runExitAnimation(new Runnable() {
					public void run() {
						finish();
					}
				});
			} else {
				finish();
			}

		} else if (item.getItemId() == R.id.pid_delete) {

			if (LicenseManager.checkValidity(mContext)) {

				// Page captured now, since the deletion completes later in the listener.
				final int filenumber = pagedView.getCurrentPage();
				ArrayList<GridPhoto> photos = new ArrayList<GridPhoto>();
				if (!isPTPMode) { // Normal mode, without UsbManager
					GridPhoto photo = new GridPhoto(rawFiles[filenumber]
							.getName(), rawFiles[filenumber].isDirectory());
					photo.filepath = rawFiles[filenumber].getPath();
					photos.add(photo);

				} else { // USB mode

					photos.add(MTPphotos.get(filenumber));

				}

				SharedPreferences setPrefs = getSharedPreferences(
						RVPrefs.PREF_NAME, 0);
				boolean isDeleteConfirmation = setPrefs.getBoolean(
						"confirmation_delete", true);

				// The preference decides whether FileDeleter asks for confirmation first; the
				// listener below runs after deletion.
				new FileDeleter(mContext, photos,
						isDeleteConfirmation, new FileDeleterListener() {

					@Override
					public void onFileDeleterCompleted() {
						isRefreshNeededForCallingActivity = true;
						int fsize = 0;
						int newfnumber = filenumber;
						String newName = "";

						if (!isPTPMode) { // Normal mode, without UsbManager

							RawVisionFilter rvfilter = new RawVisionFilter();
							rvfilter.setShowStatus(showRaw, showJpg, showPng,
									showMov, showFolders);
							// The folder is relisted from the parent of the originally opened
							// file, then the index is clamped: deleting index 4 of 5 leaves 4
							// files, so index 3 is shown.
							rawFiles = new File(filename).getParentFile()
									.listFiles(rvfilter);

							// An emptied folder or device closes the viewer.
							if (rawFiles.length == 0) {
								PagedImagesViewer.this.finish();
								return;
							} else {
								if (newfnumber > rawFiles.length - 1) {
									newfnumber = rawFiles.length - 1;
								} else if (newfnumber - 1 < 0) {
									newfnumber = 0;
								}

								FileComparator.compareByType(rawFiles, sorttype);
								newName = rawFiles[newfnumber].getName();
								fsize = rawFiles.length;
							}

						} else { // USB mode

							// The device entry is removed by index, shifting the later ones down
							// by one.
							MTPphotos.remove(filenumber);

							if (MTPphotos.size() == 0) {
								PagedImagesViewer.this.finish();
								return;
							} else {
								if (newfnumber > MTPphotos.size() - 1) {
									newfnumber = MTPphotos.size() - 1;
								} else if (newfnumber - 1 < 0) {
									newfnumber = 0;
								}

								newName = MTPphotos.get(newfnumber).filename;
								fsize = MTPphotos.size();
							}
						}

						pagedView.getAdapter().notifyDataSetChanged();
						pagedView.scrollToPage(newfnumber);

						getSupportActionBar().setTitle(newfnumber + 1 + "/" + fsize + " " + newName);
					}

				}, mtpDevice);

			}

		} else if (item.getItemId() == R.id.piv_playdiaporama) {

			// check licence
			if (LicenseManager.checkValidity(mContext)) {

				if (slideshowTask != null) {
					slideshowTask.cancel(true);
					slideshowTask = null;
				}

				// Bars hide for the slideshow; tapping a page cancels it and shows them again.
				getSupportActionBar().hide();
				actionsBar.setVisibility(View.INVISIBLE);

				// the slides move pages without saving, so the shown image's edits are saved first
				saveXMP();
				slideshowTask = new SlideshowTask();
				slideshowTask.execute();
			}

		} else if (item.getItemId() == R.id.piv_HD) {

			isHD = !isHD;
			setModeHD(isHD);

		} else if (item.getItemId() == R.id.piv_details) {

			// Reopening resets lastHistoPosition and replays onPageChanged for the current page,
			// because FillMetaTask skips its work while the bar is gone.
			if (infobar.getVisibility() == View.VISIBLE) {
				infobar.setVisibility(View.GONE);
			} else {				
				infobar.setVisibility(View.VISIBLE);
				lastHistoPosition = -1;
				mOnPagedViewChangedListener.onPageChanged(pagedView, -1, currentPosition);
			}
		}

		return true;
	}

	@SuppressLint("NewApi")
	private void setModeHD(boolean hd) {

		if (isHD) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				pagedView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			pagedView.getAdapter().notifyDataSetChanged();
			pagedView.requestLayout();
			pagedView.invalidate();
			histView.clear();
		} else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				pagedView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			pagedView.getAdapter().notifyDataSetChanged();
			pagedView.requestLayout();
			pagedView.invalidate();
			histView.clear();
		}

		// Reruns onPrepareOptionsMenu to swap the HD icon.
		invalidateOptionsMenu();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Lets the adapters load bitmaps again after onPause stopped them.
		isQuitting = false;
		// onPause leaves USB mode: a viewer started by the device takes it up again
		isPTPMode = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction());
		
		SharedPreferences settings = getSharedPreferences(PREFS_PIV, 0);
		boolean isInfoBar = settings.getBoolean(PREFS_ISINFOBAR, true);		
		if(!isInfoBar)infobar.setVisibility(View.GONE);
		
		isTagBarVisible = settings.getBoolean(PREFS_ISTAGSBAR, true);		
		// The tag bar always stays hidden in USB mode.
		if(!isTagBarVisible||isPTPMode)tagsBar.setVisibility(View.GONE);
	
	}

	@Override
	protected void onPause() {  

		Log.d("app", "PagedImagesViewer.onPause()");

		super.onPause();

		// Stops getView from loading bitmaps while the activity is going away.
		isQuitting = true;

		if (slideshowTask != null) {
			slideshowTask.cancel(true);
			slideshowTask = null;
		}

		// Runs before isPTPMode is cleared below, so the USB-mode skip still applies.
		saveXMP();

		// Pending device image requests are dropped.
		if(mtpManager!=null)mtpManager.clearRequests();
		
		SharedPreferences settings = getSharedPreferences(PREFS_PIV, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFS_ISINFOBAR, infobar.getVisibility()==View.VISIBLE?true:false);
		editor.putBoolean(PREFS_ISTAGSBAR, isTagBarVisible);
		editor.commit();
		
		isPTPMode = false;
	}

	@Override
	public void onBackPressed() {
		if (isAnimated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			runExitAnimation(new Runnable() {
				public void run() {
					finish();
				}
			});
		} else {
			finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void finish() {
		// Result read by the caller: RESULT_OK with "isrefreshneeded" when anything changed,
		// otherwise RESULT_CANCELED.
		if(isRefreshNeededForCallingActivity){
			Intent returnIntent = new Intent();
			returnIntent.putExtra("isrefreshneeded",true);
			setResult(RESULT_OK,returnIntent);    
		}else{
			setResult(RESULT_CANCELED);
		}
		
		super.finish();
		
		// Disables the system transition, since the exit animation has already moved the image
		// back.
		if (isAnimated)
			overridePendingTransition(0, 0);
	}

	boolean isQuitting = false;

	boolean isPageChangeBlocked = false;

	DataCastManager mCastMgr = null;

	private void castMessage(String message) {

		if (mCastMgr == null) {
			Log.d("app", "mCastMgr est null");
			return;
		}

		if (mCastMgr.isConnected()) {
			try {
				mCastMgr.sendDataMessage(message, "urn:x-cast:rawvision");
			} catch (Exception e) {
				Log.e("app", "Sending message failed", e);
			}
		}

	}

	/**
	 * Writes or removes the sidecar of the image at currentPosition, and does nothing without the
	 * licence right, in USB mode or with an empty listing.
	 */
	private void saveXMP() {

		if(!LicenseManager.hasTheRight())return;
		
		if (isPTPMode) return;
		
		if(this.rawFiles.length==0)return;


		String fpath = rawFiles[currentPosition].getPath();
		String fname = rawFiles[currentPosition].getName();

		// The sidecar path replaces the last three characters of the image path, so "IMG_01.CR2"
		// maps to "IMG_01.xmp".
		String newName = fpath.substring(0, fpath.length() - 3) + "xmp";
		File file = new File(newName);

		// no metadata left: remove the xmp sidecar file
		if (rating == 0 && category==0 && tags.size() == 0) {
			if(file.exists())file.delete();
		} else {
			Log.d("app", "xmp file saved at: " + file.getPath());
			// Simple XML's Persister serializes the Xmpmeta object to the sidecar; write errors
			// are only printed.
			Serializer serializer = new Persister();
			try{
				Xmpmeta image = new Xmpmeta();
				image.getRDF().setFilename(fname);
				image.getRDF().setRating(rating);
				image.getRDF().setCategory(category);
				image.getRDF().setTags(tags);
				serializer.write(image, file);

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void addNewTag(String tag){

		if(tags==null){
			tags=new ArrayList<String>();
		}

		// TODO : ne pas autoriser les doublons
		if(tag==null||tag.equals(""))return;	
		else{
			final LinearLayout lay = (LinearLayout)findViewById(R.id.linearLayout_tagbar_tags);
			final TagEntryView v = new TagEntryView(mContext, null);
			v.setTitle(tag);			
			v.setOnActionListener(new TagEntryView.ActionListener() {
				@Override
				public void onDelete(String tag) {
					// ArrayList.remove(Object) drops only the first equal string, so with a
					// duplicate tag one chip's delete removes a single entry.
					tags.remove(tag);
					lay.removeView(v);
				}
			});
			lay.addView(v);
			tags.add(tag);
		}
	}

	private void loadXMP() {

		
		if (isPTPMode) return;
		else{
			
			String fpath = rawFiles[currentPosition].getPath();
			
			String newName = fpath.substring(0, fpath.length() - 3) + "xmp";
			File file = new File(newName);
			rating=0;
			category=0;
			tags=new ArrayList<String>();
			
			Serializer serializer = new Persister();
			try{
				Xmpmeta image = serializer.read(Xmpmeta.class, file);
				
				rating = image.getRDF().getRating();
				category = image.getRDF().getCategory();
				ArrayList<String> tags_liste = image.getRDF().getTags();
				
				for(String s:tags_liste){
					addNewTag(s);
				}
				
			}catch (Exception e) {
				e.printStackTrace();
			}

			// show the loaded values without saving, moving or flagging a refresh
			boolean tmpIsRefreshNeeded=isRefreshNeededForCallingActivity;
			boolean tmpIsMoveonlabel=isMoveonlabel;
			boolean tmpIsMoveonrating=isMoveonrating;		
			
			isMoveonlabel=false;
			isMoveonrating=false;
			ratingBar.setRating(rating);
			onActionItemClickListener.onItemClick(quickAction,category,category);									
			
			isRefreshNeededForCallingActivity=tmpIsRefreshNeeded;
			isMoveonlabel=tmpIsMoveonlabel;
			isMoveonrating=tmpIsMoveonrating;
			
		}
	
	}

	/**
	 * Displays the main EXIF/IPTC fields of the given metadata in the info bar.
	 */
	
	@SuppressLint("NewApi")
	private void fillWithMetada(Metadata metadata) {

		// Rebuilds the EXIF list from scratch; null metadata, or no EXIF directory, shows a single
		// no-EXIF line.
		LinearLayout lin = (LinearLayout) findViewById(R.id.linearLayout_exifs);
		lin.removeAllViews();

		if(metadata==null){
			lin.addView(makeTextView(getString(R.string.str_noexif)));		
		}else{
			Directory exifDirectory;
			
			// handle metadata for Samsung SRW files separatly
			if (metadata.filename
					.toUpperCase(Locale.US).endsWith(".SRW")) {
				
				exifDirectory = metadata
						.getDirectory(SAMSUNGExifsDirectory.class);
				
			}else{
				// Get the SubIFD (sub Image File Directory) which contains
				// interesting details
				exifDirectory = metadata
						.getDirectory(ExifSubIFDDirectory.class);
			}
			
		
			if (exifDirectory != null) {

				// add to UI the exposure time if any
				String value = exifDirectory
						.getString(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
				if (value != null) {
					lin.addView(makeTextView(getString(R.string.exposuretime_title)
							+ " :  " + value.trim()));
				}
				// add if any
				value = exifDirectory
						.getString(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
				if (value != null)
					lin.addView(makeTextView(getString(R.string.focallength_title)
							+ " :  " + value.trim()));

				// add if any
				value = exifDirectory
						.getString(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
				if (value != null)
					lin.addView(makeTextView(getString(R.string.iso_title) + " :  "
							+ value.trim()));

				// add if any
				value = exifDirectory.getString(ExifSubIFDDirectory.TAG_FNUMBER);
				if (value != null)
					lin.addView(makeTextView(getString(R.string.fnumber_title)
							+ " :  " + value.trim()));

				// add if any
				String cameraName = null;
				value = exifDirectory.getString(ExifSubIFDDirectory.TAG_LENS_MAKE);
				if (value != null)
					cameraName = value;

				// The lens model is appended to the lens make, or shown alone without one.
				value = exifDirectory.getString(ExifSubIFDDirectory.TAG_LENS_MODEL);
				if (value != null && cameraName != null)
					cameraName += " " + value;
				else if (cameraName == null)
					cameraName = value;

				if (cameraName != null)
					lin.addView(makeTextView(getString(R.string.lens_title)
							+ " :  " + cameraName.trim()));

				exifDirectory = metadata.getDirectory(ExifIFD0Directory.class);

				if (exifDirectory != null) {

					value = exifDirectory.getString(ExifIFD0Directory.TAG_DATETIME);
					if (value != null)
						lin.addView(makeTextView(getString(R.string.datecreation_title)
								+ " :  " + value.trim()));

					// copyright tag (0x8298)
					value = exifDirectory
							.getString(ExifIFD0Directory.TAG_COPYRIGHT);

					if (value != null) {
						lin.addView(makeTextView(getString(R.string.copyright_title)
								+ " :  " + value.trim()));
					}else{


						IptcDirectory iptcDir = metadata
								.getDirectory(IptcDirectory.class);

						if (iptcDir != null) {
							String copyrightNotice = iptcDir
									.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
							if (copyrightNotice != null) {
								lin.addView(makeTextView(getString(R.string.copyright_title)
										+ " :  " + copyrightNotice.trim()));
							}
						}

					}




					// Unlike the lens, a camera model without a make is not shown.
					cameraName = null;
					value = exifDirectory.getString(ExifIFD0Directory.TAG_MAKE);
					if (value != null)
						cameraName = value;
					value = exifDirectory.getString(ExifIFD0Directory.TAG_MODEL);
					if (value != null && cameraName != null)
						cameraName += " " + value;
					if (cameraName != null)
						lin.addView(makeTextView(getString(R.string.camera_title)
								+ " :  " + cameraName.trim()));
				}
			}else{
				lin.addView(makeTextView(getString(R.string.str_noexif)));
			}
		}
	}
	
	
	private TextView makeTextView(String txt){
		TextView tv = new TextView(this);
		tv.setText(txt);
		return tv;
	}
			
	/**
	 * Advances one page every DIAPORAMA_DURATION, wrapping from the last page to the first, and
	 * stops after as many steps as there are images, i.e. one full round. With 4 images starting
	 * at page 2 the pages go 2, 3, 0, 1, 2.
	 */
	class SlideshowTask extends AsyncTask<Object, Object, Object> {

		int initPosition = 0;
		int progress = 0;

		int length = 0;

		@Override
		protected Object doInBackground(Object... params) {
			// Do the long-running work in here

			TouchImageView.isZoomDisplayDisabled = true;
			initPosition = currentPosition;

			if (isPTPMode) {
				length = MTPphotos.size();
			} else {
				length = rawFiles.length;
			}

			// cancel(true) interrupts the sleep; the exception is printed, one more update is
			// published, and onProgressUpdate ignores it because the task is cancelled.
			while (progress < length)
			{
				if (isCancelled())
					break;
				try {
					Thread.sleep(DIAPORAMA_DURATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progress++;
				publishProgress();
			}

			return null;
		}
		
		@Override
		public void onProgressUpdate(Object... value) {

			// Set at every step so the screen stays on; cleared when the task ends or is
			// cancelled.
			pagedView.setKeepScreenOn(true);

			if (isCancelled())
				return;

			if (pagedView.getCurrentPage() == length - 1) {
				pagedView.scrollToPage(0);
			} else {
				pagedView.smoothScrollToNext();
			}
		}

		@Override
		protected void onPostExecute(Object result) {

			pagedView.setKeepScreenOn(false);
			actionsBar.setVisibility(View.VISIBLE);

			getSupportActionBar().show();

			slideshowTask = null;

			TouchImageView.isZoomDisplayDisabled = false;

		}

		@Override
		protected void onCancelled() {

			pagedView.setKeepScreenOn(false);
			actionsBar.setVisibility(View.VISIBLE);
			getSupportActionBar().show();
			slideshowTask = null;

			TouchImageView.isZoomDisplayDisabled = false;
		}

	}

	/**
	 * Pages backed by MTPphotos, showing cached device images and asking MTPManager for missing
	 * ones.
	 */
	class MTPPhotoSwipeAdapter extends PagedAdapter {

		public MTPPhotoSwipeAdapter() {
		}

		@Override
		public int getCount() {
			return (MTPphotos == null ? 0 : MTPphotos.size());
		}

		@Override
		public Object getItem(int position) {
			return MTPphotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Scales so the longer side becomes newMax: 4000x3000 with newMax 2048 uses factor 0.512
		 * and gives 2048x1536.
		 */
		public Bitmap getResizedBitmap(Bitmap bm, int newMax) {

			int width = bm.getWidth();
			int height = bm.getHeight();

			float scaleWidth = ((float) newMax) / width;
			float scaleHeight = ((float) newMax) / height;

			if (width >= height)
				scaleHeight = scaleWidth;
			else if (width < height)
				scaleWidth = scaleHeight;

			// CREE UNE MATRICE POUR MANIPULATION
			Matrix matrix = new Matrix();
			// Resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			// Create the resized bitmap

			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);

			return resizedBitmap;
		}

		int imageWidth, imageHeight;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup container) {


			View v;

			if (convertView == null) {
				v = new TouchImageView(getApplicationContext());

				// A tap toggles the action bar and actions bar, plus the ad frames for unlicensed
				// users; showing them also cancels a running slideshow.
				v.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (actionsBar.getVisibility() == View.VISIBLE) {
							actionsBar.setVisibility(View.INVISIBLE);
							getSupportActionBar().hide();
							if (!LicenseManager.hasTheRight()) {
								View adFrameTop = findViewById(R.id.view_stub1);
								adFrameTop.setVisibility(View.GONE);
								View adFrameBottom = findViewById(R.id.view_stub2);
								adFrameBottom.setVisibility(View.GONE);
							}
						} else {

							if (slideshowTask != null) {
								slideshowTask.cancel(true);
								slideshowTask = null;
							}
							if (!LicenseManager.hasTheRight()) {
								View adFrameTop = findViewById(R.id.view_stub1);
								adFrameTop.setVisibility(View.VISIBLE);
								View adFrameBottom = findViewById(R.id.view_stub2);
								adFrameBottom.setVisibility(View.VISIBLE);
							}

							actionsBar.setVisibility(View.VISIBLE);
							getSupportActionBar().show();

						}
					}
				});
			} else {
				v = convertView;
			}

			// Nothing is loaded while the activity is pausing or finishing.
			if (!isQuitting) {

				if (TouchImageView.isZoomDisplayDisabled)
					v.findViewById(R.id.textView_zoom).setVisibility(View.GONE);

				// Position -1 returns the view without an image.
				if(position==-1)return v;
				
				Bitmap bitmap = null;
				CacheSize size;
				String key;
				if (isHD) {
					size = CacheSize.RAW;
				} else {
					size = CacheSize.LARGE;
				}
				if (isPTPMode) {
					key = MTPphotos.get(position).filepath;
					
				} else {
					key = rawFiles[position].getPath();
				}		
				
				bitmap = ImageCache.cache.getImage(key, size);

				((TouchImageView) v).setImageBitmap(bitmap);
				
				// On a cache miss pending requests are cleared and this image is requested with
				// listener, whose onUsbImageRetrieved later sets the bitmap; meanwhile a
				// grey-tinted spinner is shown.
				if(bitmap == null){
					
					mtpManager.clearRequests(1,1);
					
					mtpManager.getImage(MTPphotos.get(position),size, listener);
					((ProgressBar) v.findViewById(R.id.progressBar_load)).setVisibility(View.VISIBLE);
					((ProgressBar) v.findViewById(R.id.progressBar_load)).getIndeterminateDrawable().setColorFilter(0xffa0a0a0,PorterDuff.Mode.MULTIPLY);

				}else{
					
					if (bitmap != null) {
						
						((ProgressBar) v.findViewById(R.id.progressBar_load)).setVisibility(View.GONE);
						
						imageWidth = bitmap.getWidth();
						imageHeight = bitmap.getHeight();
						
						if (isFirstImageViewed) {
							mOnPagedViewChangedListener.onPageChanged(pagedView, -1,position);
							isFirstImageViewed = false;
						}
					}

					// On a hit, the next and previous device images are prefetched with no
					// listener at the size derived from MAXTEXTURESIZE.
					if (position < MTPphotos.size() - 1)
						mtpManager.getImage(MTPphotos.get(position + 1),ImageCache.getCacheSizeFromInt(MAXTEXTURESIZE), null);
					
					if (position > 0)
						mtpManager.getImage(MTPphotos.get(position - 1),ImageCache.getCacheSizeFromInt(MAXTEXTURESIZE), null);

					
				}				
			}

			return v;
		}

	}

	
	/**
	 * Pages backed by rawFiles, decoding from disk through ImageCache and prefetching both
	 * neighbours on background threads.
	 */
	class PhotoSwipeAdapter extends PagedAdapter  {

		public PhotoSwipeAdapter() {
			
		}

		/**
		 * Synchronized on the adapter, so the UI thread and the prefetch threads decode one image
		 * at a time, and getView may wait for a running prefetch. A cache hit returns at once;
		 * otherwise the largest image is decoded with MAXTEXTURESIZE as limit, or 0 in HD, and
		 * stored under the same path and size so the next call hits the cache.
		 */
		private synchronized Bitmap getBitmapFromDisk(File f, CacheSize size){
			int max = MAXTEXTURESIZE;
			if (isHD)
				max = 0;
			
			Bitmap bitmap = ImageCache.cache.getImageOrLoad(f.getPath(),size);

			if(bitmap==null){
								
				bitmap = ImageTools.getBiggestImage(f, max,new ImageTools.MetadataReceiver() {					
					@Override
					public void setMetadata(Metadata data) {
					}
				});
				
				// if a bitmap has been found, store it in the image cache
				if(bitmap!=null){
					ImageCache.cache.putImageAndSave(f.getPath(), bitmap, size);
				}
			}
			
			return bitmap;
		}
	
		
		@Override
		public int getCount() {
			return (rawFiles == null ? 0 : rawFiles.length);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	
		int imageWidth, imageHeight;
		
		
		@Override
		public View getView(final int position, View convertView,
				ViewGroup container) {

			// Cleared so that FillMetaTask reads the metadata again for the page now shown.
			currentMetadata=null;
			
			
			
			View v;

			// if v has been created before, get the view from the recycler views
			if (convertView == null) {
				v = new TouchImageView(getApplicationContext());

				v.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (actionsBar.getVisibility() == View.VISIBLE) {
							actionsBar.setVisibility(View.INVISIBLE);
							getSupportActionBar().hide();
							tagsBar.setVisibility(View.GONE);
							
							if (!LicenseManager.hasTheRight()) {
								View adFrameTop = findViewById(R.id.view_stub1);
								adFrameTop.setVisibility(View.GONE);
								View adFrameBottom = findViewById(R.id.view_stub2);
								adFrameBottom.setVisibility(View.GONE);
							}
						} else {

							if (slideshowTask != null) {
								slideshowTask.cancel(true);
								slideshowTask = null;
							}
							if (!LicenseManager.hasTheRight()) {
								View adFrameTop = findViewById(R.id.view_stub1);
								adFrameTop.setVisibility(View.VISIBLE);
								View adFrameBottom = findViewById(R.id.view_stub2);
								adFrameBottom.setVisibility(View.VISIBLE);
							}

							actionsBar.setVisibility(View.VISIBLE);
							getSupportActionBar().show();
							
							if(isTagBarVisible)
							tagsBar.setVisibility(View.VISIBLE);
							else 
								tagsBar.setVisibility(View.GONE);
						}
					}
				});
			} else {
				v = convertView;
			}

			// Skipped while quitting, or if the position lies beyond a listing that shrank.
			if (isQuitting == false && position <= rawFiles.length - 1) {
				
				final CacheSize size;
				if (isHD) {
					size = CacheSize.RAW;
				} else {
					size = CacheSize.LARGE;
				}
				
				
				// Decoded on the calling thread; a failure shows the error icon and a toast.
				Bitmap bitmap = getBitmapFromDisk(rawFiles[position],size);

				if (bitmap != null) {
					((TouchImageView) v).setImageBitmap(bitmap);
				} else {

					((TouchImageView) v).setImageBitmap(BitmapFactory
							.decodeResource(getResources(), R.drawable.iconerr));

					Toast toast = Toast.makeText(getApplicationContext(), R.string.err_file_notloaded,Toast.LENGTH_SHORT);
					toast.show();

				}
	
				Log.d("app","1- cp:"+currentPosition+" p:"+position+" lp:"+lastHistoPosition);
				
				
			if(bitmap!=null){
				imageWidth = bitmap.getWidth();
				imageHeight = bitmap.getHeight();
				if (isFirstImageViewed) {
					isFirstImageViewed = false;
				}
			}

				setProgressBarIndeterminateVisibility(false);

			
				// Each neighbour missing from the cache gets its own thread, which waits on the
				// adapter lock before decoding.
				if(position<rawFiles.length-1){					
					if(ImageCache.cache.getImage(rawFiles[position+1].getPath(), size)==null)
						new Thread() {
				            public void run() {
				            	getBitmapFromDisk(rawFiles[position+1],size);
				            }
						}.start();
				}
				
				if(position>0){					
					if(ImageCache.cache.getImage(rawFiles[position-1].getPath(), size)==null)
						new Thread() {
				            public void run() {
				            	getBitmapFromDisk(rawFiles[position-1],size);
				            }
						}.start();
				}
				
			}
			
			
			return v;
		}

	}

	
	/**
	 * Computes the histogram and reads the metadata of the current page in the background,
	 * reporting three steps through publishProgress and the shared step field: 0 shows spinners
	 * and clears the panels, 1 hands over the histogram, 2 fills the EXIF list.
	 */
	class FillMetaTask extends AsyncTask<Object, Object, Object> {

		int[] red;
		int[] green;
		int[] blue;
		int[] lum;

		private int step=0;
		
		volatile boolean isStep1Over = false;
		@Override
		protected Void doInBackground(Object... params) {

			// With the info bar gone the task does nothing and returns.
			if (infobar.getVisibility() != View.GONE) {
				
				step=0;
				publishProgress();

				Bitmap bitmap = (Bitmap) params[0];

				// Sampling stride in both directions: 4000x3000 gives 12,000,000 / 256,000 = 46,
				// so about 87 columns by 66 rows, some 5,700 pixels, are counted; images under
				// 256,000 pixels give 0, raised to 1.
				int quality = (bitmap.getWidth() * bitmap.getHeight()) / (512 * 500);

				if(quality==0)quality=1;

				red = new int[256];
				green = new int[256];
				blue = new int[256];
				lum = new int[256];

				for (int w = 0; w < bitmap.getWidth(); w = w + quality) {
					for (int h = 0; h < bitmap.getHeight(); h = h + quality) {

						if(isCancelled()){
							return null;
						}
						
						int pixel = bitmap.getPixel(w, h);

						// get color on each channel
						int R = (pixel & 0x00FF0000) >> 16;
						int G = (pixel & 0x0000FF00) >> 8;
						int B = (pixel & 0x000000FF);
						// luminance
						int L = (int) (0.2126 * R + 0.7152 * G + 0.0722 * B);

						red[R]++;
						green[G]++;
						blue[B]++;
						lum[L]++;
					}
				}
	
				step=1;
				publishProgress();

				// The UI thread reads the shared step field when the update runs, not when it is
				// posted. This wait keeps step from becoming 2 before the histogram arrays are
				// handed over in step 1; without it that update could be skipped or read at the
				// wrong step.
				// A task cancelled before it posted step 1 gets no update, so it stops waiting.
				while(!isStep1Over && !isCancelled())try {
					Thread.sleep(10);
				} catch (Exception e) {
				}				

				if(isCancelled()){
					return null;
				}

				// Metadata is read once per displayed page; getView and onPageChanged reset it to null.
				if(currentMetadata==null){

					// Read errors, and in folder mode out-of-memory errors, are printed and leave
					// currentMetadata null, which later shows the no-EXIF line.
					if (!isPTPMode) {
						try{
						currentMetadata = ImageMetadataReader.readMetadata(rawFiles[currentPosition],false);
						
						}catch(Exception e){
							e.printStackTrace();
						}catch(OutOfMemoryError err){
							err.printStackTrace();
						}
					} else {
						try {
							// USB images are read from the local cache file whose path
							// getUSBKeyFromKey derives from the device filepath.
							currentMetadata = ImageMetadataReader.readMetadata(new File(ImageCache.cache.getUSBKeyFromKey(MTPphotos.get(currentPosition).filepath)),false);
						} catch (ImageProcessingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				if(isCancelled()){
					return null;
				}
				
				step=2;
				publishProgress();
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Object... value) {

			if(step==0){
				histView.clear();
				progressHist.setVisibility(View.VISIBLE);

				LinearLayout lin = (LinearLayout) findViewById(R.id.linearLayout_exifs);
				lin.removeAllViews();
				progressExifs.setVisibility(View.VISIBLE);

				infobar.invalidate();
			}else if(step==1){
				try{
				progressHist.setVisibility(View.GONE);
				histView.setValues(red, green, blue, lum);
				// Also set in the catch, so the background loop never waits forever after a failed
				// hand-over.
				isStep1Over = true;
				}catch (Exception e) { 
					e.printStackTrace();
					progressHist.setVisibility(View.GONE);
					isStep1Over = true;
				} 
			}else if(step==2){
				progressExifs.setVisibility(View.GONE);
				progressHist.setVisibility(View.GONE);

				fillWithMetada(currentMetadata);
			}
		}

		@Override
		protected void onPostExecute(Object result) {

			progressExifs.setVisibility(View.GONE);
			progressHist.setVisibility(View.GONE);

			fillMetaTask=null;
			infobar.invalidate();

		}

		@Override
		protected void onCancelled() {
			progressExifs.setVisibility(View.GONE);
			progressHist.setVisibility(View.GONE);
			// Shows whatever currentMetadata holds at cancel time; null gives the no-EXIF line.
			fillWithMetada(currentMetadata);
			fillMetaTask = null;


		}

	}
	/**
	 * Page whose histogram was last started; reset to -1 when the details bar is reopened.
	 */
	private int lastHistoPosition=-1;
	Metadata currentMetadata=null;
	/**
	 * The running info task, if any; each page change cancels it before starting a new one, and it
	 * clears this field when it ends.
	 */
	FillMetaTask fillMetaTask=null;

	private PagedView.OnPagedViewChangeListener mOnPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {

		@Override
		public void onStartTracking(PagedView pagedView) {
			saveXMP();
		}

		@Override
		public void onStopTracking(PagedView pagedView) {


		}

		@Override
		public void onPageChanged(final PagedView pagedView, int oldPage, final int newPage) {

			
			if(newPage!=-1){
				
			CacheSize size;
			if (isHD) {
				size = CacheSize.RAW;
			} else {
				size = CacheSize.LARGE;
			}		
			
			currentPosition = newPage;
			// a page already made (no getView) must not keep the previous page's metadata
			currentMetadata = null;
			
			Log.d("app", "onPageChanged new page: " + newPage);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					LinearLayout lin = (LinearLayout) findViewById(R.id.linearLayout_tagbar_tags );
					// Chips are removed on the UI thread, before the loadXMP runnable posted at
					// the end of this method adds the new page's tags.
					lin.removeAllViews();

				}});
			
			
			
			int fsize;
			String key;
			Bitmap bitmap=null;
			
			
			if (isPTPMode) {// USB
				
				fsize=MTPphotos.size();
				key = MTPphotos.get(newPage).filepath;
				bitmap = ImageCache.cache.getImage(key, size);

			}else {
				
				fsize=rawFiles.length;
				key = rawFiles[newPage].getPath();
				String fname = rawFiles[newPage].getName().toUpperCase();
				
				// JPEG and PNG files are decoded directly at MAXTEXTURESIZE for the histogram;
				// other files use only the cache, so a miss clears the histogram and shows no
				// EXIF.
				if (fname.endsWith(".JPG") || fname.endsWith(".JPEG")|| fname.endsWith(".PNG")) {
				
					 bitmap = ImageTools.getBiggestImage(rawFiles[newPage], MAXTEXTURESIZE,null);
				
				}else{					
					bitmap=ImageCache.cache.getImage(key, size);
				}
			}
			
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
			
			// Tells a connected cast receiver to fetch the image from this device's Wi-Fi address
			// on port 61234 by its cache key.
			castMessage("http://"+ip+":61234/cache?fname="+key);
			
			if(bitmap!=null){
						
			// Cancelling first keeps one task at a time writing to the shared histogram and EXIF
			// views.
			if(fillMetaTask!=null)fillMetaTask.cancel(true);
			
			fillMetaTask=new FillMetaTask();
			fillMetaTask.execute(new Object[] { bitmap });
			lastHistoPosition=currentPosition;

			}else{
				
				histView.clear();
				fillWithMetada(null);
				
			}

			// Re-enables the page buttons and indicators blocked in onCreate's click handlers.
			isPageChangeBlocked=false;
			
			String name;
			
			if (isPTPMode) {

				name=MTPphotos.get(newPage).filename;
					
			}else {
							
				name=rawFiles[newPage].getName();
							
			}
		
			final int pageCount = fsize;
			final String fileName = name;
			// Title and sidecar loading are posted after the chip removal, so tags are shown only
			// for the new page, e.g. page index 4 of 12 shows "5/12 name".
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		              
				getSupportActionBar().setTitle(newPage + 1 + "/" + pageCount+ " "+ fileName);
				
				pagedView.requestLayout();
				loadXMP();
		        }
			});
			
			}
		}

	};
	
	/**
	 * Cleared once the first image is shown; in USB mode it makes the first arriving image trigger
	 * onPageChanged.
	 */
	boolean isFirstImageViewed = true;

}
