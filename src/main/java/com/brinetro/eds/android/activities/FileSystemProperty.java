package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.SettingsProvider;
import com.brinetro.eds.locations.ContainerLocation;

/**
 * The open container's file system and its search index: a click (re)builds the index and turns
 * search on.
 */
class FileSystemProperty extends ContainerPropertyItem
{
	FileSystemProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(activity, provider, R.string.file_system);
	}

	@Override
	public String getSummary()
	{
		ContainerLocation cl = getContainer();
		if(cl == null)
			return null;
		return getContext().getString(cl.getContainerSettings().searchEnabled ? R.string.file_system_search_on : R.string.file_system_search_off);
	}

	@Override
	public void onClick() throws Exception
	{
		ContainerSettingsActivity.startIndexing(activity, getContainer().getContainerSettings().searchEnabled);
		refresh();
	}

	final void update()
	{
		refresh();
	}
}
