/*
 * Shows the contents of a folder, or the image list of a USB camera opened through MTPManager, as
 * a thumbnail grid, and sends every menu, action-mode and long-press command on those items to
 * onMenuAction. showMozaik lists and sorts a folder into rawFiles and starts LoadImagesTask, which
 * fills the shared photos list and ImageCache in the background. showPtpMozaik does the same for
 * the camera through LoadUsbImagesTask, and refresh chooses between the two by isPtpMode.
 * ImageAdapter draws each cell from rawFiles or photos, and setSelectedNumTV turns the selection
 * count into the matching contextual action mode. Ratings, labels and tags are read from and
 * written to an .xmp file beside each photo.
 */
package com.calvifen.FileMozaikFragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.mtp.MtpDevice;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.activities.RawDetailsActivity;
import com.calvifen.activity.PagedImagesViewer;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.sharewith.ShareDialog;
import com.calvifen.tools.ByLabelSelector;
import com.calvifen.tools.ByLabelSelectorListener;
import com.calvifen.tools.ByRatingSelector;
import com.calvifen.tools.ByRatingSelectorListener;
import com.calvifen.tools.CacheManager;
import com.calvifen.tools.CacheSize;
import com.calvifen.tools.EyefiDialoger;
import com.calvifen.tools.EyefiDialogerListener;
import com.calvifen.tools.FileComparator;
import com.calvifen.tools.FileDeleter;
import com.calvifen.tools.FileDeleterListener;
import com.calvifen.tools.FileImporter;
import com.calvifen.tools.FileImporterListener;
import com.calvifen.tools.GridPhoto;
import com.calvifen.tools.ImageCache;
import com.calvifen.tools.ImageTools;
import com.calvifen.tools.JPEGExtractor;
import com.calvifen.tools.JPEGExtractorListener;
import com.calvifen.tools.MTPListenerAdapter;
import com.calvifen.tools.MTPManager;
import com.calvifen.tools.RawVisionFilter;
import com.calvifen.tools.SingleMediaScanner;
import com.calvifen.tools.ToolbarNotifier;
import com.calvifen.tools.dialogs.DialogTools;
import com.calvifen.tools.dialogs.PromptDialog;
import com.calvifen.view.SwipeRefreshLayout;
import com.calvifen.xmp.LabelsManager;
import com.calvifen.xmp.Xmpmeta;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.CastDevice;
import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.DataCastConsumerImpl;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The hosting activity must call setonStartupFolderSetListener before onResume runs. onResume
 * calls setImagebuttonSort, which uses mActivityFolderListener with no null check, and several
 * menu branches do the same. gridView and adapter are created in onActivityCreated, so onResume
 * depends on that callback having already run.
 */
public class FileMozaikFragment extends Fragment {


	/** PACKAGE */
	public static final String PACKAGE = "com.calvifen";
	
	/** PREFS MOZAIK **/
	public static final String PREFS_MOZ = "Mozaik";

	/** ACTION IDs FOR ANSWERS **/
	public static final String ID_ANS_IMPORT = "0010";
	/**
	 * This id and the ones around it are attached as content ids to the Answers content-view
	 * events logged after imports, JPEG extractions, deletions, sharing, opening preferences and
	 * editing.
	 */
	public static final String ID_ANS_EXTRACT = "0020";
	public static final String ID_ANS_DELETE = "0030";
	public static final String ID_ANS_SHAREW = "0040";
	public static final String ID_ANS_PREFS = "0050";
	public static final String ID_ANS_EDIT = "0060";
	public static final String ID_ANS_PURCH_CC = "1010";


	/**
	 * Type icons are decoded in onCreateView and held in static fields. getIconFromName picks one
	 * of them by file extension, and ImageAdapter draws the FOLDER icon for directories.
	 */
	public static Bitmap BMP_FILE_ICON_NEF = null;
	public static Bitmap BMP_FILE_ICON_CR2 = null;
	public static Bitmap BMP_FILE_ICON_JPG = null;
	public static Bitmap BMP_FILE_ICON_JPEG = null;
	public static Bitmap BMP_FILE_ICON_PNG = null;
	public static Bitmap BMP_FILE_ICON_PEF = null;
	public static Bitmap BMP_FILE_ICON_ORF = null;
	public static Bitmap BMP_FILE_ICON_SRW = null;
	public static Bitmap BMP_FILE_ICON_ERR = null;
	public static Bitmap BMP_FILE_ICON_RAW = null;
	public static Bitmap BMP_FILE_ICON_CRW = null;
	public static Bitmap BMP_FILE_ICON_RW2 = null;
	public static Bitmap BMP_FILE_ICON_DNG = null;
	public static Bitmap BMP_FILE_ICON_MOV = null;
	public static Bitmap BMP_FILE_ICON_3FR = null;
	public static Bitmap BMP_FILE_ICON_FOLDER = null;

	/** NOTIFICATION IDs **/
	protected static int NOTIFICATION_EYEFI = 10;
	/**
	 * Ids passed to ToolbarNotifier. Posting a notice under an id that is already in use replaces
	 * the earlier notice, so the wireless-server on and off notices share one id, and import and
	 * extraction results share another.
	 */
	protected static final int NOTIFICATION_IMPORTER = 20;
	protected static int NOTIFICATION_MISC = 0;

	/**
	 * Returned from onCreateView and used as the anchor view for the import Snackbar.
	 */
	private LinearLayout root;
	private SwipeRefreshLayout swipeRefreshLayout;

	public boolean getIsPtpMode() { return isPtpMode; }
	
	public LinearLayout getRootView() { return root;}


	/**
	 * Stores the folder's name and path as arguments. The folder actually opened is chosen in
	 * onResume, from the launch intent or from the Mozaik preferences.
	 */
	public static FileMozaikFragment newInstance(File file) {
		FileMozaikFragment f = new FileMozaikFragment();
		// the folder is passed as arguments
		Bundle args = new Bundle();
		args.putString("fname", file.getName());
		args.putString("currentDir", file.getPath());
		f.setArguments(args);
		return f;
	}

	/**
	 * Callbacks to the hosting activity. onUSBCameraSet receives the camera name, or null when a
	 * camera could not be opened and a folder is shown instead. onSorttypeAction receives the
	 * drawable id of the current sort icon.
	 */
	public interface onFolderSetListener{
		public void onStartupFolderSet(final String folderPath);
		public void onUSBCameraSet(String deviceName);
		public void onSorttypeAction(int drawableID);
		public void onSetThumbnailSize(CacheSize size);
		public void onSetIsMultipleSelection(boolean isMultSelect);
		public void onPurchase(String sku);
	}

	/**
	 * Path of the folder being shown. It is saved by onPause and onSaveInstanceState, restored in
	 * onActivityCreated, and reused by refresh. In camera mode it keeps the last folder path, so a
	 * later refresh or onPause still has a value.
	 */
	String currentDir = null;
	/**
	 * Sort order used by the sort menu: 1 is name ascending, 2 name descending, 3 date descending
	 * and 4 date ascending. It is passed to FileComparator and to the viewer activities. Because
	 * the field is static, every instance shares it.
	 */
	private static int sorttype = 0;
	onFolderSetListener mActivityFolderListener;


	/**
	 * The current multi-select state is pushed to the listener immediately, so the activity's
	 * toggle matches it. l must not be null.
	 */
	public void setonStartupFolderSetListener(onFolderSetListener l) {
		mActivityFolderListener = l;
		mActivityFolderListener.onSetIsMultipleSelection(isMultipleSelection);
	}
	/**
	 * When true, a tap toggles only the tapped photo. When false, a tap replaces the selection.
	 * The value is saved to the Mozaik preferences in onPause.
	 */
	boolean isMultipleSelection = false;
	/**
	 * ImageAdapter, the menu code and the click listener all index photos and rawFiles with the
	 * same position. The copy-on-write list lets loops such as the one in onUsbListingFinished
	 * iterate a snapshot while addPhoto appends.
	 */
	private CopyOnWriteArrayList<GridPhoto> photos = new CopyOnWriteArrayList<GridPhoto>();
	ImageAdapter adapter = null;
	GridView gridView = null;
	ImageView imageViewBeam = null;
	/**
	 * Holds whichever loader is running, folder or camera. It is cancelled before each new listing
	 * and set to null by the task when it finishes or is cancelled. goFullScreen treats a non-null
	 * value as meaning that images are still loading.
	 */
	private AsyncTask loadingTask = null;

	/** icon sizes */
	final int THUMBNAIL_IMAGE_SIZE_LARGE = 2048;
	/**
	 * Thumbnail edge lengths in pixels. getIntFromCacheSize and getCacheSizeFromInt convert
	 * between CacheSize and these values; 80, 800, 0 and -1 are written inline in those methods.
	 */
	final int THUMBNAIL_IMAGE_SIZE_MEDIUM = 480;
	final int THUMBNAIL_IMAGE_SIZE = 160;
	final int THUMBNAIL_TEXT_SIZE = 30;
	/**
	 * Padding applied to all four sides of every grid cell in getView.
	 */
	final int THUMB_PADDING = 10;

	// checked in onResume to know whether the images have to be reloaded
	private boolean isRefreshNeeded;
	
	/**
	 * Device handles closed by releaseUsbConnection. mtpDevice is passed as-is to FileImporter,
	 * FileDeleter and LoadUsbImagesTask.
	 */
	MtpDevice mtpDevice = null;
	UsbDeviceConnection usbDeviceConnection = null;
	UsbDevice usbDevice = null;
	/**
	 * True while the grid shows a camera. It makes ImageAdapter count photos instead of rawFiles,
	 * makes loadXMP and setXMPInfo skip XMP data, and makes refresh call showPtpMozaik.
	 */
	private boolean isPtpMode = false;
	/**
	 * Result of the chromecast license check, made once in onCreate.
	 */
	private boolean hasCC = false;

	// AVIARY SCREEN EDITION (PHOTO EDITOR) ACTIVITY CODES
	private final String AVIARY_API_KEY = "YOUR_AVIARY_API_KEY";
	private String aviarySessionID = null;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult acts on them only when the
	 * result code is RESULT_OK.
	 */
	private final int ACTION_REQUEST_FEATHER = 6666;
	private final int ACTION_REQUEST_REFRESH = 6969;
	/**
	 * Source path given to the image editor. It is either the file itself or, for RAW editing, a
	 * JPEG written into the cache tmp folder, which cleanTempFolder empties in onDestroy.
	 */
	String aviaryOriginalPhotoPath =null;
	/**
	 * Extra key set to true when a viewer is opened while images are still loading, or for a file
	 * that has just arrived through the wireless import.
	 */
	private String BUNDLE_ASKFORREFRESH = "askforrefresh";

	/**
	 * A public no-argument constructor lets the framework re-create the fragment. Callers pass the
	 * folder through newInstance instead.
	 */
	public FileMozaikFragment(){
	}

	BroadcastReceiver mediaMountedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
			{
				context.unregisterReceiver(this);

			}  

		}
	};


	/**
	 * isRefreshNeeded starts true, so the first onResume lists the folder. A LabelsManager is
	 * built here without keeping the instance, before any label is requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new LabelsManager(getActivity());
		isRefreshNeeded = true;
		hasCC = LicenseManager.checkValidity(getActivity(), "com.calvifen.rawvision.has_chromecast");

	}

	/**
	 * Re-reads all saved state on every resume, then chooses what to show from the launch intent.
	 * A USB attach opens the camera. SEND, SEND_MULTIPLE, VIEW and ALL_APPS show the folder that
	 * contains the passed file. Any other intent reloads the saved folder, unless isRefreshNeeded
	 * was cleared, in which case the existing cells are only redrawn.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Dismisses any wait dialog left open when the fragment was paused.
		stopWaitDialog();
		// The beam indicator is shown whenever the static EyefiDialoger server object exists,
		// including a server started before a pause.
		if (EyefiDialoger.server == null)
			imageViewBeam.setVisibility(View.GONE);
		else
			imageViewBeam.setVisibility(View.VISIBLE);

		// Any exception from the cast manager is swallowed, so the grid still opens when casting
		// is not available. onPause decrements the same counter in the same guarded way.
		try {
			DataCastManager.getInstance().incrementUiCounter();
		}
		catch(Exception e) {}

		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_MOZ, 0);
		// Falls back to the external storage root when no folder was saved. The sort type defaults
		// to 1 and the thumbnail size to 160, which getCacheSizeFromInt maps to SMALL.
		String f = settings.getString("currentDir", Environment.getExternalStorageDirectory().getPath());
		sorttype = settings.getInt("sorttype", 1);
		isMultipleSelection = settings.getBoolean("isMultipleSelection", false);
		current_thumb_size = getCacheSizeFromInt(settings.getInt("thumbSize", THUMBNAIL_IMAGE_SIZE));

		SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);	
		// Read on every resume, so a change made on the preferences screen applies to the next
		// single-item delete.
		isDeleteConfirmation = prefs.getBoolean("confirmation_delete", true);
		ImageTools.jpeg_autorotate = prefs.getBoolean("jpeg_autorotate", true);
		setImagebuttonSort();
		// The adapter is normally created by the runnable posted in onActivityCreated. This
		// creates it here if that runnable has not run yet, so the grid always has an adapter
		// before showMozaik calls notifyDataSetChanged.
		if (adapter == null) {
			adapter = new ImageAdapter(getActivity());
			gridView.setAdapter(adapter);
		}

		Intent intent = getActivity().getIntent();
		String action = intent.getAction();

		Log.d("app", "mozaik intent: " + intent + "action: "+action);

		// currentDir is set to the saved folder so onPause and refresh have a path even in camera
		// mode. The device is opened asynchronously; the title, the activity callback and
		// showPtpMozaik run on the UI thread only after onUsbDeviceOpened fires.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			currentDir = f;
			try {
				MTPManager.MTPManagerListener startListener = new MTPListenerAdapter() {
					public void onUsbDeviceOpened(String deviceName) {
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mtpManager.getDeviceName());
								mActivityFolderListener.onUSBCameraSet(mtpManager.getDeviceName());

								showPtpMozaik();

							}});
					}
				};

				mtpManager = MTPManager.getInstance(getActivity());
				mtpManager.openUsbDevice((UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE), startListener);
			}
			catch(NullPointerException npe) {
				npe.printStackTrace();
				showMozaik(new File(f));
				if (mActivityFolderListener != null)
					mActivityFolderListener.onStartupFolderSet(f);
				gridView.setSelection(settings.getInt("position", 0));
				mActivityFolderListener.onUSBCameraSet(null);
			}
		}
		else if (Intent.ACTION_SEND.equals(action)) {

			// The path comes from the intent data or, failing that, from EXTRA_STREAM. content
			// URIs are resolved through getRealPathFromURI and other URIs give their encoded path.
			// When nothing resolves, the saved folder path is used. The grid then shows the parent
			// of that path.
			String filepath;
			Uri data = intent.getData();
			if (data != null) {
				filepath = data.getEncodedPath();
			}
			else {
				Uri receivedUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if ("content".equals(receivedUri.getScheme())){
					filepath = getRealPathFromURI(receivedUri);
				}else{
					filepath = receivedUri.getEncodedPath();
				}
			}
			if (filepath == null)
				filepath = f;

			showMozaik(new File(filepath).getParentFile());
			if (mActivityFolderListener != null)
				mActivityFolderListener.onStartupFolderSet(f);
			gridView.setSelection(settings.getInt("position", 0));

			// Replaces the intent with an empty one, so the next onResume takes the default branch
			// instead of reopening the shared file's folder.
			getActivity().setIntent(new Intent());
		}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			// Only the first URI decides which folder is shown. Its path is used directly, without
			// resolving content URIs.
			String filepath = null;
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null && !uris.isEmpty()) {
				filepath = uris.get(0).getPath();
			}
			if (filepath == null)
				filepath = f;
			showMozaik(new File(filepath).getParentFile());
			if (mActivityFolderListener != null)
				mActivityFolderListener.onStartupFolderSet(f);
			gridView.setSelection(settings.getInt("position", 0));

			getActivity().setIntent(new Intent());
		}
		else if (Intent.ACTION_VIEW.equals(action) || ("android.intent.action.ALL_APPS".equals(action))) {

			// Same as the SEND branch, except that the data URI is always resolved through
			// getRealPathFromURI, and with no data the first EXTRA_STREAM entry is used.
			String filepath;
			Uri data = intent.getData();
			if (data != null) {
				filepath = getRealPathFromURI(data);
			}
			else {
				ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				Uri uri  = uris.get(0);
				filepath = getRealPathFromURI(uri);
			}
			if (filepath == null)
				filepath = f;

			showMozaik(new File(filepath).getParentFile());
			if (mActivityFolderListener != null)
				mActivityFolderListener.onStartupFolderSet(f);
			gridView.setSelection(settings.getInt("position", 0));
			getActivity().setIntent(new Intent());
		}
		
		else {
			// isRefreshNeeded is cleared when a share dialog opens, or when a viewer or the
			// preferences screen returns without asking for a refresh. In that case the cells are
			// only redrawn. The flag is set back to true so the following resume reloads the
			// folder.
			if (isRefreshNeeded) {
				showMozaik(new File(f));
				if (mActivityFolderListener != null)
					mActivityFolderListener.onStartupFolderSet(f);
				gridView.setSelection(settings.getInt("position", 0));
			}
			else {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			isRefreshNeeded = true;
		}

	}


	/**
	 * Cancels the loader so no worker keeps publishing into a paused fragment. It then commits the
	 * folder, first visible position, sort type, multi-select flag and thumbnail size that
	 * onResume reads back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (loadingTask != null){
			loadingTask.cancel(true);
			loadingTask = null;
		}

		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_MOZ, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentDir", currentDir);
		editor.putInt("position", gridView.getFirstVisiblePosition());
		editor.putInt("sorttype", sorttype);
		editor.putBoolean("isMultipleSelection", isMultipleSelection);
		// The size is stored as its pixel value and mapped back on resume; for example MEDIUM is
		// stored as 480 and read back as MEDIUM.
		editor.putInt("thumbSize", getIntFromCacheSize(current_thumb_size));
		editor.commit();
		try {
			DataCastManager.getInstance().decrementUiCounter();

		}
		catch(Exception e) {}

		// Drops any camera thumbnail requests still waiting in the manager.
		if (mtpManager != null)
			mtpManager.clearRequests();
	}


	/**
	 * Shuts down the wireless import server and its Wi-Fi receiver, which live in EyefiDialoger
	 * statics and would otherwise outlive the fragment. It then posts the server-off notice, shuts
	 * the MTP manager down and empties the cache tmp folder.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadingTask != null){
			loadingTask.cancel(true);
			loadingTask = null;
		}

		if (EyefiDialoger.server != null) {
			EyefiDialoger.server.close();
			EyefiDialoger.server = null;
			ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", getString(R.string.notif_eyefi_off), R.drawable.button_eyefi, true, NOTIFICATION_EYEFI, getClass(), null);
		}

		if (EyefiDialoger.wifiBCastReceiver != null) {
			getActivity().unregisterReceiver(EyefiDialoger.wifiBCastReceiver);
			EyefiDialoger.wifiBCastReceiver = null;
		}

		if (mtpManager != null) {
			mtpManager.shutdown();
		}
		cleanTempFolder();
	}

	/**
	 * Deletes the files directly inside cache/tmp, where RAW editing writes its JPEG copies. When
	 * the folder is missing, listFiles returns null and nothing is done. A non-empty subfolder
	 * would not be removed by File.delete.
	 */
	private void cleanTempFolder() {
		File folder = new File(getActivity().getCacheDir()+"/tmp/");
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Decodes every type icon each time the view is created, overwriting the static fields, then
	 * inflates the layout without attaching it to the container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	


		BMP_FILE_ICON_NEF = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconnef);
		BMP_FILE_ICON_CR2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconcr2);
		BMP_FILE_ICON_JPG = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconjpg);
		BMP_FILE_ICON_JPEG = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconjpeg);
		BMP_FILE_ICON_PNG = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconpng);
		BMP_FILE_ICON_PEF = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconpef);
		BMP_FILE_ICON_ORF = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconorf);
		BMP_FILE_ICON_SRW = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconsrw);
		BMP_FILE_ICON_ERR = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconerr);
		BMP_FILE_ICON_RAW = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconraw);
		BMP_FILE_ICON_CRW = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconcrw);
		BMP_FILE_ICON_RW2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconrw2);
		BMP_FILE_ICON_DNG = BitmapFactory.decodeResource(this.getResources(), R.drawable.icondng);
		BMP_FILE_ICON_MOV = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconmov);
		BMP_FILE_ICON_3FR = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon3fr);
		BMP_FILE_ICON_FOLDER = BitmapFactory.decodeResource(this.getResources(), R.drawable.iconfolder);
		
		root = (LinearLayout)inflater.inflate(R.layout.filemozaik, container, false);
		return root;
	}

	/**
	 * Saves currentDir so that onActivityCreated can restore it after the fragment is re-created.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("currentDir", currentDir);
	}

	/**
	 * Single dispatcher for the options menu, both action modes and the long-press dialogs.
	 * position is the targeted item; options items pass currentSelectionPosition. selectedPhotos
	 * is null from the options menu and the long-press dialog, holds only the current item in
	 * single-item action mode, and holds every selected item in batch mode. It returns true when a
	 * branch returns early, otherwise false.
	 */
	public boolean onMenuAction(int position, int actionItemID, ArrayList<GridPhoto> selectedPhotos) {

		// Selects items 0 through position and clears the rest; for example, position 2 among five
		// photos selects items 0, 1 and 2.
		if (actionItemID == R.id.item_selectallto) {
			for(int i = 0; i<photos.size(); i++) {
				GridPhoto p = photos.get(i);
				if (i <= position)
					p.isSelected = true;
				else 
					p.isSelected = false;	
			}
			adapter.notifyDataSetChanged();
			setSelectedNumTV();
			return true;
		}
		else if (actionItemID == R.id.item_selectallfrom) {
			// Selects from position to the end and clears the rest; for example, position 2 among
			// five photos selects items 2, 3 and 4.
			for(int i = 0; i<photos.size(); i++) {
				GridPhoto p = photos.get(i);
				if (i >= position)
					p.isSelected = true;
				else 
					p.isSelected = false;	
			}
			adapter.notifyDataSetChanged();
			setSelectedNumTV();
			return true;
		}
		else if (actionItemID == R.id.item_multiselect) {
			// Invalidating the action mode reruns onPrepareActionMode, which redraws the
			// multi-select check icon.
			isMultipleSelection = !isMultipleSelection;
			mActivityFolderListener.onSetIsMultipleSelection(isMultipleSelection);
			if (actionMode != null) {
				actionMode.invalidate();
			}

		}
		else if (actionItemID == R.id.item_selectall) {
			for(GridPhoto p : photos) {
				p.isSelected = true;
			}
			adapter.notifyDataSetChanged();
			setSelectedNumTV();
			return true;
		}
		else if (actionItemID == R.id.item_selectnone) {
			for(GridPhoto p : photos) {
				p.isSelected = false;
			}
			adapter.notifyDataSetChanged();
			setSelectedNumTV();
			return true;
		}
		else if (actionItemID == R.id.item_selectbyrating) {
			new ByRatingSelector(getActivity(), new ByRatingSelectorListener() {

				@Override
				public void onActionReceived(ByRatingSelector.Action action, int value) {
					// Plus and Minus add or remove photos whose rating equals value and leave the
					// others as they are. Inf, Sup and Equals replace the whole selection; for
					// example, Sup with value 3 selects ratings 3, 4 and 5 and clears every other
					// photo.
					switch (action) {
					case Plus:
						for(GridPhoto p : photos) {
							if (p.rating == value)
								p.isSelected = true;
						}
						break;
					case Minus:
						for(GridPhoto p : photos) {
							if (p.rating == value)
								p.isSelected = false;
						}
						break;
					case Inf:
						for(GridPhoto p : photos) {
							if (p.rating <= value)
								p.isSelected = true;
							else
								p.isSelected = false;
						}
						break;
					case Sup:
						for(GridPhoto p : photos) {
							if (p.rating >= value)
								p.isSelected = true;
							else
								p.isSelected = false;
						}
						break;
					case Equals:
						for(GridPhoto p : photos) {
							if (p.rating == value)
								p.isSelected = true;
							else
								p.isSelected = false;
						}
						break;
					}
					adapter.notifyDataSetChanged();
					setSelectedNumTV();
				}
			});

		}
		else if (actionItemID == R.id.item_selectbylabel) {
			new ByLabelSelector(getActivity(), new ByLabelSelectorListener() {

				@Override
				public void onActionReceived(ByLabelSelector.Action action, int value) {
					// Works like the rating selector but on category, with no Inf or Sup cases, so
					// an unknown action only refreshes the grid.
					switch (action) {
					case Plus:
						for(GridPhoto p : photos) {
							if (p.category == value)
								p.isSelected = true;
						}
						break;
					case Minus:
						for(GridPhoto p : photos) {
							if (p.category == value)
								p.isSelected = false;
						}
						break;
					case Equals:
						for(GridPhoto p : photos) {
							if (p.category == value)
								p.isSelected = true;
							else
								p.isSelected = false;
						}
						break;
					}
					adapter.notifyDataSetChanged();
					setSelectedNumTV();
				}
			});

		}
		else if (actionItemID == R.id.item_showdetails) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), RawDetailsActivity.class);
			Bundle bundle = new Bundle();
			// Uses rawFiles, so this entry only has a file to send in folder mode. The index and
			// sort type let the details screen step through the folder in the same order.
			bundle.putString("filename", rawFiles[position].getPath());
			bundle.putInt("filenumber",  position);
			bundle.putInt("sorttype", sorttype);
			intent.putExtras(bundle);
			startActivity(intent);
			return true;
		}
		else if (actionItemID == R.id.item_showfullscreen) {
			goFullScreen(position);
			return true;
		}
		else if (actionItemID == R.id.item_extractjpeg) {
			// The single photo is wrapped in a list because JPEGExtractor takes a list. On
			// completion, the folder of the first output file is reported. With doOpenwith set,
			// the outputs and any existing .xmp siblings are offered in ShareDialog.
			ArrayList<GridPhoto> a = new ArrayList<GridPhoto>();
			a.add(photos.get(position));
			new JPEGExtractor(getActivity(), a, new JPEGExtractorListener() {
				@Override
				public void onJPEGExtractionCompleted(boolean doOpenwith, String[] outFiles) {
					File outF = new File(outFiles[0]);
					ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", outFiles.length+" files extracted in folder: "+outF.getParent(), R.drawable.logo, true, NOTIFICATION_IMPORTER, getActivity().getClass(), Uri.parse("file://"+outFiles[0]));
				
					if (doOpenwith) {
						String[] actions = {"android.intent.action.VIEW", "android.intent.action.SEND" };
						String[] actionNames = {getString(R.string.sw_openwith), getString(R.string.sw_sendto), getString(R.string.sw_allapps), getString(R.string.sw_chooser) };
						ArrayList<File> fileList = new ArrayList<File>();
						for (String s : outFiles) {
							fileList.add(new File(s));
						}
						ArrayList<File> xmpFileList = null;
						boolean isXMPShared = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0).getBoolean("tool.share.sharexmp", true);	
						if (isXMPShared) {
							xmpFileList = new ArrayList<File>();
							for (String s : outFiles) {
								// Replaces the last three characters of the path, so
								// /DCIM/IMG_1.jpg maps to /DCIM/IMG_1.xmp. The contains check
								// keeps a shared sidecar from being listed twice.
								File xmpfile = new File(s.substring(0, s.length() -3)+"xmp");
								if (xmpfile.exists() && !xmpFileList.contains(xmpfile)) {
									xmpFileList.add(xmpfile);
								}
							}
						}
						ShareDialog dlg = ShareDialog.newInstance(fileList, xmpFileList, actions, actionNames);
						// Cleared so that returning from the share dialog redraws the grid instead
						// of relisting the folder.
						isRefreshNeeded = false;
						dlg.show(getActivity().getSupportFragmentManager(), "share");
						
					}
					refresh();

				}
			}).showDialog();
			return true;
		}
		else if (actionItemID == R.id.item_showexifs) {

			// In folder mode the EXIF data is read straight from the file. In camera mode the
			// photo is first copied into cache/temp, the dialog is shown on the UI thread, and the
			// copy is deleted afterwards. Errors are shown as a toast.
			if (!isPtpMode) {
				ImageTools.makeExifDialog(getActivity(), rawFiles[position]);
			}
			else {
				// we must import the pic then read exif then delete the pic
				GridPhoto p = photos.get(position);
				File tempF = new File(getActivity().getCacheDir() + "/temp/");
				mtpManager.importImageToFolder(p, tempF.getPath(), new MTPListenerAdapter() {
					@Override
					public void onUsbFileDataReceived(final File file) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ImageTools.makeExifDialog(getActivity(), file);
								file.delete();
								
							}
						});
					}
					@Override
					public void onError(final String message) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getActivity(), message , Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
		
			}
			return true;
		}
		else if (actionItemID == R.id.item_openwith) {
			// When the license check fails, the command is treated as handled and nothing is
			// shared.
			if (!LicenseManager.checkValidity(getActivity()))
				return true;
			ArrayList<File> liste = new ArrayList<File>();
			ArrayList<File> xmpFileList = null;
			liste.add(rawFiles[position]);
			String[] actions = {"android.intent.action.VIEW", "android.intent.action.SEND" };
			String[] actionNames = {getString(R.string.sw_openwith), getString(R.string.sw_sendto), getString(R.string.sw_allapps), getString(R.string.sw_chooser) };
			SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);	
			boolean share_xmps = prefs.getBoolean("tool.share.sharexmp", true);

			if (share_xmps) {
				xmpFileList = new ArrayList<File>();
				File xmpfile = new File(rawFiles[position].getPath().substring(0, rawFiles[position].getPath().length() -3)+"xmp");
				if (xmpfile.exists() && !xmpFileList.contains(xmpfile)) {
					xmpFileList.add(xmpfile);
				}
			}
			ShareDialog dlg = ShareDialog.newInstance(liste, xmpFileList, actions, actionNames);
			isRefreshNeeded = false;
			dlg.show(getActivity().getSupportFragmentManager(), "share");
			return true;
		}
		else if (actionItemID == R.id.item_renamefile) {
			if (!LicenseManager.checkValidity(getActivity()))
				return true;
			// The new name must not already exist and must keep the extension, compared
			// case-insensitively from the last dot. A.NEF to B.nef passes; A.NEF to B.jpg shows
			// the extension error. A name with no dot makes substring throw, which ends in the
			// failure toast. On success, the old thumbnail is removed from the cache and the
			// folder is relisted.
			final File file = rawFiles[position];
			final String oldFile = file.getPath();
			PromptDialog dlg = new PromptDialog(getActivity(), file.getName()+": "+getString(R.string.file_bla_rename), getString(R.string.file_bla_rename_entername)) {

				@Override
				public boolean onOkClicked(String input) {
					try {

						File newFile = new File (file.getParent()+"/"+input);

						if (newFile.exists()) {
							Toast.makeText(getActivity(), R.string.file_err_already_created, Toast.LENGTH_SHORT).show();
						}
						else {

							int i1 = oldFile.lastIndexOf('.');
							String ext1 = oldFile.substring(i1);
							int i2 = newFile.getName().lastIndexOf('.');
							String ext2 = newFile.getName().substring(i2);
							Log.d("app", "i1="+ext1+" i2="+ext2);
							if (!ext1.equalsIgnoreCase(ext2)) {
								Toast.makeText(getActivity(), R.string.file_err_rename_ext, Toast.LENGTH_SHORT).show();
							}
							else if (file.renameTo(newFile)) {
								Toast.makeText(getActivity(), R.string.file_err_rename_ok, Toast.LENGTH_SHORT).show();
								ImageCache.cache.removePermanently(oldFile);
								refresh();
							}
							else {
								Toast.makeText(getActivity(), R.string.file_err_rename_nok, Toast.LENGTH_SHORT).show();
							}
						}
					}
					catch(Exception e) {
						Toast.makeText(getActivity(), R.string.file_err_rename_nok, Toast.LENGTH_SHORT).show();
					}	
					return true;
				}
			};
			// Pre-fills the prompt with the current name, so the user only edits the base name.
			dlg.setEditText(file.getName());
			dlg.show();

		}
		else if ((actionItemID == R.id.item_editfile) || (actionItemID == R.id.item_editfile_raw)) {

			// Reads the EXIF orientation and keeps 1 when the tag is missing or unreadable. The
			// value goes into the editor options and into the static onOrientationResult, which
			// onActivityResult reads.
			aviaryOriginalPhotoPath = rawFiles[position].getPath();
			int orientation = 1;


			// we read the exif of the image and put the orientation in the bundle
			try {
				Metadata metas = ImageMetadataReader.readMetadata(rawFiles[position], false);

				ExifIFD0Directory ifd0 = metas.getDirectory(ExifIFD0Directory.class);
				orientation = Integer.parseInt(ifd0.getString(ExifIFD0Directory.TAG_ORIENTATION));
				onOrientationResult = orientation;


			} catch (ImageProcessingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(NullPointerException npe) {
				npe.printStackTrace();
			}
			catch(NumberFormatException nfe) {
				nfe.printStackTrace();
			}

			Uri uri = Uri.fromFile(rawFiles[position]);

			
			// For RAW files, the editor works on a JPEG copy in cache/tmp named after the source,
			// for example IMG.NEF.jpg. If the embedded JPEG cannot be exported, the thumbnail is
			// saved to that path instead.
			if (actionItemID == R.id.item_editfile_raw) {

				// the editor gets a JPEG extracted from the RAW file
				aviaryOriginalPhotoPath = getActivity().getCacheDir()+"/tmp/";

				// we create tmp dir
				new File(aviaryOriginalPhotoPath).mkdirs();
				aviaryOriginalPhotoPath = getActivity().getCacheDir()+"/tmp/"+rawFiles[position].getName()+".jpg";
				if (!JPEGExtractor.exportJpegFromRaw(rawFiles[position].getPath(), aviaryOriginalPhotoPath, 0)) {
					JPEGExtractor.saveThumbnail(rawFiles[position], aviaryOriginalPhotoPath);
				}
				uri = Uri.parse(aviaryOriginalPhotoPath);
			}
			if (!LicenseManager.hasTheRight())
				Toast.makeText(getActivity(), R.string.file_err_edit_demo, Toast.LENGTH_SHORT).show();

			// The edited image is written beside the source with .edit.jpg appended, for example
			// /DCIM/IMG.NEF.edit.jpg. Without a license right, the editor runs in demo mode.
			String aviaryOutputfile = rawFiles[position].getAbsolutePath()+".edit.jpg";

			Bundle options = new Bundle();
			options.putString("filename", aviaryOutputfile);
			options.putInt("orientation", orientation);
			Answers.getInstance().logContentView(new ContentViewEvent().putContentName("EDIT").putContentType("").putContentId(ID_ANS_EDIT).putCustomAttribute("Files format","raw"));
			Intent newIntent = new AdobeImageIntent.Builder(getActivity())
			.setData( uri )
			.withOutput(Uri.parse("file://"+aviaryOutputfile))
			.withOutputFormat(Bitmap.CompressFormat.JPEG)
			.withOutputSize(MegaPixels.Mp30)
			.withOutputQuality(100)
			.withOptions(options)
			.setDemoMode(!LicenseManager.hasTheRight())
			.build();



			// Started from the activity, so the result first reaches the activity rather than this
			// fragment.
			getActivity().startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);




		}
		else if (actionItemID == android.R.id.home) {
			return true;
		}
		else if (actionItemID == R.id.item_refresh) {

			refresh();
			return true;
		}
		else if (actionItemID == R.id.item_eyefi) {
			// The dialog's callbacks do not touch views. They post a Bundle with an action code to
			// actionHandler: 0 or the import's own action when a file arrives, 2 or 3 when the
			// server starts or stops. eyefi_incomingfiles counts files announced but not yet
			// finished, and it decides which beam icon is shown.
			new EyefiDialoger(getActivity(), new EyefiDialogerListener() {

				@Override
				public void onEyeFileImportCompleted(File file, final int action, final boolean playSound) {
					eyefi_incomingfiles--;
					Message msg = actionHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("action", action);
					b.putString("filepath", file.getPath());
					b.putBoolean("playSound", playSound);
					msg.setData(b);
					actionHandler.sendMessage(msg);

					// Runs the media scanner on each received file, so other apps can see it. A
					// scan failure only produces a toast.
					try {
						new SingleMediaScanner(getActivity(), file);
					}
					catch (Exception e) {
						e.printStackTrace();
						Toast.makeText((getActivity()),"an error occurre while scanning media file", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onSeverStateChanged(boolean isRunning) {
					eyefi_incomingfiles = 0;
					Message msg = actionHandler.obtainMessage();
					Bundle b = new Bundle();
					if (isRunning)
						b.putInt("action", 2);
					else
						b.putInt("action", 3);
					msg.setData(b);
					actionHandler.sendMessage(msg);
				}

				@Override
				public void onNewIncomingFile() {
					eyefi_incomingfiles++;
					Message msg = actionHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("action", 2);
					msg.setData(b);
					actionHandler.sendMessage(msg);
				}

			}).showDialog();
			return true;
		}
		else if (actionItemID == R.id.item_delete) {
			// Deletes only the item at position. Whether a confirmation is asked follows the
			// confirmation_delete preference read in onResume.
			if (!LicenseManager.checkValidity(getActivity()))
				return true;

			Log.d("app", "deleting files");
			ArrayList<GridPhoto> sel = new ArrayList<GridPhoto>();
			// Acts on the position argument, the item the menu was opened for.
			sel.add(photos.get(position));
			new FileDeleter(getActivity(), sel, isDeleteConfirmation, new FileDeleterListener() {

				@Override
				public void onFileDeleterCompleted() {
					refresh();
				}
			}, mtpDevice);

		}
		else if (actionItemID == R.id.item_sortalphaup) {
			// Each sort item sets sorttype, pushes the matching icon to the activity through
			// setImagebuttonSort, and relists the folder in the new order.
			sorttype = 1;
			setImagebuttonSort();
			refresh();
			return true;
		}
		else if (actionItemID == R.id.item_sortalphadown) {
			sorttype = 2;
			setImagebuttonSort();
			refresh();
			return true;
		}
		else if (actionItemID == R.id.item_sortdateup) {
			sorttype = 4;
			setImagebuttonSort();
			refresh();
			return true;
		}
		else if (actionItemID == R.id.item_sortdatedown) {
			sorttype = 3;
			setImagebuttonSort();
			refresh();
			return true;
		}
		else if (actionItemID == R.id.item_batch_import) {
			// The screen stays on while files are imported. Both the completion callback and the
			// cancel callback turn this off again.
			gridView.setKeepScreenOn(true);
			if (!LicenseManager.checkValidity(getActivity()))
				return true;

			new FileImporter(getActivity(), selectedPhotos, new FileImporterListener() {

				@Override
				public void onFileImporterCompleted(final String destFolder, int totalFiles) {
					gridView.setKeepScreenOn(false);
					refresh();
					ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", totalFiles+getString(R.string.notif_import_ok)+destFolder, R.drawable.logo, true, NOTIFICATION_IMPORTER, getActivity().getClass(), Uri.parse("file://"+destFolder+"/0.jpeg"));
					// The Snackbar action opens the destination folder and tells the activity
					// about the change.
					Snackbar.make(root, totalFiles+getString(R.string.tt_files_imported), Snackbar.LENGTH_LONG)
					.setAction(R.string.txt_goto_folder, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActivityFolderListener.onStartupFolderSet(destFolder);
						showMozaik(new File(destFolder));
					}
					})
					.show();
					Answers.getInstance().logContentView(new ContentViewEvent().putContentName( "Import" ).putContentType( "files" ).putContentId(ID_ANS_IMPORT).putCustomAttribute( "Files Count" , totalFiles ));

				}

				@Override
				public void onFileImporterCancelled(String cause) {
					gridView.setKeepScreenOn(false);
					Toast.makeText(getActivity(), cause, Toast.LENGTH_LONG).show();
					ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", cause, R.drawable.logo, true, NOTIFICATION_IMPORTER, getActivity().getClass(), null);
				}
			}, mtpDevice).showDialog();

		}
		else if (actionItemID == R.id.item_batch_extractjpeg) {
			gridView.setKeepScreenOn(true);
			new JPEGExtractor(getActivity(), selectedPhotos, new JPEGExtractorListener() {
				@Override
				public void onJPEGExtractionCompleted(boolean doOpenwith, String[] outFiles) {
					File outF = new File(outFiles[0]);
					ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", outFiles.length+getString(R.string.notif_import_ok)+outF.getParent(), R.drawable.logo, true, NOTIFICATION_IMPORTER, getActivity().getClass(), Uri.parse("file://"+outFiles[0]));
					Answers.getInstance().logContentView(new ContentViewEvent().putContentName( "JPEG Extract" ).putContentType( "files" ).putContentId(ID_ANS_EXTRACT).putCustomAttribute( "Files Count" , outFiles.length ));

					if (doOpenwith) {
						String[] actions = {"android.intent.action.VIEW", "android.intent.action.SEND" };
						String[] actionNames = {getString(R.string.sw_openwith), getString(R.string.sw_sendto), getString(R.string.sw_allapps), getString(R.string.sw_chooser) };
						ArrayList<File> fileList = new ArrayList<File>();
						ArrayList<File> xmpFileList = null;
						for (String s : outFiles) {
							Log.d("app", "___"+s);
							fileList.add(new File(s));
						}	
						boolean isXMPShared = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0).getBoolean("tool.share.sharexmp", true);	
						if (isXMPShared) {
							xmpFileList = new ArrayList<File>();
							for (String s : outFiles) {
								File xmpfile = new File(s.substring(0, s.length() -3)+"xmp");
								if (xmpfile.exists() && !xmpFileList.contains(xmpfile)) {
									xmpFileList.add(xmpfile);
								}
							}
						}
						ShareDialog dlg = ShareDialog.newInstance(fileList, xmpFileList, actions, actionNames);
						isRefreshNeeded = false;
						dlg.show(getActivity().getSupportFragmentManager(), "share");
					}
					gridView.setKeepScreenOn(false);
					refresh();
				}
			}).showDialog();
		}
		else if (actionItemID == R.id.item_batch_delete) {
			if (!LicenseManager.checkValidity(getActivity()))
				return true;
			Log.d("app", "deleting files");
			// The count is taken before deletion, so the logged number is the size of the
			// selection. Batch deletion always asks for confirmation.
			final int nb = selectedPhotos.size();
			new FileDeleter(getActivity(),selectedPhotos, true, new FileDeleterListener() {

				@Override
				public void onFileDeleterCompleted() {
					Answers.getInstance().logContentView(new ContentViewEvent().putContentName( "Delete" ).putContentType( "files" ).putContentId(ID_ANS_DELETE).putCustomAttribute( "Files Count" , nb ));
					refresh();
				}
			}, mtpDevice);

		}
		else if (actionItemID == R.id.item_batch_openwith) {
			if (!LicenseManager.checkValidity(getActivity()))
				return true;
			// Shares every selected file, plus each existing .xmp sibling when the
			// tool.share.sharexmp preference is on.
			ArrayList<File> liste = new ArrayList<File>();
			ArrayList<File> xmpFileList = new ArrayList<File>();
			for(GridPhoto file : selectedPhotos) {
				liste.add(new File(file.filepath));
			}
			String[] actions = {"android.intent.action.VIEW", "android.intent.action.SEND" };
			String[] actionNames = {getString(R.string.sw_openwith), getString(R.string.sw_sendto), getString(R.string.sw_allapps), getString(R.string.sw_chooser) };
			SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);	
			boolean share_xmps = prefs.getBoolean("tool.share.sharexmp", true);

			if (share_xmps) {
				xmpFileList = new ArrayList<File>();
				for (GridPhoto fileG : selectedPhotos) {
					File xmpfile = new File(fileG.filepath.substring(0, fileG.filepath.length() -3)+"xmp");
					if (xmpfile.exists() && !xmpFileList.contains(xmpfile)) {
						xmpFileList.add(xmpfile);
					}
				}
			}
			Answers.getInstance().logContentView(new ContentViewEvent().putContentName( "Share with" ).putContentType( "files" ).putContentId(ID_ANS_SHAREW).putCustomAttribute( "Files Count" , liste.size() ));
			ShareDialog dlg = ShareDialog.newInstance(liste, xmpFileList, actions, actionNames);
			dlg.show(getActivity().getSupportFragmentManager(), "share");
		}
		else if (actionItemID == R.id.item_cache) {
			new CacheManager(getActivity());
		}
		else if (actionItemID == R.id.item_help) {
			Toast.makeText(getActivity(), R.string.title_soon, Toast.LENGTH_SHORT).show();
		}
		else if (actionItemID == R.id.item_syssync) {
			// Broadcasts MEDIA_MOUNTED for the current folder to ask for a media rescan. Recent
			// platform versions reject this protected broadcast with a SecurityException, which is
			// shown as a toast.
			try {
				getActivity().sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://"+ new File(currentDir))));

				Toast.makeText(getActivity(),getActivity().getString(R.string.toast_syssync) , Toast.LENGTH_LONG).show();
			} catch (SecurityException e) {
				Toast.makeText(getActivity(), R.string.err_security_exc, Toast.LENGTH_SHORT).show();
			}
		}
		else if (actionItemID == R.id.item_about) {
			Toast.makeText(getActivity(), R.string.title_soon, Toast.LENGTH_SHORT).show();
			new LibsBuilder()
			.withActivityStyle(Libs.ActivityStyle.DARK)
			.withAboutIconShown(true)
			.withAboutVersionShown(true)
			.withAboutDescription("This is a small sample which can be set in the about my app description file.<br /><b>You can style this with html markup :D</b>")
			.start(getActivity());
		}
		else if (actionItemID == R.id.item_labels) {
			new LabelsManager(getActivity()).showDialog();
		}
		else if (actionItemID == R.id.item_prefs) {
			Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Prefs").putContentType("files").putContentId(ID_ANS_PREFS));
			Intent intent = new Intent(getActivity(), RVPrefs.class);
			getActivity().startActivityForResult(intent, ACTION_REQUEST_REFRESH);

		}
		else if (actionItemID == R.id.item_size_120) {
			// Each size item clears the image cache memory and removes all current cells, so none
			// is recycled with the old layout. It then tells the activity and relists. Item ids
			// 120, 320, 800 and 80 set SMALL, MEDIUM, BIG and MINI; getIntFromCacheSize maps SMALL
			// to 160 and MEDIUM to 480.
			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.SMALL;
			gridView.removeViews(0, gridView.getChildCount());
			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();
		}
		else if (actionItemID == R.id.item_size_320) {
			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.MEDIUM;
			gridView.removeViews(0, gridView.getChildCount());
			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();
		}
		else if (actionItemID == R.id.item_size_800) {
			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.BIG;
			gridView.removeViews(0, gridView.getChildCount());
			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();
		}
		else if (actionItemID == R.id.item_size_80) {
			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.MINI;
			gridView.removeViews(0, gridView.getChildCount());
			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();
		}
		else if (actionItemID == R.id.item_size_nothumb) {
			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.NOTHUMB;
			gridView.removeViews(0, gridView.getChildCount());
			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();
		}
		else if (actionItemID == R.id.item_ratelabel) {
			// The rating and label bar always opens on the rating spinner, for the selection
			// passed in.
			mRatingOrLabelActionModeCallback.setSelection(selectedPhotos);
			rateOrLabel_isRate = true;
			ratingOrLabelActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mRatingOrLabelActionModeCallback);
		}
		else if (actionItemID == R.id.item_addtag) {

			final ArrayList<GridPhoto> selection = selectedPhotos;		
			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.txt_enter_keywords)
			.setMessage(R.string.txt_keywords_sep)
			.setView(input)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (input.getText() != null) {
						// Keywords are split on commas without trimming, so "a, b" becomes the
						// tags "a" and " b". The neutral button instead removes every tag from the
						// selection.
						String[] res = input.getText().toString().split(",");
						addTagsOnImagesTask = new AddTagsOnImagesTask(res);
						addTagsOnImagesTask.execute(selection);
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.setNeutralButton(R.string.txt_kewords_del, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					rmTagsOnImagesTask = new RmTagsOnImagesTask();
					rmTagsOnImagesTask.execute(selection);
				}
			})
			.show();
		}
		else if (actionItemID == R.id.item_geotag) {
		}
		else if (actionItemID == R.id.item_show_raw) {
			// Each filter item flips its preference, which defaults to shown. It then rebuilds the
			// menu so the check icons update, and relists the folder with the new filter.
			SharedPreferences settings = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("folder.filter.showraw", !settings.getBoolean("folder.filter.showraw", true));
			editor.commit();
			getActivity().invalidateOptionsMenu();
			refresh();
		}
		else if (actionItemID == R.id.item_show_jpg) {
			SharedPreferences settings = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("folder.filter.showjpg", !settings.getBoolean("folder.filter.showjpg", true));
			editor.commit();
			getActivity().invalidateOptionsMenu();
			refresh();
		}
		else if (actionItemID == R.id.item_show_png) {
			SharedPreferences settings = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("folder.filter.showpng", !settings.getBoolean("folder.filter.showpng", true));
			editor.commit();
			getActivity().invalidateOptionsMenu();
			refresh();
		}
		else if (actionItemID == R.id.item_show_mov) {
			SharedPreferences settings = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("folder.filter.showmov", !settings.getBoolean("folder.filter.showmov", true));
			editor.commit();
			getActivity().invalidateOptionsMenu();
			refresh();
		}
		else if (actionItemID == R.id.item_purchase_chromecast) {
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					mActivityFolderListener.onPurchase("chromecast");
				}
			};
			new AlertDialog.Builder(getActivity())
			.setPositiveButton(R.string.purchase, l)
			.setNegativeButton(R.string.cancel, null)
			.setTitle(R.string.title_purch_cc)
			.setMessage(R.string.msg_purch_cc)
			.show();
		}
		return false;

	}

	private void goFullScreen(int position) {

		Intent intent = new Intent(getActivity(), PagedImagesViewer.class);
		Bundle bundle = new Bundle();
		bundle.putInt("position",  position);
		bundle.putInt("sorttype",  sorttype);
		// While a loader is still running, the viewer is asked to refresh its own list.
		if (loadingTask != null)
			bundle.putBoolean(BUNDLE_ASKFORREFRESH, true);
		SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);	
		boolean isAnimated = prefs.getBoolean("animate_fullscreen", true);
		if (isPtpMode) {
			// Pending camera requests are cleared, and the UI thread sleeps 50 ms before the
			// viewer is launched with the USB device taken from the activity's intent.
			MTPManager.getInstance(getActivity()).clearRequests(1,1);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
			intent.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			bundle.putParcelable(UsbManager.EXTRA_DEVICE, getActivity().getIntent().
					getParcelableExtra(UsbManager.EXTRA_DEVICE));
		}
		else {
			bundle.putString("filename", rawFiles[position].getPath());
			bundle.putString("folder", rawFiles[position].getParent());
		}
		intent.putExtras(bundle);
		if (isAnimated) {
			// With animation on, the viewer gets the screen rectangle of the tapped cell to zoom
			// from, and the default activity transition is disabled.
			int[] screenLocation = new int[2];
			int firstVisible = gridView.getFirstVisiblePosition();
			// Grid children exist only for visible cells, so the index is relative to the first
			// visible position; for example, first visible 12 and position 15 give child 3.
			View v = gridView.getChildAt(position - firstVisible);
			if (v != null) {
				v.getLocationOnScreen(screenLocation);
				intent.putExtra("com.calvifen.left", screenLocation[0])
				.putExtra("com.calvifen.top", screenLocation[1])
				.putExtra("com.calvifen.width", v.getWidth())
				.putExtra("com.calvifen.height", v.getHeight());
			}
			else {
				// When the cell is off screen, a square the size of a thumbnail is centred
				// horizontally, at the top if the item lies above the view and at the bottom
				// otherwise. For example, width 1080, height 1920 and size 160 give left 460 and
				// top 0 or 1760.
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int s = getIntFromCacheSize(current_thumb_size);
				int w,h;
				// Display.getSize exists from API 13; older versions use the deprecated width and
				// height getters.
				if (Build.VERSION.SDK_INT >= 13) {
					Point size = new Point();
					display.getSize(size);
					w = size.x;
					h = size.y;
				}
				else {
					w = display.getWidth();
					h = display.getHeight();
				}
				intent.putExtra("com.calvifen.width", s)
				.putExtra("com.calvifen.height", s);
				if (position < firstVisible)
					intent.putExtra("com.calvifen.left", (w-s)/2)
					.putExtra("com.calvifen.top", 0);
				else
					intent.putExtra("com.calvifen.left", (w-s)/2)
					.putExtra("com.calvifen.top", h-s);
			}

			int orientation = getResources().getConfiguration().orientation;
			intent.putExtra("com.calvifen.orientation", orientation);
		}
		getActivity().startActivityForResult(intent, ACTION_REQUEST_REFRESH);
		if (isAnimated)
			getActivity().overridePendingTransition(0,0);
	}

	private static int onOrientationResult;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d("app", "onActivityResult: "+requestCode+" resultCode:"+resultCode);
		// Only RESULT_OK results are handled. An editor result marks the grid for reload. A viewer
		// or preferences result copies its isrefreshneeded extra, false when absent, so the next
		// onResume decides whether to relist.
		if (resultCode == Activity.RESULT_OK) { 
			switch (requestCode) {

			case ACTION_REQUEST_FEATHER:
				Bundle extras = data.getExtras();
				int orientation = onOrientationResult;
				String outUri = data.getData().toString();
				ExifInterface exifInterface = new ExifInterface();
				isRefreshNeeded = true;
				break;
			case ACTION_REQUEST_REFRESH:
				isRefreshNeeded = data.getBooleanExtra("isrefreshneeded", false);
				break;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The shared ImageCache is created here, before any loader or getView can use it.
		ImageCache.cache = new ImageCache(getActivity());
		if (savedInstanceState != null)
			currentDir = savedInstanceState.getString("currentDir");

		AdView adView = (AdView)getActivity().findViewById(R.id.adView);
		// Ads are hidden when the license grants the right; otherwise an ad is requested, with the
		// emulator registered as a test device.
		if (LicenseManager.hasTheRight()) {
			adView.setVisibility(View.GONE);
		}
		else {
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("TEST_DEVICE_ID")
			.build();
			adView.loadAd(adRequest);
		}

		gridView = (GridView)getActivity().findViewById(R.id.gridView_mozaik);
		swipeRefreshLayout = (SwipeRefreshLayout)getActivity().findViewById(R.id.swipe_container);
		swipeRefreshLayout.setGridView(gridView);
		swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh() {
				// The spinner is stopped right away; the listing itself continues in loadingTask.
				refresh();
				swipeRefreshLayout.setRefreshing(false);
			}
		});
		swipeRefreshLayout.setColorSchemeResources(
				R.color.sr_blue,
				R.color.sr_green,
				R.color.sr_orange, 
				R.color.sr_red);
		imageViewBeam = (ImageView)getActivity().findViewById(R.id.imageView_beam);

		// One stream on the alarm channel. shutterSound is the id that handleMessage plays when a
		// wireless import asks for a sound.
		soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
		mgr = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		shutterSound = soundPool.load(getActivity(), R.raw.shutter, 1);

		// Runs on the UI thread: it touches the grid, and onResume creates the adapter only when
		// this has not.
		getActivity().runOnUiThread(new Runnable(){
			public void run()
			{
				adapter = new ImageAdapter(getActivity());
				gridView.setAdapter(adapter);

				/** ANIMATION APPLICATION ON ITEMS */
				AnimationSet set = new AnimationSet(true);

				// Each cell fades in over 50 ms while sliding down from one cell height above over
				// 100 ms. A delay of 0.5 starts each cell half an animation duration after the
				// previous one.
				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(50);
				set.addAnimation(animation);

				animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
						);
				animation.setDuration(100);
				set.addAnimation(animation);

				LayoutAnimationController controller =
						new LayoutAnimationController(set, 0.5f);
				gridView.setLayoutAnimation(controller);

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Position and time of the previous tap, used to detect double taps.
					private int lastPos = -1;
					private long lastDate;


					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Ignores taps on cells whose GridPhoto has not been added to photos yet.
						if (position < photos.size()) {

							GridPhoto p = photos.get(position);
							// A second tap on the same cell within 350 ms opens the viewer; for
							// example, taps at 1000 and 1300 ms. lastDate is reset to 0 so that a
							// third tap does not open it again.
							long currentDate = System.currentTimeMillis();

							// a double tap opens the fullscreen viewer
							if ((lastPos == position) && (currentDate - lastDate < 350)) {
								goFullScreen(position);
								lastDate = 0;
							}
							else if (p.isFolder()) {
								mActivityFolderListener.onStartupFolderSet(rawFiles[position].getPath());
								showMozaik(rawFiles[position]);
								lastDate = System.currentTimeMillis();
								lastPos = position;
							}
							else { // please cast now
								// A tap on a file first sends a cast message whose URL is built
								// from the device's Wi-Fi IPv4 address and the file path.
								// castMessage returns quietly when no session is connected.
								WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
								String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
								
								castMessage("http://"+ip+":61234/cache?fname="+p.filepath);

								oldSelectionPosition = currentSelectionPosition;
								currentSelectionPosition = position;
								// In single mode: with nothing selected, the tapped item is
								// selected. With one selected, the previous item, held in
								// oldSelectionPosition, is toggled off and the tapped one toggled
								// on, so tapping the selected item clears it. With several
								// selected, all are cleared and the tapped item takes the opposite
								// of its former state.
								if (isMultipleSelection) {
									p.isSelected = !p.isSelected;
								}
								else {
									if (currentSelectedNb == 0) {
										GridPhoto toggled = photos.get(currentSelectionPosition);
										toggled.isSelected = !toggled.isSelected;
									}
									else if (currentSelectedNb == 1) {
										GridPhoto toggled = photos.get(oldSelectionPosition);
										toggled.isSelected = !toggled.isSelected;

										if (oldSelectionPosition != currentSelectionPosition) {
											p = photos.get(currentSelectionPosition);
											p.isSelected = !p.isSelected;	
										}
									}
									else {
										boolean wasSelected = p.isSelected;
										for(GridPhoto g : photos) {
											g.isSelected = false;
										}
										p.isSelected = !wasSelected;
									}
								}	
								lastDate = System.currentTimeMillis();
								lastPos = position;
								adapter.notifyDataSetChanged();
								setSelectedNumTV();
							}

						}
					}
				});
				gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						if (isPtpMode) {
							// Camera files get the MTP menu. JPG, JPEG and PNG files get the JPEG
							// menu and other files the RAW menu. Folders get no menu. ldListener
							// routes the chosen item to onMenuAction with this position and a null
							// selection.
							DialogTools.showImageListDialog(getActivity(), getString(R.string.menu_actions_single), R.menu.menu_mtpfile_options, position, ldListener);
							return false;
						}
						else {
							if (rawFiles[position].isDirectory()) {
								// folders have no actions
								return true;
							}
							else {
								String name = rawFiles[position].getName().toUpperCase();
								if (name.endsWith(".JPG") || name.endsWith(".JPEG") || name.endsWith(".PNG")) {
									DialogTools.showImageListDialog(getActivity(), getString(R.string.menu_actions_single), R.menu.menu_jpegfile_options, position, ldListener);
								}
								else {
									DialogTools.showImageListDialog(getActivity(), getString(R.string.menu_actions_single), R.menu.menu_rawfile_alloptions, position, ldListener);
								}
								return false;
							}
						}				
					} 
				});
			}

		});
		// Sets the initial file count in the title. Its exceptions are swallowed if the grid is
		// not ready.
		setSelectedNumTV();

	}

	/**
	 * Supplies the namespace used by castMessage.
	 */
	RawvisionChannel channel = new RawvisionChannel();
	
	
	/**
	 * Sends only while a cast session is connected. A missing manager is logged, and a failed send
	 * is logged with its exception.
	 */
	private void castMessage(String message) {
		DataCastManager mCastMgr = null;
		try {
			mCastMgr = DataCastManager.getInstance();
		}
		catch(Exception e) {}
		if (mCastMgr == null)
			Log.d("app", "mCastMgr est null");
		else if (!mCastMgr.isConnected()) {
			return;
		}
		else {
			try {
				mCastMgr.sendDataMessage(
						message, channel.getNamespace());
			} catch (Exception e) {
				Log.e("app", "Sending message failed", e);
			}
		}
	}

	/**
	 * Data channel on a custom namespace. Incoming messages and send failures are only logged.
	 */
	class RawvisionChannel extends DataCastConsumerImpl {

		public String getNamespace() {
			return "urn:x-cast:rawvision";
		}
	    @Override
	    public void onMessageReceived(CastDevice castDevice, String namespace,
	            String message) {
	        Log.d("app", "onMessageReceived: " + message);
	    }
	    
	    @Override
	    public void onMessageSendFailed(com.google.android.gms.common.api.Status status) {
	        Log.d("app", "onMessageSendFailed: " + status);
	    }

	}
	

	boolean isRotating = false;

	/**
	 * Columns are the grid width divided by the thumbnail size in pixels; for example, 1080 / 160
	 * gives 6. Before layout the width is 0, so the display width is used instead, or 480 if that
	 * is also 0. NOTHUMB maps to size 0, which gives one column and avoids a division by zero.
	 */
	public void adaptGridviewColNum() {
		GridView grid = ((GridView)getActivity().findViewById(R.id.gridView_mozaik));
		int width = grid.getWidth();
		int height = grid.getHeight();
		if (width == 0) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			width = display.getWidth();
			if (width == 0)
				width = 480;
			height = display.getHeight();
		}
		int size = getIntFromCacheSize(current_thumb_size);
		if (size == 0)
			gridView.setNumColumns(1);
		else
			gridView.setNumColumns(width/size);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		gridView.getViewTreeObserver();


		// Recomputes the columns 100 ms after the configuration change, through a Handler on the
		// UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				adaptGridviewColNum();
			}
		}, 100);


	}

	public int getFirstVisiblePosition() {
		return gridView.getFirstVisiblePosition();
	}

	public void setFirstVisiblePosition(int first) {
		gridView.setSelection(first);
	}

	/**
	 * Only photos not yet in the list are appended. When LoadImagesTask publishes the same object
	 * again once its thumbnail is ready, the call only redraws if the index is near the visible
	 * range; for example, with cells 10 to 21 visible, indexes 11 to 22 redraw. The title and
	 * action mode are refreshed on every call.
	 */
	public void addPhoto(GridPhoto photo) {
		int i;
		if (!photos.contains(photo)) {
			photos.add(photo);
			i = photos.size();
		}
		else {
			i = photos.indexOf(photo);
		}
		if ((i > gridView.getFirstVisiblePosition()) && (i <= gridView.getLastVisiblePosition() + 1))
			adapter.notifyDataSetChanged();
		
		setSelectedNumTV();
	}

	private ProgressDialog waitDialog = null;

	/**
	 * Shows an indeterminate progress dialog. The next onResume dismisses it through
	 * stopWaitDialog.
	 */
	public void startWaitDialog() {
		waitDialog = ProgressDialog.show(getActivity(), "", "Please wait...", true); 
	}

	public void stopWaitDialog() {
		if (waitDialog != null)
			waitDialog.dismiss();
	}

	public String getCurrentDir() {
		return currentDir;
	}

	/**
	 * Counts the selected photos and stores the index of the first one in
	 * currentSelectionPosition. It writes the file count into the title, then updates the action
	 * mode: none selected closes it, one opens or refreshes the single-item mode, going from one
	 * to two restarts it with batch menus, and other counts update the subtitle. Any open rating
	 * or label bar is finished first, and every exception is swallowed.
	 */
	private void setSelectedNumTV() {
		int nb = 0;
		try {
			int pos = 0;
			if (ratingOrLabelActionMode != null) {
				ratingOrLabelActionMode.finish();
				ratingOrLabelActionMode = null;
			}
			for (GridPhoto p : photos) {
				if (p.isSelected) {
					nb++;
					if (nb == 1) {
						currentSelectionPosition = pos;
					}
				}
				pos++;
			}
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(photos.size()+" "+getActivity().getString(R.string.str_files));
			prevSelectedNb = currentSelectedNb;
			currentSelectedNb = nb;
			if (nb == 0) {
				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}
			}
			else if (currentSelectedNb == 1) {
				int len = photos.size();
				// A single-item mode is restarted only when the last four characters of the old
				// and new file names differ, ignoring case, because its menu depends on the
				// extension. A.NEF to B.nef just invalidates; A.NEF to B.JPG restarts.
				if (actionMode != null && (Integer)actionMode.getTag() == 1) {
					if ((oldSelectionPosition < len) && photos.get(oldSelectionPosition) != null && (currentSelectionPosition < len) && photos.get(currentSelectionPosition) != null
							&& !photos.get(oldSelectionPosition).filename.regionMatches(true, 
								photos.get(oldSelectionPosition).filename.length()-4, 
								photos.get(currentSelectionPosition).filename, 
								photos.get(currentSelectionPosition).filename.length()-4, 4)) {
						((AppCompatActivity)getActivity()).startSupportActionMode(mContentSelectionActionModeCallback);
					}
					else
						actionMode.invalidate();
				}
				else {
					((AppCompatActivity)getActivity()).startSupportActionMode(mContentSelectionActionModeCallback);
				}
			}
			else if (currentSelectedNb == 2 && prevSelectedNb == 1) {
				((AppCompatActivity)getActivity()).startSupportActionMode(mContentSelectionActionModeCallback);
			}
			else if (actionMode != null && prevSelectedNb != 1) {
				// The subtitle reads, for example, "3 selected / 40 files".
				actionMode.setSubtitle(currentSelectedNb+" selected / "+(photos.size())+" files");
			}
			else {
				((AppCompatActivity)getActivity()).startSupportActionMode(mContentSelectionActionModeCallback);
			}
		}
		catch(Exception e){}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("app", "onOptionsItemSelected: "+item.getTitle());
		// A true result from onMenuAction means the superclass is not asked.
		return onMenuAction(currentSelectionPosition, item.getItemId(), null) || super.onOptionsItemSelected(item);
	}

	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode. Its tag holds the selection
	 * count at the time the mode was created.
	 */
	ActionMode actionMode = null;
	int currentSelectionPosition = 0;
	int oldSelectionPosition = 0;

	/**
	 * The menu is chosen once, when the mode is created, from the count and the mode. One item
	 * gets the MTP, JPEG or RAW menu; more get a batch menu. The count is stored as the tag so
	 * onActionItemClicked knows whether to act on one item or on the whole selection.
	 */
	private ActionMode.Callback mContentSelectionActionModeCallback =
			new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			actionMode = mode;

			MenuInflater inflater = getActivity().getMenuInflater();
			if (currentSelectedNb == 1) {
				String name = photos.get(currentSelectionPosition).filename.toUpperCase();
				if (isPtpMode) {
					inflater.inflate(R.menu.menu_ab_mtpfile_options, menu);
				}
				else { // sdcard mode
					if (name.endsWith(".JPG") || name.endsWith(".JPEG") || name.endsWith(".PNG")) {
						inflater.inflate(R.menu.menu_ab_jpegfile_options, menu);
					}
					else {
						inflater.inflate(R.menu.menu_ab_rawfile_alloptions, menu);
					}
				}

			}
			else {
				if (isPtpMode) {
					inflater.inflate(R.menu.menu_ab_mtpbatch_options, menu);
				}
				else { // sdcard mode
					inflater.inflate(R.menu.menu_ab_batch_options, menu);
				}
			}
			actionMode.setTag(currentSelectedNb);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The title and subtitle show the file name for one item and a count for several. The
			// check icons mirror the multi-select flag and the four type-filter preferences, which
			// default to on. Returns false.
			if (currentSelectedNb == 1) {
				actionMode.setTitle(R.string.menu_actions_single);
				actionMode.setSubtitle(photos.get(currentSelectionPosition).filename);
			}
			else if ((currentSelectedNb == 2) && (prevSelectedNb == 1)) {
				actionMode.setTitle(R.string.menu_actions_batch);
				actionMode.setSubtitle(currentSelectedNb+" selected / "+(photos.size())+" files");
			}
			else {
				actionMode.setTitle(R.string.menu_actions_batch);
				actionMode.setSubtitle(currentSelectedNb+" selected / "+(photos.size())+" files");
			}
			MenuItem multiSel = menu.findItem(R.id.item_multiselect);
			if (multiSel != null) {
				if (isMultipleSelection) {
					multiSel.setIcon(R.drawable.btn_check_on_holo_dark);
				}
				else {
					multiSel.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
				}
			}

			// we set the filter checkboxes on/off images
			SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);	
			boolean showRaw = prefs.getBoolean("folder.filter.showraw", true);
			boolean showJpg = prefs.getBoolean("folder.filter.showjpg", true);
			boolean showPng = prefs.getBoolean("folder.filter.showpng", true);
			boolean showMov = prefs.getBoolean("folder.filter.showmov", true);
			MenuItem showTypes = menu.findItem(R.id.item_showtypes);
			if (showTypes != null) {
				MenuItem isShowraw  = showTypes.getSubMenu().findItem(R.id.item_show_raw);
				if (isShowraw != null) {
					if (showRaw)
						isShowraw.setIcon(R.drawable.btn_check_on_holo_dark);
					else
						isShowraw.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
				}
				MenuItem isShowjpg  = showTypes.getSubMenu().findItem(R.id.item_show_jpg);
				if (isShowjpg != null) {
					if (showJpg)
						isShowjpg.setIcon(R.drawable.btn_check_on_holo_dark);
					else
						isShowjpg.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
				}
				MenuItem isShowpng  = showTypes.getSubMenu().findItem(R.id.item_show_png);
				if (isShowpng != null) {
					if (showPng)
						isShowpng.setIcon(R.drawable.btn_check_on_holo_dark);
					else
						isShowpng.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
				}
				MenuItem isShowmov  = showTypes.getSubMenu().findItem(R.id.item_show_mov);
				if (isShowmov != null) {
					if (showMov)
						isShowmov.setIcon(R.drawable.btn_check_on_holo_dark);
					else
						isShowmov.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
				}
			}
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, final MenuItem menuItem) {
			Log.d("app", "onActionItemClicked: "+menuItem.getTitle());
			
			// Single-item modes act on currentSelectionPosition only. Batch modes collect every
			// selected photo and refuse an empty list with a toast.
			if (((Integer)actionMode.getTag()) == 1) {
				ArrayList<GridPhoto> selectedPhotos= new ArrayList<GridPhoto>();
				selectedPhotos.add(photos.get(currentSelectionPosition));
				FileMozaikFragment.this.onMenuAction(currentSelectionPosition, menuItem.getItemId(), selectedPhotos);
			}
			else {
				ArrayList<GridPhoto> selectedPhotos = new ArrayList<GridPhoto>();
				for (GridPhoto p : photos) {
					if (p.isSelected)
						selectedPhotos.add(p);
				}
				if (selectedPhotos.size() == 0)
					Toast.makeText(getActivity(), R.string.err_noitemselected, Toast.LENGTH_SHORT).show();
				else
					FileMozaikFragment.this.onMenuAction(currentSelectionPosition, menuItem.getItemId(), selectedPhotos);
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
		}

	};

	/**
	 * Long-press dialog commands act on the pressed position with no selection list.
	 */
	DialogTools.ListDialogListener ldListener = new DialogTools.ListDialogListener() {
		@Override
		public void onListDialogItemClicked(int position, int itemID) {
			onMenuAction(position, itemID, null);
		}
	};
	/**
	 * Sends the long-pressed position together with every selected photo, or shows a toast when
	 * none is selected.
	 */
	DialogTools.ListDialogListener bdListener = new DialogTools.ListDialogListener() {
		@Override
		public void onListDialogItemClicked(int position, int itemID) {
			ArrayList<GridPhoto> selectedPhotos = new ArrayList<GridPhoto>();
			for (GridPhoto p : photos) {
				if (p.isSelected)
					selectedPhotos.add(p);
			}
			if (selectedPhotos.size() == 0)
				Toast.makeText(getActivity(), R.string.err_noitemselected, Toast.LENGTH_SHORT).show();
			else
				onMenuAction(position, itemID, selectedPhotos);
		}
	};

	/**
	 * Drops the listing and the grid items and clears pending camera requests before a new
	 * listing; System.gc is only a request to the collector.
	 */
	private void cleanUp() {
		rawFiles = null;
		photos.clear();
		if (mtpManager != null)
			mtpManager.clearRequests();
		System.gc();
	}

	
	/**
	 * Cancels the loader, then closes the device while synchronized on it, which waits for any
	 * other code that holds the same monitor. Afterwards the handles are cleared and folder mode
	 * is restored.
	 */
	public void releaseUsbConnection() {
		if (loadingTask != null) {
			loadingTask.cancel(true);
		}
		if (mtpDevice != null) {
			synchronized (mtpDevice) {
				mtpDevice.close();
			}
		}
		if (usbDeviceConnection != null) {
			usbDeviceConnection.close();
			usbDevice = null;
		}
		mtpDevice = null;
		isPtpMode = false;
	}
	
	/**
	 * Cancels any loader, clears the grid and enters camera mode before the columns are
	 * recomputed. The progress bar starts at 0 and LoadUsbImagesTask is started with mtpDevice as
	 * its argument.
	 */
	public void showPtpMozaik() {
		if (loadingTask != null) {
			loadingTask.cancel(true);
		}
		cleanUp();
		photos.clear();

		isPtpMode = true;
		adaptGridviewColNum();
		((TextView)getActivity().findViewById(R.id.textView_noimage)).setVisibility(View.INVISIBLE);
		getActivity().setProgressBarVisibility(true);
		getActivity().setProgress(0);

		completedImages = 0;
		MtpDevice[] devices = {mtpDevice};
		loadingTask = new LoadUsbImagesTask();
		loadingTask.execute(devices);
	}

	/**
	 * Cancels any loader, leaves camera mode and empties the grid. It then lists dir through a
	 * filter built from the four type preferences and the folder preference, sorts by sorttype,
	 * and starts LoadImagesTask. When listFiles returns null or nothing, the grid is redrawn empty
	 * and the no-image text is shown.
	 */
	public void showMozaik(File dir) {

		if (loadingTask != null) {
			loadingTask.cancel(true);
		}

		releaseUsbConnection();
		
		cleanUp();
		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_MOZ, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentDir", currentDir);
		editor.putInt("position", gridView.getFirstVisiblePosition());
		// The editor above captured the previous folder and position; currentDir changes to the
		// new folder only after that.
		currentDir = dir.getPath();
		
		SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
		boolean showRaw = prefs.getBoolean("folder.filter.showraw", true);
		boolean showJpg = prefs.getBoolean("folder.filter.showjpg", true);
		boolean showPng = prefs.getBoolean("folder.filter.showpng", true);
		boolean showMov = prefs.getBoolean("folder.filter.showmov", true);
		boolean showFolders  = prefs.getBoolean("is_showfolders", true);
		final RawVisionFilter filter = new RawVisionFilter();
		filter.setShowStatus(showRaw, showJpg, showPng, showMov, showFolders);


		rawFiles = dir.listFiles(filter);
		FileComparator.compareByType(rawFiles, sorttype);

		adaptGridviewColNum();
		TextView noimage = ((TextView)getActivity().findViewById(R.id.textView_noimage));
		if (rawFiles == null || rawFiles.length == 0) {
			Log.d("app", "no list file returned");
			adapter.notifyDataSetChanged();

			noimage.setVisibility(View.VISIBLE);

		}
		else {
			noimage.setVisibility(View.INVISIBLE);
			Log.d("app", "list files ="+rawFiles.length+" files");
			completedImages = 0;
			getActivity().setProgressBarVisibility(true);
			loadingTask = new LoadImagesTask();
			loadingTask.execute(rawFiles);
			setSelectedNumTV();
		}

	}

	/**
	 * Matches the upper-cased extension, so "img.cr2" gets the CR2 icon. JPG and JPEG have
	 * separate icons, and any unlisted extension gets the generic RAW icon.
	 */
	public Bitmap getIconFromName(String fname) {
		String name = fname.toUpperCase();
		Bitmap bmp;
		if      (name.endsWith(".NEF")) { bmp =  BMP_FILE_ICON_NEF;}
		else if (name.endsWith(".CR2")) { bmp =  BMP_FILE_ICON_CR2;}
		else if (name.endsWith(".JPG")) { bmp =  BMP_FILE_ICON_JPG;}
		else if (name.endsWith(".JPEG")) { bmp =  BMP_FILE_ICON_JPEG;}
		else if (name.endsWith(".PNG")) { bmp =  BMP_FILE_ICON_PNG;}
		else if (name.endsWith(".PEF")) { bmp =  BMP_FILE_ICON_PEF;}
		else if (name.endsWith(".ORF")) { bmp =  BMP_FILE_ICON_ORF;}
		else if (name.endsWith(".SRW")) { bmp =  BMP_FILE_ICON_SRW;}
		else if (name.endsWith(".CRW")) { bmp =  BMP_FILE_ICON_CRW;}
		else if (name.endsWith(".RW2")) { bmp =  BMP_FILE_ICON_RW2;}
		else if (name.endsWith(".DNG")) { bmp =  BMP_FILE_ICON_DNG;}
		else if (name.endsWith(".MOV")) { bmp =  BMP_FILE_ICON_MOV;}
		else if (name.endsWith(".3FR")) { bmp =  BMP_FILE_ICON_3FR;}
		else { bmp =  BMP_FILE_ICON_RAW; }
		return bmp;
	}
	
	private MTPManager mtpManager;

	/**
	 * For each file it posts a "Loading..." placeholder, in list order, so grid positions match
	 * rawFiles. A pool of 8 threads, or 1 before API 14, builds missing thumbnails into
	 * ImageCache. Each worker then fills in the name, path and XMP fields of the same GridPhoto
	 * and publishes it again, so addPhoto redraws it.
	 */
	class LoadImagesTask extends AsyncTask<File, GridPhoto, Object> {

		long startLoadingTime;

		@Override
		protected Object doInBackground(File... params) {

			startLoadingTime = System.currentTimeMillis();
			completedImages = 0;

			int nbThreads = 8;
			if(Build.VERSION.SDK_INT < 14)
				nbThreads = 1;
			ExecutorService executor = Executors.newFixedThreadPool(nbThreads);

			try {

				final int size = getIntFromCacheSize(current_thumb_size);

				// rawFiles is read directly; showMozaik starts this task only when it is
				// non-empty.
				for(int i = 0; i<rawFiles.length; i++) {
					final File f = rawFiles[i];

					//pre loading the item
					final GridPhoto p = new GridPhoto("Loading...", f.isDirectory());

					publishProgress(p);
					executor.execute(new Runnable() {
						@Override
						public void run() {
							if (!isCancelled()) {
								if (!f.isDirectory()) {
									// A size of 0 means NOTHUMB, so no thumbnail is built for that
									// file.
									if (size > 0) {
										// A non-null result means the thumbnail is already cached.
										// Otherwise it is decoded at the current size and stored;
										// a failed decode stores nothing.
										if (ImageCache.cache.getImageOrLoad(f.getPath(), current_thumb_size) == null) {
											Bitmap bitmap = null;
											bitmap = ImageTools.getImage(f, size, null);
											if (bitmap != null) {
												ImageCache.cache.putImageAndSave(f.getPath(), bitmap, current_thumb_size);
											}
											else {
												bitmap = BMP_FILE_ICON_ERR;
											}
										}
									}
									else {
										getIconFromName(f.getName());
									}
								}
								if (!isCancelled()) {

									// Several workers increment this counter, so the update is
									// synchronized on the fragment.
									synchronized (FileMozaikFragment.this) { completedImages++; }
									p.filename = f.getName();
									p.filepath = f.getPath();
									loadXMP(p);
									publishProgress(p);
								}
							}
						}
					});
				}
				executor.shutdown();
				// Waits up to three seconds per file for the pool, for example 300 seconds for 100
				// files; any exception is ignored.
				executor.awaitTermination(rawFiles.length*3, TimeUnit.SECONDS);
			}
			catch (Exception e) {
			}

			return null;
		}

		@Override
		public void onProgressUpdate(GridPhoto... value) {
			if (!isCancelled()) {
				for (GridPhoto photo: value) {
					addPhoto(photo);
				}
				if (getActivity() == null)
					return;
				try {
					// The activity progress bar runs from 0 to 10000, so 25 of 100 files gives
					// 2500. Exceptions such as an empty rawFiles are swallowed.
					getActivity().setProgress(completedImages*10000/rawFiles.length);
				}
				catch(Exception e) {}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			Log.d("app", "onPostEute");
			try {
				getActivity().setProgressBarVisibility(false);
			}
			catch (Exception e) {}
			adapter.notifyDataSetChanged();

			// Clearing loadingTask tells goFullScreen that loading has ended.
			loadingTask = null;
		}

		@Override
		protected void onCancelled() {
			try {
				getActivity().setProgressBarVisibility(false);
				adapter.notifyDataSetChanged();
			}
			catch(Exception e) {}
			loadingTask = null;
		}

		/**
		 * Reads the sibling .xmp file with Simple XML and copies rating, category and tags into
		 * the photo; isTags is true only for a non-empty tag list. Paths shorter than five
		 * characters are skipped, and a parse error leaves the defaults.
		 */
		private void loadXMP(GridPhoto p) {
			if (!isPtpMode) {
				String fname = p.filepath;
				// we load xmp file if exists
				if (fname.length() < 5)
					return;
				String newName = fname.substring(0, fname.length() -3)+"xmp";
				File file = new File(newName);
				if (file.exists()) {
					Serializer serializer = new Persister();
					try {
						Xmpmeta image = serializer.read(Xmpmeta.class, file);
						p.rating = image.getRDF().getRating();
						p.category = image.getRDF().getCategory();
						p.isTags   = false;
						ArrayList<String> tags = image.getRDF().getTags();
						if (tags != null && tags.size() != 0) {
							p.tags = tags;
							p.isTags = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * publishProgress(null) first puts the camera name in the title. While isScanning is true,
	 * each listed file is added to the grid. After onUsbListingFinished, one thumbnail request per
	 * photo is queued unless the size is NOTHUMB, and each retrieved image advances the progress.
	 */
	@TargetApi(12)
	class LoadUsbImagesTask extends AsyncTask<MtpDevice, GridPhoto, Object> {

		boolean isScanning = true;
		
		@Override
		protected Integer doInBackground(MtpDevice... args) {
			completedImages = 0;
			mtpManager = MTPManager.getInstance(getActivity().getApplicationContext());
			mtpManager.clearRequests();
			isScanning = true;
			publishProgress(null);
			mtpManager.listUsbImages(listener);

			return null;          
		}
		
		MTPManager.MTPManagerListener listener = new MTPListenerAdapter() {

			public void onUsbListingFinished() {
				isScanning = false;
				Log.d("app", "onUsbListingFinished scanning="+isScanning);

				// Iterates a snapshot of photos, so photos added later get no thumbnail request.
				if (current_thumb_size != CacheSize.NOTHUMB) {
					for (GridPhoto p : photos) {
						mtpManager.getImage(p, current_thumb_size, this);
					}
				}
			}
			
			public void onUsbImageRetrieved(GridPhoto p) {
				Log.d("app", "onUsbImageRetrieved "+p.filename+"scanning="+isScanning);
				completedImages++;
				publishProgress(p);
			}
			
			public void onUsbFileAddedToList(GridPhoto p) {
				Log.d("app", "onUsbFileAddedToList "+p.filename+"scanning="+isScanning);
				publishProgress(p);
			}		
		};

		@Override
		public void onProgressUpdate(GridPhoto... value) {
			if (!isCancelled()) {
				if (value != null) {
					for (GridPhoto photo: value) {

						// During scanning each file is appended. After scanning each value is a
						// retrieved thumbnail, so only the progress changes.
						if (isScanning) {
							addPhoto(photo);
						}
						else if (getActivity() != null) {
							try {
								// For example, 10 of 40 thumbnails gives 2500 out of 10000; the
								// bar is hidden once every photo is retrieved.
								getActivity().setProgress(completedImages*10000/photos.size());
								if (completedImages == photos.size()) {
									getActivity().setProgressBarVisibility(false);
								}
								else {
									getActivity().setProgressBarVisibility(true);
								}
							}
							catch(Exception e) {
								return;
							}
						}
						if (isCancelled())
							return;

						adapter.notifyDataSetChanged();
						setSelectedNumTV();
					}
				}
				else {
					((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mtpManager.getDeviceName());
					// The null value published at the start means "set the camera name"; the title
					// and the activity are updated and the grid redrawn.
					mActivityFolderListener.onUSBCameraSet(mtpManager.getDeviceName());
					adapter.notifyDataSetChanged();

				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			try { getActivity().setProgressBarVisibility(false);}catch(Exception e) {}
			adapter.notifyDataSetChanged();

			loadingTask = null;

			setSelectedNumTV();
		}

		@Override
		protected void onCancelled() {
			try {
				getActivity().setProgressBarVisibility(false);
				adapter.notifyDataSetChanged();
			}
			catch(Exception e) {}
			loadingTask = null;
		}
	}

	/**
	 * The count comes from photos in camera mode and from rawFiles in folder mode. In folder mode,
	 * a file whose GridPhoto has not arrived yet still gets a cell, drawn with its type icon and
	 * "Loading...".
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;



		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return isPtpMode? photos.size(): rawFiles==null?0:rawFiles.length;
		}

		/**
		 * Indexes photos, which may hold fewer items than rawFiles while loading.
		 */
		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			String name = null;
			if (isPtpMode) {
				GridPhoto p = photos.get(position);
				name = p.filename.toUpperCase();
			}
			else {
				// Returns null for a position past the end of rawFiles.
				if (position > rawFiles.length -1)
					return null;
				name = rawFiles[position].getName().toUpperCase();
			}
			View photoView;

			// Each size has its own layout, and the inflated view is tagged with the size it was
			// built for.
			if (convertView == null) {
				LayoutInflater li = getActivity().getLayoutInflater();
				if (current_thumb_size == CacheSize.MEDIUM) {
					photoView = li.inflate(R.layout.thumbnail_mozaik_480, null);

				}
				else if (current_thumb_size == CacheSize.BIG) {
					photoView = li.inflate(R.layout.thumbnail_mozaik_800, null);
				}
				else if (current_thumb_size == CacheSize.MINI) {
					photoView = li.inflate(R.layout.thumbnail_mozaik_80, null);
				}
				else if (current_thumb_size == CacheSize.NOTHUMB) {
					photoView = li.inflate(R.layout.thumbnail_mozaik_notb, null);
				}
				else {
					photoView = li.inflate(R.layout.thumbnail_mozaik, null);
				}
				photoView.setTag(current_thumb_size);
			}
			else {
				if (current_thumb_size == CacheSize.MEDIUM || current_thumb_size == CacheSize.NOTHUMB) {

				}
				// A recycled view is reused only when its tag matches the current size. After a
				// size change a new layout is inflated, so an old cell is never filled with the
				// new size.
				if (current_thumb_size == (CacheSize)convertView.getTag()) {
					photoView = convertView;
				}
				else {
					LayoutInflater li = getActivity().getLayoutInflater();
					if (current_thumb_size == CacheSize.MEDIUM) {
						photoView = li.inflate(R.layout.thumbnail_mozaik_480, null);

					}
					else if (current_thumb_size == CacheSize.BIG) {
						photoView = li.inflate(R.layout.thumbnail_mozaik_800, null);
					}
					else if (current_thumb_size == CacheSize.MINI) {
						photoView = li.inflate(R.layout.thumbnail_mozaik_80, null);
					}
					else if (current_thumb_size == CacheSize.NOTHUMB) {
						photoView = li.inflate(R.layout.thumbnail_mozaik_notb, null);
					}
					else {
						photoView = li.inflate(R.layout.thumbnail_mozaik, null);
					}
				}
				photoView.destroyDrawingCache();
			}

			ImageView imageView = (ImageView)photoView.findViewById(R.id.thumb_image);
			TextView textView = (TextView)photoView.findViewById(R.id.thumb_text);
			if (imageView != null) {
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			photoView.setPadding(THUMB_PADDING,THUMB_PADDING,THUMB_PADDING,THUMB_PADDING);

			Bitmap bmp;
			GridPhoto p;
			// With a cached thumbnail, the cell shows it with the name and XMP badges. Otherwise a
			// directory shows the folder icon and its name. A file shows its type icon, with the
			// name and badges only in NOTHUMB mode and "Loading..." for other sizes.
			if (photos != null && photos.size() != 0 && photos.size()-1 >= position) {

				if ((bmp = ImageCache.cache.getImageOrLoad(photos.get(position).filepath, current_thumb_size)) != null) {

					p= photos.get(position);
					imageView.setImageBitmap(bmp);
					textView.setText(p.getFilename());
					setXMPInfo(photoView, p.rating, p.category, p.isTags);
				}
				else {
					if (!isPtpMode &&rawFiles[position].isDirectory()) {
						imageView.setImageBitmap(BMP_FILE_ICON_FOLDER);
						setXMPInfo(photoView,0,0, false);
						textView.setText(name);
					}
					else { // RAW or JPEG
						imageView.setImageBitmap(getIconFromName(name));
						if (current_thumb_size == CacheSize.NOTHUMB) {
							textView.setText(name);
							setXMPInfo(photoView,0,0, false);
							try {
								p = photos.get(position);
								setXMPInfo(photoView, p.rating, p.category, p.isTags);
							}
							catch(Exception e) {

								e.printStackTrace();
							}
						}		
						else {
							textView.setText("Loading...");
							setXMPInfo(photoView,0,0, false);
						}

					}
				}
			}
			else {
				if (!isPtpMode &&rawFiles[position].isDirectory()) {
					imageView.setImageBitmap(BMP_FILE_ICON_FOLDER);
					setXMPInfo(photoView,0,0, false);
					textView.setText(name);
				}
				else { // RAW or JPEG
					imageView.setImageBitmap(getIconFromName(name));
					if (current_thumb_size == CacheSize.NOTHUMB) {
						textView.setText(name);
						setXMPInfo(photoView,0,0, false);
						try {
							p = photos.get(position);
							setXMPInfo(photoView, p.rating, p.category, p.isTags);
						}
						catch(Exception e) {

							e.printStackTrace();
						}
					}		
					else {
						textView.setText("Loading...");
						setXMPInfo(photoView,0,0, false);
					}

				}
			}
			// folders cannot be selected
			if (position < photos.size()) {
				if (!isPtpMode && rawFiles[position].isDirectory()) {
					photos.get(position).isSelected = false;
				}
				// Selected cells get an opaque mid-grey background; the others are transparent.
				if (photos.get(position).isSelected) {
					photoView.setBackgroundColor(Color.argb(255, 127, 127, 127));
				}
				else {
					photoView.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			return photoView;
		}

		/**
		 * Hides the whole badge area in camera mode, at MINI size, or when rating, category and
		 * tags are all empty. Category 1 to 9 selects the matching cat drawable and 0 hides it. A
		 * rating of 0 hides the stars. In NOTHUMB mode, the category and rating views are forced
		 * visible.
		 */
		private void setXMPInfo(View photoView, int rating, int category, boolean isTags) {
			if (isPtpMode) {
				photoView.findViewById(R.id.relativeLayout_xmp).setVisibility(View.GONE);
			}
			else {
				RatingBar ratingBar = (RatingBar)photoView.findViewById(R.id.ratingBar_rating);
				ImageView catView = (ImageView)photoView.findViewById(R.id.imageView_cat);
				ImageView tagView = (ImageView)photoView.findViewById(R.id.imageView_tag);
				if ((rating == 0 && category == 0 && !isTags) || 
						current_thumb_size == CacheSize.MINI) {
					catView.setVisibility(View.INVISIBLE);
					tagView.setVisibility(View.INVISIBLE);
					ratingBar.setVisibility(View.INVISIBLE);
					photoView.findViewById(R.id.relativeLayout_xmp).setVisibility(View.GONE);
				}
				else {
					photoView.findViewById(R.id.relativeLayout_xmp).setVisibility(View.VISIBLE);
					ratingBar.setRating(rating);
					if (rating == 0)
						ratingBar.setVisibility(View.INVISIBLE);
					else
						ratingBar.setVisibility(View.VISIBLE);
					switch(category) {
					case 0:
						catView.setVisibility(View.GONE);
						break;
					case 1:
						catView.setImageResource(R.drawable.cat1);
						catView.setVisibility(View.VISIBLE);
						break;
					case 2:
						catView.setImageResource(R.drawable.cat2);
						catView.setVisibility(View.VISIBLE);
						break;
					case 3:
						catView.setImageResource(R.drawable.cat3);
						catView.setVisibility(View.VISIBLE);
						break;
					case 4:

						catView.setImageResource(R.drawable.cat4);
						catView.setVisibility(View.VISIBLE);
						break;
					case 5:
						catView.setImageResource(R.drawable.cat5);
						catView.setVisibility(View.VISIBLE);
						break;
					case 6:
						catView.setImageResource(R.drawable.cat6);
						catView.setVisibility(View.VISIBLE);
						break;
					case 7:
						catView.setImageResource(R.drawable.cat7);
						catView.setVisibility(View.VISIBLE);
						break;
					case 8:
						catView.setImageResource(R.drawable.cat8);
						catView.setVisibility(View.VISIBLE);
						break;
					case 9:
						catView.setImageResource(R.drawable.cat9);
						catView.setVisibility(View.VISIBLE);
						break;
					}
					tagView.setVisibility(isTags?View.VISIBLE:View.GONE);
					if (current_thumb_size == CacheSize.NOTHUMB) {
						catView.setVisibility(View.VISIBLE);
						ratingBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}

	}


	private int fragmentBrowserID;

	private int fragmentSelfID;

	int fragmentHeight;
	int fragmentWidth;

	/**
	 * Setters only; no other code in this class reads these ids.
	 */
	public void setBrowserViewID(int browserID) {
		fragmentBrowserID = browserID;
	}
	public void setSelfFragID(int ID) {
		fragmentSelfID = ID;
	}

	@SuppressLint("NewApi")
	public int getScrOrientation() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int orientation = display.getRotation();
		return orientation;
	}

	/**
	 * BIG gives 800, LARGE 2048, MEDIUM 480, NOTHUMB 0 and RAW -1. Every other value, SMALL
	 * included, gives 160.
	 */
	private int getIntFromCacheSize(CacheSize size) {
		int i = THUMBNAIL_IMAGE_SIZE;
		switch (size) {
		case BIG:
			i = 800;
			break;
		case LARGE:
			i = THUMBNAIL_IMAGE_SIZE_LARGE;
			break;
		case MEDIUM:
			i = THUMBNAIL_IMAGE_SIZE_MEDIUM;
			break;
		case NOTHUMB:
			i = 0;
			break;
		case RAW:
			i = -1;
			break;
		default:
			break;
		}
		return i;
	}

	/**
	 * Inverse of getIntFromCacheSize; any value not listed falls back to SMALL.
	 */
	private CacheSize getCacheSizeFromInt(int i) {
		CacheSize size;
		switch (i) {
		case -1:
			size = CacheSize.RAW;
			break;
		case 0:
			size = CacheSize.NOTHUMB;
			break;
		case 80:
			size = CacheSize.MINI;
			break;
		case THUMBNAIL_IMAGE_SIZE:
			size = CacheSize.SMALL;
			break;
		case THUMBNAIL_IMAGE_SIZE_MEDIUM:
			size = CacheSize.MEDIUM;
			break;
		case 800:
			size = CacheSize.BIG;
			break;
		case THUMBNAIL_IMAGE_SIZE_LARGE:
			size = CacheSize.LARGE;
			break;
		default:
			size = CacheSize.SMALL;
			break;
		}
		return size;
	}

	/**
	 * content URIs are queried for the _data column of the first row, and any failure leaves null,
	 * which onResume replaces with the saved folder. Other schemes return the URI path as is.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res;
		if (contentUri.getScheme().startsWith("content")) {
			String[] proj = { "_data" };
			res = null;
			try {
				Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow("_data");
				cursor.moveToFirst();
				res = cursor.getString(column_index);
				cursor.close();
			}
			catch(Exception e) {}
		}
		else {
			res = contentUri.getPath();
		}
		return res;
	}


	/**
	 * Current thumbnail size, restored in onResume and changed by the size menu items.
	 */
	CacheSize current_thumb_size = CacheSize.SMALL;

	SoundPool soundPool = null;
	AudioManager mgr = null;
	int streamVolume = 0;
	int shutterSound = 0;
	private int sorttypeDrawableId;

	/**
	 * Counts computed in setSelectedNumTV. The previous count lets the action mode tell a change
	 * from one selected item to two.
	 */
	int currentSelectedNb = 0;
	int prevSelectedNb = 0;

	private RatingOrLabelActionModeCallback mRatingOrLabelActionModeCallback = new RatingOrLabelActionModeCallback();
	boolean rateOrLabel_isRate = true;
	ActionMode ratingOrLabelActionMode;
	/**
	 * Directory listing in sort order; its indexes match photos positions.
	 */
	File rawFiles[] = null;
	int completedImages = 0;


	SetRatingOnImagesTask setRatingOnImagesTask = null;
	/**
	 * Writes the rating and the sidecar for each photo, stopping early when cancelled. The spinner
	 * cancels the previous task before starting a new rating.
	 */
	class SetRatingOnImagesTask extends AsyncTask<Object, Object, Object> {
		private int _rating;

		public SetRatingOnImagesTask(int rating) {
			_rating = rating;
		}
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			ArrayList<GridPhoto> array = (ArrayList<GridPhoto>)params[0];
			for(GridPhoto p : array) {
				if (isCancelled())
					break;
				p.rating = _rating;
				saveXMP(p);
				publishProgress(p);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... progress) {
			adapter.notifyDataSetChanged();
		}
	};

	SetLabelOnImagesTask setLabelOnImagesTask = null;
	/**
	 * Same as the rating task but for the label, and without a cancellation check inside the loop.
	 */
	class SetLabelOnImagesTask extends AsyncTask<Object, Object, Object> {
		private int _label;

		public SetLabelOnImagesTask(int label) {
			_label = label;
		}
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			ArrayList<GridPhoto> array = (ArrayList<GridPhoto>)params[0];
			for(GridPhoto p : array) {
				p.category = _label;
				FileMozaikFragment.this.saveXMP(p);
				publishProgress(p);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... progress) {
			adapter.notifyDataSetChanged();
		}
	};

	AddTagsOnImagesTask addTagsOnImagesTask = null;
	/**
	 * Appends each tag the photo does not already have, then saves the sidecar. p.tags must
	 * already be non-null.
	 */
	class AddTagsOnImagesTask extends AsyncTask<Object, Object, Object> {
		private String[] _tags;

		public AddTagsOnImagesTask(String[] tags) {
			_tags = tags;
		}
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			ArrayList<GridPhoto> array = (ArrayList<GridPhoto>)params[0];
			for(GridPhoto p : array) {
				for (String s : _tags) {
					if (!p.tags.contains(s)) {
						p.tags.add(s);
					}
				}
				p.isTags = true;
				FileMozaikFragment.this.saveXMP(p);
				publishProgress(p);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... progress) {
			adapter.notifyDataSetChanged();
		}
	};
	RmTagsOnImagesTask rmTagsOnImagesTask = null;
	/**
	 * Clears every tag and saves the sidecar. The loop stops at the first photo whose tag list is
	 * null.
	 */
	class RmTagsOnImagesTask extends AsyncTask<Object, Object, Object> {

		public RmTagsOnImagesTask() {
		}
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			ArrayList<GridPhoto> array = (ArrayList<GridPhoto>)params[0];
			for(GridPhoto p : array) {
				if (p.tags == null)
					break;
				p.tags.clear();
				p.isTags = false;
				FileMozaikFragment.this.saveXMP(p);
				publishProgress(p);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... progress) {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Does nothing without the license right. The sidecar path replaces the last three characters,
	 * so /DCIM/A.NEF maps to /DCIM/A.xmp. When rating, category and tags are all empty, the file
	 * is deleted instead of written. Write errors are only printed.
	 */
	private void saveXMP(GridPhoto p) {
		if (!LicenseManager.hasTheRight()) 
			return;

		String fpath = p.filepath;
		String fname = p.filename;
		String newName = fpath.substring(0, fpath.length() -3)+"xmp";
		File file = new File(newName);
		if (p.rating == 0 && p.category == 0 &&p.tags.size() == 0) {
			// we delete the xmp file
			if (file.exists()) {
				file.delete();
			}
		}
		else {
			Log.d("app", "xmp file saved at: "+file.getPath());

			Serializer serializer = new Persister();
			try {
				Xmpmeta image = new Xmpmeta();
				image.getRDF().setFilename(fname);
				image.getRDF().setRating(p.rating);
				image.getRDF().setCategory(p.category);
				image.getRDF().setTags(p.tags);
				serializer.write(image, file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setImagebuttonSort() {
		// we must change the appbar action icon items
		switch(sorttype) {
		// Any sort type outside 1 to 4 keeps the previous drawable id.
		case 1:
			sorttypeDrawableId = R.drawable.ic_action_menu_ab_sortalphaup;
			break;
		case 2:
			sorttypeDrawableId = R.drawable.ic_action_menu_ab_sortalphadn; 
			break;
		case 3:
			sorttypeDrawableId  = R.drawable.ic_action_menu_sortdatedn; 
			break;
		case 4:
			sorttypeDrawableId = R.drawable.ic_action_menu_sortdateup;
			break;

		}
		mActivityFolderListener.onSorttypeAction(sorttypeDrawableId);
		mActivityFolderListener.onSetIsMultipleSelection(isMultipleSelection);
		mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
	}


	private int eyefi_incomingfiles = 0;


	/**
	 * Relists the current source: the camera in camera mode, otherwise currentDir.
	 */
	public void refresh() {

		if (isPtpMode)
			showPtpMozaik();
		else
			showMozaik(new File(currentDir));
	}


	private boolean isDeleteConfirmation;


	/**
	 * Created on the thread that creates the fragment, so wireless-import callbacks change views
	 * only here. Codes 4 and 5 open the received file with sort type 4 and position 0; code 6
	 * shows its folder. The folder is cut at the last '/', so /sdcard/DCIM/a.jpg gives
	 * /sdcard/DCIM.
	 */
	final Handler actionHandler = new Handler() {

		/*
		 * handleMessage() defines the operations to perform when
		 * the Handler receives a new Message to process.
		 */
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int action = b.getInt("action");
			String filepath  = b.getString("filepath");
			boolean playSound  = b.getBoolean("playSound");


			String folder;
			switch(action) {
			case 0: // sound only
				if (playSound) 
					soundPool.play(shutterSound, 0.5f, 0.5f, 0, 0, 1);
				break;
			case 2: // beam on
				ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", getString(R.string.notif_eyefi_on), R.drawable.button_eyefi, false, NOTIFICATION_EYEFI, getActivity().getClass(), null);
				imageViewBeam.setVisibility(View.VISIBLE);
				break;
			case 3: // beam off
				ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", getString(R.string.notif_eyefi_off), R.drawable.button_eyefi, true, NOTIFICATION_EYEFI, getClass(), null);
				imageViewBeam.setVisibility(View.GONE);
				break;
			case 4 : { // lauch fullscreen
				folder = filepath.substring(0, filepath.lastIndexOf('/'));
				Intent intent = new Intent(getActivity(), PagedImagesViewer.class);
				Bundle bundle = new Bundle();
				bundle.putString("filename", filepath);
				bundle.putString("folder", folder);
				bundle.putInt("position", 0);
				bundle.putInt("sorttype", 4);
				bundle.putBoolean(BUNDLE_ASKFORREFRESH, true);
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTION_REQUEST_REFRESH);


				if (playSound) 
					soundPool.play(shutterSound, 0.5f, 0.5f, 0, 0, 1);
				break;
			}
			case 5 : { // launch details
				folder = filepath.substring(0, filepath.lastIndexOf('/'));
				Intent intent = new Intent(getActivity(), RawDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("filename", filepath);
				bundle.putString("folder", folder);
				bundle.putInt("filenumber",  0);
				bundle.putInt("sorttype", 4);
				bundle.putBoolean(BUNDLE_ASKFORREFRESH, true);
				intent.putExtras(bundle);
				getActivity().startActivityForResult(intent, ACTION_REQUEST_REFRESH);
				if (playSound) 
					soundPool.play(shutterSound, 0.5f, 0.5f, 0, 0, 1);
				break;
			}
			case 6:
				folder = filepath.substring(0, filepath.lastIndexOf('/'));
				showMozaik(new File(folder));
				if (playSound) 
					soundPool.play(shutterSound, 0.5f, 0.5f, 0, 0, 1);
				break;

			}
			// The active beam icon stays on while files are still announced but not finished.
			if (eyefi_incomingfiles > 0) {
				imageViewBeam.setImageResource(R.drawable.beamon_mini);
			}
			else {
				imageViewBeam.setImageResource(R.drawable.beam_mini);
			}
		}
	};



	/**
	 * A contextual bar holding a spinner for either ratings or labels, plus a menu item that
	 * switches to the other. Spinner row 0 is a title and is ignored. Row n applies value n-1, so
	 * rating row 4 sets 3 stars, and the label row with the catno icon sets label 0.
	 */
	class RatingOrLabelActionModeCallback implements ActionMode.Callback {
		ArrayList<GridPhoto> selectedPhotos;
		public void setSelection(ArrayList<GridPhoto> selection) {
			selectedPhotos = selection;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem rate = menu.findItem(R.id.item_action_rating);
			MenuItem label = menu.findItem(R.id.item_action_label);
			Spinner sp;
			AdapterView.OnItemSelectedListener listener;
			LinearLayout ll = new LinearLayout(getActivity());

			// In rating mode only the switch-to-label item is visible, and the reverse in label
			// mode.
			if (rateOrLabel_isRate) {
				rate.setVisible(false);
				label.setVisible(true);
				final ArrayList<GridPhoto> selection = selectedPhotos;
				if (Build.VERSION.SDK_INT < 11)
					sp = new Spinner(getActivity());
				else
					sp = new Spinner(getActivity(), Spinner.MODE_DROPDOWN);

				sp.setAdapter((SpinnerAdapter) DialogTools.makeImageAndTextListAdapter(getActivity(), R.menu.menu_action_rating, null));
				ll.addView(sp);

				listener = new AdapterView.OnItemSelectedListener() {         
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos,
							long id) {
						if (pos == 0)
							return;
						else {
							if (LicenseManager.checkValidity(getActivity())) { 
								// A new choice cancels the previous task for the same selection
								// before starting its own.
								if (setRatingOnImagesTask != null)
									setRatingOnImagesTask.cancel(true);

								setRatingOnImagesTask = new SetRatingOnImagesTask(pos-1);
								setRatingOnImagesTask.execute(selection);

							}
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
			}
			else {
				rate.setVisible(true);
				label.setVisible(false);
				final ArrayList<GridPhoto> selection = selectedPhotos;
				int[] labelIcones = {R.drawable.categories, R.drawable.catno, R.drawable.cat1, R.drawable.cat2, R.drawable.cat3, R.drawable.cat4,
						R.drawable.cat5, R.drawable.cat6, R.drawable.cat7, R.drawable.cat8, R.drawable.cat9};
				String[] labels = new String[11];
				labels[0] = getActivity().getString(R.string.menu_sp_label_title);
				for(int i=1; i<11; i++) {
					labels[i] = LabelsManager.getLabel(i-1);
				}

				if (Build.VERSION.SDK_INT < 11)
					sp = new Spinner(getActivity());
				else
					sp = new Spinner(getActivity(), Spinner.MODE_DROPDOWN);
				sp.setAdapter((SpinnerAdapter) DialogTools.makeImageAndTextListAdapter(getActivity(), labelIcones, labels));
				ll.addView(sp);
				listener = new AdapterView.OnItemSelectedListener() {         
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos,
							long id) {
						if (pos == 0)
							return;
						else {
							if (LicenseManager.checkValidity(getActivity())) { 
								if (setLabelOnImagesTask != null)
									setLabelOnImagesTask.cancel(true);	
								setLabelOnImagesTask = new SetLabelOnImagesTask(pos-1);
								setLabelOnImagesTask.execute(selection);
							}
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
			}
			mode.setCustomView(ll);
			final Spinner spinner = sp;
			final AdapterView.OnItemSelectedListener llistener = listener;
			// the listener is set after the first layout so the initial selection is not handled
			sp.post(new Runnable() {
				@Override
				public void run() {
					spinner.setOnItemSelectedListener(llistener);
				}});
			return true;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {

		}
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getActivity().getMenuInflater().inflate(R.menu.menu_action_ratinglabel, menu);
			return true;
		}
		/**
		 * Switching flips rateOrLabel_isRate and starts the mode again with the same selection,
		 * which replaces the current bar.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.item_action_rating) {
				rateOrLabel_isRate = true;
			}
			else if (item.getItemId() == R.id.item_action_label) {
				rateOrLabel_isRate = false;
			}
			mRatingOrLabelActionModeCallback.setSelection(selectedPhotos);
			ratingOrLabelActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mRatingOrLabelActionModeCallback);
			return false;
		}


	}
	
}
