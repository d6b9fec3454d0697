package com.calvifen.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.calvifen.standin.mtp.ShadowMtpDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;

/**
 * Plugs the stand-in camera (stubs/com/calvifen/standin/mtp/ShadowMtpDevice: a folder served as the
 * camera's storage) into the host the way Android does: a still-image UsbDevice in UsbManager's
 * device list with the app's permission, then USB_DEVICE_ATTACHED to the activity whose manifest
 * intent filter and device filter (meta-data) accept it; unplugging takes it out of the list and
 * broadcasts USB_DEVICE_DETACHED.
 */
public final class UsbCamera {

    private static int nextAddress = 2;

    private UsbCamera() {
    }

    /** A camera (USB class 6/1/1, still image capture) whose storage is {@code folder}. */
    public static UsbDevice plugIn(File folder, String manufacturer, String model) {
        String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        final String serial = "SN" + nextAddress;
        UsbDevice device = new UsbDevice.Builder(name, 0x04b0, 0x0429, 6, 1, 1, manufacturer, model, "1.00",
                new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        ShadowMtpDevice.plugIn(name, folder);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * What Android does on plugging in: USB_DEVICE_ATTACHED to the app's activity whose intent
     * filter takes it and whose device filter matches the device; a singleTop activity on top (the
     * browser) gets it as a new intent, between a pause and a resume.
     */
    public static <T extends android.app.Activity> void attach(ActivityController<T> running, UsbDevice device) {
        Intent intent = attachedIntent(device);
        if (!intent.getComponent().getClassName().equals(running.get().getClass().getName())) {
            throw new AssertionError("the camera goes to " + intent.getComponent());
        }
        running.pause().newIntent(intent).resume();
        AppStart.idle();
    }

    /** The intent Android starts for the device, resolved from the manifest. */
    public static Intent attachedIntent(UsbDevice device) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intent.setPackage(app.getPackageName());
        for (ResolveInfo ri : pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
            if (matchesDeviceFilter(pm, ri, device)) {
                intent.setPackage(null);
                intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                intent.putExtra(UsbManager.EXTRA_DEVICE, device);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            }
        }
        throw new AssertionError("no activity of the app takes " + device.getDeviceName());
    }

    /** Unplugs the camera: out of UsbManager's list, then the USB_DEVICE_DETACHED broadcast. */
    public static void unplug(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        ShadowMtpDevice.unplug(device.getDeviceName());
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(detached);
        AppStart.idle();
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The &lt;usb-device&gt; entries of the activity's device filter (absent attribute: any value). */
    private static boolean matchesDeviceFilter(PackageManager pm, ResolveInfo ri, UsbDevice device) {
        try (XmlResourceParser xml = ri.activityInfo.loadXmlMetaData(pm, UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            if (xml == null) {
                return false;
            }
            for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && "usb-device".equals(xml.getName())
                        && matches(xml, "vendor-id", device.getVendorId())
                        && matches(xml, "product-id", device.getProductId())
                        && matches(xml, "class", device.getDeviceClass())
                        && matches(xml, "subclass", device.getDeviceSubclass())
                        && matches(xml, "protocol", device.getDeviceProtocol())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean matches(XmlResourceParser xml, String attribute, int value) {
        int wanted = xml.getAttributeIntValue(null, attribute, -1);
        return wanted == -1 || wanted == value;
    }
}
