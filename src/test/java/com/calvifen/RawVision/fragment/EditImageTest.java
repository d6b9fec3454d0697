/*
 * Checks editing from the grid. The edit item of the long-press list starts an editor activity for
 * a result, the editor writes a copy of the file, and the grid lists that copy once the result is
 * back. The test plays the lifecycle by hand: the browser is paused and stopped, and the editor is
 * built from the request's intent and finishes at once. Then the browser restarts, receives the
 * editor's result code and intent, and resumes.
 */
package com.calvifen.RawVision.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.LongPressMenu;
import com.calvifen.testsupport.Photos;
import com.calvifen.tools.GridPhoto;
import com.adobe.creativesdk.aviary.EditorStandInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class EditImageTest {

    /** Edit on a JPEG starts the editor (stand-in), which writes <file>.edit.jpg; back in the grid it shows. */
    @Test
    public void editWritesTheEditedCopyAndTheGridShowsIt() throws Exception {
        File folder = Photos.folder("DCIM/edit");
        File photo = Photos.jpeg(folder, "a.jpg", 64, 48, 0xcc9933);
        ActivityController<RawBrowserActivity> controller = AppStart.start(RawVision.class, folder);
        RawBrowserActivity browser = controller.get();
        GridSteps.waitLoaded(browser, 1);

        LongPressMenu.pick(browser, 0, R.string.mi_editfile);
        ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
        // The request code the browser uses when it starts the editor.
        assertEquals(6666, request.requestCode);

        assertEquals(EditorStandInActivity.class.getName(), request.intent.getComponent().getClassName());
        controller.pause().stop();
        // The editor finishes during setup, so its result code and result intent can be read right
        // away.
        Activity editor = Robolectric.buildActivity(EditorStandInActivity.class, request.intent).setup().get();
        assertTrue(editor.isFinishing());
        // restart, then receiveResult, then resume keeps Android's order, in which a result
        // arrives before the activity is resumed.
        controller.restart();
        shadowOf(browser).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        controller.resume();

        // The copy lies next to the photo with .edit.jpg added to its whole name, so a.jpg gives
        // a.jpg.edit.jpg.
        File edited = new File(photo.getPath() + ".edit.jpg");
        assertTrue(edited.length() > 0);
        List<String> shown = new ArrayList<String>();
        // The grid must reach 2 entries, the photo and its edited copy, and the copy's path must
        // be among them.
        for (GridPhoto p : GridSteps.waitLoaded(browser, 2)) {
            shown.add(p.filepath);
        }
        assertTrue(shown.toString(), shown.contains(edited.getPath()));
    }
}
