package com.calvifen.RawVision;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calvifen.licensing.LicenseManager;

/**
 * Start screen: shows the version, sets the license state, and after about two seconds opens
 * RawBrowserActivity and finishes itself.
 */
public class RawVision extends FragmentActivity {
    Button button_menu_browse;
    Button button_menu_import;

    /**
     * Static, so the values outlive any single instance within the process. While isLicensed keeps
     * its initial true, the stored key is never read.
     */
    static boolean isFirstStart = true,isLicensed = true, isDemoActivable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);  // makes FullScreen

        setContentView(R.layout.menu_layout);


        //get license from preferences
        LicenseManager.set_isDemoActivable(isDemoActivable);
        if(isLicensed){
            LicenseManager.setHasTheRight(true); 
        }
        else{
	        SharedPreferences preferences = getSharedPreferences("LIC", Context.MODE_PRIVATE);
	        String licenseKey = preferences.getString("code", "");
	        // Any non-empty stored "code" grants the right; its content is not checked here.
	        if(licenseKey.equals("")){
	            LicenseManager.setHasTheRight(false); 
	        }else{
	            LicenseManager.setHasTheRight(true); 
	        }
        }

        
        TextView textViewVersion = (TextView) findViewById(R.id.textView_version);
        try {
    		PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        	textViewVersion.setText("v "+info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }


        // Only one delayed launch is scheduled per start while the flag is set. The flag is
        // cleared only around startActivity and then reset to true.
        if(isFirstStart) {
            final RawVision self = this;
            new Thread() {

                @Override public void run() {
                	try {
                		// Interruption is ignored, so the delay may end early.
                		Thread.sleep(2000);
                	} catch (Exception ex) {
                	}
                	
        			// Checked again after the sleep because the static flag may have changed in
        			// the meantime. A screen left with back, or recreated (its new instance
        			// schedules its own launch), opens nothing.
        			if(isFirstStart && !self.isFinishing() && !self.isChangingConfigurations())
        			{
	        			isFirstStart = false;
				        Intent intent = new Intent();
				        intent.setClass(self, RawBrowserActivity.class);
				        startActivity(intent);
	
				        isFirstStart=true;
	                    finish();					
        			} else {
                        isFirstStart=true;
	                    finish();
        			}
                }

            }.start(); 
        }

    }
    
    public void onResume(){

        super.onResume();
        
 		// A cleared flag on resume means a launch is in progress, so this screen resets the flag
 		// and closes.
 		if(!isFirstStart){
    		isFirstStart = true;
    		finish();
        }
    }

    

}
