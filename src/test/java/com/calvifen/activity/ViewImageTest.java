/*
 * Starts the image viewer screen in Robolectric on a 1280 by 800 dp landscape mdpi screen, once
 * with a file path in its "filename" extra and once with no extra, and checks either the bitmap it
 * shows or the toast it closes with.
 */
package com.calvifen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvifen.testsupport.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * At mdpi one dp is one pixel, so the screen here is 1280 by 800 pixels, which are the sizes the
 * first test expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ViewImageTest {

    /** Started with a "filename" extra, the screen shows that image scaled down to the screen's longer side. */
    @Test
    public void showsTheNamedImageFittedToTheScreen() throws Exception {
        // 2560 and 1600 are twice 1280 and 800, so fitting the image to the screen halves both
        // sides: 2560 / 2 = 1280 and 1600 / 2 = 800.
        File photo = Photos.jpeg(Photos.folder("DCIM/big"), "big.jpg", 2560, 1600, 0x336699);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImage.class)
                .putExtra("filename", photo.getPath());

        ViewImage screen = Robolectric.buildActivity(ViewImage.class, intent).setup().get();

        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        // Relies on the ImageView being the first child of the content frame; any other view there
        // fails this cast.
        ImageView image = (ImageView) content.getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotNull(shown);
        assertEquals(1280, shown.getWidth());
        assertEquals(800, shown.getHeight());
    }

    /** Without an image to show, the screen says so and closes. */
    @Test
    public void withoutAnImageItSaysSoAndCloses() {
        // No intent is given, so there is no "filename" extra and no file to load.
        ViewImage screen = Robolectric.buildActivity(ViewImage.class).setup().get();

        assertEquals("error while loading image", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
