package com.calvifen.RawVisionPP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The updater against a small update server on loopback: a JSON description and the apk it names. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private static final byte[] APK = "PK\3\4 an apk of the new version".getBytes();
    private static final Signature OURS = new Signature(new byte[] {1, 2, 3, 4});

    private HttpServer server;
    private String base;
    private int servedVersion;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        server.createContext("/update.json", exchange -> {
            byte[] json = ("{\"version\": " + servedVersion + ", \"url\": \"" + base + "/app.apk\", \"name\": \"RawVision\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
        });
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The version in the JSON is compared with the installed one (versionCode 1); an unreadable description means no update. */
    @Test
    public void tellsWhetherTheServerHasANewerVersion() {
        servedVersion = 2;
        assertTrue(Updater.isUpdateAvailable(app, base + "/update.json"));
        servedVersion = 1;
        assertFalse(Updater.isUpdateAvailable(app, base + "/update.json"));
        assertFalse(Updater.isUpdateAvailable(app, base + "/missing.json"));
    }

    /**
     * The apk goes to the app's own storage, not to the public Downloads that other apps may write;
     * the installer starts only when the apk is signed like the installed app.
     */
    @Test
    public void installsOnlyAnApkSignedLikeTheInstalledApp() throws Exception {
        servedVersion = 2;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {OURS};
        File apk = new File(app.getFilesDir(), "update.apk");

        // what the platform reads from the downloaded archive: same package, same signature
        pm.setPackageArchiveInfo(apk.getPath(), archive(OURS));
        assertTrue(Updater.updateApp(app, base + "/update.json"));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update.apk").exists());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // another signer: nothing is installed and the download is removed
        pm.setPackageArchiveInfo(apk.getPath(), archive(new Signature(new byte[] {9, 9})));
        assertFalse(Updater.updateApp(app, base + "/update.json"));
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private PackageInfo archive(Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = new Signature[] {signature};
        return info;
    }
}
