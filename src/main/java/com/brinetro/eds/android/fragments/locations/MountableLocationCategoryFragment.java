/*
 * List fragment for locations that can be mounted, such as containers. On selection it decides
 * whether to open the location directly or start a mount through mountHelper. A mounted location
 * is opened at once. An unmounted one is opened without mounting when it allows direct access,
 * when the mount mode is 0, or when it is not auto-mountable and the start was not MOUNT_LOCATION.
 * The context menu offers mount and open-without-mount items, shown and enabled according to the
 * location's mount state.
 */
package com.brinetro.eds.android.fragments.locations;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.locations.LocationItemProvider;
import com.brinetro.eds.locations.ExternalLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.MountableLocation;

public abstract class MountableLocationCategoryFragment extends OpenableLocationCategoryFragment
{
	@Override
	public final void onLocationSelected(Location loc)
	{
		int mountMode = 0;
		try
		{
			// If the service is unavailable, the mode stays 0, which sends unmounted locations
			// down the open-without-mount path.
			mountMode = getService().settings.getMountMode();
		}
		catch (ApplicationException ignored)
		{
		}
		
		MountableLocation mc = (MountableLocation)loc;
		if(mc.isMounted())
			processLocation(loc);
		else
		{
			// Example: with mode 1, a non-direct location that is not auto-mountable gives true
			// under a MAIN start, so it is opened unmounted. Under MOUNT_LOCATION the same
			// location gives false, so it is mounted.
			boolean openWithoutMount = (loc instanceof ExternalLocation && ((ExternalLocation)loc).isDirectAccess())
					|| mountMode == 0
					|| (!mc.isAutoMountable()
					&&
					(getArguments()==null 
					|| !"com.brinetro.eds.android.action.MOUNT_LOCATION".equals(getArguments().getString("action"))));
			if(openWithoutMount)
				super.onLocationSelected(loc);
			else
			{

				Bundle params = new Bundle();
				params.putBoolean("should_mount_location", true);
				mountHelper.startMountAction(mc, params);
				// The action is marked processed as soon as the mount starts, so it is not
				// repeated on the next connect.
				actionProcessed = true;
			}
		}
	}
	
	@Override
	protected final Intent createIntentForLocation(Location location)
	{
		Intent res = null;
		// Send starts always use the base file-manager intent. Otherwise the location's own open
		// intent is used when it supplies one.
		if(!isSendAction())
			res = ((MountableLocation)location).getOpenIntent();
		return res == null ? super.createIntentForLocation(location) : res;
	}	

	@Override
	protected boolean isRemovableLink(Location loc)
	{
		// A mounted location counts as a removable link whatever the base rule says.
		return ((MountableLocation)loc).isMounted() || super.isRemovableLink(loc);
	}
	
	protected SharesListener createSharesListener()
	{
		return new SharesListener();
	}	
	
	@Override	
	protected LocationItemProvider createMountActions()
	{
		return createSharesListener();
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean res;
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	Location location = (Location) adapter.getItem(info.position);

        if (location == null)
            res = super.onContextItemSelected(item);

        else
        {
        	try
        	{
        		Bundle params;
	        	switch (item.getItemId()) 
	        	{
	        		case R.id.locationMountMenuItem:
	        		{
						params = new Bundle();
						params.putBoolean("should_mount_location", true);
	    				// The mount and open items return directly after starting the action. If
	    				// an exception occurs, it is shown and the item is then passed to the base
	    				// handler.
	    				mountHelper.startMountAction(location, params);
	        			return true;
	        		}	
	        		case R.id.locationOpenMenuItem:
	        		{
						params = new Bundle();
						// The open item passes dont_mount to the same helper call in place of
						// should_mount_location.
						params.putBoolean("dont_mount", true);
						mountHelper.startMountAction(location, params);
	        			return true;
	        		}	
	        		default:
	        			break;
	        	}
        	}
        	catch (Exception e)
        	{
        		ErrorHandler.showError(e);
        	}
        	res = super.onContextItemSelected(item);
        }
        return res;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        MountableLocation mc = (MountableLocation) adapter.getItem(info.position);  
        	
        MenuItem item = menu.findItem(R.id.locationMountMenuItem);
        if(item!=null)
        {
	        // The mount item is offered only for an unmounted location.
	        boolean mountable = !mc.isMounted(); 
	    	item.setEnabled(mountable);
	    	item.setVisible(mountable);
        } 
        item = menu.findItem(R.id.locationOpenMenuItem);
        if(item!=null)
        {
	        // The open-without-mount item is offered only for an external location without direct
	        // access.
	        boolean show = mc instanceof ExternalLocation && !((ExternalLocation)mc).isDirectAccess(); 
	    	item.setEnabled(show);
	    	item.setVisible(show);
        }        
        item = menu.findItem(R.id.removeLinkToLocationMenuItem);
        // An already enabled remove-link item is disabled while the location is mounted; an item
        // that was already disabled stays disabled.
        if(item!=null && item.isEnabled())
	    	item.setEnabled(!(mc instanceof MountableLocation) || !mc.isMounted());        
	}
}
