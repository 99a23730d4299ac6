/*
 * Rewrites the header of the container shown by the settings screen, in the background.
 * newInstance stores the password data on the fragment, and onStartTask takes the container
 * location from the screen. doWork then opens a stream for each keyfile and passes them to
 * changePassword, along with the password in a SecureBuffer and the hash. On either outcome the
 * fragment removes itself: success reloads the screen's items and shows a toast, and failure goes
 * to the error handler.
 */
package com.brinetro.eds.android.activities;

import android.widget.Toast;

import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.locations.ContainerLocation;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the open container's header and its backup again with a new password, keyfiles and
 * hash. The data keeps its master keys, so nothing else is rewritten.
 */
public class ChangePasswordTaskFragment extends BackgroundTaskFragment
{
	public static class PasswordData
	{
		public PasswordData(String password, ArrayList<String> keyfiles, MessageDigest hash)
		{
			this.password = password;
			this.keyfiles = keyfiles;
			this.hash = hash;
		}

		public final String password;
		/** Paths or URIs of the keyfiles, or null. */
		public final ArrayList<String> keyfiles;
		/** Null keeps the container's hash. */
		public final MessageDigest hash;
	}

	public static ChangePasswordTaskFragment newInstance(PasswordData data)
	{
		ChangePasswordTaskFragment f = new ChangePasswordTaskFragment();
		f._data = data;
		return f;
	}

	@Override
	protected void onStartTask()
	{
		// Read here from the screen so that doWork needs only this field, not the activity.
		_container = (ContainerLocation) ((ContainerSettingsActivity) getActivity()).getLocation();
	}

	@Override
	protected Object doWork(OperationsService service) throws Exception
	{
		EdsContainer container = _container.getEdsContainer();
		if(container == null)
			throw new IllegalStateException("The container is not open");
		// Stays null when no keyfile is chosen, so an empty list is never passed to
		// changePassword.
		List<InputStream> keyfiles = null;
		if(_data.keyfiles != null && !_data.keyfiles.isEmpty())
		{
			keyfiles = new ArrayList<InputStream>();
			for(String kf: _data.keyfiles)
				keyfiles.add(service.locationManager.getLocation(kf).getCurrentPath().getFile().getInputStream());
		}
		container.changePassword(new SecureBuffer(_data.password), keyfiles, _data.hash);
		return null;
	}

	@Override
	protected void onCompleted(Object result)
	{
		ContainerSettingsActivity activity = (ContainerSettingsActivity) getActivity();
		// commitAllowingStateLoss lets the removal go through even if the screen's state was
		// already saved.
		activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		activity.restoreSettingsState();
		Toast.makeText(activity, R.string.password_changed, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onFailed(Throwable error)
	{
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		ErrorHandler.showError(error);
	}

	private PasswordData _data;
	private ContainerLocation _container;
}
