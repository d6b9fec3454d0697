/*
 * Wraps one directory as a node of the folder tree, holding its depth, its parent and a flag
 * telling whether its children are currently shown. Children are listed from disk on first request
 * and cached until refreshChildren. Repeated calls therefore return the same objects, which the
 * adapter relies on when it inserts rows and later removes them. Nodes sort by path.
 */
package com.calvifen.tools;

import android.util.Log;
import android.widget.ExpandableListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class FolderData implements Comparable<FolderData> {

    private File file = null;
    private int level;
    private boolean isExpanded = false;
    private ArrayList<FolderData> children = new ArrayList<FolderData>();
    private boolean isCalculated = false;
    private FolderData parent = null;
    public ExpandableListView childrenView = null;

    public FolderData(File folder, int level, FolderData parent) {
        this.file = folder;
        this.level = level;
        this.parent = parent;
    }

    public FolderData getParent() {
        return parent;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    @Override
    public String toString() {
        return this.getName();
    }

    public int getLevel() {
        return level;
    }

    public ArrayList<FolderData> calculateChildren() {
        if (isCalculated) {
            return children;
        }

        children.clear();

        File[] files = file.listFiles(new FolderFilter());
        // An unreadable folder yields null from listFiles and ends up with no children, yet it
        // still counts as calculated.
        if (files != null) {
            for (File sub : files) {
                children.add(new FolderData(sub, level + 1, this));
            }
            Collections.sort(children);
        }

        isCalculated = true;
        return children;
    }

    public ArrayList<FolderData> refreshChildren() {
        isCalculated = false;

        return calculateChildren();
    }

    public ArrayList<FolderData> getChildren() {
        return children;
    }

    /**
     * Counts the rows shown below this folder: two children, one of them expanded with three
     * collapsed children, give 5.
     */
    public int getLinesNbForView() {
        int nb = 0;

        for (FolderData f : calculateChildren()) {
            nb++;
            if (f.isExpanded()) {
                nb += f.getLinesNbForView();
            }
        }

        Log.d("app", "getLinesNbForView, folder = " + file.getPath() + ": " + nb);

        return nb;
    }

    public int calculateNbImages() {
        RawVisionFilter images = new RawVisionFilter();
        images.setShowStatus(true, true, true, true, false); // subfolders are not images
        File[] files = file.listFiles(images);

        // Unreadable folders count as having no images.
        if (files == null) {
            return 0;
        } else {
            return files.length;
        }
    }

    @Override
    public int compareTo(FolderData o) {
        // Plain string order, so case matters: /B sorts before /a.
        return getPath().compareTo(o.getPath());
    }

    public void removeChildrenFromList(ArrayList<FolderData> items) {

        for (FolderData sub : children) {

            // Descendants are removed first, but only below expanded children, since collapsed
            // ones have none in the list.
            if (sub.calculateChildren().size() != 0) {

                if (sub.isExpanded) {

                    sub.removeChildrenFromList(items);
                }
            }
            sub.setExpanded(false);
            items.remove(sub);
        }
    }

    /**
     * Accepts only directories, so files never become nodes.
     */
    static class FolderFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
                return true;
            } else {
                return false;
            }
        }
    }
}
