package com.brinetro.eds.android.activities;

import android.widget.Toast;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Starts the creation once the service is bound. A missing path, or a hidden container without
 * an accepted outer container, is told to the user instead.
 */
class CreateContainerServiceTask implements ServiceListener
{
	CreateContainerServiceTask(CreateContainerActivity activity, boolean confirmed)
	{
		_activity = activity;
		_confirmed = confirmed;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		if(_activity.pathEdit.getText().toString().trim().length() == 0)
			Toast.makeText(_activity, R.string.err_enter_path_to_container, Toast.LENGTH_LONG).show();
		else if(_activity.hiddenCheckBox.isChecked() && _activity.outerContainerUri == null)
			Toast.makeText(_activity, R.string.err_select_outer_container, Toast.LENGTH_LONG).show();
		else
			CreateContainerActivity.startContainerCreation(_activity, service, _confirmed);
	}

	private final CreateContainerActivity _activity;
	private final boolean _confirmed;
}
