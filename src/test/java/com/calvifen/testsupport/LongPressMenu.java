package com.calvifen.testsupport;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.calvifen.RawVision.RawBrowserActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** A long press on a tile of the grid and a pick in the list of commands that it opens. */
public final class LongPressMenu {

    private LongPressMenu() {
    }

    /** Long-presses the tile at position and picks the row titled with the string titleRes. */
    public static void pick(RawBrowserActivity browser, int position, int titleRes) {
        GridView grid = GridSteps.grid(browser);
        View tile = grid.getAdapter().getView(position, null, grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, position, position);
        AppStart.idle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = list.getListView().getAdapter();
        String title = browser.getString(titleRes);
        for (int i = 0; i < rows.getCount(); i++) {
            if (title.equals(ReflectionHelpers.getField(rows.getItem(i), "text"))) {
                list.getListView().performItemClick(null, i, i);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + title + "\" in the long-press list");
    }
}
