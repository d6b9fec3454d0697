package com.calvifen.tools;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The orders themselves are tested through the grid's sort items (FileMozaikFragmentTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FileComparatorTest {

    /** The folder last shown is gone (no listing to sort): the browser still starts, on an empty grid. */
    @Test
    public void startOnAFolderThatIsGoneShowsAnEmptyGrid() {
        File gone = Photos.folder("DCIM/gone");
        gone.delete();

        RawBrowserActivity browser = AppStart.start(RawVision.class, gone).get();

        assertEquals(0, ((GridView) browser.findViewById(R.id.gridView_mozaik)).getAdapter().getCount());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.textView_noimage).getVisibility());
    }
}
