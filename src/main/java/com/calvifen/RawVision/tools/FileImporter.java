/*
 * Runs a photo import. showDialog builds a settings dialog whose widgets are loaded from and saved
 * to SharedPreferences. The start button leads through a yes/no confirmation to ImportFilesTask.
 * The task builds the destination folder from either the date or a custom name, copies local
 * photos and their .xmp sidecars itself, and hands USB photos to MTPManager, whose callbacks add
 * to the same progress counter. When that counter reaches the photo count, the progress handler
 * ends the import, optionally deletes the originals with FileDeleter, and reports to
 * FileImporterListener. showDialog must run first, because it binds every widget the other methods
 * read.
 */
package com.calvifen.RawVision.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.mtp.MtpDevice;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.RawVision.R;
import com.calvifen.tools.FileDeleter;
import com.calvifen.tools.FileDeleterListener;
import com.calvifen.tools.FolderChooser;
import com.calvifen.tools.FolderChooserCallback;
import com.calvifen.tools.GridPhoto;
import com.calvifen.tools.MTPManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class FileImporter implements View.OnClickListener, FolderChooserCallback, RadioGroup.OnCheckedChangeListener,
		CompoundButton.OnCheckedChangeListener
{
	/**
	 * Preference file name and keys. The folder-name mode is stored as whether the custom-name
	 * field is enabled, not as the radio selection.
	 */
	private static final String PREFS_IMPORT = "importer";
	private static final String PREFS_ROOTFOLDER = "imp:rootfolder";
	private static final String PREFS_CUSTFNAME = "imp:customfname";
	private static final String PREFS_FOLDERNAME_ISCUSTOM = "imp:customfoldername";
	private static final String PREFS_ISRENAME = "imp:isrename";
	private static final String PREFS_FPATTERN = "imp:fpattern";
	private static final String PREFS_ISDELETE = "imp:isdelete";

	private Context mContext;
	private ArrayList<GridPhoto> items;
	Dialog dialog = null;
	private Button but_folderChange = null;
	private Button but_startImport = null;
	private TextView destRootFolder = null;
	private RadioGroup groupFolderName = null;
	private RadioButton radioDate = null;
	private RadioButton radioCustom = null;
	private EditText editFolderName = null;
	private EditText editFilenamePattern = null;

	private CheckBox cbRename = null;
	private CheckBox cbDelete = null;

	/**
	 * Set by setDateName on each showDialog, so an import uses the time the dialog opened, not the
	 * time the import started.
	 */
	private String dateName = null;
	/**
	 * Full destination path, built in doInBackground from the root folder plus either dateName or
	 * the custom name.
	 */
	private String folderName = null;

	ProgressDialog progressDialog;
	private FileImporterListener listener = null;
	/**
	 * Used only when deletion is requested, where it is passed to FileDeleter.
	 */
	private MtpDevice mtpDevice = null;

	public FileImporter(Context context, ArrayList<GridPhoto> items, FileImporterListener listener, MtpDevice mtpDevice)
	{
		mContext = context;
		this.items = items;
		this.listener = listener;
		this.mtpDevice = mtpDevice;
		// Created once and reused by every import; the handlers reset its progress to 0 after
		// dismissing it.
		progressDialog = new ProgressDialog(mContext);		
	}

	/**
	 * Runs from the start button and from the dialog's dismiss listener, and reads the widgets
	 * bound in showDialog, so it must not run before them; commit writes synchronously.
	 */
	private void savePrefs()
	{
		SharedPreferences settings = mContext.getSharedPreferences(FileImporter.PREFS_IMPORT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(FileImporter.PREFS_ROOTFOLDER, destRootFolder.getText().toString());
		editor.putString(FileImporter.PREFS_CUSTFNAME, editFolderName.getText().toString());
		editor.putBoolean(FileImporter.PREFS_FOLDERNAME_ISCUSTOM, editFolderName.isEnabled());
		editor.putBoolean(FileImporter.PREFS_ISRENAME, cbRename.isChecked());
		editor.putString(FileImporter.PREFS_FPATTERN, editFilenamePattern.getText().toString());
		editor.putBoolean(FileImporter.PREFS_ISDELETE, cbDelete.isChecked());
		editor.commit();		
	}

	private void loadPrefs()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_IMPORT, Context.MODE_PRIVATE);
		// Falls back to the external storage root when nothing has been saved yet.
		destRootFolder.setText(prefs.getString(PREFS_ROOTFOLDER, Environment.getExternalStorageDirectory().getPath()));
		editFolderName.setText(prefs.getString(PREFS_CUSTFNAME, "Import_Folder"));
		editFolderName.setEnabled(prefs.getBoolean(PREFS_FOLDERNAME_ISCUSTOM, false));

		// The radio buttons are derived from the field's enabled state, so the saved mode and the
		// selection agree.
		radioCustom.setChecked(editFolderName.isEnabled() );
		radioDate.setChecked(!editFolderName.isEnabled());

		cbRename.setChecked(prefs.getBoolean(PREFS_ISRENAME, false));
		editFilenamePattern.setText(prefs.getString(PREFS_FPATTERN, mContext.getString(R.string.str_filepattern)));
		// doInBackground tests this enabled state, not the checkbox, to decide whether to rename.
		editFilenamePattern.setEnabled(cbRename.isChecked());

		cbDelete.setChecked(prefs.getBoolean(PREFS_ISDELETE, false));
	}

	public void showDialog()
	{
		// Each call creates a new dialog and rebinds every widget field to it.
		dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.importer_dialog);
		dialog.setTitle(R.string.title_file_import);
		dialog.show();		

		// SAVE PREFERENCES when the dialog is closed
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				savePrefs();
			}});

		// Hide keyboard by default
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

		//find components
		destRootFolder = (TextView) dialog.findViewById(R.id.textView_destrootfolder);
		but_folderChange = (Button) dialog.findViewById(R.id.button_change_destfolder);
		but_folderChange.setOnClickListener(this);
		but_startImport = (Button) dialog.findViewById(R.id.button_start);
		but_startImport.setOnClickListener(this);
		groupFolderName = (RadioGroup) dialog.findViewById(R.id.radioGroup_destfoldername);
		groupFolderName.setOnCheckedChangeListener(this);
		radioDate = (RadioButton) dialog.findViewById(R.id.radio0);
		radioCustom = (RadioButton)dialog.findViewById(R.id.radio1);
		editFolderName = (EditText)dialog.findViewById(R.id.editText_foldername_custom);
		// Asks the input method to hide the keyboard for the window that holds the custom-name
		// field.
		imm.hideSoftInputFromWindow(editFolderName.getWindowToken(), 0);
		editFilenamePattern = (EditText)dialog.findViewById(R.id.editText_filename_pattern);
		cbRename = (CheckBox) dialog.findViewById(R.id.checkBox_rename_files);
		cbRename.setOnCheckedChangeListener(this);
		cbDelete = (CheckBox)dialog.findViewById(R.id.checkBox_deleteafterimport);
		cbDelete.setOnCheckedChangeListener(this);

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// loadPrefs needs the widgets found above, and setDateName runs after it to label
		// radioDate with the current time.
		loadPrefs();
		setDateName();

	}	

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_change_destfolder)
		{
			// The chooser gets this object as its callback, and the chosen path arrives in
			// onFolderSelected.
			new FolderChooser(mContext, this);		
		}
		else if(v.getId() == R.id.button_start)
		{
			// The Yes button later dismisses the settings dialog, so the dismiss listener saves
			// the preferences once more.
			savePrefs();
			importFilesConfirm(items);
		}
	}

	@Override
	public void onFolderSelected(String currentFolder) {
		destRootFolder.setText(currentFolder);		
	}

	private void setDateName()
	{        
		// The month is made 1-based and no field is zero-padded, so at 9:05 the name ends in
		// "-9h5m".
		Calendar calendar = Calendar.getInstance();        
		int year= calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		dateName = ""+year+"-"+month+"-"+day+"-"+hour+"h"+minute+"m";
		radioDate.setText(mContext.getString(R.string.str_date) +" "+dateName);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// radio0 is the date option and radio1 the custom name; savePrefs stores the resulting
		// enabled state as the mode.
		if(checkedId == R.id.radio0) 
			editFolderName.setEnabled(false);
		else if(checkedId == R.id.radio1) 
			editFolderName.setEnabled(true);		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId() == R.id.checkBox_rename_files)
		{
			editFilenamePattern.setEnabled(isChecked);
		}
		else if(buttonView.getId() == R.id.checkBox_deleteafterimport)
		{

		}

	}

	private void importFilesConfirm(final ArrayList<GridPhoto> selectedPhotos)
	{
		// Returns at once for a null or empty selection, which also keeps total above zero for the
		// percentage in onProgressUpdate.
		if(selectedPhotos == null  || selectedPhotos.size() == 0)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.confirm_import) + selectedPhotos.size() +
				mContext.getString(R.string.confirm_files))
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Closes the settings dialog before the import starts.
				FileImporter.this.dialog.dismiss();
				// call importer
				importFiles(selectedPhotos);					
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});				
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void importFiles(ArrayList<GridPhoto> selectedPhotos)
	{
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("importing...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		selectedPhotos.toArray();
		// execute takes Object varargs, so the list is wrapped in a one-element array and
		// doInBackground casts params[0] back.
		Object[] p = new Object[1];
		p[0] = selectedPhotos;
		new ImportFilesTask().execute(p);
	}

	class ImportFilesTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * progress counts the photos finished, whether they succeeded or not, and total is the
		 * selection size; the local copy loop and the MTP callbacks both add to progress.
		 */
		int progress = 0;
		int total = 0;
		File destFolder = null;
		/**
		 * Shown in the dialog and passed to onFileImporterCancelled; a local copy error other than
		 * a full disk sets it without cancelling.
		 */
		String cancelationCause;
		// Photos that were not copied: they are neither deleted nor counted as imported.
		ArrayList<GridPhoto> failed = new ArrayList<GridPhoto>();
		/**
		 * Only the data-received, reception-error and error callbacks act. Each USB photo needs
		 * one of the first two for progress to reach total.
		 */
		MTPManager.MTPManagerListener mtpListener = new MTPManager.MTPManagerListener()
		{
			@Override
			public void onUsbImageRetrieved(GridPhoto photo) {

			}

			@Override
			public void onUsbDeviceOpened(String deviceName) {

			}

			@Override
			public void onUsbListingFinished() {

				
			}

			@Override
			public void onUsbFileAddedToList(GridPhoto photo) {

				
			}

			@Override
			public synchronized void onUsbFileDataReceived(File photo) {
				// Each USB file counts once, whether it succeeds or fails, so progress can still
				// reach total. The manager calls back from several threads, hence synchronized.
				progress ++;
				publishProgress(photo.getName());
			}

			@Override
			public synchronized void onUsbFileDataReceptionError(GridPhoto photo)
			{
				failed.add(photo);
				progress ++;
				publishProgress("error "+photo.filename);
			}

			@Override
			public void onUsbFileDeleted(GridPhoto photo) {

				
			}

			// The cast requires mContext to be an Activity; the toast is posted to the UI thread.
			@Override
			public void onError(final String message) {
				((Activity)mContext).runOnUiThread(new Runnable()
				{
					@Override
					public void run() {

						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}			        	
				});        
			}
		};

		@Override
		protected Object doInBackground(Object... params) 
		{						
			ArrayList<GridPhoto> selectedPhotos = (ArrayList<GridPhoto>)params[0];				

			// 1/ create destination folder if needed
			total = selectedPhotos.size();

			// get destination folder name
			if(radioDate.isChecked())
				folderName = destRootFolder.getText()+"/"+dateName;		
			else
				folderName = destRootFolder.getText()+"/"+editFolderName.getText();

			destFolder = new File(folderName);   

			// mkdirs also creates missing parents. An existing folder is reused, and
			// FileOutputStream overwrites files of the same name.
			if(!destFolder.exists() && !destFolder.mkdirs())
			{
				// exit on error: onCancelled closes the progress dialog and tells the listener
				cancelationCause = "Impossible to create destination folder";
				cancel(true);
				return null;
			}


			// 2/ copy files to the destination folder.

			File src = null;
			MTPManager mtpManager = null;
			for(GridPhoto photo : selectedPhotos)
			{
				// Checked for each photo, so a cancel raised by an earlier copy stops the loop;
				// onCancelled then runs instead of onPostExecute.
				if(isCancelled())
				{
					return true;
				}
				String fname ="";

				if(editFilenamePattern.isEnabled()) //RENAME FILE?
				{
					// The extension keeps its dot: "IMG_1.CR2" with pattern "trip" and progress 4
					// becomes "trip-4.CR2", so names follow the order of import.
					int lastDotIndex = photo.filename.lastIndexOf(".");
					String extension = photo.filename.substring(lastDotIndex);
					fname = destFolder + "/" + editFilenamePattern.getText() + "-" + progress+extension;					
				}
				else
				{
					fname = destFolder + "/" + photo.getFilename();
				}

				if(!photo.isUSB) // importing local file
				{
					// Published before the copy, so the dialog shows the file being copied.
					publishProgress(photo.getFilename());
					src = new File(photo.filepath);
					InputStream in = null;
					OutputStream out = null;					
					// Set only once the main file is written, so an error with the .xmp does not
					// mark the photo as failed.
					boolean copied = false;
					try
					{			  
						in = new FileInputStream(src);
						out = new FileOutputStream(fname);
						byte[] buf = new byte[512000];
						int len;
						while ((len = in.read(buf)) > 0)
							out.write(buf, 0, len);
						in.close();
						out.close();
						copied = true;

						// copy xmp if exist
						String filepath = photo.filepath;
						// Both paths lose their last three characters, so "/d/a.CR2" maps to
						// "/d/a.xmp". When no sidecar exists, the stream throws and is handled as
						// an IOException after copied is already true.
						filepath = filepath.substring(0, filepath.length()-3) + "xmp";
						String fxmp = fname;
						fxmp = fxmp.substring(0, fxmp.length() - 3) + "xmp";
						src = new File(filepath);
						in = new FileInputStream(src);
						out = new FileOutputStream(fxmp);
						buf = new byte[2048];
						while ((len = in.read(buf)) > 0)
							out.write(buf, 0, len);

						in.close();
						out.close();

					}
					catch(IOException e)
					{
						// Only a full disk cancels the whole import; any other I/O error leaves
						// the photo in failed, and the loop goes on to the next one.
						if(e.getMessage().contains("No space left"))
						{
							cancelationCause = mContext.getText(R.string.err_nospaceleft).toString();
							cancel(true);
						}
						else
						{
							cancelationCause = mContext.getText(R.string.err_fileimport_default).toString();
						}					
					}	
					catch(Exception e)
					{
						e.printStackTrace();						
						cancelationCause = mContext.getText(R.string.err_fileimport_default).toString();
						cancel(true);
					}
					finally
					{
						// Closes both streams again; a close on a null or already-closed stream
						// that throws is ignored.
						try
						{
							in.close();
						}
						catch(Exception e){}
						try
						{
							out.close();
						}
						catch(Exception e){}
					}
					if(!copied)
						failed.add(photo);
					// Local photos are counted here, and USB photos in mtpListener.
					progress++;
				}	
				else  //importing image from USB device
				{
					if( mtpManager == null )
					{
						// Fetched only when the first USB photo appears.
						mtpManager = MTPManager.getInstance(mContext);
					}					
					// Progress for this photo is counted through mtpListener, not in this loop.
					mtpManager.importImageToFolder(photo, destFolder.getPath(), mtpListener);
				}
			}
			// When every photo is local, this update already finds progress equal to total and
			// completes the import.
			publishProgress("finished");
			return null;
		}

		@Override
		public void onProgressUpdate(Object... s)
		{
			// Ignores updates queued before a cancel, so they neither touch the dismissed dialog
			// nor report completion.
			if( isCancelled() )
			{
				return;
			}
			progressDialog.setMessage("importing " + ((String)s[0]));
			// Integer percentage: 3 of 8 done gives 300/8 = 37.
			progressDialog.setProgress(progress * 100 /total);


			// Completion is detected when counted files reach total, not in onPostExecute. USB
			// files are counted later by mtpListener callbacks, after doInBackground may already
			// have returned. Only the first update that sees the full count completes; the dialog
			// is gone after it.
			if(progress == total && progressDialog.isShowing())
			{
				progressDialog.setProgress(100);		
				progressDialog.dismiss();
				progressDialog.setProgress(0);		
				// Deletion covers items, the full list given to the constructor, less the photos
				// that were not copied. The listener is notified only once FileDeleter completes.
				if(cbDelete.isChecked())
				{
					// *** DELETE THE FILES ***
					ArrayList<GridPhoto> copiedItems = new ArrayList<GridPhoto>(items);
					copiedItems.removeAll(failed);
					new FileDeleter(mContext, copiedItems, false, new FileDeleterListener(){
						@Override
						public void onFileDeleterCompleted() {
							try{
								listener.onFileImporterCompleted(destFolder.getPath(), total - failed.size());
							}
							catch(Exception e){}

						}								
					}, mtpDevice);
				}
				else
				{
					listener.onFileImporterCompleted(destFolder.getPath(), total - failed.size());
				}
			}
		}
		@Override
		protected void onCancelled() {
			// Shows the cause, closes the dialog and resets its progress so the reused dialog
			// starts at 0, then reports the cause to the listener.
			progressDialog.setMessage(cancelationCause);				
			progressDialog.dismiss();
			progressDialog.setProgress(0);							
			listener.onFileImporterCancelled(cancelationCause);
		}
		@Override
		protected void onPostExecute(Object o) {

		}			
	}

}
