/*
 * Starts the demo entry point on a folder of two JPEGs and tries each licensed file tool in turn:
 * from the long-press list, the selection's action bar, the rating spinner and the cache dialog.
 * Each refusal is counted through Robolectric's toast count. At the end the folder and a planted
 * cache file must be unchanged.
 */
package com.calvifen.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Spinner;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVisionPP.RawVisionPP;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LicensedToolsTest {

    /**
     * In the demo (started from the demo start screen) delete, rename, open with, import, batch
     * delete, share, rating and clearing the cache are refused with the licence message, and
     * nothing on disk changes.
     */
    @Test
    public void demoRefusesTheLicensedFileTools() throws Exception {
        File dir = Photos.folder("DCIM/demo");
        Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000);
        Photos.jpeg(dir, "b.jpg", 32, 24, 0x00ff00);
        RawBrowserActivity browser = AppStart.start(RawVisionPP.class, dir).get();
        GridSteps.waitLoaded(browser, 2);
        String refusal = browser.getString(R.string.lic_notavailable);
        // Resets toasts so the counts below start at zero.
        ShadowToast.reset();

        for (int item : new int[] { R.id.item_delete, R.id.item_renamefile, R.id.item_openwith }) {
            GridSteps.longPressItem(browser, 0, R.menu.menu_jpegfile_options, item);
        }
        // The latest dialog is the last long-press list; comparing with it later shows the batch
        // items opened nothing new.
        Dialog listDialog = ShadowDialog.getLatestDialog();
        GridSteps.tap(browser, 0);
        GridSteps.actionItem(browser, R.id.item_selectall);
        for (int item : new int[] { R.id.item_batch_import, R.id.item_batch_delete, R.id.item_batch_openwith }) {
            GridSteps.actionItem(browser, item);
        }
        assertEquals(listDialog, ShadowDialog.getLatestDialog()); // nothing opened
        assertNull(browser.getSupportFragmentManager().findFragmentByTag("share"));
        assertFalse(GridSteps.grid(browser).getKeepScreenOn());
        // Three single-file items plus three batch items give six refusals.
        assertEquals(6, ShadowToast.shownToastCount());
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());

        GridSteps.actionItem(browser, R.id.item_ratelabel);
        Spinner rating = GridSteps.rateLabelSpinner(browser);
        // Calls the spinner's listener directly with position 4, as picking a rating would, giving
        // the seventh refusal.
        rating.getOnItemSelectedListener().onItemSelected(rating, null, 4, 4);
        assertEquals(7, ShadowToast.shownToastCount());

        File thumb = new File(browser.getCacheDir(), "small/thumb.jpg");
        thumb.getParentFile().mkdirs();
        // A file in the small-thumbnail cache that clearing would remove; it must still exist at
        // the end.
        Files.write(thumb.toPath(), new byte[100]);
        shadowOf(browser).clickMenuItem(R.id.item_cache);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_clearcache).performClick();
        // The clear-cache button gives the eighth refusal.
        assertEquals(8, ShadowToast.shownToastCount());
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());

        // Runs pending work so that any queued delete would show in the listing below.
        AppStart.idle();
        assertEquals("[a.jpg, b.jpg]", sorted(dir.list()));
        assertTrue(thumb.exists());
    }

    static String sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
