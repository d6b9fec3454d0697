/*
 * Names the tags of a Panasonic raw header, so a reader can store their values here, and keeps an
 * optional thumbnail byte array beside them. Ids 0x01 to 0x07 and 23 are header-specific numbers,
 * while make, model and orientation use the TIFF ids 0x10f, 0x110 and 0x112. The name table is
 * static and filled once for all instances. The constructor binds a descriptor with no custom
 * formatting, and the thumbnail is only stored and returned.
 */
package com.drew.metadata.exif;

import com.drew.lang.annotations.NotNull;
import com.drew.lang.annotations.Nullable;
import com.drew.metadata.Directory;

import java.util.HashMap;

/**
 *
 * Describes Exif tags read from Panasonic raw images.
 *
 */
public class StartPanasonicExifsDirectory extends Directory {

    /**
     * 23 is 0x17, placed apart from the 0x01 to 0x07 block.
     */
    public static final int TAG_ISO_SPEED_RATINGS = 23;

    /**
     * PANASONIC RAW version
     */
    public static final int TAG_PANASONIC_RAW__VERSION = 0x01;

    /**
     * Rw2 width
     */
    public static final int TAG_SENSOR_WIDTH = 0x02;
    public static final int TAG_SENSOR_HEIGHT = 0x03;
    public static final int TAG_RAWIMAGE_TOP = 0x04;
    public static final int TAG_RAWIMAGE_LEFT = 0x05;

    /**
     * Y takes 0x06 and X takes 0x07, the reverse of the X-then-Y order used when naming them
     * below.
     */
    public static final int TAG_PIXELYDIMENSION = 0x06;
    public static final int TAG_PIXELXDIMENSION = 0x07;

    public static final int TAG_ORIENTATION = 0x112;


    public static final int TAG_MAKE = 0x10f;
    public static final int TAG_MODEL = 0x110;

    /**
     * Gets one entry for each of the eleven constants above and is shared by every instance
     * through getTagNameMap.
     */
    @SuppressWarnings("serial")
    protected final static HashMap<Integer, String> _tagNameMap = new HashMap<Integer, String>();

    static {
        _tagNameMap.put(TAG_ISO_SPEED_RATINGS, "ISO Speed Ratings");

        _tagNameMap.put(TAG_PANASONIC_RAW__VERSION, "PANASONIC RAW version");
        _tagNameMap.put(TAG_SENSOR_WIDTH, "Sensor Width");
        _tagNameMap.put(TAG_SENSOR_HEIGHT, "Sensor Height");
        _tagNameMap.put(TAG_RAWIMAGE_TOP, "Raw Image Top");
        _tagNameMap.put(TAG_RAWIMAGE_LEFT, "Raw Image Left");
        _tagNameMap.put(TAG_PIXELXDIMENSION, "PixelX Dimension");
        _tagNameMap.put(TAG_PIXELYDIMENSION, "PixelY Dimension");

        _tagNameMap.put(TAG_MAKE, "Maker");
        _tagNameMap.put(TAG_MODEL, "Camera Model");
        _tagNameMap.put(TAG_ORIENTATION, "Orientation");
    }


    /**
     * thumbnail byte array
     */
    @Nullable
    private byte[] _thumbnailData;

    /**
     * return thumbnail
     *
     * @return byte array
     */
    @Nullable
    public byte[] getThumbnailData() {
        // Returns the same array that was set, with no copy, or null if none was set.
        return _thumbnailData;
    }

    /**
     * set thumbnail
     *
     * @param thumbnailBytes byte array
     */
    public void setThumbnailData(@Nullable final byte[] thumbnailBytes) {
        // Keeps the reference as given; passing null clears the thumbnail.
        _thumbnailData = thumbnailBytes;
    }

    public StartPanasonicExifsDirectory() {

        this.setDescriptor(new StartPanasonicExifsDescriptor(this));
    }

    @Override
    @NotNull
    public String getName() {
        return "Panasonic Exifs";
    }

    @Override
    @NotNull
    protected HashMap<Integer, String> getTagNameMap() {
        return _tagNameMap;
    }
}
