package com.calvifen.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.activity.PagedImagesViewer;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.LongPressMenu;
import com.calvifen.testsupport.Photos;
import com.calvifen.testsupport.RawFixtures;
import com.calvifen.testsupport.ScreenSteps;
import com.calvifen.view.TouchImageView;
import com.calvifen.widgets.PagedView;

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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ImageToolsTest {

    /** Unreadable image data decodes to nothing, as on a device (the disk cache relies on it). */
    @Before
    public void decodeLikeADevice() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /**
     * The grid shows each RAW file through the small image its format embeds, and full screen
     * shows the largest one, both turned by the file's orientation.
     */
    @Test
    public void gridAndFullScreenShowTheEmbeddedPreviews() throws Exception {
        File dir = Photos.folder("DCIM/previews");
        RawFixtures.write(dir, "a.NEF", RawFixtures.nef(RawFixtures.jpeg(640, 480, 0xff0000), 100, 75, 6));
        RawFixtures.write(dir, "b.CR2", RawFixtures.cr2(RawFixtures.jpeg(600, 400, 0x00ff00), RawFixtures.jpeg(150, 100, 0x00ff00)));
        RawFixtures.write(dir, "c.RW2", RawFixtures.rw2(RawFixtures.jpeg(320, 240, 0x0000ff)));
        RawFixtures.write(dir, "d.ORF", RawFixtures.orf(RawFixtures.jpeg(400, 300, 0xffff00)));
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 4);

        GridView grid = GridSteps.grid(browser);
        String[] tiles = new String[4];
        for (int i = 0; i < 4; i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            tiles[i] = ScreenSteps.size(((ImageView) tile.findViewById(R.id.thumb_image)).getDrawable());
        }
        // NEF: IFD0's RGB thumbnail, turned; CR2: IFD1's JPEG; RW2: JpgFromRaw; ORF: the maker note's preview
        assertArrayEquals(new String[] {"75x100", "150x100", "160x120", "160x120"}, tiles);

        LongPressMenu.pick(browser, 0, R.string.mi_showfullscreen);
        Intent intent = shadowOf(browser).getNextStartedActivityForResult().intent;
        PagedImagesViewer viewer = Robolectric.buildActivity(PagedImagesViewer.class, intent).setup().get();
        AppStart.idle();
        PagedView pages = (PagedView) viewer.findViewById(R.id.pagedview_widget);
        // the current page and the next one: NEF's SubIFD JPEG (turned), CR2's JPEG of IFD0
        assertEquals("480x640", ScreenSteps.size(page(pages, 0).getDrawable()));
        assertEquals("600x400", ScreenSteps.size(page(pages, 1).getDrawable()));
    }

    /**
     * A NEF taken upside down keeps its shape in the grid, and a PEF whose only preview is the JPEG
     * of IFD0 (no thumbnail IFD) shows it.
     */
    @Test
    public void gridShowsUpsideDownAndIfd0OnlyPreviews() throws Exception {
        File dir = Photos.folder("DCIM/more");
        RawFixtures.write(dir, "a.NEF", RawFixtures.nef(RawFixtures.jpeg(640, 480, 0xff0000), 100, 75, 3));
        byte[] jpeg = RawFixtures.jpeg(320, 240, 0x00ff00);
        ByteBuffer pef = ByteBuffer.allocate(50 + jpeg.length).order(ByteOrder.LITTLE_ENDIAN);
        pef.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 3);
        pef.putShort((short) 0x103).putShort((short) 3).putInt(1).putInt(6); // compression: JPEG
        pef.putShort((short) 0x111).putShort((short) 4).putInt(1).putInt(50); // strip offset
        pef.putShort((short) 0x117).putShort((short) 4).putInt(1).putInt(jpeg.length); // strip length
        pef.putInt(0).put(jpeg);
        RawFixtures.write(dir, "b.PEF", pef.array());
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 2);

        GridView grid = GridSteps.grid(browser);
        String[] tiles = new String[2];
        for (int i = 0; i < 2; i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            tiles[i] = ScreenSteps.size(((ImageView) tile.findViewById(R.id.thumb_image)).getDrawable());
        }
        assertArrayEquals(new String[] {"100x75", "160x120"}, tiles);
    }

    /**
     * The EXIF dialog lists every directory read from the RAW file with its tags (long values cut),
     * and a file that can't be read gives a message instead.
     */
    @Test
    public void exifDialogListsTheFileDirectoriesOrSaysItCannotBeRead() throws Exception {
        File dir = Photos.folder("DCIM/exif");
        RawFixtures.write(dir, "c.RW2", RawFixtures.rw2(RawFixtures.jpeg(320, 240, 0x0000ff)));
        RawFixtures.write(dir, "d.ORF", RawFixtures.orf(RawFixtures.jpeg(400, 300, 0xffff00)));
        RawFixtures.write(dir, "e.NEF", "not a picture at all".getBytes("US-ASCII"));
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 3);

        LongPressMenu.pick(browser, 1, R.string.mi_showexifs);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("EXIF of d.ORF", shadowOf(dialog).getTitle().toString());
        Map<String, List<String>> sections = sections(dialog);
        assertTrue(sections.get("Exif IFD0").contains("Model : E-3"));
        assertTrue(sections.get("Exif SubIFD").contains("Exposure Time : 1/250"));
        assertTrue(sections.toString(), sections.values().stream().anyMatch(s -> s.contains("Camera Settings Version : 0100")));

        LongPressMenu.pick(browser, 0, R.string.mi_showexifs);
        // RW2's IFD0 holds the whole JPEG in one tag: its text is cut to 128 characters
        String jpgFromRaw = sections(ShadowDialog.getLatestDialog()).get("Exif IFD0").stream()
                .filter(row -> row.contains("... (")).findFirst().get();
        assertTrue(jpgFromRaw, jpgFromRaw.matches(".* : .{128}\\.\\.\\. \\(\\d{4,}\\)"));

        int shown = ShadowDialog.getShownDialogs().size();
        LongPressMenu.pick(browser, 2, R.string.mi_showexifs);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // the long-press list only
        assertEquals(browser.getString(R.string.err_file_notloaded), ShadowToast.getTextOfLatestToast());
    }

    private static TouchImageView page(PagedView pages, int position) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getLeft() == position * pages.getWidth()) {
                return (TouchImageView) pages.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** Title of each section of the EXIF dialog, with its rows. */
    private static Map<String, List<String>> sections(Dialog dialog) {
        Map<String, List<String>> sections = new LinkedHashMap<>();
        ViewGroup list = (ViewGroup) dialog.findViewById(R.id.LinearLayout_exifdialog);
        for (int i = 0; i < list.getChildCount(); i++) {
            View section = list.getChildAt(i);
            List<String> rows = new java.util.ArrayList<>();
            ViewGroup values = (ViewGroup) section.findViewById(R.id.linearLayout_exif_values);
            for (int j = 0; j < values.getChildCount(); j++) {
                rows.add(((TextView) values.getChildAt(j)).getText().toString());
            }
            sections.computeIfAbsent(((TextView) section.findViewById(R.id.textView_title)).getText().toString(),
                    k -> new java.util.ArrayList<>()).addAll(rows);
        }
        return sections;
    }
}
