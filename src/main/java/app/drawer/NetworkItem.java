/*
 * Drawer group whose children are one SavedLocationItem per stored location, followed by a single
 * extra entry.
 */
package app.drawer;

import com.brinetro.eds.android.R;

import java.util.ArrayList;
import java.util.Collection;

import com.brinetro.eds.locations.Location;
import mount.LocationList;
import com.brinetro.eds.locations.LocationsManager;
import mount.MountableLocation;

public class NetworkItem extends GroupItem {
    public NetworkItem(DrawerContext context)
    {
        super(context);
    }

    @Override
    public String getTitle() {
        return owner.context.getString(R.string.network_locations);
    }

    @Override
    public Collection<DrawerItem> loadItems() {
        LocationList list = LocationsManager.getLocations(owner.context);
        ArrayList<DrawerItem> res = new ArrayList<>();
        // Every listed location is cast to MountableLocation, so a location of another type throws
        // ClassCastException; with no locations the result holds only the extra item.
        for (Location i : list.getItems(true))
            res.add(new SavedLocationItem((MountableLocation) i, owner));
        res.add(new ExtraItem(owner, 1));
        return res;
    }
}
