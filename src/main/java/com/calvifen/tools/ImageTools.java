/*
 * Turns image files into Android bitmaps or raw preview bytes, choosing a strategy from the
 * upper-cased file extension and reading embedded previews through the metadata-extractor library.
 * getImage(String) forwards to getImage(File), which decodes a downsampled preview, hands the
 * parsed metadata to an optional MetadataReceiver, then rotates, mirrors and scales the bitmap
 * through one Matrix; getBiggestImage retries getImage with falling sizes. getImageData repeats
 * the same extension dispatch but returns the undecoded preview bytes. The makeExifDialog pair
 * lists the readable metadata tags in a dialog. The static jpeg_autorotate flag is the only
 * mutable shared state, read only by the JPG/PNG path of getImage.
 */
package com.calvifen.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.OlympusCameraSettingsDirectory;
import com.drew.metadata.exif.StartPanasonicExifsDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

public class ImageTools {
	/**
	 * Nonzero targets at or below this value send NEF files to the IFD0 thumbnail bitmap and CR2
	 * files to the thumbnail-directory branch, instead of the branches used for bigger or
	 * unlimited targets; 0 means unlimited, not small.
	 */
	public static final int THUMBNAIL_MAXSIZE=160;
	private static final int PREVIEW_MAXSIZE=10000;
	public static final String FILE_EXT_DNG=".DNG";
	public static final String FILE_EXT_CR2=".CR2"; //canon
	public static final String FILE_EXT_NEF=".NEF"; //nikon
	public static final String FILE_EXT_PEF=".PEF"; //pentax
	public static final String FILE_EXT_X3F=".X3F"; //sigma
	public static final String FILE_EXT_ARW=".ARW"; //sony
	public static final String FILE_EXT_SRW=".SRW"; //samsung
	public static final String FILE_EXT_ORF=".ORF"; //olympus
	public static final String FILE_EXT_RW2=".RW2"; //panasonic
	public static final String FILE_EXT_CRW=".CRW"; //canon
	public static final String FILE_EXT_RAF=".RAF"; //fuji
	public static final String FILE_EXT_3FR=".3FR"; //hasselblad
	
	public static final String FILE_EXT_JPG=".JPG";
	public static final String FILE_EXT_JPEG=".JPEG";
	public static final String FILE_EXT_PNG=".PNG";
	
	public static final String FILE_EXT_MOV=".MOV";
	
	/**
	 * Only the JPG/JPEG/PNG branch of getImage reads this; when false those files keep normal
	 * orientation, while raw previews are still rotated from their tag. Being public and static, a
	 * change affects every later call in the process.
	 */
	public static boolean jpeg_autorotate=true;
	
	/**
	 * getImage calls setMetadata before rotating or scaling and may pass null, since MOV files and
	 * JPG/PNG files whose metadata read failed have no Metadata.
	 */
	public interface MetadataReceiver {
		public void setMetadata(Metadata m);
	}
	
	//get image from path, scaled down to maxTestedSize
	public static Bitmap getImage(String imagePath, int maxTestedSize, MetadataReceiver m) {
		return getImage(new File(imagePath), maxTestedSize, m);
	}
	//get image from file, trying decreasing sizes up to maxTestedSize until one can be decoded

	public static Bitmap getBiggestImage(File file, int maxTestedSize, MetadataReceiver m) {
		int[] tests={0,4000,3500,3000,2400,2047,1600,1100,600,480,120,64}; //0 is the max size possible 
		Bitmap ret=null;
		int c=0; //test counter
		while (ret==null && c<tests.length) {
			if (maxTestedSize==0 || (tests[c]<=maxTestedSize && c!=0)) //with a limit, the unlimited size and sizes above the limit are skipped
				try {
					ret=ImageTools.getImage(file, tests[c], m);
				} catch (OutOfMemoryError e) {
					// Asks for a collection before the next, smaller attempt so memory from the
					// failed decode can be reclaimed.
					System.gc();
				}
			c++;
		}
		return ret;	
	}
	
	/**
	 * Returns a raw file's embedded preview bytes without decoding them; JPG, PNG, MOV and unknown
	 * extensions fall through to null. targetSize only matters for CR2. Any exception, including
	 * the NullPointerException from a missing expected directory, and any OutOfMemoryError become
	 * null.
	 */
	public static byte[] getImageData(File file, int targetSize, MetadataReceiver m) {
		try {
		String fname=file.getName().toUpperCase();
		// Branch order matters: a CR2 with a nonzero target of 160 or less fails this test and is
		// handled by the thumbnail-directory branch below, so targetSize 120 goes there while 0 or
		// 1600 reads IFD0 here.
		if ((fname.endsWith(FILE_EXT_CR2) && (targetSize>ImageTools.THUMBNAIL_MAXSIZE||targetSize==0))||fname.endsWith(FILE_EXT_X3F) || fname.endsWith(FILE_EXT_ARW) || fname.endsWith(FILE_EXT_CRW)) {
			Metadata mm=ImageMetadataReader.readMetadata(file, true);
			ExifIFD0Directory edir=mm.getDirectory(ExifIFD0Directory.class);
			byte[] thumbnailBuffer = edir.getThumbnailData();
			return thumbnailBuffer;
		} else if ((fname.endsWith(FILE_EXT_DNG)||fname.endsWith(FILE_EXT_CRW))) {
			Metadata mm=ImageMetadataReader.readMetadata(file, true);
			ExifIFD0Directory edir=mm.getDirectory(ExifIFD0Directory.class);
			byte[] thumbnailBuffer;
			// DNGs whose IFD0 make starts with "Leica Camera" keep their preview in IFD0; other
			// DNGs are read from the Exif SubIFD.
			if (fname.endsWith(FILE_EXT_DNG) && edir.getString(ExifIFD0Directory.TAG_MAKE).startsWith("Leica Camera")) {
				thumbnailBuffer = edir.getThumbnailData();
			} else {
				ExifSubIFDDirectory dir = mm.getDirectory(ExifSubIFDDirectory.class);
				thumbnailBuffer = dir.getThumbnailData();
			}
			return thumbnailBuffer;
		} else if (file.getName().toUpperCase().endsWith(FILE_EXT_NEF)||file.getName().toUpperCase().endsWith(FILE_EXT_CR2)
				||file.getName().toUpperCase().endsWith(FILE_EXT_PEF)||file.getName().toUpperCase().endsWith(FILE_EXT_RAF)
				|| file.getName().toUpperCase().endsWith(FILE_EXT_RW2)||file.getName().toUpperCase().endsWith(FILE_EXT_3FR)) {
			// Falls back from the thumbnail directory to IFD0, then for RW2 to the Panasonic
			// directory, stopping at the first non-null buffer.
			Metadata mm = ImageMetadataReader.readMetadata(file, true);			
			ExifThumbnailDirectory dir = mm.getDirectory(ExifThumbnailDirectory.class);
			ExifIFD0Directory dirIFD0 = mm.getDirectory(ExifIFD0Directory.class);
			byte[] thumbnailBuffer = dir!=null ? dir.getThumbnailData() : null;
			if (thumbnailBuffer==null && dirIFD0!=null)
				thumbnailBuffer = dirIFD0.getThumbnailData();
			if (thumbnailBuffer==null && file.getName().toUpperCase().endsWith(FILE_EXT_RW2)) {
				StartPanasonicExifsDirectory dir3 = mm.getDirectory(StartPanasonicExifsDirectory.class);
				thumbnailBuffer = dir3.getThumbnailData();
			}
			if (thumbnailBuffer==null && file.getName().toUpperCase().endsWith(FILE_EXT_ORF)) {
				ExifSubIFDDirectory dir3 = mm.getDirectory(ExifSubIFDDirectory.class);
				thumbnailBuffer = dir3.getThumbnailData();
			}
			if (thumbnailBuffer==null)
				return null;
			return thumbnailBuffer;
		} else if (fname.endsWith(FILE_EXT_SRW)) {
			Metadata mm=ImageMetadataReader.readMetadata(file, true);
			ExifSubIFDDirectory edir=mm.getDirectory(ExifSubIFDDirectory.class);
			byte[] thumbnailBuffer = edir.getThumbnailData();
			if (thumbnailBuffer==null)
				return null;
			return thumbnailBuffer;
		} else if (fname.endsWith(FILE_EXT_ORF)) {
			// ORF is read with false as the second argument, unlike the other formats, and tries
			// the Exif SubIFD before the Olympus camera-settings directory.
			Metadata mm=ImageMetadataReader.readMetadata(file, false);
			ExifSubIFDDirectory edirsub=mm.getDirectory(ExifSubIFDDirectory.class);
			OlympusCameraSettingsDirectory odir=mm.getDirectory(OlympusCameraSettingsDirectory.class);
			byte[] thumbnailBuffer=null;
			if (edirsub!=null)
				thumbnailBuffer=edirsub.getThumbnailData();
			if (thumbnailBuffer==null && odir!=null)
				thumbnailBuffer = odir.getThumbnailData();
			if (thumbnailBuffer==null)
				return null;
			return thumbnailBuffer;
		}
		return null; 
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			return null;
		} catch (Exception e) {
			Log.d("app","ImageTool.getImage NPE for file"+file.getName());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Gets a scaled Bitmap from the image stored at the given location
	 * @param file the file to get the image from
	 * @param targetSize the maximum size of the image
	 * @param m a <code>MetadataReceiver</code> to receive the image metadatas
	 * @return the image, or null if the image is not supported or the file couldn't be read
	 */
	public static Bitmap getImage(File file, int targetSize, MetadataReceiver m) {
		// Each branch leaves b, orientation and metadata set for the shared transform step; an
		// extension matching no branch leaves b null, so b.getWidth() throws and the final catch
		// returns null.
		try {
			Metadata metadata=null;
			Bitmap b=null;
			// Stays normal unless a branch finds an orientation tag, so untagged images are not
			// rotated.
			int orientation=ExifInterface.ORIENTATION_NORMAL;
			
		// Small NEF thumbnails come straight from IFD0 as a Bitmap with no sampling step; the
		// final matrix does all the shrinking.
		if (file.getName().toUpperCase().endsWith(FILE_EXT_NEF) && targetSize<=ImageTools.THUMBNAIL_MAXSIZE && targetSize!=0) {
			metadata=ImageMetadataReader.readMetadata(file, true); 
			ExifIFD0Directory edir=metadata.getDirectory(ExifIFD0Directory.class);
			b=edir.getThumbnailImage();
			orientation=edir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)?edir.getInt(ExifIFD0Directory.TAG_ORIENTATION):ExifInterface.ORIENTATION_NORMAL;
		} else if (file.getName().toUpperCase().endsWith(FILE_EXT_CR2)&&(targetSize>ImageTools.THUMBNAIL_MAXSIZE||targetSize==0)
				|| file.getName().toUpperCase().endsWith(FILE_EXT_X3F) || file.getName().toUpperCase().endsWith(FILE_EXT_ARW) 
				|| file.getName().toUpperCase().endsWith(FILE_EXT_CRW)) {
			metadata=ImageMetadataReader.readMetadata(file, true); 
			ExifIFD0Directory edir=metadata.getDirectory(ExifIFD0Directory.class);
			byte[] thumbnailBuffer = edir.getThumbnailData();
			BitmapFactory.Options o=new BitmapFactory.Options();
			// First pass only fills outWidth and outHeight, so the preview's long side is known
			// before any pixels are allocated.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, o);
			int size=Math.max(o.outHeight, o.outWidth);
			orientation=edir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)?edir.getInt(ExifIFD0Directory.TAG_ORIENTATION):ExifInterface.ORIENTATION_NORMAL;
			o.inJustDecodeBounds = false;
			o.inDither=true;
			o.inScaled=false;
			o.inPreferredConfig=Bitmap.Config.ARGB_8888;
			// inSampleSize is the integer quotient of long side over target, which never drops the
			// decode below targetSize: a 4000-pixel preview with target 1600 gives 2, a 2000-pixel
			// decode that the matrix later scales by 0.8. Targets of 0 or less, or above the
			// preview size, decode at full size.
			if (targetSize<=0)
				o.inSampleSize=1;
			else if (size<targetSize)
				o.inSampleSize=1;
			else
				o.inSampleSize=size/targetSize;
			b = BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, o);
			
		} else if ((file.getName().toUpperCase().endsWith(FILE_EXT_DNG)||file.getName().toUpperCase().endsWith(FILE_EXT_CRW))) {
			metadata=ImageMetadataReader.readMetadata(file, true); 
			ExifIFD0Directory edir0=metadata.getDirectory(ExifIFD0Directory.class);
			Bitmap bt;int o;
			// DNGs whose IFD0 make starts with PENTAX, ignoring case, decode the SubIFD preview
			// with sampling, taking orientation from the SubIFD first and IFD0 second; other DNGs
			// use the IFD0 thumbnail bitmap unsampled.
			if (file.getName().toUpperCase().endsWith(FILE_EXT_DNG) && edir0.getString(ExifIFD0Directory.TAG_MAKE).toUpperCase().startsWith("PENTAX")) {
				ExifSubIFDDirectory edir=metadata.getDirectory(ExifSubIFDDirectory.class);
				byte[] thumbnailBuffer = edir.getThumbnailData();
				BitmapFactory.Options op=new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, op);
				int size=Math.max(op.outHeight, op.outWidth);
				o=edir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)?edir.getInt(ExifIFD0Directory.TAG_ORIENTATION)
						:edir0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)?edir0.getInt(ExifIFD0Directory.TAG_ORIENTATION):ExifInterface.ORIENTATION_NORMAL;
				op.inJustDecodeBounds = false;
				op.inDither=true;
				op.inScaled=false;
				op.inPreferredConfig=Bitmap.Config.ARGB_8888;
				if (targetSize<=0)
					op.inSampleSize=1;
				else if (size<targetSize)
					op.inSampleSize=1;
				else
					op.inSampleSize=size/targetSize;
				bt = BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, op);
			} else {
				bt=edir0.getThumbnailImage();
				o=edir0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)?edir0.getInt(ExifIFD0Directory.TAG_ORIENTATION):ExifInterface.ORIENTATION_NORMAL;
			}
			b=bt;
			orientation=o;
			
		} else if (file.getName().toUpperCase().endsWith(FILE_EXT_NEF)
				||	file.getName().toUpperCase().endsWith(FILE_EXT_CR2)
				||	file.getName().toUpperCase().endsWith(FILE_EXT_PEF)
				||	file.getName().toUpperCase().endsWith(FILE_EXT_RAF)
				|| 	file.getName().toUpperCase().endsWith(FILE_EXT_RW2) 
				|| 	file.getName().toUpperCase().endsWith(FILE_EXT_3FR)) {
			
			
			// A buffer still null after the fallback chain returns null before the transform step
			// and before the receiver is called.
			metadata=ImageMetadataReader.readMetadata(file, true);
			ExifThumbnailDirectory dir = metadata.getDirectory(ExifThumbnailDirectory.class);
			ExifIFD0Directory dirIFD0 = metadata.getDirectory(ExifIFD0Directory.class);
			byte[] thumbnailBuffer = dir!=null ? dir.getThumbnailData() : null;
			if (thumbnailBuffer==null && dirIFD0!=null)
				thumbnailBuffer = dirIFD0.getThumbnailData();
			if (thumbnailBuffer==null && file.getName().toUpperCase().endsWith(FILE_EXT_RW2)) {
				StartPanasonicExifsDirectory dir3 = metadata.getDirectory(StartPanasonicExifsDirectory.class);
				thumbnailBuffer = dir3.getThumbnailData();
			}
			if (thumbnailBuffer==null && file.getName().toUpperCase().endsWith(FILE_EXT_ORF)) {
				ExifSubIFDDirectory dir3 = metadata.getDirectory(ExifSubIFDDirectory.class);
				thumbnailBuffer = dir3.getThumbnailData();
			}
			if (thumbnailBuffer==null)
				return null;
			BitmapFactory.Options o=new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, o);
			int size=Math.max(o.outHeight, o.outWidth);
			// Orientation comes from the thumbnail directory if it has the tag, else from IFD0,
			// else stays normal.
			if (dir!=null && dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
				orientation=dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			else if (dirIFD0!=null && dirIFD0.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
					orientation=dirIFD0.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			// A fresh Options object drops the bounds-only settings and outputs of the first pass
			// before the real decode.
			o=new BitmapFactory.Options();
			o.inJustDecodeBounds = false;
			o.inDither=true;
			o.inScaled=false;
			o.inPreferredConfig=Bitmap.Config.ARGB_8888;
			if (targetSize<=0)
				o.inSampleSize=1;
			else if (size<targetSize)
				o.inSampleSize=1;
			else
				o.inSampleSize=size/targetSize;
			b = BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, o);
			
		}			 else if (file.getName().toUpperCase().endsWith(FILE_EXT_MOV)) {
			// Videos get a frame from ThumbnailUtils with kind 0 and no metadata, so the receiver
			// gets null and only the size limit applies later.
			b=ThumbnailUtils.createVideoThumbnail(file.getPath(), 0);
			
		} else if (file.getName().toUpperCase().endsWith(FILE_EXT_SRW)) {
				metadata=ImageMetadataReader.readMetadata(file, true); 
				ExifSubIFDDirectory edir=metadata.getDirectory(ExifSubIFDDirectory.class);
				ExifIFD0Directory edir0=metadata.getDirectory(ExifIFD0Directory.class);
				byte[] thumbnailBuffer = edir.getThumbnailData();
				if (thumbnailBuffer==null)
					return null;
				BitmapFactory.Options o=new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, o);
				int size=Math.max(o.outHeight, o.outWidth);
				orientation = edir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)?edir.getInt(ExifIFD0Directory.TAG_ORIENTATION):edir0!=null&&edir0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)?edir0.getInt(ExifIFD0Directory.TAG_ORIENTATION):ExifInterface.ORIENTATION_NORMAL;
				o=new BitmapFactory.Options();
				o.inJustDecodeBounds = false;
				o.inDither=true;
				o.inScaled=false;
				o.inPreferredConfig=Bitmap.Config.ARGB_8888;
				if (targetSize<=0)
					o.inSampleSize=1;
				else if (size<targetSize)
					o.inSampleSize=1;
				else
					o.inSampleSize=size/targetSize;
				b = BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, o);
			
		} else if (file.getName().toUpperCase().endsWith(FILE_EXT_ORF)) {
			metadata=ImageMetadataReader.readMetadata(file, false);
			ExifIFD0Directory edir0=metadata.getDirectory(ExifIFD0Directory.class);
			ExifSubIFDDirectory edirsub=metadata.getDirectory(ExifSubIFDDirectory.class);
			OlympusCameraSettingsDirectory odir=metadata.getDirectory(OlympusCameraSettingsDirectory.class);
			byte[] thumbnailBuffer=null;
			if (edirsub!=null)
				thumbnailBuffer=edirsub.getThumbnailData();
			if (thumbnailBuffer==null && odir!=null)
				thumbnailBuffer = odir.getThumbnailData();
			if (thumbnailBuffer==null)
				return null;
			BitmapFactory.Options o=new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, o);
			int size=Math.max(o.outHeight, o.outWidth);
			orientation = (edir0!=null)?(edir0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)?edir0.getInt(ExifIFD0Directory.TAG_ORIENTATION):ExifInterface.ORIENTATION_NORMAL):ExifInterface.ORIENTATION_NORMAL;
			o=new BitmapFactory.Options();
			o.inJustDecodeBounds = false;
			o.inDither=true;
			o.inScaled=false;
			o.inPreferredConfig=Bitmap.Config.ARGB_8888;
			if (targetSize<=0)
				o.inSampleSize=1;
			else if (size<targetSize)
				o.inSampleSize=1;
			else
				o.inSampleSize=size/targetSize;
			b = BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length, o);
			
		} else if (file.getName().toUpperCase().endsWith(FILE_EXT_JPG)||file.getName().toUpperCase().endsWith(FILE_EXT_JPEG)||file.getName().toUpperCase().endsWith(FILE_EXT_PNG)) {
				// Metadata failures are caught here so a JPEG or PNG without readable EXIF still
				// decodes, unrotated.
				try {
					metadata=ImageMetadataReader.readMetadata(file, true);
					if (jpeg_autorotate) {
						ExifIFD0Directory exif_dir = metadata.getDirectory(ExifIFD0Directory.class);
						if (exif_dir!=null && exif_dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) 
							orientation=exif_dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);											
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			BitmapFactory.Options op=new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			FileInputStream in=new FileInputStream(file);
			BitmapFactory.decodeStream(in, null, op);
			in.close();
			int size=Math.max(op.outHeight, op.outWidth);
			op=new BitmapFactory.Options();
			op.inJustDecodeBounds = false;
			op.inDither=true;
			op.inScaled=false;
			op.inPreferredConfig=Bitmap.Config.ARGB_8888;
			if (targetSize<=0)
				op.inSampleSize=1;
			else if (size<targetSize)
				op.inSampleSize=1;
			else
				op.inSampleSize=size/targetSize;
			// A second stream is needed because the bounds-only pass consumed the first.
			in=new FileInputStream(file);
			b=BitmapFactory.decodeStream(in, null, op);
			in.close();
			
		}
			
			// Runs before any check of b, so the receiver is called even when decoding produced no
			// bitmap.
			if (m!=null)
				m.setMetadata(metadata);
			System.gc();
			int bmi = Math.max(b.getWidth(),b.getHeight());
			// With targetSize 0 any nonzero bitmap enters, but no scale is added, so an upright
			// image comes back unchanged.
			if (orientation!=ExifInterface.ORIENTATION_NORMAL || bmi>targetSize) {
				Matrix mat=new Matrix();
				//orientations 7 and 8 need a 270 degrees turn, 3 and 4 a 180 one, 2 none, any other is turned by 90; 2, 4, 5 and 7 are also mirrored
				if (orientation!=ExifInterface.ORIENTATION_NORMAL)
					mat.postRotate(orientation==ExifInterface.ORIENTATION_ROTATE_270||orientation==ExifInterface.ORIENTATION_TRANSVERSE?270
							:orientation==ExifInterface.ORIENTATION_ROTATE_180||orientation==ExifInterface.ORIENTATION_FLIP_VERTICAL?180
							:orientation==ExifInterface.ORIENTATION_FLIP_HORIZONTAL?0:90);
				// Mirroring is applied after the rotation, across the vertical axis of the already
				// rotated image.
				if (orientation==ExifInterface.ORIENTATION_FLIP_HORIZONTAL||orientation==ExifInterface.ORIENTATION_FLIP_VERTICAL
						||orientation==ExifInterface.ORIENTATION_TRANSPOSE||orientation==ExifInterface.ORIENTATION_TRANSVERSE)
					mat.postScale(-1, 1);
				
				// Example: a 2000-pixel long side with target 1600 gives scale 0.8; the targetSize
				// check keeps the unlimited case from scaling to zero.
				float scale = (float)targetSize/bmi;
				if (bmi>targetSize && targetSize!=0)
					mat.postScale(scale, scale);
				// An identity matrix skips the copy; otherwise the filtered copy replaces b and
				// the source is recycled, so the caller holds only the transformed bitmap.
				if (!mat.isIdentity()) {
					Bitmap bb=Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
					b.recycle();
					return bb;
				}
			} 
			return b;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			return null;
		} catch (Exception e) {
			Log.d("app","ImageTool.getImage NPE for file"+file.getName());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A read failure or out-of-memory shows the not-loaded toast instead of a dialog.
	 */
	public static void makeExifDialog(Context context, File f) {
		Metadata m;
		try {
		     m = ImageMetadataReader.readMetadata(f, false);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.err_file_notloaded), Toast.LENGTH_SHORT).show();
			return;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.err_file_notloaded), Toast.LENGTH_SHORT).show();
			return;
		}
		makeExifDialog(context, m, f.getName());
	}
	
	/**
	 * Adds one inflated exif_subdir view per directory, titled with its name, holding one TextView
	 * per tag whose string value is non-null; null metadata shows the not-loaded toast.
	 */
	public static void makeExifDialog(Context context, Metadata metadata, String name) {		
		if (metadata!=null) {
			final Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.exif_dialog);
			dialog.setTitle(context.getString(R.string.str_exifs_of)+name);
			LinearLayout ll=((LinearLayout)dialog.findViewById(R.id.LinearLayout_exifdialog));
			Iterator<Directory> it = metadata.getDirectories().iterator();
			while(it.hasNext()) {
				Directory d=it.next();
				View v= (View) View.inflate(context, R.layout.exif_subdir, null);
				((TextView)v.findViewById(R.id.textView_title)).setText(d.getName());
				LinearLayout llv=(LinearLayout)v.findViewById(R.id.linearLayout_exif_values);
				Iterator<Tag> it2 = d.getTags().iterator();
				while (it2.hasNext()) {
					Tag t=it2.next();
					String value;
					try {
					    if ((value = d.getString(t.getTagType()))!=null) {
					    	// A 300-character value shows its first 128 characters then "...
					    	// (300)".
					    	if (value!=null && value.length()>128)
					    		value=value.substring(0, 128)+"... ("+value.length()+")";
						    new TextView(context);
						    TextView tv=new TextView(context);
						    tv.setText(t.getTagName()+" : "+value);
							llv.addView(tv);
					    }
					} catch (Exception e) {
					} catch (Error e) {
					} //tags that cannot be read are skipped
				}
				ll.addView(v);
			}			
			dialog.show();
		} else {
			Toast.makeText(context, context.getString(R.string.err_file_notloaded), Toast.LENGTH_SHORT).show();			
		}
	}
	
}
