/*
 * Wraps an MTP camera or phone connected over USB so the app can list its image files, fetch
 * thumbnails, import files and delete them. Two executors split the work: the single-thread
 * mtpExecutor runs every step that opens, lists, imports or deletes on the device, in submission
 * order. The four-thread ReqExecutor takes incoming requests, checks the on-disk USB cache and
 * forwards device work to mtpExecutor. Listed files carry a filepath of the form
 * "usb.<handle>.<name>", which later requests parse to get the object handle back, and
 * openUsbDevice must have set mtpDevice before any of them run. Results come back through
 * MTPManagerListener callbacks on executor threads, and shutdown stops everything and drops the
 * singleton.
 */
package com.calvifen.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The android.mtp and USB host classes used here need API level 12.
 */
@TargetApi(12)
public class MTPManager{

    private Context mContext;
    private UsbDevice usbDevice = null;
    private MtpDevice mtpDevice = null;
    private UsbDeviceConnection usbDeviceConnection;
    /**
     * Placeholder thumbnail for .MOV files; it is decoded again each time an instance is built.
     */
    public static Bitmap BMP_FILE_ICON_MOV;

    private String deviceName;
    /**
     * Static lock held around getObjectInfo, importFile and deleteObject in the request paths and
     * around close in releaseUsbConnection, so closing the device waits for a transfer that holds
     * it.
     */
    public static final Object mDeviceLock = new Object();

    /**
     * One thread, so device operations run one at a time in the order they were queued;
     * clearRequests may rebuild it with another thread count.
     */
    ExecutorService mtpExecutor = Executors.newFixedThreadPool(1);
    /**
     * Up to four requests are handled at once here; most only check the cache or decode files and
     * hand device access on to mtpExecutor.
     */
    ExecutorService ReqExecutor = Executors.newFixedThreadPool(4); // to process requests

    private ArrayList<GridPhoto> photos;
    private static MTPManager manager;

    /**
     * Set only by shutdown and never reset on this instance; shutdown also drops the singleton, so
     * a later getInstance starts with a false flag.
     */
    private volatile boolean mIsCancelled = false;

    // interface for communication with main activity
    public interface MTPManagerListener {

        // when a new file is found on device
        public void onUsbFileAddedToList(GridPhoto file);

        // when device is listed completely
        public void onUsbListingFinished();

        // when file data is retrieved
        public void onUsbFileDataReceived(File file);

        // when file thumbnail is retrieved
        public void onUsbImageRetrieved(GridPhoto photo);

        public void onUsbFileDataReceptionError(GridPhoto photo);

        public void onUsbDeviceOpened(String deviceName);

        public void onError(String error);

        public void onUsbFileDeleted(GridPhoto photo);

    }

    /**
     * The context is used only when the instance is first created, including the first call after
     * shutdown has cleared it.
     */
    public static MTPManager getInstance(Context context){

        if (manager == null) {manager = new MTPManager(context);}
        return manager;

    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity.
     */
    private MTPManager(Context context){

        mContext = context.getApplicationContext();
        BMP_FILE_ICON_MOV = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.iconmov);

    }

    /**
     * Works in two hops: a ReqExecutor task checks whether this device is already open and, if so,
     * reports the stored name at once; otherwise a mtpExecutor task closes any previous
     * connection, opens the new one and reports "manufacturer model" or a localized error through
     * onError.
     */
    public void openUsbDevice(final UsbDevice device, final MTPManagerListener listener){

        ReqExecutor.execute(new Runnable(){
            @Override
            public void run(){
                // Compares object references, so a different UsbDevice instance for the same
                // hardware goes through a full reopen.
                if (mtpDevice != null && device == usbDevice){ // if device is already opened
                    if (listener != null) listener.onUsbDeviceOpened(deviceName);
                    return;
                }
                usbDevice = device;
                mtpExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                        // the connection already open, if any, is closed before it is replaced
                        releaseUsbConnection();
                        // Set again because releaseUsbConnection clears usbDevice whenever a
                        // connection was open.
                        usbDevice = device;
                        usbDeviceConnection = manager.openDevice(usbDevice);
                        try {
                            // Any exception from constructing the MtpDevice, opening it or reading
                            // its device info ends in the catch below.
                            mtpDevice = new MtpDevice(usbDevice);
                            mtpDevice.open(usbDeviceConnection);
                            deviceName = mtpDevice.getDeviceInfo().getManufacturer() + " " + mtpDevice.getDeviceInfo().getModel();
                            if (listener != null) {
                                listener.onUsbDeviceOpened(deviceName);
                            }
                        } catch (Exception e){
                            mtpDevice = null; // not open, so a new try opens it again
                            if (listener != null) listener.onError(mContext.getString(R.string.err_mtp_opening));
                        }
                    }
                });
            }
        });
    }

    /**
     * Queued on mtpExecutor, so it runs after any open request that was queued before it; each
     * storage is walked from the top, and onUsbListingFinished fires only after every storage has
     * been scanned.
     */
    public void listUsbImages(final MTPManagerListener listener, final RawVisionFilter filter){
        mtpExecutor.execute(new Runnable(){
            File tempF = null;
            @Override
            public void run(){

                // Needs openUsbDevice to have set mtpDevice first.
                int[] storageIds = mtpDevice.getStorageIds();
                // With no storage IDs the task ends without calling onUsbListingFinished.
                if (storageIds == null) {
                    return;
                }

                // create temp dir if needed
                tempF = new File (mContext.getCacheDir() + "/temp/");
                if (!tempF.exists()) tempF.mkdirs();
                for (int storageId : storageIds) {
                    scanObjectsInStorage(mtpDevice, storageId, 0, 0, listener, filter);
                    // A cancelled scan also ends without onUsbListingFinished.
                    if (isCancelled()){
                        return;
                    }
                }

                if (listener != null) {
                    listener.onUsbListingFinished();
                }
            }
        });
    }

    /**
     * Picks one of four paths: a .MOV gets the placeholder icon; an image already in ImageCache is
     * reported at once; an image whose file is in the USB cache dir is decoded from that file;
     * anything else is imported from the device first on mtpExecutor, then decoded, cached and
     * reported.
     */
    public void getImage(final GridPhoto photo, final CacheSize size, final MTPManagerListener listener){

        // After shutdown the request is answered at once with null, so the caller is not left
        // waiting; the listener is called here without a null check.
        if (ReqExecutor.isShutdown()){ // need to cancel any future requests
            listener.onUsbImageRetrieved(null);
            return;
        }

        ReqExecutor.execute(new Runnable(){
            @Override
            public void run() {

                // Upper-casing with Locale.US makes the suffix check case-insensitive, so
                // "clip.mov" takes the movie path.
                if (photo.filename.toUpperCase(Locale.US).endsWith(".MOV")){ // movie
                    ImageCache.cache.putImageAndSave(photo.filepath, BMP_FILE_ICON_MOV, size);
                    if (listener != null) listener.onUsbImageRetrieved(photo);
                } else if (ImageCache.cache.getImageOrLoad(photo.filepath, size) == null){ // if not in cache

                    // Path of the local copy that a previous device import would have written for
                    // this key.
                    final File mtpFile = new File(ImageCache.cache
                            .getUSBKeyFromKey(photo.filepath));
                    if (!mtpFile.exists()){

                        // When mtpExecutor is shut down the request is dropped and no callback
                        // follows.
                        if (!mtpExecutor.isShutdown()) { // add a request only if handler is running
                            mtpExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // For "usb.42.IMG_0001.NEF", splitting on dots gives ["usb",
                                    // "42", "IMG_0001", "NEF"] and index 1 is 42; dots inside the
                                    // file name do not matter because the handle is always the
                                    // second field.
                                    final int objectHandle = Integer.parseInt(photo.filepath.split("\\.")[1]);

                                    synchronized (mDeviceLock) {

                                        MtpObjectInfo objectInfo = mtpDevice.getObjectInfo(objectHandle);
                                        // A cancelled or vanished object ends the task with no
                                        // callback, and so does a failed importFile below.
                                        if (isCancelled()) {
                                            return;
                                        }
                                        if (objectInfo == null) {
                                            return;
                                        }
                                        if (mtpDevice.importFile(objectHandle, mtpFile.getPath())) {

                                            try {

                                                // ImageCache.getIntFromCacheSize turns the requested
                                                // CacheSize into the int argument that
                                                // ImageTools.getImage takes.
                                                Bitmap bmp = ImageTools.getImage(mtpFile, ImageCache.getIntFromCacheSize(size), null);
                                                ImageCache.cache.putImageAndSave(photo.filepath, bmp, size);

                                            } catch (OutOfMemoryError e) {
                                                // not enough memory to create the bitmap
                                            }

                                            // Called even when decoding ran out of memory, so the
                                            // caller always hears back after a successful import.
                                            if (listener != null) {
                                                listener.onUsbImageRetrieved(photo);
                                            }
                                            // delete the file from USB cache dir, unless user asked otherwise
                                            if (!mContext.getSharedPreferences("RVPREFS", Context.MODE_PRIVATE).getBoolean("usb_usbcache", true)) {
                                                // When "usb_usbcache" is unset it reads as true and
                                                // the copy is kept, so a later request for this
                                                // photo takes the cache-file branch and does not
                                                // touch the device.
                                                new File(mtpFile.getPath()).delete();
                                            }

                                        }

                                    }
                                }
                            });
                        }

                    } else {
                        // The file is already local, so it is decoded here on ReqExecutor without
                        // using the device or its lock.
                        try {
                            Bitmap bmp = ImageTools.getImage(mtpFile, ImageCache.getIntFromCacheSize(size), null);
                            if (bmp != null) {
                                ImageCache.cache.putImageAndSave(photo.filepath, bmp, size);
                            }
                        } catch (OutOfMemoryError e) {
                            // not enough memory to create the bitmap
                        }

                        if (listener != null) {
                            listener.onUsbImageRetrieved(photo);
                        }
                    }

                } else {
                    // Found in ImageCache, either already in memory or loaded by getImageOrLoad.
                    if (listener != null){
                        listener.onUsbImageRetrieved(photo);
                    }
                }
            }
        });
    }

    /**
     * Writes destFolder/filename, copying from the USB cache dir when an earlier thumbnail request
     * left the file there, otherwise importing straight from the device into the destination.
     */
    public void importImageToFolder(final GridPhoto photo, final String destFolder, final MTPManagerListener listener){
        ReqExecutor.execute(new Runnable(){

            @Override
            public void run() {

                final File dest = new File(destFolder + "/" + photo.filename);

                try {
                    // Rejects names that resolve outside destFolder: with destFolder
                    // "/sdcard/Pictures" and filename "../x.NEF" the canonical target is
                    // "/sdcard/x.NEF", which fails the prefix test and is reported as a reception
                    // error.
                    if (!isInsideFolder(new File(destFolder + "/"), dest)) {
                        if (listener != null) {listener.onUsbFileDataReceptionError(photo);}
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {listener.onUsbFileDataReceptionError(photo);}
                    return;
                }

                // if the selected photo is in the app cache dir (already imported), simply copy the file
                File photoInCache = new File(ImageCache.cache.getUSBKeyFromKey(photo.filepath));
                if (photoInCache.exists()){

                    try {
                        // Replaces any existing file at dest.
                        copy(photoInCache, dest);
                        if (listener != null) {listener.onUsbFileDataReceived(dest);}
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (listener != null) {listener.onUsbFileDataReceptionError(photo);}
                    }

                } else {

                    // not in cache, import from USB device
                    mtpExecutor.execute(new Runnable() {
                        @Override
                        public void run() {

                            final int objectHandle = Integer.parseInt(photo.filepath.split("\\.")[1]);

                            // lock the USB while reading device, another thread might be waiting
                            synchronized (mDeviceLock) {

                                MtpObjectInfo objectInfo = mtpDevice.getObjectInfo(objectHandle);
                                // A cancelled or vanished object ends the task without any
                                // callback.
                                if (isCancelled()) {
                                    return;
                                }
                                if (objectInfo == null) {
                                    return;
                                }
                                // The device copy goes straight to dest, so no file is left in the
                                // USB cache dir on this path.
                                if (mtpDevice.importFile(objectHandle, dest.getPath())) {
                                    if (listener != null) {
                                        listener.onUsbFileDataReceived(dest);
                                    }
                                } else {
                                    if (listener != null) {listener.onUsbFileDataReceptionError(photo);}
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on mtpExecutor; the result of deleteObject is not checked, the cache entry is removed
     * and onUsbFileDeleted is called either way, and the listener must not be null.
     */
    public void deleteUSBImage(final GridPhoto photo, final MTPManagerListener listener){

        mtpExecutor.execute(new Runnable() {
            @Override
            public void run() {

                final int objectHandle = Integer.parseInt(photo.filepath.split("\\.")[1]);
                synchronized (mDeviceLock) {
                    mtpDevice.deleteObject(objectHandle);
                }
                ImageCache.cache.removePermanently(photo.filepath);
                listener.onUsbFileDeleted(photo);
            }
        });

    }

    /**
     * Walks one storage depth first: a folder recurses with its own handle as the new parent, and
     * a file that passes the filter and is not read-only is reported through onUsbFileAddedToList
     * with a "usb.<handle>.<name>" path.
     */
    private void scanObjectsInStorage(final MtpDevice device, int storageId, int objectFormatCode,
                                      int parent, final MTPManagerListener listener, final RawVisionFilter filter) {

        int[] objectHandles = device.getObjectHandles(storageId, objectFormatCode, parent);
        // A null handle array means nothing is listed at this level.
        if (objectHandles == null) { return;}

        final RawVisionFilter fs;
        // A new RawVisionFilter has every show flag true, so with no filter every listed raw,
        // JPEG, PNG and MOV file is accepted.
        if (filter == null){
            fs = new RawVisionFilter();
        } else {
            fs = filter;
        }

        for (int objectHandle : objectHandles) {

            // Checked before each object so a shutdown stops a large scan quickly, even deep in
            // the recursion.
            if (isCancelled()) { return ;}

            MtpObjectInfo objectInfo = device.getObjectInfo(objectHandle);
            if (objectInfo == null) {
                continue;
            }
            // Keeps only the direct children of the level being scanned, so an object the device
            // returns for a wider query is not handled twice.
            if (objectInfo.getParent() != parent) {
                continue;
            }

            // Folders are always entered; the filter's showFolders flag plays no part, because
            // only file names go through accept(String).
            if (objectInfo.getAssociationType() == MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER) {
                // recurse into sub folders
                scanObjectsInStorage(device, storageId, objectFormatCode, objectHandle, listener, fs);
            } else {

                // The name is upper-cased with the default locale because accept(String) matches
                // upper-case suffixes only.
                if (!fs.accept(objectInfo.getName().toUpperCase())){continue;}
                // don't list protected files
                if (objectInfo.getProtectionStatus() == MtpConstants.PROTECTION_STATUS_READ_ONLY_DATA) {
                    continue;
                }

                // filepath = usb.objecthandle.filename so we can get the objectHandle from the path
                final String filepath = "usb." + objectHandle + "." + objectInfo.getName();
                // Checked again just before reporting, so no file is added to the list after
                // shutdown.
                if (isCancelled()){return;}
                // this is not a cacheable image so we only use it to get a thumbnail. we need the isUsb
                // parameter to set to true if we want to retrieve it from either mtp device or the cache.
                final GridPhoto gridItem = new GridPhoto(objectInfo.getName(), false);
                gridItem.isUSB = true;
                gridItem.filepath = filepath;
                if (listener != null) listener.onUsbFileAddedToList(gridItem);
            }
        }


    }

    private boolean isCancelled(){

        if (mIsCancelled){
            return true;
        }
        return false;
    }

    /**
     * Raises the cancel flag first so running scans and imports stop at their next check, then
     * interrupts both executors, closes the device (waiting for a transfer that holds mDeviceLock)
     * and clears the singleton.
     */
    public void shutdown(){

        mIsCancelled = true;
        mtpExecutor.shutdownNow();
        ReqExecutor.shutdownNow();
        releaseUsbConnection();
        this.deviceName = null;
        manager = null;

    }

    /**
     * mtpDevice always ends up null, so openUsbDevice's already-open check fails afterwards;
     * usbDevice is cleared only when a connection existed.
     */
    public void releaseUsbConnection(){
        if (mtpDevice != null){
            synchronized (mDeviceLock) {
                mtpDevice.close();
            }
        }
        if (usbDeviceConnection != null){
            usbDeviceConnection.close();
            usbDevice = null;
        }
        mtpDevice = null;
    }

    /**
     * Null before a device has been opened and after shutdown.
     */
    public String getDeviceName(){
        return this.deviceName;
    }

    public void clearRequests(){

        // Rebuilds with the same sizes the fields start with: one device thread, four request
        // threads.
        clearRequests(1, 4);

    }

    /**
     * Drops every queued request and interrupts running ones, so their callbacks may never come;
     * the device stays open and the cancel flag is left as it is.
     */
    public void clearRequests(int mtpthreads, int reqthreads){

        mtpExecutor.shutdownNow();
        ReqExecutor.shutdownNow();
        mtpExecutor = Executors.newFixedThreadPool(mtpthreads);
        ReqExecutor = Executors.newFixedThreadPool(reqthreads);

    }

    /**
     * The trailing separator stops a sibling that shares the prefix from passing: folder "/a/b"
     * becomes "/a/b/", so "/a/bc/x" is rejected while "/a/b/x" is accepted.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void copy(File from, File to) throws IOException {

        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        // Copies in 512000-byte chunks until read reports end of stream.
        byte[] buf = new byte[512000];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();

    }

}
