/*
 * Shows a dialog that sets up and switches on or off an embedded upload server for Wi-Fi camera
 * cards, which saves the received files into a chosen folder. showDialog builds the views and then
 * loadPrefs fills them; dismissing the dialog or flipping the start toggle writes them back
 * through savePrefs. Turning the toggle on checks the license and the upload key, can register a
 * Wi-Fi auto-connect receiver, and starts EyeFiServer on a background thread with a
 * FileEyeFiHandler; failures return through handler, which unchecks the toggle. server and
 * wifiBCastReceiver are static, so they outlive one dialog instance. showDialog must run before
 * the other methods, since they read its views.
 */
package com.calvifen.tools;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calvifen.FileMozaikFragment.R;
import com.calvifen.licensing.LicenseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.tastefuljava.sceyefi.conf.EyeFiCard;
import org.tastefuljava.sceyefi.conf.EyeFiConf;
import org.tastefuljava.sceyefi.server.EyeFiServer;
import org.tastefuljava.sceyefi.spi.EyeFiHandler;
import org.tastefuljava.sceyefi.spi.UploadHandler;

public class EyefiDialoger implements View.OnClickListener,FolderChooserCallback,CompoundButton.OnCheckedChangeListener {

	/**
	 * Action codes passed to the listener with each imported file and stored in preferences; the
	 * radio group maps only DONOTHING, FULLSCREEN, DETAILS and MAIN, so REFRESH, WIFION and
	 * WIFIOFF never come from the dialog.
	 */
	public static final int EYES_CBK_ACTION_DONOTHING = 0;
	public static final int EYES_CBK_ACTION_REFRESH = 1;
	public static final int EYES_CBK_ACTION_WIFION = 2;
	public static final int EYES_CBK_ACTION_WIFIOFF = 3;
	public static final int EYES_CBK_ACTION_FULLSCREEN = 4;
	public static final int EYES_CBK_ACTION_DETAILS = 5;
	public static final int EYES_CBK_ACTION_MAIN = 6;
	
	
	/**
	 * Set by setAutoConnect(true) and cleared by setAutoConnect(false); being static, a later
	 * instance can still unregister a receiver that an earlier one registered.
	 */
	public static BroadcastReceiver wifiBCastReceiver = null;

	/**
	 * The context that registered wifiBCastReceiver, the only one that can unregister it.
	 */
	private static Context wifiBCastContext = null;

	private Context mContext;

	private static final int MSG_TYPE_SERVERCANNOTBESTARTED = 1;

	/**
	 * The no-argument Handler binds to the looper of the thread constructing this object; the
	 * server thread posts failures here so the Toast and the toggle change run on that thread.
	 * Unchecking the toggle re-enters onCheckedChanged's off branch, which unregisters the
	 * receiver and resets server.
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Only the "errortype" int in the message data is read; unknown types are ignored.
			switch (msg.getData().getInt("errortype"))
			{
			case MSG_TYPE_SERVERCANNOTBESTARTED:
				Toast.makeText(mContext, R.string.eye_err_server_startup_ko, Toast.LENGTH_SHORT).show();
				
				but_start.setChecked(false);
				break;
			}
		}
	};

	/**
	 * Null until showDialog runs; every view field below is also assigned there.
	 */
	Dialog dialog=null;

	private Button but_folderChange=null;
	private ToggleButton but_start=null;
	private TextView destFolder=null;
	private TextView currWifi=null;
	private TextView savedWifi=null;
	private EditText editUploadKey=null;
	private CheckBox cbAutoConnect=null;
	private CheckBox cbSoundOnFile=null;
	private RadioGroup rg_postactions=null;
	private EyefiDialogerListener listener=null;

	/**
	 * All keys live in one private preferences file named "eyefi", and each key is prefixed with
	 * that name, e.g. "eyefi:uploadkey".
	 */
	private static final String PREFS_IMPORT = "eyefi";
	private static final String PREFS_DESTFOLDER = PREFS_IMPORT+":destfolder";
	private static final String PREFS_EYEFI_UPLOADKEY = PREFS_IMPORT+":uploadkey";
	private static final String PREFS_EYEFI_SAVEDSSID = PREFS_IMPORT+":savedSSID";
	private static final String PREFS_EYEFI_SOUND_ON_FILE = PREFS_IMPORT+":soundOnFile";
	private static final String PREFS_EYEFI_ACTION_ON_FILE = PREFS_IMPORT+":actionOnFile";
	private static final String PREFS_EYEFI_IS_AUTOCONNECT = PREFS_IMPORT+":isAutoConnect";

	public EyefiDialoger(Context c, EyefiDialogerListener listener)
	{
		this.mContext = c;
		this.listener = listener;
	}


	/**
	 * Reads every view, so it is only valid after showDialog; commit writes synchronously before
	 * returning.
	 */
	private void savePrefs() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_IMPORT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PREFS_EYEFI_UPLOADKEY,editUploadKey.getText().toString());
		editor.putString(PREFS_DESTFOLDER,destFolder.getText().toString());
		editor.putString(PREFS_EYEFI_SAVEDSSID,savedWifi.getText().toString());
		editor.putBoolean(PREFS_EYEFI_SOUND_ON_FILE,cbSoundOnFile.isChecked());
		// Stores the action code rather than the radio button id, and setRadioGroupFromAction maps
		// it back.
		editor.putInt(PREFS_EYEFI_ACTION_ON_FILE,getActionFromRadioGroup());
		editor.putBoolean(PREFS_EYEFI_IS_AUTOCONNECT,cbAutoConnect.isChecked());

		editor.commit();
	}

	/**
	 * Defaults when nothing is saved: the external storage root, an empty key and SSID, sound on,
	 * auto-connect off and the FULLSCREEN action.
	 */
	private void loadPrefs() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_IMPORT, Context.MODE_PRIVATE);

		destFolder.setText(settings.getString(PREFS_DESTFOLDER,Environment.getExternalStorageDirectory().getPath()));

		editUploadKey.setText(settings.getString(PREFS_EYEFI_UPLOADKEY,""));
		savedWifi.setText(settings.getString(PREFS_EYEFI_SAVEDSSID,""));
		cbSoundOnFile.setChecked(settings.getBoolean(PREFS_EYEFI_SOUND_ON_FILE, true));
		cbAutoConnect.setChecked(settings.getBoolean(PREFS_EYEFI_IS_AUTOCONNECT, false));
		setRadioGroupFromAction(settings.getInt(PREFS_EYEFI_ACTION_ON_FILE, EYES_CBK_ACTION_FULLSCREEN));
	}

	public void showDialog()
	{

		dialog = new Dialog(mContext);

		dialog.setContentView(R.layout.eyefi_dlg);

		dialog.setTitle(R.string.title_dlg_eyefi);

		dialog.show();
		// Any dismissal saves the current fields, so edits persist without an explicit save
		// button.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				savePrefs();
			}
		});

		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		editUploadKey = (EditText) dialog.findViewById(R.id.editText_uploadkey);
		// Hides the keyboard so the upload key field does not pop it up when the dialog opens.
		imm.hideSoftInputFromWindow(editUploadKey.getWindowToken(), 0);

		destFolder = (TextView) dialog.findViewById(R.id.textView_destrootfolder);

		but_folderChange = (Button) dialog.findViewById(R.id.button_change_destfolder);
		but_folderChange.setOnClickListener(this);

		but_start = (ToggleButton) dialog.findViewById(R.id.toggleButton_start);
		but_start.setOnCheckedChangeListener(this);

		Button wifiSettings = (Button) dialog.findViewById(R.id.button_wifisettings_activity);
		wifiSettings.setOnClickListener(this);

		currWifi = (TextView) dialog.findViewById(R.id.textView_res_curnet);
		currWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshWfiSSID();				
			}
		});
		// Must come after currWifi is found, since refreshWfiSSID writes into it.
		refreshWfiSSID();

		savedWifi = (TextView) dialog.findViewById(R.id.TextView_res_savednet);

		Button wifiSave = (Button) dialog.findViewById(R.id.button_savenet);
		wifiSave.setOnClickListener(this);

		cbAutoConnect=(CheckBox) dialog.findViewById(R.id.checkBox_wifi_autoconnect);
		cbSoundOnFile=(CheckBox) dialog.findViewById(R.id.checkBox_post_playsound);

		ImageView info=(ImageView) dialog.findViewById(R.id.imageView_info);
		info.setOnClickListener(this);

		rg_postactions=(RadioGroup) dialog.findViewById(R.id.radioGroup_actions);

		// Runs after every field is found because it sets each one.
		loadPrefs();

		// A server left running by an earlier dialog shows as on; this fires onCheckedChanged,
		// which saves prefs and checks the license but starts nothing new because server is
		// non-null.
		if (server!=null)
			but_start.setChecked(true);

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	void refreshWfiSSID()
	{
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// getSSID usually returns the name wrapped in double quotes, which button_savenet strips
		// and the auto-connect receiver adds back.
		currWifi.setText(wifiInfo.getSSID());
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.button_change_destfolder)
		{
			// Passes this as the FolderChooserCallback, whose onFolderSelected puts the chosen
			// path into destFolder.
			new FolderChooser(mContext,this);
		}


		else if (v.getId()==R.id.button_wifisettings_activity)
		{
			Intent intent = new Intent(Intent.ACTION_MAIN,null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Opens the system Wi-Fi settings screen by explicit component; NEW_TASK lets it start
			// from a Context that need not be an Activity.
			ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

		else if (v.getId()==R.id.button_savenet)
		{
			// Strips one pair of enclosing quotes, e.g. "\"Cam\"" becomes Cam; an unquoted name is
			// kept as is.
			savedWifi.setText(currWifi.getText().toString().replaceAll("^\"(.*)\"$", "$1"));
		}
		else if (v.getId()==R.id.imageView_info)
		{
				// Opens a web search in the browser for help on finding the upload key.
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://google.com/search?q=eyefi+get+uploadkey"));
				mContext.startActivity(i);
		}

	}

	@Override
	public void onFolderSelected(String folder) {
		destFolder.setText(folder);
	}


	/**
	 * Null means stopped; assigned from the background start thread and cleared from the UI
	 * thread.
	 */
	public static EyeFiServer server=null;

	class FileEyeFiHandler implements EyeFiHandler {

		private File folder;

		public FileEyeFiHandler(File folder) {
			this.folder = folder;
		}

		@Override
		public UploadHandler startUpload(EyeFiCard card, String archiveName) {
			return new UploadHandler() {

				private List<File> files = new ArrayList<File>(); 

				@Override
				public void handleFile(String fileName, Date timestamp, InputStream in) throws IOException {
					Log.d("app","SUCCESS a file has arrived");
					
					// keep only the last path component so uploads stay inside the destination folder
					File file = new File(folder, new File(fileName).getName());
					OutputStream out = new FileOutputStream(file);
					
					try {
						byte[] buf = new byte[4096];
						// Copies 4096 bytes at a time until read returns -1; the finally closes
						// the output even when a read or write throws, while the input stream is
						// left to the caller.
						for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
					}
					
					// Gives the saved file the card's capture time instead of the arrival time.
					file.setLastModified(timestamp.getTime());
					files.add(file);

					// Runs on the server's thread and reads the radio group and sound checkbox as
					// they are at that moment.
					if (listener!=null)
						listener.onEyeFileImportCompleted(file,getActionFromRadioGroup(),cbSoundOnFile.isChecked());
				}

				@Override
				public void abort() {
					while (!files.isEmpty()) {
						File file = files.remove(0);
						file.delete();
					}
				}

				@Override
				public void commit() {
					// Forgets the tracked files so a later abort cannot delete them.
					files.clear();
				}
			};
		}

		@Override
		public void onNewIncomingFile() {
			if (listener!=null)
			{
				listener.onNewIncomingFile();
			}			
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId()==R.id.toggleButton_start)
		{
			// Saves on every toggle so the key and folder in use are persisted.
			savePrefs();

			if(buttonView.isChecked())
			{

				if (!LicenseManager.checkValidity(mContext))
				{
					// Unchecking here re-enters this method through the off branch.
					buttonView.setChecked(false);
						return;
				}

				if (server==null)
				{
					final String uploadKey = editUploadKey.getText().toString();
					// The key must be exactly 32 characters; e.g. a 31-character key is rejected
					// with a Toast and the toggle is reset.
					if (uploadKey.length()!=32)
					{
						buttonView.setChecked(false);
						Toast.makeText(mContext, R.string.eye_err__wrong_uploadkey, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Registers the auto-connect receiver on the UI thread before the server
					// thread starts.
					setAutoConnect(cbAutoConnect.isChecked());
					//on lance le serveur
					
					new Thread() {
						public void run() {
							try {
								EyeFiConf conf = new EyeFiConf(uploadKey);
								// destFolder is read on the background thread when the server
								// starts; later folder changes do not affect a running server.
								server = EyeFiServer.start(conf,new FileEyeFiHandler(new File(destFolder.getText().toString())));
								// Switched off while it started, the stop branch found no server to
								// close.
								if (server!=null && !but_start.isChecked())
								{
									server.close();
									server=null;
									return;
								}
								// A null result is treated as a failure and routed into the catch
								// below.
								if (server==null)
								{
									throw new Exception();
								}

								if (listener != null)
									listener.onSeverStateChanged(true);
							} catch (Exception e) {

								// Every start failure, including the null case above, ends here
								// and is reported through handler.
								Message msg = handler.obtainMessage();
								Bundle b = new Bundle();
								b.putInt("errortype", MSG_TYPE_SERVERCANNOTBESTARTED);
								msg.setData(b);
								handler.sendMessage(msg);
							}
						}
					}.start();

				}
			}
			else
			{
				setAutoConnect(false);
				if (server!=null)
					server.close();
				server=null;
				// Off branch: notifies the listener after the receiver is removed and the server
				// closed.
				listener.onSeverStateChanged(false);
			}
		}
		else if(buttonView.getId()==R.id.checkBox_wifi_autoconnect)
		{
		}		
	}

	private void setAutoConnect(boolean isActive)
	{
		if (isActive)
		{
			IntentFilter i = new IntentFilter();
			i.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

			wifiBCastReceiver = new BroadcastReceiver() {
				public void onReceive(Context c, Intent i) {

					String action = i.getAction();
					// Every branch except the exception path calls startScan again, so while
					// registered the receiver keeps a scan cycle going until the saved network is
					// joined.
					if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) 
					{
						WifiManager w = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
						String savedSSID = savedWifi.getText().toString(); 
						try
						{

							// Compares the quoted saved name with getSSID's quoted form; an
							// exception logs and returns without rescanning, so the cycle pauses
							// until another broadcast arrives.
							if (("\"" + savedSSID + "\"").equals(w.getConnectionInfo().getSSID()))
							{
								w.startScan();
								Log.d("app","onReceive: déjà connecté ");
								return;
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							return;
						}

						boolean isMySavedAlive = false;
						List<ScanResult> l = w.getScanResults();
						for (ScanResult r : l) {
							// ScanResult.SSID is unquoted, so it is compared with savedSSID
							// directly.
							if (r.SSID.equals(savedSSID))
								isMySavedAlive = true;
						}

						Log.d("app","onReceive:isMySavedAlive " + isMySavedAlive);

						if (!isMySavedAlive)
							w.startScan();
						else
						{
							List<WifiConfiguration> confs = w.getConfiguredNetworks();

							// WifiConfiguration.SSID is stored quoted, so the saved name is
							// wrapped to match.
							String ssid = "\"" + savedSSID + "\"";

							for(WifiConfiguration config : confs)
							{
								Log.d("app","c1 network "+config.SSID+" / "+ssid);
								if (config.SSID.equals(ssid))
								{
									Log.d("app","going  network to " +ssid);
									// The true argument asks the manager to disable the other
									// configured networks, so the device moves to the card's
									// network.
									boolean r = w.enableNetwork(config.networkId, true);
									Log.d("app","switched network to " +ssid + " = "+r);
								}
							}

							w.startScan();

						}
					} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						Log.d("app","ConnectivityManager.CONNECTIVITY_ACTION ");
						// Connectivity changes refresh the displayed current network.
						refreshWfiSSID();
					}
				}
			};

			// Remembered so the unregister uses the same context that registered the receiver.
			wifiBCastContext = mContext;
			mContext.registerReceiver(wifiBCastReceiver, i);
			Log.d("app","wifiBCastReceiver registered receiver");
			WifiManager w = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			// The first scan starts the cycle handled by the receiver.
			w.startScan();
		}
		else
		{
			// With no receiver registered this does nothing, e.g. when the toggle is switched off
			// twice.
			if (wifiBCastReceiver!=null)
			{
				wifiBCastContext.unregisterReceiver(wifiBCastReceiver);
				wifiBCastReceiver = null;
				Log.d("app","wifiBCastReceiver unregistered receiver");
			}
		}

	}

	int getActionFromRadioGroup()
	{
		int returnval = EYES_CBK_ACTION_DONOTHING;
			
		// An unmatched id, including -1 when nothing is checked, leaves DONOTHING.
		int cid = rg_postactions.getCheckedRadioButtonId();
        
		if (cid == R.id.radio_action_donothing)
			returnval = EYES_CBK_ACTION_DONOTHING;
		else if (cid == R.id.radio_action_fullscreen)
			returnval = EYES_CBK_ACTION_FULLSCREEN;
		else if (cid == R.id.radio_action_mozaik)
			returnval = EYES_CBK_ACTION_MAIN;
		else if (cid == R.id.radio_action_details)
			returnval = EYES_CBK_ACTION_DETAILS;

		return returnval;
	}
	
	/**
	 * Checks only the button for the given code; a code with no button, e.g. REFRESH, leaves all
	 * four unchecked. Needs the dialog built by showDialog.
	 */
	void setRadioGroupFromAction(int action)
	{
		boolean isDonothing=false;
		boolean isMain=false;
		boolean isFullscreen=false;
		boolean isDetails=false;

		switch (action)
		{
		case EYES_CBK_ACTION_DONOTHING:isDonothing=true;break;
		case EYES_CBK_ACTION_FULLSCREEN:isFullscreen=true;break;
		case EYES_CBK_ACTION_DETAILS:isDetails=true;break;
		case EYES_CBK_ACTION_MAIN:isMain=true;break;
		}

		((RadioButton) dialog.findViewById(R.id.radio_action_donothing)).setChecked(isDonothing);
		((RadioButton) dialog.findViewById(R.id.radio_action_fullscreen)).setChecked(isFullscreen);
		((RadioButton) dialog.findViewById(R.id.radio_action_mozaik)).setChecked(isMain);
		((RadioButton) dialog.findViewById(R.id.radio_action_details)).setChecked(isDetails);
	}


}
