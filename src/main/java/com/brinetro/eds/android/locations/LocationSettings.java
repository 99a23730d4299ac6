package com.brinetro.eds.android.locations;

import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.Location;

/**
 * The service's handle on location settings that a settings screen changed and that the service
 * must take up: the changed location is registered again with the location manager (apply) and
 * the service's location checks start again with the new values (restart). reset drops the
 * pending change.
 */
public class LocationSettings
{
	public LocationSettings(OperationsService service)
	{
		_service = service;
	}

	/**
	 * Marks the settings of the location as changed.
	 */
	public synchronized void setChanged(Location location)
	{
		_location = location;
		_changed = true;
	}

	/**
	 * @return true when a location's settings are pending and the service holds its locations
	 */
	public synchronized boolean isActive()
	{
		return _location != null && _service.locationManager != null;
	}

	public synchronized boolean isChanged()
	{
		return _changed;
	}

	public synchronized void apply()
	{
		_service.locationManager.updateLocation(_location);
	}

	public synchronized void restart()
	{
		_service.locationManager.broadcastLocationChanged(_location);
		_service.scheduleInactiveContainersCheck();
		reset();
	}

	public synchronized void reset()
	{
		_location = null;
		_changed = false;
	}

	private final OperationsService _service;
	private Location _location;
	private boolean _changed;
}
