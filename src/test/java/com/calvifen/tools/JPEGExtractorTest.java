/*
 * Exercises JPEG extraction from RAW files through the browser. A long-press or batch menu pick
 * opens the extraction dialog, and ScreenSteps sets its options and confirms. The test then waits
 * on the media scanner, the share fragment or the progress dialog before reading what was written.
 * Results are checked byte by byte, by pixel size through ImageIO, and by EXIF through the
 * metadata-extractor library. RawFixtures builds RAW files whose previews and EXIF values the
 * assertions rely on, and the demo entry point is used to check that extraction is refused.
 */
package com.calvifen.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.RawVisionPP.RawVisionPP;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.LongPressMenu;
import com.calvifen.testsupport.Photos;
import com.calvifen.testsupport.RawFixtures;
import com.calvifen.testsupport.ScreenSteps;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class JPEGExtractorTest {

    @Before
    public void decodeLikeADevice() {
        // Makes BitmapFactory return null for bytes that are no valid image, as a device does,
        // instead of a placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /**
     * "No processing" writes the embedded JPEG as it is, with the RAW file's EXIF, beside the RAW
     * file; the new file goes to the media store and the share dialog opens when asked.
     */
    @Test
    public void extractWritesTheEmbeddedJpegThenOffersToShareIt() throws Exception {
        File dir = Photos.folder("DCIM/extract");
        byte[] preview = RawFixtures.jpeg(640, 480, 0xff0000);
        RawFixtures.write(dir, "a.NEF", RawFixtures.nef(preview, 100, 75, 6));
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 1);

        LongPressMenu.pick(browser, 0, R.string.mi_extractjpeg);
        // Arguments in order: no processing, short names (a.jpg rather than a.NEF.jpg), share
        // afterwards, and no size limit.
        ScreenSteps.startExtraction(true, true, true, null);
        ScreenSteps.answerYes();
        final File out = new File(dir, "a.jpg");
        // The share fragment appearing marks the end of the extraction, so the file can be read
        // after this.
        GridSteps.waitFor("the share dialog", () -> browser.getSupportFragmentManager().findFragmentByTag("share") != null);

        byte[] written = Files.readAllBytes(out.toPath());
        // The bytes from the preview's first 0xFFDB quantisation-table marker to its end are its
        // image data; finding them at an offset above zero in the output shows they were copied
        // unchanged behind a new header carrying the EXIF.
        byte[] scan = Arrays.copyOfRange(preview, indexOf(preview, new byte[] {(byte) 0xFF, (byte) 0xDB}), preview.length);
        assertTrue("the preview's image data, unchanged", indexOf(written, scan) > 0);
        Metadata exif = JpegMetadataReader.readMetadata(out);
        assertEquals("NIKON D700", exif.getDirectory(ExifIFD0Directory.class).getString(ExifIFD0Directory.TAG_MODEL));
        // Orientation 6 is kept here because the untouched preview has not been turned.
        assertEquals(6, exif.getDirectory(ExifIFD0Directory.class).getInt(ExifIFD0Directory.TAG_ORIENTATION));
        assertEquals("1/250", exif.getDirectory(ExifSubIFDDirectory.class).getString(ExifSubIFDDirectory.TAG_EXPOSURE_TIME));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getAbsolutePath()));
    }

    /**
     * A batch without "no processing" re-encodes each selected file's preview fitted in the size
     * given (already turned, so without orientation), copies the EXIF, names the files after the
     * whole RAW name and opens no share dialog when not asked.
     */
    @Test
    public void batchExtractWritesResizedCopiesWithTheirExif() throws Exception {
        File dir = Photos.folder("DCIM/batch");
        RawFixtures.write(dir, "a.NEF", RawFixtures.nef(RawFixtures.jpeg(640, 480, 0xff0000), 160, 120, 6));
        RawFixtures.write(dir, "b.CR2", RawFixtures.cr2(RawFixtures.jpeg(600, 400, 0x00ff00), RawFixtures.jpeg(150, 100, 0x00ff00)));
        RawFixtures.write(dir, "c.RW2", RawFixtures.rw2(RawFixtures.jpeg(320, 240, 0x0000ff)));
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 3);

        // The assertions below expect only a.NEF and b.CR2 to be extracted, so picking this item
        // on the second tile leaves c.RW2 out of the selection.
        LongPressMenu.pick(browser, 1, R.string.mi_selectallto);
        GridSteps.actionItem(browser, R.id.item_batch_extractjpeg);
        // Processing on, long names, no share, and "100" as the size the previews are fitted into.
        ScreenSteps.startExtraction(false, false, false, "100");
        ScreenSteps.answerYes();
        final File nef = new File(dir, "a.NEF.jpg");
        final File cr2 = new File(dir, "b.CR2.jpg");
        // Two scanned paths is the sign that both outputs are written.
        GridSteps.waitFor("two files in the media store", () -> ShadowMediaScannerConnection.getSavedPaths().size() == 2);

        // The 640x480 preview turned by orientation 6 is 480x640; fitted into 100 it becomes
        // 75x100 (480 × 100 / 640 = 75).
        assertEquals("75x100", size(nef));
        // 600x400 fitted into 100 gives 100 wide and 400 × 100 / 600 = 66.7, rounded to 67 high.
        assertEquals("100x67", size(cr2));
        Metadata exif = JpegMetadataReader.readMetadata(cr2);
        assertEquals("Canon", exif.getDirectory(ExifIFD0Directory.class).getString(ExifIFD0Directory.TAG_MAKE));
        assertEquals("200", exif.getDirectory(ExifSubIFDDirectory.class).getString(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));
        // The pixels are already turned, so the orientation tag is absent and viewers will not
        // turn them a second time.
        assertFalse(JpegMetadataReader.readMetadata(nef).getDirectory(ExifIFD0Directory.class)
                .containsTag(ExifIFD0Directory.TAG_ORIENTATION));
        assertFalse(new File(dir, "c.RW2.jpg").exists());
        assertNull(browser.getSupportFragmentManager().findFragmentByTag("share"));
    }

    /** The demo version refuses the extraction when it is started: nothing is written. */
    @Test
    public void demoRefusesTheExtraction() throws Exception {
        File dir = Photos.folder("DCIM/demo");
        RawFixtures.write(dir, "b.CR2", RawFixtures.cr2(RawFixtures.jpeg(600, 400, 0x00ff00), RawFixtures.jpeg(150, 100, 0x00ff00)));
        RawBrowserActivity browser = AppStart.start(RawVisionPP.class, dir).get();
        GridSteps.waitLoaded(browser, 1);

        LongPressMenu.pick(browser, 0, R.string.mi_extractjpeg);
        Dialog extractor = ShadowDialog.getLatestDialog();
        ScreenSteps.startExtraction(true, true, false, null);

        // The refusal leaves the extraction dialog showing, and the folder still holds only the
        // RAW file.
        assertEquals(browser.getString(R.string.lic_notavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(extractor.isShowing());
        assertEquals(1, dir.list().length);
    }

    /**
     * Files that can't be extracted are reported by name, with or without processing, and the
     * others still come out: a RAW file without a JPEG preview, a JPEG that can't be written (a
     * folder has its name), an ISO above 32767.
     */
    @Test
    public void extractionReportsTheFilesItCouldNotExtract() throws Exception {
        File dir = Photos.folder("DCIM/fails");
        byte[] nef = RawFixtures.nef(RawFixtures.jpeg(640, 480, 0xff0000), 160, 120, 1);
        // Finds the ISO tag entry as stored big-endian: tag 0x8827, type 3 (a 16-bit value), count
        // 1, value 200.
        int iso = indexOf(nef, new byte[] {(byte) 0x88, 0x27, 0, 3, 0, 0, 0, 1, 0, (byte) 200});
        // Bytes 8 and 9 of the entry hold the value; 0xC8 then 0 gives 0xC800 = 51200, above the
        // 32767 that a signed 16-bit number holds.
        nef[iso + 8] = (byte) 0xC8; // ISO 51200
        nef[iso + 9] = 0;
        RawFixtures.write(dir, "a.NEF", nef);
        // A 64-byte preview that is not JPEG data, so b.NEF has nothing to extract.
        RawFixtures.write(dir, "b.NEF", RawFixtures.nef(new byte[64], 160, 120, 1));
        RawBrowserActivity browser = AppStart.start(RawVision.class, dir).get();
        GridSteps.waitLoaded(browser, 2);
        String notExtracted = browser.getString(R.string.err_file_notextracted) + "\n";

        LongPressMenu.pick(browser, 1, R.string.mi_selectallto);
        GridSteps.actionItem(browser, R.id.item_batch_extractjpeg);
        // The batch reports only b.NEF, and a.NEF still comes out with its ISO of 51200 copied
        // intact.
        assertEquals(notExtracted + "b.NEF", extract(false, false));
        assertEquals("51200", JpegMetadataReader.readMetadata(new File(dir, "a.NEF.jpg"))
                .getDirectory(ExifSubIFDDirectory.class).getString(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));

        // A single extraction of b.NEF with no processing and short names fails the same way.
        LongPressMenu.pick(browser, at(browser, "b.NEF"), R.string.mi_extractjpeg);
        assertEquals(notExtracted + "b.NEF", extract(true, true));
        // A folder named a.jpg takes the short output name, so writing a.NEF's JPEG fails and
        // a.NEF is reported.
        new File(dir, "a.jpg").mkdir();
        LongPressMenu.pick(browser, at(browser, "a.NEF"), R.string.mi_extractjpeg);
        assertEquals(notExtracted + "a.NEF", extract(true, true));
    }

    /** The position of the named tile once the grid shows the three files. */
    private static int at(RawBrowserActivity browser, String name) {
        // Three tiles, because the batch above added a.NEF.jpg beside a.NEF and b.NEF.
        List<GridPhoto> photos = GridSteps.waitLoaded(browser, 3);
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).filename.equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** Starts the extraction as set, answers yes and waits for its end; the latest toast. */
    private static String extract(boolean noProcessing, boolean shortNames) {
        // Clears earlier toasts so the one read at the end comes from this run.
        ShadowToast.reset();
        ScreenSteps.startExtraction(noProcessing, shortNames, false, null);
        ScreenSteps.answerYes();
        // After the yes answer the latest dialog is the progress dialog, and its closing marks the
        // end.
        Dialog progress = ShadowDialog.getLatestDialog();
        GridSteps.waitFor("the extraction to end", () -> !progress.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    private static String size(File jpeg) throws Exception {
        BufferedImage image = ImageIO.read(jpeg);
        return image.getWidth() + "x" + image.getHeight();
    }

    /**
     * Plain search returning the first offset where part occurs, or -1; it copies a slice at each
     * position, which suits these small test files.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}
