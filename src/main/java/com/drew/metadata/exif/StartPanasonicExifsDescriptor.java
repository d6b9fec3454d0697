package com.drew.metadata.exif;

import com.drew.lang.annotations.NotNull;
import com.drew.metadata.TagDescriptor;

/**
 *
 * Specifies Exif descriptions and formats for the tags values of an {@link StartPanasonicExifsDirectory}.
 *
 */
public class StartPanasonicExifsDescriptor extends TagDescriptor<StartPanasonicExifsDirectory>
{
    /**
     * It adds no overrides, so every tag value uses the inherited TagDescriptor descriptions
     * unchanged.
     */
    public StartPanasonicExifsDescriptor(@NotNull StartPanasonicExifsDirectory directory)
    {
        super(directory);
    }

}
