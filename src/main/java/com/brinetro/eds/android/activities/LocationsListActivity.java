/*
 * Tabbed screen listing containers, device locations and network shares, driven by the action of
 * the launching intent. onCreate switches the action bar to tabs, registers a receiver for the
 * close-all broadcast and adds a root-check task fragment. Each onResumeFragments queues a
 * ResumeTask. The package-level static helpers let tasks connect Dropbox, handle the intent and
 * restore the selected tab. handleIntent either gathers location URIs for a
 * CloseLocationTaskFragment or starts OperationsService. In that second case it decides which tabs
 * to show, fills launchArgs and adds the tabs. Menu items open settings, stop the service after
 * closing locations, or show the about dialog.
 */
package com.brinetro.eds.android.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.NoticeDialog;
import com.brinetro.eds.android.dialogs.PageInfoDialog;
import com.brinetro.eds.android.dialogs.SupportCheckResultDialog;
import com.brinetro.eds.android.dropbox.DropboxManager;
import com.brinetro.eds.android.fragments.FragmentCallbacks;
import com.brinetro.eds.android.fragments.PageListenerProvider;
import com.brinetro.eds.android.fragments.locations.ContainersFragment;
import com.brinetro.eds.android.fragments.locations.DeviceLocationsFragment;
import com.brinetro.eds.android.fragments.locations.LocationFragmentHost;
import com.brinetro.eds.android.fragments.locations.SmbSharesFragment;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.setup.SupportChecker;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.DeviceLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.NetworkLocation;

public class LocationsListActivity extends SherlockFragmentActivity implements PageListenerProvider, LocationFragmentHost
{
  	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    fragmentManager = getSupportFragmentManager();
	    actionBar = getSupportActionBar();
 	    // Tab navigation must be on before addTabs adds tabs to the action bar.
 	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
 	    
		// Unregistered first thing in onDestroy.
		registerReceiver(closeAllReceiver, new IntentFilter("com.brinetro.eds.CLOSE_ALL"));
    	// The saved state goes to the fragment, so restoring work can run after the root check.
    	fragmentManager.beginTransaction().add(CheckRootAccessTaskFragment.newInstance(savedInstanceState),"CheckRootAccessTaskFragment").commit();
	}
	
	@Override
	protected void onResumeFragments ()
	{
		super.onResumeFragments();
		// Runs on every resume, so each return to the screen queues another ResumeTask.
		serviceHelper.addTask(new ResumeTask(this));
	}
	
	private void addTab(int textId, Class clazz, String tag)
	{
		ActionBar.Tab tab = 
				actionBar.newTab()
                	.setText(textId)
                	.setTabListener(new LocationsTabListener(this, clazz, tag));
		actionBar.addTab(tab);
	}
	
	private void addTabs()
	{
		// Tabs are added in a fixed order and only when enabled, so indexes shift: with device
		// off, network shares is index 1.
		if(containersEnabled)
			addTab(R.string.containers, ContainersFragment.class, "containers_fragment");				
		if(deviceEnabled)
			addTab(R.string.device, DeviceLocationsFragment.class, "device_locations_fragment");
		if(smbEnabled)
			addTab(R.string.network_shares, SmbSharesFragment.class, "smb_shares_fragment");
	}
	
	private void loadTabFlags()
	{
		Intent intent = getIntent();		
		// A missing extra means true, so a plain launch shows all three tabs.
		containersEnabled = intent.getBooleanExtra("allow_containers", true);		
		deviceEnabled = intent.getBooleanExtra("allow_device", true);		
		smbEnabled = intent.getBooleanExtra("allow_smb", true);		
	}
	
	private boolean containersEnabled;
	private boolean deviceEnabled;
	private boolean smbEnabled;
	
	final boolean isMainAction()
	{
		String action = getIntent().getAction();
        // A null action counts as the main launch.
        return action == null || Intent.ACTION_MAIN.equals(action);
	}
	
	static void connectDropbox(LocationsListActivity activity) throws ApplicationException
	{
		DropboxManager dm = activity.getOperationsService().dropboxManager;
		// Does nothing unless Dropbox is enabled and not yet connected; a pending connection is
		// completed rather than started again.
		if(dm.isEnabled() && !dm.isConnected())
		{
			if(dm.connecting)
				dm.completeConnection();
			else
				dm.connect(activity);
		}
	}
	
	static void startIntentTask(LocationsListActivity activity, Bundle savedState)
	{
		// The saved state travels with the task so the selected tab can be restored after the
		// intent is handled.
		activity.getServiceHelper().addTask(new HandleIntentTask(activity, savedState));
	}
	
	static void processIntent(LocationsListActivity activity, OperationsService os, Intent intent)
	{
		activity.handleIntent(os, intent);
	}
	
	static void processIntentAndRestoreTab(LocationsListActivity activity, OperationsService os, Intent intent, Bundle savedState)
	{
		// Runs first so the tabs exist before one is selected; savedState must be non-null here,
		// and the index is the one stored by onSaveInstanceState.
		activity.handleIntent(os, intent);
		if(savedState.containsKey("selected_tab"))
			activity.actionBar.setSelectedNavigationItem(savedState.getInt("selected_tab"));
	}
	
	static boolean verifyServiceAccess(LocationsListActivity activity, OperationsService os)
	{
		return OperationsService.verifyAccess(os, activity);
	}
	
	/**
	 * Filled by handleIntent with the intent's action and, depending on it, "location_uri",
	 * "allow_block_dev" or the shared extras.
	 */
	Bundle launchArgs; 
	private void handleIntent(OperationsService os, Intent intent)
	{
		String action = intent.getAction();	
		
		try
		{
			// Queued as a task, unlike close-all below, which reads the open URIs from the service
			// at once.
			if("com.brinetro.eds.android.action.CLOSE_CONTAINER".equals(action))
			{
				Uri uri = intent.getData();		
	            Bundle bundle = new Bundle();	
				bundle.putBoolean("fin_activity", true);
				bundle.putStringArrayList("location_uris",LocationsManager.toUriStrings(new Uri[]{uri}));
				closeLocationsAsync(bundle);
			}
			else if("com.brinetro.eds.android.action.CLOSE_ALL_CONTAINERS".equals(action))
			{
	            Bundle bundle = new Bundle();	
				bundle.putBoolean("fin_activity", true);
				// If the service is not bound yet, closeLocations reports the error itself and
				// nothing closes.
				closeLocations(bundle);
			}
			else if("com.brinetro.eds.android.action.SELECT_LOCATION".equals(action))
			{				
				startService(new Intent(this, OperationsService.class));				
				setResult(RESULT_CANCELED);
				loadTabFlags();
				launchArgs = new Bundle(); 
				launchArgs.putString("action", getIntent().getAction());
				// Block devices are offered only when the caller asks for them; the default is
				// false.
				launchArgs.putBoolean("allow_block_dev", getIntent().getBooleanExtra("allow_block_dev", false));
		        addTabs();			
			}
			else if("com.brinetro.eds.android.action.OPEN_LOCATION".equals(action))
			{
				Uri uri = intent.getData();		
				startService(new Intent(this, OperationsService.class));
				setResult(RESULT_CANCELED);	
				// setLocation allocates launchArgs, so the putString after it relies on this
				// order.
				setLocation(os.locationManager.getLocation(uri));
				launchArgs.putString("action", getIntent().getAction());
		        addTabs();
			}			
			else if("com.brinetro.eds.android.action.OPEN_AND_BROWSE_LOCATION".equals(action))
			{
				// Unlike OPEN_LOCATION, no cancelled result is set here.
				Uri uri = intent.getData();		
				startService(new Intent(this, OperationsService.class));
				setLocation(os.locationManager.getLocation(uri));
				launchArgs.putString("action", getIntent().getAction());
		        addTabs();
			}			
			else if("com.brinetro.eds.android.action.MOUNT_LOCATION".equals(action))
			{
				Uri uri = intent.getData();		
				startService(new Intent(this, OperationsService.class));
				setResult(RESULT_CANCELED);				
			    setLocation(os.locationManager.getLocation(uri));
				launchArgs.putString("action", getIntent().getAction());
		        addTabs();
			}
			else if(Intent.ACTION_VIEW.equals(action))
			{
				Uri uri = intent.getData();		
				startService(new Intent(this, OperationsService.class));				
				Location loc = os.locationManager.getLocation(uri);
				// loadTabFlags is not called, so device and network tabs appear only if their
				// flags were already true.
				containersEnabled = true;
				launchArgs = new Bundle(); 
		        launchArgs.putParcelable("location_uri", loc.getUri());
				launchArgs.putString("action", getIntent().getAction());
		        addTabs();
			}
			else if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
			{
				startService(new Intent(this, OperationsService.class));
				loadTabFlags();
		        launchArgs = new Bundle(); 
				// All extras of the send intent, including the shared items, are passed on before
				// "action" is set.
				launchArgs.putAll(getIntent().getExtras());
				launchArgs.putString("action", getIntent().getAction());
		        addTabs();
			}
			else if(action==null || Intent.ACTION_MAIN.equals(action))
			{									
				startService(new Intent(this, OperationsService.class));
				loadTabFlags();
		        launchArgs = new Bundle(); 
				launchArgs.putString("action", getIntent().getAction());
		        addTabs();

		        // Shown until the stored notice version catches up with NOTICE_VERSION.
		        if(os.settings.getLastNoticeVersion()<NoticeDialog.NOTICE_VERSION)
		        	NoticeDialog.showDialog(fragmentManager);
				
		        AppSettings sm = new AppSettings(this);
		        // -1 is the default when no mount mode is stored, so the support check runs only
		        // until one is saved.
		        if(sm.preferences.getInt("mount_mode", -1)<0) // mount mode is not set yet
		        {
		        	SupportChecker sup = new SupportChecker(this, sm);
		        	try
		        	{
						sup.check();
					}
		        	catch (Exception e) 
		        	{
				        // A failed check is only reported; the result dialog is still shown if
				        // there are results.
				        ErrorHandler.showError(e);
					}
		        	if(sup.hasResultsToShow())
		        		SupportCheckResultDialog.showDialog(fragmentManager);
		        }
		        
		        PageInfoDialog.showIfNeeded(fragmentManager, "locations_list", os.settings);
			}			
		}
		catch(Exception e)
		{
			// Any failure while handling the intent closes the screen after showing the error.
			ErrorHandler.showError(e);
			finish();
		}
	}
	
	private void setLocation(Location loc)
	{
		// Only the flag matching the location's kind is turned on; the others keep their values.
		if(loc instanceof ContainerLocation)
			containersEnabled = true;
		else if(loc instanceof DeviceLocation)
			deviceEnabled = true;
		else if(loc instanceof NetworkLocation)
			smbEnabled = true;
		launchArgs = new Bundle(); 
		launchArgs.putParcelable("location_uri", loc.getUri());
	}
	
	ActionBar actionBar;
	FragmentManager fragmentManager;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.locations_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Outside the main launch, about and settings are hidden; a select-location caller also
		// loses the stop-service item.
		if(!isMainAction())
		{
			MenuItem mi = menu.findItem(R.id.aboutMenuItem);
			if(mi!=null)
				mi.setVisible(false);
			mi = menu.findItem(R.id.settingsMenuItem);
			if(mi!=null)
				mi.setVisible(false);
			String action = getIntent().getAction();
			boolean isSelectAction = action != null && "com.brinetro.eds.android.action.SELECT_LOCATION".equals(action); 
			if(isSelectAction)
			{
				mi = menu.findItem(R.id.stopServiceMenuItem);
				if(mi!=null)
					mi.setVisible(false);
			}			
		}
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		try
		{
			OperationsService os;
			switch(item.getItemId())
			{
			case R.id.settingsMenuItem:
				// Request code 1 is handled in onActivityResult after settings close.
				startActivityForResult(new Intent(this, com.brinetro.eds.android.settings.activities.ProgramSettingsActivity.class), 1);
				return true;
			case R.id.stopServiceMenuItem:
				Bundle bundle = new Bundle();	
				bundle.putBoolean("fin_activity", true);
				bundle.putBoolean("stop_service", true);
	            os = getOperationsService();
				// The stop request closes every location; "dont_unmount" is added only when
				// unmount-on-stop is off.
				if(!os.settings.isUnmountOnStopEnabled())
					bundle.putBoolean("dont_unmount", true);
				closeLocations(bundle);								
				return true;	
			case R.id.aboutMenuItem:
				com.brinetro.eds.android.dialogs.AboutDialog.showDialog(getSupportFragmentManager());
				return true;
			}
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}
		// Reached for unhandled items and after a caught exception.
		return false;
	}
	
	final OperationsService getOperationsService() throws ApplicationException
    {
        OperationsService res = serviceHelper.service;
        // The service is null until the helper has bound it, so callers get an
        // ApplicationException instead of a null.
        if(res == null)
        	throw new ApplicationException("Not connected to EDS service");
        return res;
    }

	private final BroadcastReceiver closeAllReceiver = new CloseAllReceiver(this);
	final FragmentCallbacks pageListener = new LocationsListPageListener(this);
	final ActivityTaskHelper serviceHelper = new ActivityTaskHelper(this);
	
	@Override
	protected void onDestroy()
	{
		// Undoes the registration from onCreate; the view fields are cleared after unbinding.
		unregisterReceiver(closeAllReceiver);
		super.onDestroy();
		serviceHelper.unbind();
		actionBar = null;
		fragmentManager = null; 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result)
	{
		try
		{
	        super.onActivityResult(requestCode, resultCode, result);
			switch (requestCode)
			{
			case 1: // returned from the settings screen
	    		OperationsService os = serviceHelper.service;
				// Rescheduling happens only when the service is bound, an inactivity limit is set
				// and something is open.
				if(os!=null && os.settings.getMaxInactivityTime()>0 && os.locationManager.hasOpenLocations())
				{
					os.scheduleInactiveContainersCheck();
				}
				break;
			}
		}
		catch (Exception e)
		{
			ErrorHandler.showError(e);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("allow_containers", containersEnabled);
		outState.putBoolean("allow_device", deviceEnabled);
		outState.putBoolean("allow_smb", smbEnabled);
		// The tab index is read back by processIntentAndRestoreTab.
		outState.putInt("selected_tab", actionBar.getSelectedNavigationIndex());
	}
    
    public final void showCloseTask(Bundle args)
    {
    	// A new fragment is added on every call, all under the same tag.
    	CloseLocationTaskFragment task = new CloseLocationTaskFragment();
		task.setArguments(args);
		fragmentManager.beginTransaction().add(task, "CloseLocationTaskFragment").commit();
    }
    
    private void closeLocations(Bundle args)
    {
		try
		{
			// Collects every URI the locations manager reports, so close-all targets them all.
			args.putStringArrayList("location_uris",LocationsManager.toUriStrings(getOperationsService().locationManager.getLocationUris()));
			showCloseTask(args);
		} 
		catch (ApplicationException e) 
		{
	        ErrorHandler.showError(e);
		}
    }
    
    public final void closeLocationsAsync(Bundle args)
    {
		getServiceHelper().addTask(new CloseLocationsTask(this, args));
    }

	@Override
	public final void closeLocation(Location location, Bundle args) 
	{
        // Replaces any "location_uris" already in args with this single location's URI.
        args.putStringArrayList("location_uris", LocationsManager.toUriStrings(new Uri[]{location.getUri()}));
		showCloseTask(args);		
	}

	@Override
	public final ActivityTaskHelper getServiceHelper() {
		return serviceHelper;
	}

	@Override
	public final FragmentCallbacks getPageListener() {
		return pageListener;
	}
}
