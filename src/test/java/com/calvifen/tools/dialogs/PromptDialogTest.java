package com.calvifen.tools.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;
import com.calvifen.tools.CacheSize;
import com.calvifen.tools.ImageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PromptDialogTest {

    /**
     * Rename from a tile's long-press list, in the prompt that shows the current name: an existing
     * name and another extension are refused with their message; a new name with the same
     * extension (any case) renames the file and the grid shows it.
     */
    @Test
    public void renameKeepsTheExtension_refusesAnExistingNameOrAnotherExtension() throws Exception {
        File dir = Photos.folder("DCIM/ren");
        File a = Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000);
        Photos.jpeg(dir, "b.jpg", 32, 24, 0x00ff00);

        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 2);

        assertEquals("a.jpg", rename(browser, "b.jpg"));
        assertEquals(browser.getString(R.string.file_err_already_created), ShadowToast.getTextOfLatestToast());
        rename(browser, "a.png");
        assertEquals(browser.getString(R.string.file_err_rename_ext), ShadowToast.getTextOfLatestToast());
        assertEquals("[a.jpg, b.jpg]", sorted(dir.list()));

        rename(browser, "sunset.JPG");
        assertEquals(browser.getString(R.string.file_err_rename_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("[b.jpg, sunset.JPG]", sorted(dir.list()));
        assertNull(ImageCache.cache.getImage(a.getPath(), CacheSize.SMALL));
        assertEquals("sunset.JPG", GridSteps.waitLoaded(browser, 2).get(1).filename);
    }

    /** Long-press on the first tile, Rename, type the name, OK; gives the name the prompt showed. */
    private static String rename(RawBrowserActivity browser, String name) {
        GridSteps.longPressItem(browser, 0, R.menu.menu_jpegfile_options, R.id.item_renamefile);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(prompt).getView();
        String shown = input.getText().toString();
        input.setText(name);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertFalse(prompt.isShowing());
        return shown;
    }

    static String sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
