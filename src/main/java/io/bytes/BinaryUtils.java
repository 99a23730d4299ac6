/*
 * Little-endian helpers for messages that hold variable-length blocks through eight-byte
 * descriptors made of a two-byte length, that length repeated, then a four-byte offset.
 */
package io.bytes;

import constants.CommonConstants;

public abstract class BinaryUtils {
	public static final byte[] SIGNATURE = {'N','T','L','M','S','S','P',0};
	public  static final String DEFAULT_NAME = CommonConstants.DEFAULT_NAME;
	
	
	public  int size;
	
	public static int readInt(byte[] b, int o)
	{
		// Bytes are read low first, so 10 00 00 00 gives 16.
		return b[o] & 0xFF | (b[o+1] & 0xFF) << 8 |
	           (b[o+2] & 0xFF) << 16 | (b[o+3] & 0xFF) << 24;
	}
	
	public  static void writeInt(byte[] b, int o, int v)
	{
		b[o] = (byte)(v & 0xFF);
	    b[o+1] = (byte)((v >> 8) & 0xFF);
	    b[o+2] = (byte)((v >> 16) & 0xFF);
	    b[o+3] = (byte)((v >> 24) & 0xFF);	    
	}
	
	public static byte[] readBlock(byte[] b, int o)
	{
		// The whole eight-byte descriptor must lie inside the array.
		if(o < 0 || o > b.length - 8)
			throw new IllegalArgumentException("Invalid block descriptor offset: " + o);
		int bs = b[o] & 0xFF | (b[o+1] & 0xFF) << 8;//block size		
		int bo = readInt(b, o + 4); //block offset
		// With length 5 and offset 16 this copies bytes 16 to 20; a length of zero returns an
		// empty array.
		if(bo < 0 || bo > b.length - bs)
			throw new IllegalArgumentException("Invalid block offset or size: " + bo + ", " + bs);
		byte[] res = new byte[bs];
		System.arraycopy(b, bo, res, 0, bs);
		return res;
	}
	
	public static void writeShort(byte[] b, int o, int v)
	{
		b[o] = (byte)(v & 0xFF);
	    b[o+1] = (byte)((v >> 8) & 0xFF);	    
	}
	
	public static void writeBlock(byte[] b, int o, int offset, byte[] block)
	{
		int l = block != null ? block.length : 0 ;
		// A null or empty block leaves the descriptor bytes unchanged; b must be large enough to
		// hold offset plus length.
		if(l==0)
			return;
		writeShort(b, o, l); //write block size
		writeShort(b, o + 2, l); //block size again
		writeInt(b, o + 4, offset); //block offset
		System.arraycopy(block, 0, b, offset, l);
	}
}
