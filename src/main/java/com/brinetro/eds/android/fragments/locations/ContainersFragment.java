/*
 * Shows the container locations held by the service's location manager and carries out the
 * start-up actions aimed at them. When the service connects, a main-action start with a nonzero
 * mount mode collects the auto-mount containers and passes them to mountLocations. An ACTION_VIEW
 * start wraps the passed URI into a new ContainerLocation through addContainer and then selects
 * it. The add item opens a path picker, and its result comes back through onActivityResult, as
 * does the result of the create-container screen. Each of these results is queued as a task on the
 * task helper, and actionProcessed stops the start-up actions from running twice.
 */
package com.brinetro.eds.android.fragments.locations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.ContainerSettingsActivity;
import com.brinetro.eds.android.activities.CreateContainerActivity;
import com.brinetro.eds.android.activities.HelpViewerActivity;
import com.brinetro.eds.android.activities.ImportFromDropboxActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.locations.LocationItemProvider;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.sync.SyncManager;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the container locations of the service's location manager.
 */
public class ContainersFragment extends MountableLocationCategoryFragment
{
	@Override
	protected void onAddLocation()
	{
		// A failure while starting the picker is shown through ErrorHandler rather than thrown,
		// because onAddLocation runs from the options-menu handler.
		try
		{
			// The picker result comes back to onActivityResult under IMPORT_CONTAINER_REQUEST,
			// where a non-null data URI is queued as an ImportContainerTask.
			FileManagerActivity.selectPath(
					getActivity(),
					this,
					IMPORT_CONTAINER_REQUEST,
					false,
					true,
					false,
					false,
					true,
					true,
					true);
		}
		catch (Exception e)
		{
			ErrorHandler.showError(e);	
		}	
	}	
	
	@Override
	protected ArrayAdapter createAdapter()
	{
		return new ContainersAdapter(getActivity());
	}	

	@Override
	protected int getOptionsMenuId()
	{
		return R.menu.containers_list_menu;
	}	
	
	@Override
	protected int getContextMenuId()
	{
		return R.menu.location_context_menu;
	}		
	
	@Override
	protected void openProperties(Location location)
	{
		Intent intent = new Intent(getActivity(), ContainerSettingsActivity.class);
		// ContainerSettingsActivity gets the container through the intent's data URI, with
		// resource/folder set as the type.
		intent.setDataAndType(location.getUri(), "resource/folder");
		startActivity(intent);	
	}	

	@Override
	protected SharesListener createSharesListener()
	{
		return new ContainerSharesListener();
	}

	@Override
	protected LocationItemProvider createMountActions()
	{
		// Mount actions and the shares listener are both ContainerSharesListener objects, but each
		// call creates a separate instance.
		return new ContainerSharesListener();
	}
	
	@Override
	final public void onServiceConnected(OperationsService service)
	{		
		// The base call refreshes the list first and handles the open, mount and select actions,
		// so the list already holds the containers before the code below runs.
		super.onServiceConnected(service);
		try
		{
			// actionProcessed is restored from the saved bundle in onCreateView, so a recreated
			// fragment skips start-up actions it has already done.
			if(getArguments()!=null && !actionProcessed)
			{
				if(isMainAction())
				{
					// mount the auto-mount containers when started from the launcher
					if(service.settings.getMountMode() != 0)
					{
						// Only containers whose options have autoMount set are collected, in the
						// order the location manager returns them; an empty list is still passed
						// to mountLocations.
						ArrayList<Uri> orderedLocations = new ArrayList<>();
						for (ContainerLocation location: (List<ContainerLocation>) service.locationManager.getContainerLocations())
						{
							if (location.getOptions().autoMount)
								orderedLocations.add(location.getUri());
						}
						Bundle params = new Bundle();
						params.putBoolean("should_mount_location", true);
						mountLocations(service, orderedLocations, params);
					}
					// The flag is set for any main action, even when the mount mode is 0 and
					// nothing was mounted, so the auto-mount pass is not tried again on the next
					// connect.
					actionProcessed = true;
				}
				String action = getArguments() == null ? null : getArguments().getString(
						"action");
				if (action != null && action.equals(Intent.ACTION_VIEW))
				{					
					// The VIEW URI is registered as a new container without mounting it;
					// addContainer also refreshes the list.
					ContainerLocation cont = addContainer((Uri)getArguments().getParcelable("location_uri"), false);
					// When the volume's format type name is vc or hc, compared without regard to
					// case, the veracrypt encryption scheme is set in the container's options
					// before it is selected.
					String volType = cont.getVolume().getFormat().getType().getName();
					if("vc".equalsIgnoreCase(volType) ||
							"hc".equalsIgnoreCase(volType))
						cont.getOptions().encryptionScheme = "veracrypt";
					
					// Selection goes through the mountable override, which opens the container or
					// starts a mount depending on its mount state and the settings.
					onLocationSelected(cont);
					actionProcessed = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception in the start-up handling is shown to the user and not propagated.
			ErrorHandler.showError(e);
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode == IMPORT_CONTAINER_REQUEST)
		{
			// An import is queued only on RESULT_OK with a data URI; a cancelled pick does
			// nothing.
			if(resultCode == Activity.RESULT_OK && data.getData()!=null)
				getTaskHelper().addTask(new ImportContainerTask(this, data));
		}
		else if (requestCode == REFRESH_CONTAINERS_REQUEST)
		{
			// A return from CreateContainerActivity queues a RefreshContainersTask only on
			// RESULT_OK.
			if (resultCode == Activity.RESULT_OK)
				getTaskHelper().addTask(new RefreshContainersTask(this));
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = true;
		switch(item.getItemId())
		{
		case R.id.createNewContainerMenuItem:
			startActivityForResult(new Intent(getActivity(), CreateContainerActivity.class), REFRESH_CONTAINERS_REQUEST);
			break;
		case R.id.getContainerFromDropboxMenuItem:			
			startActivity(new Intent(getActivity(), ImportFromDropboxActivity.class));
			break;
		case R.id.containersHelpMenuItem:
			HelpViewerActivity.showHelp(getActivity(), "details-managing-containers.html");
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}		

	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The Dropbox import item is hidden outside the main action. In the main action it is
		// enabled only when the sync manager is both available and linked.
		MenuItem mi = menu.findItem(R.id.getContainerFromDropboxMenuItem);
		if (mi != null)
		{
			if(!isMainAction())
				mi.setVisible(false);
			else
			{
				boolean isEnabled = false;
				try
				{
					// If the service is not connected, getService throws and the item stays
					// disabled.
					SyncManager sms = getService().syncManager;
					isEnabled = sms.isAvailable() && sms.isLinked();
				}
				catch (ApplicationException ignored)
				{ }
				mi.setEnabled(isEnabled);
			}
		}
		// The help item is hidden as well whenever the fragment was started for a specific action.
		if (!isMainAction())
		{
			mi = menu.findItem(R.id.containersHelpMenuItem);
			if (mi != null)
				mi.setVisible(false);
		}
	}	

	
	@Override
	protected void refreshLocations()
	{
		// The adapter is cleared before the lookup, so if the service is unavailable the list is
		// left empty rather than stale.
		adapter.clear();
		try
		{	
			for (Location loc: (List<Location>) getService().locationManager.getContainerLocations())
				adapter.add(loc);
		}
		catch (ApplicationException ignored)
		{
		}
	}	
	
	/**
	 * These request codes identify this fragment's picker and create screens; any other code falls
	 * through to the base handler.
	 */
	private static final int IMPORT_CONTAINER_REQUEST = 1001;
	private static final int REFRESH_CONTAINERS_REQUEST = 1002;	
	
	/**
	 * Wraps the location at containerUri into a ContainerLocation, registers it with the location
	 * manager, refreshes the list and returns the new object. prepareMount runs before addLocation
	 * only when mountContainer is true. Throws ApplicationException when the service is not
	 * connected.
	 */
	final ContainerLocation addContainer(Uri containerUri, boolean mountContainer) throws ApplicationException
	{
		Location containerLocation  = getService().locationManager.getLocation(containerUri);
		// wrap the location into a container location
		ContainerLocation contLocation = new ContainerLocation(
				containerLocation, getService());
		// The options record the owner that the container reports for itself, before the container
		// is stored.
		contLocation.getOptions().owner = contLocation.getOwner();

		if (mountContainer)
			contLocation.prepareMount();
		getService().locationManager.addLocation(contLocation, mountContainer);
		refreshLocations();

		return contLocation;
	}	
}
