package com.calvifen.FolderManagerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvifen.FolderManagerFragment.ListAdapter.FolderListAdapter;
import com.calvifen.testsupport.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FolderManagerFragmentActivityTest {

    /**
     * The older folder screen lists the root's folders and the favourites the browser's pane keeps
     * ("FolderPrefs", "favs"); a tap on a favourite opens its folder in the list, with its image count.
     */
    @Test
    public void listsFoldersAndOpensAFavourite() throws Exception {
        File photos = Photos.folder("DCIM/old");
        Photos.jpeg(photos, "a.jpg", 32, 24, 0xff0000);
        Photos.png(photos, "b.png", 24, 32, 0x00ff00);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(FolderManagerFragment.PREFS_NAME, 0).edit()
                .putString("favs", photos.getPath() + ":").commit();

        FolderManagerFragmentActivity screen = Robolectric.buildActivity(FolderManagerFragmentActivity.class).setup().get();

        ListView folders = (ListView) screen.findViewById(R.id.expandableListView_folders);
        File[] rootFolders = new File("/").listFiles(File::isDirectory);
        assertEquals(rootFolders.length, folders.getAdapter().getCount());
        ListView favs = (ListView) screen.findViewById(R.id.listView_fav);
        assertEquals(1, favs.getAdapter().getCount());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textView_nofav).getVisibility());

        favs.performItemClick(favs.getAdapter().getView(0, null, favs), 0, 0);

        FolderListAdapter rows = (FolderListAdapter) folders.getAdapter();
        int row = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItems().get(i).getPath().equals(photos.getPath())) {
                row = i;
            }
        }
        assertTrue("the favourite's folder is listed", row > 0);
        View rowView = rows.getView(row, null, folders);
        assertEquals("old", ((TextView) rowView.findViewById(R.id.explist_title)).getText().toString());
        assertEquals("2 images", ((TextView) rowView.findViewById(R.id.explist_nb_images)).getText().toString());
        assertEquals(row, app.getSharedPreferences(FolderManagerFragment.PREFS_NAME, 0).getInt("position", -1));
    }

    /**
     * A subfolder added from a closed folder's long-press menu opens that folder and is listed
     * once with its sibling; closing and opening the folder again lists each one once.
     */
    @Test
    public void addsASubfolderOnceUnderItsFolder() throws Exception {
        File trip = Photos.folder("DCIM/trip");
        File day = new File(trip, "day1");
        File raw = new File(day, "raw");
        raw.mkdirs();
        RuntimeEnvironment.getApplication().getSharedPreferences(FolderManagerFragment.PREFS_NAME, 0).edit()
                .putString("favs", trip.getPath() + ":").commit();
        FolderManagerFragmentActivity screen = Robolectric.buildActivity(FolderManagerFragmentActivity.class).setup().get();
        ListView favs = (ListView) screen.findViewById(R.id.listView_fav);
        favs.performItemClick(favs.getAdapter().getView(0, null, favs), 0, 0);
        ListView folders = (ListView) screen.findViewById(R.id.expandableListView_folders);
        FolderListAdapter rows = (FolderListAdapter) folders.getAdapter();
        int row = rowsOf(rows, day).get(0);

        folders.getOnItemLongClickListener().onItemLongClick(folders, null, row, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("new");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File added = new File(day, "new");
        assertTrue(added.isDirectory());
        assertEquals(1, rowsOf(rows, added).size());
        assertTrue("the folder shows as open", rows.getItems().get(row).isExpanded());
        folders.performItemClick(null, row, 0);
        assertEquals(0, rowsOf(rows, added).size());
        folders.performItemClick(null, row, 0);
        assertEquals(1, rowsOf(rows, added).size());
        assertEquals(1, rowsOf(rows, raw).size());
    }

    private static List<Integer> rowsOf(FolderListAdapter rows, File folder) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItems().get(i).getPath().equals(folder.getPath())) {
                found.add(i);
            }
        }
        return found;
    }
}
