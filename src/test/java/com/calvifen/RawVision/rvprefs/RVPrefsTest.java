/*
 * Opens the settings screen from the folder pane's link, changes a check box and a list entry, and
 * then checks both the stored values and the browser's response. The browser is paused and stopped
 * while RVPrefs runs from the captured intent, then restarted, so that it reads the new values on
 * return. The grid view fetched before the change is the one checked afterwards.
 */
package com.calvifen.RawVision.rvprefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RVPrefsTest {

    /**
     * The settings screen, opened from the folder pane's settings link, stores under "RVPREFS" with
     * the types the code reads (a boolean for a check box, a string of a number for a list), and the
     * browser follows them when it comes back.
     */
    @Test
    public void settingsAreStoredWhereAndHowTheBrowserReadsThem() throws Exception {
        File folder = Photos.folder("DCIM/prefs");
        Photos.jpeg(folder, "a.jpg", 32, 24, 0xff0000);
        Photos.png(folder, "b.png", 24, 32, 0x00ff00);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<RawBrowserActivity> browser = AppStart.start(RawVision.class, folder);
        GridView grid = (GridView) browser.get().findViewById(R.id.gridView_mozaik);
        // Before any change, both the jpeg and the png are in the grid.
        assertEquals(2, grid.getAdapter().getCount());

        browser.get().findViewById(R.id.textView_settings).performClick();
        Intent opened = shadowOf(browser.get()).getNextStartedActivity();
        // Paused and stopped, as when the settings screen covers the browser.
        browser.pause().stop();
        ActivityController<RVPrefs> settings = Robolectric.buildActivity(RVPrefs.class, opened).setup();
        ListView list = settings.get().getListView();

        // Turning the png filter off, from its default of on.
        tap(list, "folder.filter.showpng");                // check box, on by default
        tap(list, "folder_separatorsize");                 // list: pick the last entry
        AlertDialog entries = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 is the fourth and last entry, which stores "80".
        shadowOf(entries).clickOnItem(3);
        entries.dismiss();                                 // what the list's posted dismiss does
        AppStart.idle();

        // Mode 0 is MODE_PRIVATE.
        SharedPreferences stored = app.getSharedPreferences(RVPrefs.PREF_NAME, 0);
        // The check box stores a Boolean and the list stores the number as a String, not as an
        // Integer.
        assertEquals(Boolean.FALSE, stored.getAll().get("folder.filter.showpng"));
        assertEquals("80", stored.getAll().get("folder_separatorsize"));

        settings.pause().stop().destroy();
        // Restarting and resuming brings the browser back in front, where it applies the settings.
        browser.restart().resume();
        AppStart.idle();
        // With png off only the jpeg remains.
        assertEquals(1, grid.getAdapter().getCount());
        // The stored 80 is used unchanged as the separator's layout width.
        assertEquals(80, browser.get().findViewById(R.id.relativeLayout_separator).getLayoutParams().width);
    }

    private static void tap(ListView list, String key) {
        ListAdapter rows = list.getAdapter();
        // Finds the row whose Preference has the key and clicks it with a null view, since the
        // preference handles the click itself.
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, rows.getItemId(i));
                return;
            }
        }
        // A key not on the screen fails the test by name instead of clicking nothing.
        throw new AssertionError("no setting " + key);
    }
}
