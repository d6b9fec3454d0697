package com.calvifen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.RawVision;
import com.calvifen.RawVisionPP.RawVisionPP;
import com.calvifen.testsupport.AppStart;
import com.calvifen.testsupport.ScreenSteps;
import com.calvifen.testsupport.UsbCamera;
import com.standin.LicenceServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app inside Robolectric from its launcher, as a user starts it, and prints
 * what each screen shows; where the machine can draw (x86_64), writes a PNG of each screen to
 * target/screenshots.
 * Run: mvn -q test-compile exec:exec@run-app [-Dapp.folder=/some/folder] [-Dapp.demo=true]
 * [-Dapp.usb=/camera/folder] (then plugs in the stand-in USB camera serving that folder, and shows it)
 * Not picked up by surefire (no *Test name; the runnable parts are nested classes).
 */
public final class AppLauncher {

    static final boolean CAN_DRAW = System.getProperty("os.arch", "").matches("amd64|x86_64");

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(CAN_DRAW ? Drawn.class : Plain.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println(r.wasSuccessful() ? "the app started" : "FAILED");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public static class Drawn {
        @Test
        public void launch() throws Exception {
            run();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public static class Plain {
        @Test
        public void launch() throws Exception {
            run();
        }
    }

    static void run() throws Exception {
        String folder = System.getProperty("app.folder", "");
        boolean demo = Boolean.parseBoolean(System.getProperty("app.demo", "false"));
        Class<? extends Activity> launcher = demo ? RawVisionPP.class : RawVision.class;
        System.out.println("starting " + launcher.getName() + (folder.isEmpty() ? "" : " on " + folder));
        if (demo) {
            // the licence server stand-in (it refuses every code) at the app's address, on this machine
            String url = RuntimeEnvironment.getApplication().getString(R.string.lic_server_url);
            LicenceServer.start(new URL(url).getPort());
            System.out.println("licence server stand-in at " + url);
        }
        ActivityController<RawBrowserActivity> browser =
                AppStart.start(launcher, folder.isEmpty() ? null : new File(folder));
        settle();
        show(browser.get(), "browser");
        String usb = System.getProperty("app.usb", "");
        if (!usb.isEmpty()) {
            // the stand-in camera on that folder, plugged in and attached as Android does it
            UsbDevice camera = UsbCamera.plugIn(new File(usb), "Stand-in", "Camera");
            System.out.println("plugging in a USB camera on " + usb);
            UsbCamera.attach(browser, camera);
            settle();
            settle();
            show(browser.get(), "camera");
        }
    }

    /** Lets the background loads (thumbnails) finish and the screen lay itself out again. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Prints the screen's title and the texts and list sizes that it shows, and shoots it. */
    static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getName() + ", title \"" + activity.getTitle() + "\"");
        describe(activity.getWindow().getDecorView(), "  ");
        if (!CAN_DRAW) {
            System.out.println("  (no screenshot: this machine can't draw under Robolectric)");
            return;
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // the screen's layout animations run as the display draws frames; the shot is taken after them
        ScreenSteps.frames(activity, 1500);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("app.shots", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("  wrote " + out.getAbsolutePath());
    }

    static void describe(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ExpandableListView) {
            ExpandableListView list = (ExpandableListView) v;
            System.out.println(indent + "folder list: " + list.getExpandableListAdapter().getGroupCount() + " entries");
        } else if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((AbsListView) v).getAdapter().getCount() + " items");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + "\"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), indent);
            }
        }
    }
}
