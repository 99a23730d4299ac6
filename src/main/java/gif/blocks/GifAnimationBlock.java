/*
 * Describes the GIF animation block. It reports the name "GIF Animation" and labels field 1
 * "Iteration Count". It adds one BlockField, built with 18, when created.
 */
package gif.blocks;

import java.util.HashMap;

import metadata.GifBlock;

import blockfields.BlockField;

/**
 * The type Gif animation block.
 */
public class GifAnimationBlock
        extends GifBlock {

    /**
     * One static map shared by all instances; getLabels returns this same map, not a copy.
     */
    public static final HashMap<Integer, String> labels = new HashMap<>();

    static {
        labels.put(1, "Iteration Count");
    }

    /**
     * Instantiates a new Gif animation block.
     */
    public GifAnimationBlock() {
        addField(new BlockField(this, 18));
    }

    @Override
    public String getName() {
        return "GIF Animation";
    }

    @Override
    public HashMap<Integer, String> getLabels() {
        return labels;
    }
}
