/*
 * Loads records off the main thread. onCreate shows the activity's indeterminate progress, then
 * starts a thread that reads the records of the location's current folder and posts the result or
 * the error to the main looper. There, the result goes to the RecordEditorActivity's listener and
 * the fragment removes itself. The location is set only by newInstance and is not put in the
 * arguments, so a recreated instance has none.
 */
package com.brinetro.eds.android.activities.recordseditor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.records.Record;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.util.ArrayList;
import java.util.List;

import fs.Directory;

/**
 * Headless fragment that reads the records of the location's current folder on its own thread,
 * with the activity's progress shown, and hands them to the activity's listener; then it removes
 * itself. Files that are not records are skipped.
 */
public class LoadRecordsTaskFragment extends Fragment
{
	public static Fragment newInstance(Location location)
	{
		LoadRecordsTaskFragment f = new LoadRecordsTaskFragment();
		f._location = location;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(_location == null)
		{
			// recreated without its location: the activity starts a new load
			getFragmentManager().beginTransaction().remove(this).commit();
			return;
		}
		getActivity().setProgressBarIndeterminateVisibility(true);
		// The worker thread must not touch the fragment or the activity, so delivery goes through
		// a handler on the main looper.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Catching Throwable sends every failure, errors included, to the listener as the
				// Result's error instead of ending the thread silently.
				TaskFragment.Result res;
				try
				{
					res = new TaskFragment.Result(loadRecords(_location.getCurrentPath()), null);
				}
				catch(Throwable e)
				{
					res = new TaskFragment.Result(null, e);
				}
				final TaskFragment.Result result = res;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						RecordEditorActivity a = (RecordEditorActivity) getActivity();
						// By the time the post runs, the activity may be gone or the fragment
						// destroyed (onDestroy sets _cancelled); in either case nothing is
						// delivered and the progress indicator is left as it is.
						if(a == null || _cancelled)
							return;
						a.setProgressBarIndeterminateVisibility(false);
						a.listener.onCompleted(getArguments(), result);
						getFragmentManager().beginTransaction().remove(LoadRecordsTaskFragment.this).commitAllowingStateLoss();
					}
				});
			}
		}).start();
	}

	@Override
	public void onDestroy()
	{
		_cancelled = true;
		super.onDestroy();
	}

	private static List<Record> loadRecords(Path dir) throws Exception
	{
		List<Record> res = new ArrayList<Record>();
		// try-with-resources closes the directory iterator even when listing throws partway
		// through.
		try(Directory.DirectoryIterator paths = dir.getDirectory().listPaths())
		{
			for(Path p: paths)
			{
				if(!p.isFile())
					continue;
				Record rec = new Record(p);
				// A file that fails to load is logged and skipped, and the rest still load; a
				// failure to open or list the folder itself ends the whole load with an error.
				try
				{
					rec.load();
					res.add(rec);
				}
				catch(Exception e)
				{
					ErrorHandler.logException(e);
				}
			}
		}
		return res;
	}

	private Location _location;
	private volatile boolean _cancelled;
}
