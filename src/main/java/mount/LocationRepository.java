package mount;

import android.content.Context;

import com.brinetro.eds.locations.LocationsManager;

/**
 * The other version's name of LocationsManager.
 */
public class LocationRepository extends LocationsManager
{
	public LocationRepository(Context context)
	{
		super(context);
	}
}
