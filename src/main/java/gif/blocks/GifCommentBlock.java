package gif.blocks;

import java.util.HashMap;

import metadata.DataBlock;
import metadata.GifBlock;

import comments.CommentField;

/**
 * The type Gif comment block.
 */
public class GifCommentBlock
  extends GifBlock
{

  /**
   * This static map is shared by all comment blocks and is returned as is by getLabels.
   */
  public static final HashMap<Integer,String> labels = new HashMap<>();

  static
  {
    labels.put( 1, "Comment" );
  }

  /**
   * Instantiates a new Gif comment block.
   *
   * @param comment the data block
   */
  public GifCommentBlock( DataBlock comment )
  {
    blockField = new CommentField( this, 16 );
    // Slot 1 is the one labelled "Comment", so the passed block appears under that label.
    setData( 1, comment );
  }

  @Override
  public String getName()
  {
    return "GIF Comment";
  }

  @Override
  public HashMap<Integer, String> getLabels()
  {
    return labels;
  }

}
