package com.calvifen.testsupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Small RAW-like files for the tests: TIFF structures that keep an embedded JPEG preview or an RGB
 * thumbnail where each camera format keeps it (NEF, CR2, RW2, ORF), with the usual IFD0 and Exif
 * tags. No sensor data worth the name: the app only reads the previews and the tags.
 */
public final class RawFixtures {

    private RawFixtures() {
    }

    /** A plain one-colour JPEG, written with the JVM's ImageIO. */
    public static byte[] jpeg(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Nikon: IFD0 holds an 8-bit RGB thumbnail in strips, a SubIFD the JPEG preview, another the CFA data. */
    public static byte[] nef(byte[] preview, int thumbW, int thumbH, int orientation) {
        byte[] rgb = new byte[thumbW * thumbH * 3];
        for (int i = 0; i < rgb.length; i += 3) {
            rgb[i] = (byte) 200;
        }
        Ifd sensor = new Ifd().l(0xFE, 0).l(0x100, 64).l(0x101, 48).s(0x103, 1).s(0x106, 32803)
                .blob(0x111, new byte[256]).l(0x117, 256);
        Ifd jpeg = new Ifd().l(0xFE, 1).s(0x103, 6).jpeg(preview);
        Ifd ifd0 = camera("NIKON CORPORATION", "NIKON D700", orientation).l(0xFE, 1)
                .l(0x100, thumbW).l(0x101, thumbH).s(0x102, 8, 8, 8).s(0x103, 1).s(0x106, 2)
                .blob(0x111, rgb).s(0x115, 3).l(0x116, thumbH).l(0x117, rgb.length)
                .sub(0x14A, jpeg, sensor);
        return tiff(false, 42, ifd0);
    }

    /** Canon CR2: the big JPEG in the strips of IFD0, the small one in IFD1. */
    public static byte[] cr2(byte[] big, byte[] thumb) {
        Ifd ifd1 = new Ifd().s(0x103, 6).jpeg(thumb);
        Ifd ifd0 = camera("Canon", "Canon EOS 5D", 1).s(0x103, 6).blob(0x111, big).l(0x117, big.length);
        ifd0.next = ifd1;
        return tiff(true, 42, ifd0);
    }

    /** Panasonic RW2: marker 0x55 in place of 42, the JPEG in the JpgFromRaw tag (0x2E) of IFD0. */
    public static byte[] rw2(byte[] jpgFromRaw) {
        Ifd ifd0 = camera("Panasonic", "DMC-GH1", 1).s(0x103, 34316).blob(0x111, new byte[256]).u(0x2E, jpgFromRaw);
        return tiff(true, 0x55, ifd0);
    }

    /**
     * Olympus ORF: marker "RO"; the preview is found through the maker note ("OLYMPUS\0II\3\0",
     * offsets from its start), whose CameraSettings IFD (0x2020) gives its offset and length.
     */
    public static byte[] orf(byte[] preview) {
        Ifd settings = new Ifd().u(0x0000, ascii("0100")).l(0x100, 1).blob(0x101, preview).l(0x102, preview.length);
        Ifd notes = new Ifd().u(0x0000, ascii("0100")).sub(0x2020, settings);
        byte[] makerNote = new Writer(true).header(ascii("OLYMPUS\0II\3\0")).write(notes);
        Ifd exif = exif().u(0x927C, makerNote);
        Ifd ifd0 = new Ifd().a(0x10F, "OLYMPUS IMAGING CORP.").a(0x110, "E-3").s(0x112, 1)
                .l(0x100, 64).l(0x101, 48).s(0x103, 1).s(0x106, 1).blob(0x111, new byte[256]).l(0x117, 256)
                .sub(0x8769, exif);
        return tiff(true, 0x4F52, ifd0);
    }

    /** IFD0 tags of a camera, with its Exif IFD. */
    private static Ifd camera(String make, String model, int orientation) {
        return new Ifd().a(0x10F, make).a(0x110, model).s(0x112, orientation).a(0x132, "2015:06:01 10:20:30")
                .sub(0x8769, exif());
    }

    /** Exposure 1/250 s, f/5.6, ISO 200, 50 mm, date taken. */
    private static Ifd exif() {
        return new Ifd().r(0x829A, 1, 250).r(0x829D, 56, 10).s(0x8827, 200).a(0x9003, "2015:06:01 10:20:30")
                .r(0x920A, 50, 1);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] tiff(boolean intel, int marker, Ifd ifd0) {
        Writer w = new Writer(intel);
        w.raw(ascii(intel ? "II" : "MM"));
        w.u16(marker);
        w.u32(8);
        return w.write(ifd0);
    }

    /** An IFD: entries {tag, TIFF type, count, value bytes or blobs or child IFDs}. */
    static final class Ifd {
        final List<Object[]> entries = new ArrayList<>();
        Ifd next;

        Ifd s(int tag, int... v) {
            entries.add(new Object[] {tag, 3, v.length, v});
            return this;
        }

        Ifd l(int tag, long v) {
            entries.add(new Object[] {tag, 4, 1, new long[] {v}});
            return this;
        }

        Ifd r(int tag, long num, long den) {
            entries.add(new Object[] {tag, 5, 1, new long[] {num, den}});
            return this;
        }

        Ifd a(int tag, String v) {
            byte[] s = ascii(v + "\0");
            entries.add(new Object[] {tag, 2, s.length, s});
            return this;
        }

        Ifd u(int tag, byte[] v) {
            entries.add(new Object[] {tag, 7, v.length, v});
            return this;
        }

        /** A LONG offset to data stored elsewhere in the file. */
        Ifd blob(int tag, byte[] data) {
            entries.add(new Object[] {tag, 4, 1, data, "blob"});
            return this;
        }

        /** LONG offsets to child IFDs. */
        Ifd sub(int tag, Ifd... children) {
            entries.add(new Object[] {tag, 4, children.length, children});
            return this;
        }

        /** JPEGInterchangeFormat / Length. */
        Ifd jpeg(byte[] data) {
            return blob(0x201, data).l(0x202, data.length);
        }
    }

    /** Lays out IFDs and their data; offsets count from the start of the buffer. */
    static final class Writer {
        final boolean intel;
        byte[] buf = new byte[0];
        int size;

        Writer(boolean intel) {
            this.intel = intel;
        }

        Writer header(byte[] header) {
            raw(header);
            return this;
        }

        byte[] write(Ifd root) {
            place(root);
            byte[] out = new byte[size];
            System.arraycopy(buf, 0, out, 0, size);
            return out;
        }

        /** Writes the IFD (entries sorted by tag) and everything it points to; returns its offset. */
        int place(Ifd ifd) {
            align();
            int at = size;
            List<Object[]> entries = new ArrayList<>(ifd.entries);
            entries.sort((x, y) -> Integer.compare((Integer) x[0], (Integer) y[0]));
            raw(new byte[2 + 12 * entries.size() + 4]);
            int pos = at;
            pos = put16(pos, entries.size());
            for (Object[] e : entries) {
                int type = (Integer) e[1];
                int count = (Integer) e[2];
                pos = put16(pos, (Integer) e[0]);
                pos = put16(pos, type);
                pos = put32(pos, count);
                byte[] value = value(e);
                if (value.length <= 4) {
                    System.arraycopy(value, 0, buf, pos, value.length);
                } else {
                    align();
                    put32(pos, size);
                    raw(value);
                }
                pos += 4;
            }
            put32(pos, ifd.next == null ? 0 : place(ifd.next));
            return at;
        }

        private byte[] value(Object[] e) {
            Object v = e[3];
            Writer w = new Writer(intel);
            if (e.length > 4) { // blob: the data goes after, the entry holds its offset
                align();
                w.u32(size);
                raw((byte[]) v);
            } else if (v instanceof Ifd[]) {
                for (Ifd child : (Ifd[]) v) {
                    w.u32(place(child));
                }
            } else if (v instanceof int[]) {
                for (int x : (int[]) v) {
                    w.u16(x);
                }
            } else if (v instanceof long[]) {
                for (long x : (long[]) v) {
                    w.u32(x);
                }
            } else {
                w.raw((byte[]) v);
            }
            return w.write0();
        }

        private byte[] write0() {
            byte[] out = new byte[size];
            System.arraycopy(buf, 0, out, 0, size);
            return out;
        }

        void raw(byte[] b) {
            ensure(size + b.length);
            System.arraycopy(b, 0, buf, size, b.length);
            size += b.length;
        }

        void align() {
            if ((size & 1) != 0) {
                raw(new byte[1]);
            }
        }

        void u16(int v) {
            raw(new byte[2]);
            put16(size - 2, v);
        }

        void u32(long v) {
            raw(new byte[4]);
            put32(size - 4, v);
        }

        int put16(int at, int v) {
            buf[at + (intel ? 0 : 1)] = (byte) v;
            buf[at + (intel ? 1 : 0)] = (byte) (v >> 8);
            return at + 2;
        }

        int put32(int at, long v) {
            for (int i = 0; i < 4; i++) {
                buf[at + (intel ? i : 3 - i)] = (byte) (v >> (8 * i));
            }
            return at + 4;
        }

        private void ensure(int n) {
            if (n > buf.length) {
                byte[] bigger = new byte[Math.max(n, buf.length * 2)];
                System.arraycopy(buf, 0, bigger, 0, size);
                buf = bigger;
            }
        }
    }
}
