/*
 * Replacement of com.drew.metadata.Metadata of metadata-extractor's fork, which the app was built
 * against. It is the served metadata-extractor 2.6.2 class (same members, which the library's own
 * readers use) plus the fork's public field filename, set by ImageMetadataReader.readMetadata(File, boolean).
 */
package com.drew.metadata;

import com.drew.lang.annotations.NotNull;
import com.drew.lang.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A top-level object to hold the various types of metadata (Exif/IPTC/etc) related to one entity
 * (such as a file or stream). Metadata objects hold one directory per type.
 */
public final class Metadata
{
    @NotNull
    private final Map<Class<? extends Directory>, Directory> _directoryByClass = new HashMap<Class<? extends Directory>, Directory>();

    /** The directories in the order they were created. */
    @NotNull
    private final Collection<Directory> _directoryList = new ArrayList<Directory>();

    /** Name of the file the metadata were read from, or null when they were read from a stream. */
    @Nullable
    public String filename;

    @NotNull
    public Iterable<Directory> getDirectories()
    {
        return _directoryList;
    }

    public int getDirectoryCount()
    {
        return _directoryList.size();
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T extends Directory> T getOrCreateDirectory(@NotNull Class<T> type)
    {
        if (_directoryByClass.containsKey(type))
            return (T)_directoryByClass.get(type);

        T directory;
        try {
            directory = type.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot instantiate provided Directory type: " + type.toString());
        }
        _directoryByClass.put(type, directory);
        _directoryList.add(directory);
        return directory;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Directory> T getDirectory(@NotNull Class<T> type)
    {
        return (T)_directoryByClass.get(type);
    }

    public boolean containsDirectory(Class<? extends Directory> type)
    {
        return _directoryByClass.containsKey(type);
    }

    public boolean hasErrors()
    {
        for (Directory directory : _directoryList) {
            if (directory.hasErrors())
                return true;
        }
        return false;
    }
}
