/*
 * Shows an options dialog for turning a selection of raw photos into JPEG files, then runs the
 * conversion on an AsyncTask behind a progress dialog. showDialog finds the widgets, fills them
 * from the "extractor" shared preferences and wires this object as their listener. The start
 * button saves the settings, checks the license, copies the options into fields, creates the
 * destination folder and asks for confirmation before extractFiles starts the task. For each photo
 * the task either copies the preview stored in the raw file (saveThumbnail) or decodes the raw
 * image through ImageTools (exportJpegFromRaw), and both paths copy selected EXIF tags into the
 * output through getExifInterfaceFromMetada. When the task finishes or is cancelled it hands the
 * output paths to the listener.
 */
package com.calvifen.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.licensing.LicenseManager;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.OlympusCameraSettingsDirectory;
import com.drew.metadata.exif.SAMSUNGExifsDirectory;
import com.drew.metadata.exif.StartPanasonicExifsDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One object serves as listener for the buttons, the folder-name radio group, the three checkboxes
 * and the folder chooser; onCheckedChanged is overloaded by parameter types, one for the radio
 * group and one for the checkboxes.
 */
public class JPEGExtractor
		implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, FolderChooserCallback,
		CompoundButton.OnCheckedChangeListener
{
	/**
	 * Each extension is compared with the upper-cased file name, so matching ignores case; for
	 * example "img.cr2" becomes "IMG.CR2" and matches FILE_EXT_CR2.
	 */
	public static final String FILE_EXT_3FR = ".3FR";
	public static final String FILE_EXT_ARW = ".ARW";
	public static final String FILE_EXT_CR2 = ".CR2";
	public static final String FILE_EXT_DNG = ".DNG";
	public static final String FILE_EXT_JPEG = ".JPEG";
	public static final String FILE_EXT_JPG = ".JPG";
	public static final String FILE_EXT_NEF = ".NEF";
	public static final String FILE_EXT_ORF = ".ORF";
	public static final String FILE_EXT_PEF = ".PEF";
	public static final String FILE_EXT_PNG = ".PNG";
	public static final String FILE_EXT_RAF = ".RAF";
	public static final String FILE_EXT_RW2 = ".RW2";
	public static final String FILE_EXT_SRW = ".SRW";
	public static final String FILE_EXT_X3F = ".X3F";
	
	/**
	 * Keys inside the private preferences file named by PREFS_EXTRACT; savePrefs and loadPrefs
	 * must use the same key for each widget or a saved setting is not restored.
	 */
	private static final String PREFS_CUSTFNAME = "xtr:customfname";
	
	private static final String PREFS_EXTRACT = "extractor";
	
	private static final String PREFS_FOLDERNAME_ISCURRENT = "xtr:iscurrentfolder";
	
	private static final String PREFS_FOLDERNAME_ISCUSTOM = "xtr:customfoldername";
	
	private static final String PREFS_FOLDERNAME_ISDATE = "xtr:isdate";
	
	private static final String PREFS_ISAUTOROTATE = "imp:isautorotate";
	
	private static final String PREFS_ISNAMESCHEMELONG = "xtr:isnameschemelong";
	
	private static final String PREFS_ISNAMESCHEMESHORT = "xtr:isnameschemeshort";
	
	private static final String PREFS_ISNOPROCESSING = "xtr:isnoprocessing";
	
	private static final String PREFS_ISOPENWITH = "xtr:isopenwith";
	
	private static final String PREFS_ISRESIZE = "xtr:isresize";
	
	private static final String PREFS_RESIZESIZE = "xtr:resizesize";
	
	private static final String PREFS_ROOTFOLDER = "xtr:rootfolder";
	
	/**
	 * Static, so every instance and its task use the context passed to the most recent constructor
	 * call.
	 */
	private static Context mContext;
	
	/**
	 * Written by receiver while ImageTools.getImage decodes a file, then read by exportJpegFromRaw
	 * to build the output EXIF; shared by all instances.
	 */
	static Metadata metadata;
	
	static ImageTools.MetadataReceiver receiver = new ImageTools.MetadataReceiver()
	{
		@Override
		public void setMetadata(Metadata data)
		{
			metadata = data;
		}
		
	};
	
	private ArrayList<GridPhoto> selectedPhotos = null;
	
	Dialog dialog = null;
	
	private Button but_folderChange = null;
	
	private Button but_startExtract = null;
	
	private TextView destRootFolder = null;
	
	private RadioGroup groupFolderName = null;
	
	private RadioButton radioCurrent = null;
	
	private RadioButton radioDate = null;
	
	private RadioButton radioCustom = null;
	
	private EditText editFolderName = null;
	
	private EditText editResizeSize = null;
	
	private CheckBox cbResize = null;
	
	private CheckBox cbNoProcessing = null;
	
	private CheckBox cbIsOpenwith = null;
	
	private RadioButton radioSchemeShort = null;
	
	private RadioButton radioSchemeLong = null;
	
	private RelativeLayout resizeLayout = null;
	
	private String dateName = null;
	
	private String folderName = null;
	
	/**
	 * Set on the UI thread by onClick before the task starts; the task builds every output path
	 * from it.
	 */
	File extractFolder = null;
	
	/**
	 * Size argument passed to ImageTools.getImage; stays 0 unless resizing is checked and the
	 * field holds a non-negative integer.
	 */
	int maxsize = 0;
	
	/**
	 * When true, each file takes the saveThumbnail path instead of exportJpegFromRaw.
	 */
	boolean noprocessing = false;
	
	private boolean doOpenwith = false;
	
	private JPEGExtractorListener listener;
	
	ProgressDialog progressDialog;
	
	public JPEGExtractor(Context ctx, ArrayList<GridPhoto> photos, JPEGExtractorListener listener)
	{
		super();
		
		JPEGExtractor.mContext = ctx;
		
		selectedPhotos = photos;
		this.listener = listener;
		
		// Made once here so extractFiles and the task's callbacks all drive the same progress
		// dialog.
		progressDialog = new ProgressDialog(mContext);
		
	}
	
	private void savePrefs()
	{
		// commit writes synchronously; this runs both when the start button is pressed and
		// whenever the dialog is dismissed.
		SharedPreferences.Editor appPrefs = mContext.getSharedPreferences(PREFS_EXTRACT, Context.MODE_PRIVATE).edit();
		
		appPrefs.putString(PREFS_ROOTFOLDER, destRootFolder.getText().toString());
		appPrefs.putString(PREFS_CUSTFNAME, editFolderName.getText().toString());
		
		appPrefs.putBoolean(PREFS_ISNOPROCESSING, cbNoProcessing.isChecked());
		appPrefs.putBoolean(PREFS_ISRESIZE, cbResize.isChecked());
		appPrefs.putString(PREFS_RESIZESIZE, editResizeSize.getText().toString());
		
		appPrefs.putBoolean(PREFS_FOLDERNAME_ISCURRENT, radioCurrent.isChecked());
		appPrefs.putBoolean(PREFS_FOLDERNAME_ISCUSTOM, radioCustom.isChecked());
		appPrefs.putBoolean(PREFS_FOLDERNAME_ISDATE, radioDate.isChecked());
		appPrefs.putBoolean(PREFS_ISNAMESCHEMELONG, radioSchemeLong.isChecked());
		appPrefs.putBoolean(PREFS_ISNAMESCHEMESHORT, radioSchemeShort.isChecked());
		appPrefs.putBoolean(PREFS_ISOPENWITH, cbIsOpenwith.isChecked());
		
		appPrefs.commit();
	}
	
	/**
	 * Must run after showDialog has looked up the widgets, since every line here writes to one of
	 * them.
	 */
	private void loadPrefs()
	{
		SharedPreferences appPrefs = mContext.getSharedPreferences(PREFS_EXTRACT, Context.MODE_PRIVATE);
		
		// Defaults when nothing is saved: root "/", custom name "Exports", nothing checked for
		// processing, resize or open-with, current folder selected and the long naming scheme.
		destRootFolder.setText(appPrefs.getString(PREFS_ROOTFOLDER, "/"));
		editFolderName.setText(appPrefs.getString(PREFS_CUSTFNAME, "Exports"));
		editFolderName.setEnabled(appPrefs.getBoolean(PREFS_FOLDERNAME_ISCUSTOM, false));
		radioCustom.setChecked(editFolderName.isEnabled());
		radioDate.setChecked(!editFolderName.isEnabled());
		// Checking a button in a RadioGroup unchecks the others, so of these three calls the last
		// one passed true decides the selection; savePrefs stores at most one of them as true.
		radioCurrent.setChecked(appPrefs.getBoolean(PREFS_FOLDERNAME_ISCURRENT, true));
		radioCustom.setChecked(appPrefs.getBoolean(PREFS_FOLDERNAME_ISCUSTOM, false));
		radioDate.setChecked(appPrefs.getBoolean(PREFS_FOLDERNAME_ISDATE, false));
		
		cbNoProcessing.setChecked(appPrefs.getBoolean(PREFS_ISNOPROCESSING, false));
		cbResize.setChecked(appPrefs.getBoolean(PREFS_ISRESIZE, false));
		cbIsOpenwith.setChecked(appPrefs.getBoolean(PREFS_ISOPENWITH, false));
		
		// With no saved value the default is null, which leaves the size field empty.
		editResizeSize.setText(appPrefs.getString(PREFS_RESIZESIZE, null));
		editResizeSize.setEnabled(appPrefs.getBoolean(PREFS_ISRESIZE, false));
		radioSchemeLong.setChecked(appPrefs.getBoolean(PREFS_ISNAMESCHEMELONG, true));
		radioSchemeShort.setChecked(appPrefs.getBoolean(PREFS_ISNAMESCHEMESHORT, false));
		
	}
	
	public void showDialog()
	{
		// Each call builds a new Dialog and fresh widget references, replacing those of any
		// earlier call.
		dialog = new Dialog(mContext);
		
		dialog.setContentView(R.layout.jpegextractor_dialog);
		dialog.setTitle(R.string.title_dialog_title);
		
		dialog.show();
		
		// Saving on dismiss keeps the settings whether the dialog is closed by the start button or
		// any other way.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				savePrefs();
				
			}
		});
		
		destRootFolder = ((TextView) dialog.findViewById(R.id.textView_destrootfolder));
		
		but_folderChange = ((Button) dialog.findViewById(R.id.button_change_destfolder));
		but_folderChange.setOnClickListener(this);
		
		but_startExtract = ((Button) dialog.findViewById(R.id.button_start));
		but_startExtract.setOnClickListener(this);
		
		groupFolderName = ((RadioGroup) dialog.findViewById(R.id.radioGroup_destfoldername));
		groupFolderName.setOnCheckedChangeListener(this);
		
		radioDate = ((RadioButton) dialog.findViewById(R.id.radio0));
		radioCustom = ((RadioButton) dialog.findViewById(R.id.radio1));
		radioCurrent = ((RadioButton) dialog.findViewById(R.id.radio2));
		
		editFolderName = ((EditText) dialog.findViewById(R.id.editText_foldername_custom));
		
		radioSchemeLong = ((RadioButton) dialog.findViewById(R.id.radio_schemelong));
		radioSchemeShort = ((RadioButton) dialog.findViewById(R.id.radio_schemeshort));
		
		editResizeSize = ((EditText) dialog.findViewById(R.id.editText_resize_size));
		
		resizeLayout = ((RelativeLayout) dialog.findViewById(R.id.relativeLayout_xtract_resize));
		
		cbResize = ((CheckBox) dialog.findViewById(R.id.checkBox_resize_files));
		cbResize.setOnCheckedChangeListener(this);
		
		cbNoProcessing = ((CheckBox) dialog.findViewById(R.id.checkBox_extract_noprocessing));
		cbNoProcessing.setOnCheckedChangeListener(this);
		
		cbIsOpenwith = ((CheckBox) dialog.findViewById(R.id.checkBox_openwith));
		cbIsOpenwith.setOnCheckedChangeListener(this);
		
		// Order matters: the widgets must be found before loadPrefs fills them, and setDateName
		// writes into radioDate.
		loadPrefs();
		setDateName();
		
		// Keeps the soft keyboard hidden when the dialog opens, although it has text fields.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_change_destfolder)
		{
			// The chooser reports back through onFolderSelected, which updates the root-folder
			// text.
			new FolderChooser(mContext, this);
			
		}
		else if (v.getId() == R.id.button_start)
		{
			// Settings are saved before the license check, so they persist even when the check
			// stops the extraction and the dialog stays open.
			savePrefs();
			
			if (!LicenseManager.checkValidity(mContext))
				return;
			
			noprocessing = cbNoProcessing.isChecked();
			
			maxsize = 0;
			
			doOpenwith = cbIsOpenwith.isChecked();
			
			// try to read size value from gui
			if (cbResize.isChecked())
			{
				// Parsed only when resizing is checked; for example "1600" gives 1600, "-5" is
				// clamped to 0 by the finally block, and "abc" throws and leaves 0.
				String strsize = editResizeSize.getText().toString();
				if (strsize != null)
				{
					
					try
					{
						maxsize = Integer.parseInt(strsize);
					}
					catch (Exception e)
					{
						// an unreadable size keeps the default of 0
					}
					finally
					{
						if (maxsize < 0)
							maxsize = 0;
					}
				}
			}
			
			// For root "/sdcard" and custom name "Exports" this gives /sdcard/Exports; with the
			// date option the name built by setDateName is used.
			String folderPath = destRootFolder.getText().toString() + "/";
			
			// if new folder with current date as name
			if (radioDate.isChecked())
			{
				extractFolder = new File(folderPath + dateName);
			}
			
			// if new folder with custom name
			else if (radioCustom.isChecked())
			{
				extractFolder = new File(folderPath + editFolderName.getText().toString());
			}
			
			// if folder where file is currently stored
			else if (radioCurrent.isChecked())
			{
				// The current-folder option uses the parent folder of the first selected photo for
				// every output, wherever the other photos are stored.
				extractFolder = new File(selectedPhotos.get(0).filepath).getParentFile();
			}
			
			// mkdirs also creates missing parent folders and does nothing if the folder already
			// exists.
			extractFolder.mkdirs();
			
			// Dismissing fires the dismiss listener, so the settings are saved a second time.
			dialog.dismiss();
			
			confirm(selectedPhotos);
		}
		
	}
	
	@Override
	public void onFolderSelected(String folderName)
	{
		destRootFolder.setText(folderName);
	}
	
	/**
	 * Build date name as year-month-day-HOURhMINUTEm
	 */
	private void setDateName()
	{
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from zero, hence the +1. Fields are not zero-padded, so minute 5
		// appears as "5m".
		dateName = "" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + (cal.get(Calendar.DATE))
				+ "-" + cal.get(Calendar.HOUR_OF_DAY) + "h" + cal.get(Calendar.MINUTE) + "m";
		// The date name is built once, when the dialog opens, and shown next to the radio label;
		// it is not refreshed if the dialog stays open across a minute change.
		radioDate.setText(mContext.getString(R.string.radio_currentdate) + " " + dateName);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Only the custom option (radio1) enables the folder-name field; the date and
		// current-folder options both disable it.
		if (checkedId == R.id.radio0)
		{
			editFolderName.setEnabled(false);
		}
		else if (checkedId == R.id.radio1)
		{
			editFolderName.setEnabled(true);
		}
		else if (checkedId == R.id.radio2)
		{
			editFolderName.setEnabled(false);
		}
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView.getId() == R.id.checkBox_resize_files)
		{
			editResizeSize.setEnabled(isChecked);
		}
		else if (buttonView.getId() == R.id.checkBox_extract_noprocessing)
		{
			// The no-processing copy ignores the size, so both resize controls are disabled while
			// it is checked.
			if (isChecked)
			{
				cbResize.setEnabled(false);
				editResizeSize.setEnabled(false);
			}
			else
			{
				// When the box is unchecked, the resize checkbox is re-enabled and the size field
				// follows that checkbox's own state.
				cbResize.setEnabled(!isChecked);
				editResizeSize.setEnabled(cbResize.isChecked());
			}
		}
		
	}
	
	/**
	 * Not cancelable, so only Yes or No can close it; No cancels and nothing is extracted.
	 */
	private void confirm(final ArrayList<GridPhoto> itemsSelected)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Are you sure you want to extract JPEG from " + itemsSelected.size() + " files ?")
				.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						// The only place extraction starts, and only after the options dialog has
						// been dismissed.
						extractFiles(itemsSelected);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void extractFiles(ArrayList<GridPhoto> selectedPhotos)
	{
		int size = selectedPhotos.size();
		
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("extracting JPEG...");
		progressDialog.setCancelable(false);
		// Not cancelable, so the user cannot close it while the task runs; the task's
		// onPostExecute or onCancelled dismisses it.
		progressDialog.show();
		
		Object[] objphotos = selectedPhotos.toArray();
		Object[] params = new Object[1];
		// The whole list travels as one parameter; doInBackground casts params[0] back to the
		// list.
		params[0] = selectedPhotos;
		
		new JPEGExtractTask().execute(params);
		
	}
	
	/**
	 * Writes the JPEG preview embedded in a raw file to dstFilePath. The directory it reads and
	 * how it decodes the data depend on the extension. It returns false when metadata can't be
	 * read, memory runs out, no preview data is found, the compression is neither 6 nor 1, or the
	 * file can't be written.
	 */
	static public boolean saveThumbnail(File file, String dstFilePath)
	{
		// Stays 0 for an extension that matches no branch below; data also stays null there, so
		// such files (JPG, PNG, X3F and others) return false.
		int compression = 0;
		byte[] data = null;
		Metadata metadata;
		
		String fileName = file.getName();
		fileName = fileName.toUpperCase();
		
		try
		{
			if (fileName.endsWith(FILE_EXT_ORF))
			{
				// ORF files are read with the second argument false, every other file with true.
				metadata = ImageMetadataReader.readMetadata(file, false);
			}
			else
			{
				metadata = ImageMetadataReader.readMetadata(file, true);
			}
			
		}
		catch (ImageProcessingException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (OutOfMemoryError e)
		{
			return false;
		}
		
		// TIFF compression values: 6 = JPEG, 1 = uncompressed
		if (fileName.endsWith(FILE_EXT_NEF) || fileName.endsWith(FILE_EXT_PEF) || fileName.endsWith(FILE_EXT_RAF)
				|| fileName.endsWith(FILE_EXT_3FR))
		{
			// NEF, PEF, RAF and 3FR read the preview from the thumbnail directory and fall back to
			// IFD0's data only when the thumbnail directory has none; the compression value always
			// comes from the thumbnail directory.
			ExifThumbnailDirectory ethumb = metadata.getDirectory(ExifThumbnailDirectory.class);
			ExifIFD0Directory eifd0 = metadata.getDirectory(ExifIFD0Directory.class);
			// Without a thumbnail directory there is no compression value to read.
			if (ethumb == null)
				return false;
			data = ethumb.getThumbnailData();
			if (data == null)
			{
				data = eifd0.getThumbnailData();
			}
			try
			{
				// A missing or unreadable compression tag becomes 0, which makes the method return
				// false below even when data was found.
				compression = ethumb.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_COMPRESSION);
			}
			catch (MetadataException e)
			{
				e.printStackTrace();
				compression = 0;
			}
		}
		else if (fileName.endsWith(FILE_EXT_CR2) || fileName.endsWith(FILE_EXT_ARW))
		{
			ExifIFD0Directory eifd0 = metadata.getDirectory(ExifIFD0Directory.class);
			data = eifd0.getThumbnailData();
			try
			{
				// CR2 and ARW take both data and compression from IFD0, looked up with the
				// thumbnail compression tag id.
				compression = eifd0.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_COMPRESSION);
			}
			catch (MetadataException e)
			{
				e.printStackTrace();
				compression = 0;
			}
		}
		else if (fileName.endsWith(FILE_EXT_SRW))
		{
			ExifSubIFDDirectory eexif = metadata.getDirectory(ExifSubIFDDirectory.class);
			data = eexif.getThumbnailData();
			// SRW, RW2 and ORF previews are assumed to be JPEG, so compression is set to 6 without
			// reading a tag.
			compression = 6;
		}
		else if (fileName.endsWith(FILE_EXT_RW2))
		{
			StartPanasonicExifsDirectory ethumb = metadata.getDirectory(StartPanasonicExifsDirectory.class);
			data = ethumb.getThumbnailData();
			compression = 6;
		}
		else if (fileName.endsWith(FILE_EXT_ORF))
		{
			OlympusCameraSettingsDirectory eorf = metadata.getDirectory(OlympusCameraSettingsDirectory.class);
			data = eorf.getThumbnailData();
			compression = 6;
		}
		else if (fileName.endsWith(FILE_EXT_DNG))
		{
			ExifIFD0Directory ethumb = metadata.getDirectory(ExifIFD0Directory.class);
			// Only DNG files whose make starts with "Leica Camera" read IFD0 and its compression
			// tag; every other DNG reads the sub-IFD preview as JPEG.
			if ((ethumb != null) && (ethumb.getString(ExifIFD0Directory.TAG_MAKE).startsWith("Leica Camera")))
			{
				data = ethumb.getThumbnailData();
				try
				{
					compression = ethumb.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_COMPRESSION);
				}
				catch (MetadataException e)
				{
					e.printStackTrace();
					// Unlike the other branches, an unreadable compression tag here defaults to 1,
					// so the data is decoded as raw RGB.
					compression = 1;
				}
			}
			else
			{
				ExifSubIFDDirectory eexif = metadata.getDirectory(ExifSubIFDDirectory.class);
				data = eexif.getThumbnailData();
				compression = 6;
			}
		}
		
		if (data == null)
			return false;
		
		if (compression == 6)
		{
			File ofile = new File(dstFilePath);
			try
			{
				// The preview bytes are already JPEG, so they are written unchanged; writeExif
				// then rewrites the same file with the tags built from metadata.
				BufferedOutputStream ofstream = new BufferedOutputStream(new FileOutputStream(ofile));
				ofstream.write(data);
				ofstream.close();
				
				ExifInterface ef = getExifInterfaceFromMetada(metadata, true);
				
				// Orientation is copied here (true), since the preview bytes are written without
				// rotation.
				if (ef.getAllTags().size() > 0)
				{
					try
					{
						ef.writeExif(dstFilePath);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (Exception e)
			{
				// Any other exception is printed and the method still returns true, because the
				// JPEG bytes have already been written.
				e.printStackTrace();
			}
			
			return true;
		}
		else if (compression == 1)
		{
			ExifIFD0Directory eifd0 = metadata.getDirectory(ExifIFD0Directory.class);
			
			try
			{
				// Uncompressed previews are turned into a Bitmap from the raw RGB data, then saved
				// as JPEG at quality 100.
				Bitmap bitmap = eifd0.createImageFromRawRgb(data);
				FileOutputStream ofstream = new FileOutputStream(dstFilePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ofstream);
				ofstream.close();
				
				ExifInterface ef = getExifInterfaceFromMetada(metadata, true);
				
				try
				{
					// Writes the bitmap to the same path a second time, now with the EXIF tags; a
					// failure here returns false and skips recycle.
					ef.writeExif(bitmap, dstFilePath, 100);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
				
				bitmap.recycle();
				
			}
			catch (MetadataException e)
			{
				// A MetadataException is printed and the method continues to return true.
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Decodes the raw file through ImageTools, using size as its size argument. After a failed
	 * first attempt it tries once more following System.gc(). It returns false when neither
	 * attempt decodes the file or the JPEG can't be written.
	 */
	static public boolean exportJpegFromRaw(String srcFilePath, String dstFilePath, int size)
	{
		File file = new File(srcFilePath);
		
		// receiver stores the decoded file's metadata in the static field, which the EXIF step
		// below reads.
		Bitmap bmp = ImageTools.getImage(file, size, receiver);
		
		if (bmp == null)
		{
			// The retry after System.gc() gives a decode that failed for lack of memory a second
			// chance; its result decides the return value.
			System.gc();
			bmp = ImageTools.getImage(file, size, receiver);
		}
		
		if (bmp != null)
		{
			// Passing false leaves orientation out of the tags, unlike saveThumbnail.
			ExifInterface ef = getExifInterfaceFromMetada(metadata, false);
			try
			{
				// writeExif both saves the bitmap as JPEG at quality 100 and adds the tags, so no
				// separate compress call is needed.
				ef.writeExif(bmp, dstFilePath, 100);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			
			bmp.recycle();
		}
		
		// false when neither attempt could decode the file
		return bmp != null;
	}
	
	/**
	 * Copies a fixed set of tags from the read metadata into a new ExifInterface; a tag is set
	 * only when its source value exists, and the software tag is added whenever metadata is not
	 * null.
	 */
	private static ExifInterface getExifInterfaceFromMetada(Metadata metadata, boolean handleOrientation)
	{
		ExifInterface ef = new ExifInterface();
		
		// With no metadata the result holds no tags, so saveThumbnail's size check skips the EXIF
		// rewrite.
		if (metadata == null)
			return ef;
		
		Log.d("app", " ---------------------------------getExifsFromMetada = ");
		
		// Exposure time
		// f number
		// ISO speed rating
		// Focal length
		// Copyright
		
		Directory exifdir;
		
		String filename = metadata.filename.toUpperCase();
		
		// Samsung SRW files read the exposure values from their own Samsung directory, looked up
		// with the standard sub-IFD tag ids.
		if (filename.endsWith(FILE_EXT_SRW))
		{
			exifdir = metadata.getDirectory(SAMSUNGExifsDirectory.class);
		}
		else
		{
			exifdir = metadata.getDirectory(ExifSubIFDDirectory.class);
		}
		
		if (exifdir != null)
		{
			// Each rational is carried across as numerator and denominator; for example an
			// exposure of 1/250 stays 1/250.
			Rational expTR = exifdir.getRational(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
			if (expTR != null)
			{
				it.sephiroth.android.library.exif2.Rational expT = drewToSephRational(expTR);
				ef.setTag(ef.buildTag(ExifInterface.TAG_EXPOSURE_TIME, expT));
			}
			
			Rational focTR = exifdir.getRational(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
			if (focTR != null)
			{
				it.sephiroth.android.library.exif2.Rational focT = drewToSephRational(focTR);
				ef.setTag(ef.buildTag(ExifInterface.TAG_FOCAL_LENGTH, focT));
			}
			
			String isoStr = exifdir.getString(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
			if (isoStr != null)
			{
				isoStr = isoStr.trim();
				// ISO is an unsigned short, so values above 32767 are kept; a value that isn't a
				// single integer (several values) is left out. For flash, white balance and
				// orientation, a value that isn't a plain integer in short range throws
				// NumberFormatException out of this method.
				try
				{
					ef.setTag(ef.buildTag(ExifInterface.TAG_ISO_SPEED_RATINGS, Integer.valueOf(Integer.parseInt(isoStr))));
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
			
			Rational fnTR = exifdir.getRational(ExifSubIFDDirectory.TAG_FNUMBER);
			if (fnTR != null)
			{
				it.sephiroth.android.library.exif2.Rational fnT = drewToSephRational(fnTR);
				ef.setTag(ef.buildTag(ExifInterface.TAG_F_NUMBER, fnT));
			}
			
			String flash = exifdir.getString(ExifSubIFDDirectory.TAG_FLASH);
			if (flash != null)
			{
				flash = flash.trim();
				// Flash and white balance are stored as shorts after trimming, as is orientation
				// further down.
				ef.setTag(ef.buildTag(ExifInterface.TAG_FLASH, Short.valueOf(Short.parseShort(flash))));
			}
			
			String wb = exifdir.getString(ExifSubIFDDirectory.TAG_WHITE_BALANCE);
			if (wb != null)
			{
				wb = wb.trim();
				ef.setTag(ef.buildTag(ExifInterface.TAG_WHITE_BALANCE, Short.valueOf(Short.parseShort(wb))));
			}
			
		}
		
		Directory exif0dir = metadata.getDirectory(ExifIFD0Directory.class);
		if (exif0dir != null)
		{
			
			String datetime = exif0dir.getString(ExifIFD0Directory.TAG_DATETIME);
			
			if (datetime != null)
			{
				ef.setTag(ef.buildTag(ExifInterface.TAG_DATE_TIME, datetime.trim()));
			}
			
			String usercomment = exif0dir.getString(ExifIFD0Directory.TAG_COPYRIGHT);
			
			if (usercomment != null)
			{
				ef.setTag(ef.buildTag(ExifInterface.TAG_COPYRIGHT, usercomment.trim()));
			}
			else
			{
				IptcDirectory iptcdir = metadata.getDirectory(IptcDirectory.class);
				
				if (iptcdir != null)
				{
					usercomment = iptcdir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
					if (usercomment != null)
					{
						ef.setTag(ef.buildTag(ExifInterface.TAG_COPYRIGHT, usercomment.trim()));
					}
				}
			}
			
			String make = exif0dir.getString(ExifIFD0Directory.TAG_MAKE);
			
			if (make != null)
			{
				ef.setTag(ef.buildTag(ExifInterface.TAG_MAKE, make.trim()));
			}
			
			String model = exif0dir.getString(ExifIFD0Directory.TAG_MODEL);
			if (model != null)
			{
				ef.setTag(ef.buildTag(ExifInterface.TAG_MODEL, model.trim()));
			}
			
			if (handleOrientation)
			{
				String orientation = exif0dir.getString(ExifIFD0Directory.TAG_ORIENTATION);
				if (orientation != null)
				{
					ef.setTag(ef.buildTag(ExifInterface.TAG_ORIENTATION, Short.valueOf(Short.parseShort(orientation))));
				}
			}
			
		}
		
		// Set last and unconditionally, so the software tag is present even when no other tag was
		// found.
		ef.setTag(ef.buildTag(ExifInterface.TAG_SOFTWARE, "RawVision for Android"));
		
		return ef;
	}
	
	private static it.sephiroth.android.library.exif2.Rational drewToSephRational(Rational drewrational)
	{
		// Numerator and denominator are copied as they are, without reducing; 10/20 stays 10/20.
		it.sephiroth.android.library.exif2.Rational sephrational = new it.sephiroth.android.library.exif2.Rational(
				drewrational.getNumerator(), drewrational.getDenominator());
		
		return sephrational;
	}
	
	/**
	 * Inner class, so it reads the outer object's fields, radioSchemeLong, mContext and listener;
	 * progress, total and error are also read by onProgressUpdate on the UI thread.
	 */
	class JPEGExtractTask extends AsyncTask<Object, Object, Object>
	{
		int progress = 0;
		int total = 0;
		String error = null;
		
		String[] outFiles = null;
		
		@Override
		protected Object doInBackground(Object... params)
		{
			ArrayList<GridPhoto> thPhotos = (ArrayList<GridPhoto>) params[0];
			
			this.total = thPhotos.size();
			// One slot per photo, in list order; progress indexes it and advances only after a
			// file is done.
			this.outFiles = new String[total];
			
			for (GridPhoto photo : thPhotos)
			{
				// Published twice per file, before and after the work, so the bar and any pending
				// error update at both points.
				publishProgress(photo.getFilename());
				
				String outpath = "";
				
				if (radioSchemeLong.isChecked())
				{
					// Long scheme keeps the raw extension: IMG_1.CR2 becomes IMG_1.CR2.jpg; the
					// short scheme cuts at the last dot and gives IMG_1.jpg.
					outpath = extractFolder.getPath() + "/" + photo.getFilename() + ".jpg";
				}
				else
				{
					int pointIndex = photo.getFilename().lastIndexOf('.');
					
					outpath = extractFolder.getPath() + "/" + photo.getFilename().substring(0, pointIndex) + ".jpg";
				}
				
				// The path is recorded even when extraction fails, so the listener may receive
				// paths of files that were never written.
				this.outFiles[progress] = outpath;
				
				if (noprocessing)
				{
					if (!saveThumbnail(new File(photo.filepath), outpath))
					{
						// Only one message is kept; a later failure overwrites it if it has not
						// been shown yet.
						error = mContext.getString(R.string.err_file_notextracted) + "\n" + photo.filename;
					}
				}
				else
				{
					if (!exportJpegFromRaw(photo.filepath, outpath, maxsize))
					{
						error = mContext.getString(R.string.err_file_notextracted) + "\n" + photo.filename;
					}
				}
				
				try
				{
					// Each output path is handed to SingleMediaScanner after extraction, including
					// the path of a file that failed.
					new SingleMediaScanner(mContext, new File(outpath));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Shown by the progress update below, on the UI thread; a toast can't be made
					// on this worker thread.
					error = "an error occurred while scanning media file";
				}
				
				publishProgress(photo.getFilename());
				
				// Incremented only after both progress publishes for this file.
				progress++;
				
			}
			
			return null;
			
		}
		
		@Override
		public void onProgressUpdate(Object... values)
		{
			if (isCancelled())
				return;
			
			progressDialog.setMessage("extracting " + (String) values[0]);
			// total is at least 1 here, since updates are published only from inside the loop; the
			// value of progress is read when the update runs, so with total 4 and progress 1 the
			// bar shows 25.
			progressDialog.setProgress(progress * 100 / total);
			
			if (error != null)
			{
				// Toasts run here on the UI thread; the message is cleared so it appears only
				// once.
				Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
				error = null;
			}
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// Reset to 0 after dismissing so the reused progress dialog starts empty next time.
			progressDialog.setProgress(100);
			progressDialog.dismiss();
			progressDialog.setProgress(0);
			
			// Receives the open-with choice and every recorded output path, including those of
			// files that failed.
			listener.onJPEGExtractionCompleted(doOpenwith, outFiles);
			
		}
		
		@Override
		protected void onCancelled()
		{
			progressDialog.dismiss();
			progressDialog.setProgress(0);
			
			// On cancel, entries for photos not yet reached remain null in outFiles.
			listener.onJPEGExtractionCompleted(doOpenwith, outFiles);
			
		}
		
	}
	
}
