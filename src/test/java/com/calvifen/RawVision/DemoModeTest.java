/*
 * Drives the app under Robolectric through its demo and full-version starts and checks what each
 * licence state allows. The demo test starts a local licence server on the port of the app's
 * lic_server_url string, so the activation request from the demo dialog reaches it, and
 * stopLicenceServer shuts the server down after each test. Each test builds its own photo folder
 * with Photos, starts the browser through AppStart and waits for the grid with GridSteps. It then
 * reads dialogs, toasts, logs, preferences and view visibility. openViewer reaches the viewer by
 * picking full screen from the long-press list and building PagedImagesViewer from the intent the
 * browser started.
 */
package com.calvifen.RawVision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvifen.RawVisionPP.RawVisionPP;
import com.calvifen.activity.PagedImagesViewer;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.LongPressMenu;
import com.calvifen.testsupport.Photos;
import com.standin.LicenceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

/** Demo start and licence: the activation dialog, the ads, a licensed action, the Chromecast purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DemoModeTest {

    /**
     * JUnit makes a new instance for each test, so this is null except in the test that starts a
     * server.
     */
    private LicenceServer licence;

    /**
     * Runs after every test, even one whose assertion failed, so the server's port is freed before
     * the next test. It is skipped when no server was started.
     */
    @After
    public void stopLicenceServer() {
        if (licence != null) {
            licence.stop();
        }
    }

    /**
     * The demo start offers activation; the licence server (stand-in on loopback) refuses the code,
     * so nothing is stored and demo mode goes on: ads in the grid and the viewer, rename refused.
     */
    @Test
    public void demoStartActivationRefusedThenDemoGoesOn() throws Exception {
        File folder = Photos.folder("DCIM/demo");
        final File photo = Photos.jpeg(folder, "a.jpg", 64, 48, 0xff0000);
        final Context app = RuntimeEnvironment.getApplication();
        // The server takes only the port of the URL the app reads from its resources, so the
        // activation request sent to that URL reaches it.
        licence = LicenceServer.start(new URL(app.getString(R.string.lic_server_url)).getPort());

        // Starting through RawVisionPP is what brings up the demo dialog looked for below. The
        // full-version test starts RawVision instead.
        RawBrowserActivity browser = AppStart.start(RawVisionPP.class, folder).get();
        GridSteps.waitLoaded(browser, 1);

        // Found by its title among all dialogs Robolectric recorded. It is null when no showing
        // dialog has that title.
        AlertDialog demo = dialogTitled(browser.getString(R.string.demo_title));
        assertNotNull("the demo dialog shows at start", demo);
        ((EditText) demo.findViewById(R.id.editText_activationCode)).setText(" CODE-42 ");
        // The code is typed with spaces around it. The server log checked below expects CODE-42
        // without them, so they are gone by the time the server logs the code.
        demo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String refused = browser.getString(R.string.demo_activation_refused);
        // The server's answer comes back asynchronously, so the test polls until the latest toast
        // is the refusal text instead of asserting at once.
        GridSteps.waitFor("the licence server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refused.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Entry 0 is the first line the server logged under its tag, which must be the refusal of
        // this very code.
        assertEquals("refused code CODE-42", ShadowLog.getLogsForTag(LicenceServer.TAG).get(0).msg);
        // A refused code must leave no code key in the LIC preferences, and the licence check must
        // stay negative.
        assertFalse(app.getSharedPreferences("LIC", Context.MODE_PRIVATE).contains("code"));
        assertFalse(LicenseManager.hasTheRight());

        // In demo mode the grid's ad view is visible and reads Ad.
        TextView ad = (TextView) browser.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ad.getText().toString());

        // A rename picked from the long-press list is refused with the not-available toast, and
        // the file keeps its name, so a.jpg still exists.
        LongPressMenu.pick(browser, 0, R.string.mi_renamefile);
        assertEquals(browser.getString(R.string.lic_notavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(photo.exists());

        Activity viewer = openViewer(browser);
        // Both ad views of the viewer must be visible and read Ad as well.
        for (int id : new int[] { R.id.adview1, R.id.adview2 }) {
            TextView viewerAd = (TextView) viewer.findViewById(id);
            assertEquals(View.VISIBLE, viewerAd.getVisibility());
            assertEquals("Ad", viewerAd.getText().toString());
        }
    }

    /** The full version's start shows no demo dialog and no ads, in the grid or the viewer. */
    @Test
    public void licensedStartShowsNoAds() throws Exception {
        File folder = Photos.folder("DCIM/full");
        Photos.jpeg(folder, "a.jpg", 64, 48, 0x00ff00);

        RawBrowserActivity browser = AppStart.start(RawVision.class, folder).get();
        GridSteps.waitLoaded(browser, 1);

        // No dialog with the demo title may be showing, so dialogTitled must return null.
        assertNull(dialogTitled(browser.getString(R.string.demo_title)));
        // The ad views are GONE, not INVISIBLE, so in the full version they take no space in the
        // grid or the viewer.
        assertEquals(View.GONE, browser.findViewById(R.id.adView).getVisibility());
        Activity viewer = openViewer(browser);
        assertEquals(View.GONE, viewer.findViewById(R.id.adview1).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.adview2).getVisibility());
    }

    /**
     * The Chromecast purchase goes to the billing stand-in, which answers unpaid: the answer is stored
     * under the key the grid checks, which stays false.
     */
    @Test
    public void chromecastPurchaseAnsweredUnpaid() throws Exception {
        RawBrowserActivity browser = AppStart.start(RawVision.class, null).get();

        // The purchase item opens an offer dialog. idle runs the posted menu handling so the
        // dialog is showing before it is looked up.
        shadowOf(browser).clickMenuItem(R.id.item_purchase_chromecast);
        AppStart.idle();
        AlertDialog offer = dialogTitled(browser.getString(R.string.title_purch_cc));
        assertNotNull("the purchase is offered", offer);
        // Accepting the offer sends the purchase request. The idle after it lets the answer be
        // stored before the preferences are read.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        // The key is present in the licence preferences, so an answer was stored, yet
        // checkValidity must read it as unpaid.
        assertTrue(browser.getSharedPreferences("com.calvifen.rawvision.lic", Context.MODE_PRIVATE)
                .contains(LicenseManager.HAS_CHROMECAST));
        assertFalse(LicenseManager.checkValidity(browser, LicenseManager.HAS_CHROMECAST));
    }

    /**
     * Scans every dialog Robolectric recorded as shown and returns the first one that is an
     * AlertDialog, still showing, and has a title equal to the given text. It returns null if
     * there is none. String.valueOf turns a null title into the text null, so an untitled dialog
     * never throws here.
     */
    private static AlertDialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Opens the tile at 0 full screen, as the long-press list does, and builds the viewer it starts. */
    private static Activity openViewer(RawBrowserActivity browser) {
        LongPressMenu.pick(browser, 0, R.string.mi_showfullscreen);
        // The browser starts the viewer for a result, so its intent is taken from Robolectric's
        // record of activities started for a result. The next line checks that the intent names
        // PagedImagesViewer before the activity is built from it.
        Intent intent = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(PagedImagesViewer.class.getName(), intent.getComponent().getClassName());
        // setup runs the viewer through create, start and resume, so its ad views can be read at
        // once.
        return Robolectric.buildActivity(PagedImagesViewer.class, intent).setup().get();
    }
}
