/*
 * Shared list fragment for one category of locations. It inflates a list, fills it through the
 * subclass's adapter and refreshLocations, and turns a click into an action chosen by the action
 * string in the arguments. A service connection, reached through the host activity's service
 * helper, triggers a refresh. For open, mount, select or open-and-browse starts, it also selects
 * the location named by the location_uri argument. processLocation either returns the chosen URI
 * to the calling activity or starts FileManagerActivity for it. A receiver active between onStart
 * and onStop reacts to created and removed locations.
 */
package com.brinetro.eds.android.fragments.locations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;

public abstract class LocationCategoryFragmentBase extends SherlockFragment implements ServiceListener
{
	protected BroadcastReceiver locationReceiver = new LocationCreatedReceiver(this);
	/**
	 * Set once a start-up or selection action has been carried out. It is saved under
	 * action_processed so it survives recreation.
	 */
	protected boolean actionProcessed;
	/**
	 * Null until onCreateView creates it through createAdapter.
	 */
	protected ArrayAdapter adapter;
	
	protected abstract void refreshLocations();

	public void onLocationSelected(Location loc)
	{
		processLocation(loc);
	}

	/**
	 * Zero means no context menu: onCreateView then skips registerForContextMenu, and
	 * onCreateContextMenu inflates nothing.
	 */
	protected int getContextMenuId()
	{
		return 0;
	}	
		
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean res;
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	// The position in the menu info indexes the adapter, so this is the long-pressed location.
    	Location location = (Location) adapter.getItem(info.position);     
        if (location == null)
            res = super.onContextItemSelected(item);
        else
        {
        	switch (item.getItemId()) 
        	{
        		case R.id.propertiesMenuItem:
        			openProperties(location);
        			res = true;
        			break;
        		// Removes the location from the manager and then from the adapter. If the manager
        		// throws, the error is shown and the list is unchanged.
        		case R.id.removeLinkToLocationMenuItem:
        			try
        			{
        				getService().locationManager.removeLocation(location);
        				adapter.remove(location);
        			}
        			catch (ApplicationException e)
        			{
        				ErrorHandler.showError(e);
        			}    
        			res = true;
        			break;  
        		default:
        			res = super.onContextItemSelected(item);
        	}
        }
		return res;
	}	
	
	protected void openProperties(Location location)
	{

	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Nothing is inflated while the fragment is detached or when the subclass declares no
		// context menu.
		if(getActivity() == null || getContextMenuId()==0)
			return;
		getActivity().getMenuInflater().inflate(getContextMenuId(), menu);
	}
	
	/**
	 * Zero suppresses both setHasOptionsMenu and menu inflation.
	 */
	protected int getOptionsMenuId()
	{
		return 0;
	}
	
	protected void onAddLocation()
	{
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		if(getOptionsMenuId()!=0)
			inflater.inflate(getOptionsMenuId(), menu);	
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean res = true;
		switch(item.getItemId())
		{
			// The add item delegates to onAddLocation, which does nothing unless a subclass
			// overrides it.
			case R.id.addLocationMenuItem:
				onAddLocation();
				break;
			default:
				res =  super.onOptionsItemSelected(item);
		}
		return res;
	}	
	
	@Override
	public void onServiceConnected(OperationsService service)
	{
		// The list is refreshed on every connect, whether or not an action is pending.
		refreshLocations();
		// A location is selected here only once, and only for OPEN_LOCATION, MOUNT_LOCATION,
		// SELECT_LOCATION or OPEN_AND_BROWSE_LOCATION starts. The flag is set later by
		// processLocation or by a subclass.
		if((isLocationAction() || isOpenAndBrowseAction()) && !actionProcessed) 
		{
			Uri u = getArguments() == null ? null : (Uri)getArguments().getParcelable("location_uri");
			if(u!=null)
			{
				try 
				{
					onLocationSelected(getService().locationManager.getLocation(u));
				}
				catch (Exception e) 
				{
					ErrorHandler.showError(e);
				}
			}
		}

	}

	protected ArrayAdapter createAdapter()
	{
		return new LocationsAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The flag is restored here because onCreateView runs before onStart registers for the
		// service connection that triggers the actions.
		actionProcessed = savedInstanceState!=null && savedInstanceState.getBoolean("action_processed");
		if(getOptionsMenuId()!=0)
			setHasOptionsMenu(true);
		View res = inflater.inflate(R.layout.locations_list_fragment, container, false);
		ListView listView = (ListView)res.findViewById(R.id.locationsListView);
		listView.setEmptyView(res.findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new ItemClickListener(this));
		
		// The adapter comes from the subclass factory and is bound to the list before onResume or
		// onServiceConnected fills it.
		adapter = createAdapter();
		listView.setAdapter(adapter);
		if(getContextMenuId()!=0)
			registerForContextMenu(listView);
		return res;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshLocations();	
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("action_processed", actionProcessed);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		((LocationFragmentHost)getActivity()).getServiceHelper().addTask(this);
		// Registered in onStart and unregistered in onStop, so the receiver is active only while
		// the fragment is started. A removed location (storage taken out) refreshes the list too.
		IntentFilter intentFilter = new IntentFilter("com.brinetro.eds.BROADCAST_LOCATION_CREATED");
		intentFilter.addAction(LocationsManager.BROADCAST_LOCATION_REMOVED);
		getActivity().registerReceiver(locationReceiver, intentFilter);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		getActivity().unregisterReceiver(locationReceiver);
	}

	protected Intent createIntentForLocation(Location location)
	{
		Intent intent = new Intent(getActivity(), FileManagerActivity.class);
		intent.setData(location.getUri());
		// For SEND and SEND_MULTIPLE starts, the original action and all the arguments are
		// forwarded to the file manager along with the location.
		if(isSendAction())
		{
			intent.setAction(getArguments().getString("action"));
			intent.putExtras(getArguments());
		}
		return intent;
	}
	
	/**
	 * Throws ApplicationException both when the fragment is detached and when the helper has no
	 * service yet.
	 */
	protected final OperationsService getService() throws ApplicationException
	{
		OperationsService service = getServiceHost().getServiceHelper().service;
		if(service == null)
			throw new ApplicationException("Not connected to EDS service");
		return service;
	}	

	protected LocationFragmentHost getServiceHost() throws ApplicationException
	{
		FragmentActivity act = getActivity();
		if(act==null)
			throw new ApplicationException("Not attached to activity");
		return (LocationFragmentHost)act;
	}
	
	private boolean isLocationAction()
	{
		String action = getArguments() == null ? null : getArguments().getString(
				"action");
		return action != null && (action.equals("com.brinetro.eds.android.action.OPEN_LOCATION") || action
				.equals("com.brinetro.eds.android.action.MOUNT_LOCATION") || action.equals("com.brinetro.eds.android.action.SELECT_LOCATION"));
	}
	
	protected final boolean isSendAction()
	{
		String action = getArguments() == null ? null : getArguments().getString("action");
		return action != null && (action.equals("android.intent.action.SEND") || action
				.equals("android.intent.action.SEND_MULTIPLE"));
	}	
	
	protected final boolean isMainAction()
	{
		String action = getArguments() == null ? null : getArguments().getString("action");
		// A missing action counts as a main start, just as an explicit MAIN action does.
		return action == null || "android.intent.action.MAIN".equals(action);
	}	

	private boolean isOpenAndBrowseAction()
	{
		String action = getArguments() == null ? null : getArguments().getString(
				"action");
		return action != null && action.equals("com.brinetro.eds.android.action.OPEN_AND_BROWSE_LOCATION");
	}	

	protected final void processLocation(Location location)
	{
		// Location actions return the URI to the caller with RESULT_OK and finish the activity.
		// Other starts open the location, and finish the activity only for send and
		// open-and-browse, so a plain launch stays on the list.
		if(isLocationAction())
		{
			Intent intent = new Intent();
			intent.setData(location.getUri());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			actionProcessed = true;
		}
		else
		{
			startActivity(createIntentForLocation(location));
			if(isSendAction() || isOpenAndBrowseAction())
			{
				actionProcessed = true;
				getActivity().finish();
			}
		}
	}	
}
