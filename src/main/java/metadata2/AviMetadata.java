/*
 * An AVI metadata directory that maps numeric tag ids to display names. The mapping comes from one
 * static table, filled once when the class loads.
 */
package metadata2;

import java.util.HashMap;

import descriptor.DirectoryDescriptor;
import directory.MetadataDirectory;

public class AviMetadata extends MetadataDirectory
{
    /**
     * Shared by every instance and returned directly by getTagNames, so a change made through any
     * of them is seen by all.
     */
    public final static HashMap<Integer, String> tagNames = new HashMap<Integer, String>();
    static
    {
        tagNames.put(1, "Frames Per Second");
        tagNames.put(2, "Samples Per Second");
        tagNames.put(3, "Duration");
        tagNames.put(4, "Video Codec");
        tagNames.put(5, "Audio Codec");
        tagNames.put(6, "Width");
        tagNames.put(7, "Height");
        tagNames.put(8, "Stream Count");
        tagNames.put(320, "Datetime Original");
    }

    public AviMetadata() {
        setDescriptor(new DirectoryDescriptor(this, 1));
    }

    @Override
    public String getFormatName() {
        return "AVI";
    }

    @Override
    public HashMap<Integer, String> getTagNames() {
        return tagNames;
    }
}
