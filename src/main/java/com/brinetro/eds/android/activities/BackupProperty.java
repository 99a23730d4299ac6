/*
 * Copies the container file's first and last header groups, in that order, into one file beside
 * the container, then shows the target path in a toast. The container is opened for reading only,
 * and both streams close in finally blocks even when a read fails.
 */
package com.brinetro.eds.android.activities;

import android.widget.Toast;

import com.brinetro.eds.android.R;
import com.brinetro.eds.crypto.VolumeHeader;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Backs up the container's header areas (the first and the last 128 KiB of the file, which hold
 * the normal and hidden headers and their backups) to a file beside it, named
 * "container file.header-backup".
 */
class BackupProperty extends ContainerPropertyItem
{
	BackupProperty(ContainerSettingsActivity activity)
	{
		super(activity, activity, R.string.backup_header);
	}

	@Override
	public void onClick() throws Exception
	{
		Path file = getContainer().getRootPath();
		// The target sits in the same folder under the container's name plus the suffix; for
		// example, vault.tc gives vault.tc.header-backup.
		Path target = file.getParentPath().combine(file.getName() + BACKUP_SUFFIX);
		byte[] buf = new byte[VolumeHeader.HEADER_GROUP_SIZE];
		RandomAccessIO io = file.getFile().getRandomAccessIO(File.AccessMode.Read);
		try
		{
			// An existing backup file is written to again; otherwise a new file is created in the
			// container's folder.
			OutputStream out = (target.exists() ? target.getFile() : target.getParentPath().getDirectory().createFile(target.getName())).getOutputStream();
			try
			{
				// Offset 0 gives the first group and length minus HEADER_GROUP_SIZE gives the
				// last, so the backup holds two groups back to back.
				for(long pos: new long[] { 0, io.length() - buf.length })
				{
					io.seek(pos);
					readFully(io, buf);
					out.write(buf);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			io.close();
		}
		Toast.makeText(activity, activity.getString(R.string.header_backup_written, target.getPathString()), Toast.LENGTH_LONG).show();
	}

	/**
	 * Loops because one read may return fewer bytes than asked. Reaching the end of the file
	 * before the buffer fills raises an IOException.
	 */
	private static void readFully(RandomAccessIO io, byte[] buf) throws IOException
	{
		for(int n = 0; n < buf.length; )
		{
			int r = io.read(buf, n, buf.length - n);
			if(r < 0)
				throw new IOException("Unexpected end of the container file");
			n += r;
		}
	}

	static final String BACKUP_SUFFIX = ".header-backup";
}
