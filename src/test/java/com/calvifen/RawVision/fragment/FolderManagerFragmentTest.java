/*
 * Robolectric tests for the browser's folder pane, run on a landscape tablet-sized screen. Each
 * test builds folders and images on disk with Photos, starts the app on one folder through
 * AppStart, then taps rows, long-presses them and picks dialog items the way a user would. The
 * helpers at the end find a folder's position by comparing paths against the FolderListAdapter's
 * items. Every step therefore looks the row up again after the previous action, and
 * AppStart.idle() runs queued UI work before anything is checked. Grid contents are checked
 * through the list that GridSteps.waitLoaded returns for an expected count.
 */
package com.calvifen.RawVision.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.RawVision.adapter.FolderListAdapter;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.RawVisionPP.RawVisionPP;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;
import com.calvifen.tools.FolderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The folder pane: folders with their image counts, favourites, the long-press actions, the settings link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FolderManagerFragmentTest {

    /**
     * Indices into the list of actions that a long press shows. They go straight to clickOnItem,
     * so they must follow that list's order; the demo test checks that the list holds three
     * entries.
     */
    private static final int ADD_FAV = 0, ADD_SUBFOLDER = 1, DELETE = 2;

    /** Rows show each folder's image count; a tap collapses or expands it and shows it in the grid; the settings link. */
    @Test
    public void foldersShowTheirCountsExpandCollapseAndOpenInTheGrid() throws Exception {
        File trip = Photos.folder("Pictures/trip");
        Photos.jpeg(trip, "a.jpg", 32, 24, 0xff0000);
        Photos.png(trip, "b.png", 32, 24, 0x00ff00);
        // An empty file with a raw extension. It has no image data, so it can only be counted by
        // its name.
        new File(trip, "c.NEF").createNewFile();
        new File(trip, "notes.txt").createNewFile();
        File day1 = Photos.folder("Pictures/trip/day1");
        Photos.jpeg(day1, "d.jpg", 32, 24, 0x0000ff);
        // A folder with no files, expected to sit directly above trip in the pane.
        File empty = Photos.folder("Pictures/empty");

        // The second argument is the folder the browser opens on; get() returns the activity from
        // the controller.
        RawBrowserActivity browser = AppStart.start(RawVision.class, trip).get();
        // the pane opens on the folder shown: its parents and itself are expanded
        int t = row(browser, trip);
        // trip is expanded, so day1 is expected on the very next row, one indent level deeper.
        assertEquals(t + 1, row(browser, day1));
        assertEquals(level(browser, trip) + 1, level(browser, day1));
        assertEquals(t - 1, row(browser, empty));
        TextView count = (TextView) rowView(browser, t).findViewById(R.id.explist_nb_images);
        // Three of trip's files are counted: the jpg, the png and the empty NEF. notes.txt and the
        // image in day1 are not counted.
        assertEquals("3 images", count.getText().toString());
        // A folder with images shows its count in green; an empty one shows its count in grey
        // 0x777777.
        assertEquals(Color.GREEN, count.getCurrentTextColor());
        count = (TextView) rowView(browser, row(browser, empty)).findViewById(R.id.explist_nb_images);
        assertEquals("0 images", count.getText().toString());
        assertEquals(Color.argb(0xff, 0x77, 0x77, 0x77), count.getCurrentTextColor());

        // Tapping the empty folder must still load the grid, with zero entries.
        tapRow(browser, empty);
        GridSteps.waitLoaded(browser, 0);
        // trip is already expanded, so this tap collapses it: day1 leaves the list (row -1) while
        // trip fills the grid.
        tapRow(browser, trip);
        assertEquals(-1, row(browser, day1));
        assertEquals(4, GridSteps.waitLoaded(browser, 4).size());
        // A second tap expands trip again and day1 returns under it.
        tapRow(browser, trip);
        assertEquals(row(browser, trip) + 1, row(browser, day1));
        tapRow(browser, day1);
        assertEquals("d.jpg", GridSteps.waitLoaded(browser, 1).get(0).filename);

        browser.findViewById(R.id.textView_settings).performClick();
        // Robolectric only records the started intent, so the check is on the target class name.
        assertEquals(RVPrefs.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    /** A folder added to the favourites (once), opened from there, kept across a restart, then removed. */
    @Test
    public void favouritesAreAddedOpenedKeptAndRemoved() throws Exception {
        File trip = Photos.folder("Pictures/trip");
        Photos.jpeg(trip, "a.jpg", 32, 24, 0xff0000);
        File other = Photos.folder("Pictures/other");
        Photos.jpeg(other, "b.jpg", 32, 24, 0x00ff00);
        Photos.jpeg(other, "c.jpg", 32, 24, 0x0000ff);

        ActivityController<RawBrowserActivity> controller = AppStart.start(RawVision.class, trip);
        RawBrowserActivity browser = controller.get();
        // With no favourites, the placeholder text is visible.
        assertEquals(View.VISIBLE, browser.findViewById(R.id.textView_nofav).getVisibility());
        longPressRow(browser, trip, ADD_FAV);
        assertEquals(browser.getString(R.string.error_addfav_ok), ShadowToast.getTextOfLatestToast());
        // Adding the same folder again is refused with a different toast and leaves a single
        // entry.
        longPressRow(browser, trip, ADD_FAV);
        assertEquals(browser.getString(R.string.error_addfav_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, favs(browser).getAdapter().getCount());
        assertEquals(trip.getPath(), favText(browser, 0));
        // Once the list has an entry the placeholder becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.textView_nofav).getVisibility());

        // Opening another folder first means the favourite's click must change the grid from two
        // images to trip's one.
        tapRow(browser, other);
        GridSteps.waitLoaded(browser, 2);
        ListView favs = favs(browser);
        // performItemClick needs a row view, so one is built from the adapter.
        favs.performItemClick(favs.getAdapter().getView(0, null, favs), 0, 0);
        AppStart.idle();
        assertEquals("a.jpg", GridSteps.waitLoaded(browser, 1).get(0).filename);

        // The first activity is fully destroyed and a new one starts with no folder. Favourites
        // still listed afterwards must therefore have been stored outside the activity.
        controller.pause().stop().destroy();
        browser = AppStart.start(RawVision.class, null).get();
        assertEquals(1, favs(browser).getAdapter().getCount());
        assertEquals(trip.getPath(), favText(browser, 0));

        favs = favs(browser);
        // The listener is called directly with a null view; item 0 of the dialog it shows is the
        // removal.
        favs.getOnItemLongClickListener().onItemLongClick(favs, null, 0, 0);
        AppStart.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.idle();
        assertEquals(browser.getString(R.string.error_remfav_ok), ShadowToast.getTextOfLatestToast());
        // The remaining favourite is removed, so the list is empty and the placeholder shows
        // again.
        assertEquals(0, favs.getAdapter().getCount());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.textView_nofav).getVisibility());
    }

    /**
     * The long-press actions: a subfolder named in the prompt is made and listed under its parent
     * (an existing name is refused), and listed once under a folder not expanded, also after a collapse
     * and an expand; a folder is deleted with its files and its row only once confirmed, also when it is
     * not expanded.
     */
    @Test
    public void longPressAddsASubfolderAndDeletesAFolderOnceConfirmed() throws Exception {
        File trip = Photos.folder("Pictures/trip");
        Photos.jpeg(trip, "a.jpg", 32, 24, 0xff0000);
        File old = Photos.folder("Pictures/old");
        Photos.jpeg(old, "x.jpg", 32, 24, 0x00ff00);
        Photos.folder("Pictures/old/inner");
        // Creating album through its child gives it a subfolder from the start, and the pane
        // opened on trip leaves album unexpanded.
        File album = Photos.folder("Pictures/album/first").getParentFile();

        RawBrowserActivity browser = AppStart.start(RawVision.class, trip).get();
        File day2 = new File(trip, "day2");
        // Two passes with the same name: the first creates day2, the second is refused with the
        // "already created" toast. Both passes then expect day2 directly under trip, one level
        // deeper.
        for (String toast : new String[] { browser.getString(R.string.folder_err_add_ok),
                browser.getString(R.string.folder_err_already_created) }) {
            longPressRow(browser, trip, ADD_SUBFOLDER);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(prompt).getView()).setText("day2");
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.idle();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            assertTrue(day2.isDirectory());
            assertEquals(row(browser, trip) + 1, row(browser, day2));
            assertEquals(level(browser, trip) + 1, level(browser, day2));
        }
        File second = new File(album, "second");
        longPressRow(browser, album, ADD_SUBFOLDER);
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(named).getView()).setText("second");
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // Adding second shows album expanded with the new folder listed exactly once. The next tap
        // therefore collapses album (0 rows), and a further tap expands it with no duplicate.
        assertEquals(1, rows(browser, second));
        tapRow(browser, album);
        assertEquals(0, rows(browser, second));
        tapRow(browser, album);
        assertEquals(1, rows(browser, second));

        // The first pass cancels and the second confirms. The second pass looks up old's row
        // again, so the cancel must have left the row in place.
        for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            longPressRow(browser, old, DELETE);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // old holds a file and the inner subfolder, and the confirmation is expected to show
            // the title_remfolder_subs message.
            assertEquals(browser.getString(R.string.title_remfolder_subs), shadowOf(confirm).getMessage().toString());
            confirm.getButton(button).performClick();
            AppStart.idle();
        }
        // Deletion removes old from disk together with its contents, and removes its row, while
        // trip stays listed.
        assertFalse(old.exists());
        assertEquals(-1, row(browser, old));
        assertTrue(row(browser, trip) >= 0);
    }

    /** In demo mode (RawVisionPP) adding a favourite and deleting a folder are refused. */
    @Test
    public void demoRefusesFavouritesAndFolderDeletion() throws Exception {
        File trip = Photos.folder("Pictures/trip");
        Photos.jpeg(trip, "a.jpg", 32, 24, 0xff0000);

        // The RawVisionPP entry class starts the browser in demo mode.
        RawBrowserActivity browser = AppStart.start(RawVisionPP.class, trip).get();
        longPressRow(browser, trip, ADD_FAV);
        assertEquals(browser.getString(R.string.lic_notavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, favs(browser).getAdapter().getCount());

        longPressRow(browser, trip, DELETE);
        assertEquals(browser.getString(R.string.lic_notavailable), ShadowToast.getTextOfLatestToast());
        // no confirmation was asked: the last dialog is still the list of actions
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        assertTrue(trip.isDirectory());
        assertTrue(row(browser, trip) >= 0);
    }

    // ---- steps on the pane

    private static ListView folders(RawBrowserActivity browser) {
        // The pane's folder list, used as a plain ListView over a FolderListAdapter.
        return (ListView) browser.findViewById(R.id.expandableListView_folders);
    }

    private static ListView favs(RawBrowserActivity browser) {
        return (ListView) browser.findViewById(R.id.listView_fav);
    }

    private static String favText(RawBrowserActivity browser, int position) {
        ListView favs = favs(browser);
        // Builds a fresh row for the position and reads it as a TextView; the test expects it to
        // hold the folder's path.
        return ((TextView) favs.getAdapter().getView(position, null, favs)).getText().toString();
    }

    private static List<FolderData> items(RawBrowserActivity browser) {
        // The adapter's items in display order; the positions used by the other helpers index into
        // this list.
        return ((FolderListAdapter) folders(browser).getAdapter()).getItems();
    }

    /** The row of a folder in the pane, -1 when it is not listed. */
    private static int row(RawBrowserActivity browser, File dir) {
        List<FolderData> items = items(browser);
        for (int i = 0; i < items.size(); i++) {
            // Paths are compared as strings, so dir must be written in the same form the pane
            // stores. The first match wins.
            if (items.get(i).getPath().equals(dir.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /** How many rows list a folder. */
    private static long rows(RawBrowserActivity browser, File dir) {
        // Counts every matching row, so a folder listed twice gives 2 instead of the first match's
        // position.
        return items(browser).stream().filter(d -> d.getPath().equals(dir.getPath())).count();
    }

    /** The indent of a folder's row, in levels. */
    private static int level(RawBrowserActivity browser, File dir) {
        View row = rowView(browser, row(browser, dir));
        // Each level indents by 40 pixels, so padding 80 gives level 2. The assertion fails if the
        // padding is not a multiple of 40.
        assertEquals(0, row.getPaddingLeft() % 40);
        return row.getPaddingLeft() / 40;
    }

    private static View rowView(RawBrowserActivity browser, int position) {
        // With a null convertView the adapter builds a new row, which is not the child shown on
        // screen.
        return folders(browser).getAdapter().getView(position, null, folders(browser));
    }

    private static void tapRow(RawBrowserActivity browser, File dir) {
        int position = row(browser, dir);
        // The position is passed as both the item position and its id.
        folders(browser).performItemClick(rowView(browser, position), position, position);
        AppStart.idle();
    }

    /** A long press on a folder's row, then a pick in the list of actions it shows. */
    private static void longPressRow(RawBrowserActivity browser, File dir, int action) {
        int position = row(browser, dir);
        ListView folders = folders(browser);
        // The listener is called directly because Robolectric has no long-click gesture on list
        // items. The idle that follows lets the action dialog appear before an item is picked.
        folders.getOnItemLongClickListener().onItemLongClick(folders, rowView(browser, position), position, position);
        AppStart.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        AppStart.idle();
    }
}
