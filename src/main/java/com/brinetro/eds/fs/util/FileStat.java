package com.brinetro.eds.fs.util;

/**
 * File attributes handed to native code: name, size, modification time (seconds) and type.
 */
public class FileStat
{
	public String fileName;
	public long size;
	public long modTime;
	public boolean isDir;
}
