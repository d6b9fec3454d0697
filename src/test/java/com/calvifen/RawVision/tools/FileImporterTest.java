/*
 * Drives the batch importer end to end through its dialogs on real files and checks the files,
 * saved settings and end-of-import notice it leaves behind. Each test builds a shoot folder,
 * starts the browser on it, opens the importer from a selection, then goes through
 * startAndConfirm, which clicks start, answers the count question and waits for notification 20.
 * The "importer" preferences are shared state: settings writes them before an import, and the
 * first test reads back the root the importer stored. notice clears the notifications, so a second
 * import in one test waits for its own notice.
 */
package com.calvifen.RawVision.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.LongPressMenu;
import com.calvifen.testsupport.Photos;
import com.calvifen.tools.FolderChooserAdapter;
import com.calvifen.tools.FolderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Every test runs on a landscape screen of 1280 by 800 dp at mdpi, as the qualifiers set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FileImporterTest {

    /**
     * Import of the selection into a folder named by date under the root picked in the folder
     * chooser: the files keep their names, the sidecar comes along, the originals stay.
     */
    @Test
    public void importsTheSelectionIntoADateFolderOfTheChosenRoot() throws Exception {
        File shoot = Photos.folder("DCIM/shoot");
        Photos.jpeg(shoot, "IMG_1.jpg", 32, 24, 0xff0000);
        Photos.jpeg(shoot, "IMG_2.jpg", 32, 24, 0x00ff00);
        // Only IMG_1 gets a sidecar, so the listings show both that it travels with its photo and
        // that IMG_2 gets none.
        write(new File(shoot, "IMG_1.xmp"), "<x:xmpmeta/>");
        File archive = Photos.folder("Archive");

        RawBrowserActivity browser = AppStart.start(RawVision.class, shoot).get();
        Dialog importer = openImporter(browser);
        assertTrue(((RadioButton) importer.findViewById(R.id.radio0)).isChecked()); // first use: by date, no renaming or deletion
        importer.findViewById(R.id.button_change_destfolder).performClick();
        // The chooser is whichever dialog opened last, so it must be fetched right after the click
        // that opened it.
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.button_select).performClick(); // no folder tapped yet: nothing to select
        assertTrue(chooser.isShowing());
        // Opening the tree down to Archive only marks the choice; the select click after it closes
        // the chooser and copies the path into the importer.
        choose(chooser, archive);
        chooser.findViewById(R.id.button_select).performClick();
        assertFalse(chooser.isShowing());
        assertEquals(archive.getPath(), text(importer, R.id.textView_destrootfolder));

        // The folder name is cut from the first radio button's label by dropping the localized
        // date word and its space, so the test follows the clock; the regex then checks the shape:
        // four-digit year, one or two digits each for month, day and hour with "h", and minutes
        // with "m".
        String dateName = text(importer, R.id.radio0).replace(browser.getString(R.string.str_date) + " ", "");
        assertTrue(dateName, dateName.matches("\\d{4}-\\d{1,2}-\\d{1,2}-\\d{1,2}h\\d{1,2}m"));
        // Two photos were selected, so the question must read "Import 2 files?"; the xmp is not
        // counted.
        startAndConfirm(browser, importer, 2);

        File dest = new File(archive, dateName);
        // list() gives no set order, so sorted makes the comparison stable.
        assertEquals("[IMG_1.jpg, IMG_1.xmp, IMG_2.jpg]", sorted(dest.list()));
        // Equal bytes show a plain copy, not a re-encoded image.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(shoot, "IMG_2.jpg").toPath()),
                Files.readAllBytes(new File(dest, "IMG_2.jpg").toPath())));
        assertEquals("[IMG_1.jpg, IMG_1.xmp, IMG_2.jpg]", sorted(shoot.list()));
        // the next import opens with the same root
        assertEquals(archive.getPath(), browser.getSharedPreferences("importer", Context.MODE_PRIVATE)
                .getString("imp:rootfolder", null));
    }

    /**
     * A root that can't be written is refused; the chooser offers the app's storage instead. There
     * the files go into the custom folder, renamed by the pattern with their sidecar, and the
     * originals are deleted after the import.
     */
    @Test
    public void unwritableRootFallsBackToAppStorage_customFolderRenameAndDelete() throws Exception {
        File shoot = Photos.folder("DCIM/shoot");
        Photos.jpeg(shoot, "IMG_1.jpg", 32, 24, 0xff0000);
        Photos.jpeg(shoot, "IMG_2.jpg", 32, 24, 0x00ff00);
        write(new File(shoot, "IMG_1.xmp"), "<x:xmpmeta/>");
        File locked = Photos.folder("Locked");
        new File(locked, "testFile").mkdir(); // the write test's probe file can't be written there

        RawBrowserActivity browser = AppStart.start(RawVision.class, shoot).get();
        Dialog importer = openImporter(browser);
        importer.findViewById(R.id.button_change_destfolder).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        choose(chooser, locked);
        chooser.findViewById(R.id.button_select).performClick();
        // The refusal is an alert with the write-error message, while the chooser stays open
        // behind it.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.writeerror_bla), shadowOf(refusal).getMessage().toString());
        assertTrue(chooser.isShowing());
        // The neutral button takes the app-storage offer; idle lets the chooser update before its
        // choice is read.
        refusal.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppStart.idle();
        File appStorage = browser.getExternalFilesDir(null);
        assertEquals(appStorage.getPath(), text(chooser, R.id.textView_choice));
        chooser.findViewById(R.id.button_select).performClick();
        assertEquals(appStorage.getPath(), text(importer, R.id.textView_destrootfolder));

        ((RadioButton) importer.findViewById(R.id.radio1)).setChecked(true);
        ((EditText) importer.findViewById(R.id.editText_foldername_custom)).setText("trip");
        ((CheckBox) importer.findViewById(R.id.checkBox_rename_files)).setChecked(true);
        ((EditText) importer.findViewById(R.id.editText_filename_pattern)).setText("sea");
        ((CheckBox) importer.findViewById(R.id.checkBox_deleteafterimport)).setChecked(true);
        // Still two files counted: the custom folder, pattern and deletion change where and how
        // they go, not how many.
        startAndConfirm(browser, importer, 2);

        // Renamed files get the pattern, a dash and an index from 0; the sidecar keeps its photo's
        // index, so IMG_1 and IMG_1.xmp both become sea-0 and IMG_2 becomes sea-1.
        assertEquals("[sea-0.jpg, sea-0.xmp, sea-1.jpg]", sorted(new File(appStorage, "trip").list()));
        assertEquals("[]", sorted(shoot.list()));
        // With the source folder emptied, the grid reloads to zero tiles.
        GridSteps.waitLoaded(browser, 0);
    }

    /**
     * With deletion after import on, a photo that can't be copied keeps its original and is not
     * counted; when none can be copied, nothing is deleted and the import still ends.
     */
    @Test
    public void failedCopiesKeepTheirOriginals() throws Exception {
        File shoot = Photos.folder("DCIM/shoot");
        Photos.jpeg(shoot, "IMG_1.jpg", 32, 24, 0xff0000);
        Photos.jpeg(shoot, "IMG_2.jpg", 32, 24, 0x00ff00);
        Photos.jpeg(shoot, "IMG_3.jpg", 32, 24, 0x0000ff);
        // Archive is the root and trip the custom folder that settings names, so copies are aimed
        // here.
        File trip = Photos.folder("Archive/trip");
        new File(trip, "IMG_2.jpg").mkdir(); // folders of those names: the files can't be written there
        new File(trip, "IMG_3.jpg").mkdir();
        RawBrowserActivity browser = AppStart.start(RawVision.class, shoot).get();
        // Written after the browser starts but before the importer opens, so the importer reads
        // this root with deletion on.
        settings(browser, trip.getParent());

        GridSteps.waitLoaded(browser, 3);
        LongPressMenu.pick(browser, 1, R.string.mi_selectallto);
        GridSteps.actionItem(browser, R.id.item_batch_import);
        startAndConfirm(browser, ShadowDialog.getLatestDialog(), 2);
        // The question counted two files and IMG_1 is the only one gone, so of the selection only
        // IMG_1 was copied and only its original deleted.
        assertEquals("[IMG_2.jpg, IMG_3.jpg]", sorted(shoot.list()));
        // The notice text is the copied count, then the success string, then the destination
        // folder.
        assertEquals("1" + browser.getString(R.string.notif_import_ok) + trip.getPath(), notice(browser));

        // The two left are both blocked, so nothing is counted or deleted, yet the import still
        // posts its notice.
        startAndConfirm(browser, openImporter(browser), 2);
        assertEquals("[IMG_2.jpg, IMG_3.jpg]", sorted(shoot.list()));
        assertEquals("0" + browser.getString(R.string.notif_import_ok) + trip.getPath(), notice(browser));
    }

    /** A destination folder that can't be created ends the import with the cause. */
    @Test
    public void aFolderThatCantBeCreatedEndsTheImport() throws Exception {
        File shoot = Photos.folder("DCIM/shoot");
        Photos.jpeg(shoot, "IMG_1.jpg", 32, 24, 0xff0000);
        Photos.jpeg(shoot, "IMG_2.jpg", 32, 24, 0x00ff00);
        // "old" is made a plain file and then used as the root, so the trip folder under it can't
        // be created.
        File notAFolder = new File(Photos.folder("Archive"), "old");
        notAFolder.createNewFile();
        RawBrowserActivity browser = AppStart.start(RawVision.class, shoot).get();
        settings(browser, notAFolder.getPath());

        startAndConfirm(browser, openImporter(browser), 2);
        assertEquals("Impossible to create destination folder", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress
        // Deletion is on in settings, yet both originals remain because nothing was copied.
        assertEquals("[IMG_1.jpg, IMG_2.jpg]", sorted(shoot.list()));
    }

    /** The importer's saved settings: this root, custom folder "trip", deletion after import. */
    private static void settings(RawBrowserActivity browser, String root) {
        // commit writes before returning, so the values are in place when the importer next reads
        // them.
        browser.getSharedPreferences("importer", Context.MODE_PRIVATE).edit().putString("imp:rootfolder", root)
                .putBoolean("imp:customfoldername", true).putString("imp:customfname", "trip")
                .putBoolean("imp:isdelete", true).commit();
    }

    /** The text of the end-of-import notice, which is then cleared for the next import. */
    private static String notice(RawBrowserActivity browser) {
        NotificationManager nm = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = shadowOf(shadowOf(nm).getNotification(20)).getContentText().toString();
        // Clearing here is what lets the next startAndConfirm wait for a new notice rather than
        // return on this one.
        nm.cancelAll();
        return text;
    }

    private static Dialog openImporter(RawBrowserActivity browser) {
        // Waits for two loaded tiles, then taps tile 0 and uses select all and batch import from
        // the action bar.
        GridSteps.waitLoaded(browser, 2);
        GridSteps.tap(browser, 0);
        GridSteps.actionItem(browser, R.id.item_selectall);
        GridSteps.actionItem(browser, R.id.item_batch_import);
        Dialog importer = ShadowDialog.getLatestDialog();
        // The start button tells the importer apart from any other dialog that could be the
        // latest.
        assertNotNull(importer.findViewById(R.id.button_start));
        return importer;
    }

    /** Start, answer yes to "Import 2 files?", and wait for the end-of-import notice. */
    private static void startAndConfirm(RawBrowserActivity browser, Dialog importer, int count) {
        importer.findViewById(R.id.button_start).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The question is matched as text with the count put in, so count must equal the selection
        // size.
        assertEquals("Import " + count + " files?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertFalse(importer.isShowing());
        final NotificationManager nm = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test polls until notification 20 exists rather than checking right after the click.
        GridSteps.waitFor("the import to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getNotification(20) != null;
            }
        });
    }

    /** Taps the chooser's rows from the top down to the folder, as a user opens the tree. */
    static void choose(Dialog chooser, File folder) {
        ListView list = (ListView) chooser.findViewById(R.id.listView_folders);
        FolderChooserAdapter rows = (FolderChooserAdapter) list.getAdapter();
        // path grows one level per pass; the empty first part from the leading "/" is skipped, so
        // for /a/b the rows /a and then /a/b are clicked.
        String path = "";
        for (String part : folder.getAbsolutePath().split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            path += "/" + part;
            int row = -1;
            // Scans every row and keeps the last whose path equals the prefix; the previous click
            // must have listed that level.
            for (int i = 0; i < rows.getItems().size(); i++) {
                FolderData d = rows.getItems().get(i);
                if (d.getPath().equals(path)) {
                    row = i;
                }
            }
            assertTrue("no row " + path, row >= 0);
            // No view is passed, only the row index as position and id.
            list.performItemClick(null, row, row);
        }
        assertEquals(folder.getAbsolutePath(), text(chooser, R.id.textView_choice));
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String sorted(String[] names) {
        // Sorts in place; listing a folder that doesn't exist gives null, which throws here and
        // fails the test.
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    static void write(File f, String s) throws Exception {
        // Writes the text as UTF-8 bytes, replacing any file of that name.
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }
}
