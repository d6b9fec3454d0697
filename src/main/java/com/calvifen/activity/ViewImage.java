/*
 * Shows one image full screen with no title bar. onCreate takes the path from the intent's
 * "filename" extra and loads it through ImageTools.getImage, bounded by the longer side of the
 * display. Without a filename it reuses the object from getLastNonConfigurationInstance, and with
 * neither it shows a toast and calls finish(). Touches on the ImageView built in code go to a
 * GestureDetector, whose GestureListener sorts flings into four directions.
 */
package com.calvifen.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvifen.tools.ImageTools;

public class ViewImage extends AppCompatActivity {
    /**
     * Least travel in pixels along one axis, from down event to up event, for a fling to enter a
     * direction branch.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Least absolute fling speed along that axis, in pixels per second as GestureDetector reports
     * it.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private final GestureDetector gestureDetector = new GestureDetector(
            new GestureListener());

    private class GestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            // Checked in order, horizontal before vertical, so a diagonal fling passing both tests
            // takes a horizontal branch; e.g. x going from 400 to 250 at -900 px/s gives 150 > 120
            // and 900 > 200, the swipe-left branch.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //swipe left
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //swipe right
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                //swipe up
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                //swipe down
            }
            return false;
        }
    }

    /**
     * Stays null when the intent has no extras or no "filename" key, which sends onCreate to the
     * retained-object branch.
     */
    private String filename;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // request as much free memory as possible
        System.gc();
        // get the image
        Bitmap image = null;
        // getExtras() is null when the intent carries no extras, so the string is read only after
        // this check.
        if(getIntent().getExtras() != null){
            filename = getIntent().getExtras().getString("filename");
        }
        if(filename != null){
            // got a filename -> load image
            // get screen dimensions
            Display disp = getWindowManager().getDefaultDisplay();
            // A 1080 by 1920 display gives 1920 as the size argument.
            int maxSize = Math.max(disp.getWidth(), disp.getHeight());
            image = ImageTools.getImage(filename, maxSize, null);
        } else {
            // got no filename -> probably we just had a config change -> get the previous activity's bitmap
            Object out = getLastNonConfigurationInstance();
            if(out != null){
                // Throws ClassCastException if the retained object is not a Bitmap.
                image = (Bitmap) out;
                System.out.println("loading getLastNonConfigurationInstance: ");
            } else {
                Log.d("app", "error loading image, leave ViewImageActivity");
                Toast.makeText(this, "error while loading image", Toast.LENGTH_SHORT).show();
                // finish() does not leave onCreate, so the view below is still built, with image
                // null.
                finish();
            }
        }
        // inflate imageview and set the image
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setImageBitmap(image);

        setContentView(imageView);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The event counts as handled only when the detector returns false.
                return !gestureDetector.onTouchEvent(event);
            }
        });
    }
}
