/*
 * Tests the browser's thumbnail grid on folders built for each case. It covers which files and
 * folders are listed, refresh by pull and by menu, sort orders, tile sizes, type filters,
 * selection with its action mode, the screen being kept on during a batch extraction, and
 * selection by rating and label read from .xmp sidecars. Each test starts the browser through
 * AppStart on its folder, waits with GridSteps.waitLoaded for an expected count, and then drives
 * menu items, taps, long presses or raw touch events. The helpers at the end read state back:
 * names and selected give file names in grid order, tile builds a tile from the adapter, and icon
 * rebuilds the options menu to read an item's icon. fake and sidecar write the files the tests
 * need.
 */
package com.calvifen.RawVision.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;
import com.calvifen.testsupport.RawFixtures;
import com.calvifen.testsupport.ScreenSteps;
import com.calvifen.tools.CacheSize;
import com.calvifen.tools.GridPhoto;
import com.calvifen.tools.ImageCache;
import com.calvifen.xmp.LabelsManager;
import com.calvifen.xmp.Xmpmeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The thumbnail grid: listing, refresh, sort, sizes, type filters and selection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FileMozaikFragmentTest {

    /** A folder's RAW, JPEG, PNG and MOV files and its subfolders, with thumbnails; pull, tap into a folder, refresh item. */
    @Test
    public void gridShowsTheImagesAndFoldersOfAFolderAndRefreshes() throws Exception {
        File dir = Photos.folder("DCIM/grid");
        Photos.jpeg(dir, "a.jpg", 64, 48, 0xff0000);
        Photos.png(dir, "b.png", 48, 64, 0x00ff00);
        // A NEF and a MOV holding only zero bytes. The grid goes by their names for the type, and
        // no preview can be decoded from them.
        fake(dir, "c.NEF");
        fake(dir, "d.MOV");
        // Not an image type, so notes.txt is absent from the five names expected below.
        new File(dir, "notes.txt").createNewFile();
        File sub = new File(dir, "sub");
        sub.mkdir();

        // as on a device, a file that is missing or no picture decodes to nothing
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        // Names in grid order once five entries have loaded: notes.txt is left out, and the folder
        // sub is listed with the files.
        assertEquals(Arrays.asList("a.jpg", "b.png", "c.NEF", "d.MOV", "sub"), names(GridSteps.waitLoaded(browser, 5)));
        // a picture's thumbnail is made and cached, and its tile shows it with the file's name
        assertNotNull(ImageCache.cache.getFileFromCache(new File(dir, "a.jpg").getPath(), CacheSize.SMALL));
        assertEquals("a.jpg", text(tile(browser, 0)));
        // a RAW file without a preview keeps its type's icon, a folder the folder icon
        assertSame(FileMozaikFragment.BMP_FILE_ICON_NEF, bitmap(tile(browser, 2)));
        assertSame(FileMozaikFragment.BMP_FILE_ICON_FOLDER, bitmap(tile(browser, 4)));
        // The folder's tile shows its name in capitals.
        assertEquals("SUB", text(tile(browser, 4)));

        Photos.jpeg(dir, "e.jpg", 64, 48, 0x0000ff);
        // After the pull the new e.jpg is listed, for six entries.
        pullDown(browser);
        assertEquals(6, GridSteps.waitLoaded(browser, 6).size());

        // A tap on a file starts an action mode. A tap on position 5, the folder sub now that
        // e.jpg sorts before it, opens the folder and ends that mode.
        GridSteps.tap(browser, 0);
        // actionMode is read straight from the fragment. It is non-null while the selection is
        // active.
        assertNotNull(GridSteps.mozaik(browser).actionMode);
        GridSteps.tap(browser, 5);
        // The folder is empty: the no-image text shows and the title reads 0 followed by the files
        // string.
        GridSteps.waitLoaded(browser, 0);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.textView_noimage).getVisibility());
        assertEquals("0 " + browser.getString(R.string.str_files), browser.getSupportActionBar().getTitle());
        assertNull(GridSteps.mozaik(browser).actionMode);
        // f.jpg is added after the folder was opened, so it shows only after the refresh item. The
        // no-image text then becomes INVISIBLE, not GONE.
        Photos.jpeg(sub, "f.jpg", 64, 48, 0x0000ff);
        shadowOf(browser).clickMenuItem(R.id.item_refresh);
        assertEquals(Arrays.asList("f.jpg"), names(GridSteps.waitLoaded(browser, 1)));
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.textView_noimage).getVisibility());
    }

    /** With the grid scrolled a few pixels (row 0 partly off the top), a pull scrolls back and does not refresh. */
    @Test
    public void pullOnAGridScrolledAFewPixelsDoesNotRefresh() throws Exception {
        File dir = Photos.folder("DCIM/scrolled");
        // Sixty RAW files, p10 to p69, enough for the grid to scroll.
        for (int i = 10; i < 70; i++) {
            fake(dir, "p" + i + ".NEF");
        }
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 60);
        GridView grid = GridSteps.grid(browser);
        // Scrolled by 10 pixels only: row 0 is still the first visible position, but its top lies
        // above the grid.
        grid.scrollListBy(10);
        AppStart.idle();
        assertEquals(0, grid.getFirstVisiblePosition());
        assertTrue(grid.getChildAt(0).getTop() < 0);

        // p70.NEF is what a refresh would add, so a count still at 60 shows that the pull did not
        // reload.
        fake(dir, "p70.NEF");
        pullDown(browser);
        assertEquals(60, grid.getAdapter().getCount());
    }

    /** Name up/down and date up/down reorder the grid and set the action-bar sort icon. */
    @Test
    public void sortItemsOrderTheGridAndSetTheSortIcon() throws Exception {
        File dir = Photos.folder("DCIM/sort");
        // Base time for the file dates, with each next file 1000000 ms newer. The date order is
        // b.jpg, c.NEF, a.png, while the name order is a.png, b.jpg, c.NEF.
        long t = 1500000000000L;
        Photos.jpeg(dir, "b.jpg", 32, 24, 0xff0000).setLastModified(t);
        fake(dir, "c.NEF").setLastModified(t + 1000000);
        Photos.png(dir, "a.png", 32, 24, 0x00ff00).setLastModified(t + 2000000);

        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        // The first listing is by name, ascending.
        assertEquals(Arrays.asList("a.png", "b.jpg", "c.NEF"), names(GridSteps.waitLoaded(browser, 3)));

        // Each row holds the sort item, the icon the sort item must then show and the order
        // expected. Date down puts the newest, a.png, first, and name down puts c.NEF first.
        Object[][] sorts = {
                { R.id.item_sortdatedown, R.drawable.ic_action_menu_sortdatedn, Arrays.asList("a.png", "c.NEF", "b.jpg") },
                { R.id.item_sortdateup, R.drawable.ic_action_menu_sortdateup, Arrays.asList("b.jpg", "c.NEF", "a.png") },
                { R.id.item_sortalphadown, R.drawable.ic_action_menu_ab_sortalphadn, Arrays.asList("c.NEF", "b.jpg", "a.png") },
                { R.id.item_sortalphaup, R.drawable.ic_action_menu_ab_sortalphaup, Arrays.asList("a.png", "b.jpg", "c.NEF") } };
        for (Object[] sort : sorts) {
            shadowOf(browser).clickMenuItem((Integer) sort[0]);
            assertEquals(sort[2], names(GridSteps.waitLoaded(browser, 3)));
            // The Integer is unboxed so that assertEquals compares two ints, matching the int that
            // icon returns.
            assertEquals((int) (Integer) sort[1], icon(browser, R.id.item_sort));
        }
    }

    /** Each size item sets the tiles' size and the size icon; size and sort are kept across a restart. */
    @Test
    public void sizeItemsSetTheTilesAndIconAndSizeAndSortSurviveARestart() throws Exception {
        File dir = Photos.folder("DCIM/sizes");
        Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000).setLastModified(1500000000000L);
        Photos.jpeg(dir, "b.jpg", 32, 24, 0x00ff00).setLastModified(1600000000000L);

        ActivityController<RawBrowserActivity> controller = AppStart.start(RawVision.class, dir);
        RawBrowserActivity browser = controller.get();
        GridSteps.waitLoaded(browser, 2);
        // Each row holds the size item, the CacheSize the first tile carries as its tag and the
        // icon of the size item. The list ends on MINI, the size that must survive the restart.
        Object[][] sizes = {
                { R.id.item_size_800, CacheSize.BIG, R.drawable.ts_large },
                { R.id.item_size_320, CacheSize.MEDIUM, R.drawable.ts_medium },
                { R.id.item_size_nothumb, CacheSize.NOTHUMB, R.drawable.ts_liste },
                { R.id.item_size_120, CacheSize.SMALL, R.drawable.ts_small },
                { R.id.item_size_80, CacheSize.MINI, R.drawable.ts_icons } };
        for (Object[] size : sizes) {
            shadowOf(browser).clickMenuItem((Integer) size[0]);
            GridSteps.waitLoaded(browser, 2);
            assertEquals(size[1], tile(browser, 0).getTag());
            assertEquals((int) (Integer) size[2], icon(browser, R.id.item_size));
            // Only the list size, NOTHUMB, must lay the grid out in one column.
            if (size[1] == CacheSize.NOTHUMB) {
                assertEquals(1, GridSteps.grid(browser).getNumColumns());
            }
        }
        // Date down is chosen last, so after the restart b.jpg, the newer file, must come before
        // a.jpg.
        shadowOf(browser).clickMenuItem(R.id.item_sortdatedown);
        GridSteps.waitLoaded(browser, 2);
        controller.pause().stop().destroy();

        // Started with null as the folder, the browser must still show this folder's two files, in
        // date-down order and at MINI size, with both icons as they were left.
        browser = AppStart.start(RawVision.class, null).get();
        assertEquals(Arrays.asList("b.jpg", "a.jpg"), names(GridSteps.waitLoaded(browser, 2)));
        assertEquals(CacheSize.MINI, tile(browser, 0).getTag());
        assertEquals(R.drawable.ts_icons, icon(browser, R.id.item_size));
        assertEquals(R.drawable.ic_action_menu_sortdatedn, icon(browser, R.id.item_sort));
    }

    /** The show raw/jpg/png/mov items toggle their setting, the grid and their mark; is_showfolders hides folders. */
    @Test
    public void typeItemsHideAndShowTheirFilesAndFoldersFollowTheirSetting() throws Exception {
        File dir = Photos.folder("DCIM/types");
        Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000);
        Photos.png(dir, "b.png", 32, 24, 0x00ff00);
        fake(dir, "c.NEF");
        fake(dir, "d.MOV");
        new File(dir, "sub").mkdir();

        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        List<String> all = Arrays.asList("a.jpg", "b.png", "c.NEF", "d.MOV", "sub");
        assertEquals(all, names(GridSteps.waitLoaded(browser, 5)));
        // Each row holds the show item, the preference key it writes and the file it hides.
        Object[][] types = {
                { R.id.item_show_raw, "folder.filter.showraw", "c.NEF" },
                { R.id.item_show_jpg, "folder.filter.showjpg", "a.jpg" },
                { R.id.item_show_png, "folder.filter.showpng", "b.png" },
                { R.id.item_show_mov, "folder.filter.showmov", "d.MOV" } };
        for (Object[] type : types) {
            int item = (Integer) type[0];
            shadowOf(browser).clickMenuItem(item);
            // Four entries remain while one type is hidden.
            List<String> shown = names(GridSteps.waitLoaded(browser, 4));
            assertFalse(shown.contains(type[2]));
            // The default passed is true, so the assertion passes only if the key was written as
            // false.
            assertFalse(prefs(browser).getBoolean((String) type[1], true));
            // A hidden type's item shows the disabled check icon. The second click brings back the
            // on icon and all five entries.
            assertEquals(R.drawable.btn_check_on_disabled_holo_dark, icon(browser, item));

            shadowOf(browser).clickMenuItem(item);
            assertEquals(all, names(GridSteps.waitLoaded(browser, 5)));
            assertEquals(R.drawable.btn_check_on_holo_dark, icon(browser, item));
        }

        // Written straight to the preferences. The refresh item makes the grid reload with the new
        // setting, so sub is dropped.
        prefs(browser).edit().putBoolean("is_showfolders", false).commit();
        shadowOf(browser).clickMenuItem(R.id.item_refresh);
        assertEquals(Arrays.asList("a.jpg", "b.png", "c.NEF", "d.MOV"), names(GridSteps.waitLoaded(browser, 4)));
    }

    /**
     * Taps select one file (single mode) or several (multiple mode); the action mode shows the count
     * and the JPEG, RAW or batch menu; select all/none from it; all-from/all-to from the long-press list.
     */
    @Test
    public void tapsAndMenusSelectFilesAndTheActionModeFollows() throws Exception {
        File dir = Photos.folder("DCIM/select");
        Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000);
        Photos.jpeg(dir, "b.jpg", 32, 24, 0x00ff00);
        fake(dir, "c.NEF");
        Photos.png(dir, "d.png", 32, 24, 0x0000ff);

        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 4);
        FileMozaikFragment mozaik = GridSteps.mozaik(browser);
        // The action-bar title counts the files before anything is selected.
        assertEquals("4 " + browser.getString(R.string.str_files), browser.getSupportActionBar().getTitle());

        // In single mode a tap selects only that file. A JPEG's action menu has the edit item but
        // no JPEG extraction.
        GridSteps.tap(browser, 0);
        assertEquals(Arrays.asList("a.jpg"), selected(browser));
        assertEquals(browser.getString(R.string.menu_actions_single), mozaik.actionMode.getTitle());
        assertEquals("a.jpg", mozaik.actionMode.getSubtitle());
        assertNotNull(mozaik.actionMode.getMenu().findItem(R.id.item_editfile));
        assertNull(mozaik.actionMode.getMenu().findItem(R.id.item_extractjpeg));

        // A tap on another file moves the single selection to c.NEF, whose RAW menu has the
        // extraction item.
        GridSteps.tap(browser, 2);
        assertEquals(Arrays.asList("c.NEF"), selected(browser));
        assertEquals("c.NEF", mozaik.actionMode.getSubtitle());
        assertNotNull(mozaik.actionMode.getMenu().findItem(R.id.item_extractjpeg));
        Thread.sleep(400); // a second tap within 350 ms opens the viewer instead
        // Tapping the selected file again after 400 ms clears the selection and ends the action
        // mode.
        GridSteps.tap(browser, 2);
        assertEquals(0, selected(browser).size());
        assertNull(mozaik.actionMode);

        // In multiple mode taps add to the selection. The action mode then shows the batch title
        // and a subtitle of the selected count over the file count.
        shadowOf(browser).clickMenuItem(R.id.item_multiselect);
        assertEquals(R.drawable.btn_check_on_holo_dark, icon(browser, R.id.item_multiselect));
        GridSteps.tap(browser, 0);
        GridSteps.tap(browser, 1);
        GridSteps.tap(browser, 3);
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "d.png"), selected(browser));
        assertEquals(browser.getString(R.string.menu_actions_batch), mozaik.actionMode.getTitle());
        assertEquals("3 selected / 4 files", mozaik.actionMode.getSubtitle());
        assertNotNull(mozaik.actionMode.getMenu().findItem(R.id.item_batch_delete));

        GridSteps.actionItem(browser, R.id.item_selectall);
        assertEquals(4, selected(browser).size());
        assertEquals("4 selected / 4 files", mozaik.actionMode.getSubtitle());
        // Select none empties the selection and also ends the action mode.
        GridSteps.actionItem(browser, R.id.item_selectnone);
        assertEquals(0, selected(browser).size());
        assertNull(mozaik.actionMode);

        // All-from on b.jpg at position 1 selects it and every later file. All-to on c.NEF at
        // position 2 selects it and every earlier file, and the result shows that it replaced the
        // previous selection.
        GridSteps.longPressItem(browser, 1, R.menu.menu_jpegfile_options, R.id.item_selectallfrom);
        assertEquals(Arrays.asList("b.jpg", "c.NEF", "d.png"), selected(browser));
        GridSteps.longPressItem(browser, 2, R.menu.menu_rawfile_alloptions, R.id.item_selectallto);
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.NEF"), selected(browser));
    }

    /** A batch extraction keeps the screen on while it runs, and lets it sleep again when done, also without sharing. */
    @Test
    public void batchExtractionLetsTheScreenSleepAgainWhenDone() throws Exception {
        File dir = Photos.folder("DCIM/awake");
        // Two NEF files made by RawFixtures, from which the batch extraction writes a.jpg and
        // b.jpg.
        RawFixtures.write(dir, "a.NEF", RawFixtures.nef(RawFixtures.jpeg(640, 480, 0xff0000), 160, 120, 6));
        RawFixtures.write(dir, "b.NEF", RawFixtures.nef(RawFixtures.jpeg(640, 480, 0x00ff00), 160, 120, 6));
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 2);

        // All-to on the second file selects both files for the batch.
        GridSteps.longPressItem(browser, 1, R.menu.menu_rawfile_alloptions, R.id.item_selectallto);
        GridSteps.actionItem(browser, R.id.item_batch_extractjpeg);
        // The screen is already kept on when the batch item is chosen, before the extraction
        // itself starts.
        assertTrue(GridSteps.grid(browser).getKeepScreenOn());
        // ScreenSteps fills in the extraction options and answers yes to start the run.
        ScreenSteps.startExtraction(true, true, false, null);
        ScreenSteps.answerYes();
        // Waits until b.jpg exists and keep-screen-on is off again, so the flag is checked after
        // the run's end.
        GridSteps.waitFor("the end of the extraction", () -> new File(dir, "b.jpg").exists() && !GridSteps.grid(browser).getKeepScreenOn());
    }

    /** The by-rating and by-label dialogs select from the sidecars' stars and labels: replace, add, remove. */
    @Test
    public void byRatingAndByLabelDialogsSelectFromTheSidecars() throws Exception {
        File dir = Photos.folder("DCIM/rated");
        new LabelsManager(RuntimeEnvironment.getApplication());
        // Ratings are a 2, b 4, c 5 and d none. Labels are b 3, c 1, and none for a, since a label
        // of 0 writes no category.
        sidecar(Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000), 2, 0);
        sidecar(Photos.jpeg(dir, "b.jpg", 32, 24, 0x00ff00), 4, 3);
        sidecar(fake(dir, "c.NEF"), 5, 1);
        Photos.png(dir, "d.png", 32, 24, 0x0000ff);

        final RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 4);
        // The sidecar values reach the grid's photos after the listing, so the test waits until
        // three of them have arrived.
        GridSteps.waitFor("the sidecars to be read", () -> GridSteps.photos(browser).get(2).rating == 5
                && GridSteps.photos(browser).get(0).rating == 2 && GridSteps.photos(browser).get(1).category == 3);

        // Traced on ratings a 2, b 4, c 5, d none: sup_4 selects b and c, plus_2 adds a, and
        // minus_5 takes c away. inf_2 leaves a and d (d has no rating), and equals_4 leaves only
        // b.
        Object[][] byRating = {
                { R.id.imageView_sup_4, Arrays.asList("b.jpg", "c.NEF") },
                { R.id.imageView_plus_2, Arrays.asList("a.jpg", "b.jpg", "c.NEF") },
                { R.id.imageView_minus_5, Arrays.asList("a.jpg", "b.jpg") },
                { R.id.imageView_inf_2, Arrays.asList("a.jpg", "d.png") },
                { R.id.imageView_equals_4, Arrays.asList("b.jpg") } };
        for (Object[] step : byRating) {
            pick(browser, R.id.item_selectbyrating, (Integer) step[0]);
            assertEquals(step[1], selected(browser));
        }
        // Traced on labels b 3, c 1: starting from b, plus_1 adds c, minus_3 takes b away, and
        // equals_3 leaves only b.
        Object[][] byLabel = {
                { R.id.imageView_plus_1, Arrays.asList("b.jpg", "c.NEF") },
                { R.id.imageView_minus_3, Arrays.asList("c.NEF") },
                { R.id.imageView_equals_3, Arrays.asList("b.jpg") } };
        for (Object[] step : byLabel) {
            pick(browser, R.id.item_selectbylabel, (Integer) step[0]);
            assertEquals(step[1], selected(browser));
        }
        // With one file selected the subtitle is that file's name.
        assertEquals("b.jpg", GridSteps.mozaik(browser).actionMode.getSubtitle());
    }

    // ---- steps

    /** Opens a selector dialog from the action bar and clicks one of its buttons. */
    private static void pick(RawBrowserActivity browser, int item, int button) {
        shadowOf(browser).clickMenuItem(item);
        // idle lets the menu click open the dialog before it is fetched as the latest one.
        AppStart.idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        AppStart.idle();
        // A button both applies its choice and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    /** A finger pulls the top of the grid down and lets go: the spinner runs to its place and reports the pull. */
    private static void pullDown(RawBrowserActivity browser) {
        ViewGroup swipe = (ViewGroup) browser.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Twenty moves from y 30 to y 600 in steps of 30, each stamped with event time t plus y.
        for (int y = 30; y <= 600; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 600, 0));
        // 300 ms of frames let the spinner's animation run to its place.
        ScreenSteps.frames(browser, 300);
        // Robolectric ends view animations without View.onAnimationEnd, where the spinner calls the listener
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ReflectionHelpers.callInstanceMethod(swipe.getChildAt(i), "onAnimationEnd");
            }
        }
        AppStart.idle();
    }

    /** The resource of the icon that the browser's action bar gives an item now. */
    static int icon(RawBrowserActivity browser, int itemId) {
        // A fresh menu is created and prepared on each call, so the icon reflects the browser's
        // current settings. getCreatedFromResId gives the resource the icon drawable was made
        // from.
        MenuBuilder menu = new MenuBuilder(browser);
        browser.onCreateOptionsMenu(menu);
        browser.onPrepareOptionsMenu(menu);
        return shadowOf(menu.findItem(itemId).getIcon()).getCreatedFromResId();
    }

    /**
     * Asks the adapter for a new view at that position with nothing to reuse, so the tile is built
     * from the current data even when it is off screen.
     */
    private static View tile(RawBrowserActivity browser, int position) {
        GridView grid = GridSteps.grid(browser);
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View tile) {
        return ((TextView) tile.findViewById(R.id.thumb_text)).getText().toString();
    }

    /**
     * Expects the tile's image to hold a BitmapDrawable, otherwise the cast throws.
     */
    private static Bitmap bitmap(View tile) {
        return ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.thumb_image)).getDrawable()).getBitmap();
    }

    /**
     * File names in the order of the given list.
     */
    private static List<String> names(List<GridPhoto> photos) {
        List<String> names = new ArrayList<String>();
        for (GridPhoto p : photos) {
            names.add(p.filename);
        }
        return names;
    }

    /**
     * Names of the photos flagged as selected, in grid order. The list is empty when none is
     * selected.
     */
    private static List<String> selected(RawBrowserActivity browser) {
        List<String> names = new ArrayList<String>();
        for (GridPhoto p : GridSteps.photos(browser)) {
            if (p.isSelected) {
                names.add(p.filename);
            }
        }
        return names;
    }

    /**
     * The app's preference file, where the tests find the filter and folder settings.
     */
    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(RVPrefs.PREF_NAME, Context.MODE_PRIVATE);
    }

    /** A file of the type its name says, with no picture inside (the grid shows its type icon). */
    private static File fake(File dir, String name) throws IOException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // 256 zero bytes, which decode to nothing when invalid image data is disallowed.
        out.write(new byte[256]);
        out.close();
        return file;
    }

    /** The .xmp sidecar that the app writes for a rated / labelled file. */
    private static void sidecar(File image, int rating, int label) throws Exception {
        Xmpmeta xmp = new Xmpmeta();
        xmp.getRDF().setRating(rating);
        // A label of 0 leaves the category unset.
        if (label != 0) {
            xmp.getRDF().setCategory(label);
        }
        String path = image.getPath();
        // Replaces the last three characters of the path with xmp, so a.jpg gives a.xmp and c.NEF
        // gives c.xmp. This relies on a three-letter extension.
        new Persister().write(xmp, new File(path.substring(0, path.length() - 3) + "xmp"));
    }
}
