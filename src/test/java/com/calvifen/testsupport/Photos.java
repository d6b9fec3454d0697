package com.calvifen.testsupport;

import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Real image files for the tests, written with the JVM's ImageIO (no Android graphics needed). */
public final class Photos {

    private Photos() {
    }

    /** A new empty folder under external storage, where a user keeps photos. */
    public static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        return dir;
    }

    public static File jpeg(File dir, String name, int w, int h, int rgb) throws IOException {
        return write(dir, name, w, h, rgb, "jpg");
    }

    public static File png(File dir, String name, int w, int h, int rgb) throws IOException {
        return write(dir, name, w, h, rgb, "png");
    }

    private static File write(File dir, String name, int w, int h, int rgb, String format) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(dir, name);
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("no writer for " + format);
        }
        return file;
    }
}
