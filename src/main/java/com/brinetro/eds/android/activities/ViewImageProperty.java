/*
 * Settings item that opens FileManagerActivity on the container's own URI. While the container is
 * not open, onClick throws a UserException instead.
 */
package com.brinetro.eds.android.activities;

import android.content.Intent;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.errors.UserException;

/**
 * Shows the files of the open container in the file manager.
 */
class ViewImageProperty extends ContainerPropertyItem
{
	ViewImageProperty(ContainerSettingsActivity activity)
	{
		// The activity is passed twice, once as the screen and once as the settings provider.
		super(activity, activity, R.string.view_container_files);
	}

	@Override
	public void onClick() throws Exception
	{
		if(!getContainer().isOpen())
			throw new UserException(activity, R.string.err_container_not_open);
		activity.startActivity(new Intent(activity, FileManagerActivity.class).setData(getContainer().getUri()));
	}
}
