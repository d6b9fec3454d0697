/*
 * Replacement of com.drew.imaging.ImageMetadataReader of metadata-extractor's fork, which the app
 * was built against. The fork's readMetadata(File, boolean) reads JPEG and PSD files as the served
 * metadata-extractor 2.6.2 does, and also the RAW formats, and fills the preview data of the directories: the parsing of the JPEG, PSD and TIFF/Exif structures
 * is handed to the served library (JpegMetadataReader, PsdMetadataReader, ExifReader); the previews
 * are read here from the TIFF IFDs (JPEG offset/length or strip tags), the CIFF heaps (CRW), the X3F
 * directory and the RAF header.
 */
package com.drew.imaging;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.imaging.psd.PsdMetadataReader;
import com.drew.lang.BufferBoundsException;
import com.drew.lang.BufferReader;
import com.drew.lang.RandomAccessFileReader;
import com.drew.lang.annotations.NotNull;
import com.drew.lang.annotations.Nullable;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.OlympusCameraSettingsDirectory;
import com.drew.metadata.exif.SAMSUNGExifsDirectory;
import com.drew.metadata.exif.StartPanasonicExifsDirectory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Obtains metadata from all supported file formats: JPEG, PSD, TIFF and the RAW formats NEF, CR2,
 * CRW, DNG, ARW, PEF, RAF, RW2, ORF, SRW, 3FR and X3F.
 */
public class ImageMetadataReader
{
    private static final int JPEG_FILE_MAGIC_NUMBER = 0xFFD8;
    private static final int MOTOROLA_TIFF_MAGIC_NUMBER = 0x4D4D;  // "MM"
    private static final int INTEL_TIFF_MAGIC_NUMBER = 0x4949;     // "II"
    private static final int PSD_MAGIC_NUMBER = 0x3842;            // "8B"

    // TIFF tags that locate the image of an IFD
    private static final int TAG_COMPRESSION = 0x0103;
    private static final int TAG_PHOTOMETRIC_INTERPRETATION = 0x0106;
    private static final int TAG_STRIP_OFFSETS = 0x0111;
    private static final int TAG_STRIP_BYTE_COUNTS = 0x0117;
    private static final int TAG_SUB_IFDS = 0x014A;
    private static final int TAG_JPEG_OFFSET = 0x0201;
    private static final int TAG_JPEG_LENGTH = 0x0202;
    private static final int TAG_EXIF_IFD = 0x8769;
    private static final int TAG_MAKER_NOTE = 0x927C;
    /** JpgFromRaw of the Panasonic RW2 IFD0 */
    private static final int TAG_PANASONIC_JPG_FROM_RAW = 0x002E;
    /** CameraSettings sub-IFD of the Olympus maker note */
    private static final int TAG_OLYMPUS_CAMERA_SETTINGS = 0x2020;

    /** RW2 files carry this marker in place of TIFF's 42, ORF files "RO" or "RS" */
    private static final int TIFF_MARKER = 42;
    private static final int PANASONIC_RAW_MARKER = 0x55;

    /** Bytes of one value of each TIFF type (1 BYTE .. 12 DOUBLE, 13 IFD) */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4};

    /** A larger image is sensor data, not a preview */
    private static final long MAX_IMAGE_BYTES = 64L * 1024 * 1024;

    /**
     * Reads the metadata of the file and the previews it embeds: the image of IFD0 goes to
     * ExifIFD0Directory, the JPEG preview of the SubIFDs to ExifSubIFDDirectory (and, when the file
     * has no IFD1 thumbnail, to ExifThumbnailDirectory), the JpgFromRaw of RW2 files to
     * StartPanasonicExifsDirectory, the preview of ORF maker notes to OlympusCameraSettingsDirectory.
     * Metadata.filename is set to the name of the file.
     *
     * @param quick true skips the maker-note sub-directories (Olympus camera settings), which only the
     *              ORF previews and the full listing need
     */
    @NotNull
    public static Metadata readMetadata(@NotNull File file, boolean quick) throws ImageProcessingException, IOException
    {
        Metadata metadata;
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            RandomAccessFileReader reader = new RandomAccessFileReader(randomAccessFile);
            if (reader.getLength() < 16)
                throw new ImageProcessingException("File format is not supported");
            reader.setMotorolaByteOrder(true);
            int magicNumber = reader.getUInt16(0);
            String signature = reader.getString(0, 8);

            if ((magicNumber & JPEG_FILE_MAGIC_NUMBER) == JPEG_FILE_MAGIC_NUMBER)
                metadata = JpegMetadataReader.readMetadata(file);
            else if (magicNumber == PSD_MAGIC_NUMBER)
                metadata = PsdMetadataReader.readMetadata(file);
            else if (signature.equals("FUJIFILM"))
                metadata = readRaf(reader);
            else if (signature.startsWith("FOVb"))
                metadata = readX3f(reader);
            else if ((magicNumber == INTEL_TIFF_MAGIC_NUMBER || magicNumber == MOTOROLA_TIFF_MAGIC_NUMBER) && reader.getString(6, 8).equals("HEAPCCDR"))
                metadata = readCiff(reader);
            else if (magicNumber == INTEL_TIFF_MAGIC_NUMBER || magicNumber == MOTOROLA_TIFF_MAGIC_NUMBER)
                metadata = readTiff(reader, file.getName(), quick);
            else
                throw new ImageProcessingException("File format is not supported");
        } catch (BufferBoundsException e) {
            throw new ImageProcessingException("File data could not be read", e);
        } finally {
            randomAccessFile.close();
        }
        metadata.filename = file.getName();
        return metadata;
    }

    /**
     * TIFF-based files (NEF, CR2, DNG, ARW, PEF, SRW, 3FR, ORF, RW2): the served ExifReader reads the
     * IFDs, then the preview data are read from IFD0 and its SubIFDs.
     */
    @NotNull
    private static Metadata readTiff(@NotNull RandomAccessFileReader reader, @NotNull String fileName, boolean quick) throws BufferBoundsException
    {
        Metadata metadata = new Metadata();
        reader.setMotorolaByteOrder(reader.getUInt8(0) == 'M');
        int marker = reader.getUInt16(2);
        new ExifReader().extractTiff(marker == TIFF_MARKER ? reader : new TiffMarkerReader(reader), metadata);

        ExifIFD0Directory ifd0Directory = metadata.getOrCreateDirectory(ExifIFD0Directory.class);
        Map<Integer, Entry> ifd0 = readIfd(reader, reader.getUInt32(4), 0);
        if (ifd0 == null)
            return metadata;

        byte[] ifd0Image = readImage(reader, ifd0);
        ifd0Directory.setThumbnailData(ifd0Image);

        byte[] subIfdPreview = null;
        for (long offset : values(reader, ifd0.get(TAG_SUB_IFDS))) {
            Map<Integer, Entry> subIfd = readIfd(reader, offset, 0);
            byte[] image = subIfd == null ? null : readImage(reader, subIfd);
            if (isJpeg(image) && (subIfdPreview == null || image.length > subIfdPreview.length))
                subIfdPreview = image;
        }
        byte[] preview = subIfdPreview != null ? subIfdPreview : isJpeg(ifd0Image) ? ifd0Image : null;
        if (preview != null)
            metadata.getOrCreateDirectory(ExifSubIFDDirectory.class).setThumbnailData(preview);
        if (subIfdPreview != null)
            setThumbnailPreview(metadata, subIfdPreview, false);

        Entry jpgFromRaw = ifd0.get(TAG_PANASONIC_JPG_FROM_RAW);
        if (marker == PANASONIC_RAW_MARKER && jpgFromRaw != null && jpgFromRaw.count > 0) {
            byte[] jpeg = reader.getBytes((int)jpgFromRaw.position, (int)jpgFromRaw.count);
            StartPanasonicExifsDirectory panasonicDirectory = metadata.getOrCreateDirectory(StartPanasonicExifsDirectory.class);
            for (Tag tag : ifd0Directory.getTags()) {
                if (tag.getTagType() != TAG_PANASONIC_JPG_FROM_RAW)
                    panasonicDirectory.setObject(tag.getTagType(), ifd0Directory.getObject(tag.getTagType()));
            }
            panasonicDirectory.setThumbnailData(jpeg);
            mergeJpegMetadata(metadata, jpeg);
            setThumbnailPreview(metadata, jpeg, true);
        }

        // Samsung SRW files are described by the Exif tags of their own directory
        ExifSubIFDDirectory exifDirectory = metadata.getDirectory(ExifSubIFDDirectory.class);
        if (fileName.toUpperCase().endsWith(".SRW") && exifDirectory != null) {
            SAMSUNGExifsDirectory samsungDirectory = metadata.getOrCreateDirectory(SAMSUNGExifsDirectory.class);
            for (Tag tag : exifDirectory.getTags())
                samsungDirectory.setObject(tag.getTagType(), exifDirectory.getObject(tag.getTagType()));
        }

        if (!quick)
            readOlympusCameraSettings(reader, metadata, ifd0);
        return metadata;
    }

    /**
     * The CameraSettings sub-IFD of an Olympus maker note (ORF) holds the offset and length of the
     * JPEG preview, counted from the maker note start ("OLYMPUS\0" notes) or from the TIFF header
     * ("OLYMP\0" notes).
     */
    private static void readOlympusCameraSettings(@NotNull RandomAccessFileReader reader, @NotNull Metadata metadata, @NotNull Map<Integer, Entry> ifd0) throws BufferBoundsException
    {
        long[] exifOffset = values(reader, ifd0.get(TAG_EXIF_IFD));
        Map<Integer, Entry> exifIfd = exifOffset.length == 0 ? null : readIfd(reader, exifOffset[0], 0);
        Entry makerNote = exifIfd == null ? null : exifIfd.get(TAG_MAKER_NOTE);
        if (makerNote == null || makerNote.count < 16)
            return;

        int start = (int)makerNote.position;
        boolean motorolaByteOrder = reader.isMotorolaByteOrder();
        long base;
        long notesOffset;
        if (reader.getString(start, 8).equals("OLYMPUS\0")) {
            base = start;
            notesOffset = start + 12;
            reader.setMotorolaByteOrder(reader.getString(start + 8, 2).equals("MM"));
        } else if (reader.getString(start, 6).equals("OLYMP\0")) {
            base = 0;
            notesOffset = start + 8;
        } else {
            return;
        }
        try {
            Map<Integer, Entry> notes = readIfd(reader, notesOffset, base);
            Entry settingsEntry = notes == null ? null : notes.get(TAG_OLYMPUS_CAMERA_SETTINGS);
            if (settingsEntry == null)
                return;
            // an UNDEFINED entry holds the sub-IFD itself, an IFD/LONG entry its offset
            long[] settingsOffset = values(reader, settingsEntry);
            long settingsStart = settingsEntry.type == 7 ? settingsEntry.position : settingsOffset.length == 0 ? -1 : base + settingsOffset[0];
            Map<Integer, Entry> settings = readIfd(reader, settingsStart, base);
            if (settings == null)
                return;

            OlympusCameraSettingsDirectory directory = metadata.getOrCreateDirectory(OlympusCameraSettingsDirectory.class);
            Entry version = settings.get(OlympusCameraSettingsDirectory.TAG_CAMERA_SETTINGS_VERSION);
            if (version != null && version.count > 0 && version.count <= 16)
                directory.setString(OlympusCameraSettingsDirectory.TAG_CAMERA_SETTINGS_VERSION, reader.getString((int)version.position, (int)version.count).trim());
            long valid = number(reader, settings, OlympusCameraSettingsDirectory.TAG_PREVIEW_IMAGE_VALID, 1);
            long offset = number(reader, settings, OlympusCameraSettingsDirectory.TAG_PREVIEW_IMAGE_OFFSET, -1);
            long length = number(reader, settings, OlympusCameraSettingsDirectory.TAG_PREVIEW_IMAGE_LENGTH, 0);
            if (settings.containsKey(OlympusCameraSettingsDirectory.TAG_PREVIEW_IMAGE_VALID))
                directory.setLong(OlympusCameraSettingsDirectory.TAG_PREVIEW_IMAGE_VALID, valid);
            if (offset >= 0)
                directory.setLong(OlympusCameraSettingsDirectory.TAG_PREVIEW_IMAGE_OFFSET, offset);
            if (settings.containsKey(OlympusCameraSettingsDirectory.TAG_PREVIEW_IMAGE_LENGTH))
                directory.setLong(OlympusCameraSettingsDirectory.TAG_PREVIEW_IMAGE_LENGTH, length);
            if (valid != 0 && offset >= 0 && length > 0 && length <= MAX_IMAGE_BYTES)
                directory.setThumbnailData(reader.getBytes((int)(base + offset), (int)length));
        } finally {
            reader.setMotorolaByteOrder(motorolaByteOrder);
        }
    }

    /**
     * Canon CRW (CIFF): the JpgFromRaw record (0x2007) of the heaps is the preview; MakeModel
     * (0x080A) and the rotation of ImageInfo (0x1810) are kept in ExifIFD0Directory too.
     */
    @NotNull
    private static Metadata readCiff(@NotNull RandomAccessFileReader reader) throws BufferBoundsException
    {
        reader.setMotorolaByteOrder(reader.getUInt8(0) == 'M');
        Metadata metadata = new Metadata();
        ExifIFD0Directory directory = metadata.getOrCreateDirectory(ExifIFD0Directory.class);
        readCiffHeap(reader, reader.getUInt32(2), reader.getLength(), directory, 0);
        return metadata;
    }

    private static void readCiffHeap(@NotNull RandomAccessFileReader reader, long start, long end, @NotNull ExifIFD0Directory directory, int depth) throws BufferBoundsException
    {
        if (end - start < 6)
            return;
        long table = start + reader.getUInt32((int)end - 4);
        if (table < start || table + 2 > end)
            return;
        int count = reader.getUInt16((int)table);
        for (int i = 0; i < count && table + 2 + 10L * (i + 1) <= end; i++) {
            int entry = (int)(table + 2 + 10 * i);
            int tag = reader.getUInt16(entry);
            if ((tag & 0xC000) != 0)
                continue; // value kept in the record itself
            long size = reader.getUInt32(entry + 2);
            long offset = start + reader.getUInt32(entry + 6);
            if (offset + size > end)
                continue;
            int type = tag & 0x3800;
            int id = tag & 0x3FFF;
            if (type == 0x2800 || type == 0x3000) {
                if (depth < 8)
                    readCiffHeap(reader, offset, offset + size, directory, depth + 1);
            } else if (id == 0x2007) {
                directory.setThumbnailData(reader.getBytes((int)offset, (int)size));
            } else if (id == 0x080A) {
                String[] makeModel = reader.getString((int)offset, (int)size).split("\0");
                if (makeModel.length > 0)
                    directory.setString(ExifIFD0Directory.TAG_MAKE, makeModel[0]);
                if (makeModel.length > 1)
                    directory.setString(ExifIFD0Directory.TAG_MODEL, makeModel[1]);
            } else if (id == 0x1810 && size >= 16) {
                int rotation = reader.getInt32((int)offset + 12);
                directory.setInt(ExifIFD0Directory.TAG_ORIENTATION, rotation == 90 ? 6 : rotation == 180 ? 3 : rotation == 270 ? 8 : 1);
            }
        }
    }

    /**
     * Sigma X3F: the directory at the end of the file lists the image sections; the largest JPEG
     * one (format 18) is the preview. Its own Exif data are merged in.
     */
    @NotNull
    private static Metadata readX3f(@NotNull RandomAccessFileReader reader) throws BufferBoundsException
    {
        reader.setMotorolaByteOrder(false);
        Metadata metadata = new Metadata();
        int directoryOffset = (int)reader.getUInt32((int)reader.getLength() - 4);
        long bestOffset = -1;
        long bestLength = 0;
        if (reader.getString(directoryOffset, 4).equals("SECd")) {
            long count = reader.getUInt32(directoryOffset + 8);
            for (int i = 0; i < count && i < 1000; i++) {
                int entry = directoryOffset + 12 + 12 * i;
                long offset = reader.getUInt32(entry);
                long length = reader.getUInt32(entry + 4);
                String type = reader.getString(entry + 8, 4);
                // "SECi", version, type, format, columns, rows, row size, then the data
                if ((type.equals("IMAG") || type.equals("IMA2")) && length > 28 && length - 28 > bestLength
                        && reader.getString((int)offset, 4).equals("SECi") && reader.getUInt32((int)offset + 12) == 18) {
                    bestOffset = offset + 28;
                    bestLength = length - 28;
                }
            }
        }
        byte[] preview = bestOffset < 0 ? null : reader.getBytes((int)bestOffset, (int)bestLength);
        if (isJpeg(preview))
            mergeJpegMetadata(metadata, preview);
        metadata.getOrCreateDirectory(ExifIFD0Directory.class).setThumbnailData(isJpeg(preview) ? preview : null);
        return metadata;
    }

    /**
     * Fujifilm RAF: the header gives the offset (84) and length (88) of the embedded JPEG, whose Exif
     * data describe the picture; the JPEG itself is the preview.
     */
    @NotNull
    private static Metadata readRaf(@NotNull RandomAccessFileReader reader) throws BufferBoundsException
    {
        reader.setMotorolaByteOrder(true);
        Metadata metadata = new Metadata();
        byte[] jpeg = reader.getBytes((int)reader.getUInt32(84), (int)reader.getUInt32(88));
        if (isJpeg(jpeg)) {
            mergeJpegMetadata(metadata, jpeg);
            setThumbnailPreview(metadata, jpeg, true);
        }
        return metadata;
    }

    /**
     * Puts a JPEG preview in ExifThumbnailDirectory, unless replace is false and an IFD1 thumbnail is
     * there already.
     */
    private static void setThumbnailPreview(@NotNull Metadata metadata, @NotNull byte[] jpeg, boolean replace)
    {
        ExifThumbnailDirectory directory = metadata.getDirectory(ExifThumbnailDirectory.class);
        if (!replace && directory != null && directory.hasThumbnailData())
            return;
        directory = metadata.getOrCreateDirectory(ExifThumbnailDirectory.class);
        directory.setThumbnailData(jpeg);
        directory.setInt(ExifThumbnailDirectory.TAG_THUMBNAIL_COMPRESSION, 6);
    }

    /**
     * Adds the metadata of an embedded JPEG, keeping the tags already read from the file.
     */
    private static void mergeJpegMetadata(@NotNull Metadata metadata, @NotNull byte[] jpeg)
    {
        Metadata embedded;
        try {
            embedded = JpegMetadataReader.readMetadata(new ByteArrayInputStream(jpeg));
        } catch (JpegProcessingException e) {
            return;
        }
        for (Directory source : embedded.getDirectories()) {
            Directory target = metadata.getOrCreateDirectory(source.getClass());
            for (Tag tag : source.getTags()) {
                if (!target.containsTag(tag.getTagType()))
                    target.setObject(tag.getTagType(), source.getObject(tag.getTagType()));
            }
        }
    }

    /**
     * The image of an IFD: the JPEG at JPEGInterchangeFormat/Length, else the strips when they hold
     * a JPEG (compression 6 or 7) or 8-bit RGB pixels (compression 1). Sensor data give null.
     */
    @Nullable
    private static byte[] readImage(@NotNull BufferReader reader, @NotNull Map<Integer, Entry> ifd) throws BufferBoundsException
    {
        long photometric = number(reader, ifd, TAG_PHOTOMETRIC_INTERPRETATION, -1);
        if (photometric == 32803 || photometric == 34892) // CFA, linear raw
            return null;
        if (ifd.containsKey(TAG_JPEG_OFFSET) && ifd.containsKey(TAG_JPEG_LENGTH)) {
            long offset = number(reader, ifd, TAG_JPEG_OFFSET, 0);
            long length = number(reader, ifd, TAG_JPEG_LENGTH, 0);
            if (length <= 0 || length > MAX_IMAGE_BYTES || offset + length > reader.getLength())
                return null;
            return reader.getBytes((int)offset, (int)length);
        }
        long compression = number(reader, ifd, TAG_COMPRESSION, 1);
        if (compression == 1 ? photometric != 2 : compression != 6 && compression != 7)
            return null;
        long[] offsets = values(reader, ifd.get(TAG_STRIP_OFFSETS));
        long[] counts = values(reader, ifd.get(TAG_STRIP_BYTE_COUNTS));
        if (offsets.length == 0 || offsets.length != counts.length)
            return null;
        long total = 0;
        for (int i = 0; i < counts.length; i++) {
            if (offsets[i] + counts[i] > reader.getLength())
                return null;
            total += counts[i];
        }
        if (total <= 0 || total > MAX_IMAGE_BYTES)
            return null;
        byte[] data = new byte[(int)total];
        int position = 0;
        for (int i = 0; i < offsets.length; i++) {
            System.arraycopy(reader.getBytes((int)offsets[i], (int)counts[i]), 0, data, position, (int)counts[i]);
            position += counts[i];
        }
        if (compression != 1 && !isJpeg(data))
            return null;
        return data;
    }

    private static boolean isJpeg(@Nullable byte[] data)
    {
        return data != null && data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
    }

    /** One IFD entry: its type, count and the file position of its value. */
    private static class Entry
    {
        final int type;
        final long count;
        final long position;

        Entry(int type, long count, long position)
        {
            this.type = type;
            this.count = count;
            this.position = position;
        }
    }

    /**
     * Reads the entries of the IFD at offset; value offsets are counted from base. Null when the IFD
     * lies outside the file.
     */
    @Nullable
    private static Map<Integer, Entry> readIfd(@NotNull BufferReader reader, long offset, long base) throws BufferBoundsException
    {
        if (offset <= 0 || offset + 2 > reader.getLength())
            return null;
        int count = reader.getUInt16((int)offset);
        if (offset + 2 + 12L * count > reader.getLength())
            return null;
        Map<Integer, Entry> ifd = new HashMap<Integer, Entry>();
        for (int i = 0; i < count; i++) {
            int entry = (int)offset + 2 + 12 * i;
            int tag = reader.getUInt16(entry);
            int type = reader.getUInt16(entry + 2);
            long components = reader.getUInt32(entry + 4);
            if (type <= 0 || type >= TYPE_SIZES.length)
                continue;
            long size = components * TYPE_SIZES[type];
            long position = size <= 4 ? entry + 8 : base + reader.getUInt32(entry + 8);
            if (position + size > reader.getLength())
                continue;
            ifd.put(tag, new Entry(type, components, position));
        }
        return ifd;
    }

    /** The integer values of an entry (BYTE, SHORT, LONG, IFD and their signed forms). */
    @NotNull
    private static long[] values(@NotNull BufferReader reader, @Nullable Entry entry) throws BufferBoundsException
    {
        if (entry == null || entry.count > 65536)
            return new long[0];
        int size = TYPE_SIZES[entry.type];
        long[] values = new long[(int)entry.count];
        for (int i = 0; i < values.length; i++) {
            int position = (int)entry.position + i * size;
            switch (entry.type) {
                case 1: case 7: values[i] = reader.getUInt8(position); break;
                case 6: values[i] = reader.getInt8(position); break;
                case 3: values[i] = reader.getUInt16(position); break;
                case 8: values[i] = reader.getInt16(position); break;
                case 4: case 13: values[i] = reader.getUInt32(position); break;
                case 9: values[i] = reader.getInt32(position); break;
                default: return new long[0];
            }
        }
        return values;
    }

    private static long number(@NotNull BufferReader reader, @NotNull Map<Integer, Entry> ifd, int tag, long defaultValue) throws BufferBoundsException
    {
        long[] values = values(reader, ifd.get(tag));
        return values.length == 0 ? defaultValue : values[0];
    }

    /**
     * Hands a TIFF variant (ORF, RW2) to the served ExifReader, which expects 42 after the byte
     * order mark.
     */
    private static class TiffMarkerReader implements BufferReader
    {
        private final BufferReader _reader;

        TiffMarkerReader(BufferReader reader) { _reader = reader; }

        public long getLength() { return _reader.getLength(); }
        public void setMotorolaByteOrder(boolean motorolaByteOrder) { _reader.setMotorolaByteOrder(motorolaByteOrder); }
        public boolean isMotorolaByteOrder() { return _reader.isMotorolaByteOrder(); }
        public short getUInt8(int index) throws BufferBoundsException { return _reader.getUInt8(index); }
        public byte getInt8(int index) throws BufferBoundsException { return _reader.getInt8(index); }
        public int getUInt16(int index) throws BufferBoundsException { return index == 2 ? TIFF_MARKER : _reader.getUInt16(index); }
        public short getInt16(int index) throws BufferBoundsException { return _reader.getInt16(index); }
        public long getUInt32(int index) throws BufferBoundsException { return _reader.getUInt32(index); }
        public int getInt32(int index) throws BufferBoundsException { return _reader.getInt32(index); }
        public long getInt64(int index) throws BufferBoundsException { return _reader.getInt64(index); }
        public float getS15Fixed16(int index) throws BufferBoundsException { return _reader.getS15Fixed16(index); }
        public float getFloat32(int index) throws BufferBoundsException { return _reader.getFloat32(index); }
        public double getDouble64(int index) throws BufferBoundsException { return _reader.getDouble64(index); }
        public byte[] getBytes(int index, int count) throws BufferBoundsException { return _reader.getBytes(index, count); }
        public String getString(int index, int bytesRequested) throws BufferBoundsException { return _reader.getString(index, bytesRequested); }
        public String getString(int index, int bytesRequested, String charset) throws BufferBoundsException { return _reader.getString(index, bytesRequested, charset); }
        public String getNullTerminatedString(int index, int maxLengthBytes) throws BufferBoundsException { return _reader.getNullTerminatedString(index, maxLengthBytes); }
    }
}
