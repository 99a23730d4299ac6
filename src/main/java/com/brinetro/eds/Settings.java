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

	int getInactivityTimeout();

	int getMaxTempFileSize();

	boolean isWipeTempFilesEnabled();

	int getThumbnailSize();

	int getSettingsVersion();

	boolean isExternalViewerEnabled();
}
