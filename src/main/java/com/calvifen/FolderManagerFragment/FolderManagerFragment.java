/*
 * Shows a list of favourite folder paths, a list of the folders found directly under the
 * filesystem root, a USB camera section and a settings footer, and passes taps on them to the
 * onFolderActionListener the host has set. onActivityCreated looks up the views, builds both
 * adapters and fills the folder list, so it must run before onResume. The first onResume loads the
 * favourites and assigns settings, which onPause needs. onPause saves the favourites as a
 * colon-joined string under "favs" and the list position under "position" in the "FolderPrefs"
 * preferences file.
 */
package com.calvifen.FolderManagerFragment;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.FolderManagerFragment.ListAdapter.FavListAdapter;
import com.calvifen.FolderManagerFragment.ListAdapter.FolderListAdapter;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.tools.FolderData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FolderManagerFragment extends Fragment {

	private boolean isStartingUp;
	/**
	 * Font size for both list adapters, read as a string from the RVPrefs file; a stored value
	 * that is not an integer makes parseInt throw.
	 */
	private int textSize;
	 /** The name of the file where we store our preferences*/
	public static final String PREFS_NAME 		= "FolderPrefs";
	private ListView folderList 		= null;
	private ListView favList 			= null;

	/** Fav folders list adapter*/
	private FavListAdapter favAdapter = null;
	private LinearLayout usbSection 			= null;

	private TextView usbTitle 				= null;
	/**
	 * Assigned only in the first onResume; the preference listener and onPause both rely on it.
	 */
	SharedPreferences settings;
	/**
	 * Update the fav list when the SharedPreferences  "favs" key changes
	 */
	SharedPreferences.OnSharedPreferenceChangeListener favsPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences prefs, String key) {		
			// prefs is compared by reference with settings, and the key is matched ignoring case.
			// Each stored entry goes through addFavFolder, whose duplicate check skips paths
			// already listed, so this only adds entries and never removes any.
			if (prefs==settings && key.equalsIgnoreCase("favs")){
				for (String s:settings.getString("favs", "").split(":"))
					addFavFolder(s,true);
				favAdapter.notifyDataSetChanged();
			}

		}
	};
	 /** Folder list adapter */
	private FolderListAdapter foldersAdapter = null;

	
	 /**
	  * the parent activity should implement this
	  */
	public interface onFolderActionListener
	{
		/**
		 * Called when the USB camera section has been clicked
		 */
		public void onUSBChoosen();
		/**
		 * Called when a folder has been chosen
		 * @param f the chosen folder
		 */
		public void onFolderChoosen(File f);
		/**
		 * Called when the settings footer has been clicked
		 */
		public void onSettingsClicked();

	}
	/**
	 * Stays null until setFolderActionListener is called; every callback checks it and does
	 * nothing while it is null.
	 */
	private onFolderActionListener listener = null;
	
	/**
	 * The framework recreates fragments through this public no-argument constructor.
	 */
	public FolderManagerFragment()
	{
		super();
	}
	
	/**
	 * Remove the item at index position
	 * @param position
	 */
	public void remFavFolder(int position){
		// Edits the adapter's own list in place; a position outside 0..size-1 throws
		// IndexOutOfBoundsException.
		ArrayList<String>array=favAdapter.getItems();;
		array.remove(position);
		Toast.makeText(getActivity(), R.string.error_remfav_ok, Toast.LENGTH_SHORT).show();
		favAdapter.notifyDataSetChanged();
		if (array.size()==0)
			((TextView)getActivity().findViewById(R.id.textView_nofav)).setVisibility(View.VISIBLE);
	}

	/**
	 * Add the item to the fav folder list
	 * @param folder
	 * @param nomsg true if no message should be triggered, false else
	 */
	public void addFavFolder(String folder,boolean nomsg){
		// Linear scan with case-sensitive equals, so "/a" and "/A" count as different favourites.
		boolean found=false;
		ArrayList<String>array=favAdapter.getItems();
		for (String s:array)
			if (folder.equals(s)){
				found=true;
				break;
			}
		// A duplicate only raises a toast, and only when nomsg is false. An empty path is dropped
		// silently. A new entry also hides the "no favourites" text.
		if (found){
			if (!nomsg)
				Toast.makeText(getActivity(), R.string.error_addfav_exists, Toast.LENGTH_SHORT).show();				
		} else if (!folder.equals("")){				
			array.add(folder);
			favAdapter.notifyDataSetChanged();
			if (!nomsg)
				Toast.makeText(getActivity(), R.string.error_addfav_ok, Toast.LENGTH_SHORT).show();				
			((TextView)getActivity().findViewById(R.id.textView_nofav)).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.foldermanager, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Log.d("app","starting onActivityCreated");
		// Makes the next onResume load favourites and register the listener once for this view;
		// later resumes only register the listener again.
		isStartingUp=true;

		// Views are found through the activity, so the fragment's layout must already be attached.
		// The USB section stays hidden until toggleUSBSection gets a camera name.
		usbSection=(LinearLayout)getActivity().findViewById(R.id.linearLayout_usb);
		usbTitle=(TextView)getActivity().findViewById(R.id.textView_camera);
		usbTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener!=null)
					listener.onUSBChoosen();
			}
		});
		usbSection.setVisibility(View.GONE);

		TextView footerTitle = (TextView)getActivity().findViewById(R.id.textView_settings);
		footerTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener!=null)
					listener.onSettingsClicked();
			}
		});

		textSize=Integer.parseInt(getActivity().getSharedPreferences(RVPrefs.PREF_NAME, 0).getString("folder_textsize_list", "18"));
		favList=(ListView)getActivity().findViewById(R.id.listView_fav);
		favAdapter=new FavListAdapter(getActivity(),0,null,this,textSize);
		favList.setAdapter(favAdapter);
		favList.setOnItemClickListener(favAdapter);
		favList.setOnItemLongClickListener(favAdapter);

		folderList=(ListView)getActivity().findViewById(R.id.expandableListView_folders);
		foldersAdapter=new FolderListAdapter(getActivity(),0,null,this,textSize);
		folderList.setAdapter(foldersAdapter);
		folderList.setOnItemClickListener(foldersAdapter);

		// Each row fades in over 50 ms while sliding down from one row height above over 100 ms.
		// The 0.5 delay is a fraction of the set's 100 ms, so each row starts 50 ms after the
		// previous one; for example, row 2 starts at 100 ms.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		LayoutAnimationController controller =
				new LayoutAnimationController(set, 0.5f);
		folderList.setLayoutAnimation(controller);
		folderList.setOnItemClickListener(foldersAdapter);
		folderList.setOnItemLongClickListener(foldersAdapter);

		// Fills the folder list with the subdirectories of "/".
		populateFolders(new File("/"),0);
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
	}


	public void setFolderActionListener(onFolderActionListener l){
		listener=l;
	}


	private void populateFolders(File file,int level) {
		Log.d("app", "populateFolders: "+file.toString());

		// listFiles returns null when the path cannot be listed; the adapter then keeps its
		// current list.
		File currentFolders[]=file.listFiles(new FolderFilter());
		if (currentFolders!=null){
			ArrayList<FolderData> list = new ArrayList<FolderData>();
			for (File f:currentFolders){
				FolderData fd=new FolderData(f,0,null);
				list.add(fd);
			}
			foldersAdapter.setFoldersList(list);
		}
	}

	/**
	 * Accepts directories only, so plain files never reach the folder list.
	 */
	static class FolderFilter implements FileFilter{
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	}

	
	public void onResume( )
    // Restore state variables. 
    {
		Log.d("app","FolderManagementFragment:onResume");
		super.onResume( ); 
		// True only for the first resume after onActivityCreated.
		if (isStartingUp){
			HorizontalScrollView hsv=(HorizontalScrollView)getActivity().findViewById(R.id.horizontalScrollView_folders);
			hsv.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					try {
						// Scrolls by the distance between the current x and the oldest x stored in
						// this event. For example, x 120 against 100 scrolls by +20 px. Events
						// with no history throw here and are ignored. Returning true consumes
						// every touch, so the scroll view does not handle touches itself.
						hsv.scrollBy((int)(event.getX()-event.getHistoricalX(0)), 0);			
					} catch (Exception e) {}
					return true;
				}
			});
			settings = getActivity().getSharedPreferences(PREFS_NAME, 0);		 
			settings.registerOnSharedPreferenceChangeListener(favsPrefsListener);
			// With no stored value, the split yields one empty entry, which addFavFolder ignores.
			for (String s:settings.getString("favs", "").split(":"))
				addFavFolder(s,true);
			favAdapter.notifyDataSetChanged();

			// Restores the first visible row saved by onPause or openFolder.
			folderList.setSelection(settings.getInt("position", 0));

			isStartingUp=false;
		}
		// onPause unregisters the listener, so every later resume registers it again.
		else settings.registerOnSharedPreferenceChangeListener(favsPrefsListener);
    }

	public void onPause( )
    // Save UI state changes of preferences
    {
		super.onPause( );
		// Unregistering before the commit keeps this fragment's own "favs" write from firing the
		// listener.
		settings.unregisterOnSharedPreferenceChangeListener(favsPrefsListener);
		SharedPreferences.Editor editor = settings.edit( );
		ArrayList<String>array=favAdapter.getItems();
		StringBuffer favs=new StringBuffer();
		// Each path gets a trailing colon, so "/a" and "/b" become "/a:/b:". When the value is
		// read back, split drops the trailing empty string.
		for (String s:array)	
			favs.append(s+":");
		editor.putString ("favs", favs.toString());
		editor.putInt("position", folderList.getFirstVisiblePosition());
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit( );
	}

	/**
	 * Impact the presence/absence of the USB section and change its title
	 * @param cameraName
	 */
	public void toggleUSBSection(String cameraName) {
		// null hides the USB section; any other value shows it with that name as its title.
		if (cameraName==null)
			usbSection.setVisibility(View.GONE);
		else{
			usbSection.setVisibility(View.VISIBLE);
			usbTitle.setText(cameraName);
		}
	}
	
	/**
	 * Call the listener mozaik display action
	 * @param dir
	 */
	public void showMozaik(File dir) {
		if (listener!=null)
			listener.onFolderChoosen(dir);
	}


	public void refresh(){
		foldersAdapter.notifyDataSetChanged();
	}


	/**
	 * Open the folder in the folder list, select it and store its position
	 * @param folder
	 */
	public void openFolder(File folder) {
		// The adapter works out the row of the folder; that row is scrolled to and saved under the
		// same "position" key that onPause writes.
		int position=foldersAdapter.openFolder(folder);
		Log.d("app", "FolderManagementFragment:openFolder: "+folder.toString()+"position:"+position);
		folderList.setSelection(position);
		
		// Opens the same file as PREFS_NAME through a local variable that hides the settings
		// field.
		SharedPreferences settings=getActivity().getSharedPreferences("FolderPrefs", 0);
		SharedPreferences.Editor editor = settings.edit( );
		editor.putInt("position", position);
		editor.commit( );

	}

    @TargetApi(Build.VERSION_CODES.FROYO)
    public int getScrOrientation() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Returns a Surface.ROTATION_* constant (0 to 3), the screen's rotation from its natural
        // orientation.
        int orientation = display.getRotation();
        return orientation;
    }
}
