/*
 * Holds the new keyfile list on the settings screen. onClick opens the file picker with request
 * code 31, and onActivityResult takes the chosen paths. The three state methods reset the list,
 * save it and restore it under "new_keyfiles". Each change calls refresh so that the summary
 * matches the list.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.settings.SettingsProvider;

import java.util.ArrayList;

/**
 * The keyfiles for "change password", chosen in the file picker (its "keyfiles" list).
 */
class KeyfilesProperty extends ContainerPropertyItem
{
	static final int REQUEST_CODE = 31;

	KeyfilesProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(activity, provider, R.string.new_keyfiles);
	}

	@Override
	public String getSummary()
	{
		// Null and empty are both shown as no keyfiles; for example, three paths give the
		// keyfiles_count text with 3.
		return keyfiles == null || keyfiles.isEmpty() ?
				getContext().getString(R.string.no_keyfiles) :
				getContext().getString(R.string.keyfiles_count, keyfiles.size());
	}

	@Override
	public void onClick() throws Exception
	{
		FileManagerActivity.selectFile(activity, REQUEST_CODE, true, true, false, false);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning false tells the caller that this result belongs to another request; true
		// claims it, even when the pick was cancelled.
		if(requestCode != REQUEST_CODE)
			return false;
		// A cancelled pick keeps the previous list.
		if(resultCode == Activity.RESULT_OK)
		{
			keyfiles = data != null ? data.getStringArrayListExtra("keyfiles") : null;
			refresh();
		}
		return true;
	}

	@Override
	public void loadState()
	{
		keyfiles = null;
		refresh();
	}

	@Override
	public void saveState(Bundle outState)
	{
		// Nothing is written for null, so loadState(Bundle) reads null back, the same as no
		// keyfiles chosen.
		if(keyfiles != null)
			outState.putStringArrayList("new_keyfiles", keyfiles);
	}

	@Override
	public void loadState(Bundle state)
	{
		keyfiles = state.getStringArrayList("new_keyfiles");
		refresh();
	}

	ArrayList<String> keyfiles;
}
