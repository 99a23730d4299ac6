package com.brinetro.eds.fs.util;

import com.brinetro.eds.android.activities.filemanager.BrowserRecord;
import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class PathUtil
{
	/**
	 * Turns list items into paths: a Path stays as it is, a BrowserRecord gives its path and a
	 * String is a path relative to base (or absolute in base's file system when it starts with
	 * "/"). Items that give no path are left out.
	 */
	public static ArrayList<Path> toPathList(Path base, Collection<?> items)
	{
		ArrayList<Path> res = new ArrayList<>();
		if(items == null)
			return res;
		for(Object item : items)
		{
			Path p = null;
			if(item instanceof Path)
				p = (Path) item;
			else if(item instanceof BrowserRecord)
				p = ((BrowserRecord) item).getPath();
			else if(item instanceof String && base != null)
			{
				String s = (String) item;
				try
				{
					p = s.startsWith("/") ? base.getFileSystem().getPath(s) : base.combine(s);
				}
				catch(IOException ignored)
				{
				}
			}
			if(p != null)
				res.add(p);
		}
		return res;
	}
}
