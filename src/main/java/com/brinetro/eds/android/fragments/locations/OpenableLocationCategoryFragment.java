/*
 * Adds mounting, closing and link handling to the location category list for locations that can be
 * opened. A LifecycleHelper built on this fragment does the mounting, and the fragment forwards
 * its create, resume, save and activity-result callbacks to it. Selecting a location, a
 * context-menu choice or a list of uris all end in calls on that helper or on the service host. A
 * single BroadcastReceiver is registered for two intent filters when the fragment starts.
 */
package com.brinetro.eds.android.fragments.locations;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.lifecycle.ActivityHost;
import com.brinetro.eds.android.helpers.lifecycle.LifecycleHelper;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.android.helpers.locations.LocationItemProvider;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.ExternalLocation;
import com.brinetro.eds.locations.Location;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class OpenableLocationCategoryFragment extends LocationCategoryFragmentBase implements ActivityHost
{
    /**
     * Gets every lifecycle callback forwarded below, so it must see onCreate before the mount or
     * link calls made through it.
     */
    protected final LifecycleHelper mountHelper = new OpenableFragmentMountHelper(this);
    protected final BroadcastReceiver receiver = new LocationChangedReceiver(this);
    /**
     * Set true after a non-link external location is opened through the mount helper.
     */
    protected boolean needsRefresh;

    @Override
    public final ActivityTaskHelper getTaskHelper()
    {
        try
        {
            // Returns null instead of throwing when the service host cannot supply its helper, so
            // callers must check for null.
            return getServiceHost().getServiceHelper();
        }
        catch (ApplicationException e)
        {
            return null;
        }
    }


    // Mounts the first location of the list that can be resolved; the remaining uris are passed on in the options.
    protected final void mountLocations(OperationsService service, ArrayList uris, Bundle options)
    {
        // Each uri is removed before it is tried, so a uri that fails is dropped and the loop
        // moves on to the next one. On success the loop returns, and "mount_list" holds only the
        // uris not yet tried. For [a, b, c] where a fails: a is removed and its error shown, then
        // b is removed and mounted with [c]. An empty list does nothing.
        for(Iterator iterator = uris.iterator(); iterator.hasNext();)
        {
            Uri uri = (Uri)iterator.next();
            iterator.remove();
            try
            {
                Location location = service.locationManager.getLocation(uri);
                options.putParcelableArrayList("mount_list", uris);
                mountHelper.mount(location, options);
                return;
            }
            catch(Exception exception)
            {
                ErrorHandler.showError(exception);
            }
        }
    }

    @Override
    protected int getContextMenuId()
    {
        return R.menu.location_context_menu;
    }


    protected LocationItemProvider createMountActions()
    {
        return new DefaultMountActionsFactory();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The helper's onStart is driven from here, after its onResume, not from this fragment's
        // onStart.
        mountHelper.onResume();
        mountHelper.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mountHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every activity result goes to the mount helper, and the base class is not called.
        mountHelper.onActivityResult(requestCode, resultCode, data);
    }

    protected boolean isRemovableLink(Location location)
    {
        return location instanceof ExternalLocation && ((ExternalLocation)location).isLink();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo)menuInfo;
        Location location = (Location)adapter.getItem(ami.position);
        MenuItem mi = menu.findItem(R.id.locationCloseMenuItem);
        if (mi != null)
        {
            // Close is shown and enabled only for external locations that are links, and hidden
            // for all others.
            boolean enabled = isRemovableLink(location);
            mi.setEnabled(enabled);
            mi.setVisible(enabled);
        }

        mi = menu.findItem(R.id.removeLinkToLocationMenuItem);
        if (mi != null)
        {
            // Remove-link is enabled for any location that is not an external link. An
            // ExternalLocation whose isLink() is false therefore hides Close and enables
            // Remove-link.
            mi.setEnabled(!(location instanceof ExternalLocation) || !((ExternalLocation)location).isLink());
        }

    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final Location location = (Location)adapter.getItem(menuInfo.position);
        // A position with no location falls through to the base handling.
        if (location == null)
            return super.onContextItemSelected(item);
        try
        {
            switch (item.getItemId())
            {
                case R.id.locationCloseMenuItem:
                    Bundle options = new Bundle();
                    // The force flag is set only when the setting is on; otherwise the options
                    // bundle stays empty.
                    if (getService().settings.isForceUnmount())
                        options.putBoolean("force_unmount", true);
                    getServiceHost().closeLocation(location, options);
                    return true;
            }
        }
        catch (Exception e)
        {
            // Errors are shown and the item then goes to the base handling, so false or the base
            // result is returned.
            ErrorHandler.showError(e);
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // The same receiver listens both for the open broadcast and for the location manager's
        // change filter.
        getActivity().registerReceiver(receiver, new IntentFilter("com.brinetro.eds.android.BROADCAST_LOCATION_OPEN"));
        getActivity().registerReceiver(receiver, LocationsManager.getLocationsIntentFilter());
    }

    @Override
    public void onLocationSelected(Location location)
    {
        // External locations that are not links are opened through the helper; all other locations
        // take the base selection path.
        if(location instanceof ExternalLocation && !((ExternalLocation)location).isLink()) {
            mountHelper.openLink((ExternalLocation)location);
            needsRefresh = true;
        }
        else
            super.onLocationSelected(location);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mountHelper.onSaveInstanceState(outState);
    }

    @Override
    public final LifecycleHelper getLifecycleHelper()
    {
        return mountHelper;
    }

}
