package com.calvifen.RawVisionPP;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.licensing.LicenseManager;

public class RawVisionPP extends Activity {

	Button button_menu_browse ;
	Button button_menu_import ;
    

	  //	MODIFY THIS BEFORE BUILDING :
	  /* set to FALSE if there's NO demo version available */
	 static boolean isDemoActivable = true ;
	/* set to TRUE if full-version mode is wanted
	 *  FALSE : demo mode is enabled */
	 static boolean isLicensed = false ;
	 static boolean isFirstStart = true ;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// full screen mode
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu_layout);
		
		LicenseManager.set_isDemoActivable(isDemoActivable);
		
		if ( isLicensed )
			LicenseManager.setHasTheRight(true);
		else
		{
			SharedPreferences settings = getSharedPreferences("LIC", 0);
			String key = settings.getString("code", "");
			if (key.equals(""))
			{
				LicenseManager.setHasTheRight(false);
			}
			else
			{
				LicenseManager.setHasTheRight(true);
			}
		}
		TextView textView_version = (TextView)findViewById(R.id.textView_version);
        try {
			textView_version.setText("v " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}       
        final Activity self = this ;
// call the BrowserActivity so that statusbarnotif et al are open
// finish the RVPP activity so that on RVPP pause you end up with a running task and not RVPP
		if ( isFirstStart )
		{
        new Thread() {
			public void run() {
				// wait 2 seconds before leaving the start screen
				try
				{
				  Thread.sleep(2000);
				}
				catch (Exception e) {}
				// if RVPP was in background when started, don't do anything with RBA
				if ( isFirstStart == true )
				{
					isFirstStart = false ;
// open RBA on its default dir/page
		        	Intent intent = new Intent();
		        	intent.setClass(self, RawBrowserActivity.class);
					startActivity(intent);

					isFirstStart = true ;
					finish();
				}
				else
				{
					isFirstStart = true ;
					finish();					
				}
			}
		}.start();		
		}
	}


	@Override
	public void onResume() {

		super.onResume();
		if ( isFirstStart == false )
		{
			isFirstStart = true ;
			finish();
		}
	}

}
