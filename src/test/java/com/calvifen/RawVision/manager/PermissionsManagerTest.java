/*
 * Checks the storage-permission request the browser makes at startup, driven by Robolectric
 * shadows. RawVision is started without AppStart's grant and its launch intent is captured. The
 * browser is then built three times from that intent under different shadow states: no rationale,
 * rationale due, and permission granted. Each build is a new activity, so the last requested
 * permission and the dialogs are read per instance.
 */
package com.calvifen.RawVision.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PermissionsManagerTest {

    /**
     * The request array must hold exactly this one permission.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Started without the storage permission, the browser asks for it; when Android says a rationale
     * is due, it explains first and asks on OK; once granted, it asks nothing.
     */
    @Test
    public void browserAsksForStorageWhenItStarts() {
        Application app = RuntimeEnvironment.getApplication();
        // the user's start, without the grant that AppStart gives
        Robolectric.buildActivity(RawVision.class).setup();
        // The intent RawVision starts for the browser, reused for each of the three builds below.
        Intent start = AppStart.waitForStartedActivity(app, 10000);

        RawBrowserActivity browser = Robolectric.buildActivity(RawBrowserActivity.class, start).setup().get();
        assertArrayEquals(new String[] {STORAGE}, shadowOf(browser).getLastRequestedPermission().requestedPermissions);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        browser = Robolectric.buildActivity(RawBrowserActivity.class, start).setup().get();
        // When a rationale is due, no request is made until the explanation has been answered.
        assertNull(shadowOf(browser).getLastRequestedPermission());
        AlertDialog rationale = rationaleDialog();
        assertEquals(app.getString(R.string.permission_rat_msg_WRITE_EXTERNAL_STORAGE),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // OK on the rationale dialog triggers the request.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertArrayEquals(new String[] {STORAGE}, shadowOf(browser).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(STORAGE);
        // Clears the dialogs recorded so far, so that the earlier rationale cannot be found below.
        ShadowDialog.reset();
        browser = Robolectric.buildActivity(RawBrowserActivity.class, start).setup().get();
        assertNull(shadowOf(browser).getLastRequestedPermission());
        assertNull(rationaleDialog());
    }

    private static AlertDialog rationaleDialog() {
        AlertDialog found = null;
        // Keeps the last showing support-library AlertDialog among those shown, and returns null
        // when there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }
}
