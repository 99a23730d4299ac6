/*
 * Lets the user pick a local directory and a name from a spinner, then registers a container
 * location at that directory plus name and marks its Dropbox settings as set up. onCreate shows
 * the layout and defaults the result to cancelled. It then binds an empty spinner adapter and
 * queues an InitImportTask. selectPath opens the file manager with request code 1, and
 * onActivityResult puts the chosen location into the path field. onCreateContainerClick reads the
 * field and spinner, saves the new container's settings, refreshes the Dropbox manager and
 * finishes with RESULT_OK.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.dropbox.DropboxLocationSettings;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceHost;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;

import java.io.IOException;

public class ImportFromDropboxActivity extends SherlockFragmentActivity implements ServiceHost
{
	/**
	 * Raw adapter created empty in onCreate; its items are read back with a cast to String in
	 * onCreateContainerClick, so any non-String entry fails there and is reported through
	 * ErrorHandler.
	 */
	ArrayAdapter spinnerAdapter;
	FragmentManager fragmentManager;
	
	private EditText pathEditText;
	private Spinner spinner;
	
	/**
	 * Supplies the service whose locationManager and dropboxManager both click handlers use; it is
	 * unbound in onDestroy.
	 */
	private final ActivityTaskHelper serviceHelper = new ActivityTaskHelper(this);
	@Override
	public final ActivityTaskHelper getServiceHelper()
	{
		return serviceHelper;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        switch (requestCode)
		{
		// Code 1 must match the request code passed to FileManagerActivity.selectPath.
		case 1: // path selection started in selectPath
        	// A cancelled pick leaves whatever text the path field already holds.
        	if (resultCode != Activity.RESULT_OK)        		
        		return;
        	try
        	{
        		Location loc = serviceHelper.service.locationManager.getLocation(result.getData());
        		pathEditText.setText(loc.toString());
        	}
        	catch(Exception e)
        	{            		
		        ErrorHandler.showError(e);
        	}
			break;				
		}
    } 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.import_container_dropbox);
		
		// Set before anything else, so every exit except the success path in
		// onCreateContainerClick reports cancellation to the caller.
		setResult(Activity.RESULT_CANCELED);
		
		pathEditText = (EditText) findViewById(R.id.pathToContainerEditText);
		spinner = (Spinner) findViewById(R.id.spinner);
		
		spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);

		fragmentManager = getSupportFragmentManager();
		
		serviceHelper.addTask(new InitImportTask(this));
				    
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		serviceHelper.unbind();
	}

	public void selectPath(View view)
	{
		try 
		{
            FileManagerActivity.selectPath(this, 1, false, false, true, true);
        } 
		catch (IOException e) 
		{
			ErrorHandler.showError(e);
		}
	}
	
	public void onCreateContainerClick(View view)
	{
		String pathText = pathEditText.getText().toString();
		try
		{
			LocationsManager le = serviceHelper.service.locationManager;
			// The text may have been typed by hand; a string getLocation cannot parse throws and
			// lands in the catch below.
			Location loc = le.getLocation(pathText);
			if(loc.getCurrentPath().isDirectory())
			{
				String selectedItem = (String) spinner.getSelectedItem();
				if (selectedItem != null) 
				{		
					// The chosen name is appended to the directory: directory "/a" with item "c1"
					// becomes "/a/c1".
					loc.setCurrentPath(loc.getCurrentPath().combine(selectedItem));					
					ContainerLocation cl = new ContainerLocation(loc, serviceHelper.service);
					le.addLocation(cl, true);
				
					DropboxLocationSettings dropboxSettings = cl.getContainerSettings().dropboxSettings;
					// Only the item name goes into the Dropbox path, so "c1" gives "/c1" whatever
					// the local directory was.
					dropboxSettings.path = "/" + selectedItem;
					dropboxSettings.initialized = true;
					dropboxSettings.modified = true;
					
					// Saved after the three flags are set, so the stored settings carry them; the
					// refresh then runs on saved data.
					cl.saveSettings();
					
		            getServiceHelper().service.dropboxManager.refresh();
		            
					// The only place RESULT_OK is set.
					setResult(Activity.RESULT_OK);
					finish();
				}
				else
				{
					Toast.makeText(this, R.string.container_file_name_is_not_selected, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.specified_path_is_not_a_directory, Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e)
		{
			ErrorHandler.showError(e);
		}
	}
}
