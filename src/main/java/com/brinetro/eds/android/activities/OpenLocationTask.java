package com.brinetro.eds.android.activities;

import android.net.Uri;
import android.os.Bundle;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Gives the activity its location: the one of the URI, or the default one without a URI. Then
 * the activity restores its state for it. If the location cannot be had, the error is shown and
 * the activity is closed; with recreateOnError a location that came from the saved state is tried
 * once more from the launch intent first.
 */
class OpenLocationTask implements ServiceListener
{
	OpenLocationTask(LocationAccessFragmentActivity activity, Uri uri, boolean recreateOnError, Bundle savedState)
	{
		_activity = activity;
		_uri = uri;
		_recreateOnError = recreateOnError;
		_savedState = savedState;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		try
		{
			_activity.location = _uri == null ? _activity.getDefaultLocation() : LocationAccessFragmentActivity.locationFromUri(service, _uri);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(_activity, e);
			if(_recreateOnError && _savedState != null)
				_activity.openLocation(null, false);
			else
				_activity.finish();
			return;
		}
		_activity.onRestoreState(_savedState);
	}

	private final LocationAccessFragmentActivity _activity;
	private final Uri _uri;
	private final boolean _recreateOnError;
	private final Bundle _savedState;
}
