/*
 * Binds the program settings layout to AppSettings. onCreateView finds each control and fills it
 * through loadSettings, and onPause calls saveSettings. saveSettings compares every control with a
 * fresh AppSettings read and puts only the differing values into one SharedPreferences editor,
 * which is committed at the end. Several controls translate units or meanings: the inactivity
 * field holds minutes while the stored value is milliseconds, spinners use the stored int as their
 * position, and the backup, debug log and notice boxes are derived from one or two stored values.
 * loadSettings and saveSettings must apply the same translation for each control, or an unchanged
 * control would be seen as changed and written.
 */
package fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.NoticeDialog;
import com.brinetro.eds.android.settings.AppSettings;

/**
 * The program settings screen. It shows the settings that AppSettings reads and, when the screen
 * is left, stores those the user changed under the same keys and with the same types. A value
 * left as it was is not written, so a setting never set keeps its "not set" state (the start
 * runs the support check while "mount_mode" is not set).
 */
public class ProgramSettingsFragment extends Fragment
{
	/**
	 * Milliseconds in a minute: a stored inactivity time of 300000 is shown as "5", and typing "5"
	 * stores 300000.
	 */
	private static final int MINUTE = 60000;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getActivity().setTitle(R.string.settings_program_title);
		View v = inflater.inflate(R.layout.program_settings, container, false);
		_useRoot = (CheckBox) v.findViewById(R.id.useRootCheckBox);
		_mountMode = (Spinner) v.findViewById(R.id.mountModeSpinner);
		_inactivityTime = (EditText) v.findViewById(R.id.inactivityTimeEditText);
		_unmountOnStop = (CheckBox) v.findViewById(R.id.unmountOnStopCheckBox);
		_unmountAll = (CheckBox) v.findViewById(R.id.unmountAllCheckBox);
		_alwaysForceClose = (CheckBox) v.findViewById(R.id.alwaysForceCloseCheckBox);
		_forceUnmount = (CheckBox) v.findViewById(R.id.forceUnmountCheckBox);
		_autoMount = (CheckBox) v.findViewById(R.id.autoMountCheckBox);
		_smbAutoMount = (CheckBox) v.findViewById(R.id.smbAutoMountCheckBox);
		_dropboxEnabled = (CheckBox) v.findViewById(R.id.dropboxEnabledCheckBox);
		_syncNetworkType = (Spinner) v.findViewById(R.id.syncNetworkTypeSpinner);
		_restrictDeviceAccess = (CheckBox) v.findViewById(R.id.restrictDeviceAccessCheckBox);
		_disableFileServer = (CheckBox) v.findViewById(R.id.disableFileServerCheckBox);
		_wipeTempFiles = (CheckBox) v.findViewById(R.id.wipeTempFilesCheckBox);
		_maxTempFileSize = (EditText) v.findViewById(R.id.maxTempFileSizeEditText);
		_workDir = (EditText) v.findViewById(R.id.workDirEditText);
		_extMimeMap = (EditText) v.findViewById(R.id.extMimeMapEditText);
		_backup = (CheckBox) v.findViewById(R.id.backupCheckBox);
		_debugLog = (CheckBox) v.findViewById(R.id.debugLogCheckBox);
		_showNotice = (CheckBox) v.findViewById(R.id.showNoticeCheckBox);
		// After a recreation the views then restore what the user had entered.
		loadSettings();
		return v;
	}

	/**
	 * Saving on every pause stores the changes whenever the screen goes to the background, not
	 * only when it is closed.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveSettings();
	}

	private void loadSettings()
	{
		AppSettings s = new AppSettings(getActivity());
		_useRoot.setChecked(s.shouldUseRoot());
		// The stored mode is used directly as the spinner position, so the spinner's item order
		// must match the mode numbers.
		_mountMode.setSelection(s.getMountMode());
		_inactivityTime.setText(String.valueOf(s.getMaxInactivityTime() / MINUTE));
		_unmountOnStop.setChecked(s.isUnmountOnStopEnabled());
		_unmountAll.setChecked(s.isUnmountAllEnabled());
		_alwaysForceClose.setChecked(s.alwaysForceClose());
		_forceUnmount.setChecked(s.isForceUnmount());
		// Any nonzero auto mount mode shows as checked.
		_autoMount.setChecked(s.getAutoMountMode() != 0);
		_smbAutoMount.setChecked(s.isSmbAutoMountEnabled());
		_dropboxEnabled.setChecked(s.preferences.getBoolean("dropbox_enabled", false));
		_syncNetworkType.setSelection(s.getSyncNetworkType());
		_restrictDeviceAccess.setChecked(s.isDeviceAccessRestricted());
		_disableFileServer.setChecked(s.isFileServerDisabled());
		_wipeTempFiles.setChecked(s.isWipeTempFilesEnabled());
		_maxTempFileSize.setText(String.valueOf(s.getMaxTempFileSize()));
		_workDir.setText(s.getWorkDir());
		_extMimeMap.setText(s.getExtensionsMimeMapString());
		_backup.setChecked(isBackupOn(s));
		_debugLog.setChecked(!s.isDebugLogDisabled());
		_showNotice.setChecked(s.getLastNoticeVersion() < NoticeDialog.NOTICE_VERSION);
	}

	private void saveSettings()
	{
		// A fresh AppSettings gives the stored values that each control is compared with, so only
		// real changes reach the editor.
		AppSettings s = new AppSettings(getActivity());
		SharedPreferences.Editor e = s.preferences.edit();
		if(_useRoot.isChecked() != s.shouldUseRoot())
			e.putBoolean("use_root", _useRoot.isChecked());
		if(_mountMode.getSelectedItemPosition() != s.getMountMode())
			e.putInt("mount_mode", _mountMode.getSelectedItemPosition());
		// An empty field counts as 0 minutes, which differs from any nonzero stored time and is
		// then written as 0.
		int minutes = readNumber(_inactivityTime);
		if(minutes != s.getMaxInactivityTime() / MINUTE)
			e.putInt("max_inactivity_time", minutes * MINUTE);
		if(_unmountOnStop.isChecked() != s.isUnmountOnStopEnabled())
			e.putBoolean("unmount_on_stop", _unmountOnStop.isChecked());
		if(_unmountAll.isChecked() != s.isUnmountAllEnabled())
			e.putBoolean("unmount_all", _unmountAll.isChecked());
		if(_alwaysForceClose.isChecked() != s.alwaysForceClose())
			e.putBoolean("always_force_close", _alwaysForceClose.isChecked());
		if(_forceUnmount.isChecked() != s.isForceUnmount())
			e.putBoolean("force_unmount", _forceUnmount.isChecked());
		// Only a toggle writes the mode, and then only 0 or 1, so a stored mode such as 2 survives
		// while the box is left alone.
		if(_autoMount.isChecked() != (s.getAutoMountMode() != 0))
			e.putInt("auto_mount_mode", _autoMount.isChecked() ? 1 : 0);
		if(_smbAutoMount.isChecked() != s.isSmbAutoMountEnabled())
			e.putBoolean("smb_auto_mount", _smbAutoMount.isChecked());
		if(_dropboxEnabled.isChecked() != s.preferences.getBoolean("dropbox_enabled", false))
			e.putBoolean("dropbox_enabled", _dropboxEnabled.isChecked());
		if(_syncNetworkType.getSelectedItemPosition() != s.getSyncNetworkType())
			e.putInt("sync_network_type", _syncNetworkType.getSelectedItemPosition());
		if(_restrictDeviceAccess.isChecked() != s.isDeviceAccessRestricted())
			e.putBoolean("restrict_device_access", _restrictDeviceAccess.isChecked());
		if(_disableFileServer.isChecked() != s.isFileServerDisabled())
			e.putBoolean("disable_file_server", _disableFileServer.isChecked());
		if(_wipeTempFiles.isChecked() != s.isWipeTempFilesEnabled())
			e.putBoolean("wipe_temp_files", _wipeTempFiles.isChecked());
		int size = readNumber(_maxTempFileSize);
		if(size != s.getMaxTempFileSize())
			e.putInt("max_temp_file_size", size);
		String workDir = _workDir.getText().toString();
		if(!workDir.equals(s.getWorkDir()))
			e.putString("work_dir", workDir);
		String mimeMap = _extMimeMap.getText().toString();
		if(!mimeMap.equals(s.getExtensionsMimeMapString()))
			e.putString("ext_mime_map", mimeMap);
		// The service backs up unless both the backup mode is 0 and backups are disabled.
		if(_backup.isChecked() != isBackupOn(s))
			e.putInt("backup_mode", _backup.isChecked() ? 1 : 0).putBoolean("disable_backup", !_backup.isChecked());
		// The box shows the negation of isDebugLogDisabled, so equal values mean the user toggled
		// it.
		if(_debugLog.isChecked() == s.isDebugLogDisabled())
			e.putBoolean("debug_log", _debugLog.isChecked());
		// Storing 0 makes the notice show again because 0 is below NOTICE_VERSION; storing
		// NOTICE_VERSION marks it as seen.
		if(_showNotice.isChecked() != (s.getLastNoticeVersion() < NoticeDialog.NOTICE_VERSION))
			e.putInt("last_notice_version", _showNotice.isChecked() ? 0 : NoticeDialog.NOTICE_VERSION);
		// commit writes every queued change at once and waits until the write finishes.
		e.commit();
	}

	private static boolean isBackupOn(AppSettings s)
	{
		// The box is off only when the mode is 0 and backups are disabled, matching the pair that
		// saveSettings writes.
		return s.getBackupMode() != 0 || !s.isBackupDisabled();
	}

	/**
	 * @return the number in a digits-only field, 0 when it is empty
	 */
	private static int readNumber(EditText field)
	{
		String text = field.getText().toString();
		// Digits that exceed the int range make parseInt throw NumberFormatException; "" gives 0
		// and "12" gives 12.
		return text.length() == 0 ? 0 : Integer.parseInt(text);
	}

	private CheckBox _useRoot, _unmountOnStop, _unmountAll, _alwaysForceClose, _forceUnmount, _autoMount,
			_smbAutoMount, _dropboxEnabled, _restrictDeviceAccess, _disableFileServer, _wipeTempFiles, _backup, _debugLog, _showNotice;
	private Spinner _mountMode, _syncNetworkType;
	private EditText _inactivityTime, _maxTempFileSize, _workDir, _extMimeMap;
}
