/*
 * Holds a few Olympus tag values and optional preview bytes, and can write those bytes to a file
 * or decode them as an Android bitmap. Tag ids map to display names through one static table
 * shared by every instance, and the constructor binds a descriptor to this instance. Preview bytes
 * arrive only through setThumbnailData, so writeThumbnail throws and getThumbnailImage returns
 * null until it has been called with a non-null array.
 */
package com.drew.metadata.exif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drew.lang.annotations.NotNull;
import com.drew.lang.annotations.Nullable;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Describes tags specific to Olympus cameras.
 */
@SuppressWarnings("WeakerAccess")
public class OlympusCameraSettingsDirectory extends Directory {

    /**
     * The three preview tags form a block at 0x0100 to 0x0102, apart from the version tag at
     * 0x0000.
     */
    public static final int TAG_PREVIEW_IMAGE_VALID = 0x0100;
    public static final int TAG_PREVIEW_IMAGE_OFFSET = 0x0101;
    public static final int TAG_PREVIEW_IMAGE_LENGTH = 0x0102;
    public static final int TAG_CAMERA_SETTINGS_VERSION = 0x0000;

    @SuppressWarnings("serial")
    protected final static HashMap<Integer, String> _tagNameMap = new HashMap<Integer, String>();

    /**
     * Runs once at class load, so all instances share these four names.
     */
    static
    {
        _tagNameMap.put(TAG_CAMERA_SETTINGS_VERSION, "Camera Settings Version");
        _tagNameMap.put(TAG_PREVIEW_IMAGE_VALID, "Image Valid");
        _tagNameMap.put(TAG_PREVIEW_IMAGE_OFFSET, "Imag Offset");
        _tagNameMap.put(TAG_PREVIEW_IMAGE_LENGTH, "Image Length");
    }

    public OlympusCameraSettingsDirectory()
    {
        this.setDescriptor(new OlympusCameraSettingsDescriptor(this));
    }

    @NotNull
    public String getName()
    {
        return "Olympus Makernote";
    }

    @NotNull
    protected HashMap<Integer, String> getTagNameMap()
    {
        return _tagNameMap;
    }

    /**
     * Stores the caller's array reference as given, so later changes to that array show up here;
     * null means no preview.
     */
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

    public void writeThumbnail(final String filePath) throws MetadataException, IOException
    {
        if (_thumbnailData == null)
            throw new MetadataException("No thumbnail data exists.");

        // Stays null if the constructor fails, which is why the finally block checks it before
        // closing.
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(filePath);
            stream.write(_thumbnailData);
        } finally {
            if (stream != null)
                stream.close();
        }
    }

    @Nullable
    public Bitmap getThumbnailImage() throws MetadataException
    {
        if (!hasThumbnailData())
            return null;
        byte[] data = getThumbnailData();
        // decodeByteArray also returns null for bytes Android cannot decode, so callers must
        // handle null from both paths.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
