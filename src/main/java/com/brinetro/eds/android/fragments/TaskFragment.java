/*
 * onCreate calls initTask and then starts a thread that runs doWork with a shared state object;
 * doWork leaves its value in state.result. The value or the throwable is wrapped in a Result and
 * posted to the main thread. There getTaskEventListener supplies the listener and the fragment
 * removes itself. onDestroy sets the state's cancelled flag, which doWork can poll through
 * TaskState and which also stops delivery.
 */
package com.brinetro.eds.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brinetro.eds.android.helpers.CancellationToken;

/**
 * A headless fragment that runs doWork on its own thread and hands the outcome to the screen's
 * EventListener on the main thread, then removes itself. Destroying it cancels the work.
 */
public abstract class TaskFragment extends Fragment
{
	public interface EventListener
	{
		void onCompleted(Bundle args, Result result);
	}

	public interface TaskState
	{
		boolean isTaskCancelled();
	}

	public static class Result
	{
		public Result(Object value, Throwable error)
		{
			_value = value;
			_error = error;
		}

		/**
		 * Rethrows the stored error if there is one, so callers handle success and failure with
		 * one try block.
		 */
		public Object getResult() throws Throwable
		{
			if(_error != null)
				throw _error;
			return _value;
		}

		private final Object _value;
		private final Throwable _error;
	}

	public static class TaskRunner
	{
		public static class State implements TaskState
		{
			public Object result;
			/**
			 * Volatile because it is set on the main thread in onDestroy and read by the worker
			 * thread.
			 */
			volatile boolean cancelled;

			@Override
			public boolean isTaskCancelled()
			{
				return cancelled;
			}
		}
	}

	public static class ProgressReporter implements CancellationToken
	{
		public ProgressReporter(TaskState state)
		{
			_state = state;
		}

		@Override
		public boolean isCancelled()
		{
			return _state.isTaskCancelled();
		}

		/**
		 * Progress is discarded; only cancellation is passed through.
		 */
		@Override
		public void updateProgress(int percent)
		{
		}

		private final TaskState _state;
	}

	public abstract EventListener getTaskEventListener(Activity activity);

	public void initTask(Activity activity)
	{
	}

	public abstract void doWork(TaskState state) throws Exception;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initTask(getActivity());
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Result res;
				try
				{
					doWork(_state);
					// On success the value is whatever doWork left in state.result, which is null
					// if doWork set nothing.
					res = new Result(_state.result, null);
				}
				catch(Throwable e)
				{
					res = new Result(null, e);
				}
				final Result result = res;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Activity a = getActivity();
						// A detached or destroyed fragment drops the result and does not remove
						// itself.
						if(a == null || _state.cancelled)
							return;
						getTaskEventListener(a).onCompleted(getArguments(), result);
						getFragmentManager().beginTransaction().remove(TaskFragment.this).commitAllowingStateLoss();
					}
				});
			}
		}).start();
	}

	@Override
	public void onDestroy()
	{
		_state.cancelled = true;
		super.onDestroy();
	}

	private final TaskRunner.State _state = new TaskRunner.State();
}
