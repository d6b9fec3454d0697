/*
 * Checks that the changelog dialog appears over the browser at the first start and does not appear
 * again after its positive button was pressed. The dialog's text is read from the ScrollView it
 * holds. After the button press and an idle main looper, the browser is destroyed and a second
 * start must show no dialog at all.
 */
package com.calvifen.RawVision;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvifen.testsupport.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs on the same landscape 1280 by 800 dp mdpi screen as the other browser tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FirstStartChangelogTest {

    /** The changes of this version show over the browser at the first start, and not once they were read. */
    @Test
    public void changelogShowsAtFirstStartOnly() {
        ActivityController<RawBrowserActivity> browser = AppStart.start(RawVision.class, null);
        // The latest AlertDialog right after the start is taken as the changelog. The content
        // check below confirms that it is.
        AlertDialog changes = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changes.isShowing());
        // The dialog's view is a ScrollView whose first child is the text view with the changes.
        TextView text = (TextView) ((ScrollView) shadowOf(changes).getView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("Browse your folders"));
        // The second start depends on this press. After it, and after idle has run its handling,
        // no dialog may show.
        changes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        browser.pause().stop().destroy();
        // reset clears Robolectric's record of dialogs, so the null check below sees only what the
        // second start showed.
        ShadowAlertDialog.reset();
        AppStart.start(RawVision.class, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
