/*
 * Shows a settings dialog for receiving camera uploads over Wi-Fi, and starts or stops a server
 * that writes those uploads into a chosen folder. showDialog builds the views and loads the saved
 * preferences, which are written back on dismiss and on every toggle of the start button.
 * Switching on checks the license and the upload key, optionally registers a Wi-Fi receiver that
 * steers the device to a saved network, then starts the server on a worker thread; failures go
 * through a Handler that resets the toggle. The server and receiver are static, so they outlive a
 * dialog, and a later dialog shows the toggle as on while a server exists. Each received file is
 * saved and reported to the listener with the chosen post-action and sound setting.
 */
package com.calvifen.RawVision.tools;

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

import com.calvifen.RawVision.R;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.tools.FolderChooser;
import com.calvifen.tools.FolderChooserCallback;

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

public class EyefiDialoger implements View.OnClickListener, FolderChooserCallback, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Post-action codes given to the listener; only DONOTHING, FULLSCREEN, MAIN and DETAILS map to
	 * radio buttons, so only those four are stored and restored by the dialog.
	 */
	public static final int EYES_CBK_ACTION_DONOTHING=0;
	public static final int EYES_CBK_ACTION_REFRESH=1;
	public static final int EYES_CBK_ACTION_WIFION=2;
	public static final int EYES_CBK_ACTION_WIFIOFF=3;
	public static final int EYES_CBK_ACTION_FULLSCREEN=4;
	public static final int EYES_CBK_ACTION_DETAILS=5;
	public static final int EYES_CBK_ACTION_MAIN=6;

	/**
	 * Keys inside the private preferences file named by PREFS_IMPORT.
	 */
	private static final String PREFS_EYEFI_IS_AUTOCONNECT = "eyefi:isAutoConnect";
	private static final String PREFS_EYEFI_SAVEDSSID = "eyefi:savedSSID";
	private static final String PREFS_EYEFI_UPLOADKEY = "eyefi:uploadkey";
	private static final String PREFS_DESTFOLDER = "eyefi:destfolder";
	private static final String PREFS_EYEFI_ACTION_ON_FILE = "eyefi:actionOnFile" ;
	private static final String PREFS_EYEFI_SOUND_ON_FILE = "eyefi:soundOnFile" ;
	private static final String PREFS_IMPORT = "eyefi";

	private EyefiDialogerListener listener = null;
	/**
	 * Static so a running server survives the dialog closing; showDialog reads it to set the
	 * toggle, and the stop branch closes and clears it.
	 */
	public static EyeFiServer server=null;
	/**
	 * Static too, so a later dialog's stop branch can unregister a receiver that an earlier dialog
	 * registered.
	 */
	public static BroadcastReceiver wifiBCastReceiver=null;
	/**
	 * The context that registered wifiBCastReceiver, the only one that can unregister it.
	 */
	private static Context wifiBCastContext=null;
	private Context mContext=null;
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
	/**
	 * Value of the "errortype" bundle entry that the start thread sends to handler when starting
	 * fails.
	 */
	private static final int MSG_TYPE_SERVERCANNOTBESTARTED = 1;

	public EyefiDialoger(Context context, EyefiDialogerListener listener) {
		mContext=context;
		this.listener = listener;
	}	
	
	/**
	 * Reads every bound view, so it needs showDialog to have run first. It is called on dismiss
	 * and before each start or stop, so the values the server thread reads match what is stored.
	 */
	private void savePrefs() {
    	SharedPreferences.Editor prefs=mContext.getSharedPreferences(PREFS_IMPORT, Context.MODE_PRIVATE).edit();
    	prefs.putString(PREFS_EYEFI_UPLOADKEY, editUploadKey.getText().toString());
    	prefs.putString(PREFS_DESTFOLDER, destFolder.getText().toString());
    	prefs.putString(PREFS_EYEFI_SAVEDSSID, savedWifi.getText().toString());
    	prefs.putBoolean(PREFS_EYEFI_SOUND_ON_FILE, cbSoundOnFile.isChecked());
    	prefs.putInt(PREFS_EYEFI_ACTION_ON_FILE, getActionFromRadioGroup());
    	prefs.putBoolean(PREFS_EYEFI_IS_AUTOCONNECT, cbAutoConnect.isChecked());
    	prefs.commit();		
	}
   
    
    /**
     * Defaults: the external storage root as folder, empty key and SSID, sound on, autoconnect off
     * and the fullscreen post-action.
     */
    private void loadPrefs() {
    	SharedPreferences prefs=mContext.getSharedPreferences(PREFS_IMPORT, Context.MODE_PRIVATE);
    	destFolder.setText(prefs.getString(PREFS_DESTFOLDER, Environment.getExternalStorageDirectory().getPath()));
    	editUploadKey.setText(prefs.getString(PREFS_EYEFI_UPLOADKEY, ""));
    	savedWifi.setText(prefs.getString(PREFS_EYEFI_SAVEDSSID, ""));
    	cbSoundOnFile.setChecked(prefs.getBoolean(PREFS_EYEFI_SOUND_ON_FILE,true));
    	cbAutoConnect.setChecked(prefs.getBoolean(PREFS_EYEFI_IS_AUTOCONNECT,false));
    	setRadioGroupFromAction( prefs.getInt(PREFS_EYEFI_ACTION_ON_FILE, EYES_CBK_ACTION_FULLSCREEN));
    }
    
	/**
	 * Order matters here: currWifi must be bound before refreshWfiSSID, every view must be bound
	 * before loadPrefs, and the toggle is set last because checking it runs onCheckedChanged,
	 * which saves the just-loaded values.
	 */
	public void showDialog(){	
		dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.eyefi_dlg);
		dialog.setTitle(R.string.title_dlg_eyefi);
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				savePrefs();
			}
		});
		
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

		editUploadKey = (EditText)dialog.findViewById(R.id.editText_uploadkey);
		imm.hideSoftInputFromWindow(editUploadKey.getWindowToken(), 0);

		destFolder = (TextView)dialog.findViewById(R.id.textView_destrootfolder);		
		but_folderChange = (Button)dialog.findViewById(R.id.button_change_destfolder);
		but_folderChange.setOnClickListener(this);
		but_start = (ToggleButton)dialog.findViewById(R.id.toggleButton_start);
		but_start.setOnCheckedChangeListener(this);
		
		Button but_wifisettings = (Button)dialog.findViewById(R.id.button_wifisettings_activity);
		but_wifisettings.setOnClickListener(this);
		currWifi = (TextView)dialog.findViewById(R.id.textView_res_curnet);
		currWifi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshWfiSSID();				
			}
		});
		refreshWfiSSID();
		savedWifi = (TextView)dialog.findViewById(R.id.TextView_res_savednet);
		Button but_savednet = (Button)dialog.findViewById(R.id.button_savenet);
		but_savednet.setOnClickListener(this);
		cbAutoConnect = (CheckBox)dialog.findViewById(R.id.checkBox_wifi_autoconnect);
						
		cbSoundOnFile = (CheckBox)dialog.findViewById(R.id.checkBox_post_playsound);
		
		ImageView iv=(ImageView)dialog.findViewById(R.id.imageView_info) ;
		iv.setOnClickListener(this);
		
		rg_postactions = (RadioGroup)dialog.findViewById(R.id.radioGroup_actions);
		
		// Runs only after all views are found, since loadPrefs writes into each of them.
		loadPrefs(); //Temptative charger les préférences
		
		// Checking the toggle fires onCheckedChanged; with a valid license it stops at the
		// server!=null test, so no second server is started.
		if(server!=null)
			but_start.setChecked(true);		

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}
	void refreshWfiSSID()
	{
		WifiManager wman = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wfinf = wman.getConnectionInfo();
		// getSSID usually returns the name wrapped in double quotes, which is why the save button
		// strips them and the receiver adds them back.
		currWifi.setText(wfinf.getSSID());
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_change_destfolder)
		{
			// The chosen path comes back through onFolderSelected.
			new FolderChooser(mContext,this);
		}else if(v.getId() == R.id.button_wifisettings_activity)
		{
			// Opens the system Wi-Fi settings screen by explicit component; FLAG_ACTIVITY_NEW_TASK
			// lets this start from a context that is not an Activity.
			Intent intent = new Intent( Intent.ACTION_MAIN, null);
			intent.addCategory( Intent.CATEGORY_LAUNCHER );
			ComponentName cn = new ComponentName( "com.android.settings", "com.android.settings.wifi.WifiSettings" );
			intent.setComponent( cn );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			mContext.startActivity( intent );
		}
		else if(v.getId() == R.id.button_savenet)
		{
			// Strips one surrounding pair of quotes: "\"HomeNet\"" is stored as "HomeNet"; a name
			// not wrapped at both ends is kept as it is.
			savedWifi.setText(currWifi.getText().toString().replaceAll("^\"(.*)\"$", "$1"));
		}else if(v.getId() == R.id.imageView_info)
		{
			// Opens a web search about getting the upload key.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.com/search?q=eyefi+get+uploadkey"));
			mContext.startActivity(browserIntent);
		}
	}

	@Override
	public void onFolderSelected(String path) {
		destFolder.setText(path);
		
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		
		if(view.getId()==R.id.toggleButton_start)
		{
			// Saving before anything else means the worker thread and later dialogs use the values
			// shown right now.
			savePrefs();
			if(view.isChecked())
			{
				if(!LicenseManager.checkValidity(mContext))
				{
					view.setChecked(false); //Since the license is invalid the eyefi connection cannot accept connections
					return;
				}
				// A server that already exists, as when showDialog re-checks the toggle, means
				// there is nothing to start.
				if(server != null)
					return;
				
				final String uploadKey = editUploadKey.getText().toString();
				// The key must be exactly 32 characters; any other length resets the toggle and
				// shows a message without starting anything.
				if(uploadKey.length()!=32)
				{
					view.setChecked(false);
					Toast.makeText(mContext, R.string.eye_err__wrong_uploadkey, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The receiver is registered before the server starts; if starting fails, the
				// handler unchecks the toggle, and the stop branch unregisters it again.
				setAutoConnect(cbAutoConnect.isChecked());
				
				// Starting the server runs off the UI thread; the upload key is captured now, the
				// folder text is read when the thread runs.
				Thread thread = new Thread(){
					@Override
					public void run()
					{
						try {
							EyeFiConf conf = new EyeFiConf(uploadKey);
							// The folder is fixed for this server, so changing it later takes
							// effect only after a restart.
							server = EyeFiServer.start(conf, new FileEyeFiHandler(new File(destFolder.getText().toString())));
							// Switched off while it started, the stop path found no server to close.
							if(server!=null && !but_start.isChecked())
							{
								server.close();
								server=null;
								return;
							}
							// A null server is sent down the same error path as an exception, so
							// both give one message.
							if(server!=null)
							{
								if(listener!=null)
									listener.onSeverStateChanged(true);
							}
							else
							{
								throw new Exception();
							}
						} catch (Exception e) {
							// Views are not touched here; the message goes to handler, which shows
							// the toast and unchecks the toggle.
							Message msg = handler.obtainMessage();
					        Bundle b = new Bundle();
					        b.putInt("errortype", MSG_TYPE_SERVERCANNOTBESTARTED);
					        msg.setData(b);
					        handler.sendMessage(msg);
						}
						
					}
				};
				thread.start();
				
			
			}else
			{ 
				// Also reached when handler or the license check unchecks the toggle, so a failed
				// start ends with the receiver gone and the listener told the server is off.
				setAutoConnect(false);
				if(server!=null)
					server.close();
				server=null;
				listener.onSeverStateChanged(false);
			}
			
		}
		else if(view.getId()== R.id.checkBox_wifi_autoconnect)
		{
			
		}
		
	}
	/**
	 * Automatic connection to preferred network
	 * */
	private void setAutoConnect(boolean isAutoconnect)
	{
		// While registered, every scan result either confirms the saved network, rescans, or
		// enables it and rescans, so scanning repeats until the receiver is unregistered;
		// connectivity changes only refresh the shown SSID.
		if(isAutoconnect)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			wifiBCastReceiver= new BroadcastReceiver() {			
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
						WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						String mySsid=savedWifi.getText().toString();
						try {
							//Already connected to the selected net?
							if(("\""+mySsid+"\"").equals(wifiManager.getConnectionInfo().getSSID())){
								wifiManager.startScan();
								Log.d("app", "onReceive: déjà connecté ");								
								return;
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						//Is the selected net/ssid available (physically on air)?
						boolean isMySavedAlive=false;
						// Scan results hold unquoted names, so they are compared with mySsid
						// directly.
						List<ScanResult> scanList= wifiManager.getScanResults();
						for (ScanResult scanResult : scanList) {
							if(scanResult.SSID.equals(mySsid)){
								isMySavedAlive=true;
							}
						}
						Log.d("app", "onReceive:isMySavedAlive "+isMySavedAlive);
						if(!isMySavedAlive){
							wifiManager.startScan();
							return;
						}

						// Configured networks store their SSIDs quoted, hence mySsidQuoted here.
						List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
						String mySsidQuoted="\""+mySsid+"\"";
						for (WifiConfiguration wifiConfiguration : wifiList) {
				            Log.d("app", "c1 network "+wifiConfiguration.SSID +" / "+mySsidQuoted);
							if(wifiConfiguration.SSID.equals(mySsidQuoted)){
					            Log.d("app", "going  network to "+mySsidQuoted);
					            // The second argument true disables the other configured networks
					            // so the device moves to this one.
					            boolean enabledSucc=wifiManager.enableNetwork(wifiConfiguration.networkId, true);
					            Log.d("app", "switched network to "+mySsidQuoted+" = "+enabledSucc);
							}
						}
						// Rescanning after each result keeps the loop going while the receiver is
						// registered.
						wifiManager.startScan();

						
					}else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
						Log.d("app", "ConnectivityManager.CONNECTIVITY_ACTION "	);
						
						refreshWfiSSID();
					}
				}
			};
			// Kept so unregistration uses the same context that registered the receiver.
			wifiBCastContext=mContext;
			mContext.registerReceiver(wifiBCastReceiver, intentFilter);
			Log.d("app", "wifiBCastReceiver registered receiver");
			WifiManager mainWifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			// This first scan starts the loop; later scans are requested from onReceive.
			mainWifi.startScan(); //KICK ONCE
			
		}
		else if(wifiBCastReceiver!=null)
		{
			wifiBCastContext.unregisterReceiver(wifiBCastReceiver);
			wifiBCastReceiver=null;
			Log.d("app", "wifiBCastReceiver unregistered receiver");
		}
		
	}
	/**
	 * Maps the checked radio id to an action code; no selection (-1) or an unknown id gives
	 * DONOTHING. Also called on each upload, so the live selection is used.
	 */
	int getActionFromRadioGroup(){
		int savedRadionSelection = rg_postactions.getCheckedRadioButtonId();
		
		if(savedRadionSelection==R.id.radio_action_donothing)
			return EyefiDialoger.EYES_CBK_ACTION_DONOTHING;
		else if(savedRadionSelection==R.id.radio_action_fullscreen)
			return EyefiDialoger.EYES_CBK_ACTION_FULLSCREEN;
		else if(savedRadionSelection==R.id.radio_action_mozaik)
			return EyefiDialoger.EYES_CBK_ACTION_MAIN;
		else if(savedRadionSelection==R.id.radio_action_details)
			return EyefiDialoger.EYES_CBK_ACTION_DETAILS;
		
		return EyefiDialoger.EYES_CBK_ACTION_DONOTHING;
		
	}
	/**
	 * Each of the four buttons is set explicitly so only the match is checked; WIFION, WIFIOFF,
	 * REFRESH or unknown values leave all four unchecked.
	 */
	void setRadioGroupFromAction (int action){
		boolean b_donothing=false,b_fullscreen=false,b_mozaik=false,b_details=false;
		
		switch (action) {
		case EyefiDialoger.EYES_CBK_ACTION_DONOTHING:b_donothing=true;
			break;
		case EyefiDialoger.EYES_CBK_ACTION_FULLSCREEN:b_fullscreen=true;
			break;
		case EyefiDialoger.EYES_CBK_ACTION_MAIN: b_mozaik=true;
			break;
		case EyefiDialoger.EYES_CBK_ACTION_DETAILS:b_details=true;
			break;
		default:
			break;
		}
		
		((RadioButton)dialog.findViewById(R.id.radio_action_donothing)).setChecked(b_donothing);
		((RadioButton)dialog.findViewById(R.id.radio_action_fullscreen)).setChecked(b_fullscreen);
		((RadioButton)dialog.findViewById(R.id.radio_action_mozaik)).setChecked(b_mozaik);
		((RadioButton)dialog.findViewById(R.id.radio_action_details)).setChecked(b_details);
		
		
	}

	/**
	 * Handler given to the server; startUpload returns one UploadHandler per upload that remembers
	 * the files it wrote, so abort can delete them and commit keeps them.
	 */
	class FileEyeFiHandler implements EyeFiHandler {

		private File folder;

		public FileEyeFiHandler(File folder) {
			this.folder = folder;
		}

		@Override
		public UploadHandler startUpload(final EyeFiCard card,
				final String file) {
			return new UploadHandler() {

				private List<File> files = new ArrayList<File>();

				@Override
				public void handleFile(String path, Date lastModified,
						InputStream input) throws IOException {
					Log.d("app", "SUCCESS a file has arrived");
					// Keep only the file name so uploads stay inside the destination folder
					File outf = new File(folder, new File(path).getName());
					// A file with the same name in the folder is overwritten.
					OutputStream out = new FileOutputStream(outf);
					byte[] buffer = new byte[4096];
					try {
						while (true) {
							// Copies in 4096-byte chunks until read returns -1; the stream is
							// closed even if the copy throws, and such a file is not added to
							// files.
							int n = input.read(buffer);
							if (n < 0) {
								break;
							}
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
					// Keeps the camera's modification time on the saved copy.
					outf.setLastModified(lastModified.getTime());
					files.add(outf);
					if (listener != null) {
						// Reports each saved file with the radio selection and sound checkbox as
						// they are at that moment.
						listener.onEyeFileImportCompleted(outf,getActionFromRadioGroup(),cbSoundOnFile.isChecked());
					}
				}

				@Override
				public void abort() {
					// Deletes every file written during this upload, oldest first.
					for (; !files.isEmpty();) {
						File file = files.remove(0);
						file.delete();
					}
				}

				@Override
				public void commit() {
					// Forgetting the list leaves the files on disk, so a later abort deletes
					// nothing.
					files.clear();
				}
			};
		}

		@Override
		public void onNewIncomingFile() {
			// Forwarded unchanged to the listener, if one was given.
			if (listener != null) {
				listener.onNewIncomingFile();
			}
		}
	}
	
	/**
	 * Created without a Looper argument, so it runs messages on the thread that constructed this
	 * object; only the server-start failure is handled.
	 */
	final Handler handler = new Handler() {

		@Override
        public void handleMessage(Message msg) {
			Bundle bundle=msg.getData();
			if(bundle.getInt("errortype")==MSG_TYPE_SERVERCANNOTBESTARTED){
				Toast.makeText(mContext, R.string.eye_err_server_startup_ko, Toast.LENGTH_SHORT).show();
				// Unchecking fires onCheckedChanged, whose stop branch unregisters the receiver
				// and tells the listener the server is off.
				but_start.setChecked(false);
			}
        }
    };

}
