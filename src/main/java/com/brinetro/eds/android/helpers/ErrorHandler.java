package com.brinetro.eds.android.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brinetro.eds.android.EdsApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Reports errors to the user (a toast with the error's message) and logs them, to the system
 * log and, while the debug log is on, to debug.log in the app's files folder.
 */
public class ErrorHandler
{
	public static final String TAG = "EDS";

	public static void init()
	{
		closeDebugLog();
	}

	/**
	 * The callers' debug messages were stripped, so there is nothing to write.
	 */
	public static void debug()
	{
	}

	public static synchronized void enableDebugLog(Context context)
	{
		closeDebugLog();
		try
		{
			_debugLog = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "debug.log"), true), true);
		}
		catch (IOException e)
		{
			Log.w(TAG, e);
		}
	}

	public static synchronized void disableDebugLog()
	{
		closeDebugLog();
	}

	public static synchronized void closeDebugLog()
	{
		if(_debugLog != null)
			_debugLog.close();
		_debugLog = null;
	}

	public static String getExceptionMessage(Context context, Throwable e)
	{
		String msg = e.getLocalizedMessage();
		return msg == null ? e.getClass().getSimpleName() : msg;
	}

	public static void showError(final Context context, final Throwable e)
	{
		logException(e);
		if(context != null)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(context, getExceptionMessage(context, e), Toast.LENGTH_LONG).show();
				}
			});
	}

	public static void showError(Throwable e)
	{
		showError(EdsApplication.getAppContext(), e);
	}

	public static synchronized void logException(Throwable e)
	{
		Log.e(TAG, e.toString(), e);
		if(_debugLog != null)
			e.printStackTrace(_debugLog);
	}

	public static synchronized void log(String message)
	{
		Log.i(TAG, message);
		if(_debugLog != null)
			_debugLog.println(message);
	}

	private static PrintWriter _debugLog;
}
