package com.brinetro.eds.android.test.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.brinetro.eds.android.service.OperationsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Does the system's part for tests and the start: creates OperationsService, binds it the way
 * Android would, and registers its binder for the app's bindService calls. Its presence also
 * tells RomDetector that a stop must not end the JVM.
 */
public class TestUtil
{
	/**
	 * @param licensed the test's own call that puts the service in the licensed state, after its
	 *                 licence check has answered
	 */
	public static OperationsService startService(boolean licensed) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		OperationsService os = Robolectric.buildService(OperationsService.class).create().get();
		IBinder binder = os.onBind(new Intent(app, OperationsService.class));
		if(licensed)
			setLicenceState(os, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OperationsService.class), binder);
		return os;
	}

	public static void setLicenceState(OperationsService os, int state) throws Exception
	{
		Field f = OperationsService.class.getDeclaredField("state");
		f.setAccessible(true);
		f.setInt(os, state);
	}
}
