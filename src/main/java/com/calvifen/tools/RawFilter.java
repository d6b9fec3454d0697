/*
 * Accepts directories and files whose names end in one of a fixed set of raw camera, JPEG, PNG and
 * MOV extensions. The match is case-insensitive when going through accept(File), which upper-cases
 * the name first.
 */
package com.calvifen.tools;

import java.io.File;
import java.io.FileFilter;

public class RawFilter implements FileFilter{

    @Override
    public boolean accept(File pathname) {

        // Every directory passes, so a file walk using this filter can descend into folders.
        if (pathname.isDirectory()) return true;

        String filename = pathname.getName().toUpperCase();
        return accept(filename);
    }

    /**
     * Expects an upper-case name: "IMG.NEF" matches but "img.nef" does not.
     */
    public boolean accept(String filename){
        if (filename.endsWith(".NEF")){
            return true;
        } else if (filename.endsWith(".CR2")){
            return true;
        } else if (filename.endsWith(".CRW")){
            return true;
        } else if (filename.endsWith(".ARW")){
            return true;
        } else if (filename.endsWith(".DNG")){
            return true;
        } else if (filename.endsWith(".PEF")){
            return true;
        } else if (filename.endsWith(".ORF")){
            return true;
        } else if (filename.endsWith(".JPG")){
            return true;
        } else if (filename.endsWith(".JPEG")){
            return true;
        } else if (filename.endsWith(".PNG")){
            return true;
        } else if (filename.endsWith(".MOV")){
            return true;
        } else if (filename.endsWith(".SRW")){
            return true;
        } else if (filename.endsWith(".RAF")){
            return true;
        } else if (filename.endsWith(".RW2")){
            return true;
        } else if (filename.endsWith(".3FR")){
            return true;
        }

        // A name without any of these suffixes, including one with no extension, is rejected.
        return false;
    }
}
