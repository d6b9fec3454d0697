package com.calvifen.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.fragment.FileMozaikFragment;
import com.calvifen.tools.GridPhoto;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a user does on the browser's grid: wait for the tiles to load, tap tiles, pick an item of the
 * selection's action bar menu (the action mode the grid itself starts).
 */
public final class GridSteps {

    private GridSteps() {
    }

    public static FileMozaikFragment mozaik(RawBrowserActivity browser) {
        return (FileMozaikFragment) browser.getSupportFragmentManager().findFragmentById(R.id.mozaik);
    }

    public static GridView grid(RawBrowserActivity browser) {
        return (GridView) browser.findViewById(R.id.gridView_mozaik);
    }

    /** The grid's photos, in tile order. */
    @SuppressWarnings("unchecked")
    public static List<GridPhoto> photos(RawBrowserActivity browser) {
        return (List<GridPhoto>) field(mozaik(browser), "photos");
    }

    /** Waits until the grid lists {@code count} tiles, each loaded (name, path and sidecar read). */
    public static List<GridPhoto> waitLoaded(final RawBrowserActivity browser, final int count) {
        waitFor("the grid to load " + count + " tiles", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<GridPhoto> photos = photos(browser);
                if (photos.size() != count || grid(browser).getAdapter().getCount() != count) {
                    return false;
                }
                for (GridPhoto p : photos) {
                    if (p.filepath == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        return photos(browser);
    }

    private static int lastTapped = -1;
    private static long lastTapTime;

    /**
     * A tap on a tile, as the grid reports it. A user's separate taps: a second tap on the same tile
     * waits out the grid's 350 ms, so that it is not taken for a double tap (full screen).
     */
    public static void tap(RawBrowserActivity browser, int position) {
        long since = System.currentTimeMillis() - lastTapTime;
        if (position == lastTapped && since < 400) {
            try {
                Thread.sleep(400 - since);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastTapped = position;
        lastTapTime = System.currentTimeMillis();
        GridView grid = grid(browser);
        View tile = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(tile, position, position);
        AppStart.idle();
    }

    /**
     * A long press on a tile, then a pick in the list of actions it shows (the rows of
     * {@code menuRes}, the menu the grid shows for that kind of file).
     */
    public static void longPressItem(RawBrowserActivity browser, int position, int menuRes, int itemId) {
        GridView grid = grid(browser);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        AppStart.idle();
        PopupMenu rows = new PopupMenu(browser, grid);
        rows.inflate(menuRes);
        for (int i = 0; i < rows.getMenu().size(); i++) {
            if (rows.getMenu().getItem(i).getItemId() == itemId) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("the long-press list has no item " + itemId);
    }

    /** Picks an item of the action bar menu that the selection opened. */
    public static void actionItem(RawBrowserActivity browser, int itemId) {
        ActionMode mode = (ActionMode) field(mozaik(browser), "actionMode");
        if (mode == null) {
            throw new AssertionError("no selection action mode");
        }
        if (!mode.getMenu().performIdentifierAction(itemId, 0)) {
            throw new AssertionError("the action mode has no item " + itemId);
        }
        AppStart.idle();
    }

    /** The action mode that rates or labels the selection. */
    public static ActionMode rateLabelMode(RawBrowserActivity browser) {
        return (ActionMode) field(mozaik(browser), "ratingOrLabelActionMode");
    }

    /** The spinner of the rate/label action mode (its listener is set once the looper ran). */
    public static Spinner rateLabelSpinner(RawBrowserActivity browser) {
        AppStart.idle();
        return (Spinner) ((LinearLayout) rateLabelMode(browser).getCustomView()).getChildAt(0);
    }

    /** Runs the main looper and waits in real time (background tasks) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                AppStart.idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        AppStart.idle();
    }

    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
