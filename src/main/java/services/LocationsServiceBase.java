package services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.service.OperationsServiceBinder;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.sync.SyncManager;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.settings.SettingsCommon;

/**
 * Base of the services that work on the program's locations beside OperationsService. They hold
 * no state of their own: bound to the one OperationsService, repository is its locationManager
 * and syncManager its sync engine (both null until it is bound).
 */
public abstract class LocationsServiceBase extends Service implements ServiceConnection
{
	/**
	 * Tells whether the program is locked: its settings are protected by a password that has not
	 * been given.
	 */
	public static class LockManager
	{
		public LockManager(Context context)
		{
			_context = context;
		}

		public boolean isActive()
		{
			try
			{
				new AppSettings(_context).getSettingsProtectionKey();
				return false;
			}
			catch(SettingsCommon.InvalidSettingsPassword e)
			{
				return true;
			}
		}

		private final Context _context;
	}

	public LocationsManager repository;
	public SyncManager syncManager;
	public LockManager lockManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		lockManager = new LockManager(this);
		bindService(new Intent(this, OperationsService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		OperationsService service = ((OperationsServiceBinder) binder).getService();
		repository = service.locationManager;
		syncManager = service.syncManager;
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		repository = null;
		syncManager = null;
	}
}
