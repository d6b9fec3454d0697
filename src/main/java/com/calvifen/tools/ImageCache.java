/*
 * Two-level bitmap cache: an in-memory LRU map backed by JPEG files in the app's cache directory.
 * Each size gets its own folder prefix, used both in memory keys and in disk paths, so one path
 * can be cached at several sizes. getImageOrLoad reads memory, then disk, and promotes disk hits
 * into memory. The put methods write to memory, disk or both. The static helpers convert between
 * CacheSize values and pixel sizes.
 */
package com.calvifen.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.calvifen.licensing.LicenseManager;

import java.io.File;
import java.io.FileOutputStream;

public class ImageCache {
	private LruCache<String, Bitmap>  imageCache;
	public static ImageCache cache;
	/**
	 * When true, and LicenseManager allows it, getCacheDir uses external storage.
	 */
	private boolean mIsExt=false;
	private Context mContext;
	
	public void setExternalCache(boolean isExternal)
	{
		mIsExt=isExternal;
	}
	
	@SuppressLint("NewApi")
	public ImageCache(Context context)
	{
		this.mContext=context;
		// Budget is half the maximum heap, in kilobytes: a 256 MB heap gives 262144 KB / 2 =
		// 131072 KB.
		final int memClass = (int) ((Runtime.getRuntime().maxMemory())/1024)/2;
		imageCache = new LruCache<String, Bitmap>(memClass)
		{
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// The cache size will be measured in kilobytes rather than
		        // number of items.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
		            return value.getByteCount() / 1024;
		        } else {
		            // Width times height over 256 equals kilobytes at four bytes per pixel:
		            // 1024x768 gives 3072 KB.
		            return (value.getWidth() * value.getHeight()) / 256;
		        }
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
					Bitmap newValue) {
				
			}
			
		};
	}

	/**
	 * Disk reads and writes go here, so toggling the flag or license switches the directory seen.
	 * Files already written stay where they were.
	 */
	public File getCacheDir()
	{
		if(mIsExt && LicenseManager.hasTheRight())
		{
			return mContext.getExternalCacheDir();
		}
		else
		{
			return  mContext.getCacheDir();
		}
	}
	
	public Bitmap getImage(String path,CacheSize csize)
	{
		// MINI shares SMALL's entries, so both sizes hit the same key.
		if(csize==CacheSize.MINI) csize=CacheSize.SMALL;
		Bitmap bitmap = imageCache.get(getCachenameBySize(csize)+path);
		return bitmap;
	}

	synchronized public File getFileFromCache(String fname, CacheSize size)
	{
		File cacheDir = getCacheDir();
		String dstFileName=fname;
		// Slashes become dots to make one flat file name: "/sdcard/a.jpg" becomes ".sdcard.a.jpg",
		// then ".jpg" is appended.
		dstFileName=dstFileName.replaceAll("/", ".");
		File file = new File(cacheDir.getPath()+"/"+getCachenameBySize(size)+dstFileName+".jpg");
		if(file.exists())
		{
			return file;
		}
		return null;
	}
	
	synchronized public Bitmap getImageFromDisk(String fname, CacheSize cachesize)
	{
		File cacheDir = getCacheDir();
		String dstFileName=fname;
		dstFileName=dstFileName.replaceAll("/", ".");
		Bitmap bmp =null;
		try {
			// decodeFile returns null for a missing or undecodable file. The Error catch also
			// turns decoding errors such as running out of memory into a null result.
			bmp = BitmapFactory.decodeFile(cacheDir.getPath()+"/"+getCachenameBySize(cachesize)+dstFileName+".jpg");
		} catch (Error e) {
			Log.d("app", "cache getImageFromDisk failed to decode file: "+dstFileName);
			e.printStackTrace();
		}catch (Exception e) {
			
		}
		return bmp;
	}
	
	/**
	 * Sizes not listed here, such as MINI passed unnormalized, map to "/" and so land in the cache
	 * root. KSMALL, KMEDIUM and KLARGE share folders with SMALL, MEDIUM and LARGE.
	 */
	String getCachenameBySize(CacheSize csize)
	{
		String cname="/";
		switch (csize) {
		case RAW:
			cname="raw/";
			break;
		case LARGE:
			cname="large/";
			break;
		case BIG:
			cname="big/";
			break;
		case SMALL:
			cname="small/";
			break;
		case MEDIUM:
			cname="medium/";
			break;
			
		case KSMALL:
			cname="small/";
			break;
		case KTINY:
			cname="tiny/";
			break;
		case KMEDIUM:
			cname="medium/";
			break;
		case KLARGE:
			cname="large/";
			break;
		case KXLARGE:
			cname="xlarge/";
			break;
		case KHUGE:
			cname="huge/";
			break;
		case KMEDIUM_LARGE:
			cname="medium_large/";
			break;

		default:
			break;
		}
		
		return cname;
	}
	
	/**
	 * Test if an image exists in memory cache or disk
	 * @param path the path to test
	 * @return the Bitmap
	 */
	public Bitmap getImageOrLoad(String path, CacheSize csize)
	{
		if(path==null) return null;
		if(csize==CacheSize.MINI) csize=CacheSize.SMALL;
		Bitmap btmp = getImage(path,csize);
		// A disk hit is put back into memory so the next lookup skips decoding.
		if(btmp==null) {
			btmp = getImageFromDisk(path,csize);
			if(btmp!=null) {
				putImage(path, btmp,csize);
			}
		}
		
		return btmp;
	}
	
	public void putImage(String key, Bitmap bitmap, CacheSize csize)
	{
		if(csize==CacheSize.MINI) csize=CacheSize.SMALL;
		
		imageCache.put(getCachenameBySize(csize)+key, bitmap);
	}
	
	/**
	 * put image in cache and store it on the disk
	 * @param key
	 * @param bitmap
	 * @param csize
	 */
	public void putImageAndSave(String key, Bitmap bitmap, CacheSize csize)
	{
		if(key==null||bitmap==null) return; 
		if(csize==CacheSize.MINI) csize=CacheSize.SMALL;
		// The disk write comes first and swallows its own errors, so the memory entry is stored
		// even if saving failed.
		putImageToDisk(key, bitmap, csize);
		imageCache.put(getCachenameBySize(csize)+key, bitmap);
	}

	synchronized public void putImageToDisk(String key, Bitmap bitmap, CacheSize csize)
	{
		File cacheDir = getCacheDir();
		String dstFileName=key;
		dstFileName=dstFileName.replaceAll("/", ".");
		
		try{
			String imgfolder = cacheDir.getPath()+"/"+getCachenameBySize(csize);
			File testFolder = new File(imgfolder);
			if(!testFolder.exists()) testFolder.mkdirs();
			FileOutputStream fos = new FileOutputStream(new File(imgfolder+dstFileName+".jpg"));
			// Quality 100 re-encodes as JPEG whatever format the bitmap came from.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		}
		catch (Exception ev) {
			ev.printStackTrace();
		}
		
	}
	
	public Bitmap putImageDataAndSave(String key, byte[] imgData, CacheSize csize)
	{
		if(csize==CacheSize.MINI) csize=CacheSize.SMALL;
		Bitmap bmp = BitmapFactory.decodeByteArray(imgData,0, imgData.length);
		// If the bytes don't decode, nothing goes into memory, but they are still written to disk
		// and null is returned.
		if(bmp!=null) imageCache.put(getCachenameBySize(csize)+key, bmp);
		
		putImageDataToDisk(key, imgData, csize);
		return bmp;
	}

	public void putImageDataToDisk(String key, byte[] imgData, CacheSize csize)
	{
		File cacheDir = getCacheDir();
		String dstFileName=key;
		dstFileName=dstFileName.replaceAll("/", ".");
		
		try{
			String imgfolder = cacheDir.getPath()+"/"+getCachenameBySize(csize);
			File testFolder = new File(imgfolder);
			if(!testFolder.exists()) testFolder.mkdirs();
			FileOutputStream fos = new FileOutputStream(new File(imgfolder+dstFileName+".jpg"));
			// The bytes are written unchanged, whatever their format, under the ".jpg" name.
			fos.write(imgData);
			fos.close();
		}
		catch (Exception ev) {
			ev.printStackTrace();
		}
		
	}

	
	/**
	 * Drops the path's entries of every size, in memory and on disk, under the same size-folder
	 * keys that putImage and putImageToDisk use. True if a file was deleted.
	 */
	synchronized public boolean removePermanently(String path)
	{
		File cacheDir = getCacheDir();
		String dstFileName=path;
		dstFileName=dstFileName.replaceAll("/", ".");
		boolean deleted = false;
		// Every enum value is tried, so shared folders and the "/" default are cleared too.
		for (CacheSize size : CacheSize.values()) {
			imageCache.remove(getCachenameBySize(size)+path);
			File file = new File(cacheDir.getPath()+"/"+getCachenameBySize(size)+dstFileName+".jpg");
			deleted |= file.delete();
		}
		return deleted;
	}
	
	public void cleanUp()
	{
		imageCache.evictAll();
	}
	
	/**
	 * Unlike getCacheDir, this ignores the external flag and checks only the license. It adds no
	 * size folder or ".jpg".
	 */
	public String getUSBKeyFromKey(String key)
	{
		File cacheDir=null;
		if(LicenseManager.hasTheRight())
			cacheDir = mContext.getExternalCacheDir();
		else 
			cacheDir = mContext.getCacheDir();
		
		String dstFileName=key;
		dstFileName=dstFileName.replaceAll("/", ".");
		return cacheDir.getPath()+"/"+dstFileName;
	}
	
	public static int getIntFromCacheSize(CacheSize size)
	{
		// sizes are picked by the position of the value in the CacheSize enum
		switch (size.ordinal()) {
		case 2:
			return 480;
		case 3:
			return 800;
		case 4:
			return -10;
		case 5:
			return 2048;
		case 6:
			return 1280;
		case 7:
			return 0;
		default:
			break;
		}
		return 160;
	}
	
	public static CacheSize getCacheSizeFromInt(int size)
	{
		switch (size) {
		case -1:
			return CacheSize.RAW;
		case 160:
			return CacheSize.SMALL;
		case 80:
			return CacheSize.MINI;
		case 480:
			return CacheSize.MEDIUM;
			
		case 800:
			return CacheSize.BIG;
		case 1280:
			return CacheSize.CAST;
		case 2048:
			return CacheSize.LARGE;
		case 0:
			return CacheSize.NOTHUMB;

			
		default:
			break;
		}
		// Unknown sizes fall back to SMALL, as do 160 and sizes with no case.
		return CacheSize.SMALL;
	}
}
