package com.brinetro.eds.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.BrowserRecord;
import com.brinetro.eds.android.activities.filemanager.FileListAdapter;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.dialogs.NewFolderDialog;
import com.brinetro.eds.android.dialogs.SortDialog;
import com.brinetro.eds.android.helpers.ActivityHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.locations.SearchLocation;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The list of the files of the current location of a FileManagerActivity. A click opens a folder
 * or a file (in pick mode: picks the file); in multi-select mode it marks the row. The options
 * menu of the subclass holds the items handled here: new folder, sort and (in pick mode) select
 * the current folder.
 */
public abstract class FSBrowserFragment extends SherlockFragment
{
	/**
	 * 1 while several rows can be marked, 2 otherwise.
	 */
	protected int selectionMode = 2;
	protected boolean allowFileSelect, allowFolderSelect, allowVirtualLocationSelect, allowCreateFiles;
	protected ListView listView;

	public FileManagerActivity getFileManagerActivity()
	{
		return (FileManagerActivity) getActivity();
	}

	/**
	 * @throws ApplicationException while the activity is not connected to the service
	 */
	public OperationsService getOperationsService() throws ApplicationException
	{
		FileManagerActivity act = getFileManagerActivity();
		OperationsService service = act == null ? null : act.getServiceHelper().service;
		if(service == null)
			throw new ApplicationException("Not connected to EDS service");
		return service;
	}

	/**
	 * @return the rows marked in multi-select mode (a new list)
	 */
	public ArrayList<BrowserRecord> getSelectedFiles()
	{
		ArrayList<BrowserRecord> res = new ArrayList<BrowserRecord>();
		FileListAdapter adapter = getFileManagerActivity().fileListAdapter;
		if(adapter != null)
			for(int i = 0; i < adapter.getCount(); i++)
				if(adapter.getItem(i).isSelected())
					res.add(adapter.getItem(i));
		return res;
	}

	/**
	 * @return true when the list shows search results rather than a folder
	 */
	public boolean isVirtualLocation()
	{
		return getFileManagerActivity().currentLocation instanceof SearchLocation;
	}

	public int getSelectionMode()
	{
		return selectionMode;
	}

	/**
	 * A row was marked.
	 */
	public void onFileSelected(BrowserRecord item)
	{
		ActivityHelper.invalidateOptionsMenu(getActivity());
	}

	/**
	 * A file row was clicked outside multi-select mode. In pick mode a file that may be picked is
	 * returned to the caller.
	 */
	protected void onItemOpened(BrowserRecord item)
	{
		FileManagerActivity act = getFileManagerActivity();
		if(act.isPickAction() && allowFileSelect && item.isFile())
			act.returnPath(item.getPath());
	}

	protected abstract int getLayoutId();

	/**
	 * The base has no search panel; a subclass that has one shows or hides it here.
	 */
	protected void updateSearchPanel()
	{
	}

	/**
	 * The activity has listed the current folder.
	 */
	public void onLocationLoaded()
	{
		if(getView() != null)
			updateSearchPanel();
		ActivityHelper.invalidateOptionsMenu(getActivity());
	}

	/**
	 * Called when the activity goes away: ends the work the fragment has started.
	 */
	public void release()
	{
	}

	/**
	 * In pick mode the caller's "allow_file_select", "allow_folder_select" and
	 * "allow_create_new" arguments replace the values the subclass set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		if(args != null && args.getBoolean("action_pick", false))
		{
			allowFileSelect = args.getBoolean("allow_file_select", allowFileSelect);
			allowFolderSelect = args.getBoolean("allow_folder_select", allowFolderSelect);
			allowCreateFiles = args.getBoolean("allow_create_new", allowCreateFiles);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(getLayoutId(), container, false);
		listView = (ListView) v.findViewById(R.id.fsbListView);
		listView.setAdapter(getFileManagerActivity().fileListAdapter);
		listView.setOnItemClickListener(new FileListItemClickListener(this));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if(getFileManagerActivity().currentLocation != null)
			updateSearchPanel();
	}

	@Override
	public void onDestroyView()
	{
		listView = null;
		super.onDestroyView();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		FileManagerActivity act = getFileManagerActivity();
		// It picks a folder, or the files marked in multi-select mode.
		menu.findItem(R.id.fbSelectPathMenuItem).setVisible(act.isPickAction() && (allowFolderSelect || !getSelectedFiles().isEmpty()) && act.currentLocation != null && !isVirtualLocation());
		menu.findItem(R.id.fbSortMenuItem).setVisible(!isVirtualLocation());
	}

	/**
	 * @return true when the item was handled here
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		FileManagerActivity act = getFileManagerActivity();
		int id = item.getItemId();
		if(id == R.id.fbNewFolderMenuItem)
		{
			NewFolderDialog.showDialog(getFragmentManager());
			return true;
		}
		if(id == R.id.fbSortMenuItem)
		{
			SortDialog.showDialog(getFragmentManager(), new AppSettings(act).getSortMode(), R.array.fb_file_sort_modes);
			return true;
		}
		if(id == R.id.fbSelectPathMenuItem)
		{
			act.returnPath(act.currentLocation.getCurrentPath());
			return true;
		}
		return false;
	}

	/**
	 * Makes a folder in the current folder and lists it.
	 */
	public void createNewFolder(String name)
	{
		FileManagerActivity act = getFileManagerActivity();
		Location loc = act.currentLocation;
		try
		{
			loc.getCurrentPath().getDirectory().createDirectory(name);
		}
		catch(IOException e)
		{
			ErrorHandler.showError(act, e);
		}
		act.listFiles();
	}

	final void onItemClicked(int position)
	{
		FileManagerActivity act = getFileManagerActivity();
		BrowserRecord rec = act.fileListAdapter.getItem(position);
		if(selectionMode == 1)
		{
			rec.setSelected(!rec.isSelected());
			act.fileListAdapter.notifyDataSetChanged();
			if(rec.isSelected())
				onFileSelected(rec);
			else
				ActivityHelper.invalidateOptionsMenu(act);
		}
		else if(rec.isDirectory())
			act.openFolder(rec.getPath());
		else
			onItemOpened(rec);
	}
}
