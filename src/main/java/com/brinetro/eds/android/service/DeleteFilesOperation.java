package com.brinetro.eds.android.service;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.SourceDest;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes files and folders with their contents. With wipe set, every file's bytes are first
 * overwritten with random data, so that the freed space does not keep them.
 */
public class DeleteFilesOperation extends ServiceOperation
{
	public DeleteFilesOperation(boolean wipe)
	{
		_wipe = wipe;
	}

	/**
	 * @param records their source paths are deleted
	 */
	public static Object makeParams(List<SourceDest> records)
	{
		return new ArrayList<SourceDest>(records);
	}

	@SuppressWarnings("unchecked")
	public static List<SourceDest> getParams(Object params)
	{
		return (List<SourceDest>) params;
	}

	@Override
	public void run(OperationsService service, Object params, OperationTask task) throws Exception
	{
		try
		{
			for(SourceDest rec: getParams(params))
			{
				if(task.isCancelled())
					break;
				delete(rec.getSourcePath(), _wipe, task);
			}
		}
		finally
		{
			FilesOperation.notifyFilesChanged(service);
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void delete(Path path, boolean wipe, OperationTask task) throws IOException
	{
		if(path.isDirectory())
		{
			for(Path child: FilesOperation.list(path))
			{
				if(task != null && task.isCancelled())
					return;
				delete(child, wipe, task);
			}
			path.getDirectory().delete();
		}
		else
		{
			File file = path.getFile();
			if(wipe)
				wipe(file);
			file.delete();
		}
	}

	/**
	 * Overwrites all bytes of the file with random data.
	 */
	public static void wipe(File file) throws IOException
	{
		RandomAccessIO io = file.getRandomAccessIO(File.AccessMode.ReadWrite);
		try
		{
			long left = io.length();
			io.seek(0);
			byte[] buf = new byte[64 * 1024];
			SecureRandom random = new SecureRandom();
			while(left > 0)
			{
				random.nextBytes(buf);
				int n = (int) Math.min(buf.length, left);
				io.write(buf, 0, n);
				left -= n;
			}
			io.flush();
		}
		finally
		{
			io.close();
		}
	}

	private final boolean _wipe;
}
