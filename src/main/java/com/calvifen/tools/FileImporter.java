/*
 * Shows an import dialog where the user picks a destination root folder, a subfolder named by
 * timestamp or by custom text, an optional renaming pattern and delete-after-import, and stores
 * these choices in shared preferences. Pressing start saves the choices, asks for confirmation,
 * then runs a background task that creates the destination folder and copies each photo. Local
 * files are stream-copied together with their xmp sidecar, and USB photos go through the MTP
 * manager, whose callbacks advance the count. Progress updates drive a progress dialog; when the
 * count reaches the total, the task optionally deletes the copied originals and reports the
 * imported count to the listener. showDialog must run first, because it binds the views that the
 * preference methods and the task read.
 */
package com.calvifen.tools;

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
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.FileMozaikFragment.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class FileImporter implements 
						View.OnClickListener, 
						FolderChooserCallback, 
						RadioGroup.OnCheckedChangeListener, 
						android.widget.CompoundButton.OnCheckedChangeListener 
{
	/**
	 * Package-visible so the confirmation handler can close the importer dialog before the import
	 * starts.
	 */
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
	private Context mContext = null;
	private ArrayList<GridPhoto> items = null;
	/**
	 * Computed once in showDialog, so the date folder carries the time the dialog opened, not the
	 * time the import started.
	 */
	private String dateName = null;
	private String folderName = null;
	private FileImporterListener listener = null;
	private MtpDevice mtpDevice = null;
	
	private static final String PREFS_IMPORT = "importer";
	private static final String PREFS_ROOTFOLDER = "imp:rootfolder";
	private static final String PREFS_CUSTFNAME = "imp:customfname";
	private static final String PREFS_FOLDERNAME_ISCUSTOM = "imp:customfoldername";	
	private static final String PREFS_ISRENAME = "imp:isrename";
	private static final String PREFS_FPATTERN = "imp:fpattern";
	private static final String PREFS_ISDELETE = "imp:isdelete";	

		
	/**
	 * Called from both the dismiss listener and the start button, so the choices persist even when
	 * no import happens.
	 */
	private void savePrefs(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_IMPORT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putString(PREFS_ROOTFOLDER, destRootFolder.getText().toString());
		editor.putString(PREFS_CUSTFNAME, editFolderName.getText().toString());
		// The enabled state of the custom-name field stands for "custom folder name chosen";
		// loadPrefs rebuilds both radio buttons from it.
		editor.putBoolean(PREFS_FOLDERNAME_ISCUSTOM, editFolderName.isEnabled());
		editor.putBoolean(PREFS_ISRENAME, cbRename.isChecked());
		editor.putString(PREFS_FPATTERN, editFilenamePattern.getText().toString());
	    editor.putBoolean(PREFS_ISDELETE, cbDelete.isChecked());
	    editor.commit();
	}
	
	private void loadPrefs(){		
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_IMPORT, Context.MODE_PRIVATE);		
		// When nothing is stored, the default is the external storage root, "Import_Folder" and
		// the pattern from resources, with all flags off.
		destRootFolder.setText(settings.getString(PREFS_ROOTFOLDER, Environment.getExternalStorageDirectory().getPath()));
		editFolderName.setText(settings.getString(PREFS_CUSTFNAME, "Import_Folder"));
		editFolderName.setEnabled(settings.getBoolean(PREFS_FOLDERNAME_ISCUSTOM, false));
		// Both radio buttons are set explicitly from the restored enabled state so that exactly
		// one matches the field.
		radioCustom.setChecked(editFolderName.isEnabled());
		radioDate.setChecked(!editFolderName.isEnabled());
		cbRename.setChecked(settings.getBoolean(PREFS_ISRENAME, false));
		editFilenamePattern.setText(settings.getString(PREFS_FPATTERN, mContext.getString(R.string.str_filepattern)));
		editFilenamePattern.setEnabled(cbRename.isChecked());
		cbDelete.setChecked(settings.getBoolean(PREFS_ISDELETE, false));
	}
	
	public FileImporter (Context c, ArrayList<GridPhoto> photos, FileImporterListener l, MtpDevice userdev){
			mContext = c;
			items = photos;
			listener = l;
			mtpDevice = userdev;
			// One progress dialog is created here and reused across imports, which is why it is
			// reset to zero after each run.
			progressDialog = new ProgressDialog(c);
	}
			
	/**
	 * Binds every view and listener, then loads the preferences, which write into those views, so
	 * the order of these steps matters.
	 */
	public void showDialog(){
		dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.importer_dialog);
		dialog.setTitle(R.string.title_file_import);
      	dialog.show();
      	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				savePrefs();
			}
		});
      	InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		destRootFolder = (TextView) dialog.findViewById(R.id.textView_destrootfolder);      	
      	but_folderChange = (Button)dialog.findViewById(R.id.button_change_destfolder);
      	but_folderChange.setOnClickListener(this);
      	but_startImport = (Button)dialog.findViewById(R.id.button_start);
      	but_startImport.setOnClickListener(this);            	
      	groupFolderName = (RadioGroup)dialog.findViewById(R.id.radioGroup_destfoldername);
      	groupFolderName.setOnCheckedChangeListener(this);
      	radioDate = (RadioButton)dialog.findViewById(R.id.radio0);
      	radioCustom = (RadioButton)dialog.findViewById(R.id.radio1);      	
      	editFolderName = (EditText)dialog.findViewById(R.id.editText_foldername_custom);      	
      	// Keeps the keyboard hidden on open, together with the SOFT_INPUT_STATE_HIDDEN mode set
      	// below.
      	imm.hideSoftInputFromWindow(editFolderName.getWindowToken(), 0);
      	editFilenamePattern = (EditText)dialog.findViewById(R.id.editText_filename_pattern);
      	cbRename = (CheckBox)dialog.findViewById(R.id.checkBox_rename_files);
      	cbRename.setOnCheckedChangeListener(this);      
      	cbDelete = (CheckBox)dialog.findViewById(R.id.checkBox_deleteafterimport);
      	cbDelete.setOnCheckedChangeListener(this);      	      	      	      	
      	dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      	loadPrefs();
      	// Must follow the binding of radioDate, because it writes the timestamp into that button's
      	// label.
      	setDateName();
      	
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_change_destfolder){
			new FolderChooser (mContext, this);           	
        }
		else if(v.getId() == R.id.button_start){
			savePrefs();
			importFilesConfirm(items);
	    }
	}
	
	@Override
	public void onFolderSelected(String folder) {
		destRootFolder.setText(folder);
	}
	
	private void setDateName(){
		Calendar d = Calendar.getInstance();
		// Fields are not zero-padded, and the month is stored zero-based, hence +1; month 3 and
		// minute 7 appear as "3" and "7m".
		dateName = d.get(Calendar.YEAR) + "-" + (d.get(Calendar.MONTH)+1) + "-" + d.get(Calendar.DAY_OF_MONTH) + "-" + d.get(Calendar.HOUR_OF_DAY) + "h" + d.get(Calendar.MINUTE) + "m"; 
		radioDate.setText(mContext.getString(R.string.str_date) + " " + dateName);
	}	

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedID) {
		// The date option disables the custom-name field, and the custom option enables it; the
		// task later reads radioDate to pick the folder name.
		if(checkedID == R.id.radio0){	// date
			editFolderName.setEnabled(false);
		}
		else if(checkedID == R.id.radio1){ // custom name
			editFolderName.setEnabled(true);
		}
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The rename checkbox only enables the pattern field; the task decides to rename from that
		// enabled state, not from the checkbox.
		if (buttonView.getId() == R.id.checkBox_rename_files) {
			editFilenamePattern.setEnabled(isChecked);
		}
		else if (buttonView.getId() == R.id.checkBox_deleteafterimport) {
		}
	}
		
	/**
	 * Returns silently on a null or empty selection, so no dialog or task is started.
	 */
	private void importFilesConfirm(ArrayList<GridPhoto> selectedPhotos){
		
		// check if something is actually selected		
		if( selectedPhotos == null || selectedPhotos.size() == 0 )
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.confirm_import) + selectedPhotos.size() + mContext.getString(R.string.confirm_files))
		.setCancelable(false)
       	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		       	public void onClick(final DialogInterface dialogI, final int id) {			       		
		       		dialogI.dismiss();
		       		// Dismissing the importer dialog also fires its dismiss listener, which saves
		       		// the preferences again before the import begins.
		       		dialog.dismiss();
		       		importFiles(selectedPhotos);		       		
		       	}
		 })
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
		       	public void onClick(final DialogInterface dialogI, final int id) {
		       			dialogI.cancel();
		        }
		    });       
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	ProgressDialog progressDialog;
	
	private void importFiles(ArrayList<GridPhoto> selectedPhotos){
		
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);		
		progressDialog.setMessage("importing...");
		progressDialog.setCancelable(false);
		progressDialog.show();
				
		selectedPhotos.toArray();
		// The whole list travels as the task's single parameter and is cast back in
		// doInBackground.
		Object[] params = new Object[]{selectedPhotos};
		new ImportFilesTask().execute(params);
		
	}
	
	class ImportFilesTask extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected Object doInBackground(Object... params){
			ArrayList<GridPhoto> array = (ArrayList<GridPhoto>)params[0];
			MTPManager mtpManager = null;	
			
			// The denominator for the percentage and the target that progress must reach before
			// completion is reported.
			total = array.size();
			
			if( radioDate.isChecked() ){
				folderName = destRootFolder.getText() + "/" + dateName;
			}
			else{
				folderName = destRootFolder.getText() + "/" + editFolderName.getText();
			}
				
			destFolder = new File(folderName);
			// An existing folder is reused; if it is missing and mkdirs fails, control falls
			// through to the cancellation below.
			if(destFolder.exists() || destFolder.mkdirs())
			{
				for(GridPhoto p : array)
				{
					if(isCancelled()){
						return true;
					}
					
					// create destination complete path+filename
					String newFile = destFolder + "/";
					
					// With the pattern "trip", a file "img.jpg" and progress 4, the new name is
					// "trip-4.jpg"; the number is the running progress count, not a fixed position
					// in the list.
					if( editFilenamePattern.isEnabled() ){
						int split = p.filename.lastIndexOf(".");
						String ext = p.filename.substring(split);
						newFile += (editFilenamePattern.getText() + "-" + progress + ext);
					}
					else
						newFile += p.getFilename();
					
					// Local files are copied here and counted right after; USB photos are counted
					// only by the MTP listener callbacks.
					if(!p.isUSB){
					// The name is published before the copy, so the dialog shows the file that is
					// currently being copied.
					publishProgress(p.getFilename());						
						
						File f = new File(p.filepath);

						InputStream in = null;
						OutputStream out = null;
						boolean copied = false;
						
						try 
						{
							in = new FileInputStream(f);
							out = new FileOutputStream(newFile); 
														
							byte[] buf = new byte[512000];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
			
							in.close();
							out.close();
							// Set before the sidecar copy, so a photo whose xmp copy fails still
							// counts as imported.
							copied = true;
							
							// copy the xmp sidecar file along with the image
							String filepath = p.filepath.substring(0, p.filepath.length()-3) + "xmp";
							// Drops the last three characters and appends "xmp"; for a
							// three-letter extension, "a.jpg" becomes "a.xmp".
							String newPath = newFile.substring(0, newFile.length()-3) + "xmp";
							
							f = new File(filepath);
							in = new FileInputStream(f);
							out = new FileOutputStream(newPath);
							
							buf = new byte[2048];
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							in.close();
							out.close();
						} 
						catch (IOException e)
						{
							// Only a full disk cancels the whole run; any other I/O error records
							// a cause, and the loop continues with the next photo.
							if( e.getMessage().contains("No space left") ){							
								cancelationCause = mContext.getText(R.string.err_nospaceleft).toString();
								cancel(true);								
							}
							else{
								cancelationCause = mContext.getText(R.string.err_fileimport_default).toString();
							}
						} catch (Exception e) {
							e.printStackTrace();
							cancelationCause = mContext.getText(R.string.err_fileimport_default).toString();
							cancel(true);
						}
						finally
						{
							// Closes the streams again when an exception left them open; errors
							// from already-closed or null streams are ignored.
							try{ in.close(); } catch( Exception e ){}
							try{ out.close(); } catch( Exception e ){}
						}			
						if(!copied){
							failed.add(p);
						}
						progress++;
					}
					else{
						// The manager is fetched only on the first USB photo and then reused for
						// the rest of the loop.
						if( mtpManager == null){
							mtpManager = MTPManager.getInstance(mContext);
						}
						mtpManager.importImageToFolder(p, destFolder.getPath(), this.mtpListener);
					}
				}
				// This final update lets the completion check see the full count when every photo
				// was local; USB callbacks may arrive later and trigger it instead.
				publishProgress("finished");
				return null;
			}
			
			// onCancelled closes the progress dialog and tells the listener.
			cancelationCause = "Impossible to create destination folder";
			cancel(true);
			return null;
		}
		
		/**
		 * Set before every cancel call so onCancelled can show it and pass it to the listener.
		 */
		String cancelationCause;
		int progress = 0;
		int total = 0;
		File destFolder = null;
		// Photos that were not copied: they are neither deleted nor counted as imported.
		ArrayList<GridPhoto> failed = new ArrayList<GridPhoto>();
		
		@Override
		public void onProgressUpdate(Object... value)
		{
			if(!isCancelled()){				
				progressDialog.setMessage("importing " + (String)value[0]);
				// Integer percentage: with progress 3 of 8, this gives 300/8 = 37.
				progressDialog.setProgress( (progress*100)/total );
				// Only the first update that sees the full count completes; the dialog is gone after it.
				if(progress == total && progressDialog.isShowing()){
					progressDialog.setProgress(100);
					progressDialog.dismiss();
					// Resets the shared dialog so the next import starts from zero.
					progressDialog.setProgress(0);
					// delete files from selection
					if(cbDelete.isChecked()){
						// Deletes the list given to the constructor, less the photos that were not
						// copied, then reports completion. Exceptions from the listener are swallowed.
						ArrayList<GridPhoto> copiedItems = new ArrayList<GridPhoto>(items);
						copiedItems.removeAll(failed);
						new FileDeleter (mContext, copiedItems, false, new FileDeleterListener() {					
							@Override
							public void onFileDeleterCompleted() {
								try{
								// With 10 selected and 2 failed, the listener receives 8.
								listener.onFileImporterCompleted(destFolder.getPath(), total - failed.size());
								} catch( Exception e ) {
								}
							}
						}, mtpDevice);
					}
					else{
						listener.onFileImporterCompleted(destFolder.getPath(), total - failed.size());
					}					
				}
			}
		}
		
		/**
		 * Left empty, because completion is handled in onProgressUpdate once progress reaches
		 * total.
		 */
		@Override
		protected void onPostExecute(Object result) {}
	
		@Override
		protected void onCancelled(){
			progressDialog.setMessage(cancelationCause);
			progressDialog.dismiss();
			progressDialog.setProgress(0);
			listener.onFileImporterCancelled(cancelationCause);
		}
		
		/**
		 * Only the error and data-reception callbacks act; the listing, retrieval, deletion and
		 * device-open callbacks are no-ops during an import.
		 */
		MTPManager.MTPManagerListener mtpListener = new MTPManager.MTPManagerListener() {
			
			@Override
			public void onUsbListingFinished() {
				
			}
			
			@Override
			public void onUsbFileAddedToList(GridPhoto photo) {
				
			}
			
			@Override
			public void onUsbImageRetrieved(GridPhoto photo) {
				
			}

			@Override
			public void onUsbFileDeleted(GridPhoto photo) {
			}

			// Posts the toast to the UI thread, which requires the context to be an Activity
			// because of the cast.
			@Override
			public void onError(final String message) {
				((Activity)mContext).runOnUiThread(new Runnable() {
					 
		            public void run() {
		            	Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		            }
		        });
			}

			// The manager calls back from several threads, hence synchronized.
			@Override
			public synchronized void onUsbFileDataReceptionError(GridPhoto photo) {
				// A failed USB photo still advances progress, so the run can still reach the total
				// and finish, with that photo excluded from deletion and from the count.
				failed.add(photo);
				progress++;
				publishProgress("error " + photo.filename);
			}

			@Override
			public synchronized void onUsbFileDataReceived(File file) {
				progress++;
				publishProgress(file.getName());					
			}
			
			@Override
			public void onUsbDeviceOpened(String deviceName) {
				
			}					
		};
	}
}
