/*
 * Shows the files of one folder, or of a camera attached over USB with MTP, as a grid of
 * thumbnails, and runs file actions on the selected cells. onResume reads saved settings and the
 * launching intent, then calls showMozaik or, through MTPManager, showPtpMozaik. Each of these
 * cancels the previous loader, clears the shared lists and starts an AsyncTask that fills photos,
 * while ImageAdapter draws cells from rawFiles, photos and ImageCache. Each GridPhoto carries its
 * own selection flag, and setSelectedNumTV recounts the flags after every change to open, update
 * or close the contextual action mode. Menu items, action-mode items and long-press dialog items
 * all end in onMenuAction, which changes selection, sort order or thumbnail size, or starts
 * import, extraction, deletion, sharing, editing, and rating, label or tag writes.
 */
package com.calvifen.RawVision.fragment;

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
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.mtp.MtpDevice;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.calvifen.activity.PagedImagesViewer;
import com.calvifen.RawVision.R;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.RawVision.tools.ByLabelSelector;
import com.calvifen.RawVision.tools.ByLabelSelectorListener;
import com.calvifen.RawVision.tools.ByRatingSelector;
import com.calvifen.RawVision.tools.ByRatingSelectorListener;
import com.calvifen.RawVision.tools.EyefiDialoger;
import com.calvifen.RawVision.tools.EyefiDialogerListener;
import com.calvifen.RawVision.tools.FileImporter;
import com.calvifen.RawVision.tools.FileImporterListener;
import com.calvifen.RawVision.tools.TextTools;
import com.calvifen.activities.RawDetailsActivity;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.sharewith.ShareDialog;
import com.calvifen.tools.CacheManager;
import com.calvifen.tools.CacheSize;
import com.calvifen.tools.FileComparator;
import com.calvifen.tools.FileDeleter;
import com.calvifen.tools.FileDeleterListener;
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
 * The host activity must be an AppCompatActivity, because action modes and the title go through
 * its support action bar. It must also call setonStartupFolderSetListener before the first
 * onResume, because setImagebuttonSort calls the listener without a null check.
 */
public class FileMozaikFragment extends Fragment {

	/**
	 * These bitmaps are static, so every instance shares them and each onCreateView decodes them
	 * again. They stay null until the first onCreateView runs, and getView and getIconFromName
	 * hand them straight to image views.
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
	/**
	 * Path of the folder on screen. refresh() rebuilds a File from it outside PTP mode. onPause
	 * and onSaveInstanceState store it, and onActivityCreated restores it.
	 */
	String currentDir = null;
	onFolderSetListener mActivityFolderListener;
	/**
	 * The sort code is static and goes to FileComparator.compareByType and to the viewer and
	 * details activities. 1 is name ascending, 2 name descending, 3 date descending and 4 date
	 * ascending, as set by the sort menu branches; onResume reads it from preferences with 1 as
	 * the default.
	 */
	private static int sorttype;
	/**
	 * When true, every tap toggles only the tapped cell. When false, the click listener keeps at
	 * most one cell selected unless a bulk selection already exists.
	 */
	boolean isMultipleSelection = false;
	public final static String PREFS_MOZ = "Mozaik";

  /**
   * Notification ids passed to ToolbarNotifier: EyefiDialoger server messages use 10, and import
   * or extraction messages use NOTIFICATION_IMPORTER (20).
   */
  protected static  int NOTIFICATION_EYEFI = 10;
  protected static  int NOTIFICATION_MISC;
  protected final static int NOTIFICATION_IMPORTER = 20;
	/**
	 * Holds one GridPhoto per grid cell, in the same order as rawFiles outside PTP mode. The
	 * copy-on-write list lets the USB listener append from a background thread while the UI thread
	 * iterates it in selection loops and getView, with no ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<GridPhoto> photos = new CopyOnWriteArrayList<GridPhoto>();
	ImageAdapter adapter = null;
	GridView gridView = null;
	ActionMode actionMode;
	ActionMode ratingOrLabelActionMode;
	/**
	 * Pixel edges used by getIntFromCacheSize and getCacheSizeFromInt. They also serve as the
	 * values stored under the "thumbSize" preference, and adaptGridviewColNum divides by them to
	 * get the column count.
	 */
	final int THUMBNAIL_IMAGE_SIZE_LARGE = 2048;
	final int THUMBNAIL_IMAGE_SIZE_MEDIUM = 480;
	final int THUMBNAIL_IMAGE_SIZE = 160;
	final int THUMBNAIL_TEXT_SIZE = 30;
	final int THUMB_PADDING = 10;
	ImageView imageViewBeam = null;

	public boolean getIsPtpMode() {
		return isPtpMode;
	}

	public final static String PACKAGE = "com.calvifen";

	private boolean isRefreshNeeded;

	/**
	 * The running folder or USB loader, or null. Every new listing cancels it first, and its
	 * onPostExecute or onCancelled sets it back to null. goFullScreen reads a non-null value as
	 * "thumbnails still loading".
	 */
	private AsyncTask loadingTask = null;
	private boolean isDeleteConfirmation;
	private int fragmentBrowserID;
	private int fragmentSelfID;
	int fragmentHeight;
	int fragmentWidth;
	private LinearLayout root;
	private MTPManager mtpManager;

	public LinearLayout getRootView() {
		return root;
	}

	public static FileMozaikFragment newInstance(File file) {
		FileMozaikFragment f = new FileMozaikFragment();
		Bundle args = new Bundle();
		args.putString("fname", file.getName());
		args.putString("currentDir", file.getPath());
		f.setArguments(args);
		return f;
	}

	/**
	 * Pushes the current multi-selection flag to the new listener at once, so the host's toggle
	 * icon matches before any menu is built.
	 */
	public void setonStartupFolderSetListener(onFolderSetListener listener) {
		mActivityFolderListener = listener;
		mActivityFolderListener.onSetIsMultipleSelection(isMultipleSelection);
	}

	private boolean hasCC = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getActivity().setTheme(R.style.RVTheme);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		new LabelsManager(getActivity());

		// Set to true so that the first onResume, which takes the plain branch, lists the saved
		// folder rather than only redrawing.
		isRefreshNeeded = true;
		hasCC = LicenseManager.checkValidity(getActivity(), "com.calvifen.rawvision.has_chromecast");

	}

	@Override
	public void onResume() {
		super.onResume();

		// Dismisses any "Please wait" dialog left open from before the pause.
		stopWaitDialog();

		// show the eyefi icon only while the server is running
		if (EyefiDialoger.server == null) {
			imageViewBeam.setVisibility(View.GONE);
		} else {
			imageViewBeam.setVisibility(View.VISIBLE);
		}

		// Chromecast Companion activity management
		try {
			// Paired with decrementUiCounter in onPause. Any exception from the cast manager is
			// ignored, so a missing cast setup cannot stop the resume.
			DataCastManager.getInstance().incrementUiCounter();
		} catch (Exception e) {
		}

		// Restores the folder, sort, multi-selection mode and thumbnail size saved by onPause; the
		// folder falls back to external storage root on first run.
		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_MOZ, 0);
		String savedDir = settings.getString("currentDir", Environment.getExternalStorageDirectory().getPath());

		sorttype = settings.getInt("sorttype", 1);
		isMultipleSelection = settings.getBoolean("isMultipleSelection", false);
		// The stored integer is decoded back to a CacheSize; for example 80 gives MINI, 480 gives
		// MEDIUM, and any unknown number gives SMALL.
		current_thumb_size = getCacheSizeFromInt(settings.getInt("thumbSize", THUMBNAIL_IMAGE_SIZE));

		SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
		isDeleteConfirmation = prefs.getBoolean("confirmation_delete", true);
		ImageTools.jpeg_autorotate = prefs.getBoolean("jpeg_autorotate", true);

		setImagebuttonSort();

		// onActivityCreated normally creates the adapter first on the UI thread; this keeps
		// getView and notifyDataSetChanged from running against a grid with no adapter.
		if (adapter == null) {
			adapter = new ImageAdapter(getActivity());
			gridView.setAdapter(adapter);
		}

		Intent intent = getActivity().getIntent();
		String action = intent.getAction();

		// is it an MTP camera
		Log.d("app", "mozaik intent: " + intent + "action: " + action);
		// A camera plugged in over USB: the grid switches to PTP mode once the device has opened,
		// and only then is showPtpMozaik run on the UI thread.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

			currentDir = savedDir;

			try {
				// Called by MTPManager when the device is open; the title, the host and the
				// listing must change on the UI thread, hence runOnUiThread.
				MTPListenerAdapter mtpManagerListener = new MTPListenerAdapter() {

					@Override
					public void onUsbDeviceOpened(final String deviceName) {

						getActivity().runOnUiThread(new Runnable() {
							public void run() {

								((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
										mtpManager.getDeviceName());
								mActivityFolderListener.onUSBCameraSet(mtpManager.getDeviceName());
								showPtpMozaik();
							}
						});

					}

				};

				mtpManager = MTPManager.getInstance(getActivity());
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				mtpManager.openUsbDevice(device, mtpManagerListener);

			} catch (NullPointerException e) {
				e.printStackTrace();
				// When opening the USB device throws a NullPointerException, the saved folder and
				// scroll position are shown instead, and the host is told that no camera is set.
				showMozaik(new File(savedDir));
				if (mActivityFolderListener != null)
					mActivityFolderListener.onStartupFolderSet(savedDir);

				gridView.setSelection(settings.getInt("position", 0));
				mActivityFolderListener.onUSBCameraSet(null);
			}

		} else if (Intent.ACTION_SEND.equals(action)) {

			// A single shared item: the path comes from the intent data if present, otherwise from
			// EXTRA_STREAM. A content URI is resolved through MediaStore, and any other scheme
			// uses its encoded path.
			String pathTofile = null;
			Uri data = intent.getData();
			if (data != null) {
				pathTofile = data.getEncodedPath();
			} else {
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if ("content".equals(uri.getScheme())) {
					pathTofile = getRealPathFromURI(uri);
				} else {
					pathTofile = uri.getEncodedPath();
				}
			}
			
			// getRealPathFromURI returns null when MediaStore has no path, so the saved folder is
			// used instead.
			if (pathTofile == null)
			    pathTofile = savedDir;

			// The grid opens the folder that contains the shared file, not the file itself.
			showMozaik(new File(pathTofile).getParentFile());
			if (mActivityFolderListener != null)
				mActivityFolderListener.onStartupFolderSet(savedDir);

			gridView.setSelection(settings.getInt("position", 0));

			// Replacing the intent keeps the next onResume from handling the same share again and
			// sends it down the plain branch.
			getActivity().setIntent(new Intent());

		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {

			// Only the first of several shared streams picks the folder; the others do not change
			// what is shown.
			ArrayList<Uri> parcelableArrayListExtra = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			String pathTofile = null;

			if (parcelableArrayListExtra != null) {
				pathTofile = parcelableArrayListExtra.get(0).getPath();

			}

			showMozaik(new File(pathTofile).getParentFile());
			if (mActivityFolderListener != null)
				mActivityFolderListener.onStartupFolderSet(savedDir);

			gridView.setSelection(settings.getInt("position", 0));

			getActivity().setIntent(new Intent());

		} else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_ALL_APPS.equals(action)) {

			// A view request resolves its path from the data URI or from the first EXTRA_STREAM
			// entry, and then opens its parent folder just like a share.
			Uri data = intent.getData();
			String pathTofile = null;
			String filename = null;
			if (data != null) {
				filename = getRealPathFromURI(data);
			} else {
				ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				filename = getRealPathFromURI(uris.get(0));
			}

			pathTofile = filename;

			if (pathTofile == null)
			    pathTofile = savedDir;

			showMozaik(new File(pathTofile).getParentFile());
			if (mActivityFolderListener != null)
				mActivityFolderListener.onStartupFolderSet(savedDir);

			gridView.setSelection(settings.getInt("position", 0));

			getActivity().setIntent(new Intent());

		} else {
			// isRefreshNeeded is cleared by share dialogs and by a viewer result saying no refresh
			// is needed; then only the cells are redrawn, and the flag is set true again for the
			// next resume.
			if (isRefreshNeeded) {
				showMozaik(new File(savedDir));
				if (mActivityFolderListener != null)
					mActivityFolderListener.onStartupFolderSet(savedDir);

				gridView.setSelection(settings.getInt("position", 0));
			} else if (adapter != null) {
				adapter.notifyDataSetChanged();

			}
			isRefreshNeeded = true;

		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancelling stops the loader from publishing into a paused fragment. Its onCancelled then
		// clears loadingTask.
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}

		SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREFS_MOZ, 0).edit();
		editor.putString("currentDir", currentDir);

		editor.putInt("position", gridView.getFirstVisiblePosition());

		editor.putInt("sorttype", sorttype);
		editor.putBoolean("isMultipleSelection", isMultipleSelection);
		// MINI is stored as 80 because getIntFromCacheSize(MINI) returns 160, which
		// getCacheSizeFromInt would read back as SMALL.
		editor.putInt("thumbSize", current_thumb_size == CacheSize.MINI ? 80 : getIntFromCacheSize(current_thumb_size));
		editor.commit();

		// Chromecast Companion activity management
		try {
			DataCastManager.getInstance().decrementUiCounter();
		} catch (Exception e) {
		}

		// Drops queued camera requests so that thumbnail downloads do not keep running while
		// paused.
		if (mtpManager != null)
			mtpManager.clearRequests();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// destroy asynch loading task before exiting
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}

		// Leaving the fragment stops the EyefiDialoger server and posts the "off" notification, so
		// the status bar does not show a server that is no longer running.
		if (EyefiDialoger.server != null) {
			EyefiDialoger.server.close();
			EyefiDialoger.server = null;

			ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", getString(R.string.notif_eyefi_off),
					R.drawable.button_eyefi, true, NOTIFICATION_EYEFI, getActivity().getClass(), null);

		}

		// The receiver is registered by EyefiDialoger on the activity, so it is unregistered here
		// before the activity goes away, and the static reference is cleared.
		if (EyefiDialoger.wifiBCastReceiver != null) {
			getActivity().unregisterReceiver(EyefiDialoger.wifiBCastReceiver);
			EyefiDialoger.wifiBCastReceiver = null;
		}

		if (mtpManager != null) {
			mtpManager.shutdown();
		}

		// Removes the JPEGs extracted for raw editing.
		cleanTempFolder();

	}

	private void cleanTempFolder() {

		// clean temp folder
		File tmpInternal = new File(getActivity().getCacheDir() + "/tmp/");
		// listFiles returns null when the folder does not exist, hence the check. Only entries
		// directly inside tmp are deleted; subfolders are not walked.
		File tmpFiles[] = tmpInternal.listFiles();
		if (tmpFiles != null) {
			for (File f : tmpFiles) {
				f.delete();

			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Decoded from resources on each view creation and stored in the static fields that
		// getIconFromName returns.
		BMP_FILE_ICON_NEF = BitmapFactory.decodeResource(getResources(), R.drawable.iconnef);
		BMP_FILE_ICON_CR2 = BitmapFactory.decodeResource(getResources(), R.drawable.iconcr2);
		BMP_FILE_ICON_JPG = BitmapFactory.decodeResource(getResources(), R.drawable.iconjpg);
		BMP_FILE_ICON_JPEG = BitmapFactory.decodeResource(getResources(), R.drawable.iconjpeg);
		BMP_FILE_ICON_PNG = BitmapFactory.decodeResource(getResources(), R.drawable.iconpng);
		BMP_FILE_ICON_PEF = BitmapFactory.decodeResource(getResources(), R.drawable.iconpef);
		BMP_FILE_ICON_ORF = BitmapFactory.decodeResource(getResources(), R.drawable.iconorf);
		BMP_FILE_ICON_SRW = BitmapFactory.decodeResource(getResources(), R.drawable.iconsrw);
		BMP_FILE_ICON_ERR = BitmapFactory.decodeResource(getResources(), R.drawable.iconerr);
		BMP_FILE_ICON_RAW = BitmapFactory.decodeResource(getResources(), R.drawable.iconraw);
		BMP_FILE_ICON_CRW = BitmapFactory.decodeResource(getResources(), R.drawable.iconcrw);
		BMP_FILE_ICON_RW2 = BitmapFactory.decodeResource(getResources(), R.drawable.iconrw2);
		BMP_FILE_ICON_DNG = BitmapFactory.decodeResource(getResources(), R.drawable.icondng);
		BMP_FILE_ICON_MOV = BitmapFactory.decodeResource(getResources(), R.drawable.iconmov);
		BMP_FILE_ICON_3FR = BitmapFactory.decodeResource(getResources(), R.drawable.icon3fr);
		BMP_FILE_ICON_FOLDER = BitmapFactory.decodeResource(getResources(), R.drawable.iconfolder);

		// The layout is inflated without attaching; the grid, swipe layout and beam icon inside it
		// are looked up later in onActivityCreated.
		root = (LinearLayout) inflater.inflate(R.layout.filemozaik, container, false);
		return root;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onActivityCreated reads this key back to restore the folder after recreation.
		outState.putString("currentDir", currentDir);
	}

	/**
	 * Sorted listing of the current folder, with the same indexes as photos. It is null in PTP
	 * mode and after cleanUp, and outside PTP mode the adapter count is its length.
	 */
	File[] rawFiles = null;
	/**
	 * Index used by single-item actions. setSelectedNumTV sets it to the first selected index, and
	 * the click listener sets it to the tapped index.
	 */
	int currentSelectionPosition = 0;
	int oldSelectionPosition = 0;
	/**
	 * Selected count now and before the last recount; setSelectedNumTV compares the pair to decide
	 * whether to start a new action mode with a different menu.
	 */
	int currentSelectedNb = 0;
	int prevSelectedNb = 0;

	/**
	 * Runs the action for a menu id. position indexes photos and rawFiles; selection is null when
	 * called from the options menu or the long-press list. Branches ending in "return true" report
	 * the item as handled; the others reach the final "return false", so onOptionsItemSelected
	 * also passes those ids on to super.
	 */
	public boolean onMenuAction(final int position, final int menuItemId,
			final ArrayList<GridPhoto> selection) {

		if (menuItemId == R.id.item_selectallto) {

			// Selects indexes 0 through position and clears the rest; with six photos and position
			// 3, items 0 to 3 end selected and 4 and 5 end cleared.
			for (int i = 0; i < photos.size(); i++) {
				GridPhoto photo = photos.get(i);
				if (i <= position) {
					photo.isSelected = true;
				} else {
					photo.isSelected = false;
				}
			}
			adapter.notifyDataSetChanged();
			setSelectedNumTV();
			return true;

		} else if (menuItemId == R.id.item_selectallfrom) {
			// Mirror of the branch above: with position 3 of six photos, items 3 to 5 end selected
			// and 0 to 2 end cleared.
			for (int i = 0; i < photos.size(); i++) {
				GridPhoto photo = photos.get(i);
				if (i >= position) {
					photo.isSelected = true;
				} else {
					photo.isSelected = false;
				}
			}
			adapter.notifyDataSetChanged();
			setSelectedNumTV();
			return true;

		} else if (menuItemId == R.id.item_multiselect) {
			// Flips between toggle-per-tap and single-select mode, tells the host, and has the
			// action mode redraw its checkbox icon in onPrepareActionMode.
			isMultipleSelection = isMultipleSelection ? false : true;
			mActivityFolderListener.onSetIsMultipleSelection(isMultipleSelection);
			if (actionMode != null) {
				actionMode.invalidate();
			}

		} else if (menuItemId == R.id.item_selectall) {
			for (GridPhoto photo : photos) {
				photo.isSelected = true;
			}
			adapter.notifyDataSetChanged();
			setSelectedNumTV();
			return true;
		} else if (menuItemId == R.id.item_selectnone) {
			for (GridPhoto photo : photos) {
				photo.isSelected = false;
			}
			adapter.notifyDataSetChanged();
			setSelectedNumTV();
			return true;
		} else if (menuItemId == R.id.item_selectbyrating) {
			// Plus and Minus add or remove photos whose rating equals the choice and leave other
			// flags as they are. Equals, Inf and Sup replace the whole selection; for a choice of
			// 3, Inf selects ratings 0 to 3 and Sup selects 3 and above.
			new ByRatingSelector(getActivity(), new ByRatingSelectorListener() {
				@Override
				public void onActionReceived(ByRatingSelector.Action a, int selection) {

					switch (a) {
					case Plus:
						for (GridPhoto photo : photos) {
							if (photo.rating == selection)
								photo.isSelected = true;
						}
						break;
					case Equals:
						for (GridPhoto photo : photos) {
							if (photo.rating == selection) {
								photo.isSelected = true;
							} else {
								photo.isSelected = false;
							}
						}
						break;
					case Inf:
						for (GridPhoto photo : photos) {
							if (photo.rating <= selection) {
								photo.isSelected = true;
							} else {
								photo.isSelected = false;
							}
						}
						break;
					case Sup:
						for (GridPhoto photo : photos) {
							if (photo.rating >= selection) {
								photo.isSelected = true;
							} else {
								photo.isSelected = false;
							}
						}
						break;
					case Minus:
						for (GridPhoto photo : photos) {
							if (photo.rating == selection) {
								photo.isSelected = false;
							}
						}
						break;
					}

					adapter.notifyDataSetChanged();
					setSelectedNumTV();
				}
			});

		} else if (menuItemId == R.id.item_selectbylabel) {
			// Labels work like ratings, with only Equals, Plus and Minus; Equals replaces the
			// selection, while Plus and Minus change only photos with a matching category.
			new ByLabelSelector(getActivity(), new ByLabelSelectorListener() {
				@Override
				public void onActionReceived(ByLabelSelector.Action a, int selection) {

					switch (a) {
					case Equals:
						for (GridPhoto photo : photos) {
							if (photo.category == selection) {
								photo.isSelected = true;
							} else {
								photo.isSelected = false;
							}
						}
						break;
					case Plus:
						for (GridPhoto photo : photos) {
							if (photo.category == selection) {
								photo.isSelected = true;
							}
						}
						break;
					case Minus:
						for (GridPhoto photo : photos) {
							if (photo.category == selection) {
								photo.isSelected = false;
							}
						}
					}
					adapter.notifyDataSetChanged();
					setSelectedNumTV();
				}
			});

		}

		else if (menuItemId == R.id.item_showdetails) {

			// Uses rawFiles, so it applies to folder mode only; the details activity gets the
			// file, its index and the sort code so it can page through the same order.
			Intent intent = new Intent();
			intent.setClass(getActivity(), RawDetailsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("filename", rawFiles[position].getPath());
			bundle.putInt("filenumber", position);
			bundle.putInt("sorttype", sorttype);
			intent.putExtras(bundle);
			startActivity(intent);
			return true;
		}

		else if (menuItemId == R.id.item_showfullscreen) {

			goFullScreen(position);
			return true;

		} else if (menuItemId == R.id.item_extractjpeg) {

			// The extractor takes a list, so the one photo is wrapped in it.
			ArrayList<GridPhoto> singlePhoto = new ArrayList<GridPhoto>();
			singlePhoto.add(photos.get(position));
			new JPEGExtractor(getActivity(), singlePhoto, new JPEGExtractorListener() {

				@Override
				public void onJPEGExtractionCompleted(boolean share, String[] filenames) {

					// this part just displays a notification
					File out = new File(filenames[0]);
					ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", filenames.length + " files extracted in folder: "
							+ out.getParent(), R.drawable.logo, true, NOTIFICATION_IMPORTER, getActivity().getClass(),
							Uri.parse("file://" + filenames[0]));

					// This is the share dialog integration
					if (share) {
						// The share dialog gets two intent actions and four labels; what each
						// entry does is decided inside ShareDialog.
						String[] actions = { Intent.ACTION_VIEW, Intent.ACTION_SEND };
						String[] labels = { getString(R.string.sw_openwith), getString(R.string.sw_sendto),
								getString(R.string.sw_allapps), getString(R.string.sw_chooser) };
						ArrayList<File> uri = new ArrayList<File>();
						for (String s : filenames)
							uri.add(new File(s));

						// manage XMP
						ArrayList<File> xmpfiles = null;
						// Sidecars are found by swapping the last three characters of each output
						// path, so "/d/a.jpg" looks for "/d/a.xmp"; only sidecars that exist are
						// added, each once.
						boolean shareXMP = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0).getBoolean(
								"tool.share.sharexmp", true);

						if (shareXMP) {

							xmpfiles = new ArrayList<File>();
							for (String s : filenames) {
								File xmpFile = new File(s.substring(0, s.length() - 3) + "xmp");
								if (xmpFile.exists())
									if (!xmpfiles.contains(xmpFile))
										xmpfiles.add(xmpFile);
							}

						}

						ShareDialog alertdialog = ShareDialog.newInstance(uri, xmpfiles, actions, labels);
						// The share target may pause this fragment; clearing the flag makes the
						// following onResume redraw instead of relisting, since refresh() below
						// already relists.
						isRefreshNeeded = false;

						alertdialog.show(getActivity().getSupportFragmentManager(), "share");

					}

					// Finish by refreshing the browser
					refresh();
				}
			}).showDialog();

			return true;
		} else if (menuItemId == R.id.item_showexifs) {

			// In folder mode EXIF is read from the file itself. In PTP mode the file is first
			// copied from the camera into cacheDir/temp, shown, and then deleted.
			if (!isPtpMode){
				
			    ImageTools.makeExifDialog(getActivity(), rawFiles[position]);
			
			} else {
				GridPhoto photo = photos.get(position);

				// The callbacks below post to the UI thread before showing the dialog or toast,
				// because they touch views.
				File temp = new File(getActivity().getCacheDir() + "/temp/");

				mtpManager.importImageToFolder(photo, temp.getPath(), new MTPListenerAdapter() {
					public void onUsbFileDataReceived(final File file) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								ImageTools.makeExifDialog(getActivity(), file);
								file.delete();
							}
						});
					}

					public void onError(final String message) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});

			}
			return true;
		} else if (menuItemId == R.id.item_openwith) {

			// License gate: the empty statement lets a valid license go on, otherwise the action
			// ends as handled and nothing else happens.
			if (LicenseManager.checkValidity(getActivity()))
				;
			else
				return true;
			ArrayList<File> uri = new ArrayList<File>();
			uri.add(rawFiles[position]);

			String[] actions = { Intent.ACTION_VIEW, Intent.ACTION_SEND };
			String[] labels = { getString(R.string.sw_openwith), getString(R.string.sw_sendto),
					getString(R.string.sw_allapps), getString(R.string.sw_chooser) };

			boolean shareXMP = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0).getBoolean(
					"tool.share.sharexmp", true);
			ArrayList<File> xmpfiles = null;

			if (shareXMP) {

				xmpfiles = new ArrayList<File>();
				File xmpFile = new File(rawFiles[position].getPath().substring(0,
						rawFiles[position].getPath().length() - 3)
						+ "xmp");
				if (xmpFile.exists())
					if (!xmpfiles.contains(xmpFile))
						xmpfiles.add(xmpFile);
			}

			ShareDialog alertdialog = ShareDialog.newInstance(uri, xmpfiles, actions, labels);
			isRefreshNeeded = false;

			alertdialog.show(getActivity().getSupportFragmentManager(), "share");

			return true;
		}

		else if (menuItemId == R.id.item_renamefile) {

			if (LicenseManager.checkValidity(getActivity()))
				;
			else
				return true;
			// Both are captured for the prompt's callback: the File to rename and its old path,
			// which is the cache key to remove.
			final File file = rawFiles[position];
			final String oldFile = file.getPath();
			PromptDialog pd = new PromptDialog(getActivity(), file.getName() + ": "
					+ getString(R.string.file_bla_rename), getString(R.string.file_bla_rename_entername)) {

				@Override
				public boolean onOkClicked(String input) {
					try {

						// The new name is placed in the same folder; an existing target is refused
						// before any rename is tried.
						File newfile = new File(file.getParent() + "/" + input);
						if (newfile.exists()) {
							Toast.makeText(getActivity(), R.string.file_err_already_created, Toast.LENGTH_SHORT).show();

						} else {

							// Extensions are compared without case, so "IMG.NEF" may become
							// "trip.nef" but not "trip.jpg". A new name with no dot makes
							// substring(-1) throw, which the outer catch turns into the failure
							// toast.
							int oldDotIndex = oldFile.lastIndexOf('.');
							String oldExtension = oldFile.substring(oldDotIndex);
							int newDotIndex = newfile.getName().lastIndexOf('.');
							String newExtension = newfile.getName().substring(newDotIndex);

							Log.d("app", "i1=" + oldExtension + " i2=" + newExtension);

							if (!oldExtension.equalsIgnoreCase(newExtension)) {
								Toast.makeText(getActivity(), R.string.file_err_rename_ext, Toast.LENGTH_SHORT).show();
							} else {

								if (file.renameTo(newfile)) {
									Toast.makeText(getActivity(), R.string.file_err_rename_ok, Toast.LENGTH_SHORT).show();
									// The cached thumbnail is keyed by path, so the entry for the
									// old path is removed before relisting loads one for the new
									// path.
									ImageCache.cache.removePermanently(oldFile);
									refresh();

								} else {
									Toast.makeText(getActivity(), R.string.file_err_rename_nok, Toast.LENGTH_SHORT).show();
								}
							}

						}

					} catch (Exception e) {

						Toast.makeText(getActivity(), R.string.file_err_rename_nok, Toast.LENGTH_SHORT).show();

					}

					return true;
				}

			};
			pd.setEditText(file.getName());
			pd.show();

		} else if (menuItemId == R.id.item_editfile || menuItemId == R.id.item_editfile_raw) {

			aviaryOriginalPhotoPath = rawFiles[position].getPath();

			// Orientation defaults to 1; any read or parse failure, including a missing IFD0
			// directory or tag, leaves it at 1. A value that is read is also kept in the static
			// onOrientationResult.
			int orientation = 1;
			try {
				Metadata metadata = ImageMetadataReader.readMetadata(rawFiles[position], false);
				ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
				String ori = directory.getString(ExifIFD0Directory.TAG_ORIENTATION);
				orientation = Integer.parseInt(ori);
				onOrientationResult = orientation;

			} catch (ImageProcessingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			Uri uriToEdit = Uri.fromFile(rawFiles[position]);

			if (menuItemId == R.id.item_editfile_raw) {

				// extract jpeg to temp directory
				aviaryOriginalPhotoPath = getActivity().getCacheDir() + "/tmp/";
				// For the raw variant the editor gets a JPEG: the embedded preview is written to
				// cacheDir/tmp/<name>.jpg, or the thumbnail when no preview can be exported.
				// cleanTempFolder later deletes it.
				File tempInternal = new File(aviaryOriginalPhotoPath);
				tempInternal.mkdirs();
				aviaryOriginalPhotoPath = getActivity().getCacheDir() + "/tmp/" + rawFiles[position].getName() + ".jpg";

				if (!JPEGExtractor.exportJpegFromRaw(rawFiles[position].getPath(), aviaryOriginalPhotoPath, 0)) {

					// if could not get the JPEG, get the thumbnail
					JPEGExtractor.saveThumbnail(rawFiles[position], aviaryOriginalPhotoPath);

				}
				uriToEdit = Uri.parse(aviaryOriginalPhotoPath);
			}

			if (!LicenseManager.hasTheRight()) {

				Toast.makeText(getActivity(), R.string.file_err_edit_demo, Toast.LENGTH_SHORT).show();

			}

			// The edited output goes beside the original with ".edit.jpg" appended, so
			// "/d/IMG_1.NEF" becomes "/d/IMG_1.NEF.edit.jpg".
			String fileToEdit = rawFiles[position].getAbsolutePath() + ".edit.jpg";

			Bundle bundle = new Bundle();
			bundle.putString("filename", fileToEdit);
			bundle.putInt("orientation", orientation);
			
			Answers.getInstance().logContentView(new ContentViewEvent().putContentName("EDIT").putContentType("").putContentId(ID_ANS_EDIT).putCustomAttribute("Files format", "raw"));

			// Output is JPEG at quality 100 with the size limit given by MegaPixels.Mp30, and it
			// runs in demo mode without a license. The activity starts it, with
			// ACTION_REQUEST_FEATHER as the request code.
			Intent avis = new AdobeImageIntent.Builder(getActivity()).setData(uriToEdit)
					.withOutput(Uri.parse("file://" + fileToEdit)).withOutputFormat(Bitmap.CompressFormat.JPEG)
					.withOutputSize(MegaPixels.Mp30).withOutputQuality(100).withOptions(bundle)
					.setDemoMode(!LicenseManager.hasTheRight()).build();

			getActivity().startActivityForResult(avis, ACTION_REQUEST_FEATHER);
		} else if (menuItemId == android.R.id.home) {
			return true;
		} else if (menuItemId == R.id.item_refresh) {
			refresh();
			return true;
		} else if (menuItemId == R.id.item_eyefi) {

			// The server calls these methods off the UI thread (see the existing comment further
			// down), so each one turns its event into a Message with an "action" bundle and hands
			// it to actionHandler.
			EyefiDialoger eyefiDialoger = new EyefiDialoger(getActivity(), new EyefiDialogerListener() {

				@Override
				public void onEyeFileImportCompleted(final File file, final int action, final boolean playSound) {

					// eyefi_incomingfiles counts files in transfer: +1 when one is announced, -1
					// when it finishes, reset to 0 when the server starts or stops. actionHandler
					// uses it to choose the beam icon.
					eyefi_incomingfiles -= 1;

					Message msg = actionHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("action", action);
					b.putString("filepath", file.getPath());
					b.putBoolean("playSound", playSound);
					msg.setData(b);
					actionHandler.sendMessage(msg);

					try {
						new SingleMediaScanner(getActivity(), file);

					} catch (Exception e) {

						e.printStackTrace();
						// This runs on the server's thread: the toast is shown from the UI thread.
						actionHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), "an error occurre while scanning media file", Toast.LENGTH_SHORT).show();
							}
						});
					}

				}

				@Override
				public void onSeverStateChanged(final boolean isUpAndRunning) {

					// The count is reset whenever the server changes state, so files left in
					// transfer at a stop are not counted.
					eyefi_incomingfiles = 0;

					Message msg = actionHandler.obtainMessage();
					Bundle b = new Bundle();

					if (isUpAndRunning) {
						b.putInt("action", EyefiDialoger.EYES_CBK_ACTION_WIFION);
					} else {
						b.putInt("action", EyefiDialoger.EYES_CBK_ACTION_WIFIOFF);

					}
					msg.setData(b);
					actionHandler.sendMessage(msg);
				}

				@Override
				public void onNewIncomingFile() {
					// A WIFION message is sent only so that the handler runs and swaps in the
					// active beam icon.
					eyefi_incomingfiles += 1;

					Message msg = actionHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("action", EyefiDialoger.EYES_CBK_ACTION_WIFION);
					msg.setData(b);
					actionHandler.sendMessage(msg);

				}
			});

			eyefiDialoger.showDialog();
			return true;

		} else if (menuItemId == R.id.item_delete) {

			if (LicenseManager.checkValidity(getActivity()))
				;
			else
				return true;

			Log.d("app", "deleting files");

			// Single delete follows the user's confirmation preference; the batch branch always
			// asks. mtpDevice lets FileDeleter work on a camera when one is open.
			ArrayList<GridPhoto> singlePhoto = new ArrayList<GridPhoto>();
			singlePhoto.add(photos.get(position));

			new FileDeleter(getActivity(), singlePhoto, isDeleteConfirmation, new FileDeleterListener() {

				@Override
				public void onFileDeleterCompleted() {

					refresh();

				}
			}, mtpDevice);

		} else if (menuItemId == R.id.item_sortalphaup) {
			// Each sort item sets the code, updates the host's sort icon through
			// setImagebuttonSort, and relists so FileComparator applies the new order.
			sorttype = 1;
			setImagebuttonSort();
			refresh();

			return true;
		} else if (menuItemId == R.id.item_sortalphadown) {
			sorttype = 2;
			setImagebuttonSort();
			refresh();

			return true;
		} else if (menuItemId == R.id.item_sortdateup) {
			sorttype = 4;
			setImagebuttonSort();
			refresh();

			return true;
		} else if (menuItemId == R.id.item_sortdatedown) {
			sorttype = 3;
			setImagebuttonSort();
			refresh();

			return true;

		} else if (menuItemId == R.id.item_batch_import) {

			if (LicenseManager.checkValidity(getActivity()))
				;
			else
				return true;

			// The screen stays on for the import; both the completion and the cancel callbacks
			// turn it off again.
			gridView.setKeepScreenOn(true);

			new FileImporter(getActivity(), selection, new FileImporterListener() {

				@Override
				public void onFileImporterCompleted(final String destDir, int filesImported) {

					Log.d("app", "current theme usuuused is : " + TextTools.getThemeNameFromContext(getContext()));
					gridView.setKeepScreenOn(false);
					refresh();
					ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", filesImported + getString(R.string.notif_import_ok)
							+ destDir, R.drawable.logo, true, NOTIFICATION_IMPORTER, getActivity().getClass(), Uri
							.parse("file://" + destDir + "/0.jpeg"));
					// The snackbar's action jumps to the destination folder, telling the host
					// first and then listing it.
					Snackbar.make(root, filesImported + getString(R.string.tt_files_imported), Snackbar.LENGTH_LONG)
							.setAction(R.string.txt_goto_folder, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mActivityFolderListener.onStartupFolderSet(destDir);
									showMozaik(new File(destDir));
								}
							}).show();
					Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Import").putContentType("files")
							.putContentId(ID_ANS_IMPORT).putCustomAttribute("Files Count", filesImported));

				}

				@Override
				public void onFileImporterCancelled(String reason) {

					gridView.setKeepScreenOn(false);
					Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
					ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", reason, R.drawable.logo, true, NOTIFICATION_IMPORTER,
							getActivity().getClass(), null);

				}
			}, mtpDevice).showDialog();

		} else if (menuItemId == R.id.item_batch_extractjpeg) {
			gridView.setKeepScreenOn(true);
			new JPEGExtractor(getActivity(), selection, new JPEGExtractorListener() {

				@Override
				public void onJPEGExtractionCompleted(boolean share, String[] filenames) {

					// this part just displays a notification
					File out = new File(filenames[0]);
					ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", filenames.length + getString(R.string.notif_import_ok)
							+ out.getParent(), R.drawable.logo, true, NOTIFICATION_IMPORTER, getActivity().getClass(), Uri
							.parse("file://" + filenames[0]));

					Answers.getInstance().logContentView(new ContentViewEvent().putContentName("JPEG Extract").putContentType("files")
							.putContentId(ID_ANS_EXTRACT).putCustomAttribute("Files Count", filenames.length));

					// This is the share dialog integration
					if (share) {
						String[] actions = { Intent.ACTION_VIEW, Intent.ACTION_SEND };
						String[] labels = { getString(R.string.sw_openwith), getString(R.string.sw_sendto),
								getString(R.string.sw_allapps), getString(R.string.sw_chooser) };
						ArrayList<File> uri = new ArrayList<File>();
						for (String s : filenames) {
							Log.d("app", "___" + s);
							uri.add(new File(s));
						}

						// manage XMP
						ArrayList<File> xmpfiles = null;
						boolean shareXMP = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0).getBoolean(
								"tool.share.sharexmp", true);

						if (shareXMP) {

							xmpfiles = new ArrayList<File>();
							for (String s : filenames) {
								File xmpFile = new File(s.substring(0, s.length() - 3) + "xmp");
								if (xmpFile.exists())
									if (!xmpfiles.contains(xmpFile))
										xmpfiles.add(xmpFile);
							}

						}

						ShareDialog alertdialog = ShareDialog.newInstance(uri, xmpfiles, actions, labels);
						isRefreshNeeded = false;

						alertdialog.show(getActivity().getSupportFragmentManager(), "share");
					}

					gridView.setKeepScreenOn(false);
					refresh();
				}
			}).showDialog();

		} else if (menuItemId == R.id.item_batch_delete) {

			if (LicenseManager.checkValidity(getActivity()))
				;
			else
				return true;

			Log.d("app", "deleting files");
			// The count is taken before deleting, so the analytics event reports how many files
			// were selected.
			final int nb = selection.size();

			// The batch delete always asks for confirmation, whatever the user's preference says.
			new FileDeleter(getActivity(), selection, true, new FileDeleterListener() {

				@Override
				public void onFileDeleterCompleted() {

					Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Delete").putContentType("files")
							.putContentId(ID_ANS_DELETE).putCustomAttribute("Files Count", nb));
					refresh();

				}
			}, mtpDevice);

		} else if (menuItemId == R.id.item_batch_openwith) {
			
			if (LicenseManager.checkValidity(getActivity())){
				
			} else
				return true;

			// Every selected photo is shared by its filepath, with sidecars found by the same
			// three-character swap as for single files.
			ArrayList<GridPhoto> singlePhoto = selection;
			ArrayList<File> uri = new ArrayList<File>();

			for (GridPhoto photo : singlePhoto) {
				uri.add(new File(photo.filepath));
			}

			String[] actions = { Intent.ACTION_VIEW, Intent.ACTION_SEND };
			String[] labels = { getString(R.string.sw_openwith), getString(R.string.sw_sendto),
					getString(R.string.sw_allapps), getString(R.string.sw_chooser) };

			boolean shareXMP = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0).getBoolean(
					"tool.share.sharexmp", true);
			ArrayList<File> xmpfiles = new ArrayList<File>();

			if (shareXMP) {

				xmpfiles = new ArrayList<File>();
				for (GridPhoto photo : singlePhoto) {
					File xmpFile = new File(photo.filepath.substring(0, photo.filepath.length() - 3) + "xmp");
					if (xmpFile.exists())
						if (!xmpfiles.contains(xmpFile))
							xmpfiles.add(xmpFile);
				}
			}

			Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Share with").putContentType("files")
					.putContentId(ID_ANS_SHAREW).putCustomAttribute("Files Count", uri.size()));

			ShareDialog alertdialog = ShareDialog.newInstance(uri, xmpfiles, actions, labels);
			alertdialog.show(getActivity().getSupportFragmentManager(), "share");

		} else if (menuItemId == R.id.item_cache) {

			new CacheManager(getActivity());

		} else if (menuItemId == R.id.item_help) {

			Toast.makeText(getActivity(), R.string.title_soon, Toast.LENGTH_SHORT).show();

		} else if (menuItemId == R.id.item_syssync) {

			// Only .JPG and .JPEG names, in any case, are passed to the media scanner as
			// image/jpeg; with none, nothing is scanned.
			ArrayList<String> filenames = new ArrayList<String>();

			for (GridPhoto photo : selection) {

				String name = photo.filename.toUpperCase();

				if (name.endsWith(".JPG") || name.endsWith(".JPEG")) {

					filenames.add(photo.filepath);
				}

			}

			String[] stringArrayFilenames = null;

			if (filenames.size() != 0) {

				stringArrayFilenames = new String[filenames.size()];
				for (int i = 0; i < filenames.size(); i++) {
					stringArrayFilenames[i] = filenames.get(i);
				}

				// The completion listener only logs each scanned path.
				MediaScannerConnection.scanFile(getActivity(), stringArrayFilenames, new String[] { "image/jpeg" },
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String path, Uri uri) {

								Log.d("app", "OnScanCompleted: " + path);

							}
						});
			}

		} else if (menuItemId == R.id.item_about) {

			Toast.makeText(getActivity(), R.string.title_soon, Toast.LENGTH_SHORT).show();

		} else if (menuItemId == R.id.item_labels) {

			new LabelsManager(getActivity()).showDialog();

		} else if (menuItemId == R.id.item_prefs) {

			Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Prefs").putContentType("files")
					.putContentId(ID_ANS_PREFS));

			Intent intent = new Intent(getActivity(), RVPrefs.class);
			getActivity().startActivityForResult(intent, ACTION_REQUEST_REFRESH);

		} else if (menuItemId == R.id.item_size_120) {

			// Each size choice empties the memory cache, tells the host, and relists; getView
			// compares each recycled cell's tag with the size to decide whether it must inflate a
			// new layout.
			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.SMALL;
			gridView.removeViews(0,gridView.getChildCount());
			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();

		} else if (menuItemId == R.id.item_size_320) {

			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.MEDIUM;
			gridView.removeViews(0,gridView.getChildCount());
			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();

		} else if (menuItemId == R.id.item_size_800) {

			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.BIG;
			gridView.removeViews(0,gridView.getChildCount());
			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();

		} else if (menuItemId == R.id.item_size_80) {

			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.MINI;
			gridView.removeViews(0,gridView.getChildCount());
			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();

		} else if (menuItemId == R.id.item_size_nothumb) {

			ImageCache.cache.cleanUp();
			current_thumb_size = CacheSize.NOTHUMB;
			gridView.removeViews(0,gridView.getChildCount());

			mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
			refresh();

		} else if (menuItemId == R.id.item_ratelabel) {

			// Opens the rating/label action mode on the current selection; rateOrLabel_isRate=true
			// makes it show the rating spinner first.
			mRatingOrLabelActionModeCallback.setSelection(selection);
			rateOrLabel_isRate = true;
			ratingOrLabelActionMode = ((AppCompatActivity) getActivity())
					.startSupportActionMode(mRatingOrLabelActionModeCallback);

		} else if (menuItemId == R.id.item_addtag) {

			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())

			.setTitle(R.string.txt_enter_keywords).setMessage(R.string.txt_keywords_sep).setView(input)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							if (input.getText() == null)
								return;

							String text = input.getText().toString();
							// Keywords are split on commas with no trimming, so "sky, sea" gives
							// "sky" and " sea".
							String[] keywords = text.split(",");
							addTagsOnImagesTask = new AddTagsOnImagesTask(keywords);
							addTagsOnImagesTask.execute(selection);

						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					}).setNeutralButton(R.string.txt_kewords_del, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							rmTagsOnImagesTask = new RmTagsOnImagesTask();
							rmTagsOnImagesTask.execute(selection);

						}
					}).show();
		} else if (menuItemId == R.id.item_show_raw) {

			SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			// Each filter toggle flips its stored flag (default true), redraws the option menu's
			// check icons and relists with the new filter.
			editor.putBoolean("folder.filter.showraw", !(prefs.getBoolean("folder.filter.showraw", true)));
			editor.commit();
			getActivity().invalidateOptionsMenu();
			refresh();
		} else if (menuItemId == R.id.item_show_jpg) {

			SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("folder.filter.showjpg", !(prefs.getBoolean("folder.filter.showjpg", true)));
			editor.commit();
			getActivity().invalidateOptionsMenu();
			refresh();
		} else if (menuItemId == R.id.item_show_png) {

			SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("folder.filter.showpng", !(prefs.getBoolean("folder.filter.showpng", true)));
			editor.commit();
			getActivity().invalidateOptionsMenu();
			refresh();
		} else if (menuItemId == R.id.item_show_mov) {

			SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("folder.filter.showmov", !(prefs.getBoolean("folder.filter.showmov", true)));
			editor.commit();
			getActivity().invalidateOptionsMenu();
			refresh();
		} else

		if (menuItemId == R.id.item_purchase_chromecast) {

			// Purchase happens in the host through onPurchase; the dialog only asks for
			// confirmation.
			DialogInterface.OnClickListener toBrowser = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivityFolderListener.onPurchase("chromecast");
				}
			};

			new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.purchase, toBrowser).setNegativeButton(
					R.string.cancel, null).setTitle(R.string.title_purch_cc).setMessage(R.string.msg_purch_cc).show();

		} else {

			return false;
		}

		return false;

	}

	/**
	 * Opens the paged viewer at position, with the starting cell's location and size on screen
	 * when animation is on. The activity starts it with ACTION_REQUEST_REFRESH, so
	 * onActivityResult learns whether to relist.
	 */
	private void goFullScreen(final int position) {

		Intent intent = new Intent(getActivity(), PagedImagesViewer.class);
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putInt("sorttype", sorttype);
		// While loading is still going on, the viewer is asked to refresh, because the folder may
		// still be only partly read.
		if (loadingTask != null)
			// thumbnails are still loading: ask the viewer for a refresh
			bundle.putBoolean(BUNDLE_ASKFORREFRESH, true);
		boolean animate = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0).getBoolean(
				"animate_fullscreen", true);

		// In PTP mode pending camera requests are cleared first, and the viewer gets the USB
		// device from the launching intent instead of a file path.
		if (isPtpMode) {

			MTPManager.getInstance(getActivity()).clearRequests(1, 1);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}

			intent.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			bundle.putParcelable("device", getActivity().getIntent().getParcelableExtra(
					UsbManager.EXTRA_DEVICE));
		} else {

			bundle.putString("filename", rawFiles[position].getPath());
			bundle.putString("folder", rawFiles[position].getParent());

		}
		intent.putExtras(bundle);
		if (animate) {
			int[] screenLocation = new int[2];
			int firstVisiblePosition = gridView.getFirstVisiblePosition();
			// A GridView only holds views for visible cells, so the adapter position is shifted by
			// the first visible position; the result is null when the cell is scrolled off screen.
			View dummyView = gridView.getChildAt(position - firstVisiblePosition);
			if (dummyView != null) {

				dummyView.getLocationOnScreen(screenLocation);
				intent.putExtra("com.calvifen.left", screenLocation[0]).putExtra("com.calvifen.top",
						screenLocation[1]).putExtra("com.calvifen.width", dummyView.getWidth()).putExtra(
						"com.calvifen.height", dummyView.getHeight());
			} else {

				// For an off-screen cell the start rectangle is one thumbnail, centred
				// horizontally; for a 1080-pixel-wide screen with 160-pixel thumbnails, left is
				// 460. top is 0 when the cell lies above the window, otherwise the screen height
				// minus 160.
				Display display = getActivity().getWindowManager().getDefaultDisplay();

				int imageSize = getIntFromCacheSize(current_thumb_size);
				int width = 0;
				int height = 0;
				if (android.os.Build.VERSION.SDK_INT >= 13) {
					Point size = new Point();
					display.getSize(size);
					width = size.x;
					height = size.y;
				} else {
					width = display.getWidth(); // deprecated
					height = display.getHeight(); // deprecated
				}

				intent.putExtra("com.calvifen.width", imageSize)
						.putExtra("com.calvifen.height", imageSize);

				if (position < firstVisiblePosition)
					intent.putExtra("com.calvifen.left", (width - imageSize) / 2).putExtra("com.calvifen.top", 0);
				else
					intent.putExtra("com.calvifen.left", (width - imageSize) / 2).putExtra("com.calvifen.top",
							height - imageSize);

			}

			intent.putExtra("com.calvifen.orientation", getResources().getConfiguration().orientation);

		}
		// With animation on, the default transition is turned off, so the viewer's own animation
		// from the passed rectangle is what shows.
		getActivity().startActivityForResult(intent, ACTION_REQUEST_REFRESH);
		if (animate)
			getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Static orientation from the last edit request, read when the editor result comes back.
	 */
	private static int onOrientationResult;

	/**
	 * Only RESULT_OK changes isRefreshNeeded, which the next onResume reads.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Log.d("app", "onActivityResult: " + requestCode + " resultCode:" + resultCode);
		// Other results leave isRefreshNeeded unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ACTION_REQUEST_REFRESH:

				// The viewer or preferences screen reports in its result whether the folder
				// changed and needs relisting.
				isRefreshNeeded = data.getBooleanExtra("isrefreshneeded", false);
				break;

			case ACTION_REQUEST_FEATHER:
				final Bundle extras = data.getExtras();
				int getorientation = onOrientationResult;

				String getOutputPath = data.getData().toString();

				ExifInterface exif = new ExifInterface();

				// After the editor a new .edit.jpg may exist, so the next onResume relists.
				isRefreshNeeded = true;
				break;
			}

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A new cache is made on every activity creation and replaces the static one that getView,
		// the loaders and the menu actions use.
		ImageCache.cache = new ImageCache(getActivity());
		if (savedInstanceState != null) {
			currentDir = savedInstanceState.getString("currentDir");
		}

		AdView mAdView = (AdView) getActivity().findViewById(R.id.adView);

		// Ads are hidden with a license, otherwise a request is built and loaded.
		if (LicenseManager.hasTheRight())
			mAdView.setVisibility(View.GONE);
		else {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("YOUR_TEST_DEVICE_HASH").addTestDevice("TEST_DEVICE_ID").build();
			mAdView.loadAd(adRequest);
		}

		gridView = (GridView) getActivity().findViewById(R.id.gridView_mozaik);
		swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
		swipeRefreshLayout.setGridView(gridView);
		
		// refresh() only starts an async listing, so the swipe spinner is hidden at once rather
		// than when the listing ends.
		swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				refresh();

				swipeRefreshLayout.setRefreshing(false);
			}
		});

		// Scheme colors for animation
		swipeRefreshLayout.setColorSchemeResources(R.color.sr_blue, R.color.sr_green, R.color.sr_orange,
				R.color.sr_red);

		imageViewBeam = (ImageView) getActivity().findViewById(R.id.imageView_beam);

		// One stream on the alarm stream type; shutterSound is the sample id that actionHandler
		// plays.
		soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);

		mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// assigns the shutter sound to play in the sound pool
		shutterSound = soundPool.load(getActivity(), R.raw.shutter, 1);

		// The Thread is used only as a Runnable passed to runOnUiThread; start() is never called,
		// so no new thread is created.
		Thread thread = new Thread() {

			@Override
			public void run() {

				adapter = new ImageAdapter(getActivity());
				gridView.setAdapter(adapter);

				// Each cell fades in over 50 ms and slides down from one cell height above over
				// 100 ms.
				AnimationSet set = new AnimationSet(true);

				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(50);
				set.addAnimation(animation);

				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(100);
				set.addAnimation(animation);

				// A delay of 0.5 starts each cell half the 100 ms set duration after the previous
				// one, so they appear 50 ms apart.
				LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
				gridView.setLayoutAnimation(controller);

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// Time and position of the last handled tap, used to detect a double tap.
					private long lastDate;
					private int lastPos = -1;

					public void onItemClick(AdapterView<?> parent, final View v, final int position,
							long id) {

						// A cell can be visible before its GridPhoto has been published, since the
						// count comes from rawFiles; such taps are ignored.
						if (position >= photos.size())
							return;

						GridPhoto photo = photos.get(position);
						long actDate = System.currentTimeMillis();

						// a second click on the same item goes fullscreen
						if (lastPos == position && (actDate - lastDate) < 350) {

							// lastDate is reset so a third quick tap does not count as a second
							// double tap.
							goFullScreen(position);
							lastDate = 0;
							return;

						}

						// Tapping a folder opens it. The tap time is still recorded, so a fast
						// second tap on the same position of the new listing goes fullscreen.
						if (photo.isFolder()) {

							mActivityFolderListener.onStartupFolderSet(rawFiles[position].getPath());
							showMozaik(rawFiles[position]);

							lastDate = System.currentTimeMillis();
							lastPos = position;
							return;
						}

						// The photo's URL is built from the device's Wi-Fi IPv4 address, port
						// 61234 and the file path, and castMessage sends it only while a cast
						// session is connected.
						WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
						String ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
						
						castMessage("http://"+ip+":61234/cache?fname="+photo.filepath);
						
						// The previous index is kept so single-select mode can clear the old cell.
						oldSelectionPosition = currentSelectionPosition;
						currentSelectionPosition = position;

						// Single-select rules: with nothing selected the tapped cell toggles. With
						// one selected, setSelectedNumTV made currentSelectionPosition that cell,
						// so oldSelectionPosition is it; it is toggled off and the new cell on, or
						// the same cell just deselects. With several selected, all are cleared and
						// the tapped cell takes the opposite of its former state.
						if (!isMultipleSelection) {

							if (currentSelectedNb == 0) {

								photos.get(currentSelectionPosition).isSelected ^= true;

							} else if (currentSelectedNb == 1) {

								photos.get(oldSelectionPosition).isSelected ^= true;
								
								if(oldSelectionPosition != currentSelectionPosition)
								photos.get(currentSelectionPosition).isSelected ^= true;

							} else {

								boolean stateSelection = photo.isSelected;
								// unselect and select
								for (GridPhoto p : photos)
									p.isSelected = false;

								photo.isSelected = !stateSelection;
							}

						} else {
							// In multi-select mode each tap toggles only the tapped cell.
							photo.isSelected ^= true;
						}

						lastDate = System.currentTimeMillis();
						lastPos = position;

						adapter.notifyDataSetChanged();
						setSelectedNumTV();
					}

				});

				// In PTP mode the camera menu opens. Folders consume the long press with no
				// dialog. Otherwise .JPG, .JPEG and .PNG names get the JPEG menu and every other
				// name the raw menu; items go to ldListener.
				gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						
						if(isPtpMode)
							DialogTools.showImageListDialog(getActivity(), getString(R.string.menu_actions_single),
									R.menu.menu_mtpfile_options, position, ldListener);
						else if (rawFiles[position].isDirectory())
							return true;
						else {

							String name = rawFiles[position].getName().toUpperCase();

							if (name.endsWith(".JPG") || name.endsWith(".JPEG") || name.endsWith(".PNG")) {

								DialogTools.showImageListDialog(getActivity(), getString(R.string.menu_actions_single),
										R.menu.menu_jpegfile_options, position, ldListener);
							} else {
								DialogTools.showImageListDialog(getActivity(), getString(R.string.menu_actions_single),
										R.menu.menu_rawfile_alloptions, position, ldListener);
							}
						}
						return false;
					}

				});

			}
		};
		// The adapter, animation and listeners are views' state, so they are set on the UI thread,
		// before onResume reads the adapter.
		getActivity().runOnUiThread(thread);

		// Sets the title to the file count and matches the action mode to any selection present.
		setSelectedNumTV();

	}

	/**
	 * Sends a file URL over the cast channel's namespace. getInstance may throw when the cast
	 * manager was never set up; that leaves mCastMgr null and nothing is sent.
	 */
	private void castMessage(String fileurl) {
		
		DataCastManager mCastMgr = null;
		try {
			mCastMgr = DataCastManager.getInstance();
		} catch (Exception e) {
			
		}
		
		if (mCastMgr == null)
		{
			Log.d("app", "mCastMgr est null");
			return;
		}
		
		if (mCastMgr.isConnected()) {
			try {
				mCastMgr.sendDataMessage(fileurl, channel.getNamespace());
			} catch (Exception e) {
				Log.e("app","Sending message failed", e);
			}
		}
	}

	/**
	 * Callbacks the host implements to mirror the fragment's state in its own UI and to run
	 * purchases.
	 */
	public interface onFolderSetListener {

		void onStartupFolderSet(String folder);

		/**
		 * Despite its name, setImagebuttonSort passes the sort icon's drawable resource id here,
		 * not the sort code.
		 */
		void onSorttypeAction(int sorttype);

		void onSetThumbnailSize(CacheSize cacheSize);

		void onSetIsMultipleSelection(boolean isMultipleSelection);

		void onUSBCameraSet(String deviceName);

		void onPurchase(String skuToPurchase);

	}

	/**
	 * Adapter over the shared fields of the fragment; it holds no list of its own.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {

			mContext = c;

		}

		/**
		 * In PTP mode the count is the published photos. Otherwise it is the folder listing, so
		 * cells for every file appear before their photos arrive, and getView falls back to type
		 * icons.
		 */
		public int getCount() {

			if (isPtpMode)
				return photos.size();
			if (rawFiles == null)
				return 0;
			return rawFiles.length;
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns null for positions past the listing. A recycled view is reused only when its tag
		 * matches the current thumbnail size; otherwise the layout for that size is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			String name = null;

			if (isPtpMode) {
				name = photos.get(position).filename.toUpperCase();
			} else {

				if (position > (rawFiles.length - 1))
					return null;
				name = rawFiles[position].getName().toUpperCase();
			}
			View rawImage = null;
			if (convertView == null) {
				LayoutInflater li = getActivity().getLayoutInflater();

				if (current_thumb_size == CacheSize.MEDIUM) {
					rawImage = li.inflate(R.layout.thumbnail_mozaik_480, null);
				} else if (current_thumb_size == CacheSize.BIG) {
					rawImage = li.inflate(R.layout.thumbnail_mozaik_800, null);
				} else if (current_thumb_size == CacheSize.MINI) {
					rawImage = li.inflate(R.layout.thumbnail_mozaik_80, null);
				} else if (current_thumb_size == CacheSize.NOTHUMB) {
					rawImage = li.inflate(R.layout.thumbnail_mozaik_notb, null);
				} else {

					rawImage = li.inflate(R.layout.thumbnail_mozaik, null);
				}

				rawImage.setTag(current_thumb_size);

			} else {

				if (current_thumb_size != (CacheSize) convertView.getTag()) {

					LayoutInflater li = getActivity().getLayoutInflater();

					if (current_thumb_size == CacheSize.MEDIUM) {
						rawImage = li.inflate(R.layout.thumbnail_mozaik_480, null);
					} else if (current_thumb_size == CacheSize.BIG) {
						rawImage = li.inflate(R.layout.thumbnail_mozaik_800, null);
					}  else if (current_thumb_size == CacheSize.MINI) {
						rawImage = li.inflate(R.layout.thumbnail_mozaik_80, null);
					} else if (current_thumb_size == CacheSize.NOTHUMB) {
						rawImage = li.inflate(R.layout.thumbnail_mozaik_notb, null);
					} else {

						rawImage = li.inflate(R.layout.thumbnail_mozaik, null);
					}

				} else {

					rawImage = convertView;
				}
				
 				// Clears the reused view's cached drawing so it is not drawn with the old bitmap.
 				rawImage.destroyDrawingCache();
			}

			ImageView rawImageView = (ImageView) rawImage.findViewById(R.id.thumb_image);
			TextView rawTextView = (TextView) rawImage.findViewById(R.id.thumb_text);

			if (rawImageView != null) {

				rawImageView.setAdjustViewBounds(true);
				rawImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			rawImage.setPadding(THUMB_PADDING, THUMB_PADDING, THUMB_PADDING, THUMB_PADDING);

			Bitmap loadCache = null;
			// Three cases: a cached thumbnail exists, so it is shown with the photo's name and XMP
			// overlay; a folder gets the folder icon; anything else gets its type icon, with the
			// name in NOTHUMB mode or "Loading..." otherwise.
			if (photos != null && photos.size() != 0 && !(photos.size() - 1 < position)
					&& (loadCache = ImageCache.cache.getImageOrLoad(photos.get(position).filepath,
							current_thumb_size)) != null) {

				GridPhoto photo = photos.get(position);

				rawImageView.setImageBitmap(loadCache);
				rawTextView.setText(photo.getFilename());

				setXMPInfo(rawImage, photo.rating, photo.category, photo.isTags);

			} else if (!isPtpMode && rawFiles[position].isDirectory()) {

				// Folders have no rating, label or tags, so the overlay is hidden.
				rawImageView.setImageBitmap(BMP_FILE_ICON_FOLDER);
				setXMPInfo(rawImage, 0, 0, false);
				rawTextView.setText(name);

			} else {

				rawImageView.setImageBitmap(getIconFromName(name));

				// In NOTHUMB mode the overlay is filled from the photo when it has been published;
				// a position not yet in photos throws, which is caught and only logged.
				if (current_thumb_size == CacheSize.NOTHUMB) {

					rawTextView.setText(name);
					setXMPInfo(rawImage, 0, 0, false);

					try {
						GridPhoto photo = photos.get(position);

						setXMPInfo(rawImage, photo.rating, photo.category, photo.isTags);

					} catch (Exception e) {
						e.printStackTrace();
					}


				} else {

					rawTextView.setText("Loading...");
					setXMPInfo(rawImage, 0, 0, false);
				}

			}

			// The background is set on every call, so recycled views never keep another cell's
			// highlight.
			if (position < photos.size()) {

				// Whenever a folder cell is drawn its flag is cleared, so folders stay out of
				// selections.
				if (!(isPtpMode) && rawFiles[position].isDirectory())
					photos.get(position).isSelected = false;

				if (photos.get(position).isSelected) {

					rawImage.setBackgroundColor(Color.argb(255, 127, 127, 127));
				} else {

					rawImage.setBackgroundColor(Color.TRANSPARENT);

				}
			}

			return rawImage;
		}

		/**
		 * In PTP mode the overlay is always hidden. Otherwise it shows the rating bar, a label
		 * icon for categories 1 to 9, and the tag icon.
		 */
		private void setXMPInfo(View rawImage, int rating, int category, boolean isTag) {

			if (isPtpMode) {

				rawImage.findViewById(R.id.relativeLayout_xmp).setVisibility(View.GONE);
			} else {

				RatingBar ratingBar = (RatingBar) rawImage.findViewById(R.id.ratingBar_rating);
				ImageView catIcon = (ImageView) rawImage.findViewById(R.id.imageView_cat);
				ImageView tagIcon = (ImageView) rawImage.findViewById(R.id.imageView_tag);

				// With no metadata, or at MINI size, the overlay is hidden in full.
				if ((rating == 0 && category == 0 && !isTag) || current_thumb_size == CacheSize.MINI) 
				{

					catIcon.setVisibility(View.INVISIBLE);
					tagIcon.setVisibility(View.INVISIBLE);
					ratingBar.setVisibility(View.INVISIBLE);
					rawImage.findViewById(R.id.relativeLayout_xmp).setVisibility(View.GONE);
					return;
				}

				rawImage.findViewById(R.id.relativeLayout_xmp).setVisibility(View.VISIBLE);

				ratingBar.setRating(rating);

				if (rating == 0)
					ratingBar.setVisibility(View.INVISIBLE);
				else
					ratingBar.setVisibility(View.VISIBLE);

				// Category 0 hides the label icon; a value outside 0 to 9 leaves the icon as the
				// recycled view had it.
				switch (category) {
				case 0:
					catIcon.setVisibility(View.GONE);
					break;

				case 1:
					catIcon.setImageResource(R.drawable.cat1);
					catIcon.setVisibility(View.VISIBLE);
					break;

				case 2:
					catIcon.setImageResource(R.drawable.cat2);
					catIcon.setVisibility(View.VISIBLE);
					break;

				case 3:
					catIcon.setImageResource(R.drawable.cat3);
					catIcon.setVisibility(View.VISIBLE);
					break;

				case 4:
					catIcon.setImageResource(R.drawable.cat4);
					catIcon.setVisibility(View.VISIBLE);
					break;
				case 5:
					catIcon.setImageResource(R.drawable.cat5);
					catIcon.setVisibility(View.VISIBLE);
					break;

				case 6:
					catIcon.setImageResource(R.drawable.cat6);
					catIcon.setVisibility(View.VISIBLE);
					break;

				case 7:
					catIcon.setImageResource(R.drawable.cat7);
					catIcon.setVisibility(View.VISIBLE);
					break;

				case 8:
					catIcon.setImageResource(R.drawable.cat8);
					catIcon.setVisibility(View.VISIBLE);
					break;
				case 9:
					catIcon.setImageResource(R.drawable.cat9);
					catIcon.setVisibility(View.VISIBLE);
					break;

				}

				tagIcon.setVisibility(isTag ? View.VISIBLE : View.GONE);

				// NOTHUMB layouts always show the label icon and the rating bar, even when empty.
				if (current_thumb_size == CacheSize.NOTHUMB) {
					catIcon.setVisibility(View.VISIBLE);
					ratingBar.setVisibility(View.VISIBLE);
				}

			}

		}

	}

	/**
	 * Recounts the selection after every change and sets the title to the file count. It also
	 * keeps the action mode in step: none when nothing is selected, a single-file menu for one, a
	 * batch menu for more. All exceptions are swallowed, including those thrown when the activity
	 * is already gone.
	 */
	private void setSelectedNumTV() {

		try {

			// Any change of selection closes the rating/label action mode, since its spinner is
			// bound to the old list.
			if (ratingOrLabelActionMode != null) {
				ratingOrLabelActionMode.finish();
				ratingOrLabelActionMode = null;
			}

			// i counts selected photos; p walks the indexes so the first selected index becomes
			// currentSelectionPosition.
			int i = 0;
			int p = 0;
			for (GridPhoto photo : photos) {
				if (photo.isSelected) {
					i++;
					if (i == 1) {
						currentSelectionPosition = p;
					}

				}

				p++;

			}

			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
					photos.size() + " " + getActivity().getString(R.string.str_files));

			prevSelectedNb = currentSelectedNb;
			currentSelectedNb = i;

			if (currentSelectedNb == 0) {

				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}

			} else if (currentSelectedNb == 1) {

				int size = photos.size();
				// The tag holds the count at creation, so 1 means a single-file menu is showing.
				if (actionMode != null && (Integer) actionMode.getTag() == 1) {

					// restart the action mode when the file type changes
					if (oldSelectionPosition < size && photos.get(oldSelectionPosition) != null
							&& currentSelectionPosition < size && photos.get(currentSelectionPosition) != null
							&& !photos.get(oldSelectionPosition).filename.regionMatches(true, photos.get(oldSelectionPosition).filename.length() - 4, photos.get(currentSelectionPosition).filename,
							photos.get(currentSelectionPosition).filename.length() - 4, 4))
						((AppCompatActivity) getActivity()).startSupportActionMode(mContentSelectionActionModeCallback);
					else {
						// When the last four characters match without case, such as ".NEF" and
						// ".nef", the same menu fits and only the subtitle is refreshed; otherwise
						// a new mode is started to get the menu for the other file type.
						actionMode.invalidate();
					}

				} else {

					((AppCompatActivity) getActivity()).startSupportActionMode(mContentSelectionActionModeCallback);

				}
			} else if (currentSelectedNb == 2 && prevSelectedNb == 1) {

				((AppCompatActivity) getActivity()).startSupportActionMode(mContentSelectionActionModeCallback);

			} else {

				// A batch menu already open needs only its subtitle; going from one to many starts
				// a new mode with the batch menu.
				if (actionMode != null && prevSelectedNb != 1) {
					actionMode.setSubtitle(currentSelectedNb + " selected / " + photos.size() + " files");

				} else {

					((AppCompatActivity) getActivity()).startSupportActionMode(mContentSelectionActionModeCallback);
				}

			}

		} catch (Exception e) {
			
		}
	}

	/**
	 * Builds the contextual bar from the selection count when the mode starts, and stores the new
	 * mode in actionMode.
	 */
	private ActionMode.Callback mContentSelectionActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			actionMode = mode;
			MenuInflater inflater = getActivity().getMenuInflater();

			// A single file gets the camera menu in PTP mode, or a JPEG or raw menu by extension;
			// otherwise the batch menu for camera or folder.
			if (currentSelectedNb == 1) {

				String name = photos.get(currentSelectionPosition).filename.toUpperCase();

				if (isPtpMode) {
					inflater.inflate(R.menu.menu_ab_mtpfile_options, menu);
				} else {

					if (name.endsWith(".JPG") || name.endsWith(".JPEG") || name.endsWith(".PNG")) {
						inflater.inflate(R.menu.menu_ab_jpegfile_options, menu);

					} else {
						inflater.inflate(R.menu.menu_ab_rawfile_alloptions, menu);
					}
				}

			} else {

				if (isPtpMode)
					inflater.inflate(R.menu.menu_ab_mtpbatch_options, menu);
				else
					inflater.inflate(R.menu.menu_ab_batch_options, menu);

			}

			// The tag records the count used to pick the menu; setSelectedNumTV and
			// onActionItemClicked read it later.
			mode.setTag(currentSelectedNb);
			return true;
		}

		// Runs on start and after every invalidate(): sets the title and subtitle, the
		// multi-select check icon, and the four file-type filter checks from preferences.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			if (currentSelectedNb == 1) {

				actionMode.setTitle(R.string.menu_actions_single);
				actionMode.setSubtitle(photos.get(currentSelectionPosition).filename);
			} else if (currentSelectedNb == 2 && prevSelectedNb == 1) {

				actionMode.setTitle(R.string.menu_actions_batch);
				actionMode.setSubtitle(currentSelectedNb + " selected / " + photos.size() + " files");

			} else {

				actionMode.setTitle(R.string.menu_actions_batch);
				actionMode.setSubtitle(currentSelectedNb + " selected / " + photos.size() + " files");

			}

			MenuItem multiSelectItem = menu.findItem(R.id.item_multiselect);

			if (multiSelectItem != null) {
				if (isMultipleSelection)
					multiSelectItem.setIcon(R.drawable.btn_check_on_holo_dark);
				else
					multiSelectItem.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
			}

			// set filtering bools
			SharedPreferences settings = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
			// Each filter item sits in the item_showtypes submenu and shows a checked or unchecked
			// icon for its stored flag.
			boolean showraw = settings.getBoolean("folder.filter.showraw", true);
			boolean showjpg = settings.getBoolean("folder.filter.showjpg", true);
			boolean showpng = settings.getBoolean("folder.filter.showpng", true);
			boolean showmov = settings.getBoolean("folder.filter.showmov", true);

			MenuItem menuitem = null;
			menuitem = menu.findItem(R.id.item_showtypes);
			if (menuitem != null) {
				menuitem = menuitem.getSubMenu().findItem(R.id.item_show_raw);
				if (menuitem != null) {

					if (showraw)
						menuitem.setIcon(R.drawable.btn_check_on_holo_dark);
					else
						menuitem.setIcon(R.drawable.btn_check_on_disabled_holo_dark);

				}
			}

			menuitem = menu.findItem(R.id.item_showtypes);
			if (menuitem != null) {
				menuitem = menuitem.getSubMenu().findItem(R.id.item_show_jpg);
				if (menuitem != null) {

					if (showjpg)
						menuitem.setIcon(R.drawable.btn_check_on_holo_dark);
					else
						menuitem.setIcon(R.drawable.btn_check_on_disabled_holo_dark);

				}
			}

			menuitem = menu.findItem(R.id.item_showtypes);
			if (menuitem != null) {
				menuitem = menuitem.getSubMenu().findItem(R.id.item_show_png);
				if (menuitem != null) {

					if (showpng)
						menuitem.setIcon(R.drawable.btn_check_on_holo_dark);
					else
						menuitem.setIcon(R.drawable.btn_check_on_disabled_holo_dark);

				}
			}

			menuitem = menu.findItem(R.id.item_showtypes);
			if (menuitem != null) {
				menuitem = menuitem.getSubMenu().findItem(R.id.item_show_mov);
				if (menuitem != null) {

					if (showmov)
						menuitem.setIcon(R.drawable.btn_check_on_holo_dark);
					else
						menuitem.setIcon(R.drawable.btn_check_on_disabled_holo_dark);

				}
			}

			return false;

		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			Log.d("app", "onActionItemClicked: " + item.getTitle());
			// A single-file mode acts on currentSelectionPosition only. A batch mode gathers every
			// selected photo and shows a toast instead when none is selected.
			if (((Integer) actionMode.getTag()) == 1) {
				ArrayList<GridPhoto> singlePhoto = new ArrayList<GridPhoto>();
				singlePhoto.add(photos.get(currentSelectionPosition));
				onMenuAction(currentSelectionPosition, item.getItemId(), singlePhoto);
			} else {
				ArrayList<GridPhoto> selection = new ArrayList<GridPhoto>();

				for (GridPhoto photo : photos)
					if (photo.isSelected)
						selection.add(photo);

				if (selection.size() == 0) {
					Toast.makeText(getActivity(), R.string.err_noitemselected, Toast.LENGTH_SHORT).show();
					return true;
				}

				onMenuAction(currentSelectionPosition, item.getItemId(), selection);

			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
		}

	};

	/**
	 * Items from the long-press list act on the pressed position with a null selection.
	 */
	DialogTools.ListDialogListener ldListener = new DialogTools.ListDialogListener() {
		@Override
		public void onListDialogItemClicked(int listPosition, int itemId) {

			onMenuAction(listPosition, itemId, null);
		}
	};

	public final static String ID_ANS_IMPORT = "0010";

	DialogTools.ListDialogListener bdListener = new DialogTools.ListDialogListener() {
		@Override
		public void onListDialogItemClicked(int listPosition, int itemId) {

			ArrayList<GridPhoto> selection = new ArrayList<GridPhoto>();
			for (GridPhoto photo : photos)
				if (photo.isSelected)
					selection.add(photo);

			if (selection.size() == 0) {
				Toast.makeText(getActivity(), R.string.err_noitemselected, Toast.LENGTH_SHORT).show();
				return;
			}

			onMenuAction(listPosition, itemId, selection);
		}
	};

	/**
	 * Default thumbnail size until onResume reads the stored one.
	 */
	CacheSize current_thumb_size = CacheSize.SMALL;

	public int getFirstVisiblePosition() {
		return gridView.getFirstVisiblePosition();
	}

	public void setFirstVisiblePosition(int position) {
		gridView.setSelection(position);
	}

	/**
	 * Adds a photo once and redraws only when it falls near the visible window. Because
	 * photoPosition is the new size, it is one past the index: with cells 0 to 11 visible, index
	 * 11 gives 12 and redraws, while index 12 gives 13 and waits for the loader's final notify.
	 */
	public void addPhoto(GridPhoto photo) {

		int photoPosition = 0;

		// The loaders publish the same GridPhoto object twice (placeholder, then filled), and
		// contains finds the same object, so the second publish only refreshes it.
		if (photos.contains(photo)) {

			photoPosition = photos.indexOf(photo);

		} else {
			photos.add(photo);
			photoPosition = photos.size();

		}

		int firstVisiblePosition = gridView.getFirstVisiblePosition();
		int lastVisiblePosition = gridView.getLastVisiblePosition();
		
		if (photoPosition > firstVisiblePosition && photoPosition <= lastVisiblePosition + 1) {

			adapter.notifyDataSetChanged();
			
		}

		// The title and action mode update on every add, so the file count grows as the listing
		// arrives.
		setSelectedNumTV();
	}

	private ProgressDialog waitDialog = null;

	public void startWaitDialog() {

		waitDialog = ProgressDialog.show(getActivity(), "", "Please wait...", true);

	}

	/**
	 * Dismisses the dialog from startWaitDialog; the field is kept.
	 */
	public void stopWaitDialog() {
		if (waitDialog != null)
			waitDialog.dismiss();
	}

	public String getCurrentDir() {
		return currentDir;
	}

	/**
	 * Options-menu items act on currentSelectionPosition with no selection list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("app", "onOptionsItemSelected: " + item.getTitle());
		if (onMenuAction(currentSelectionPosition, item.getItemId(), null))
			return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * True between showPtpMozaik and releaseUsbConnection. It chooses between photos and rawFiles
	 * for counts and clicks, and between camera and folder menus.
	 */
	private boolean isPtpMode = false;
	UsbDevice usbDevice = null;
	MtpDevice mtpDevice = null;
	UsbDeviceConnection usbDeviceConnection = null;

	public void setBrowserViewID(int browserViewResID) {
		fragmentBrowserID = browserViewResID;

	}

	public void setSelfFragID(int selfResId) {
		fragmentSelfID = selfResId;

	}

	/**
	 * Cancels the loader and closes the MTP device while holding that object's monitor. After the
	 * connection is closed, the flags are reset so the next refresh lists a folder.
	 */
	public void releaseUsbConnection() {

		if (loadingTask != null) {
			loadingTask.cancel(true);

		}

		if (mtpDevice != null)
			synchronized (mtpDevice)
			{
				mtpDevice.close();
			}

		if (usbDeviceConnection != null) {

			usbDeviceConnection.close();
			usbDevice = null;
		}

		mtpDevice = null;
		isPtpMode = false;
	}

	/**
	 * Lists the camera: cancels the folder loader, clears both lists, turns PTP mode on, and
	 * starts LoadUsbImagesTask with the stored file-type filter.
	 */
	public void showPtpMozaik() {

		if (loadingTask != null) {
			loadingTask.cancel(true);

		}

		cleanUp();

		photos.clear();
		isPtpMode = true;

		// The column count depends on the current thumbnail size, so it is set again before the
		// new cells appear.
		adaptGridviewColNum();

		TextView noImage = (TextView) getActivity().findViewById(R.id.textView_noimage);
		noImage.setVisibility(View.INVISIBLE);
		getActivity().setProgressBarVisibility(true);
		getActivity().setProgress(0);
		completedImages = 0;

		// set filtering bools
		SharedPreferences settings = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
		boolean showraw = settings.getBoolean("folder.filter.showraw", true);
		boolean showjpg = settings.getBoolean("folder.filter.showjpg", true);
		boolean showpng = settings.getBoolean("folder.filter.showpng", true);
		boolean showmov = settings.getBoolean("folder.filter.showmov", true);
		boolean showfolders = settings.getBoolean("is_showfolders", true);
		
		// The same filter flags as for folders are packed into a RawVisionFilter for the camera
		// listing.
		RawVisionFilter filterForUsb = new RawVisionFilter();
		filterForUsb.setShowStatus(showraw, showjpg, showpng, showmov, showfolders);


		RawVisionFilter[] fil = { filterForUsb };

		loadingTask = new LoadUsbImagesTask();
		loadingTask.execute(fil);

	}

	int completedImages = 0;

	private final int ACTION_REQUEST_FEATHER = 6666;
	private final int ACTION_REQUEST_REFRESH = 6969;

	/**
	 * Lists a folder. It cancels any loader, closes the USB connection, clears the lists, lists
	 * and sorts the folder with the stored filter, and starts LoadImagesTask when anything is
	 * found.
	 */
	public void showMozaik(File file) {

		if (loadingTask != null) {
			loadingTask.cancel(true);

		}

		// releaseUsbConnection must run before listing, so the adapter leaves PTP mode and counts
		// rawFiles.
		releaseUsbConnection();
		cleanUp();

		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_MOZ, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentDir", currentDir);
		editor.putInt("position", gridView.getFirstVisiblePosition());
		// currentDir is replaced only after the old value was written to the editor.
		currentDir = file.getPath();

		// set filtering bools
		SharedPreferences prefs = getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0);
		boolean showraw = prefs.getBoolean("folder.filter.showraw", true);
		boolean showjpg = prefs.getBoolean("folder.filter.showjpg", true);
		boolean showpng = prefs.getBoolean("folder.filter.showpng", true);
		boolean showmov = prefs.getBoolean("folder.filter.showmov", true);
		boolean showfolders = prefs.getBoolean("is_showfolders", true);
		
		RawVisionFilter fil = new RawVisionFilter();
		fil.setShowStatus(showraw, showjpg, showpng, showmov, showfolders);

	
		// listFiles returns null when the path is not a readable folder; the empty branch below
		// treats null and zero entries alike.
		rawFiles = file.listFiles(fil);
		// Applies the stored sort code in place; photos are later published in this same order.
		FileComparator.compareByType(rawFiles, sorttype);

		adaptGridviewColNum();

		TextView noImage = (TextView) getActivity().findViewById(R.id.textView_noimage);
		// With no entries the adapter shows no cells and the "no image" label is shown.
		if (rawFiles == null || rawFiles.length == 0) {
			Log.d("app", "no list file returned");
			adapter.notifyDataSetChanged();
			noImage.setVisibility(View.VISIBLE);
			setSelectedNumTV();

		} else {

			noImage.setVisibility(View.INVISIBLE);
			Log.d("app", "list files =" + rawFiles.length + " files");
			completedImages = 0;
			getActivity().setProgressBarVisibility(true);
			// The array itself is passed, but the task reads the rawFiles field directly.
			loadingTask = new LoadImagesTask();
			loadingTask.execute(rawFiles);
			setSelectedNumTV();

		}

	}

	/**
	 * Matches the upper-cased suffix, so "a.rw2" gets the RW2 icon; any suffix not listed, such as
	 * ".TIF", gets the generic raw icon.
	 */
	public Bitmap getIconFromName(String name) {
		String upperName = name.toUpperCase();
		if (upperName.endsWith(".NEF"))
			return BMP_FILE_ICON_NEF;

		else if (upperName.endsWith(".CR2"))
			return BMP_FILE_ICON_CR2;

		else if (upperName.endsWith(".JPG"))
			return BMP_FILE_ICON_JPG;

		else if (upperName.endsWith(".JPEG"))
			return BMP_FILE_ICON_JPEG;

		else if (upperName.endsWith(".PNG"))
			return BMP_FILE_ICON_PNG;

		else if (upperName.endsWith(".PEF"))
			return BMP_FILE_ICON_PEF;

		else if (upperName.endsWith(".ORF"))
			return BMP_FILE_ICON_ORF;

		else if (upperName.endsWith(".SRW"))
			return BMP_FILE_ICON_SRW;

		else if (upperName.endsWith(".CRW"))
			return BMP_FILE_ICON_CRW;
		else if (upperName.endsWith(".RW2"))
			return BMP_FILE_ICON_RW2;
		else if (upperName.endsWith(".DNG"))
			return BMP_FILE_ICON_DNG;
		else if (upperName.endsWith(".MOV"))
			return BMP_FILE_ICON_MOV;
		else if (upperName.endsWith(".3FR"))
			return BMP_FILE_ICON_3FR;

		else
			return BMP_FILE_ICON_RAW;

	}

	/**
	 * Lists camera files in two phases. While isScanning is true, each listed file is published
	 * and added to the grid; after the listing ends, each thumbnail retrieved advances the window
	 * progress bar.
	 */
	@TargetApi(12)
	class LoadUsbImagesTask extends AsyncTask<RawVisionFilter, GridPhoto, Object> {
				
		boolean isScanning = true;

		/**
		 * Runs on the AsyncTask thread; MTPManager reports through the listener below.
		 */
		protected Integer doInBackground(final RawVisionFilter... fil) {
			completedImages = 0;
			mtpManager = MTPManager.getInstance(getActivity().getApplicationContext());
			mtpManager.clearRequests();
			isScanning = true;
			// A null publish reaches onProgressUpdate as a null array, which sets the camera name
			// as title before any file arrives.
			publishProgress(null);

			mtpManager.listUsbImages(listener, fil[0]);

			return null;

		}

		@Override
		public void onProgressUpdate(GridPhoto... photos) {

			if (isCancelled())
				return;

			// The null array from the first publish sets the title and host state, then returns.
			if (photos == null) {
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mtpManager.getDeviceName());
				mActivityFolderListener.onUSBCameraSet(mtpManager.getDeviceName());
				adapter.notifyDataSetChanged();
				return;
			}

			for (GridPhoto photo : photos) {

				if (isScanning) {
					addPhoto(photo);

				} else {

				if (getActivity() != null)
					try {
						
					// The window progress bar runs from 0 to 10000, so 5 of 20 thumbnails gives
					// 2500. Any exception, such as an empty list dividing by zero, ends the
					// update.
					getActivity().setProgress(completedImages * 10000 / FileMozaikFragment.this.photos.size());

						if (completedImages == FileMozaikFragment.this.photos.size())
							getActivity().setProgressBarVisibility(false);
						else
							getActivity().setProgressBarVisibility(true);	

					} catch (Exception e) {
						return;
					}
				
				}

				if (isCancelled())
					return;

				adapter.notifyDataSetChanged();
				setSelectedNumTV();
			}

		}

		/**
		 * Hides the progress bar, redraws, and frees loadingTask so goFullScreen no longer asks
		 * for a refresh.
		 */
		@Override
		protected void onPostExecute(Object objresult) {

			try {
				getActivity().setProgressBarVisibility(false);
			} catch (Exception e) {
			}
			adapter.notifyDataSetChanged();
			loadingTask = null;
			setSelectedNumTV();

		}

		/**
		 * Cancelling clears the progress bar and loadingTask the same way as completion, without a
		 * recount.
		 */
		@Override
		protected void onCancelled() {
			try {
				getActivity().setProgressBarVisibility(false);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}

			loadingTask = null;

		}

		/**
		 * MTPManager calls these methods during the listing and the thumbnail requests.
		 */
		MTPManager.MTPManagerListener listener = new MTPListenerAdapter() {

			@Override
			public void onUsbListingFinished() {
				// Ends the listing phase; later publishes count as thumbnails.
				isScanning = false;
				Log.d("app", "onUsbListingFinished scanning=" + isScanning);
				// once listed, request the thumbnails
				if (current_thumb_size != CacheSize.NOTHUMB) {
					// Thumbnails are requested only after the listing, for every listed photo,
					// unless no thumbnails are wanted.
					for (GridPhoto photo : photos) {

						mtpManager.getImage(photo, current_thumb_size, this);

					}
				}

			}

			// Each retrieved thumbnail raises the count that drives the progress bar.
			@Override
			public void onUsbImageRetrieved(GridPhoto photo) {
				Log.d("app", "onUsbImageRetrieved " + photo.filename + "scanning=" + isScanning);
				completedImages++;
				publishProgress(photo);

			}

			@Override
			public void onUsbFileAddedToList(GridPhoto photo) {

				Log.d("app", "onUsbFileAddedToList " + photo.filename + "scanning=" + isScanning);
				// listed on this thread, so the list is whole when onUsbListingFinished asks for the thumbnails
				if (!isCancelled()) photos.add(photo);
				publishProgress(photo);
			}

		};
	}

	/**
	 * The grid is laid out again after rotation, so the column count is worked out 100 ms later,
	 * when its new width is known.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			gridView.getViewTreeObserver();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					adaptGridviewColNum();
					
				}
			}, 100);
	}

	/**
	 * Columns are the grid width divided by the thumbnail edge: 1080/160 gives 6, and 1080/800
	 * gives 1. Before layout the width is 0, so the display width is used, or 480 if that is also
	 * 0. NOTHUMB's size of 0 gives one column.
	 */
	public void adaptGridviewColNum() {

		GridView mozaikView = (GridView) getActivity().findViewById(R.id.gridView_mozaik);
		int measuredWidth = mozaikView.getWidth();
		int measuredHeight = mozaikView.getHeight();

		if (measuredWidth == 0) {

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			measuredWidth = display.getWidth(); // deprecated
			if (measuredWidth == 0) {
				measuredWidth = 480;
			}
			measuredHeight = display.getHeight(); // deprecated

		}


		int imageSize = getIntFromCacheSize(current_thumb_size);

		if (imageSize == 0) {
			gridView.setNumColumns(1);
		} else
			gridView.setNumColumns(measuredWidth / imageSize);

	}



	/**
	 * Lists a folder's thumbnails. Placeholders are published first in rawFiles order, so photos
	 * keeps the same indexes. A thread pool then makes and caches each bitmap, fills the photo's
	 * name, path and XMP data, and publishes it again.
	 */
	class LoadImagesTask extends AsyncTask<File, GridPhoto, Object> {

		long startLoadingTime;
     
		@Override
		protected Object doInBackground(File... target) {
			startLoadingTime = System.currentTimeMillis();
			completedImages = 0;
			// One worker before API 14, eight otherwise.
			ExecutorService executor = Executors.newFixedThreadPool(android.os.Build.VERSION.SDK_INT < 14 ? 1 : 8);

			
			try {
				final int size = getIntFromCacheSize(current_thumb_size);
				// The loop both publishes each placeholder and queues its job; the placeholder's
				// publish is always posted before its own worker's, so photos gets it at index i.
				for (int i = 0; i < rawFiles.length; i++) {

					final File file = rawFiles[i];

					final GridPhoto p = new GridPhoto("Loading...", file.isDirectory());
					publishProgress(p);

					executor.execute(new Runnable() {

						@Override
						public void run() {

							// Checked before and after the slow bitmap work, so a cancelled
							// listing stops without publishing into the new one.
							if (isCancelled())
								return;

							if (!file.isDirectory()) {

								// A cache miss builds a bitmap of the current size and stores it
								// in the cache for getView to pick up; size 0 (NOTHUMB) does no
								// bitmap work.
								if (size > 0) {
									Bitmap loadCache = ImageCache.cache.getImageOrLoad(file.getPath(), current_thumb_size);
									if (loadCache == null) {

										Bitmap newImage = ImageTools.getImage(file, size, null);

										if (newImage != null) {

											ImageCache.cache.putImageAndSave(file.getPath(), newImage, current_thumb_size);

										} else {

											newImage = BMP_FILE_ICON_ERR;
										}
									}
								} else {
									getIconFromName(file.getName());
								}

							}

							if (isCancelled())
								return;

							// Shared by all workers and read by onProgressUpdate for the progress
							// fraction.
							completedImages++;

							p.filename = file.getName();
							p.filepath = file.getPath();

							// Rating, label and tags are filled in before the second publish, so
							// the redrawn cell shows its overlay.
							loadXMP(p);
							publishProgress(p);
						}
					});

				}

				// Waits up to three seconds per file, so 200 files wait at most 600 seconds. Any
				// exception, including an interruption by cancel(true), ends the listing quietly.
				executor.shutdown();
				executor.awaitTermination((long) rawFiles.length * 3, TimeUnit.SECONDS);

			} catch (Exception e) {
				
			}

			return null;
		}

		/**
		 * Reads the file's XMP sidecar with the Persister serializer into rating, category and
		 * tags. It skips PTP mode, paths under five characters, and files without a sidecar; a
		 * parse error leaves the photo as it was.
		 */
		private void loadXMP(final GridPhoto photo) {
			
			if (!isPtpMode) {

			String name = photo.filepath;
			
			if(name.length()<5)
				return;
			
			// The sidecar replaces the last three characters, so "/d/IMG.NEF" reads "/d/IMG.xmp".
			String tempXmpFilePath = name.substring(0, name.length() - 3) + "xmp";
			File tempXmpFile = new File(tempXmpFilePath);

			if (!tempXmpFile.exists())
				return;

			Serializer serializer = new Persister();

			try {

				Xmpmeta example = serializer.read(Xmpmeta.class, tempXmpFile);

				photo.rating = example.getRDF().getRating();
				photo.category = example.getRDF().getCategory();

				photo.isTags = false;

				ArrayList<String> tags = example.getRDF().getTags();

				if (tags != null && tags.size() != 0) {

					photo.tags = tags;
					photo.isTags = true;

				}

			} catch (Exception e) {

				e.printStackTrace();
			}

           }
			
		}

		/**
		 * Adds each published photo (placeholders only once), then sets the window progress bar.
		 */
		@Override
		public void onProgressUpdate(GridPhoto... photos) {

			if (isCancelled())
				return;

			for (GridPhoto photo : photos) {
				addPhoto(photo);
			}

			if (getActivity() != null)
				try {
					// For example, 30 of 120 files done gives 30*10000/120 = 2500 of 10000.
					getActivity().setProgress(completedImages * 10000 / rawFiles.length);
				} catch (Exception e) {

				}

		}

		/**
		 * Ends the listing: the progress bar is hidden, the grid is redrawn, and the field is
		 * freed for the next listing.
		 */
		@Override
		protected void onPostExecute(Object result) {

			Log.d("app", "onPostEute");
			try {
				getActivity().setProgressBarVisibility(false);
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			loadingTask = null;
		}

		@Override
		protected void onCancelled() {
			try {
				getActivity().setProgressBarVisibility(false);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}

			loadingTask = null;
		}
	}

	/**
	 * Empties both lists before any new listing and drops queued camera requests, so no result of
	 * the old listing lands in the new one.
	 */
	private void cleanUp() {

		rawFiles = null;
		photos.clear();
		if (mtpManager != null)
			mtpManager.clearRequests();
		System.gc();
	}

	/**
	 * Writes rating, label and tags to the file's sidecar, or deletes the sidecar when all three
	 * are empty. It runs on the background tasks and does nothing without a license.
	 */
	private void saveXMP(GridPhoto photo){
		
		if (!LicenseManager.hasTheRight())
			return;
		
		String name = photo.filename;
		String out = photo.filepath;
		// Same three-character swap as in loadXMP, so the reader and writer use one file.
		String tempXmpFilePath = out.substring(0, out.length() - 3) + "xmp";
		File tempXmpFile = new File(tempXmpFilePath);

		// no metadata left: remove the sidecar file
		if (photo.rating == 0 && photo.category == 0 && photo.tags.size() == 0) {
			// With no rating, no label and no tags there is nothing to keep, so an existing
			// sidecar is deleted.
			if (tempXmpFile.exists()) {

				tempXmpFile.delete();
			}

			return;
		}

		Log.d("app", "xmp file saved at: " + tempXmpFile.getPath());

		Serializer serializer = new Persister();

		try {

			// A new Xmpmeta is written each time, replacing the whole file with only these four
			// fields.
			Xmpmeta example = new Xmpmeta();
			example.getRDF().setFilename(name);
			example.getRDF().setRating(photo.rating);
			example.getRDF().setCategory(photo.category);
			example.getRDF().setTags(photo.tags);
			serializer.write(example, tempXmpFile);
		} catch (Exception e) {

			e.printStackTrace();
		}


	}

	/**
	 * Maps the sort code to its icon and pushes the icon, multi-select flag and thumbnail size to
	 * the host. A code outside 1 to 4 keeps the previous icon id.
	 */
	private void setImagebuttonSort() {

		switch (sorttype) {
		case 1:
			sorttypeDrawableId = R.drawable.ic_action_menu_ab_sortalphaup;
			break;
		case 2:
			sorttypeDrawableId = R.drawable.ic_action_menu_ab_sortalphadn;
			break;
		case 3:
			sorttypeDrawableId = R.drawable.ic_action_menu_sortdatedn;
			break;
		case 4:
			sorttypeDrawableId = R.drawable.ic_action_menu_sortdateup;
			break;
		}

		mActivityFolderListener.onSorttypeAction(sorttypeDrawableId);
		mActivityFolderListener.onSetIsMultipleSelection(isMultipleSelection);
		mActivityFolderListener.onSetThumbnailSize(current_thumb_size);
	}

	/**
	 * Returns the display's Surface rotation constant, not the Configuration orientation.
	 */
	@SuppressLint("NewApi")
	public int getScrOrientation() {
		return getActivity().getWindowManager().getDefaultDisplay().getRotation();
	}

	/**
	 * Extra key telling the viewer or details activity to reload its file list.
	 */
	private String BUNDLE_ASKFORREFRESH = "askforrefresh";

	private SwipeRefreshLayout swipeRefreshLayout;

	private final String AVIARY_API_KEY = "YOUR_AVIARY_API_KEY";
	private String aviarySessionID = null;

	/**
	 * Content ids for analytics events, one per action type.
	 */
	public final static String ID_ANS_EXTRACT = "0020";
	public final static String ID_ANS_DELETE = "0030";
	public final static String ID_ANS_PREFS = "0050";
	public final static String ID_ANS_SHAREW = "0040";
	public final static String ID_ANS_EDIT = "0060";
	public final static String ID_ANS_PURCH_CC = "1010";

	BroadcastReceiver mediaMountedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent in) {
			String action = in.getAction();
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				context.unregisterReceiver(this);
			}
		}
	};
	String aviaryOriginalPhotoPath = null;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment. The EyefiDialoger listener posts here so every UI change happens on that
	 * thread.
	 */
	final Handler actionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle b = msg.getData();
			int action = b.getInt("action");
			final String filepath = b.getString("filepath");
			boolean playSound = b.getBoolean("playSound");

			switch (action) {
			// The file is stored with no view opened; only the shutter sound plays when requested.
			case EyefiDialoger.EYES_CBK_ACTION_DONOTHING:

				if (playSound)
					soundPool.play(shutterSound, 0.5f, 0.5f, 0, 0, 1);

				break;

			// Server started or a file announced: the sticky "on" notification is posted and the
			// beam icon shown.
			case EyefiDialoger.EYES_CBK_ACTION_WIFION:

				ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", getString(R.string.notif_eyefi_on),
						R.drawable.button_eyefi, false, NOTIFICATION_EYEFI, getActivity().getClass(),
						null);
				imageViewBeam.setVisibility(View.VISIBLE);
				break;

			// Server stopped: the "off" notification replaces it and the beam icon is hidden.
			case EyefiDialoger.EYES_CBK_ACTION_WIFIOFF:
				ToolbarNotifier.toolbarNotify(getActivity(), "RawVision", getString(R.string.notif_eyefi_off),
						R.drawable.button_eyefi, true, NOTIFICATION_EYEFI, getActivity().getClass(), null);
				imageViewBeam.setVisibility(View.GONE);
				break;
			// Opens the new file in the viewer, with its folder from the text before the last '/',
			// so "/d/x/a.jpg" gives "/d/x". Position 0 and sort code 4 are passed, and a refresh
			// is requested.
			case EyefiDialoger.EYES_CBK_ACTION_FULLSCREEN:

				String folderFromPath = filepath.substring(0, filepath.lastIndexOf('/'));

				Intent viewerIntent = new Intent(getActivity(), PagedImagesViewer.class);
				Bundle bundle = new Bundle();
				bundle.putString("filename", filepath);
				bundle.putString("folder", folderFromPath);
				bundle.putInt("position", 0);
				bundle.putInt("sorttype", 4);
				bundle.putBoolean(BUNDLE_ASKFORREFRESH, true);
				viewerIntent.putExtras(bundle);

				startActivityForResult(viewerIntent, ACTION_REQUEST_REFRESH);

				if (playSound)
					soundPool.play(shutterSound, 0.5f, 0.5f, 0, 0, 1);

				break;

			// Same path split, but the details activity opens; it is started by the activity
			// rather than the fragment.
			case EyefiDialoger.EYES_CBK_ACTION_DETAILS:

				String detailsFolder = filepath.substring(0, filepath.lastIndexOf('/'));

				Intent single = new Intent(getActivity(), RawDetailsActivity.class);
				Bundle singleBundle = new Bundle();
				singleBundle.putString("filename", filepath);
				singleBundle.putString("folder", detailsFolder);
				singleBundle.putInt("filenumber", 0);
				singleBundle.putInt("sorttype", 4);
				singleBundle.putBoolean(BUNDLE_ASKFORREFRESH, true);
				single.putExtras(singleBundle);

				getActivity().startActivityForResult(single, ACTION_REQUEST_REFRESH);

				if (playSound)
					soundPool.play(shutterSound, 0.5f, 0.5f, 0, 0, 1);

				break;

			// Lists the folder of the received file in this grid.
			case EyefiDialoger.EYES_CBK_ACTION_MAIN:

				String folderToShow = filepath.substring(0, filepath.lastIndexOf('/'));
				showMozaik(new File(folderToShow));
				if (playSound)
					soundPool.play(shutterSound, 0.5f, 0.5f, 0, 0, 1);

				break;
			}

			// After every message the icon is the active beam while files are still in transfer,
			// otherwise the idle one.
			if (eyefi_incomingfiles > 0)
				imageViewBeam.setImageResource(R.drawable.beamon_mini);
			else
				imageViewBeam.setImageResource(R.drawable.beam_mini);

		}
	};
	/**
	 * Files announced by the server and not yet finished.
	 */
	private int eyefi_incomingfiles = 0;
	boolean isRotating = false;

	/**
	 * Thumbnail edge in pixels for a size. MINI shares 160 with SMALL, NOTHUMB is 0 (one column,
	 * no bitmaps), and RAW is -1.
	 */
	private int getIntFromCacheSize(CacheSize c) {

		switch (c) {
		case BIG:
			return 800;

		case LARGE:
			return THUMBNAIL_IMAGE_SIZE_LARGE;

		case MEDIUM:
			return THUMBNAIL_IMAGE_SIZE_MEDIUM;

		case NOTHUMB:
			return 0;

		case RAW:
			return -1;

		case MINI:
		case SMALL:
			return THUMBNAIL_IMAGE_SIZE;

		default:
			return THUMBNAIL_IMAGE_SIZE;

		}

	}

	/**
	 * Inverse of getIntFromCacheSize for stored values. 80 is the code onPause writes for MINI,
	 * and any unknown number gives SMALL.
	 */
	private CacheSize getCacheSizeFromInt(int c) {

		switch (c) {
		case THUMBNAIL_IMAGE_SIZE_LARGE:
			return CacheSize.LARGE;

		case THUMBNAIL_IMAGE_SIZE_MEDIUM:
			return CacheSize.MEDIUM;
		case 800:
			return CacheSize.BIG;

		case THUMBNAIL_IMAGE_SIZE:
			return CacheSize.SMALL;

		case 80:
			return CacheSize.MINI;

		case -1:
			return CacheSize.RAW;

		case 0:
			return CacheSize.NOTHUMB;

		default:
			return CacheSize.SMALL;

		}

	}
 
	private int sorttypeDrawableId = 0;

	/**
	 * Turns a content URI into a file path through MediaStore's DATA column; other schemes return
	 * the URI path as it is. Any query failure returns null, and the onResume branches then fall
	 * back to the saved folder.
	 */
	public String getRealPathFromURI(Uri contentUri) {

		if (contentUri.getScheme().startsWith("content")) {

			String[] projection = { MediaStore.Images.Media.DATA };
			String filename = null;
			try {

				Cursor cursor = getActivity().getContentResolver().query(contentUri, projection,
						null, null, null);

				// Reads only the first row.
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				filename = cursor.getString(column_index);
				cursor.close();
			} catch (Exception e) {

			}
			return filename;
		} else
			return contentUri.getPath();

	}

	/**
	 * Clears tags on every photo of the list passed as the first argument, then rewrites each
	 * sidecar. A photo with null tags ends the whole loop, so the photos after it keep their tags.
	 */
	class RmTagsOnImagesTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... p) {

			for (GridPhoto photo : (ArrayList<GridPhoto>) p[0]) {

				if (photo.tags == null)
					return null;

				photo.tags.clear();
				photo.isTags = false;
				saveXMP(photo);
				publishProgress(photo);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds the entered keywords to each photo of the selection, skipping exact duplicates, marks
	 * it as tagged, and rewrites its sidecar.
	 */
	class AddTagsOnImagesTask extends AsyncTask<Object, Object, Object> {

		private String[] _tags;

		public AddTagsOnImagesTask(String[] tags) {

			_tags = tags;

		}

		@Override
		protected Object doInBackground(Object... p) {

			for (GridPhoto photo : (ArrayList<GridPhoto>) p[0]) {

				// Duplicates are exact string matches, so "sky" and " sky" are both kept.
				for (String t : _tags)
					if (!photo.tags.contains(t))
						photo.tags.add(t);

				// Each publish only redraws the grid.
				photo.isTags = true;
				saveXMP(photo);
				publishProgress(photo);

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			adapter.notifyDataSetChanged();
		}
	}

	boolean rateOrLabel_isRate = true;

	/**
	 * Sets one category on every photo of the selection and saves each sidecar.
	 */
	class SetLabelOnImagesTask extends AsyncTask<Object, Object, Object> {

		private int _label;

		public SetLabelOnImagesTask(int category) {

			_label = category;

		}

		@Override
		protected Object doInBackground(Object... p) {

			for (GridPhoto photo : (ArrayList<GridPhoto>) p[0]) {

				photo.category = _label;
				saveXMP(photo);
				publishProgress(photo);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets one rating on every photo of the selection. It checks for cancellation before each
	 * file, so a newer choice can stop an older run.
	 */
	class SetRatingOnImagesTask extends AsyncTask<Object, Object, Object> {

		private int _rating;

		public SetRatingOnImagesTask(int rating) {

			_rating = rating;

		}

		@Override
		protected Object doInBackground(Object... p) {

			for (GridPhoto photo : (ArrayList<GridPhoto>) p[0]) {

				if (isCancelled()) {
					return null;
				}

				photo.rating = _rating;
				saveXMP(photo);
				publishProgress(photo);

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Contextual bar with a spinner: rating values when rateOrLabel_isRate is true, label choices
	 * otherwise. The menu item for the other kind switches between them.
	 */
	class RatingOrLabelActionModeCallback implements ActionMode.Callback {

		/**
		 * Selection captured when the mode starts; the spinner listeners apply ratings or labels
		 * to this list.
		 */
		ArrayList<GridPhoto> selectedPhotos;

		public void setSelection(ArrayList<GridPhoto> selection) {
			selectedPhotos = selection;

		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			MenuItem ratingItem = menu.findItem(R.id.item_action_rating);
			MenuItem labelItem = menu.findItem(R.id.item_action_label);

			LinearLayout linearLayout = new LinearLayout(getActivity());
			AdapterView.OnItemSelectedListener lst = null;

			Spinner spinner;

			// The rating spinner's first entry is a title, so position 4 gives rating 3.
			if (rateOrLabel_isRate) {

				ratingItem.setVisible(false);
				labelItem.setVisible(true);

				final ArrayList<GridPhoto> selection = selectedPhotos;

				if (android.os.Build.VERSION.SDK_INT < 11) {
					spinner = new Spinner(getActivity());
				} else {
					spinner = new Spinner(getActivity(), Spinner.MODE_DROPDOWN);
				}

				spinner.setAdapter((SpinnerAdapter) DialogTools.makeImageAndTextListAdapter(getActivity(), R.menu.menu_action_rating, null));
				linearLayout.addView(spinner);

				// A new choice cancels a rating run still in progress, then starts one for
				// position - 1.
				lst = new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

						// first entry is the title
						if (position == 0)
							return;

						if (LicenseManager.checkValidity(getActivity()))
							;
						else
							return;

						if (setRatingOnImagesTask != null)
							setRatingOnImagesTask.cancel(true);

						setRatingOnImagesTask = new SetRatingOnImagesTask(position - 1);
						setRatingOnImagesTask.execute(selection);

					}

					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing.
					}
				};

			} else {

				ratingItem.setVisible(true);
				labelItem.setVisible(false);

				final ArrayList<GridPhoto> selection = selectedPhotos;

				// Position 0 is the title, position 1 the "no label" entry (category 0), and
				// positions 2 to 10 give categories 1 to 9.
				final int iconPath[] = { R.drawable.categories, R.drawable.catno, R.drawable.cat1, R.drawable.cat2,
						R.drawable.cat3, R.drawable.cat4, R.drawable.cat5, R.drawable.cat6, R.drawable.cat7,
						R.drawable.cat8, R.drawable.cat9 };

				// Titles for positions 1 to 10 come from LabelsManager.getLabel(0) through
				// getLabel(9).
				final String[] labels = new String[11];

				labels[0] = getActivity().getString(R.string.menu_sp_label_title);
				for (int in = 1; in < 11; in++) {
					labels[in] = LabelsManager.getLabel(in - 1);
				}

				if (android.os.Build.VERSION.SDK_INT < 11) {
					spinner = new Spinner(getActivity());
				} else {
					spinner = new Spinner(getActivity(), Spinner.MODE_DROPDOWN);
				}

				spinner.setAdapter((SpinnerAdapter) DialogTools.makeImageAndTextListAdapter(getActivity(), iconPath, labels));

				linearLayout.addView(spinner);

				lst = new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

						// first entry is the title
						if (position == 0)
							return;

						if (LicenseManager.checkValidity(getActivity()))
							;
						else
							return;

						if (setLabelOnImagesTask != null)
							setLabelOnImagesTask.cancel(true);

						setLabelOnImagesTask = new SetLabelOnImagesTask(position - 1);
						setLabelOnImagesTask.execute(selection);

					}

					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing.
					}
				};

			}

			// The spinner is shown in the bar's custom view in place of a title.
			mode.setCustomView(linearLayout);

			// set the listener after layout so the initial selection is not reported
			final Spinner spin = spinner;
			final AdapterView.OnItemSelectedListener spinListener = lst;
			spinner.post(new Runnable() {
				public void run() {
					spin.setOnItemSelectedListener(spinListener);
				}
			});

			return true;
		}

		/**
		 * Both item ids are inflated; onPrepareActionMode shows only the one that switches to the
		 * other spinner.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.menu_action_ratinglabel, menu);

			return true;
		}

		/**
		 * Switching sets the flag and starts the mode again with the same selection, so
		 * onPrepareActionMode builds the other spinner.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			if (item.getItemId() == R.id.item_action_rating)
				rateOrLabel_isRate = true;
			else if (item.getItemId() == R.id.item_action_label)
				rateOrLabel_isRate = false;

			mRatingOrLabelActionModeCallback.setSelection(selectedPhotos);
			ratingOrLabelActionMode = ((AppCompatActivity) getActivity())
					.startSupportActionMode(mRatingOrLabelActionModeCallback);

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

	}

	/**
	 * Cast callback that only logs; castMessage uses its namespace to send.
	 */
	class RawvisionChannel extends DataCastConsumerImpl {

		@Override
		public void onMessageReceived(CastDevice device, String namespace, String message) {
			Log.d("app", "onMessageReceived: " + message);
		}

		@Override
		public void onMessageSendFailed(com.google.android.gms.common.api.Status status) {
			Log.d("app", "onMessageSendFailed: " + status);
		}

		public String getNamespace() {
			return "urn:x-cast:rawvision";
		}
	}

	RawvisionChannel channel = new RawvisionChannel();

	AddTagsOnImagesTask addTagsOnImagesTask = null;

	private RatingOrLabelActionModeCallback mRatingOrLabelActionModeCallback = new RatingOrLabelActionModeCallback();

	RmTagsOnImagesTask rmTagsOnImagesTask = null;

	SetLabelOnImagesTask setLabelOnImagesTask = null;

	SetRatingOnImagesTask setRatingOnImagesTask = null;

	/**
	 * Relists what is showing: the camera in PTP mode, otherwise currentDir.
	 */
	public void refresh() {
		if (isPtpMode)
			showPtpMozaik();
		else
			showMozaik(new File(currentDir));
	}

	/**
	 * Created in onActivityCreated; the handler plays shutterSound at half volume with no loop.
	 */
	SoundPool soundPool = null;
	AudioManager mgr = null;
	int streamVolume, shutterSound;

}
