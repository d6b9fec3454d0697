package com.calvifen.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.calvifen.RawVision.RawBrowserActivity;
import com.calvifen.RawVision.fragment.FileMozaikFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app the way a user does, inside Robolectric: builds the launcher screen, lets its delay
 * pass, and builds each activity that it starts until the browser shows. The host's part (storage
 * permission granted, as the user would) is done here too.
 */
public final class AppStart {

    /** The host's apps that open and send images (the share dialog lists what the device has). */
    public static final ComponentName VIEWER = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
    public static final ComponentName SENDER = new ComponentName("org.example.mail", "org.example.mail.ComposeActivity");

    private AppStart() {
    }

    /** Starts from the launcher ({@code com.calvifen.RawVision.RawVision}) or the demo start screen. */
    public static ActivityController<RawBrowserActivity> start(Class<? extends Activity> launcher, File folder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        installHostApps(app);
        if (folder != null) {
            // the folder that was "last shown": the grid opens it at start
            app.getSharedPreferences(FileMozaikFragment.PREFS_MOZ, Context.MODE_PRIVATE).edit()
                    .putString("currentDir", folder.getAbsolutePath()).commit();
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(launcher).setup();
        Intent next = waitForStartedActivity(app, 10000);
        if (next == null) {
            throw new AssertionError(launcher.getSimpleName() + " started no activity");
        }
        if (!RawBrowserActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the start screen opened " + next.getComponent());
        }
        ActivityController<RawBrowserActivity> browser = Robolectric.buildActivity(RawBrowserActivity.class, next).setup();
        screen.pause().stop().destroy();
        idle();
        return browser;
    }

    /** The host's part: a viewer of images and a sender of images installed on the device. */
    static void installHostApps(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("file");
        try {
            view.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addActivityIfNotPresent(VIEWER);
        pm.addIntentFilterForActivity(VIEWER, view);
        pm.addActivityIfNotPresent(SENDER);
        pm.addIntentFilterForActivity(SENDER, send);
    }

    /** Waits (in real time, as the start screen's own thread sleeps) for the next activity started. */
    public static Intent waitForStartedActivity(Application app, long timeoutMs) {
        long end = SystemClock.uptimeMillis() + timeoutMs;
        long wallEnd = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < wallEnd) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /** Runs what is posted on the main looper, including delayed messages up to now plus a little. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
