/*
 * Stand-in for a USB camera (a PTP/MTP still-image device): a Robolectric shadow of
 * android.mtp.MtpDevice, whose real code is all native. A folder of this machine, plugged in under
 * the UsbDevice's name with plugIn(), is the camera's one storage: its files and sub-folders are the
 * camera's objects, with handles given as they are first seen. Registered in robolectric.properties.
 */
package com.calvifen.standin.mtp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MtpDevice.class)
public class ShadowMtpDevice {

	/** The camera's one storage (physical storage 1, logical storage 1). */
	public static final int STORAGE_ID = 0x00010001;
	/** GetObjectHandles' parent for the objects at the root of a storage (0 asks for all of them). */
	private static final int ROOT = 0xFFFFFFFF;

	/** Cameras plugged in, by UsbDevice name. */
	private static final Map<String, Camera> cameras = new ConcurrentHashMap<String, Camera>();

	@RealObject
	private MtpDevice realDevice;
	private volatile Camera camera;
	private UsbDeviceConnection connection;

	/** One plugged-in camera: its folder and the handles of the objects seen so far. */
	static final class Camera {
		final File root;
		final Map<Integer, File> files = new HashMap<Integer, File>();
		final Map<File, Integer> handles = new HashMap<File, Integer>();
		int nextHandle = 1;

		Camera(File root) {
			this.root = root;
		}

		synchronized int handleOf(File f) {
			Integer h = handles.get(f);
			if (h == null) {
				h = nextHandle++;
				handles.put(f, h);
				files.put(h, f);
			}
			return h;
		}

		synchronized File fileOf(int handle) {
			File f = files.get(handle);
			return f != null && f.exists() ? f : null;
		}

		synchronized void forget(int handle) {
			handles.remove(files.remove(handle));
		}
	}

	/** Plugs in a camera whose storage is the given folder. */
	public static void plugIn(String deviceName, File folder) {
		cameras.put(deviceName, new Camera(folder));
	}

	/** Unplugs it: a device still open on it answers nothing any more, as a real one would. */
	public static void unplug(String deviceName) {
		cameras.remove(deviceName);
	}

	private UsbDevice usbDevice() {
		return ReflectionHelpers.getField(realDevice, "mDevice");
	}

	/** The camera while the session is open and the camera still plugged in, else null. */
	private Camera live() {
		Camera c = camera;
		return c != null && cameras.get(usbDevice().getDeviceName()) == c ? c : null;
	}

	@Implementation
	protected boolean open(UsbDeviceConnection connection) {
		Camera c = connection == null ? null : cameras.get(usbDevice().getDeviceName());
		if (c == null) {
			if (connection != null) {
				connection.close();
			}
			return false;
		}
		this.camera = c;
		this.connection = connection;
		return true;
	}

	@Implementation
	protected void close() {
		if (camera != null) {
			connection.close();
			camera = null;
			connection = null;
		}
	}

	@Implementation
	protected MtpDeviceInfo getDeviceInfo() {
		if (live() == null) {
			return null;
		}
		UsbDevice d = usbDevice();
		MtpDeviceInfo info = ReflectionHelpers.callConstructor(MtpDeviceInfo.class);
		ReflectionHelpers.setField(info, "mManufacturer", d.getManufacturerName());
		ReflectionHelpers.setField(info, "mModel", d.getProductName());
		ReflectionHelpers.setField(info, "mVersion", d.getVersion());
		ReflectionHelpers.setField(info, "mOperationsSupported", new int[] {
				MtpConstants.OPERATION_GET_DEVICE_INFO, MtpConstants.OPERATION_OPEN_SESSION,
				MtpConstants.OPERATION_CLOSE_SESSION, MtpConstants.OPERATION_GET_STORAGE_I_DS,
				MtpConstants.OPERATION_GET_OBJECT_HANDLES, MtpConstants.OPERATION_GET_OBJECT_INFO,
				MtpConstants.OPERATION_GET_OBJECT, MtpConstants.OPERATION_DELETE_OBJECT });
		ReflectionHelpers.setField(info, "mEventsSupported", new int[0]);
		ReflectionHelpers.setField(info, "mDevicePropertySupported", new int[0]);
		return info;
	}

	@Implementation
	protected int[] getStorageIds() {
		return live() == null ? null : new int[] { STORAGE_ID };
	}

	/**
	 * As the MTP GetObjectHandles: parent 0 gives every object of the storage, 0xFFFFFFFF those at
	 * its root, a folder's handle its direct children; a format code other than 0 keeps that format.
	 */
	@Implementation
	protected int[] getObjectHandles(int storageId, int format, int objectHandle) {
		Camera c = live();
		if (c == null || storageId != STORAGE_ID) {
			return null;
		}
		List<File> found = new ArrayList<File>();
		if (objectHandle == 0) {
			walk(c.root, true, found);
		} else {
			File dir = objectHandle == ROOT ? c.root : c.fileOf(objectHandle);
			if (dir == null || !dir.isDirectory()) {
				return null;
			}
			walk(dir, false, found);
		}
		int[] result = new int[found.size()];
		int n = 0;
		for (File f : found) {
			if (format == 0 || format == formatOf(f)) {
				result[n++] = c.handleOf(f);
			}
		}
		return Arrays.copyOf(result, n);
	}

	private static void walk(File dir, boolean deep, List<File> found) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File f : children) {
			found.add(f);
			if (deep && f.isDirectory()) {
				walk(f, true, found);
			}
		}
	}

	@Implementation
	protected MtpObjectInfo getObjectInfo(int objectHandle) {
		Camera c = live();
		File f = c == null ? null : c.fileOf(objectHandle);
		if (f == null) {
			return null;
		}
		File parent = f.getParentFile();
		return new MtpObjectInfo.Builder()
				.setObjectHandle(objectHandle)
				.setStorageId(STORAGE_ID)
				.setName(f.getName())
				.setParent(parent.equals(c.root) ? 0 : c.handleOf(parent))
				.setFormat(formatOf(f))
				.setAssociationType(f.isDirectory() ? MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER : 0)
				.setProtectionStatus(f.canWrite() ? MtpConstants.PROTECTION_STATUS_NONE
						: MtpConstants.PROTECTION_STATUS_READ_ONLY)
				.setCompressedSize(f.isDirectory() ? 0 : f.length())
				.setDateCreated(f.lastModified())
				.setDateModified(f.lastModified())
				.build();
	}

	/** Copies the object's data to a file of this device. */
	@Implementation
	protected boolean importFile(int objectHandle, String destPath) {
		Camera c = live();
		File f = c == null ? null : c.fileOf(objectHandle);
		if (f == null || !f.isFile()) {
			return false;
		}
		try {
			Files.copy(f.toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected boolean deleteObject(int objectHandle) {
		Camera c = live();
		File f = c == null ? null : c.fileOf(objectHandle);
		if (f == null || !f.canWrite() || !f.delete()) {
			return false;
		}
		c.forget(objectHandle);
		return true;
	}

	private static int formatOf(File f) {
		if (f.isDirectory()) {
			return MtpConstants.FORMAT_ASSOCIATION;
		}
		String name = f.getName().toUpperCase(Locale.US);
		if (name.endsWith(".JPG") || name.endsWith(".JPEG")) {
			return MtpConstants.FORMAT_EXIF_JPEG;
		} else if (name.endsWith(".PNG")) {
			return MtpConstants.FORMAT_PNG;
		} else if (name.endsWith(".DNG")) {
			return MtpConstants.FORMAT_DNG;
		}
		return MtpConstants.FORMAT_UNDEFINED;
	}
}
