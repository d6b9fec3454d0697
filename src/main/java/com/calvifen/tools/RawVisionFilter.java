/*
 * Accepts files by extension like RawFilter, but each group of types can be switched on or off:
 * raw formats, JPEG, PNG, MOV and folders. Every flag starts true, so a new instance accepts
 * everything until setShowStatus narrows it. MTPManager's scan uses the string form on upper-cased
 * MTP object names.
 */
package com.calvifen.tools;

import java.io.File;
import java.io.FileFilter;

public class RawVisionFilter implements FileFilter{

    /**
     * All flags start true, so a filter that was never configured shows every type and every
     * folder.
     */
    boolean showRaw = true;
    boolean showJpg = true;
    boolean showPng = true;
    boolean showMov = true;
    boolean showFolders = true;

    /**
     * Replaces all five flags at once; there is no setter for a single group.
     */
    public void setShowStatus(boolean showRaw, boolean showJpg, boolean showPng, boolean showMov, boolean showFolders){

        this.showRaw = showRaw;
        this.showJpg = showJpg;
        this.showPng = showPng;
        this.showMov = showMov;
        this.showFolders = showFolders;

    }

    @Override
    public boolean accept(File pathname) {

        // Directories depend on showFolders alone, never on their names.
        if (pathname.isDirectory()){
            if (showFolders) return true;
            else return false;
        }

        String filename = pathname.getName().toUpperCase();
        return accept(filename);
    }

    /**
     * Expects an upper-case name and checks the enabled groups in turn; a suffix whose group is
     * switched off falls through to false, so with showRaw false "A.NEF" is rejected while "A.JPG"
     * still passes.
     */
    public boolean accept(String filename){

        if (showRaw) {
            if (filename.endsWith(".NEF")) {
                return true;
            } else if (filename.endsWith(".CR2")) {
                return true;
            } else if (filename.endsWith(".CRW")) {
                return true;
            } else if (filename.endsWith(".ARW")) {
                return true;
            } else if (filename.endsWith(".DNG")) {
                return true;
            } else if (filename.endsWith(".PEF")) {
                return true;
            } else if (filename.endsWith(".ORF")) {
                return true;
            } else if (filename.endsWith(".SRW")) {
                return true;
            } else if (filename.endsWith(".RAF")) {
                return true;
            } else if (filename.endsWith(".RW2")) {
                return true;
            } else if (filename.endsWith(".3FR")) {
                return true;
            }
        }

        if (showJpg) {
            if (filename.endsWith(".JPG")) {
                return true;
            } else if (filename.endsWith(".JPEG")) {
                return true;
            }
        }

        if (showPng) {
            if (filename.endsWith(".PNG")) {
                return true;
            }
        }

        if (showMov) {
            if (filename.endsWith(".MOV")) {
                return true;
            }
        }

        return false;
    }
}
