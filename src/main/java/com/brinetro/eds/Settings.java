package com.brinetro.eds;

import java.io.File;
import java.util.List;

/**
 * In the receivers, getAutoMountMode() == 0 makes boot automount a no-op.
 */
public interface Settings
{
	boolean isScreenSecure();

	boolean isAutoLockEnabled();	
	
	String getLanguage();
	
	boolean isAutoMountEnabled();
	
	boolean isSyncEnabled();
	
	boolean isBackgroundOperationEnabled();
	
	String getStringValue(String name);

	void setStringValue(String name, String value);	
	
	boolean isAutoLockOnScreenOff();
	
	String getTheme();
	
	File getContainersDir();
	
	File getTempDir();
	
	File getLogDir();
	
	File getMountDir();
	
	File getCacheDir();

	/**
	 * Alone it keeps NetworkStateChangedReceiver active, and it also gates the sync check there.
	 */
	boolean isSmbAutoMountEnabled();
	
	/**
	 * @return automount mode, 0 if automount is disabled
	 */
	int getAutoMountMode();	
	
	boolean isNotificationEnabled();
	
	String getDefaultMountOptions();
	
	String getEncryptionAlgorithm();
		
	boolean isDebugEnabled();

	/**
	 * The unit is not fixed by this interface.
	 */
	int getUpdateInterval();

	MountOptions getMountOptions();

	List getStoredLocations();

	void setLocationShortcut(int widgetId, LocationShortcut shortcut);

	void removeValue(String name);

	void setSecureStringValue(String name, String value);

	void setSortMode(int mode);

	void setSettingsVersion(int version);

	int getFileBrowserViewMode();

	boolean isShowPreviewsEnabled();

	int getSortMode();

	boolean isSortFoldersFirst();

	int getMaxInactivityTime();

	int getMaxTempFileSize();

	boolean isWipeTempFilesEnabled();

	int getThumbnailSize();

	int getSettingsVersion();

	boolean isExternalViewerEnabled();

	boolean isFileServerDisabled();

	/**
	 * @return the folder for temporary copies, empty when the default is used
	 */
	String getWorkDir();

	int getBackupMode();

	boolean isBackupDisabled();

	boolean alwaysForceClose();

	boolean isUnmountAllEnabled();

	int getLastNoticeVersion();

	boolean isUnmountOnStopEnabled();

	/**
	 * @return mount mode, 0 if mounting is off
	 */
	int getMountMode();

	boolean isDeviceAccessRestricted();

	boolean isForceUnmount();

	int getRecordsSortMode();

	void setRecordsSortMode(int mode);

	/**
	 * @return 0 never, 1 any network, 2 Wi-Fi only
	 */
	int getSyncNetworkType();

	String getExternalSettings(String id);

	void setExternalSettings(String id, String json);

	/**
	 * @return how FuseMountIFS mounts: 0 su, 2 edsmntd, 4 SuperSU; it refuses any other value
	 */
	int getWorkaroundMethod();

	default String getTempDirPath()
	{
		return getTempDir().getPath();
	}
}
