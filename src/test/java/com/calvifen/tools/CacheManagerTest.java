/*
 * Checks the grid menu's cache manager dialog and the settings' cache entry against caches filled
 * with known byte counts. The test fills the internal and external "small" cache folders, then
 * reads each screen's legend rows and pie angles through the helpers below. It clicks Clear and
 * reads them again. Both screens run in sequence within one test, so the settings checks rely on
 * the internal cache having been emptied by the dialog.
 */
package com.calvifen.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.Photos;
import com.calvifen.view.PieChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CacheManagerTest {

    /**
     * The cache manager of the grid's menu and the cache entry of the settings show the disk and
     * cache sizes in a legend and a pie; their Clear buttons empty the caches they show.
     */
    @Test
    public void cacheSizesLegendAndPie_clearEmptiesTheCaches() throws Exception {
        File folder = Photos.folder("DCIM");
        RawBrowserActivity browser = AppStart.start(RawVision.class, folder).get();
        // 5000 bytes shows as 5000 / 1024 = 4.8828, which reads "4.88 Ko" in the dialog's third
        // legend row.
        fill(new File(browser.getCacheDir(), "small"), 5000);
        // 3000 / 1024 = 2.9297 gives the "2.93 Ko" that the settings entry shows in its fourth
        // row.
        fill(new File(browser.getExternalCacheDir(), "small"), 3000);

        shadowOf(browser).clickMenuItem(R.id.item_cache);
        Dialog manager = ShadowDialog.getLatestDialog();
        View root = manager.getWindow().getDecorView();
        assertEquals(3, legend(root).getChildCount());
        assertEquals("4.88 Ko", size(root, 2));
        assertTrue(cacheSlice(root, 2) > 0);
        manager.findViewById(R.id.button_clearcache).performClick();
        assertEquals("0.0 o", size(root, 2));
        assertEquals(0f, cacheSlice(root, 2), 0f);
        assertEquals(0, browser.getCacheDir().list().length);

        shadowOf(browser).clickMenuItem(R.id.item_prefs);
        Intent settings = shadowOf(browser).getNextStartedActivityForResult().intent;
        RVPrefs prefs = Robolectric.buildActivity(RVPrefs.class, settings).setup().get();
        Preference cache = prefs.findPreference("cache");
        View entry = cache.getView(null, prefs.getListView());
        assertEquals(4, legend(entry).getChildCount());
        // This row reads zero only because the dialog's Clear button above already emptied the
        // internal cache.
        assertEquals("0.0 o", size(entry, 2));
        assertEquals("2.93 Ko", size(entry, 3));
        assertTrue(cacheSlice(entry, 3) > 0);
        entry.findViewById(R.id.button_clearcache).performClick();
        assertEquals("0.0 o", size(entry, 3));
        assertEquals(0, browser.getExternalCacheDir().list().length);
    }

    /**
     * Writes one zero-filled file of exactly that many bytes, so the size the screens report is
     * known in advance.
     */
    static void fill(File dir, int bytes) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "thumb.jpg").toPath(), new byte[bytes]);
    }

    static LinearLayout legend(View root) {
        return (LinearLayout) root.findViewById(R.id.linearlayout_datalist);
    }

    /**
     * Row counts from 0 among the legend's children; the text is that row's subtitle, the
     * formatted size.
     */
    static String size(View root, int row) {
        return ((TextView) legend(root).getChildAt(row).findViewById(R.id.textView_subtitle)).getText().toString();
    }

    /** The pie's angle for one of the values, as it draws it. */
    static float cacheSlice(View root, int slice) throws Exception {
        PieChartView pie = (PieChartView) ((ViewGroup) root.findViewById(R.id.view_camembert)).getChildAt(0);
        // getSweepAngles is private and reached by reflection, so renaming it breaks this test
        // only at run time, not at compile time.
        Method angles = PieChartView.class.getDeclaredMethod("getSweepAngles");
        angles.setAccessible(true);
        return ((float[]) angles.invoke(pie))[slice];
    }
}
