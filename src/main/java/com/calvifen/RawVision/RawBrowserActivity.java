package com.calvifen.RawVision;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.calvifen.RawVision.cast.CastManager;
import com.calvifen.RawVision.cast.CastServer;
import com.calvifen.RawVision.fragment.FileMozaikFragment;
import com.calvifen.RawVision.fragment.FolderManagerFragment;
import com.calvifen.RawVision.manager.PermissionsManager;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.tools.AnimationCreator;
import com.calvifen.tools.CacheSize;
import com.calvifen.tools.MTPManager;
import com.standin.BillingService;

import java.io.File;
import java.io.IOException;

import sheetrock.panda.changelog.ChangeLog;

/**
 * Two-pane browser: the folder list in R.id.list on the left and the thumbnail mozaik in
 * R.id.mozaik on the right, with a separator that can be dragged or toggled with a button. The
 * folder pane's width (in pixels) is the single state that the drag, rotation and button code all
 * read and write.
 */
public class RawBrowserActivity extends AppCompatActivity implements View.OnClickListener {

    private FolderManagerFragment browserFrame;
    private FileMozaikFragment mozaikFrame;
    /*UI*/
    RelativeLayout separator;
    Button separatorButton;
    /**
     * Percentages of screenW. A folder width below MIN snaps to 0 (collapsed), and one above MAX
     * snaps to screenW - separatorWidth (full screen).
     */
    final int FOLDER_INIT_WIDTH_PERCENT=30,FOLDER_MIN_SIZE_PERCENT=15,FOLDER_MAX_SIZE_PERCENT=80;
    /**
     * Both values are placeholders. onCreate replaces screenW with the display width, and onResume
     * replaces separatorWidth with the stored preference.
     */
    int separatorWidth = 26, screenW=480;
    int sorttypeDrawableId=0;

    boolean isMultipleSelection = false;
    CacheSize tbSize = CacheSize.SMALL;
    /**
     * Static, but owned by one resume/pause cycle: a new receiver is created and registered in
     * onResume, then unregistered and nulled in onPause.
     */
    public static BroadcastReceiver UsbPtpBCastReceiver;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so these calls stay ahead of
        // it.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);  // makes FullScreen
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar); // enables CustomTitleBar
        setContentView(R.layout.nav_layout);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        /*Chromecast: the data channel and the server of the cached images (both started once)*/
        CastManager.initialize(getApplicationContext());
        try{
            CastServer.start();
        }catch (IOException e){
            Log.e("app", "cast server not started", e);
        }
        
		/*Folder panel*/
        try{
	    	browserFrame = (FolderManagerFragment) getSupportFragmentManager().findFragmentById(R.id.list);
	    	// The callback reads mozaikFrame when it runs, not when it is registered. The field is
	    	// assigned further down in onCreate.
	    	browserFrame.setFolderActionListener(new FolderManagerFragment.onFolderActionListener() {
				
				@Override
				public void onFolderChoosen(File folder) {
					try{
						mozaikFrame.showMozaik(folder);
					}catch(Error e){
						Log.e("app", "folder not shown: " + folder, e);
					}catch(Exception e){
						Log.e("app", "folder not shown: " + folder, e);
					}
				}
				
				@Override
				public void onUSBChoosen() {
						mozaikFrame.showPtpMozaik();
				}
				
				@Override
				public void onSettingsClicked() {
					startActivity(new Intent(RawBrowserActivity.this, RVPrefs.class));
				}
			});
        }catch (Exception ex){
        	ex.printStackTrace();
        }
        
        
        /*Mozaik panel*/
        try{
        	mozaikFrame = (FileMozaikFragment) getSupportFragmentManager().findFragmentById(R.id.mozaik);
        	mozaikFrame.setBrowserViewID(R.id.list);
        	mozaikFrame.setSelfFragID(R.id.mozaik);
        }catch (Exception ex){
        	ex.printStackTrace();
        }
        
        // Each mozaik event stores a value and calls invalidateOptionsMenu. onPrepareOptionsMenu
        // then redraws the action bar icons from these fields.
        mozaikFrame.setonStartupFolderSetListener(new FileMozaikFragment.onFolderSetListener() {
			
			public void onStartupFolderSet(String folderPath) {
		    	browserFrame.openFolder(new File(folderPath));
			}

			@Override
			public void onUSBCameraSet(String camera) {
				browserFrame.toggleUSBSection(camera);
			}

			@Override
			public void onSorttypeAction(int drawableId) {

                sorttypeDrawableId = drawableId;
                invalidateOptionsMenu();
			}

			@Override
			public void onSetIsMultipleSelection(boolean isMultiple) {
				isMultipleSelection = isMultiple;
                invalidateOptionsMenu();
			}

			@Override
			public void onSetThumbnailSize(CacheSize cacheSize) {
				tbSize = cacheSize;

                invalidateOptionsMenu();
			}

			@Override
			public void onPurchase(String license) {
				BillingService.purchase(RawBrowserActivity.this, license, new BillingService.OnPurchaseFinishedListener() {
					@Override
					public void onPurchaseFinished(String productId, boolean paid) {
						LicenseManager.setValidity(RawBrowserActivity.this, LicenseManager.HAS_CHROMECAST, paid);
					}
				});
			}
		});

         /*устанавливаем размер панелей*/

        display.getOrientation();
        int currentOrientation = getResources().getConfiguration().orientation;

        // Landscape opens with the folder pane at FOLDER_INIT_WIDTH_PERCENT, e.g. 30 * 1280 / 100
        // = 384 px. Portrait opens with it collapsed to 0, so the mozaik takes the whole width.
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){

        	// Cached for the drag clamping and for the state checks in onClick.
        	screenW = display.getWidth();

            View fragmentContainer = findViewById(R.id.list);

            int Wfolder = FOLDER_INIT_WIDTH_PERCENT*screenW/100;

            ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
            params.width = Wfolder;

            fragmentContainer.setLayoutParams(params);
       }else if(currentOrientation == Configuration.ORIENTATION_PORTRAIT){

            screenW = display.getWidth();

            View fragmentContainer = findViewById(R.id.list);

            int Wfolder = FOLDER_INIT_WIDTH_PERCENT*screenW/100;

            ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
            params.width = 0;

            fragmentContainer.setLayoutParams(params);
        }

        /*storage, which every job uses, is a runtime permission from targetSdkVersion 23 on*/
        PermissionsManager.checkPermissionN(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Log.d("app", "RawBrowserActivity: on newIntent, action: " + intent.getAction());

        // Replaces what getIntent returns, so later code such as the onResume log sees the new
        // action instead of the launching one.
        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())){

            Log.d("app", "RawBrowserActivity: ACTION_USB_DEVICE_ATTACHED");

            setIntent(intent);
            return;
        }else if(Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){

            setIntent(intent);
            return;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mozaikFrame.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.d("app", "RawBrowserActivity: onResume, action:" + getIntent().getAction());

        // Checked on every resume, so the dialog comes back each time until the right is granted
        // or demo is no longer activable.
        if(!LicenseManager.hasTheRight() && LicenseManager.isDemoActivable()){
            //show demo-activation dialog

            new DemoActivationDialoger(this).show();
        }

        /*регистрация broadcast на получение сигнала об том что  usb-камера отключена*/
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // After a detach, the camera connection is dropped first, then the grid is refreshed, then
        // passing null to toggleUSBSection removes the camera entry that onUSBCameraSet added by
        // name.
        UsbPtpBCastReceiver = new BroadcastReceiver() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("app", "USBHOST broadcast received");
                String action = intent.getAction();

                if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){

                    /* сбрасываем коннекцию к камере*/
                    mozaikFrame.releaseUsbConnection();
                    MTPManager.getInstance(context).releaseUsbConnection();
                    mozaikFrame.refresh();

                    /*удаляем камеру из навигочного списка*/
                    browserFrame.toggleUSBSection(null);

                }
            }
        };
        registerReceiver(UsbPtpBCastReceiver, intFilter);

        SharedPreferences preferenses = getSharedPreferences(RVPrefs.PREF_NAME, Context.MODE_PRIVATE);
        // The preference is stored as a string in pixels, default "40". A non-numeric value makes
        // parseInt throw NumberFormatException here.
        separatorWidth = Integer.parseInt( preferenses.getString("folder_separatorsize", "40"));
        separator = (RelativeLayout)findViewById(R.id.relativeLayout_separator);
        ViewGroup.LayoutParams params = separator.getLayoutParams();
        params.width = separatorWidth;
        separator.setLayoutParams(params);
        
        // Drag handler: the finger's raw screen X becomes the folder width directly. With screenW
        // 1000 and separator 40, X < 150 gives 0 and X > 800 gives 960. These two exact values are
        // the collapsed and full states that onClick tests for.
        separator.setOnTouchListener(new View.OnTouchListener() {
			private int downXValue, downYValue, firstVisibleOnDown;
					@Override
			public boolean onTouch(View v, MotionEvent event) {
				       switch (event.getAction() & MotionEvent.ACTION_MASK)
				       {
				            case MotionEvent.ACTION_DOWN:

				                // Remember our initial down location.
				                downXValue = (int)event.getRawX();

				                separator.setBackgroundColor(Color.LTGRAY);

				                /*remember view position*/
				                firstVisibleOnDown = mozaikFrame.getFirstVisiblePosition();

				                break;
				            case MotionEvent.ACTION_MOVE:
				            		                    		                    

				            		View fragmentContainer = findViewById(R.id.list);
				            		int width = (int)event.getRawX();
				            		if(width < FOLDER_MIN_SIZE_PERCENT*screenW/100)
				            			width = 0;
				            		else if(width > FOLDER_MAX_SIZE_PERCENT*screenW/100)
				            			width = screenW - separatorWidth;
				            		
				            		ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
				            			params.width = width;
				            		fragmentContainer.setLayoutParams(params);	
				            		/*set view position*/
				            		mozaikFrame.adaptGridviewColNum();
				            		mozaikFrame.setFirstVisiblePosition(firstVisibleOnDown);

				                break;
				            case MotionEvent.ACTION_UP:
				                    separator.setBackgroundColor(Color.BLACK);
					                    
				                break;

					}
					
					// Returning true consumes ACTION_DOWN, which is what keeps MOVE and UP events
					// coming to this listener.
					return true;
			}
		});

        separatorButton = (Button) findViewById(R.id.button_resize_pane);
        separatorButton.setOnClickListener(this);

        /*Show CHANGELOG if appropriate*/
        ChangeLog cl = new ChangeLog(this);
        if (cl.firstRun()){
        	cl.getLogDialog().show();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // The null check prevents a second unregister, which would throw IllegalArgumentException
        // for a receiver that is not registered.
        if(UsbPtpBCastReceiver != null){
            unregisterReceiver(UsbPtpBCastReceiver);
            UsbPtpBCastReceiver = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_ab_default, menu);

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu){

        /*change sorttype mark*/
        if(sorttypeDrawableId != 0){

            MenuItem item_sort = menu.findItem(R.id.item_sort);
            item_sort.setIcon(sorttypeDrawableId);
        }

        /*change multiselect mark*/
        MenuItem item_multiselect = menu.findItem(R.id.item_multiselect);
        if(item_multiselect != null){
            if(isMultipleSelection){
                item_multiselect.setIcon(R.drawable.btn_check_on_holo_dark);
            }else{
                item_multiselect.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
            }
        }

        /*change showtypes marks*/

            SharedPreferences prefs = getSharedPreferences(RVPrefs.PREF_NAME, Context.MODE_PRIVATE);

        // All types default to shown until the filter preferences are written.
        boolean showRAW = prefs.getBoolean("folder.filter.showraw", true);
        boolean showJPG = prefs.getBoolean("folder.filter.showjpg", true);
        boolean showPNG = prefs.getBoolean("folder.filter.showpng", true);
        boolean showMOV = prefs.getBoolean("folder.filter.showmov", true);

        MenuItem itemShowTypes = menu.findItem(R.id.item_showtypes);
        if(itemShowTypes != null){

            MenuItem item;
            item = itemShowTypes.getSubMenu().findItem(R.id.item_show_raw);

            if(item != null){

                if(showRAW){
                    item.setIcon(R.drawable.btn_check_on_holo_dark);
                }else{
                    item.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
                }
            }

            item = itemShowTypes.getSubMenu().findItem(R.id.item_show_jpg);

            if(item != null){

                if(showJPG){
                    item.setIcon(R.drawable.btn_check_on_holo_dark);
                }else{
                    item.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
                }
            }

            item = itemShowTypes.getSubMenu().findItem(R.id.item_show_png);

            if(item != null){

                if(showPNG){
                    item.setIcon(R.drawable.btn_check_on_holo_dark);
                }else{
                    item.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
                }
            }

            item = itemShowTypes.getSubMenu().findItem(R.id.item_show_mov);

            if(item != null){

                if(showMOV){
                    item.setIcon(R.drawable.btn_check_on_holo_dark);
                }else{
                    item.setIcon(R.drawable.btn_check_on_disabled_holo_dark);
                }
            }
        }
        

    	MenuItem item_size = menu.findItem(R.id.item_size);

    	if(item_size != null){

	    	// No default branch: an unlisted size leaves the icon unchanged. BIG reuses the large
	    	// icon.
	    	switch (tbSize) {
	        case SMALL:
	        	item_size.setIcon(R.drawable.ts_small);
	            break;
	        case MEDIUM:
	        	item_size.setIcon(R.drawable.ts_medium);
	            break;
	        case LARGE:
	        	item_size.setIcon(R.drawable.ts_large);
	            break;
	        case BIG:
	        	item_size.setIcon(R.drawable.ts_large);
	            break;
	        case NOTHUMB:
	        	item_size.setIcon(R.drawable.ts_liste);
	            break;
	        case MINI:
	        	item_size.setIcon(R.drawable.ts_icons);
	            break;
	    	}
    	}
		
        return true;
    }

    /**
     * Runs only for changes the activity declares it handles; otherwise the activity is recreated
     * and onCreate sizes the panes. Either way, any dragged width is discarded: landscape resets
     * to 30 %, portrait collapses.
     */
    @Override
    public void onConfigurationChanged(Configuration conf)
    {
        super.onConfigurationChanged(conf);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();		
        
        if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE){
            screenW = display.getWidth();

            View fragmentContainer = findViewById(R.id.list);

            int Wfolder = FOLDER_INIT_WIDTH_PERCENT*screenW/100;
            ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
            params.width = Wfolder;
            params.height = getWindowManager().getDefaultDisplay().getHeight();
            fragmentContainer.setLayoutParams(params);
            mozaikFrame.adaptGridviewColNum();
        }else if(conf.orientation == Configuration.ORIENTATION_PORTRAIT){
            screenW = display.getWidth();

            View fragmentContainer = findViewById(R.id.list);

            int Wfolder = FOLDER_INIT_WIDTH_PERCENT*screenW/100;
            ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
            params.width = 0;
            params.height = getWindowManager().getDefaultDisplay().getHeight();
            fragmentContainer.setLayoutParams(params);
            mozaikFrame.adaptGridviewColNum();
            
        }
    }

    @Override
    public void onClick(View button) {
        // Three states, chosen by the current folder width. 0 expands to full, screenW -
        // separatorWidth collapses to 0, and anything else snaps to the nearer end. With screenW
        // 1000 and separator 40, a width of 300 goes to 0 and 600 goes to 960. The matches are
        // exact, so a full width saved before screenW or separatorWidth changed falls into the
        // snap branch.
        if(button.getId() == R.id.button_resize_pane){

            final View fragmentContainerList = findViewById(R.id.list);
            // Captured before any animation starts, so the end callbacks can restore the scroll
            // position.
            final int firstVisibleOnDown = mozaikFrame.getFirstVisiblePosition();
            // Used only for logging.
            int rotation = getScrOrientation();

            Animation resize,slideOut, slideIn;
            View fragmentContainerMozaik; 
            
            ViewGroup.LayoutParams params = fragmentContainerList.getLayoutParams();
            int	 widthInit = params.width;
            
           
                Log.d("app", "ORIENTATION = " + rotation + " widthInit = " + widthInit + " screenW = "+screenW);

            if(widthInit == 0){

                /*Папка свернута, развернуть папку на весь экран*/

                fragmentContainerMozaik =  findViewById(R.id.mozaik);
                
                slideOut = AnimationCreator.outToRightAnimation();
                slideIn = AnimationCreator.inFromLeftAnimation();

                slideOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
                        fragmentContainerMozaik.setVisibility(View.VISIBLE);
                        /*set view position*/
                        mozaikFrame.setFirstVisiblePosition(firstVisibleOnDown);

					}
				});
                
                
                // The mozaik is hidden while the folder pane slides in at full width. The
                // slide-out end callback makes the mozaik visible again.
                fragmentContainerList.setVisibility(View.VISIBLE);
                fragmentContainerMozaik.setVisibility(View.GONE);

                fragmentContainerMozaik.startAnimation(slideOut);

                params.width = screenW - separatorWidth ;
                fragmentContainerList.setLayoutParams(params);


                fragmentContainerList.startAnimation(slideIn);

            }else if(widthInit == screenW - separatorWidth){

                /*папка развернута на весь экран, свернуть её, мозаику на весь экран*/

            	fragmentContainerMozaik = findViewById(R.id.mozaik);

                    slideOut = AnimationCreator.outToLeftAnimation();
                    slideIn = AnimationCreator.inFromRightAnimation();



                    slideOut.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            fragmentContainerList.setVisibility(View.VISIBLE);
                              /*рассчитываем количество колонок в гридвью*/
                            mozaikFrame.adaptGridviewColNum();

                            /*set view position*/
                            mozaikFrame.setFirstVisiblePosition(firstVisibleOnDown);
                        }
                    });

                    fragmentContainerList.startAnimation(slideOut);


                    fragmentContainerList.setVisibility(View.GONE);
                    fragmentContainerMozaik.setVisibility(View.VISIBLE);

                    params = fragmentContainerMozaik.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    fragmentContainerMozaik.setLayoutParams(params);

                    fragmentContainerMozaik.startAnimation(slideIn);




                    // The folder width goes to 0 only after the mozaik has been given
                    // MATCH_PARENT, which leaves the collapsed state that the first branch tests
                    // for.
                    params = fragmentContainerList.getLayoutParams();
                    params.width = 0;
                    fragmentContainerList.setLayoutParams(params);


            }else{
                /*в промежуточных состояниях сворачиваем папку или растягиваем её на весь экран*/
                
            	int finalWidth = (widthInit < screenW/2)? 0:(screenW - separatorWidth);
            	// Animates only the width toward the snapped target and keeps the current height.
            	resize = AnimationCreator.resizeAnimation(fragmentContainerList,finalWidth,fragmentContainerList.getHeight());
            		resize.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							fragmentContainerList.requestLayout();
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {

			                    Log.d("app", "Animation ended, widthFinal = "+ fragmentContainerList.getWidth());

			                    mozaikFrame.adaptGridviewColNum();
			                        /*set view position*/
			                    mozaikFrame.setFirstVisiblePosition(firstVisibleOnDown);

						}
					});
            		
            	fragmentContainerList.startAnimation(resize);


            	fragmentContainerList.requestLayout();	
            }

        }

        /*рассчитываем количество колонок в гридвью*/
        mozaikFrame.adaptGridviewColNum();

    }
    public int getScrOrientation() {
         // This is the Surface rotation (0–3), not the Configuration orientation used elsewhere.
         return getWindowManager().getDefaultDisplay().getRotation();
     }


}
