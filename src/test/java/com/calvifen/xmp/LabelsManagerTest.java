/*
 * Checks the ten-name label editor opened from the grid's options menu. It must show the default
 * names, and a name edited in it must be stored in the shared preferences and returned by
 * LabelsManager once the dialog is dismissed. openEditor clicks the menu item and takes the latest
 * dialog. names joins the ten field texts in FIELDS order, so one string comparison covers them
 * all.
 */
package com.calvifen.xmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LabelsManagerTest {

    /**
     * Field ids in label order, so index 2 here is the field whose text is stored as label2.
     */
    static final int[] FIELDS = { R.id.editText_0, R.id.editText_1, R.id.editText_2, R.id.editText_3, R.id.editText_4,
            R.id.editText_5, R.id.editText_6, R.id.editText_7, R.id.editText_8, R.id.editText_9 };

    /** The labels editor of the grid's menu shows the ten names; an edited name is kept when it closes. */
    @Test
    public void labelsEditorShowsTheTenNamesAndKeepsAnEditedOne() {
        RawBrowserActivity browser = AppStart.start(RawVision.class, Photos.folder("DCIM")).get();

        Dialog editor = openEditor(browser);
        assertEquals("No label|Red|Orange|Yellow|Green|Cyan|Blue|Purple|Magenta|Pink", names(editor));
        ((EditText) editor.findViewById(R.id.editText_2)).setText("Keep");
        // The edit is expected to be stored on dismissal, with no button pressed; idle lets queued
        // work finish before the preferences are read.
        editor.dismiss();
        AppStart.idle();

        assertEquals("Keep", browser.getSharedPreferences("RVPREFS", Context.MODE_PRIVATE).getString("label2", null));
        assertEquals("Keep", LabelsManager.getLabel(2));
        // A reopened editor must read the stored name back into its third field.
        assertEquals("No label|Red|Keep|Yellow|Green|Cyan|Blue|Purple|Magenta|Pink", names(openEditor(browser)));
    }

    static Dialog openEditor(RawBrowserActivity browser) {
        shadowOf(browser).clickMenuItem(R.id.item_labels);
        return ShadowDialog.getLatestDialog();
    }

    static String names(Dialog editor) {
        StringBuilder s = new StringBuilder();
        for (int id : FIELDS) {
            // The bar is added only once the builder is non-empty, so two fields "A" and "B" give
            // "A|B", and an empty first field leaves no bar before the second.
            s.append(s.length() == 0 ? "" : "|").append(((EditText) editor.findViewById(id)).getText());
        }
        return s.toString();
    }
}
