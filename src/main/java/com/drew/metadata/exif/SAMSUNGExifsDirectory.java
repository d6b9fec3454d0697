/*
 * Registers a fixed set of Exif tag ids under display names, so a reader can store their values in
 * this directory. Ids are written partly in hex and partly in decimal but are the same kind of
 * number; for example, 41730 is 0xA302 and 33434 is 0x829A. The static name table is filled once
 * and shared by all instances. Each instance gets a descriptor that adds no formatting of its own,
 * so values are described by the base TagDescriptor behaviour.
 */
package com.drew.metadata.exif;

import com.drew.lang.annotations.NotNull;
import com.drew.metadata.Directory;

import java.util.HashMap;

/**
 *
 * Describes Exif tags read from Samsung images.
 *
 */
public class SAMSUNGExifsDirectory extends Directory {

    /**
     * Exif Image Width
     */
    public static final int TAG_PIXELXDIMENSION = 0xa002;

    /**
     * Height counterpart of the width tag, one above it at 0xa003.
     */
    public static final int TAG_PIXELYDIMENSION = 0xa003;

    public static final int TAG_WHITE_BALANCE = 0xa403;

    public static final int TAG_COLORSPACE = 0xa001;

    public static final int TAG_SCENE_CAPTURE_TYPE = 0xA406;

    public static final int TAG_EXIF_VERSION = 0x9000;

    public static final int TAG_CFA_PATTERN = 41730;

    /**
     * 34850 is 0x8822, and in the same way 33437 is 0x829D, 34855 is 0x8827 and 37380 is 0x9204.
     */
    public static final int TAG_EXPOSURE_PROGRAM = 34850;

    public static final int TAG_EXPOSURE_TIME = 33434;

    public static final int TAG_FNUMBER = 33437;

    public static final int TAG_ISO_SPEED_RATINGS = 34855;

    public static final int TAG_EXPOSURE_BIAS_VALUE = 37380;

    public static final int TAG_METERING_MODE = 0x9207;

    /**
     * 37384 to 37386 are 0x9208 to 0x920A, and 36867 is 0x9003.
     */
    public static final int TAG_LIGHTSOURCE = 37384;

    public static final int TAG_FLASH = 37385;

    public static final int TAG_FLASHPIX_VERSION = 0xA000;

    public static final int TAG_FOCAL_LENGTH = 37386;

    public static final int TAG_DATETIME_ORIGINAL = 36867;

    /**
     * Has exactly one entry for each of the eighteen constants above, and getTagNameMap returns
     * this one shared map to every instance.
     */
    @SuppressWarnings("serial")
    protected final static HashMap<Integer, String> _tagNameMap = new HashMap<Integer, String>();

    static {
        _tagNameMap.put(TAG_EXPOSURE_TIME, "Exposure Time");
        _tagNameMap.put(TAG_FNUMBER, "F Number");
        _tagNameMap.put(TAG_EXPOSURE_PROGRAM, "Exposure Program");
        _tagNameMap.put(TAG_ISO_SPEED_RATINGS, "ISO Speed Ratings");
        _tagNameMap.put(TAG_EXIF_VERSION, "EXIF version");
        _tagNameMap.put(TAG_DATETIME_ORIGINAL, "Date Time Original");
        _tagNameMap.put(TAG_EXPOSURE_BIAS_VALUE, "Exposure Bias Value");
        _tagNameMap.put(TAG_METERING_MODE, "Metering Mode");
        _tagNameMap.put(TAG_LIGHTSOURCE, "Light Source");
        _tagNameMap.put(TAG_FLASH, "Flash");
        _tagNameMap.put(TAG_FOCAL_LENGTH, "Focal Length");
        _tagNameMap.put(TAG_FLASHPIX_VERSION, "Flashpix Version");
        _tagNameMap.put(TAG_COLORSPACE, "Color Space");
        _tagNameMap.put(TAG_PIXELXDIMENSION, "PixelX Dimension");
        _tagNameMap.put(TAG_PIXELYDIMENSION, "PixelY Dimension");
        _tagNameMap.put(TAG_CFA_PATTERN, "CFA Pattern");
        _tagNameMap.put(TAG_WHITE_BALANCE, "White Balance");
        _tagNameMap.put(TAG_SCENE_CAPTURE_TYPE, "Scene Capture Type");
    }

    public SAMSUNGExifsDirectory() {

        // Passing this lets the descriptor read values from this directory's own tags.
        this.setDescriptor(new SAMSUNGExifsDescriptor(this));
    }

    @Override
    @NotNull
    public String getName() {
        return "Samsung Exifs";
    }

    @Override
    @NotNull
    protected HashMap<Integer, String> getTagNameMap() {
        return _tagNameMap;
    }
}
