package session;

import android.content.Context;

import com.brinetro.eds.locations.LocationsManager;

import java.io.IOException;

/**
 * A session with the registry of the program's locations: opening it loads the stored locations
 * when no service has loaded them yet; closing it closes the locations that are open.
 */
public class Session
{
	public Session(Context context)
	{
		_context = context;
	}

	public synchronized boolean isOpen()
	{
		return _manager != null;
	}

	public synchronized void open() throws IOException
	{
		_manager = LocationsManager.getInstance(_context);
	}

	public synchronized void close() throws IOException
	{
		for(com.brinetro.eds.locations.MountableLocation loc: _manager.listLocations(true))
			loc.closeFileSystem(false);
		_manager = null;
	}

	private final Context _context;
	private LocationsManager _manager;
}
