/*
 * Drives the USB camera features from the app's start. A temporary folder laid out as a camera
 * card is served through ShadowMtpDevice, plugged in and attached the way Android announces a USB
 * device, and the browser grid switches into its PTP mode to list it. Each test starts from that
 * state. It then uses the long-press list, the selection's action mode or the left pane, and polls
 * with waitFor until the grid, the viewer, a dialog or a notification shows the result. The
 * activity is paused, stopped and destroyed after each test.
 */
package com.calvifen.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calvifen.testsupport.GridSteps.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.RawVision.fragment.FileMozaikFragment;
import com.calvifen.standin.mtp.ShadowMtpDevice;
import com.calvifen.activity.PagedImagesViewer;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;
import com.calvifen.testsupport.UsbCamera;
import com.calvifen.view.TouchImageView;
import com.calvifen.widgets.PagedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The USB camera jobs, from the app's start with the stand-in camera (a folder served over the MTP
 * shadow) plugged in and attached as Android does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MTPManagerTest {

    /**
     * Holds the card folders; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The device folder the app starts on; its photo is what the grid falls back to on detach.
     */
    private File local;
    /**
     * The card's photo folder, read back to compare imports and deletes.
     */
    private File dcim;
    /**
     * Kept so the detach test can unplug the same device.
     */
    private UsbDevice camera;
    private ActivityController<RawBrowserActivity> browser;

    /**
     * Prepares the device folder and the card, then starts the app and attaches the camera; each
     * test begins once the grid shows the card's two JPEGs with thumbnails.
     */
    @Before
    public void plugInCamera() throws Exception {
        local = Photos.folder("Pictures");
        Photos.jpeg(local, "LOCAL.JPG", 40, 30, 0x808080);
        // the camera's card: two photos (a phone names them in lower case), a PNG that the type filter hides, a file that is no photo
        File card = tmp.newFolder("card");
        dcim = new File(card, "DCIM/100STAND");
        dcim.mkdirs();
        Photos.jpeg(dcim, "DSC_0001.JPG", 64, 48, 0xff0000);
        Photos.jpeg(dcim, "DSC_0002.jpg", 80, 60, 0x00ff00);
        // The PNG is hidden by the preference set below, and NOTES.TXT sits at the card's root
        // outside DCIM, so neither is expected in the grid.
        Photos.png(dcim, "IMG_0003.PNG", 32, 32, 0x0000ff);
        Files.write(new File(card, "NOTES.TXT").toPath(), "no photo".getBytes("UTF-8"));
        // the user's settings: PNGs hidden; no local copies of camera files kept (all reads go to the camera)
        RuntimeEnvironment.getApplication().getSharedPreferences("RVPREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("folder.filter.showpng", false).putBoolean("usb_usbcache", false).commit();

        // The app starts on the device folder first, so attaching switches an open grid over to
        // the camera.
        browser = AppStart.start(RawVision.class, local);
        // The camera's name in the pane is the two names given here joined by a space, as the
        // first test checks.
        camera = UsbCamera.plugIn(card, "Stand-in", "Camera");
        UsbCamera.attach(browser, camera);
        // The exact list confirms the filter: only the two JPEGs, in this order, and each caption
        // appears only once its thumbnail is loaded.
        waitForCameraGrid("DSC_0001.JPG", "DSC_0002.jpg");
    }

    @After
    public void close() {
        // Takes the activity through pause, stop and destroy, then runs the work this posts before
        // the next test starts the app again.
        browser.pause().stop().destroy();
        AppStart.idle();
    }

    @Test
    public void attachShowsTheCameraInThePaneAndItsPhotosWithThumbnails() {
        View usbSection = browser.get().findViewById(R.id.linearLayout_usb);
        assertEquals(View.VISIBLE, usbSection.getVisibility());
        assertEquals("Stand-in Camera", text(R.id.textView_camera));
    }

    @Test
    public void tappingTheCameraEntryShowsItAgain() {
        // the pane's storage entry shows a folder of this device
        browser.get().findViewById(R.id.textView_title_folder).performClick();
        AppStart.idle();
        // Leaving the camera turns PTP mode off; tapping the camera entry must turn it back on and
        // list the card again.
        assertFalse(mozaik().getIsPtpMode());

        browser.get().findViewById(R.id.textView_camera).performClick();
        AppStart.idle();
        waitForCameraGrid("DSC_0001.JPG", "DSC_0002.jpg");
    }

    @Test
    public void fullScreenInTheViewersUsbMode() {
        // Row 0 of the list is full screen; picking it on tile 1 opens the viewer on DSC_0002.jpg.
        longPressAndPick(1, R.id.item_showfullscreen);
        Intent started = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(PagedImagesViewer.class.getName(), started.getComponent().getClassName());
        // The viewer is started with the USB attach action, which is what puts it in its USB mode
        // in this test.
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, started.getAction());
        // Pauses the browser as starting another activity would.
        browser.pause();

        final PagedImagesViewer viewer = Robolectric.buildActivity(PagedImagesViewer.class, started).setup().get();
        // the tapped photo, read from the camera, on the current page, and its place among the camera's photos
        final String key = ((GridPhoto) grid().getAdapter().getItem(1)).filepath;
        waitFor("the camera's photo full screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bitmap photo = ImageCache.cache.getImage(key, CacheSize.LARGE);
                // Waits until the title shows position 2 of 2 with the name, and the bitmap on the
                // current page is the very object the LARGE cache holds for this camera file's
                // path.
                return "2/2 DSC_0002.jpg".equals(String.valueOf(viewer.getSupportActionBar().getTitle()))
                        && photo != null && photo == shownBitmap(viewer);
            }
        });
    }

    /**
     * A camera that doesn't answer when first plugged in opens when plugged in again, and its movie
     * shows full screen as the movie icon.
     */
    @Test
    public void cameraOpensOnTheRetryAndItsMovieShowsFullScreen() throws Exception {
        File card = tmp.newFolder("card2");
        Files.write(new File(card, "CLIP.MOV").toPath(), new byte[16]);
        UsbDevice other = UsbCamera.plugIn(card, "Other", "Camera");
        // Removes the device's card so opening it fails on the first attach.
        ShadowMtpDevice.unplug(other.getDeviceName()); // not ready yet: opening it fails
        UsbCamera.attach(browser, other);
        // Puts the card back and attaches again; the second attach must open the camera and show
        // its name in the pane.
        ShadowMtpDevice.plugIn(other.getDeviceName(), card);
        UsbCamera.attach(browser, other);
        waitForCameraGrid("CLIP.MOV");
        assertEquals("Other Camera", text(R.id.textView_camera));

        longPressAndPick(0, R.id.item_showfullscreen);
        Intent started = shadowOf(browser.get()).getNextStartedActivity();
        browser.pause();
        final PagedImagesViewer viewer = Robolectric.buildActivity(PagedImagesViewer.class, started).setup().get();
        waitFor("the movie icon full screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared by identity: the viewer must show the shared movie icon bitmap, not a
                // decoded frame.
                return shownBitmap(viewer) == MTPManager.BMP_FILE_ICON_MOV;
            }
        });
    }

    @Test
    public void exifOfACameraFile() {
        longPressAndPick(0, R.id.item_showexifs);
        // A one-element array lets the anonymous Callable hand the dialog it found back to the
        // test.
        final Dialog[] shown = new Dialog[1];
        waitFor("the EXIF dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shown[0] = ShadowDialog.getLatestDialog();
                // Requires the EXIF list view, since the latest dialog may still be the long-press
                // list.
                return shown[0] != null && shown[0].isShowing()
                        && shown[0].findViewById(R.id.LinearLayout_exifdialog) != null;
            }
        });
        assertEquals("EXIF of DSC_0001.JPG", String.valueOf(shadowOf(shown[0]).getTitle()));
        String texts = allTexts(shown[0].findViewById(R.id.LinearLayout_exifdialog));
        // The newline that allTexts appends makes this match a width of exactly 64, not 640.
        assertTrue(texts, texts.contains("Image Width : 64\n"));
        // the temporary copy is gone
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "temp/DSC_0001.JPG").exists());
    }

    @Test
    public void importFromTheCameraToAFolder() throws Exception {
        // The destination root is created in device storage; the custom name adds a subfolder
        // under it.
        File root = Photos.folder("Imports");
        tap(0);
        actionItem(R.id.item_batch_import);

        // The selection's import action opens the import dialog.
        Dialog importer = ShadowDialog.getLatestDialog();
        // the destination as the folder chooser hands it back, and a folder name of the user's
        ((TextView) importer.findViewById(R.id.textView_destrootfolder)).setText(root.getPath());
        // Chooses the custom folder name option, whose text is set on the next line.
        importer.findViewById(R.id.radio1).performClick();
        ((TextView) importer.findViewById(R.id.editText_foldername_custom)).setText("FromCamera");
        // Start then idle brings up a confirmation, answered yes on the next line.
        importer.findViewById(R.id.button_start).performClick();
        AppStart.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final File imported = new File(root, "FromCamera/DSC_0001.JPG");
        // Equal length is checked first, as the copy may still be in progress; the bytes are
        // compared once it is complete.
        waitFor("the imported file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return imported.length() == new File(dcim, "DSC_0001.JPG").length();
            }
        });
        assertArrayEquals(Files.readAllBytes(new File(dcim, "DSC_0001.JPG").toPath()), Files.readAllBytes(imported.toPath()));
        final NotificationManager nm = (NotificationManager) browser.get().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the end-of-import notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(nm).getAllNotifications().isEmpty();
            }
        });
        // After the import the grid still lists the camera's photos unchanged.
        waitForCameraGrid("DSC_0001.JPG", "DSC_0002.jpg");
    }

    @Test
    public void deleteOnTheCamera() {
        longPressAndPick(0, R.id.item_delete);
        // Confirms the delete; the grid must drop DSC_0001.JPG and the card file must be gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCameraGrid("DSC_0002.jpg");
        assertFalse(new File(dcim, "DSC_0001.JPG").exists());
    }

    @Test
    public void detachRemovesTheCameraAndReleasesTheConnection() {
        // Taken before the unplug so the same instance can be checked for its released device.
        MTPManager connection = MTPManager.getInstance(browser.get());
        UsbCamera.unplug(camera);
        assertEquals(View.GONE, browser.get().findViewById(R.id.linearLayout_usb).getVisibility());
        assertFalse(mozaik().getIsPtpMode());
        // The private mtpDevice field, read by reflection, must be null after detach.
        assertNull(ReflectionHelpers.getField(connection, "mtpDevice"));
        // The grid falls back to the device folder, whose only photo is LOCAL.JPG.
        waitFor("the folder's photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tileTexts().equals(Arrays.asList("LOCAL.JPG"));
            }
        });
    }

    // ---- steps

    private FileMozaikFragment mozaik() {
        // The mozaik fragment shows the grid and reports whether it is in PTP mode.
        return (FileMozaikFragment) browser.get().getSupportFragmentManager().findFragmentById(R.id.mozaik);
    }

    private GridView grid() {
        return (GridView) browser.get().findViewById(R.id.gridView_mozaik);
    }

    private String text(int id) {
        return ((TextView) browser.get().findViewById(id)).getText().toString();
    }

    /** The tiles' captions: a tile shows its file's name once its thumbnail is there. */
    private List<String> tileTexts() {
        // Builds each tile afresh with getView and a null convertView, so the captions reflect the
        // adapter's current data rather than recycled views.
        List<String> texts = new ArrayList<String>();
        GridView grid = grid();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            texts.add(((TextView) tile.findViewById(R.id.thumb_text)).getText().toString());
        }
        return texts;
    }

    /**
     * Both conditions must hold together: PTP mode on, and the captions equal to names in order,
     * which rules out a local grid with the same names.
     */
    private void waitForCameraGrid(final String... names) {
        waitFor("the camera's photos with thumbnails " + Arrays.asList(names), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mozaik().getIsPtpMode() && tileTexts().equals(Arrays.asList(names));
            }
        });
    }

    private void tap(int position) {
        GridSteps.tap(browser.get(), position);
    }

    /** Picks an item of the action bar menu that the selection opened. */
    private void actionItem(int itemId) throws Exception {
        // The fragment keeps its ActionMode in a private field, read by reflection to reach the
        // menu; performIdentifierAction returns true only when an item with that id was handled.
        Field f = FileMozaikFragment.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        ActionMode mode = (ActionMode) f.get(mozaik());
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        AppStart.idle();
    }

    /**
     * Calls the grid's long-click listener directly, then clicks the list row matching itemId; an
     * id missing from rows clicks nothing.
     */
    private void longPressAndPick(int position, int itemId) {
        GridView grid = grid();
        View tile = grid.getAdapter().getView(position, null, grid);
        AdapterView.OnItemLongClickListener l = grid.getOnItemLongClickListener();
        l.onItemLongClick(grid, tile, position, position);
        AppStart.idle();
        // the rows of the long-press list are menu_mtpfile_options' items, in order
        int[] rows = { R.id.item_showfullscreen, R.id.item_showexifs, R.id.item_delete };
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == itemId) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
        AppStart.idle();
    }

    /** The bitmap on the viewer's current page. */
    private static Bitmap shownBitmap(PagedImagesViewer viewer) {
        PagedView pages = (PagedView) viewer.findViewById(R.id.pagedview_widget);
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page.getLeft() == pages.getCurrentPage() * pages.getWidth() && page instanceof TouchImageView
                    && ((TouchImageView) page).getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) ((TouchImageView) page).getDrawable()).getBitmap();
            }
        }
        return null;
    }

    /**
     * Depth-first walk that writes each TextView's text followed by a newline, in the order the
     * views appear.
     */
    private static String allTexts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(allTexts(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
