package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.Path;

/**
 * A path to work on and, for copies and moves, where it goes (null when there is no target).
 */
public interface SourceDest
{
	Path getSourcePath();
	Path getDestinationPath();
}
