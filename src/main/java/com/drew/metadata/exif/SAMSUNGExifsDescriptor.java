package com.drew.metadata.exif;

import com.drew.lang.annotations.NotNull;
import com.drew.metadata.TagDescriptor;

/**
 *
 * Specifies Exif descriptions and formats for the tags values of an {@link SAMSUNGExifsDirectory}.
 *
 */
public class SAMSUNGExifsDescriptor extends TagDescriptor<SAMSUNGExifsDirectory>
{
    /**
     * It adds no overrides, so every tag description comes from the inherited TagDescriptor
     * behaviour.
     */
    public SAMSUNGExifsDescriptor(@NotNull SAMSUNGExifsDirectory directory)
    {
        super(directory);
    }

}
