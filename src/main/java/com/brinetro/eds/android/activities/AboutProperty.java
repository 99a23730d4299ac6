/*
 * Shows the container file's path as this item's summary. When the container is open, the format
 * name goes in front of the path.
 */
package com.brinetro.eds.android.activities;

import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.R;
import com.brinetro.eds.locations.ContainerLocation;

/**
 * The container file and, while it is open, its format.
 */
class AboutProperty extends ContainerPropertyItem
{
	AboutProperty(ContainerSettingsActivity activity)
	{
		super(activity, activity, R.string.about_container);
	}

	@Override
	public String getSummary()
	{
		ContainerLocation cl = getContainer();
		// With no container location, there is no summary.
		if(cl == null)
			return null;
		String path = OuterContainerSelectedTask.toPathText(cl.getBaseLocation().getUri());
		EdsContainer container = cl.getEdsContainer();
		// A null EdsContainer shows the path alone. An open one gives, for example, "VeraCrypt, "
		// followed by the path text.
		return container == null ? path : container.getContainerType().getFormatName() + ", " + path;
	}
}
