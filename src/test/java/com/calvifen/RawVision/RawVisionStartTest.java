/*
 * Checks the start screen in two ways. In the first test AppStart runs it through to the browser
 * on a prepared folder, and the grid and the folder list must be filled and the folder pane laid
 * out. In the second test the start screen is built alone, checked for its version text and left
 * with back, and no activity may be started within 3000 ms.
 */
package com.calvifen.RawVision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.GridView;
import android.widget.TextView;

import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RawVisionStartTest {

    /** The start screen shows the version, then opens the browser on the folder last shown, with both panes filled. */
    @Test
    public void startScreenOpensTheBrowserOnTheLastFolder() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        Photos.jpeg(folder, "a.jpg", 64, 48, 0xff0000);
        Photos.jpeg(folder, "b.jpg", 64, 48, 0x0000ff);
        Photos.png(folder, "c.png", 48, 64, 0x00ff00);
        // A text file is not listed, so only the three pictures make up the count of 3 below.
        new File(folder, "notes.txt").createNewFile();

        RawBrowserActivity browser = AppStart.start(RawVision.class, folder).get();

        GridView grid = (GridView) browser.findViewById(R.id.gridView_mozaik);
        assertEquals(3, grid.getAdapter().getCount());
        ListView folders = (ListView) browser.findViewById(R.id.expandableListView_folders);
        assertTrue(folders.getAdapter().getCount() > 0);
        // A width above 0 shows that the folder pane was laid out, not only created.
        assertTrue(browser.findViewById(R.id.list).getWidth() > 0);
    }

    /** The start screen shows the version; left with back before its two seconds, it opens nothing. */
    @Test
    public void startScreenShowsTheVersion() {
        ActivityController<RawVision> screen = Robolectric.buildActivity(RawVision.class).setup();
        RawVision start = screen.get();
        assertEquals("v 1.0", ((TextView) start.findViewById(R.id.textView_version)).getText().toString());
        // Back is pressed at once, before the two seconds after which the screen opens the
        // browser.
        start.onBackPressed();
        screen.pause().stop().destroy();
        // Waiting 3000 ms, longer than those two seconds, and getting null shows that the delayed
        // start was dropped, not merely late.
        assertNull(AppStart.waitForStartedActivity(start.getApplication(), 3000));
    }
}
