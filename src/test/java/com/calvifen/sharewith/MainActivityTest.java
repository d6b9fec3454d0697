/*
 * Starts the share demo's main screen, clicks its button and checks the dialog it opens: it is
 * showing, and its pager has two pages with OPEN WITH first.
 */
package com.calvifen.sharewith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The button, found through the committed R ids, opens the share dialog on the two sample files. */
    @Test
    public void buttonOpensShareDialogWithOnePagePerAction() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_action).performClick();
        // The dialog fragment may not be in the fragment manager until the main looper runs, so
        // the looper is idled before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();

        // This is the tag the activity shows the dialog under; any other tag gives null and fails
        // the next assertion.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("aerezrze");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        ViewPager pager = (ViewPager) dialog.getView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("OPEN WITH", pager.getAdapter().getPageTitle(0).toString());
    }
}
