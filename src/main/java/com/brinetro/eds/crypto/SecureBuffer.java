package com.brinetro.eds.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A secret (a password or a key) held in a byte array that close() wipes.
 */
public class SecureBuffer
{
	public SecureBuffer(byte[] data)
	{
		_data = data;
	}

	/**
	 * Holds the UTF-8 bytes of the text.
	 */
	public SecureBuffer(CharSequence text)
	{
		this(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	public byte[] getDataArray()
	{
		return _data;
	}

	public void close()
	{
		if(_data != null)
		{
			Arrays.fill(_data, (byte)0);
			_data = null;
		}
	}

	private byte[] _data;
}
