/*
 * Describes the GIF image block. It reports the name "GIF Image" and adds one BlockField, built
 * with 20, when created. getLabels returns one static map filled once, when the class loads.
 */
package gif.blocks;

import java.util.HashMap;

public class GifImageBlock
  extends metadata.GifBlock
{

  public static final HashMap<Integer, String> labels = new HashMap<>();

  static
  {
    android.support.design.widget.a_2.h( 1, labels, "Left", 2, "Top", 3, "Width", 4, "Height" );
    android.support.design.widget.a_2.h( 5, labels, "Has Local Colour Table", 6, "Is Interlaced", 7, "Is Local Colour Table Sorted", 8, "Local Colour Table Bits Per Pixel" );
  }

  public GifImageBlock()
  {
    addField( new blockfields.BlockField( this, 20 ) );
  }

  @Override
  public String getName()
  {
    return "GIF Image";
  }

  @Override
  public HashMap<Integer, String> getLabels()
  {
    return labels;
  }
}
