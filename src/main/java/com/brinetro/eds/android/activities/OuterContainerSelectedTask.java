package com.brinetro.eds.android.activities;

import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;

/**
 * Takes the path chosen in the file picker into the path field. For a hidden container the
 * chosen file must be a listed container that is open: it becomes the outer container.
 */
class OuterContainerSelectedTask implements ServiceListener
{
	OuterContainerSelectedTask(CreateContainerActivity activity, Intent data)
	{
		_activity = activity;
		_data = data;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		Location loc = service.locationManager.getLocation(_data.getData());
		Location file = loc instanceof ContainerLocation ? ((ContainerLocation) loc).getBaseLocation() : loc;
		_activity.pathEdit.setText(toPathText(file.getUri()));
		if(!_activity.hiddenCheckBox.isChecked())
			return;
		if(!(loc instanceof ContainerLocation) || !((ContainerLocation) loc).isOpen())
			ErrorHandler.showError(new UserException(_activity, R.string.err_open_outer_container_first));
		else
			CreateContainerActivity.setOuterContainer(_activity, (ContainerLocation) loc);
	}

	/**
	 * @return the file path of a file URI, else the URI itself
	 */
	static String toPathText(Uri uri)
	{
		return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
	}

	private final CreateContainerActivity _activity;
	private final Intent _data;
}
