package m1;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.support.AppEnvironment;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.service.OperationsService;

import com.brinetro.eds.android.settings.AppSettings;

/**
 * The application base: starts the program with its settings, and stops it.
 */
public abstract class BaseApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		initApplication(new AppSettings(this));
	}

	public void initApplication(AppSettings settings)
	{
		AppEnvironment.init(this);
		ErrorHandler.init();
		if(!settings.isDebugLogDisabled())
			ErrorHandler.enableDebugLog(this);
	}

	/**
	 * Stops the service, which closes every open location.
	 */
	public static void stopProgramBase(Context context, boolean exit)
	{
		context.stopService(new Intent(context, OperationsService.class));
		ErrorHandler.closeDebugLog();
	}

	public static void exitProcess()
	{
		System.exit(0);
	}
}
