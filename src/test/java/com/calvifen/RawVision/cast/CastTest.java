/*
 * Checks casting end to end: a tap on a file makes the app send a receiver a cache URL on its own
 * cast server, and that server answers over HTTP. The browser's start opens the server, and its
 * static field is read by reflection to confirm it is up. The message is taken from the receiver's
 * log. Its host is swapped for loopback and the image fetched is compared byte for byte with the
 * CAST-size file in ImageCache. closeCastServer closes the static server after each test.
 */
package com.calvifen.RawVision.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.GridSteps;
import com.calvifen.testsupport.Photos;
import com.calvifen.tools.CacheSize;
import com.calvifen.tools.ImageCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CastTest {

    @After
    public void closeCastServer() {
        // The server is held in a static field, so it outlives the activity and is closed here.
        CastServer.close();
    }

    /**
     * A tap on a file in the grid sends the receiver the address of its image on the app's cast
     * server; asked over loopback, that server answers with the image it caches for casting, and with
     * 403 for a file it can't cache.
     */
    @Test
    public void fileTapCastsTheImageThatTheCastServerServes() throws Exception {
        File folder = Photos.folder("DCIM/cast");
        File photo = Photos.jpeg(folder, "a.jpg", 64, 48, 0x3366cc);
        // a missing file decodes to no image, as on a device (not to Robolectric's placeholder)
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        RawBrowserActivity browser = AppStart.start(RawVision.class, folder).get();
        // Read by reflection. Null means the start opened no server, for which the message names a
        // port held elsewhere as one likely cause.
        assertNotNull("the browser's start opened the cast server (port 61234 held by another process?)",
                ReflectionHelpers.getStaticField(CastServer.class, "mCastServer"));
        GridSteps.waitLoaded(browser, 1);
        GridSteps.tap(browser, 0);

        // the stand-in receiver logs each message with its channel, the app's namespace
        List<ShadowLog.LogItem> received = ShadowLog.getLogsForTag("CastReceiver");
        // Exactly one message is expected, since the tap sends one address.
        assertEquals(1, received.size());
        String prefix = "message on " + browser.getString(R.string.namespace) + ": ";
        assertTrue(received.get(0).msg, received.get(0).msg.startsWith(prefix));
        String message = received.get(0).msg.substring(prefix.length());
        // The host may be any name or address without a slash or colon. The port must be 61234,
        // and the path must be /cache?fname= followed by the file's path.
        assertTrue(message, message.matches("http://[^/:]+:61234/cache\\?fname=" + photo.getPath()));

        URL cast = new URL(message);
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        // Same port and path as the cast URL, but on the loopback address, so the request reaches
        // the server on this machine whatever host the message named.
        HttpURLConnection served = (HttpURLConnection) new URL("http", loopback, cast.getPort(), cast.getFile()).openConnection();
        assertEquals(200, served.getResponseCode());
        File cached = ImageCache.cache.getFileFromCache(photo.getPath(), CacheSize.CAST);
        // The body must equal the CAST-size file that ImageCache holds for the photo, so the
        // server sends its cached image, not the JPEG itself.
        assertArrayEquals(Files.readAllBytes(cached.toPath()), read(served.getInputStream()));

        // The path of a file that does not exist is URL-encoded into the query. With invalid image
        // data disallowed, nothing can be cached for it, and the server answers 403.
        String missing = URLEncoder.encode(new File(folder, "gone.jpg").getPath(), "UTF-8");
        HttpURLConnection refused = (HttpURLConnection) new URL("http", loopback, cast.getPort(), "/cache?fname=" + missing).openConnection();
        assertEquals(403, refused.getResponseCode());
    }

    /**
     * Copies the stream into a byte array in 4096-byte chunks until read returns -1 at the end,
     * then closes the stream.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
