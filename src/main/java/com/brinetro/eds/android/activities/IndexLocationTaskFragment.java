/*
 * Runs as a background task of the container settings screen. onStartTask captures the application
 * context and the screen's container, doWork walks the container's file system depth first and
 * writes each path into a temporary file that is then renamed over the index, and onCompleted or
 * onFailed removes the fragment and reports the outcome. doWork relies on the two fields set in
 * onStartTask. The reindex flag is kept in the fragment arguments, so it outlives a recreation of
 * the fragment.
 */
package com.brinetro.eds.android.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.ContainerLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import fs.Directory;

/**
 * Builds the search index of the open container: the paths of all its files and folders, one a
 * line, in the program's search_index folder under the container's id. Without reindex an
 * existing index is kept.
 */
public class IndexLocationTaskFragment extends BackgroundTaskFragment
{
	public static IndexLocationTaskFragment newInstance(boolean reindex)
	{
		IndexLocationTaskFragment f = new IndexLocationTaskFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_REINDEX, reindex);
		f.setArguments(args);
		return f;
	}

	/**
	 * @return the index file of the container
	 */
	public static File getIndexFile(Context context, ContainerLocation container)
	{
		// Uri.encode turns the container id into one escaped file name, so an id holding slashes
		// or other reserved characters still maps to a single file directly inside search_index.
		return new File(new File(context.getFilesDir(), "search_index"), Uri.encode(container.getId()));
	}

	@Override
	protected void onStartTask()
	{
		_context = getActivity().getApplicationContext();
		// The host must be a ContainerSettingsActivity whose location is a ContainerLocation; any
		// other host makes these casts throw ClassCastException.
		_container = (ContainerLocation) ((ContainerSettingsActivity) getActivity()).getLocation();
	}

	@Override
	protected Object doWork(OperationsService service) throws Exception
	{
		File index = getIndexFile(_context, _container);
		// Returning null means nothing was built, which onCompleted uses to skip the toast.
		if(index.exists() && !getArguments().getBoolean(ARG_REINDEX))
			return null;
		index.getParentFile().mkdirs();
		// The walk writes to a sibling .tmp file and renames it only once the walk has finished,
		// so a walk that throws never replaces an existing index with a partial one.
		File tmp = new File(index.getPath() + ".tmp");
		int count;
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8));
		try
		{
			count = addPaths(_container.getFS().getRootPath(), out);
		}
		finally
		{
			// Closing in finally also flushes the buffered lines, and this must happen before the
			// rename.
			out.close();
		}
		// renameTo reports failure by returning false rather than throwing, so it is turned into
		// an exception from doWork here.
		if(!tmp.renameTo(index))
			throw new IOException("Cannot write " + index);
		// count is the number of lines written, which covers files and folders at every depth.
		return count;
	}

	@Override
	protected void onCompleted(Object result)
	{
		ContainerSettingsActivity activity = (ContainerSettingsActivity) getActivity();
		// commitAllowingStateLoss lets the fragment be removed even after the activity has saved
		// its state.
		activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		FileSystemProperty item = (FileSystemProperty) activity.getPropertiesManager().findItem(activity.filesystemPrefsId);
		// findItem can return null when the file system item is not listed on the screen.
		if(item != null)
			item.update();
		if(result != null)
			Toast.makeText(activity, activity.getString(R.string.search_index_ready, (Integer) result), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onFailed(Throwable error)
	{
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		ErrorHandler.showError(error);
	}

	/**
	 * Works depth first: each entry is printed before its contents, so a folder's line comes
	 * before the lines of everything under it. Returns the number of entries below dir; for
	 * example, a root holding folder A (with two files inside) and file B gives 4.
	 */
	private static int addPaths(Path dir, PrintWriter out) throws IOException
	{
		int count = 0;
		Directory.DirectoryIterator it = dir.getDirectory().listPaths();
		try
		{
			for(Path p: it)
			{
				out.println(p.getPathString());
				count++;
				if(p.isDirectory())
					count += addPaths(p, out);
			}
		}
		finally
		{
			// The iterator is closed even when a nested call or a write throws.
			it.close();
		}
		return count;
	}

	private static final String ARG_REINDEX = "reindex";

	private Context _context;
	private ContainerLocation _container;
}
