package com.calvifen.RawVision.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.RawVision.fragment.FileMozaikFragment;
import com.calvifen.activities.RawDetailsActivity;
import com.calvifen.activity.PagedImagesViewer;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.EyeFiCardClient;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The Eye-Fi dialog of the grid's menu, its server and a card (the stand-in client) on loopback,
 * each from the app's start (the full version: the Start toggle is licensed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class EyefiDialogerTest {

    private static final String MAC = "0018560a0b0c";
    private static final String KEY = "00112233445566778899aabbccddeeff";

    private ActivityController<RawBrowserActivity> controller;
    private RawBrowserActivity browser;

    @After
    public void closeTheServer() {
        // the server is static and its port fixed: none may outlive a test
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            if (EyefiDialoger.server != null) {
                EyefiDialoger.server.close();
                EyefiDialoger.server = null;
            }
        }
    }

    /** Settings typed in the dialog come back when it opens again; a key of 31 or 33 characters doesn't start the server. */
    @Test
    public void dialogKeepsItsSettingsAndRefusesAWrongKeyLength() throws Exception {
        start(Photos.folder("DCIM/home"));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CardNet");
        shadowOf((WifiManager) browser.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        File dest = Photos.folder("DCIM/eyefi");

        Dialog dialog = openDialog();
        assertEquals("\"CardNet\"", text(dialog, R.id.textView_res_curnet));
        click(dialog, R.id.button_savenet);
        // as the folder chooser's Select hands it back
        ((TextView) dialog.findViewById(R.id.textView_destrootfolder)).setText(dest.getPath());
        click(dialog, R.id.checkBox_wifi_autoconnect);
        click(dialog, R.id.checkBox_post_playsound);
        click(dialog, R.id.radio_action_details);
        for (String key : new String[] { KEY.substring(1), KEY + "0" }) {
            ((EditText) dialog.findViewById(R.id.editText_uploadkey)).setText(key);
            click(dialog, R.id.toggleButton_start);
            assertFalse(checked(dialog, R.id.toggleButton_start));
            assertEquals(browser.getString(R.string.eye_err__wrong_uploadkey), ShadowToast.getTextOfLatestToast());
            assertNull(EyefiDialoger.server);
        }
        ((EditText) dialog.findViewById(R.id.editText_uploadkey)).setText(KEY);
        dialog.dismiss();
        AppStart.idle();

        Dialog again = openDialog();
        assertEquals(KEY, text(again, R.id.editText_uploadkey));
        assertEquals(dest.getPath(), text(again, R.id.textView_destrootfolder));
        assertEquals("CardNet", text(again, R.id.TextView_res_savednet));
        assertTrue(checked(again, R.id.checkBox_wifi_autoconnect));
        assertFalse(checked(again, R.id.checkBox_post_playsound));
        assertTrue(checked(again, R.id.radio_action_details));
        assertFalse(checked(again, R.id.radio_action_fullscreen));
    }

    /**
     * The Start toggle reports a port it can't open; then starts the server (beam shown) that
     * answers the card that knows its key and refuses one that doesn't; a dialog opened again shows
     * it running and starts no second one; the toggle stops it (beam hidden, port closed).
     */
    @Test
    public void serverStartsAnswersOnlyItsCardAndStops() throws Exception {
        start(Photos.folder("DCIM/home"));
        File dest = Photos.folder("DCIM/eyefi");
        View beam = browser.findViewById(R.id.imageView_beam);
        Dialog dialog = openDialog();
        fill(dialog, dest);

        try (ServerSocket taken = new ServerSocket(EyeFiCardClient.PORT, 1, InetAddress.getLoopbackAddress())) {
            click(dialog, R.id.toggleButton_start);
            GridSteps.waitFor("the start to fail", () -> !checked(dialog, R.id.toggleButton_start));
        }
        assertEquals(browser.getString(R.string.eye_err_server_startup_ko), ShadowToast.getTextOfLatestToast());
        assertNull(EyefiDialoger.server);
        assertEquals(View.GONE, beam.getVisibility());

        click(dialog, R.id.toggleButton_start);
        GridSteps.waitFor("the server", () -> EyefiDialoger.server != null);
        AppStart.idle(); // the beam is shown from the UI thread's handler
        assertEquals(View.VISIBLE, beam.getVisibility());
        try (EyeFiCardClient card = new EyeFiCardClient(MAC, KEY);
                EyeFiCardClient stranger = new EyeFiCardClient("0018560d0e0f", "ffeeddccbbaa99887766554433221100")) {
            assertTrue(card.startSession());
            assertTrue(card.getPhotoStatus("x.JPG.tar", 2048));
            assertFalse(stranger.startSession());
            assertFalse(stranger.getPhotoStatus("DSC_0001.JPG.tar", 2048));
            byte[] tar = EyeFiCardClient.tar("DSC_0001.JPG", new byte[] { 1, 2, 3 }, 1400000000000L);
            assertFalse(stranger.uploadPhoto("DSC_0001.JPG.tar", tar));
        }
        assertEquals(0, dest.list().length);

        Object running = EyefiDialoger.server;
        dialog.dismiss();
        AppStart.idle();
        Dialog again = openDialog();
        assertTrue(checked(again, R.id.toggleButton_start));
        Thread.sleep(200);
        AppStart.idle();
        assertSame(running, EyefiDialoger.server);

        click(again, R.id.toggleButton_start);
        assertNull(EyefiDialoger.server);
        assertEquals(View.GONE, beam.getVisibility());
        // the "stopped" notification opens the browser
        NotificationManager nm = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getNotification(10).contentIntent).getSavedIntent();
        assertEquals(RawBrowserActivity.class.getName(), open.getComponent().getClassName());
        try (EyeFiCardClient late = new EyeFiCardClient(MAC, KEY)) {
            assertThrows(IOException.class, late::startSession);
        }
    }

    /**
     * Each photo a card sends is written to the destination folder with the card's time and
     * scanned into the media store, then the chosen action runs: none, full screen (the viewer,
     * whose result goes back to the grid), grid (the folder is shown), details; the shutter sounds
     * when the option is on. An upload whose integrity digest fails leaves no file.
     */
    @Test
    public void uploadLandsInTheFolderAndEachActionRuns() throws Exception {
        File home = Photos.folder("DCIM/home");
        Photos.jpeg(home, "a.jpg", 32, 24, 0xff0000);
        start(home);
        GridSteps.waitLoaded(browser, 1);
        FileMozaikFragment mozaik = GridSteps.mozaik(browser);
        ShadowSoundPool sound = shadowOf((SoundPool) ReflectionHelpers.getField(mozaik, "soundPool"));
        File dest = Photos.folder("DCIM/eyefi");
        byte[] jpeg = Files.readAllBytes(Photos.jpeg(Photos.folder("camera"), "shot.jpg", 64, 48, 0x00ff00).toPath());

        Dialog dialog = openDialog();
        fill(dialog, dest);
        click(dialog, R.id.toggleButton_start);
        GridSteps.waitFor("the server", () -> EyefiDialoger.server != null);

        try (EyeFiCardClient card = new EyeFiCardClient(MAC, KEY)) {
            // none, with the sound on
            File first = send(card, dialog, R.id.radio_action_donothing, "DSC_0001.JPG", jpeg, dest);
            assertNull(shadowOf(browser).getNextStartedActivity());
            assertTrue(sound.wasResourcePlayed(R.raw.shutter));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(first.getAbsolutePath()));

            // full screen, with the sound off
            click(dialog, R.id.checkBox_post_playsound);
            sound.clearPlayed();
            File second = send(card, dialog, R.id.radio_action_fullscreen, "DSC_0002.JPG", jpeg, dest);
            IntentForResult viewer = shadowOf(browser).getNextStartedActivityForResult();
            assertEquals(PagedImagesViewer.class.getName(), viewer.intent.getComponent().getClassName());
            assertEquals(second.getPath(), viewer.intent.getStringExtra("filename"));
            assertFalse(sound.wasResourcePlayed(R.raw.shutter));
            // The viewer's result reaches the grid's request 6969: told that nothing changed, the
            // grid isn't listed again on return (a photo added meanwhile doesn't show yet).
            controller.pause().stop();
            Photos.jpeg(home, "b.jpg", 32, 24, 0x0000ff);
            shadowOf(browser).receiveResult(viewer.intent, Activity.RESULT_OK,
                    new Intent().putExtra("isrefreshneeded", false));
            controller.restart().resume();
            Thread.sleep(300);
            AppStart.idle();
            assertEquals(1, GridSteps.photos(browser).size());

            // grid: the destination folder is shown
            click(dialog, R.id.checkBox_post_playsound);
            send(card, dialog, R.id.radio_action_mozaik, "DSC_0003.JPG", jpeg, dest);
            assertEquals(dest.getPath(), mozaik.getCurrentDir());
            GridSteps.waitLoaded(browser, 3);
            assertTrue(sound.wasResourcePlayed(R.raw.shutter));

            // details
            File fourth = send(card, dialog, R.id.radio_action_details, "DSC_0004.JPG", jpeg, dest);
            Intent details = shadowOf(browser).getNextStartedActivity();
            assertEquals(RawDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(fourth.getPath(), details.getStringExtra("filename"));

            // a broken integrity digest: the file is taken back
            click(dialog, R.id.radio_action_donothing);
            byte[] tar = EyeFiCardClient.tar("DSC_0005.JPG", jpeg, 1400000000000L);
            assertTrue(card.startSession());
            assertTrue(card.getPhotoStatus("DSC_0005.JPG.tar", tar.length));
            assertFalse(card.uploadPhoto("DSC_0005.JPG.tar", tar, "00000000000000000000000000000000"));
            card.markLastPhotoInRoll();
            AppStart.idle();
            assertFalse(new File(dest, "DSC_0005.JPG").exists());
        }
    }

    // ---- steps

    private void start(File folder) {
        controller = AppStart.start(RawVision.class, folder);
        browser = controller.get();
    }

    /** The grid's menu item, as the user picks it. */
    private Dialog openDialog() {
        assertTrue(shadowOf(browser).clickMenuItem(R.id.item_eyefi));
        AppStart.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.toggleButton_start));
        return dialog;
    }

    private static void fill(Dialog dialog, File dest) {
        ((EditText) dialog.findViewById(R.id.editText_uploadkey)).setText(KEY);
        ((TextView) dialog.findViewById(R.id.textView_destrootfolder)).setText(dest.getPath());
    }

    /** Picks the action, lets the card send one photo and checks it landed with the card's time. */
    private File send(EyeFiCardClient card, Dialog dialog, int action, String name, byte[] data, File dest)
            throws IOException {
        click(dialog, action);
        long time = 1400000000000L;
        assertTrue(card.sendPhoto(name, data, time));
        AppStart.idle();
        File file = new File(dest, name);
        assertTrue(Arrays.equals(data, Files.readAllBytes(file.toPath())));
        assertEquals(time, file.lastModified());
        return file;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        AppStart.idle();
    }

    private static boolean checked(Dialog dialog, int id) {
        return ((CompoundButton) dialog.findViewById(id)).isChecked();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
