/*
 * Checks the share dialog that the RawVision browser opens on a folder holding two JPEGs and an
 * empty sidecar for the first one. Each test starts the app through AppStart and waits for the
 * grid. It then opens the dialog from a tile's long-press list or from a selection's action bar.
 * pager and pick find the dialog by its "share" tag, switch to a page, check which host app it
 * lists, tap that app and return the intent the browser started.
 */
package com.calvifen.sharewith;

import static com.calvifen.testsupport.AppStart.SENDER;
import static com.calvifen.testsupport.AppStart.VIEWER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ShareDialogTest {

    private File dir;
    private File one;
    private File two;
    private File xmp;

    @Before
    public void makeFiles() throws Exception {
        dir = Photos.folder("DCIM/share");
        one = Photos.jpeg(dir, "IMG_1.jpg", 32, 24, 0xff0000);
        two = Photos.jpeg(dir, "IMG_2.jpg", 32, 24, 0x00ff00);
        // An empty file is enough: the tests only compare its URI.
        xmp = new File(dir, "IMG_1.xmp");
        xmp.createNewFile();
    }

    /**
     * Open with from a tile's long-press list: one page per action, each listing only the apps
     * that handle it; the viewer gets a typed VIEW of the file, the sender the file and its sidecar.
     */
    @Test
    public void openWithListsTheAppsOfEachAction_viewIsTyped_sendCarriesTheSidecar() {
        // AppStart saves dir as the grid's current folder, grants storage permission and installs
        // VIEWER and SENDER before the launcher runs.
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        // Expects two tiles for the two JPEGs; the .xmp sidecar is not one of them.
        GridSteps.waitLoaded(browser, 2);
        // longPressItem finds the item's index in this menu and clicks that same row of the latest
        // dialog, so the menu must list its rows in the order the long-press list does.
        GridSteps.longPressItem(browser, 0, com.calvifen.RawVision.R.menu.menu_jpegfile_options,
                com.calvifen.RawVision.R.id.item_openwith);

        ViewPager pager = pager(browser);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("OPEN WITH", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("SEND TO", pager.getAdapter().getPageTitle(1).toString());

        Intent view = pick(browser, 0, VIEWER, SENDER);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(one), view.getData());
        // Without this type the intent would not match VIEWER's filter, which names a MIME type.
        assertEquals("image/jpeg", view.getType());

        Intent send = pick(browser, 1, SENDER, VIEWER);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(one), Uri.fromFile(xmp)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /** Share of a selection with the sidecar setting off: the sender gets the photos alone. */
    @Test
    public void sendOfASelectionLeavesTheSidecarsOutWhenTheSettingIsOff() {
        // commit writes the setting synchronously, so it is in place before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("RVPREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("tool.share.sharexmp", false).commit();
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 2);
        // The tap starts the selection mode; actionItem throws an AssertionError if that mode is
        // missing.
        GridSteps.tap(browser, 0);
        GridSteps.actionItem(browser, com.calvifen.RawVision.R.id.item_selectall);
        GridSteps.actionItem(browser, com.calvifen.RawVision.R.id.item_batch_openwith);

        Intent send = pick(browser, 1, SENDER, VIEWER);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(new ArrayList<Uri>(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    static ViewPager pager(RawBrowserActivity browser) {
        AppStart.idle();
        DialogFragment share = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("share");
        assertNotNull(share);
        return (ViewPager) share.getView().findViewById(R.id.pager);
    }

    /** Shows the page, checks it lists the app and not the other one, taps the app; gives the intent started. */
    static Intent pick(RawBrowserActivity browser, int page, ComponentName app, ComponentName notListed) {
        ViewPager pager = pager(browser);
        // Switching the page and then running the looper lets that page's fragment build its grid
        // before it is searched.
        pager.setCurrentItem(page);
        AppStart.idle();
        DialogFragment share = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("share");
        GridView apps = null;
        for (Fragment f : share.getChildFragmentManager().getFragments()) {
            // Pages are matched by a section_number argument equal to the page index. If no
            // fragment matches, apps stays null and the loop below throws.
            if (f.getArguments().getInt("section_number") == page) {
                apps = (GridView) f.getView().findViewById(R.id.gridView);
            }
        }
        List<ComponentName> listed = new ArrayList<ComponentName>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            // Names are built from package and class, the same way VIEWER and SENDER are, so
            // contains and indexOf compare them as equal.
            ActivityInfo a = ((ResolveInfo) apps.getAdapter().getItem(i)).activityInfo;
            listed.add(new ComponentName(a.packageName, a.name));
        }
        assertFalse(listed.contains(notListed));
        int row = listed.indexOf(app);
        apps.performItemClick(null, row, row);
        // Takes the next intent recorded on the browser's shadow; the assertion below requires it
        // to name the tapped app.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(app, started.getComponent());
        return started;
    }
}
