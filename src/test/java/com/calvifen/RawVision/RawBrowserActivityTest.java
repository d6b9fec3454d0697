/*
 * Tests two behaviours of the browser: the split between the folder pane and the thumbnail grid,
 * and the folder it opens when other apps send it images. The pane test stores a separator size of
 * 50 before the start. It then moves the separator with drag, which sends down, move and up touch
 * events, and presses the resize button, running frames after each press so the width animation
 * ends. The intent test builds VIEW, SEND and SEND_MULTIPLE intents once and hands them to a fresh
 * activity and, through newIntent, to a running one. Each time it checks the grid's current folder
 * and its file count.
 */
package com.calvifen.RawVision;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;
import com.calvifen.testsupport.ScreenSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

/** The browser's two panes (separator and resize button) and the files other apps hand it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RawBrowserActivityTest {

    /**
     * Dragging the separator sets the folder pane's width, snapping below 15 % to closed and above
     * 80 % to full; the button opens a closed pane to full, closes a full one, and snaps any other
     * width to the nearer end.
     */
    @Test
    public void separatorAndResizeButtonCollapseExpandAndSnapTheFolderPane() throws Exception {
        File dir = Photos.folder("DCIM/panes");
        Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000);
        // Written before the start so the browser reads a separator of 50. The assertion below
        // checks that it became the separator view's width.
        RuntimeEnvironment.getApplication().getSharedPreferences(RVPrefs.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("folder_separatorsize", "50").commit();

        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        View folders = browser.findViewById(R.id.list);
        View mozaik = browser.findViewById(R.id.mozaik);
        View separator = browser.findViewById(R.id.relativeLayout_separator);
        // The screen width in pixels, from which all expected pane widths are derived. The worked
        // numbers below assume a width of 1280.
        int screenW = browser.getWindowManager().getDefaultDisplay().getWidth();
        // A fully open folder pane leaves room for the 50-wide separator, so full is the width
        // minus 50, which is 1230 for 1280.
        int full = screenW - 50;
        assertEquals(50, separator.getLayoutParams().width);
        // The folder pane starts at 30 % of the screen width, which is 384 for 1280.
        assertEquals(30 * screenW / 100, folders.getLayoutParams().width);

        // Each pair is the x the finger moves to and the pane width expected. For 1280 the targets
        // are 191, just under 15 %, then 1025, just over 80 %, then 639, just under half. The
        // widths expected are 0, 1230 and 639.
        int[][] drags = { { 15 * screenW / 100 - 1, 0 }, { 80 * screenW / 100 + 1, full }, { screenW / 2 - 1, screenW / 2 - 1 } };
        for (int[] drag : drags) {
            drag(separator, drag[0]);
            assertEquals(drag[1], folders.getLayoutParams().width);
        }

        // The pane starts these presses at 639, just under half the screen, and the first press
        // takes it to 0. Then a closed pane opens to full and a full pane closes again.
        int[] presses = { 0, full, 0 };
        for (int width : presses) {
            browser.findViewById(R.id.button_resize_pane).performClick();
            // The resize is animated, so 500 ms of frames run before the width is read. Both panes
            // stay visible even at width 0 or full.
            ScreenSteps.frames(browser, 500);
            assertEquals(width, folders.getLayoutParams().width);
            assertEquals(View.VISIBLE, folders.getVisibility());
            assertEquals(View.VISIBLE, mozaik.getVisibility());
        }
        // Just over half the screen, 641 for 1280, the button opens the pane to full instead.
        drag(separator, screenW / 2 + 1);
        browser.findViewById(R.id.button_resize_pane).performClick();
        ScreenSteps.frames(browser, 500);
        assertEquals(full, folders.getLayoutParams().width);
    }

    /** VIEW, SEND and SEND_MULTIPLE of images show the file's folder, on a fresh start and in the running browser. */
    @Test
    public void incomingImagesOpenTheirFolderAtStartAndWhileRunning() throws Exception {
        File one = Photos.folder("Download/one");
        File a = Photos.jpeg(one, "a.jpg", 32, 24, 0xff0000);
        Photos.jpeg(one, "b.jpg", 32, 24, 0x00ff00);
        File two = Photos.folder("Download/two");
        File c = Photos.jpeg(two, "c.jpg", 32, 24, 0x0000ff);
        File three = Photos.folder("Download/three");
        // Only d.jpg and e.jpg are shared, yet folder three holds f.jpg too. The count of 3 below
        // shows that the whole folder is listed, not only the shared files.
        ArrayList<Uri> shared = new ArrayList<Uri>();
        shared.add(Uri.fromFile(Photos.jpeg(three, "d.jpg", 32, 24, 0xff0000)));
        shared.add(Uri.fromFile(Photos.jpeg(three, "e.jpg", 32, 24, 0x00ff00)));
        Photos.jpeg(three, "f.jpg", 32, 24, 0x0000ff);

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(a), "image/jpeg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(c));
        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);

        // another app opens a file with the browser, which was not running
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Built straight from the VIEW intent, without the start screen, with the storage
        // permissions granted on the line above.
        ActivityController<RawBrowserActivity> fresh = Robolectric.buildActivity(RawBrowserActivity.class, view).setup();
        // The grid opens the folder of a.jpg and lists both of its files.
        assertEquals(one.getPath(), GridSteps.mozaik(fresh.get()).getCurrentDir());
        assertEquals(2, GridSteps.waitLoaded(fresh.get(), 2).size());
        fresh.pause().stop().destroy();

        // the browser is running when the files come in
        ActivityController<RawBrowserActivity> running = AppStart.start(RawVision.class, one);
        // Each row holds an intent, the folder it must open and that folder's file count. The last
        // row sends VIEW again to bring the grid back to folder one.
        Object[][] incoming = { { send, two, 1 }, { sendMultiple, three, 3 }, { view, one, 2 } };
        for (Object[] in : incoming) {
            // newIntent is delivered between pause and resume, as Android does for an activity
            // that is already running.
            running.pause().newIntent((Intent) in[0]).resume();
            AppStart.idle();
            assertEquals(((File) in[1]).getPath(), GridSteps.mozaik(running.get()).getCurrentDir());
            // in[2] is an Integer, so assertEquals compares it with the boxed size as objects.
            assertEquals(in[2], GridSteps.waitLoaded(running.get(), (Integer) in[2]).size());
        }
    }

    /** A finger on the separator moves to the screen's x and lets go. */
    private static void drag(View separator, int x) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x 400, y 300 on the separator. The drags above expect the width
        // to follow the x of the move and up events, so only that x varies.
        separator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        separator.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 300, 0));
        separator.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 300, 0));
        // idle runs what the touch handling posted, so the layout params are updated before they
        // are read.
        AppStart.idle();
    }
}
