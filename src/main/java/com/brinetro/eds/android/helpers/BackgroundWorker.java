/*
 * A single thread takes Runnables from a FIFO queue guarded by the shared lock; post appends a job
 * and wakes the thread.
 */
package com.brinetro.eds.android.helpers;

import com.brinetro.eds.android.service.OperationsService;

import java.util.LinkedList;

/**
 * The service's worker thread: runs the jobs posted to it, one at a time, until it is asked to
 * stop.
 */
public class BackgroundWorker
{
	public BackgroundWorker(OperationsService service)
	{
	}

	public Object lock = new Object();
	public final WorkerThread thread = new WorkerThread();

	public void post(Runnable job)
	{
		synchronized(lock)
		{
			_jobs.add(job);
			lock.notifyAll();
		}
	}

	public class WorkerThread extends Thread
	{
		public volatile boolean stopRequested;

		@Override
		public void run()
		{
			while(!stopRequested)
			{
				Runnable job;
				synchronized(lock)
				{
					job = _jobs.poll();
					if(job == null)
					{
						try
						{
							// The timed wait lets a stopRequested flag set without any post be
							// noticed within half a second.
							lock.wait(500);
						}
						catch(InterruptedException e)
						{
							// An interrupt ends the thread even when jobs are still queued.
							return;
						}
						continue;
					}
				}
				try
				{
					// The job runs outside the lock, so post never blocks on it. A failing job is
					// logged and the loop goes on.
					job.run();
				}
				catch(Throwable e)
				{
					ErrorHandler.logException(e);
				}
			}
		}
	}

	private final LinkedList<Runnable> _jobs = new LinkedList<Runnable>();
}
