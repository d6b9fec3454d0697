/*
 * Drives file deletion through the browser grid and then checks the disk, the grid and the
 * thumbnail cache. Photos builds a folder of small JPEGs with sidecar files, AppStart opens the
 * app on it, and GridSteps long-presses or selects tiles and waits for the grid to reload with the
 * expected count. The confirmation is answered through Robolectric's latest AlertDialog. The
 * confirmation preference is changed in the "RVPREFS" shared preferences between steps.
 */
package com.calvifen.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FileDeleterTest {

    /**
     * Delete from a tile's long-press list: asked first (No keeps the file), then the file, its
     * sidecar and its thumbnail go. With the confirmation setting off, the next one goes at once.
     */
    @Test
    public void deletesATileWithItsSidecarAfterConfirmation_atOnceWhenTheSettingIsOff() throws Exception {
        File dir = Photos.folder("DCIM/del");
        File a = Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000);
        File b = Photos.jpeg(dir, "b.jpg", 32, 24, 0x00ff00);
        Photos.jpeg(dir, "c.jpg", 32, 24, 0x0000ff);
        // An empty sidecar with the same base name as a.jpg; the later listing shows it is removed
        // together with the photo.
        new File(dir, "a.xmp").createNewFile();

        ActivityController<RawBrowserActivity> controller = AppStart.start(RawVision.class, dir);
        RawBrowserActivity browser = controller.get();
        GridSteps.waitLoaded(browser, 3);
        // The thumbnail must be cached first, so the null check after the delete proves the delete
        // evicted it rather than that it was never loaded.
        assertNotNull(ImageCache.cache.getImage(a.getPath(), CacheSize.SMALL));

        GridSteps.longPressItem(browser, 0, R.menu.menu_jpegfile_options, R.id.item_delete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete 1 files ?", shadowOf(ask).getMessage().toString());
        // Answering No must leave the file in place; idle runs the posted work before the check.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertTrue(a.exists());

        GridSteps.longPressItem(browser, 0, R.menu.menu_jpegfile_options, R.id.item_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The grid reloads with two tiles, and b.jpg, formerly second, moves to position 0.
        assertEquals("b.jpg", GridSteps.waitLoaded(browser, 2).get(0).filename);
        assertEquals("[b.jpg, c.jpg]", sorted(dir.list()));
        assertNull(ImageCache.cache.getImage(a.getPath(), CacheSize.SMALL)); // its thumbnail is dropped

        // the settings screen turns the confirmation off; the grid reads it when it comes back
        browser.getSharedPreferences("RVPREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("confirmation_delete", false).commit();
        // Pausing and resuming the activity is what makes the grid reread the preference; without
        // it the dialog would still be shown.
        controller.pause().resume();
        GridSteps.waitLoaded(browser, 2);
        GridSteps.longPressItem(browser, 0, R.menu.menu_jpegfile_options, R.id.item_delete);
        // No dialog is answered here, so the delete must happen straight from the menu pick.
        GridSteps.waitLoaded(browser, 1); // nothing to answer
        assertEquals("[c.jpg]", sorted(dir.list()));
    }

    /** Delete of a selection from the action bar: asked once for all, each file goes with its sidecar. */
    @Test
    public void batchDeleteRemovesTheSelectionWithTheSidecars() throws Exception {
        File dir = Photos.folder("DCIM/del");
        Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000);
        Photos.jpeg(dir, "b.jpg", 32, 24, 0x00ff00);
        new File(dir, "a.xmp").createNewFile();
        new File(dir, "b.xmp").createNewFile();
        // Not a photo, so the grid never lists it and the batch delete leaves it on disk.
        new File(dir, "notes.txt").createNewFile();

        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 2);
        GridSteps.tap(browser, 0);
        GridSteps.actionItem(browser, R.id.item_selectall);
        GridSteps.actionItem(browser, R.id.item_batch_delete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete 2 files ?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // Zero tiles remain because notes.txt is not listed in the grid.
        GridSteps.waitLoaded(browser, 0);
        assertEquals("[notes.txt]", sorted(dir.list()));
    }

    /**
     * Sorts the array in place and prints it as "[x, y]", since File.list gives no guaranteed
     * order.
     */
    static String sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
