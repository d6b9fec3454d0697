/*
 * Opens the details screen from the browser's long-press menu on a folder of three built RAW files
 * and checks what it shows and what its buttons do. start writes the NEF, CR2 and RW2 fixtures,
 * launches the app, picks "Details" on a tile, then builds the details activity from the very
 * intent the browser fired. The dir field ties the helpers together: start sets it and waitShown
 * resolves names against it, so waitShown only works after start. After each tap the tests wait
 * until the name field shows the expected file before reading the views.
 */
package com.calvifen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.RawVision.rvprefs.RVPrefs;
import com.calvifen.RawVisionPP.RawVisionPP;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.LongPressMenu;
import com.calvifen.testsupport.Photos;
import com.calvifen.testsupport.RawFixtures;
import com.calvifen.testsupport.ScreenSteps;
import com.calvifen.view.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every test runs on a landscape screen of 1280 by 800 dp at mdpi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RawDetailsActivityTest {

    /**
     * Set by start; waitShown and the file checks resolve names against it.
     */
    private File dir;
    private RawBrowserActivity browser;

    @Before
    public void decodeLikeADevice() {
        // With invalid data refused, only bytes that decode as a real image give a bitmap, so the
        // sizes asserted below come from actually decoding the embedded JPEGs.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /**
     * "Details" opens the screen on the file: its largest image, size, path and EXIF summary; a tap
     * in the strip opens another file, and the EXIF button lists that file's EXIF.
     */
    @Test
    public void detailsShowTheFileAndTheStripOpensAnother() throws Exception {
        RawDetailsActivity details = start(RawVision.class, 0);
        Bundle extras = details.getIntent().getExtras();
        // The browser passes the full path, the tile's index and sort type 1 in the extras.
        assertEquals(new File(dir, "a.NEF").getPath(), extras.getString("filename"));
        assertEquals(0, extras.getInt("filenumber"));
        assertEquals(1, extras.getInt("sorttype"));

        // NEF: the SubIFD JPEG, turned by the orientation tag
        assertEquals("480 x 640", text(details, R.id.textView_barinfo));
        // The NEF's JPEG is built 640 wide and 480 high, so 480 by 640 in both the bar text and
        // the drawable shows it turned a quarter.
        assertEquals("480x640", ScreenSteps.size(((TouchImageView) details.findViewById(R.id.imageView_image)).getDrawable()));
        // Each EXIF row reads title, " :  ", then the value.
        assertTrue(exifRows(details).contains(details.getString(R.string.exposuretime_title) + " :  1/250"));
        assertTrue(exifRows(details).contains(details.getString(R.string.camera_title) + " :  NIKON CORPORATION NIKON D700"));

        RecyclerView strip = (RecyclerView) details.findViewById(R.id.recyclerView_cover);
        // One strip item for each of the three files.
        assertEquals(3, strip.getAdapter().getItemCount());
        // Position 1 opens b.CR2; findViewHolderForAdapterPosition returns a holder only once that
        // item is laid out.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitShown(details, "b.CR2");
        // The CR2 holds a 600 by 400 JPEG and a 150 by 100 one; the larger is shown, unturned.
        assertEquals("600 x 400", text(details, R.id.textView_barinfo));
        assertEquals("600x400", ScreenSteps.size(((TouchImageView) details.findViewById(R.id.imageView_image)).getDrawable()));
        assertTrue(exifRows(details).contains(details.getString(R.string.camera_title) + " :  Canon Canon EOS 5D"));

        details.findViewById(R.id.imageButton_exif).performClick();
        Dialog exif = ShadowDialog.getLatestDialog();
        // The title names the file now shown, not the one the screen opened on.
        assertEquals("EXIF of b.CR2", shadowOf(exif).getTitle().toString());
        // More than one child shows rows were added for this file.
        assertTrue(((ViewGroup) exif.findViewById(R.id.LinearLayout_exifdialog)).getChildCount() > 1);
    }

    /**
     * Extract writes the embedded JPEG beside the RAW file, and the screen lists it and opens it,
     * also when its short name sorts before the RAW file's.
     */
    @Test
    public void extractWritesTheEmbeddedJpegAndRefreshes() throws Exception {
        RawDetailsActivity details = start(RawVision.class, 0);

        // The extract button opens dialogs that the next two steps answer; the screen then moves
        // to the new JPEG.
        details.findViewById(R.id.imageButton_extract).performClick();
        ScreenSteps.startExtraction(true, true, false, null);
        ScreenSteps.answerYes();
        waitShown(details, "a.jpg");
        // a.jpg holds the NEF's 640 by 480 JPEG, still shown as 480 by 640.
        assertEquals("480 x 640", text(details, R.id.textView_barinfo)); // turned by the orientation tag
        // Three RAW files plus the extracted JPEG make four strip items.
        assertEquals(4, ((RecyclerView) details.findViewById(R.id.recyclerView_cover)).getAdapter().getItemCount());
    }

    /**
     * Delete asks first (the default), removes the file and shows the next one; with the
     * confirmation preference off it deletes at once; deleting the folder's last one closes the screen.
     */
    @Test
    public void deleteRemovesTheFileAndShowsTheNext() throws Exception {
        RawDetailsActivity details = start(RawVision.class, 0);

        // Confirmation is on by default, so this delete is answered yes.
        details.findViewById(R.id.imageButton_del).performClick();
        ScreenSteps.answerYes();
        waitShown(details, "b.CR2");
        assertTrue(!new File(dir, "a.NEF").exists());

        // With this preference off, the delete runs without a question.
        details.getSharedPreferences(RVPrefs.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("confirmation_delete", false).commit();
        // Counting dialogs before the tap lets the check below tell a progress dialog from a
        // confirmation.
        int shown = ShadowDialog.getShownDialogs().size();
        details.findViewById(R.id.imageButton_del).performClick();
        waitShown(details, "c.RW2");
        assertTrue(!new File(dir, "b.CR2").exists());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // the progress only

        // c.RW2 is the last file left, so deleting it finishes the activity instead of showing
        // another.
        details.findViewById(R.id.imageButton_del).performClick();
        GridSteps.waitFor("the details screen to close", details::isFinishing);
        assertTrue(!new File(dir, "c.RW2").exists());
    }

    /**
     * Collapse slides the detail panel out and leaves the expand button, which brings it back;
     * a tap on the image hides both panels, a second tap brings the strip back.
     */
    @Test
    public void panelsCollapseExpandAndHideOnImageTap() throws Exception {
        RawDetailsActivity details = start(RawVision.class, 0);
        View panel = details.findViewById(R.id.frag_details);
        View expand = details.findViewById(R.id.imageButton_frag_expand);
        View strip = details.findViewById(R.id.frag_cover);

        // Each tap is followed by frames so the slide ends before visibilities are read.
        details.findViewById(R.id.imageButton_collapse).performClick();
        ScreenSteps.frames(details, 600);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, expand.getVisibility());

        expand.performClick();
        ScreenSteps.frames(details, 600);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back in, the expand button turns INVISIBLE, keeping its space, not GONE.
        assertEquals(View.INVISIBLE, expand.getVisibility());

        details.findViewById(R.id.imageView_image).performClick();
        ScreenSteps.frames(details, 600);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, strip.getVisibility());

        details.findViewById(R.id.imageView_image).performClick();
        ScreenSteps.frames(details, 600);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The second tap restores only the strip; the panel stays GONE.
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** The demo version refuses extract and delete: no dialog, no file changed. */
    @Test
    public void demoRefusesExtractAndDelete() throws Exception {
        // Launching through RawVisionPP runs the demo version.
        RawDetailsActivity details = start(RawVisionPP.class, 0);
        int shown = ShadowDialog.getShownDialogs().size();

        details.findViewById(R.id.imageButton_extract).performClick();
        assertEquals(details.getString(R.string.lic_notavailable), ShadowToast.getTextOfLatestToast());
        // Clearing toasts makes the next check see a toast from the delete tap, not the one from
        // extract.
        ShadowToast.reset();
        details.findViewById(R.id.imageButton_del).performClick();
        assertEquals(details.getString(R.string.lic_notavailable), ShadowToast.getTextOfLatestToast());

        // idle runs queued work first, so a dialog opened late would still be counted.
        AppStart.idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(3, dir.list().length);
    }

    /** A folder of three RAW files, the app started, "Details" picked in the long-press list of a tile. */
    private RawDetailsActivity start(Class<? extends android.app.Activity> launcher, int position) throws Exception {
        dir = Photos.folder("DCIM/details");
        RawFixtures.write(dir, "a.NEF", RawFixtures.nef(RawFixtures.jpeg(640, 480, 0xff0000), 100, 75, 6));
        // The CR2 carries two JPEGs of different sizes, so the screen's pick of the larger can be
        // seen.
        RawFixtures.write(dir, "b.CR2", RawFixtures.cr2(RawFixtures.jpeg(600, 400, 0x00ff00), RawFixtures.jpeg(150, 100, 0x00ff00)));
        RawFixtures.write(dir, "c.RW2", RawFixtures.rw2(RawFixtures.jpeg(320, 240, 0x0000ff)));
        browser = AppStart.start(launcher, dir).get();
        GridSteps.waitLoaded(browser, 3);
        LongPressMenu.pick(browser, position, R.string.mi_showdetails);
        // The started intent is only recorded, so the test builds the activity from it; setup runs
        // create, start and resume.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        RawDetailsActivity details = Robolectric.buildActivity(RawDetailsActivity.class, intent).setup().get();
        // Waits on the file named in the intent's filename extra, so position decides which file
        // opens.
        waitShown(details, new File(intent.getStringExtra("filename")).getName());
        return details;
    }

    /** Waits until the screen shows this file of the folder. */
    private void waitShown(final RawDetailsActivity details, String name) {
        final String path = new File(dir, name).getPath();
        // The name field shows the full path, so the name is joined to dir before comparing.
        GridSteps.waitFor(name + " on the details screen", () -> path.equals(text(details, R.id.fname)));
    }

    private static String text(RawDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static List<String> exifRows(RawDetailsActivity details) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) details.findViewById(R.id.linearLayout_exifs);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child of the EXIF list is cast to TextView; a child of another kind would throw
            // here.
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}
