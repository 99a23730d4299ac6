package com.brinetro.eds.fs.search;

/**
 * A file system that may keep a search index.
 */
public interface SearchableFileSystem
{
	boolean isSearchSupported();
}
