package com.brinetro.eds.android.activities.filemanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.FilePropertiesDialog;
import com.brinetro.eds.android.fragments.ContainerBrowserFragment;
import com.brinetro.eds.android.helpers.ActivityHelper;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceHost;
import com.brinetro.eds.android.helpers.locations.SearchLocation;
import com.brinetro.eds.android.service.FilesOperation;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.sorting.SortListener;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The file manager: browses the location of the intent's data URI (or the device storage) with a
 * ContainerBrowserFragment. Started with ACTION_PICK (selectPath, selectFile) it returns the
 * chosen path as the location URI in the result's data.
 */
public class FileManagerActivity extends SherlockFragmentActivity implements ServiceHost, SortListener
{
	public static final String BROWSER_FRAGMENT_TAG = "ContainerBrowserFragment";

	/**
	 * Lets the user pick a path; the result's data is the location URI of the path.
	 * @param allowMultiSelect whether several rows can be marked
	 * @param allowFileSelect whether a file can be picked
	 * @param allowFolderSelect whether a folder can be picked
	 * @param allowCreateNew whether new folders can be made
	 * @param allowBrowseDevice whether device storage can be browsed
	 * @param allowBrowseContainer whether containers can be browsed
	 * @param allowBrowseBlockDevices whether partitions and block devices can be browsed
	 */
	public static void selectPath(Activity activity, int requestCode, boolean allowMultiSelect, boolean allowFileSelect, boolean allowFolderSelect, boolean allowCreateNew, boolean allowBrowseDevice, boolean allowBrowseContainer, boolean allowBrowseBlockDevices)
	{
		activity.startActivityForResult(getSelectPathIntent(activity, allowMultiSelect, allowFileSelect, allowFolderSelect, allowCreateNew, allowBrowseDevice, allowBrowseContainer, allowBrowseBlockDevices), requestCode);
	}

	/**
	 * selectPath over device storage and containers.
	 */
	public static void selectPath(Activity activity, int requestCode, boolean allowMultiSelect, boolean allowFileSelect, boolean allowFolderSelect, boolean allowCreateNew) throws IOException
	{
		selectPath(activity, requestCode, allowMultiSelect, allowFileSelect, allowFolderSelect, allowCreateNew, true, true, false);
	}

	/**
	 * selectPath with the result going to the fragment's onActivityResult.
	 */
	public static void selectPath(FragmentActivity activity, Fragment fragment, int requestCode, boolean allowMultiSelect, boolean allowFileSelect, boolean allowFolderSelect, boolean allowCreateNew, boolean allowBrowseDevice, boolean allowBrowseContainer, boolean allowBrowseBlockDevices)
	{
		fragment.startActivityForResult(getSelectPathIntent(activity, allowMultiSelect, allowFileSelect, allowFolderSelect, allowCreateNew, allowBrowseDevice, allowBrowseContainer, allowBrowseBlockDevices), requestCode);
	}

	/**
	 * selectPath over device storage only.
	 */
	public static void selectFile(Activity activity, int requestCode, boolean allowMultiSelect, boolean allowFileSelect, boolean allowFolderSelect, boolean allowCreateNew)
	{
		selectPath(activity, requestCode, allowMultiSelect, allowFileSelect, allowFolderSelect, allowCreateNew, true, false, false);
	}

	public static Intent getSelectPathIntent(Context context, boolean allowMultiSelect, boolean allowFileSelect, boolean allowFolderSelect, boolean allowCreateNew, boolean allowBrowseDevice, boolean allowBrowseContainer, boolean allowBrowseBlockDevices)
	{
		Intent i = new Intent(context, FileManagerActivity.class);
		i.setAction(Intent.ACTION_PICK);
		i.putExtra("allow_multi_select", allowMultiSelect);
		i.putExtra("allow_file_select", allowFileSelect);
		i.putExtra("allow_folder_select", allowFolderSelect);
		i.putExtra("allow_create_new", allowCreateNew);
		i.putExtra("allow_browse_device", allowBrowseDevice);
		i.putExtra("allow_browse_container", allowBrowseContainer);
		i.putExtra("allow_browse_block_devices", allowBrowseBlockDevices);
		return i;
	}

	/**
	 * The location browsed; null until it is known.
	 */
	public Location currentLocation;
	public FileListAdapter fileListAdapter;

	@Override
	public ActivityTaskHelper getServiceHelper()
	{
		return _serviceHelper;
	}

	public ContainerBrowserFragment getBrowserFragment()
	{
		return (ContainerBrowserFragment) getSupportFragmentManager().findFragmentByTag(BROWSER_FRAGMENT_TAG);
	}

	public boolean isPickAction()
	{
		return Intent.ACTION_PICK.equals(getIntent().getAction());
	}

	/**
	 * Browses the location at its current path.
	 */
	public void openLocation(Location location)
	{
		currentLocation = location;
		listFiles();
	}

	/**
	 * Browses a folder of the current location; from search results, in the searched location.
	 */
	public void openFolder(Path path)
	{
		if(currentLocation instanceof SearchLocation)
			currentLocation = ((SearchLocation) currentLocation).sourceLocation;
		currentLocation.setCurrentPath(path);
		listFiles();
	}

	/**
	 * Reads the current folder into the list, sorted as the settings say.
	 */
	public void listFiles()
	{
		ArrayList<BrowserRecord> records = new ArrayList<BrowserRecord>();
		try
		{
			for(Path p: FilesOperation.list(currentLocation.getCurrentPath()))
				records.add(new BrowserRecord(p));
		}
		catch(Exception e)
		{
			ErrorHandler.showError(this, e);
		}
		Settings settings = new AppSettings(this);
		fileListAdapter.setRecords(records, settings.getSortMode(), settings.isSortFoldersFirst());
		getSupportActionBar().setTitle(currentLocation.getTitle());
		Path cur = currentLocation.getCurrentPath();
		getSupportActionBar().setSubtitle(cur == null ? null : cur.getPathString());
		ContainerBrowserFragment browser = getBrowserFragment();
		if(browser != null)
			browser.onLocationLoaded();
	}

	/**
	 * Ends a pick: the result's data is the location URI of the path, and its "keyfiles" extra
	 * the path strings of the marked files, or else the path string (the keyfile pickers read that).
	 */
	public void returnPath(Path path)
	{
		Location loc = currentLocation instanceof SearchLocation ? ((SearchLocation) currentLocation).sourceLocation : currentLocation;
		Path prev = loc.getCurrentPath();
		loc.setCurrentPath(path);
		Uri uri = loc.getUri();
		loc.setCurrentPath(prev);
		ArrayList<String> keyfiles = new ArrayList<String>();
		for(BrowserRecord rec: getBrowserFragment().getSelectedFiles())
			keyfiles.add(rec.getPath().getPathString());
		if(keyfiles.isEmpty())
			keyfiles.add(path.getPathString());
		setResult(RESULT_OK, new Intent(null, uri).putStringArrayListExtra("keyfiles", keyfiles));
		finish();
	}

	/**
	 * Shows the properties of the record, or of the marked rows when record is null.
	 * @param fromList true when the list itself asks (a row was opened or marked): a null record
	 * then only updates a properties dialog that is already shown
	 */
	public void showProperties(BrowserRecord record, boolean fromList)
	{
		FilePropertiesDialog shown = (FilePropertiesDialog) getSupportFragmentManager().findFragmentByTag(FilePropertiesDialog.TAG);
		ArrayList<BrowserRecord> records;
		if(record != null)
			records = new ArrayList<BrowserRecord>(Collections.singletonList(record));
		else
		{
			ContainerBrowserFragment browser = getBrowserFragment();
			records = browser == null ? new ArrayList<BrowserRecord>() : browser.getSelectedFiles();
			if(records.isEmpty() || (fromList && shown == null))
				return;
		}
		if(shown != null)
			shown.dismiss();
		FilePropertiesDialog.showDialog(getSupportFragmentManager(), this, records);
	}

	/**
	 * Images open in the viewer app that takes their type, like other files.
	 */
	public void showImage(BrowserRecord record, boolean fromList)
	{
		openFile(record.getPath());
	}

	/**
	 * Opens a file of the current location (by its path string) in a viewer app.
	 */
	public void openFile(String pathString)
	{
		try
		{
			openFile(currentLocation.getFS().getPath(pathString));
		}
		catch(IOException e)
		{
			ErrorHandler.showError(this, e);
		}
	}

	/**
	 * Opens the file in a viewer app, through the service (OperationsService.openFile).
	 */
	public void openFile(Path path)
	{
		_serviceHelper.addTask(new OpenFileTask(this, path));
	}

	@Override
	public void onSortOrderChanged(int sortOrder)
	{
		new AppSettings(this).setSortMode(sortOrder);
		if(currentLocation != null)
			listFiles();
	}

	@Override
	public void onBackPressed()
	{
		if(currentLocation instanceof SearchLocation)
		{
			openLocation(((SearchLocation) currentLocation).sourceLocation);
			return;
		}
		if(currentLocation != null)
		{
			Path cur = currentLocation.getCurrentPath();
			try
			{
				// A location closed meanwhile (e.g. for inactivity) has no path: Back leaves the screen.
				Path parent = cur == null || cur.isRootDirectory() ? null : cur.getParentPath();
				if(parent != null)
				{
					openFolder(parent);
					return;
				}
			}
			catch(IOException e)
			{
				ErrorHandler.showError(this, e);
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager);
		_serviceHelper = new ActivityTaskHelper(this);
		fileListAdapter = new FileListAdapter(this);
		if(getBrowserFragment() == null)
			getSupportFragmentManager().
					beginTransaction().
					add(R.id.fmFragmentContainer, ContainerBrowserFragment.fromIntent(getIntent()), BROWSER_FRAGMENT_TAG).
					commit();
		LocalBroadcastManager.getInstance(this).registerReceiver(_filesChangedReceiver, new IntentFilter(FilesOperation.BROADCAST_FILES_CHANGED));
		_serviceHelper.addTask(new OpenLocationTask(this));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_filesChangedReceiver);
		ContainerBrowserFragment browser = getBrowserFragment();
		if(browser != null && isFinishing())
			browser.release();
		_serviceHelper.unbind();
		super.onDestroy();
	}

	private ActivityTaskHelper _serviceHelper;
	private final BroadcastReceiver _filesChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ContainerBrowserFragment browser = getBrowserFragment();
			if(browser != null && currentLocation != null)
				browser.refreshLocation();
		}
	};
}
