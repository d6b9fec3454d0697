/*
 * Replacement of com.drew.metadata.exif.ExifIFD0Directory of metadata-extractor's fork, which the
 * app was built against. Tag ids, names, descriptor and name are those of the served
 * metadata-extractor 2.6.2 class (Apache License 2.0); the fork's members add the image that IFD0
 * keeps (a JPEG preview or uncompressed RGB strips), filled by ImageMetadataReader.readMetadata(File, boolean).
 */
package com.drew.metadata.exif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drew.lang.annotations.NotNull;
import com.drew.lang.annotations.Nullable;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;

import java.util.HashMap;

/**
 * Describes Exif tags from the IFD0 directory.
 */
public class ExifIFD0Directory extends Directory
{
    public static final int TAG_IMAGE_DESCRIPTION = 0x010E;
    public static final int TAG_MAKE = 0x010F;
    public static final int TAG_MODEL = 0x0110;
    public static final int TAG_ORIENTATION = 0x0112;
    public static final int TAG_X_RESOLUTION = 0x011A;
    public static final int TAG_Y_RESOLUTION = 0x011B;
    public static final int TAG_RESOLUTION_UNIT = 0x0128;
    public static final int TAG_SOFTWARE = 0x0131;
    public static final int TAG_DATETIME = 0x0132;
    public static final int TAG_ARTIST = 0x013B;
    public static final int TAG_WHITE_POINT = 0x013E;
    public static final int TAG_PRIMARY_CHROMATICITIES = 0x013F;
    public static final int TAG_YCBCR_COEFFICIENTS = 0x0211;
    public static final int TAG_YCBCR_POSITIONING = 0x0213;
    public static final int TAG_REFERENCE_BLACK_WHITE = 0x0214;
    public static final int TAG_COPYRIGHT = 0x8298;
    public static final int TAG_WIN_TITLE = 0x9C9B;
    public static final int TAG_WIN_COMMENT = 0x9C9C;
    public static final int TAG_WIN_AUTHOR = 0x9C9D;
    public static final int TAG_WIN_KEYWORDS = 0x9C9E;
    public static final int TAG_WIN_SUBJECT = 0x9C9F;

    @NotNull
    protected static final HashMap<Integer, String> _tagNameMap = new HashMap<Integer, String>();

    static
    {
        _tagNameMap.put(TAG_IMAGE_DESCRIPTION, "Image Description");
        _tagNameMap.put(TAG_MAKE, "Make");
        _tagNameMap.put(TAG_MODEL, "Model");
        _tagNameMap.put(TAG_ORIENTATION, "Orientation");
        _tagNameMap.put(TAG_X_RESOLUTION, "X Resolution");
        _tagNameMap.put(TAG_Y_RESOLUTION, "Y Resolution");
        _tagNameMap.put(TAG_RESOLUTION_UNIT, "Resolution Unit");
        _tagNameMap.put(TAG_SOFTWARE, "Software");
        _tagNameMap.put(TAG_DATETIME, "Date/Time");
        _tagNameMap.put(TAG_ARTIST, "Artist");
        _tagNameMap.put(TAG_WHITE_POINT, "White Point");
        _tagNameMap.put(TAG_PRIMARY_CHROMATICITIES, "Primary Chromaticities");
        _tagNameMap.put(TAG_YCBCR_COEFFICIENTS, "YCbCr Coefficients");
        _tagNameMap.put(TAG_YCBCR_POSITIONING, "YCbCr Positioning");
        _tagNameMap.put(TAG_REFERENCE_BLACK_WHITE, "Reference Black/White");
        _tagNameMap.put(TAG_COPYRIGHT, "Copyright");
        _tagNameMap.put(TAG_WIN_TITLE, "Windows XP Title");
        _tagNameMap.put(TAG_WIN_COMMENT, "Windows XP Comment");
        _tagNameMap.put(TAG_WIN_AUTHOR, "Windows XP Author");
        _tagNameMap.put(TAG_WIN_KEYWORDS, "Windows XP Keywords");
        _tagNameMap.put(TAG_WIN_SUBJECT, "Windows XP Subject");
    }

    public ExifIFD0Directory()
    {
        this.setDescriptor(new ExifIFD0Descriptor(this));
    }

    @NotNull
    public String getName()
    {
        return "Exif IFD0";
    }

    @NotNull
    protected HashMap<Integer, String> getTagNameMap()
    {
        return _tagNameMap;
    }

    /**
     * The image data of IFD0: JPEG bytes, or uncompressed RGB pixels (NEF, DNG thumbnails).
     */
    @Nullable
    private byte[] _thumbnailData;

    public boolean hasThumbnailData()
    {
        return _thumbnailData != null;
    }

    @Nullable
    public byte[] getThumbnailData()
    {
        return _thumbnailData;
    }

    public void setThumbnailData(@Nullable final byte[] thumbnailBytes)
    {
        _thumbnailData = thumbnailBytes;
    }

    /**
     * Returns null when no image is stored. JPEG data is decoded as it is; other data is read as
     * uncompressed RGB pixels with this directory's width, height and samples per pixel.
     */
    @Nullable
    public Bitmap getThumbnailImage() throws MetadataException
    {
        if (!hasThumbnailData())
            return null;
        byte[] data = getThumbnailData();
        if (data.length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8)
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        return createImageFromRawRgb(data);
    }

    /**
     * Builds a Bitmap from uncompressed 8-bit RGB (chunky) pixels, sized by the ImageWidth and
     * ImageLength tags of this directory.
     */
    @NotNull
    public Bitmap createImageFromRawRgb(@NotNull byte[] data) throws MetadataException
    {
        int width = getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_IMAGE_WIDTH);
        int height = getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_IMAGE_HEIGHT);
        int samples = containsTag(ExifThumbnailDirectory.TAG_SAMPLES_PER_PIXEL) ? getInt(ExifThumbnailDirectory.TAG_SAMPLES_PER_PIXEL) : 3;
        int[] bits = getIntArray(ExifThumbnailDirectory.TAG_BITS_PER_SAMPLE);
        if (bits != null && bits.length > 0 && bits[0] != 8)
            throw new MetadataException("Unsupported bits per sample: " + bits[0]);
        if (width <= 0 || height <= 0 || samples < 3 || data.length < (long)width * height * samples)
            throw new MetadataException("RGB data does not match a " + width + "x" + height + " image");
        int[] pixels = new int[width * height];
        for (int i = 0, p = 0; i < pixels.length; i++, p += samples)
            pixels[i] = 0xFF000000 | (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
