/*
 * Checks, on a landscape tablet-sized Robolectric screen, that the grid's system sync action hands
 * the selected JPEG files to the media scanner and leaves the PNG out. The test fills a folder
 * with three images and starts the app on it. It then selects every tile through the action bar
 * and compares what Robolectric's media scanner shadow recorded.
 */
package com.calvifen.tools;

import static org.junit.Assert.assertEquals;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SystemSyncTest {

    /** System sync of a selection hands its JPEGs, and only those, to the media scanner. */
    @Test
    public void systemSyncScansTheSelectedJpegsIntoTheMediaStore() throws Exception {
        File dir = Photos.folder("DCIM/sync");
        File a = Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000);
        File b = Photos.jpeg(dir, "b.JPEG", 32, 24, 0x00ff00);
        Photos.png(dir, "c.png", 32, 24, 0x0000ff);

        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 3);
        // The tap selects the first tile, and select-all then widens the selection to all three.
        GridSteps.tap(browser, 0);
        GridSteps.actionItem(browser, R.id.item_selectall);
        GridSteps.actionItem(browser, R.id.item_syssync);

        // b.JPEG must be included too, so the JPEG match does not depend on the case of the
        // extension; comparing sets ignores the order of the scans.
        assertEquals(new HashSet<String>(Arrays.asList(a.getPath(), b.getPath())),
                ShadowMediaScannerConnection.getSavedPaths());
        // Only one MIME type may be recorded, so the PNG cannot have been handed over under any
        // type.
        assertEquals(new HashSet<String>(Arrays.asList("image/jpeg")), ShadowMediaScannerConnection.getSavedMimeTypes());
    }
}
