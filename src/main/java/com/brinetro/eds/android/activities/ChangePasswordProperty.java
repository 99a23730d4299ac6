package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.errors.UserException;

/**
 * Writes the container's header again with the new password, keyfiles and hash given in the
 * items above. The old password no longer opens the container then.
 */
class ChangePasswordProperty extends ContainerPropertyItem
{
	ChangePasswordProperty(ContainerSettingsActivity activity)
	{
		super(activity, activity, R.string.change_password);
	}

	@Override
	public String getSummary()
	{
		return getContext().getString(R.string.change_password_summary);
	}

	@Override
	public void onClick() throws Exception
	{
		pendingPasswordData = getPasswordData();
		try
		{
			activity.getSupportFragmentManager()
				.beginTransaction()
				.add(ChangePasswordTaskFragment.newInstance(pendingPasswordData), "ChangePasswordTask")
				.commit();
			pendingPasswordData = null;
		}
		catch(IllegalStateException e)
		{
			// The screen's state is saved already: the change starts when it resumes
		}
	}

	/**
	 * @throws UserException when neither a new password nor keyfiles were given
	 */
	final ChangePasswordTaskFragment.PasswordData getPasswordData() throws UserException
	{
		PasswordProperty passwordItem = findProperty(PasswordProperty.class);
		KeyfilesProperty keyfilesItem = findProperty(KeyfilesProperty.class);
		HashAlgorithmProperty hashItem = findProperty(HashAlgorithmProperty.class);
		if(passwordItem.newPassword == null && (keyfilesItem.keyfiles == null || keyfilesItem.keyfiles.isEmpty()))
			throw new UserException(activity, R.string.err_enter_new_password);
		return new ChangePasswordTaskFragment.PasswordData(
				passwordItem.newPassword == null ? "" : passwordItem.newPassword,
				keyfilesItem.keyfiles,
				hashItem.hash
		);
	}

	/**
	 * A change that could not start at once because the screen's state was saved;
	 * onResumeFragments starts it.
	 */
	ChangePasswordTaskFragment.PasswordData pendingPasswordData;
}
