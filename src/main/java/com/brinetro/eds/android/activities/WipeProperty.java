/*
 * Settings item that wipes the container after a yes/no dialog. wipe closes the file system,
 * overwrites one header-group-sized block at the start of the file and one at its end, deletes the
 * file, takes the location off the list and finishes the screen with RESULT_OK. An exception stops
 * the sequence at the step where it happens, and the dialog's handler shows it.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.crypto.VolumeHeader;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.locations.ContainerLocation;

import java.security.SecureRandom;

/**
 * After a confirmation, destroys the container: it is closed, its header areas are overwritten
 * with random bytes (without the headers the data cannot be decrypted), the file is deleted and
 * the container taken off the list.
 */
class WipeProperty extends ContainerPropertyItem
{
	WipeProperty(ContainerSettingsActivity activity)
	{
		super(activity, activity, R.string.wipe_container);
	}

	@Override
	public void onClick()
	{
		new AlertDialog.Builder(activity)
			.setMessage(R.string.wipe_container_confirm)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						wipe();
					}
					catch(Exception e)
					{
						ErrorHandler.showError(e);
					}
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.show();
	}

	final void wipe() throws Exception
	{
		ContainerLocation cl = getContainer();
		cl.closeFileSystem(true);
		Path file = cl.getRootPath();
		RandomAccessIO io = file.getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
		try
		{
			SecureRandom random = new SecureRandom();
			// The buffer is refilled with fresh random bytes before each write, so the two areas
			// get different data.
			byte[] buf = new byte[VolumeHeader.HEADER_GROUP_SIZE];
			// The two positions are the file start and the last buffer length of the file; for
			// example, a file three buffers long has its first and third buffers overwritten.
			// Math.max clamps to 0 for a file shorter than the buffer, so the start is written
			// twice.
			for(long pos: new long[] { 0, Math.max(0, io.length() - buf.length) })
			{
				random.nextBytes(buf);
				io.seek(pos);
				io.write(buf, 0, buf.length);
			}
			// Flushing before close pushes the random bytes out before the file is deleted.
			io.flush();
		}
		finally
		{
			io.close();
		}
		file.getFile().delete();
		ActivityTaskHelper th = activity.getTaskHelper();
		// The service is null when it is not connected, and then the location stays listed.
		if(th.service != null)
			th.service.locationManager.removeLocation(cl);
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
