/*
 * Shows the browsable folder list, a favourites list and a USB camera section that appears only on
 * demand. User actions are passed to an onFolderActionListener that the host activity sets.
 * onActivityCreated finds the views through the activity, builds both adapters and lists the
 * directories under "/", or under external storage when that gives nothing. The first onResume
 * after that loads favourites and the scroll position from FolderPrefs and listens for favourite
 * changes. onPause writes both back. Favourites are kept in the adapter's own list, which
 * addFavFolder and remFavFolder edit directly.
 */
package com.calvifen.RawVision.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.adapter.FavListAdapter;
import com.calvifen.RawVision.adapter.FolderListAdapter;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.tools.FolderData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FolderManagerFragment extends Fragment 
{
	private TextView	usbTitle		= null;
	private LinearLayout	usbSection	= null;
	private ListView		folderList	= null;
	private ListView		favList		= null;

	SharedPreferences		settings;
	public static final String	PREFS_NAME		= "FolderPrefs";
	private boolean			isStartingUp;
	private FolderListAdapter	foldersAdapter	= null;
	private FavListAdapter	favAdapter	= null;
	private onFolderActionListener listener = null;
	private int textSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.foldermanager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.d("app", "starting onActivityCreated");

		// Makes the next onResume run its one-time setup; onResume clears the flag when it
		// finishes.
		isStartingUp = true;

		usbSection = (LinearLayout) this.getActivity().findViewById(R.id.linearLayout_usb);
		usbTitle = (TextView) this.getActivity().findViewById(R.id.textView_camera);
		usbTitle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Unlike showMozaik, the three listener callbacks are called without a null check,
				// so setFolderActionListener must be called before the user can click.
				listener.onUSBChoosen();
			}
		});
		// Stays hidden until toggleUSBSection is given a non-null title.
		usbSection.setVisibility(View.GONE);
		TextView t = (TextView) this.getActivity().findViewById(R.id.textView_settings);
		t.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				listener.onSettingsClicked();
			}
		});
		
		// The size is stored as a string and parsed here, so a non-numeric value throws
		// NumberFormatException; "18" is used when the key is absent.
		textSize = Integer.parseInt(getActivity().getSharedPreferences(RVPrefs.PREF_NAME, Context.MODE_PRIVATE).getString("folder_textsize_list", "18"));
		favList = (ListView) this.getActivity().findViewById(R.id.listView_fav);
		// Both adapters get this fragment and the text size, and each serves as its own list's
		// click and long-click listener.
		favAdapter = new FavListAdapter(getActivity(), 0, null, this, textSize);
		favList.setAdapter(favAdapter);
		favList.setOnItemClickListener(favAdapter);
		favList.setOnItemLongClickListener(favAdapter);

		
		folderList = (ListView) this.getActivity().findViewById(R.id.expandableListView_folders);
		foldersAdapter = new FolderListAdapter(getActivity(),0, null, this, textSize);
		folderList.setAdapter(foldersAdapter);
		folderList.setOnItemClickListener(foldersAdapter);

	      // Each row fades in over 50 ms and slides down from one row height above over 100 ms.
	      AnimationSet set = new AnimationSet(true);
	      
	      Animation animation = new AlphaAnimation(0.0f, 1.0f);
	      animation.setDuration(50);
	      set.addAnimation(animation);
	      
	      Animation translateAnimation = new TranslateAnimation(
	          Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	          Animation.RELATIVE_TO_SELF,-1.f,  Animation.RELATIVE_TO_SELF, 0.0f
	      );
	      translateAnimation.setDuration(100);
	      set.addAnimation(translateAnimation);
	      
	      // A delay of 0.5 starts each row half an animation duration after the row before it, so
	      // rows appear one after another.
	      LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
	      folderList.setLayoutAnimation(controller);

	      folderList.setOnItemClickListener(foldersAdapter);
	      folderList.setOnItemLongClickListener(foldersAdapter);
	      
	      // Falls back to external storage when listing the filesystem root leaves the adapter
	      // empty.
	      populateFolders(new File("/"), 0);
	      if(foldersAdapter.getCount() == 0)
	    	  populateFolders(Environment.getExternalStorageDirectory(), 0);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	public void setFolderActionListener(onFolderActionListener listener) 
	{
	    this.listener = listener;
	}
	
	/**
	 * Accepts only directories, so plain files never enter the folder list.
	 */
	static class FolderFilter implements FileFilter
	{
		@Override
		public boolean accept(File f)
		{
			if(f.isDirectory())
				return true;
			return false;
		}
	}
	/**
	 * Replaces the adapter's whole list with the immediate subdirectories of startD, each wrapped
	 * with 0 and null. If listFiles returns null, because the directory is unreadable or is not a
	 * directory, the current list is left as it is.
	 */
	private void populateFolders(File startD, int lvl)
	{
		Log.d("app", "populateFolders: " + startD.toString());
		File files[] = startD.listFiles(new FolderFilter());
		if(files == null)
			return;
		final ArrayList<FolderData> l = new ArrayList<FolderData>();
		for(File f: files)
		{
			l.add(new FolderData(f, 0, null));			
		}
		foldersAdapter.setFoldersList(l);
	}

	/**
	 * Implemented by the host, which decides what choosing a folder, the USB section or settings
	 * does.
	 */
	public interface onFolderActionListener 
	{
	    void onFolderChoosen(File f);
	    void onUSBChoosen();
	    void onSettingsClicked();
	}

	@Override
	public void onResume()
	{
		Log.d("app", "FolderManagementFragment:onResume");

		super.onResume();

		// Everything below runs only on the first resume after onActivityCreated, because the flag
		// is cleared at the end.
		if (!isStartingUp)
			return;
		
		final HorizontalScrollView hsv = (HorizontalScrollView) getActivity().findViewById(R.id.horizontalScrollView_folders);
		hsv.setOnTouchListener(new View.OnTouchListener() {
		     @Override
		     public boolean onTouch(View v, MotionEvent event) {
		              // Scrolls by the distance between the current and first historical x. An
		              // event with no history samples is skipped by the catch. Returning true
		              // consumes every touch.
		              try{hsv.scrollBy((int) (event.getX() - event.getHistoricalX(0)), 0);} catch(Exception e) { /* do nothing */};
		         return true;
		     }
		 });

		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.registerOnSharedPreferenceChangeListener(favsPrefsListener);

		// Favourites are one string joined by ":". onPause leaves a trailing ":", which split
		// drops: "/a:/b:" becomes ["/a", "/b"]. An empty string gives [""], which addFavFolder
		// ignores. A path that itself contains ":" would be split apart.
		String s = settings.getString("favs", "");
		String[] favPaths = s.split(":");
		for (String f : favPaths)
			this.addFavFolder(f, true);

		favAdapter.notifyDataSetChanged();

		// restore last scroll position

		folderList.setSelection(settings.getInt("position", 0));

		isStartingUp = false;
		
		  // Both the folder icon and the folder title jump back to external storage: they notify
		  // the host and then list that directory again.
		  View.OnClickListener l = new View.OnClickListener() 
		  {
				
				@Override
				public void onClick(View v) 
				{
					listener.onFolderChoosen(Environment.getExternalStorageDirectory());
					populateFolders(Environment.getExternalStorageDirectory(), 0);
				}
			};
			this.getActivity().findViewById(R.id.imageView_icon_folder).setOnClickListener(l);
			this.getActivity().findViewById(R.id.textView_title_folder).setOnClickListener(l);
}

	@Override
	public void onPause()
	{
		super.onPause();

		// Unregistered before the write below, so this fragment's own commit does not call back
		// into favsPrefsListener.
		settings.unregisterOnSharedPreferenceChangeListener(favsPrefsListener);

		SharedPreferences.Editor editor = settings.edit();
		ArrayList<String> favs = favAdapter.getItems();
		StringBuffer favsString = new StringBuffer();
		for (String s : favs)
			favsString.append(s + ":");
		editor.putString("favs", favsString.toString());

		// commit writes at once, so the saved favourites and position are in place before the
		// fragment goes on.
		editor.putInt("position", folderList.getFirstVisiblePosition());

		editor.commit();


	}
	
	/**
	 * Reacts only to the "favs" key of this fragment's own preferences. It re-adds every stored
	 * path silently, and duplicates are skipped by addFavFolder. It only adds entries and never
	 * removes those that are missing from the stored string.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener	favsPrefsListener	= new SharedPreferences.OnSharedPreferenceChangeListener()
												{

													public void onSharedPreferenceChanged(SharedPreferences prefs,
															String key)
													{
														if (prefs != settings || !key.equalsIgnoreCase("favs"))
															return;
														String s = settings.getString("favs", "");
														String[] favPaths = s.split(":");
														for (String f : favPaths)
															addFavFolder(f, true);

														favAdapter.notifyDataSetChanged();
													}
												};

	/**
	 * A null title hides the USB section; any other value shows it with that text.
	 */
	public void toggleUSBSection(String title)
	{
		if(title == null)
			usbSection.setVisibility(View.GONE);
		else
		{
			usbSection.setVisibility(View.VISIBLE);
			usbTitle.setText(title);
			
		}
	}

	public void showMozaik(File folder)
	{
		if (listener != null)
			listener.onFolderChoosen(folder);
	}
	
	public void refresh()
	{
		foldersAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes by index from the adapter's list, so position must be within range. The change
	 * reaches storage only when onPause writes the list.
	 */
	public void remFavFolder(int position)
	{
		ArrayList<String> al = favAdapter.getItems();
		al.remove(position);
		Toast.makeText(getActivity(), R.string.error_remfav_ok, Toast.LENGTH_SHORT).show();
		favAdapter.notifyDataSetChanged();
		if(al.size() == 0)
			((TextView) getActivity().findViewById(R.id.textView_nofav)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The duplicate test uses exact, case-sensitive string equality over the whole list.
	 * Duplicates and "" are never added. The "exists" toast is shown only when silent is false.
	 */
	public void addFavFolder(String folderEntry, boolean silent)
	{
		ArrayList<String> al = favAdapter.getItems();
		boolean found = false;

		for (String s : al)
		{
			if (folderEntry.equals(s))
			{
				found = true;
				break;
			}
		}

		if (found)
		{
			if(!silent)
				Toast.makeText(getActivity(), R.string.error_addfav_exists, Toast.LENGTH_SHORT).show();
			return;
		}
		if(folderEntry.equals(""))
			return;
		al.add(folderEntry);
		favAdapter.notifyDataSetChanged();
		if(!silent)
			Toast.makeText(getActivity(), R.string.error_addfav_ok, Toast.LENGTH_SHORT).show();
		
		((TextView) getActivity().findViewById(R.id.textView_nofav)).setVisibility(View.INVISIBLE);
	}

	public void openFolder(File item)
	{
	
		// The adapter expands the folder and returns the row to scroll to. That row is saved at
		// once, so a later first resume restores it.
		int position = foldersAdapter.openFolder(item);
		
	      Log.d("app", "FolderManagementFragment:openFolder: " + item.toString() + "position:" + position);

	      folderList.setSelection(position);
	      
	      SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	      SharedPreferences.Editor editor = settings.edit();
	      editor.putInt("position", position);
	      editor.commit();
	}
	
	/**
	 * Returns the display's rotation constant from 0 to 3, as Display.getRotation gives it.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public int getScrOrientation()
	{
		return getActivity().getWindowManager().getDefaultDisplay().getRotation();
	}
}
