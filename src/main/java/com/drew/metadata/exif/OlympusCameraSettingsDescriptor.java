package com.drew.metadata.exif;

import com.drew.lang.annotations.NotNull;
import com.drew.metadata.TagDescriptor;

/**
 *
 * Specifies Exif descriptions and formats for the tags values of an {@link OlympusCameraSettingsDirectory}.
 *
 */
public class OlympusCameraSettingsDescriptor extends TagDescriptor<OlympusCameraSettingsDirectory>
{
    /**
     * It adds no overrides, so every tag value uses the inherited TagDescriptor descriptions
     * unchanged.
     */
    public OlympusCameraSettingsDescriptor(@NotNull OlympusCameraSettingsDirectory directory)
    {
        super(directory);
    }

}
