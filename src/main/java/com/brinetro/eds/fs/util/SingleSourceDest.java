/*
 * A fixed source and destination pair, set at construction and returned unchanged by both
 * SourceDest getters.
 */
package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.Path;

public class SingleSourceDest implements SourceDest
{
	public SingleSourceDest(Path src, Path dst)
	{
		_src = src;
		_dst = dst;
	}

	@Override
	public Path getSourcePath()
	{
		return _src;
	}

	@Override
	public Path getDestinationPath()
	{
		return _dst;
	}

	private final Path _src, _dst;
}
