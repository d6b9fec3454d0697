package com.calvifen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.RawVision.fragment.FileMozaikFragment;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.RawVisionPP.RawVisionPP;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;
import com.calvifen.testsupport.UsbCamera;
import com.calvifen.tools.GridPhoto;
import com.calvifen.view.TouchImageView;
import com.calvifen.widgets.PagedView;
import com.calvifen.xmp.Xmpmeta;

import it.sephiroth.android.library.exif2.ExifInterface;
import it.sephiroth.android.library.exif2.Rational;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The full-screen viewer, opened the way a user opens it: the app's start, then the grid's
 * full-screen item (action mode of a selected file) or a double tap on a tile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PagedImagesViewerTest {

    private ActivityController<RawBrowserActivity> browserCtl;
    private RawBrowserActivity browser;
    private FileMozaikFragment grid;

    private ActivityController<PagedImagesViewer> shown;

    @Before
    public void decodeLikeADevice() {
        // a file that is missing or no image decodes to null, as on a device (not to a made-up bitmap)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /** A viewer left open (a failed test) stops its tasks, which would hold the next test's AsyncTasks. */
    @After
    public void closeViewer() throws InterruptedException {
        if (shown != null && !shown.get().isFinishing()) {
            shown.pause();
            settle(shown);
        }
    }

    /** Sort and filters of the grid; the viewer must list the folder the same way. */
    @Test
    public void opensAtTheTappedFileWithTheGridsSortAndFilters() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        new File(folder, "sub").mkdir();
        for (String name : new String[] { "a.jpg", "b.jpg", "d.jpg" }) {
            Photos.jpeg(folder, name, 64, 48, 0x808080);
        }
        Photos.png(folder, "c.png", 48, 64, 0x00ff00);
        rvPrefs().edit().putBoolean("is_showfolders", false).putBoolean("folder.filter.showpng", false).commit();
        prefs(FileMozaikFragment.PREFS_MOZ).edit().putInt("sorttype", 2).commit(); // name, descending

        start(RawVision.class, folder); // grid: d.jpg, b.jpg, a.jpg

        ActivityController<PagedImagesViewer> viewer = open(fullScreenItem(1));
        assertEquals("2/3 b.jpg", title(viewer));
        assertEquals(1, pages(viewer).getCurrentPage());
        back(viewer);

        viewer = open(doubleTap(2));
        assertEquals("3/3 a.jpg", title(viewer));
    }

    /** Next/previous buttons and a swipe; the ends of the folder hold. */
    @Test
    public void swipeAndNextPreviousMoveThroughTheFolder() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
            Photos.jpeg(folder, name, 64, 48, 0x808080);
        }
        start(RawVision.class, folder);
        ActivityController<PagedImagesViewer> viewer = open(doubleTap(0));
        assertEquals("1/3 a.jpg", title(viewer));

        click(viewer, R.id.imageButton_prev); // already the first
        assertEquals("1/3 a.jpg", title(viewer));
        click(viewer, R.id.imageButton_next);
        assertEquals("2/3 b.jpg", title(viewer));
        swipe(viewer, -600); // right to left
        assertEquals("3/3 c.jpg", title(viewer));
        click(viewer, R.id.page_indicator_next); // already the last: stays, and the buttons keep working
        assertEquals("3/3 c.jpg", title(viewer));
        click(viewer, R.id.page_indicator_prev);
        assertEquals("2/3 b.jpg", title(viewer));
        swipe(viewer, 600);
        assertEquals("1/3 a.jpg", title(viewer));
    }

    /** A double tap zooms to 100 % (or to the largest zoom, as set), a zoomed picture pans instead of turning the page. */
    @Test
    public void doubleTapZoomsAndAZoomedPicturePansInsteadOfTurning() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        Photos.jpeg(folder, "a.jpg", 1600, 1000, 0x808080);
        Photos.jpeg(folder, "b.jpg", 1600, 1000, 0x404040);
        start(RawVision.class, folder);
        ActivityController<PagedImagesViewer> viewer = open(doubleTap(0));
        TextView zoom = (TextView) page(viewer).findViewById(R.id.textView_zoom);
        assertEquals(View.GONE, zoom.getVisibility());

        doubleTapOn(viewer);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals("100%", zoom.getText().toString());
        swipe(viewer, -100); // a flick that turns a fitted page
        assertEquals("1/2 a.jpg", title(viewer)); // the picture moved, not the page

        doubleTapOn(viewer); // back to the fitted size
        int fitted = Integer.parseInt(zoom.getText().toString().replace("%", ""));
        assertTrue(fitted < 100);
        swipe(viewer, -600);
        assertEquals("2/2 b.jpg", title(viewer));
        back(viewer);

        // preferences: the double tap goes to the largest zoom, 2.5 times the fitted size
        rvPrefs().edit().putBoolean("fullscreen_doubletap_100", false).putString("fullscreen_maxscale", "250").commit();
        viewer = open(doubleTap(0));
        doubleTapOn(viewer);
        zoom = (TextView) page(viewer).findViewById(R.id.textView_zoom);
        assertEquals(Math.round(fitted * 2.5f), Integer.parseInt(zoom.getText().toString().replace("%", "")), 1);
    }

    /** The info bar shows the histogram and the EXIF summary; hiding it is remembered ("piv"). */
    @Test
    public void infoBarShowsHistogramAndExifAndItsStateIsKept() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        File plain = Photos.jpeg(folder, "plain.jpg", 64, 48, 0xff0000);
        ExifInterface exif = new ExifInterface();
        exif.setTag(exif.buildTag(ExifInterface.TAG_MAKE, "Canon"));
        exif.setTag(exif.buildTag(ExifInterface.TAG_MODEL, "EOS 5D"));
        exif.setTag(exif.buildTag(ExifInterface.TAG_ISO_SPEED_RATINGS, 200));
        exif.setTag(exif.buildTag(ExifInterface.TAG_EXPOSURE_TIME, new Rational(1, 250)));
        exif.writeExif(plain.getPath(), new File(folder, "a.jpg").getPath());
        Photos.png(folder, "a2.png", 64, 48, 0x00ff00);
        Photos.jpeg(folder, "b.jpg", 64, 48, 0x0000ff);
        assertTrue(plain.delete());

        start(RawVision.class, folder);
        ActivityController<PagedImagesViewer> viewer = open(doubleTap(0));
        View infobar = viewer.get().findViewById(R.id.relativeLayout_infobar);
        assertEquals(View.VISIBLE, infobar.getVisibility());
        // a red picture: red values at the top, blue at the bottom
        assertTrue(histogram(viewer, "histr", 250) > 0 && histogram(viewer, "histr", 0) == 0);
        assertTrue(histogram(viewer, "histb", 0) > 0);
        List<String> lines = exifLines(viewer);
        assertTrue(lines.toString(), lines.contains("Camera :  Canon EOS 5D"));
        assertTrue(lines.toString(), lines.contains("ISO :  200"));

        click(viewer, R.id.imageButton_next); // a PNG, whose metadata can't be read
        assertEquals(Arrays.asList("No EXIF data"), exifLines(viewer));
        // a green PNG: all its green values are 255, the top bin, which sets the height of the curve
        int green255 = ReflectionHelpers.<int[]>getField(viewer.get().findViewById(R.id.histoView), "histg")[255];
        assertTrue(green255 > 0);
        assertEquals(green255, (int) ReflectionHelpers.getField(viewer.get().findViewById(R.id.histoView), "maxg"));
        click(viewer, R.id.imageButton_next); // a blue picture without EXIF
        assertEquals(Arrays.asList("No EXIF data"), exifLines(viewer));
        assertTrue(histogram(viewer, "histb", 250) > 0);

        assertTrue(shadowOf(viewer.get()).clickMenuItem(R.id.piv_details));
        assertEquals(View.GONE, infobar.getVisibility());
        back(viewer);
        assertFalse(prefs("piv").getBoolean("isInfoBar", true));

        viewer = open(doubleTap(0));
        infobar = viewer.get().findViewById(R.id.relativeLayout_infobar);
        assertEquals(View.GONE, infobar.getVisibility());
        assertTrue(shadowOf(viewer.get()).clickMenuItem(R.id.piv_details));
        settle(viewer);
        assertEquals(View.VISIBLE, infobar.getVisibility());
        assertTrue(exifLines(viewer).contains("Camera :  Canon EOS 5D"));
    }

    /** HD shows the picture at its full size instead of the texture limit; the preference opens in HD. */
    @Test
    public void hdShowsTheFullSizePicture() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        Photos.jpeg(folder, "wide.jpg", 3000, 600, 0x808080);
        start(RawVision.class, folder);
        ActivityController<PagedImagesViewer> viewer = open(doubleTap(0));
        assertTrue(pictureWidth(viewer) <= 2048);

        assertTrue(shadowOf(viewer.get()).clickMenuItem(R.id.piv_HD));
        settle(viewer);
        assertEquals(3000, pictureWidth(viewer));
        assertTrue(shadowOf(viewer.get()).clickMenuItem(R.id.piv_HD));
        settle(viewer);
        assertTrue(pictureWidth(viewer) <= 2048);
        back(viewer);

        rvPrefs().edit().putBoolean("fullscreen_forceHD", true).commit();
        viewer = open(doubleTap(0));
        assertEquals(3000, pictureWidth(viewer));
    }

    /** The slideshow turns a page every "fullscreen_diaporama_duration" seconds, wraps, and ends after a round. */
    @Test
    public void slideshowTurnsPagesAtTheChosenDelay() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        Photos.jpeg(folder, "a.jpg", 64, 48, 0x808080);
        Photos.jpeg(folder, "b.jpg", 64, 48, 0x404040);
        rvPrefs().edit().putString("fullscreen_diaporama_duration", "1").putBoolean("fullscreen_moveonrating", false).commit();
        start(RawVision.class, folder);
        final ActivityController<PagedImagesViewer> viewer = open(doubleTap(0));
        ((RatingBar) viewer.get().findViewById(R.id.ratingBar_rating)).setRating(2); // stays on a.jpg, not saved yet

        long started = System.currentTimeMillis();
        assertTrue(shadowOf(viewer.get()).clickMenuItem(R.id.piv_playdiaporama));
        assertFalse(viewer.get().getSupportActionBar().isShowing());
        waitFor(() -> pages(viewer).getCurrentPage() == 1);
        long delay = System.currentTimeMillis() - started;
        assertTrue("turned after " + delay + " ms", delay >= 1000 && delay < 4500); // 1 s, not the 5 s default
        assertEquals("2/2 b.jpg", title(viewer));
        assertEquals(2, sidecar(folder, "a").getRDF().getRating()); // saved before the slides moved on
        // from the last page back to the first, then the show ends and the bars come back
        waitFor(() -> ReflectionHelpers.getField(viewer.get(), "slideshowTask") == null);
        assertEquals("1/2 a.jpg", title(viewer));
        assertTrue(viewer.get().getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.relativeLayout_actions).getVisibility());
    }

    /** Delete asks first (preference), shows the next file, and closes the viewer when the folder is empty. */
    @Test
    public void deleteAsksShowsTheNextFileAndClosesOnAnEmptyFolder() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        File a = Photos.jpeg(folder, "a.jpg", 64, 48, 0x808080);
        File b = Photos.jpeg(folder, "b.jpg", 64, 48, 0x404040);
        start(RawVision.class, folder);
        ActivityController<PagedImagesViewer> viewer = open(doubleTap(0));

        assertTrue(shadowOf(viewer.get()).clickMenuItem(R.id.pid_delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertTrue(a.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !a.exists() && title(viewer).equals("1/1 b.jpg"));

        rvPrefs().edit().putBoolean("confirmation_delete", false).commit();
        assertTrue(shadowOf(viewer.get()).clickMenuItem(R.id.pid_delete));
        waitFor(() -> viewer.get().isFinishing());
        assertFalse(b.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer.get()).getResultCode());
        assertTrue(shadowOf(viewer.get()).getResultIntent().getBooleanExtra("isrefreshneeded", false));
        returnToGrid(viewer);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.textView_noimage).getVisibility());
    }

    /** In demo mode (the other start screen) delete and slideshow are refused and edits are not written. */
    @Test
    public void demoRefusesDeleteSlideshowAndSidecars() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        File a = Photos.jpeg(folder, "a.jpg", 64, 48, 0x808080);
        Photos.jpeg(folder, "b.jpg", 64, 48, 0x404040);
        start(RawVisionPP.class, folder);
        ActivityController<PagedImagesViewer> viewer = open(doubleTap(0));

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(viewer.get()).clickMenuItem(R.id.pid_delete));
        assertEquals("Not available in demo mode", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(viewer.get()).clickMenuItem(R.id.piv_playdiaporama));
        assertNull(ReflectionHelpers.getField(viewer.get(), "slideshowTask"));
        assertTrue(viewer.get().getSupportActionBar().isShowing());

        ((RatingBar) viewer.get().findViewById(R.id.ratingBar_rating)).setRating(4);
        back(viewer);
        assertTrue(a.exists());
        assertFalse(new File(folder, "a.xmp").exists());
    }

    /**
     * Rating, label and tags go to each file's .xmp sidecar (the first file opened included), are
     * shown again when the file is shown again, and the grid is told to reload.
     */
    @Test
    public void ratingLabelAndTagsAreWrittenToTheSidecarAndReadBack() throws Exception {
        File folder = Photos.folder("DCIM/trip");
        for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
            Photos.jpeg(folder, name, 64, 48, 0x808080);
        }
        start(RawVision.class, folder);
        ActivityController<PagedImagesViewer> viewer = open(doubleTap(0));

        // a: rating 3 (the viewer moves on to b)
        ((RatingBar) viewer.get().findViewById(R.id.ratingBar_rating)).setRating(3);
        assertEquals("2/3 b.jpg", title(viewer));
        // b: label 2 from the picker (moves on to c)
        viewer.get().findViewById(R.id.imageButton_cat).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) ((ViewGroup) picker.getContentView()).getChildAt(0);
        assertEquals(10, items.getChildCount());
        items.getChildAt(2).performClick();
        assertEquals("3/3 c.jpg", title(viewer));
        // c: two tags, written when the viewer closes
        viewer.get().findViewById(R.id.imageButton_addtag).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("sea,sun");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(viewer);
        assertEquals(Arrays.asList("sea", "sun"), tagsShown(viewer));
        back(viewer);

        assertEquals(3, sidecar(folder, "a").getRDF().getRating());
        assertEquals(2, sidecar(folder, "b").getRDF().getCategory());
        assertEquals(Arrays.asList("sea", "sun"), sidecar(folder, "c").getRDF().getTags());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer.get()).getResultCode());
        assertTrue(shadowOf(viewer.get()).getResultIntent().getBooleanExtra("isrefreshneeded", false));
        List<GridPhoto> photos = ReflectionHelpers.getField(grid, "photos");
        assertEquals(3, photos.get(0).rating);
        assertEquals(2, photos.get(1).category);

        viewer = open(doubleTap(0));
        assertEquals(3, (int) ((RatingBar) viewer.get().findViewById(R.id.ratingBar_rating)).getRating());
        click(viewer, R.id.imageButton_next);
        ImageButton label = (ImageButton) viewer.get().findViewById(R.id.imageButton_cat);
        assertEquals(R.drawable.cat2, shadowOf(label.getDrawable()).getCreatedFromResId());
        assertEquals(0, (int) ((RatingBar) viewer.get().findViewById(R.id.ratingBar_rating)).getRating());
        click(viewer, R.id.imageButton_next);
        assertEquals(Arrays.asList("sea", "sun"), tagsShown(viewer));
        assertEquals(R.drawable.catno, shadowOf(label.getDrawable()).getCreatedFromResId());
        back(viewer);
        // nothing changed this time
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer.get()).getResultCode());
    }

    /** Opened from the plugged-in camera, the viewer keeps its USB mode when the screen goes off and on: a swipe turns its pages. */
    @Test
    public void aViewerOfTheCameraStillSwipesAfterAPause() throws Exception {
        File card = Photos.folder("card");
        File dcim = Photos.folder("card/DCIM/100STAND");
        Photos.jpeg(dcim, "DSC_0001.JPG", 64, 48, 0xff0000);
        Photos.jpeg(dcim, "DSC_0002.JPG", 64, 48, 0x00ff00);
        start(RawVision.class, Photos.folder("Pictures"));
        UsbCamera.attach(browserCtl, UsbCamera.plugIn(card, "Stand-in", "Camera"));
        waitFor(() -> grid.getIsPtpMode() && GridSteps.grid(browser).getAdapter().getCount() == 2);
        GridSteps.longPressItem(browser, 1, R.menu.menu_mtpfile_options, R.id.item_showfullscreen);
        ActivityController<PagedImagesViewer> viewer = open(viewerIntent());
        waitFor(() -> title(viewer).equals("2/2 DSC_0002.JPG"));

        viewer.pause().resume();
        swipe(viewer, 600);
        waitFor(() -> title(viewer).equals("1/2 DSC_0001.JPG"));
    }

    // ---------------------------------------------------------------- the way there

    private void start(Class<? extends Activity> launcher, File folder) throws InterruptedException {
        browserCtl = AppStart.start(launcher, folder);
        browser = browserCtl.get();
        grid = (FileMozaikFragment) browser.getSupportFragmentManager().findFragmentById(R.id.mozaik);
        waitForGrid();
    }

    /** Waits until the grid has listed every file, and forgets the start's activities. */
    private void waitForGrid() throws InterruptedException {
        waitFor(() -> ReflectionHelpers.getField(grid, "loadingTask") == null);
        while (shadowOf(browser).getNextStartedActivity() != null) {
            // the start screen's
        }
    }

    /** Selects the tile, then the full-screen item of the action mode that the selection opens. */
    private Intent fullScreenItem(int position) {
        GridView tiles = (GridView) browser.findViewById(R.id.gridView_mozaik);
        tiles.performItemClick(tiles.getChildAt(position), position, position);
        ActionMode mode = ReflectionHelpers.getField(grid, "actionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.item_showfullscreen, 0));
        return viewerIntent();
    }

    /** Two taps on a tile within the grid's 350 ms. */
    private Intent doubleTap(int position) {
        GridView tiles = (GridView) browser.findViewById(R.id.gridView_mozaik);
        // the first tap of a run opens the action mode, which can take longer than 350 ms here
        for (int i = 0; i < 3; i++) {
            tiles.performItemClick(tiles.getChildAt(position), position, position);
            tiles.performItemClick(tiles.getChildAt(position), position, position);
            Intent started = viewerIntent();
            if (started != null) {
                return started;
            }
        }
        throw new AssertionError("the double tap opened nothing");
    }

    private Intent viewerIntent() {
        Intent started = shadowOf(browser).getNextStartedActivity();
        if (started != null) {
            assertEquals(PagedImagesViewer.class.getName(), started.getComponent().getClassName());
        }
        return started;
    }

    /** Builds the viewer from the intent the grid started, as Android would, the grid going to the back. */
    private ActivityController<PagedImagesViewer> open(Intent intent) throws InterruptedException {
        assertNotNull(intent);
        browserCtl.pause().stop();
        ActivityController<PagedImagesViewer> viewer = Robolectric.buildActivity(PagedImagesViewer.class, intent).setup();
        settle(viewer);
        shown = viewer;
        return viewer;
    }

    /** The back key: the closing animation, then the viewer finishes; its result goes to the grid. */
    private void back(ActivityController<PagedImagesViewer> viewer) throws InterruptedException {
        viewer.get().onBackPressed();
        waitFor(() -> viewer.get().isFinishing());
        returnToGrid(viewer);
    }

    private void returnToGrid(ActivityController<PagedImagesViewer> viewer) throws InterruptedException {
        viewer.pause().stop().destroy();
        shadowOf(browser).receiveResult(viewer.getIntent(), shadowOf(viewer.get()).getResultCode(),
                shadowOf(viewer.get()).getResultIntent());
        browserCtl.start().resume();
        waitForGrid();
    }

    /** Lets the opening animation, page slides, page loads and the info bar's task finish. */
    private static void settle(ActivityController<PagedImagesViewer> viewer) throws InterruptedException {
        // the host draws no frames: draw them here, as the slides move on at each frame (computeScroll)
        View window = viewer.get().getWindow().getDecorView();
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas());
        }
        waitFor(() -> ReflectionHelpers.getField(viewer.get(), "fillMetaTask") == null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    // ---------------------------------------------------------------- gestures

    private static void click(ActivityController<PagedImagesViewer> viewer, int id) throws InterruptedException {
        assertTrue(viewer.get().findViewById(id).performClick());
        settle(viewer);
    }

    /** A quick horizontal drag across the pages (negative: right to left). */
    private static void swipe(ActivityController<PagedImagesViewer> viewer, int dx) throws InterruptedException {
        PagedView pages = pages(viewer);
        float x = pages.getWidth() / 2f - dx / 2f, y = pages.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(pages, t, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(pages, t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y);
        }
        touch(pages, t, t + 110, MotionEvent.ACTION_UP, x + dx, y);
        settle(viewer);
    }

    private static void doubleTapOn(ActivityController<PagedImagesViewer> viewer) {
        PagedView pages = pages(viewer);
        float x = pages.getWidth() / 2f, y = pages.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(pages, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(pages, t, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(pages, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(pages, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View v, long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // ---------------------------------------------------------------- what the viewer shows

    private static PagedView pages(ActivityController<PagedImagesViewer> viewer) {
        return (PagedView) viewer.get().findViewById(R.id.pagedview_widget);
    }

    /** The current page (the pages' first child). */
    private static TouchImageView page(ActivityController<PagedImagesViewer> viewer) {
        return (TouchImageView) pages(viewer).getChildAt(0);
    }

    private static int pictureWidth(ActivityController<PagedImagesViewer> viewer) {
        return page(viewer).getDrawable().getIntrinsicWidth();
    }

    private static String title(ActivityController<PagedImagesViewer> viewer) {
        return viewer.get().getSupportActionBar().getTitle().toString();
    }

    /** How many pixels the histogram counts in one channel from the value "from" to 5 above. */
    private static int histogram(ActivityController<PagedImagesViewer> viewer, String channel, int from) {
        int[] counts = ReflectionHelpers.getField(viewer.get().findViewById(R.id.histoView), channel);
        int n = 0;
        for (int v = from; v < from + 5; v++) {
            n += counts[v];
        }
        return n;
    }

    private static List<String> exifLines(ActivityController<PagedImagesViewer> viewer) {
        LinearLayout lines = (LinearLayout) viewer.get().findViewById(R.id.linearLayout_exifs);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            texts.add(((TextView) lines.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static List<String> tagsShown(ActivityController<PagedImagesViewer> viewer) {
        LinearLayout tags = (LinearLayout) viewer.get().findViewById(R.id.linearLayout_tagbar_tags);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            texts.add(((TextView) tags.getChildAt(i).findViewById(R.id.textView_title)).getText().toString());
        }
        return texts;
    }

    private static Xmpmeta sidecar(File folder, String base) throws Exception {
        return new Persister().read(Xmpmeta.class, new File(folder, base + ".xmp"));
    }

    private static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static android.content.SharedPreferences rvPrefs() {
        return prefs(RVPrefs.PREF_NAME);
    }
}
