/*
 * Declares what every browsable location provides: its URI, current path, file system and
 * read-only state, plus the nested PasswordProvider and LocationSettings contracts. An
 * implementation must supply only the abstract methods. The default methods derive the rest from
 * them: title, description and location path come from toString(), the id from getUri(),
 * writability from isReadOnly(), close() from closeFileSystem(false) and setStartPath() from
 * setCurrentPath(). The optional operations throw UnsupportedOperationException unless overridden;
 * the other defaults do nothing or answer "no".
 */
package com.brinetro.eds.locations;

import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.util.Collection;

/**
 * A place the program can browse: a folder on the device, a network share or an encrypted
 * container. Its URI restores it through LocationsManager.getLocation, and toString() gives the
 * path shown to the user. The default methods serve locations that do not have the feature.
 */
public interface Location
{
	/**
	 * Supplies a secret (a password) when the location needs one.
	 */
	interface PasswordProvider
	{
		SecureBuffer getSecret();
	}

	/**
	 * Settings that a location keeps between runs. Only the settings a location has are backed;
	 * the others do nothing and read as empty.
	 */
	interface LocationSettings
	{
		/**
		 * Each setting defaults to a no-op setter or a getter that answers null, false or 0, so an
		 * implementation overrides only the pairs it stores, as ContainerSettings does with
		 * auto-mount, read-only, mount path and title.
		 */
		default void setProviderId(String providerId) { }
		default void setCustomSettings(String settingsStr) { }
		default String getPassword() { return null; }
		default String getMountPath() { return null; }
		default void setPasswordProvider(Location.PasswordProvider passwordProvider) { }
		default byte getEnableMount() { return 0; }
		default String getProviderId() { return null; }
		default void setAutoMount(boolean val) { }
		default void setVisibleToUser(boolean val) { }
		default String getCustomSettings() { return null; }
		default boolean isAutoMount() { return false; }
		default void setTimeout(int val) { }
		default void setSize(long size) { }
		default boolean isRememberPassword() { return false; }
		default void setContainerPath(String path) { }
		default void setRememberPassword(boolean val) { }
		/**
		 * The one boolean here that defaults to true.
		 */
		default boolean isVisibleToUser() { return true; }
		default void setPath(String path) { }
		default void setFlags(int flags) { }
		default void setReadOnly(boolean val) { }
		default void setExcludes(Collection<String> excls) { }
		default void setKey(byte[] key) { }
		default void setName(String title) { }
		default boolean isReadOnly() { return false; }
		default void setUseExternalFileManager(boolean val) { }
		default boolean isUseExternalFileManager() { return false; }
		default String getArguments() { return null; }
		default int getFlags() { return 0; }
		default void setUseBindMount(boolean val) { }
		default boolean isUseBindMount() { return false; }
		default void setMountPath(String val) { }
		default void setExternalSettings(String externalSettingsString) { }
		default void setMode(int mode) { }
		default String getName() { return null; }
		default void setEnableMount(byte mode) { }
		default String getTitle() { return null; }
		default void setArguments(String val) { }
		default boolean isLegacyMode() { return false; }
		default void setLegacyMode(boolean val) { }
		default void setTitle(String title) { }
	}

	/**
	 * @return the URI that gives this location back through LocationsManager.getLocation
	 */
	Uri getUri();
	boolean isEncrypted();
	boolean isReadOnly();
	/**
	 * Closes the file system of the location if it is open.
	 */
	void closeFileSystem(boolean force);
	Path getCurrentPath();
	void setCurrentPath(Path path);
	FileSystem getFS() throws IOException;

	/**
	 * Callers must be ready for UnsupportedOperationException from copy, setName, restoreFromUri,
	 * deleteFiles, getUriForPath and getRootPath on locations that do not override them.
	 */
	default Location copy()
	{
		throw new UnsupportedOperationException();
	}

	default String getTitle()
	{
		return toString();
	}

	default void setName(String displayName)
	{
		throw new UnsupportedOperationException();
	}

	default String getDescription()
	{
		return toString();
	}

	default long getSize()
	{
		return 0;
	}

	default void open()
	{
	}

	default void finish(boolean normalFinish)
	{
	}

	default LocationSettings getSyncState()
	{
		return null;
	}

	/**
	 * With this default the id changes whenever the URI does. LocationsManager matches locations
	 * by comparing ids with String.equals, so a location whose URI includes its current path
	 * overrides getId to keep a stable key; DeviceLocation uses its root's URI.
	 */
	default String getId()
	{
		return getUri().toString();
	}

	/**
	 * A location without an open step counts as open by default.
	 */
	default boolean isOpen()
	{
		return true;
	}

	default void setSecret(SecureBuffer secret)
	{
	}

	default boolean isDirty()
	{
		return false;
	}

	default void flush()
	{
	}

	default void refresh() throws IOException
	{
	}

	/**
	 * Closes without force.
	 */
	default void close()
	{
		closeFileSystem(false);
	}

	default void restoreFromUri(Uri uri)
	{
		throw new UnsupportedOperationException();
	}

	default boolean isReadable()
	{
		return true;
	}

	/**
	 * Derived from isReadOnly, so overriding only isReadOnly keeps both answers consistent;
	 * isReadOnlyMode below follows the same rule.
	 */
	default boolean isWritable()
	{
		return !isReadOnly();
	}

	default boolean isDeletable()
	{
		return false;
	}

	default boolean isDirectory()
	{
		return true;
	}

	default boolean isSynced()
	{
		return false;
	}

	default boolean isSyncing()
	{
		return false;
	}

	default String getLocationPath()
	{
		return toString();
	}

	default ContainerSettings getOptions()
	{
		return null;
	}

	default boolean isCompressed()
	{
		return false;
	}

	default boolean isExternalStorage()
	{
		return false;
	}

	default void deleteFiles(Iterable<Path> paths)
	{
		throw new UnsupportedOperationException();
	}

	default void setAllocated(long allocated, int mode)
	{
	}

	default Location getContainerLocation()
	{
		return null;
	}

	default void saveSettings()
	{
	}

	default void setHidden(boolean hidden) throws IOException
	{
	}

	default boolean isMounted()
	{
		return false;
	}

	default void setMode(int mode)
	{
	}

	default Intent getIntent()
	{
		return null;
	}

	/**
	 * By default the start path simply becomes the current path.
	 */
	default void setStartPath(Path startPath)
	{
		setCurrentPath(startPath);
	}

	default Uri getUriForPath(Path path)
	{
		throw new UnsupportedOperationException();
	}

	default boolean isPinned()
	{
		return false;
	}

	default boolean isReadOnlyMode()
	{
		return isReadOnly();
	}

	default void setReadOnly(boolean readOnly)
	{
	}

	/**
	 * Has no default root; DeviceLocation overrides it with the path made from its root string.
	 */
	default Path getRootPath()
	{
		throw new UnsupportedOperationException();
	}

	default boolean isExternal()
	{
		return false;
	}
}
