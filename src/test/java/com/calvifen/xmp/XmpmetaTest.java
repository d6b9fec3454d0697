/*
 * Drives the rating, label and keyword actions of the grid's selection mode and checks their
 * effect in three places. These are the .xmp sidecar text beside each photo, the rating bar and
 * icons of a grid tile, and the GridPhoto fields read back after the folder is refreshed. Sidecars
 * are checked by polling through waitForText or GridSteps.waitFor until the expected text appears,
 * not by a single read. pick imitates a user's choice on a spinner, and rowText reads the label of
 * a spinner row.
 */
package com.calvifen.xmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;
import com.calvifen.tools.GridPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class XmpmetaTest {

    /**
     * Rating, label and keywords given to a selection from the action bar are written to each
     * photo's .xmp sidecar, shown on the tiles, and read back when the folder is listed again;
     * removing the keywords keeps the rating and label.
     */
    @Test
    public void ratingLabelAndKeywordsOfTheSelectionGoToTheSidecarsAndTheTiles() throws Exception {
        File dir = Photos.folder("DCIM/xmp");
        Photos.jpeg(dir, "a.jpg", 32, 24, 0xff0000);
        Photos.jpeg(dir, "b.jpg", 32, 24, 0x00ff00);
        // The sidecars are not created here; a.jpg is expected to get a.xmp beside it.
        final File aXmp = new File(dir, "a.xmp");
        final File bXmp = new File(dir, "b.xmp");

        final RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 2);
        GridSteps.tap(browser, 0);
        GridSteps.actionItem(browser, R.id.item_selectall);
        GridSteps.actionItem(browser, R.id.item_ratelabel);

        Spinner rating = GridSteps.rateLabelSpinner(browser);
        assertEquals(7, rating.getAdapter().getCount()); // title, then 0 to 5 stars
        // Row 4 is 3 stars, because row 0 is the title and rows 1 to 6 are 0 to 5 stars, hence the
        // wait for >3< next.
        pick(rating, 4);
        waitForText(bXmp, ">3</xmp:Rating>");

        // The label choice comes from the action mode's own menu, so the spinner is looked up
        // again afterwards rather than reused.
        GridSteps.rateLabelMode(browser).getMenu().performIdentifierAction(R.id.item_action_label, 0);
        AppStart.idle();
        Spinner label = GridSteps.rateLabelSpinner(browser);
        assertEquals(11, label.getAdapter().getCount()); // title, then the ten label names
        assertEquals("Orange", rowText(label, 3));
        // Row 3 is the label at index 2 (row 0 is the title and No label is index 0), which is why
        // category reads 2 after the refresh below.
        pick(label, 3);
        waitForText(bXmp, ">Orange</xmp:Label>");
        GridSteps.rateLabelMode(browser).finish();

        GridSteps.tap(browser, 0); // clears the selection of two...
        GridSteps.tap(browser, 1); // ...and selects b alone
        GridSteps.actionItem(browser, R.id.item_addtag);
        AlertDialog keywords = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(keywords).getView()).setText("sea,sun");
        keywords.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        waitForText(bXmp, ">sun</rdf:li>");
        // a is not in this selection, so its sidecar must not get the keywords.
        assertFalse(read(aXmp).contains("sea"));

        GridView grid = GridSteps.grid(browser);
        // A fresh view of tile 1 from the adapter, with no view to recycle, shows what the grid
        // would now draw for b.
        View tile = grid.getAdapter().getView(1, null, grid);
        // Tolerance 0: the bar must show exactly the 3 stars picked at row 4.
        assertEquals(3f, ((RatingBar) tile.findViewById(R.id.ratingBar_rating)).getRating(), 0f);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.imageView_cat).getVisibility());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.imageView_tag).getVisibility());

        // listed again: read back from the sidecars
        GridSteps.mozaik(browser).refresh();
        List<GridPhoto> photos = GridSteps.waitLoaded(browser, 2);
        // Rating 3 and category 2 for both photos, since the rating and label went to the whole
        // selection of two.
        assertEquals(Arrays.asList(3, 2, 3, 2), Arrays.asList(photos.get(0).rating, photos.get(0).category,
                photos.get(1).rating, photos.get(1).category));
        assertEquals(Arrays.asList("sea", "sun"), photos.get(1).tags);
        // a never got keywords, so its isTags flag stays false.
        assertFalse(photos.get(0).isTags);

        // OK with the field left empty: the sidecar written then still reads back
        GridSteps.tap(browser, 0);
        GridSteps.actionItem(browser, R.id.item_addtag);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The wait is only for an rdf:li element to appear in a's sidecar; the refresh then checks
        // that the rating and label survived that write.
        waitForText(aXmp, "rdf:li");
        GridSteps.mozaik(browser).refresh();
        photos = GridSteps.waitLoaded(browser, 2);
        assertEquals(Arrays.asList(3, 2), Arrays.asList(photos.get(0).rating, photos.get(0).category));

        GridSteps.tap(browser, 1);
        GridSteps.actionItem(browser, R.id.item_addtag);
        // The neutral button removes b's keywords, and the checks below require its rating to
        // survive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppStart.idle();
        // the sidecar is written anew: read it once it is whole again
        GridSteps.waitFor("the keywords to go and the rating to stay", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmp = read(bXmp);
                return !xmp.contains("sea") && xmp.contains(">3</xmp:Rating>");
            }
        });
        // a's label from the first step is still there after both keyword edits.
        assertTrue(read(aXmp).contains(">Orange</xmp:Label>"));
    }

    /** The user picks a row of the spinner. */
    static void pick(Spinner spinner, int row) {
        spinner.setSelection(row);
        // The listener is called directly, with row as both position and id and no row view, so
        // the choice does not depend on setSelection notifying it.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, row, row);
        AppStart.idle();
    }

    static String rowText(Spinner spinner, int row) {
        // Each row is a LinearLayout whose second child holds the text; a row of another layout
        // would make a cast fail.
        LinearLayout v = (LinearLayout) spinner.getAdapter().getView(row, null, spinner);
        return ((TextView) v.getChildAt(1)).getText().toString();
    }

    static void waitForText(final File xmp, final String text) {
        GridSteps.waitFor(xmp.getName() + " to hold " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // exists() comes first so the poll keeps waiting, rather than failing on a read,
                // while the sidecar is not yet created.
                return xmp.exists() && read(xmp).contains(text);
            }
        });
    }

    static String read(File f) throws Exception {
        // The bytes are decoded as UTF-8 so the contains checks see the XML as text.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
