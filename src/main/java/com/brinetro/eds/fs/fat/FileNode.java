package com.brinetro.eds.fs.fat;

import java.util.ArrayList;

/**
 * An open file: its entry (shared by every RandomAccessIO opened on it, so that all see one
 * size) and its cluster chain.
 */
class FileNode
{
	FileNode(DirEntry entry)
	{
		this.entry = entry;
	}

	final DirEntry entry;
	final ArrayList<Integer> chain = new ArrayList<>();
	boolean chainLoaded;
	boolean entryChanged;
	int refs;
}
