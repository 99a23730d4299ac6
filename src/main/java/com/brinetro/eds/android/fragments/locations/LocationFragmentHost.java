/*
 * A ServiceHost screen that can also close a location, passing extra arguments along.
 */
package com.brinetro.eds.android.fragments.locations;

import android.os.Bundle;

import com.brinetro.eds.android.helpers.ServiceHost;
import com.brinetro.eds.locations.Location;

public interface LocationFragmentHost extends ServiceHost
{
	void closeLocation(Location location, Bundle args);
}
