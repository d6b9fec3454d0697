/*
 * Replacement of com.drew.metadata.exif.ExifSubIFDDirectory of metadata-extractor's fork, which the
 * app was built against. Tag ids, names, descriptor and name are those of the served
 * metadata-extractor 2.6.2 class (Apache License 2.0); the fork's members add the JPEG preview kept
 * in the SubIFDs (tag 0x014A), filled by ImageMetadataReader.readMetadata(File, boolean).
 */
package com.drew.metadata.exif;

import com.drew.lang.annotations.NotNull;
import com.drew.lang.annotations.Nullable;
import com.drew.metadata.Directory;

import java.util.HashMap;

/**
 * Describes Exif tags from the SubIFD directory.
 */
public class ExifSubIFDDirectory extends Directory
{
    public static final int TAG_APERTURE = 0x9202;
    public static final int TAG_BITS_PER_SAMPLE = 0x0102;
    public static final int TAG_PHOTOMETRIC_INTERPRETATION = 0x0106;
    public static final int TAG_THRESHOLDING = 0x0107;
    public static final int TAG_FILL_ORDER = 0x010A;
    public static final int TAG_DOCUMENT_NAME = 0x010D;
    public static final int TAG_STRIP_OFFSETS = 0x0111;
    public static final int TAG_SAMPLES_PER_PIXEL = 0x0115;
    public static final int TAG_ROWS_PER_STRIP = 0x0116;
    public static final int TAG_STRIP_BYTE_COUNTS = 0x0117;
    public static final int TAG_MIN_SAMPLE_VALUE = 0x0118;
    public static final int TAG_MAX_SAMPLE_VALUE = 0x0119;
    public static final int TAG_PLANAR_CONFIGURATION = 0x011C;
    public static final int TAG_YCBCR_SUBSAMPLING = 0x0212;
    public static final int TAG_NEW_SUBFILE_TYPE = 0x00FE;
    public static final int TAG_SUBFILE_TYPE = 0x00FF;
    public static final int TAG_TRANSFER_FUNCTION = 0x012D;
    public static final int TAG_PREDICTOR = 0x013D;
    public static final int TAG_TILE_WIDTH = 0x0142;
    public static final int TAG_TILE_LENGTH = 0x0143;
    public static final int TAG_TILE_OFFSETS = 0x0144;
    public static final int TAG_TILE_BYTE_COUNTS = 0x0145;
    public static final int TAG_JPEG_TABLES = 0x015B;
    public static final int TAG_CFA_REPEAT_PATTERN_DIM = 0x828D;
    public static final int TAG_CFA_PATTERN_2 = 0x828E;
    public static final int TAG_BATTERY_LEVEL = 0x828F;
    public static final int TAG_IPTC_NAA = 0x83BB;
    public static final int TAG_INTER_COLOR_PROFILE = 0x8773;
    public static final int TAG_SPECTRAL_SENSITIVITY = 0x8824;
    public static final int TAG_OPTO_ELECTRIC_CONVERSION_FUNCTION = 0x8828;
    public static final int TAG_INTERLACE = 0x8829;
    public static final int TAG_TIME_ZONE_OFFSET = 0x882A;
    public static final int TAG_SELF_TIMER_MODE = 0x882B;
    public static final int TAG_FLASH_ENERGY = 0x920B;
    public static final int TAG_SPATIAL_FREQ_RESPONSE = 0x920C;
    public static final int TAG_NOISE = 0x920D;
    public static final int TAG_IMAGE_NUMBER = 0x9211;
    public static final int TAG_SECURITY_CLASSIFICATION = 0x9212;
    public static final int TAG_IMAGE_HISTORY = 0x9213;
    public static final int TAG_SUBJECT_LOCATION = 0x9214;
    public static final int TAG_EXPOSURE_INDEX_2 = 0x9215;
    public static final int TAG_TIFF_EP_STANDARD_ID = 0x9216;
    public static final int TAG_FLASH_ENERGY_2 = 0xA20B;
    public static final int TAG_SPATIAL_FREQ_RESPONSE_2 = 0xA20C;
    public static final int TAG_SUBJECT_LOCATION_2 = 0xA214;
    public static final int TAG_PAGE_NAME = 0x011D;
    public static final int TAG_EXPOSURE_TIME = 0x829A;
    public static final int TAG_FNUMBER = 0x829D;
    public static final int TAG_EXPOSURE_PROGRAM = 0x8822;
    public static final int TAG_ISO_EQUIVALENT = 0x8827;
    public static final int TAG_EXIF_VERSION = 0x9000;
    public static final int TAG_DATETIME_ORIGINAL = 0x9003;
    public static final int TAG_DATETIME_DIGITIZED = 0x9004;
    public static final int TAG_COMPONENTS_CONFIGURATION = 0x9101;
    public static final int TAG_COMPRESSED_AVERAGE_BITS_PER_PIXEL = 0x9102;
    public static final int TAG_SHUTTER_SPEED = 0x9201;
    public static final int TAG_BRIGHTNESS_VALUE = 0x9203;
    public static final int TAG_EXPOSURE_BIAS = 0x9204;
    public static final int TAG_MAX_APERTURE = 0x9205;
    public static final int TAG_SUBJECT_DISTANCE = 0x9206;
    public static final int TAG_METERING_MODE = 0x9207;
    public static final int TAG_LIGHT_SOURCE = 0x9208;
    public static final int TAG_WHITE_BALANCE = 0x9208;
    public static final int TAG_FLASH = 0x9209;
    public static final int TAG_FOCAL_LENGTH = 0x920A;
    public static final int TAG_USER_COMMENT = 0x9286;
    public static final int TAG_SUBSECOND_TIME = 0x9290;
    public static final int TAG_SUBSECOND_TIME_ORIGINAL = 0x9291;
    public static final int TAG_SUBSECOND_TIME_DIGITIZED = 0x9292;
    public static final int TAG_FLASHPIX_VERSION = 0xA000;
    public static final int TAG_COLOR_SPACE = 0xA001;
    public static final int TAG_EXIF_IMAGE_WIDTH = 0xA002;
    public static final int TAG_EXIF_IMAGE_HEIGHT = 0xA003;
    public static final int TAG_RELATED_SOUND_FILE = 0xA004;
    public static final int TAG_FOCAL_PLANE_X_RES = 0xA20E;
    public static final int TAG_FOCAL_PLANE_Y_RES = 0xA20F;
    public static final int TAG_FOCAL_PLANE_UNIT = 0xA210;
    public static final int TAG_EXPOSURE_INDEX = 0xA215;
    public static final int TAG_SENSING_METHOD = 0xA217;
    public static final int TAG_FILE_SOURCE = 0xA300;
    public static final int TAG_SCENE_TYPE = 0xA301;
    public static final int TAG_CFA_PATTERN = 0xA302;
    public static final int TAG_CUSTOM_RENDERED = 0xA401;
    public static final int TAG_EXPOSURE_MODE = 0xA402;
    public static final int TAG_WHITE_BALANCE_MODE = 0xA403;
    public static final int TAG_DIGITAL_ZOOM_RATIO = 0xA404;
    public static final int TAG_35MM_FILM_EQUIV_FOCAL_LENGTH = 0xA405;
    public static final int TAG_SCENE_CAPTURE_TYPE = 0xA406;
    public static final int TAG_GAIN_CONTROL = 0xA407;
    public static final int TAG_CONTRAST = 0xA408;
    public static final int TAG_SATURATION = 0xA409;
    public static final int TAG_SHARPNESS = 0xA40A;
    public static final int TAG_DEVICE_SETTING_DESCRIPTION = 0xA40B;
    public static final int TAG_SUBJECT_DISTANCE_RANGE = 0xA40C;
    public static final int TAG_IMAGE_UNIQUE_ID = 0xA420;
    public static final int TAG_CAMERA_OWNER_NAME = 0xA430;
    public static final int TAG_BODY_SERIAL_NUMBER = 0xA431;
    public static final int TAG_LENS_SPECIFICATION = 0xA432;
    public static final int TAG_LENS_MAKE = 0xA433;
    public static final int TAG_LENS_MODEL = 0xA434;
    public static final int TAG_LENS_SERIAL_NUMBER = 0xA435;
    public static final int TAG_GAMMA = 0xA500;
    public static final int TAG_LENS = 0xFDEA;

    @NotNull
    protected static final HashMap<Integer, String> _tagNameMap = new HashMap<Integer, String>();

    static
    {
        _tagNameMap.put(TAG_APERTURE, "Aperture Value");
        _tagNameMap.put(TAG_BITS_PER_SAMPLE, "Bits Per Sample");
        _tagNameMap.put(TAG_PHOTOMETRIC_INTERPRETATION, "Photometric Interpretation");
        _tagNameMap.put(TAG_THRESHOLDING, "Thresholding");
        _tagNameMap.put(TAG_FILL_ORDER, "Fill Order");
        _tagNameMap.put(TAG_DOCUMENT_NAME, "Document Name");
        _tagNameMap.put(TAG_STRIP_OFFSETS, "Strip Offsets");
        _tagNameMap.put(TAG_SAMPLES_PER_PIXEL, "Samples Per Pixel");
        _tagNameMap.put(TAG_ROWS_PER_STRIP, "Rows Per Strip");
        _tagNameMap.put(TAG_STRIP_BYTE_COUNTS, "Strip Byte Counts");
        _tagNameMap.put(TAG_MIN_SAMPLE_VALUE, "Minimum sample value");
        _tagNameMap.put(TAG_MAX_SAMPLE_VALUE, "Maximum sample value");
        _tagNameMap.put(TAG_PLANAR_CONFIGURATION, "Planar Configuration");
        _tagNameMap.put(TAG_YCBCR_SUBSAMPLING, "YCbCr Sub-Sampling");
        _tagNameMap.put(TAG_NEW_SUBFILE_TYPE, "New Subfile Type");
        _tagNameMap.put(TAG_SUBFILE_TYPE, "Subfile Type");
        _tagNameMap.put(TAG_TRANSFER_FUNCTION, "Transfer Function");
        _tagNameMap.put(TAG_PREDICTOR, "Predictor");
        _tagNameMap.put(TAG_TILE_WIDTH, "Tile Width");
        _tagNameMap.put(TAG_TILE_LENGTH, "Tile Length");
        _tagNameMap.put(TAG_TILE_OFFSETS, "Tile Offsets");
        _tagNameMap.put(TAG_TILE_BYTE_COUNTS, "Tile Byte Counts");
        _tagNameMap.put(TAG_JPEG_TABLES, "JPEG Tables");
        _tagNameMap.put(TAG_CFA_REPEAT_PATTERN_DIM, "CFA Repeat Pattern Dim");
        _tagNameMap.put(TAG_CFA_PATTERN_2, "CFA Pattern");
        _tagNameMap.put(TAG_BATTERY_LEVEL, "Battery Level");
        _tagNameMap.put(TAG_IPTC_NAA, "IPTC/NAA");
        _tagNameMap.put(TAG_INTER_COLOR_PROFILE, "Inter Color Profile");
        _tagNameMap.put(TAG_SPECTRAL_SENSITIVITY, "Spectral Sensitivity");
        _tagNameMap.put(TAG_OPTO_ELECTRIC_CONVERSION_FUNCTION, "Opto-electric Conversion Function (OECF)");
        _tagNameMap.put(TAG_INTERLACE, "Interlace");
        _tagNameMap.put(TAG_TIME_ZONE_OFFSET, "Time Zone Offset");
        _tagNameMap.put(TAG_SELF_TIMER_MODE, "Self Timer Mode");
        _tagNameMap.put(TAG_FLASH_ENERGY, "Flash Energy");
        _tagNameMap.put(TAG_SPATIAL_FREQ_RESPONSE, "Spatial Frequency Response");
        _tagNameMap.put(TAG_NOISE, "Noise");
        _tagNameMap.put(TAG_IMAGE_NUMBER, "Image Number");
        _tagNameMap.put(TAG_SECURITY_CLASSIFICATION, "Security Classification");
        _tagNameMap.put(TAG_IMAGE_HISTORY, "Image History");
        _tagNameMap.put(TAG_SUBJECT_LOCATION, "Subject Location");
        _tagNameMap.put(TAG_EXPOSURE_INDEX_2, "Exposure Index");
        _tagNameMap.put(TAG_TIFF_EP_STANDARD_ID, "TIFF/EP Standard ID");
        _tagNameMap.put(TAG_FLASH_ENERGY_2, "Flash Energy");
        _tagNameMap.put(TAG_SPATIAL_FREQ_RESPONSE_2, "Spatial Frequency Response");
        _tagNameMap.put(TAG_SUBJECT_LOCATION_2, "Subject Location");
        _tagNameMap.put(TAG_PAGE_NAME, "Page Name");
        _tagNameMap.put(TAG_EXPOSURE_TIME, "Exposure Time");
        _tagNameMap.put(TAG_FNUMBER, "F-Number");
        _tagNameMap.put(TAG_EXPOSURE_PROGRAM, "Exposure Program");
        _tagNameMap.put(TAG_ISO_EQUIVALENT, "ISO Speed Ratings");
        _tagNameMap.put(TAG_EXIF_VERSION, "Exif Version");
        _tagNameMap.put(TAG_DATETIME_ORIGINAL, "Date/Time Original");
        _tagNameMap.put(TAG_DATETIME_DIGITIZED, "Date/Time Digitized");
        _tagNameMap.put(TAG_COMPONENTS_CONFIGURATION, "Components Configuration");
        _tagNameMap.put(TAG_COMPRESSED_AVERAGE_BITS_PER_PIXEL, "Compressed Bits Per Pixel");
        _tagNameMap.put(TAG_SHUTTER_SPEED, "Shutter Speed Value");
        _tagNameMap.put(TAG_BRIGHTNESS_VALUE, "Brightness Value");
        _tagNameMap.put(TAG_EXPOSURE_BIAS, "Exposure Bias Value");
        _tagNameMap.put(TAG_MAX_APERTURE, "Max Aperture Value");
        _tagNameMap.put(TAG_SUBJECT_DISTANCE, "Subject Distance");
        _tagNameMap.put(TAG_METERING_MODE, "Metering Mode");
        _tagNameMap.put(TAG_LIGHT_SOURCE, "White Balance");
        _tagNameMap.put(TAG_FLASH, "Flash");
        _tagNameMap.put(TAG_FOCAL_LENGTH, "Focal Length");
        _tagNameMap.put(TAG_USER_COMMENT, "User Comment");
        _tagNameMap.put(TAG_SUBSECOND_TIME, "Sub-Sec Time");
        _tagNameMap.put(TAG_SUBSECOND_TIME_ORIGINAL, "Sub-Sec Time Original");
        _tagNameMap.put(TAG_SUBSECOND_TIME_DIGITIZED, "Sub-Sec Time Digitized");
        _tagNameMap.put(TAG_FLASHPIX_VERSION, "FlashPix Version");
        _tagNameMap.put(TAG_COLOR_SPACE, "Color Space");
        _tagNameMap.put(TAG_EXIF_IMAGE_WIDTH, "Exif Image Width");
        _tagNameMap.put(TAG_EXIF_IMAGE_HEIGHT, "Exif Image Height");
        _tagNameMap.put(TAG_RELATED_SOUND_FILE, "Related Sound File");
        _tagNameMap.put(TAG_FOCAL_PLANE_X_RES, "Focal Plane X Resolution");
        _tagNameMap.put(TAG_FOCAL_PLANE_Y_RES, "Focal Plane Y Resolution");
        _tagNameMap.put(TAG_FOCAL_PLANE_UNIT, "Focal Plane Resolution Unit");
        _tagNameMap.put(TAG_EXPOSURE_INDEX, "Exposure Index");
        _tagNameMap.put(TAG_SENSING_METHOD, "Sensing Method");
        _tagNameMap.put(TAG_FILE_SOURCE, "File Source");
        _tagNameMap.put(TAG_SCENE_TYPE, "Scene Type");
        _tagNameMap.put(TAG_CFA_PATTERN, "CFA Pattern");
        _tagNameMap.put(TAG_CUSTOM_RENDERED, "Custom Rendered");
        _tagNameMap.put(TAG_EXPOSURE_MODE, "Exposure Mode");
        _tagNameMap.put(TAG_WHITE_BALANCE_MODE, "White Balance Mode");
        _tagNameMap.put(TAG_DIGITAL_ZOOM_RATIO, "Digital Zoom Ratio");
        _tagNameMap.put(TAG_35MM_FILM_EQUIV_FOCAL_LENGTH, "Focal Length 35");
        _tagNameMap.put(TAG_SCENE_CAPTURE_TYPE, "Scene Capture Type");
        _tagNameMap.put(TAG_GAIN_CONTROL, "Gain Control");
        _tagNameMap.put(TAG_CONTRAST, "Contrast");
        _tagNameMap.put(TAG_SATURATION, "Saturation");
        _tagNameMap.put(TAG_SHARPNESS, "Sharpness");
        _tagNameMap.put(TAG_DEVICE_SETTING_DESCRIPTION, "Device Setting Description");
        _tagNameMap.put(TAG_SUBJECT_DISTANCE_RANGE, "Subject Distance Range");
        _tagNameMap.put(TAG_IMAGE_UNIQUE_ID, "Unique Image ID");
        _tagNameMap.put(TAG_CAMERA_OWNER_NAME, "Camera Owner Name");
        _tagNameMap.put(TAG_BODY_SERIAL_NUMBER, "Body Serial Number");
        _tagNameMap.put(TAG_LENS_SPECIFICATION, "Lens Specification");
        _tagNameMap.put(TAG_LENS_MAKE, "Lens Make");
        _tagNameMap.put(TAG_LENS_MODEL, "Lens Model");
        _tagNameMap.put(TAG_LENS_SERIAL_NUMBER, "Lens Serial Number");
        _tagNameMap.put(TAG_GAMMA, "Gamma");
        _tagNameMap.put(TAG_LENS, "Lens");
        _tagNameMap.put(0x0156, "Transfer Range");
        _tagNameMap.put(0x0200, "JPEG Proc");
        _tagNameMap.put(0x1000, "Related Image File Format");
        _tagNameMap.put(0x1001, "Related Image Width");
        _tagNameMap.put(0x1002, "Related Image Length");
        _tagNameMap.put(0x927C, "Maker Note");
        _tagNameMap.put(0xA005, "Interoperability Offset");
    }

    public ExifSubIFDDirectory()
    {
        this.setDescriptor(new ExifSubIFDDescriptor(this));
    }

    @NotNull
    public String getName()
    {
        return "Exif SubIFD";
    }

    @NotNull
    protected HashMap<Integer, String> getTagNameMap()
    {
        return _tagNameMap;
    }

    /**
     * The JPEG preview found in the SubIFDs of the file.
     */
    @Nullable
    private byte[] _thumbnailData;

    @Nullable
    public byte[] getThumbnailData()
    {
        return _thumbnailData;
    }

    public void setThumbnailData(@Nullable final byte[] thumbnailBytes)
    {
        _thumbnailData = thumbnailBytes;
    }
}
