/*
 * Edits three opening options in the container's settings: a mount point, read-only opening and
 * auto-mount. The summary reads them from the settings. A click shows a dialog built in code and
 * filled with the current values. OK passes the entries to setOptions, which stores them, marks
 * the settings changed and refreshes the summary; Cancel changes nothing.
 */
package com.brinetro.eds.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;
import com.brinetro.eds.android.settings.SettingsProvider;
import com.brinetro.eds.locations.ContainerSettings;

/**
 * The opening options of the closed container: mount point, open read-only and auto-mount. They
 * take effect when the container is next opened.
 */
class HiddenOptionsProperty extends ContainerPropertyItem
{
	HiddenOptionsProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(activity, provider, R.string.opening_options);
	}

	@Override
	public String getSummary()
	{
		if(getContainer() == null)
			return null;
		ContainerSettings s = getContainer().getContainerSettings();
		String mp = s.getMountPoint();
		// An empty or missing mount point is shown with the default text; read-only and auto-mount
		// are appended, each after a comma, only when set.
		StringBuilder sb = new StringBuilder(getContext().getString(R.string.mount_point_summary, mp == null || mp.length() == 0 ? getContext().getString(R.string.mount_point_default) : mp));
		if(s.openReadOnly)
			sb.append(", ").append(getContext().getString(R.string.open_read_only));
		if(s.autoMount)
			sb.append(", ").append(getContext().getString(R.string.auto_mount));
		return sb.toString();
	}

	@Override
	public void onClick()
	{
		ContainerSettings s = getContainer().getContainerSettings();
		final EditText mountPoint = new EditText(activity);
		mountPoint.setHint(R.string.mount_point);
		mountPoint.setText(s.getMountPoint());
		final CheckBox readOnly = new CheckBox(activity);
		readOnly.setText(R.string.open_read_only);
		readOnly.setChecked(s.openReadOnly);
		final CheckBox autoMount = new CheckBox(activity);
		autoMount.setText(R.string.auto_mount);
		autoMount.setChecked(s.autoMount);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mountPoint);
		layout.addView(readOnly);
		layout.addView(autoMount);
		new AlertDialog.Builder(activity)
			.setTitle(R.string.opening_options)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					setOptions(mountPoint.getText().toString(), readOnly.isChecked(), autoMount.isChecked());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Takes the options into the container's settings; they are written when the screen closes.
	 */
	final void setOptions(String mountPoint, boolean readOnly, boolean autoMount)
	{
		ContainerSettings s = getContainer().getContainerSettings();
		// Blank input is kept as null, meaning no mount point is set; other input is trimmed, so "
		// /a " is stored as "/a".
		s.setMountPoint(mountPoint.trim().length() == 0 ? null : mountPoint.trim());
		s.openReadOnly = readOnly;
		s.autoMount = autoMount;
		ContainerSettingsActivity.setSettingsChanged(activity);
		ActivityTaskHelper th = activity.getTaskHelper();
		// The service's location settings are told only while the task helper has a bound service
		// that holds them; otherwise only the screen's flag is set.
		if(th.service != null && th.service.locationSettings != null)
			th.service.locationSettings.setChanged(getContainer());
		refresh();
	}
}
