package com.brinetro.eds.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brinetro.eds.android.R;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.locations.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies files of a location (a container) into the device's temp folder, as plain files that
 * other apps can read, and tells where they went.
 */
public class CopyToTempTask extends ServiceOperation
{
	public static class Params
	{
		public Location location;
		public final ArrayList<Path> paths = new ArrayList<Path>();
		public Context context;
		public String tempDir;
	}

	public static Object getParams(Location location, ArrayList<Path> paths, Context context, String tempDir)
	{
		Params p = new Params();
		p.location = location;
		p.paths.addAll(paths);
		p.context = context.getApplicationContext();
		p.tempDir = tempDir;
		return p;
	}

	@Override
	public void run(OperationsService service, Object params, OperationTask task) throws Exception
	{
		final Params p = (Params) params;
		new java.io.File(p.tempDir).mkdirs();
		Path tempDir = StdFs.makePath(p.tempDir);
		final ArrayList<Path> copies = new ArrayList<Path>();
		for(Path path: p.paths)
		{
			if(task.isCancelled())
				return;
			copies.add(FilesOperation.copy(path, tempDir, true, task));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				onCopied(p, copies);
			}
		});
	}

	/**
	 * Runs on the main thread once all files were copied.
	 */
	protected void onCopied(Params params, List<Path> copies)
	{
		Toast.makeText(params.context, params.context.getString(R.string.fb_files_copied_to, params.tempDir), Toast.LENGTH_LONG).show();
	}
}
