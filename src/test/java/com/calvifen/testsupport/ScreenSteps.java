package com.calvifen.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.calvifen.RawVision.R;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Steps of a user on the JPEG extractor's dialog and on screens with view animations, plus the
 * part of the display that Robolectric leaves out: drawing frames (view animations only run while
 * their views are drawn).
 */
public final class ScreenSteps {

    private ScreenSteps() {
    }

    /**
     * Sets the JPEG extractor's dialog (files go beside the RAW file; short names drop the RAW
     * extension; resize null leaves it off) and taps Start.
     */
    public static void startExtraction(boolean noProcessing, boolean shortNames, boolean share, String resize) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radio2)).setChecked(true);
        ((RadioButton) dialog.findViewById(shortNames ? R.id.radio_schemeshort : R.id.radio_schemelong)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkBox_extract_noprocessing)).setChecked(noProcessing);
        ((CheckBox) dialog.findViewById(R.id.checkBox_resize_files)).setChecked(resize != null);
        if (resize != null) {
            ((EditText) dialog.findViewById(R.id.editText_resize_size)).setText(resize);
        }
        ((CheckBox) dialog.findViewById(R.id.checkBox_openwith)).setChecked(share);
        dialog.findViewById(R.id.button_start).performClick();
        AppStart.idle();
    }

    /** "Yes" in the latest yes/no question. */
    public static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    /** Lets {@code ms} of time pass, drawing the window about every 20 ms as the display does. */
    public static void frames(Activity activity, long ms) {
        View decor = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t <= ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
        }
    }

    /** "w x h" of the bitmap a drawable shows, or null when it shows none (or a recycled one). */
    public static String size(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
                || ((BitmapDrawable) drawable).getBitmap().isRecycled()) {
            return null;
        }
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }
}
