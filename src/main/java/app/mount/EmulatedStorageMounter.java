/*
 * Prepares, records and removes the root-level mounts that expose opened containers through
 * Android's emulated external storage. For each container it works out a target: a user-chosen
 * mount path location, or a per-container folder under an "eds" base directory. It stores the
 * result in the container's MountState and bind-mounts the "default", "read" and "write" runtime
 * views under mnt/runtime. A parsed /proc/mounts snapshot is loaded lazily and cached in
 * mountEntries. It decides which binds already exist and which file system must be remounted
 * writable. Root actions go through a backend chosen by the cached workaround method, and unmount
 * methods replay the recorded bind lists and empty them.
 */
package app.mount;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;

import procfs.MountInfo;
import procfs.ProcMounts;

import com.brinetro.eds.exceptions.ApplicationException;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.settings.Settings;
import com.brinetro.eds.util.exec.ExternalProgramFailedException;
import com.brinetro.eds.util.mount.MountPathDoesNotExistException;
import com.brinetro.eds.util.root.RootExec;

import com.brinetro.eds.android.helpers.ErrorHandler;
import mounts.AppFileCommand;
import mounts.MountState;
import mounts.ServiceShell;
import prefs.SettingsProvider;
import rootfs.RootFileSystem;
import app.selinux.SepolicyPatcher;
import shell.CommandShell;
import app.support.AppFolders;
import rootshell.MountdClient;
import rootshell.RootShellCommand;
import util.Strings;

import storage.DeviceLocation;
import storage.InternalStorageLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stdfs.StdFile;
import stdfs.StdFileSystem;
import stdfs.StdPath;

import paths.BasePath;
import paths.PathUtil;

import locations.ContainerLocation;
import locations.ContainerMounter;
import locations.Location;
import locations.LocationsManager;
import locations.LocationsManagerImpl;
import locations.MountPathLocation;
import locations.OpenableLocation;

/**
 * Subclasses supply only createMountState. mountPathSetting, when set, overrides the container's
 * own custom mount path in mountStorage, mountEmulatedStorage and resolveSharedPaths.
 */
public abstract class EmulatedStorageMounter implements ContainerMounter {
	/**
	 * Maps a runtime view name ("default", "read" or "write") to the source path bind-mounted for
	 * that view. bindAll also calls it with null when it binds into data/media.
	 */
	public interface PathProvider {
		PathUtil getSourcePath(String name);
	}

	/**
	 * Static, so getSeContext looks the external storage label up at most once per process for all
	 * instances. A null lookup result is cached as well, because the flag is set either way.
	 */
	public static boolean infoCached;
	public static SepolicyPatcher.FileLabel cachedContextInfo;
	/**
	 * Filled on first use by getMountEntries. Shown code never reloads it, so mounts made
	 * afterwards are invisible to findEntry unless loadMountEntries is called again.
	 */
	public List<MountInfo.Entry> mountEntries;
	/**
	 * -1 means the setting has not been read yet. unmountPath and runRootCommand accept 0, 2, 3
	 * and 4 and throw ApplicationException for any other value.
	 */
	public int workaroundMethod = -1;
	/**
	 * One-entry cache used by getSeContextFor: the label and the path it was looked up for.
	 */
	public SepolicyPatcher.FileLabel lastContextInfo;
	public String lastContextPath;
	public final Settings settings;
	public final Context context;
	public final LocationsManager storageRegistry;
	/**
	 * Read once here, so later changes to the setting do not affect this instance.
	 */
	public final Settings.EmulatedStorageMountScheme mountScheme;
	public String mountPathSetting;

	public EmulatedStorageMounter(Context context, Settings settings) {
		this.settings = settings;
		this.context = context;
		this.storageRegistry = LocationsManagerImpl.getInstance(context);
		this.mountScheme = settings.getEmulatedStorageMountScheme();
	}

	/**
	 * Returns a DeviceLocation for the data/media counterpart of a mount path. This happens only
	 * when data mounting is enabled with a nonzero mode, storage is emulated, and the path lies
	 * under the external storage directory; every other case returns null. Example: with external
	 * storage /storage/emulated/0 and target Docs beneath it, the relative part Docs becomes
	 * data/media/<userId>/Docs. IOExceptions are logged and also give null.
	 */
	public static DeviceLocation createEmulatedMount(
			Settings settings,
			Context context,
			Location mountPath
	) {
		if (settings.isDataMountEnabled() && settings.getDataMountMode() != 0 && mountPath instanceof MountPathLocation) {
			MountPathLocation dataMountPathInfo = (MountPathLocation)mountPath;
			if (Environment.isExternalStorageEmulated()) {
				try {
					PathUtil targetPath = new PathUtil(
							dataMountPathInfo.device.rootPath
					).combine(
							dataMountPathInfo.getCurrentPath().toString()
					);
					// map the path under the external storage to the same path under /data/media
					PathUtil dataMediaPath = null;
					if (Environment.isExternalStorageEmulated()) {
						PathUtil baseDirPath = new PathUtil(Environment.getExternalStorageDirectory().getPath());
						// Only targets inside external storage have a data/media twin; anything
						// else leaves dataMediaPath null and the method returns null.
						if (baseDirPath.isParentOf(targetPath))
							dataMediaPath = new PathUtil(getDataMediaPath(), targetPath.relativeTo(baseDirPath));
					}
					if (dataMediaPath != null) {
						DeviceLocation mount = new DeviceLocation(context, SettingsProvider.getSettings(context), "");
						mount.setCurrentPath(mount.getFileSystem().getPath(dataMediaPath.toString()));
						return mount;
					}
				} catch (IOException e) {
					ErrorHandler.logException(e);
				}
			}
		}
		return null;
	}

	/**
	 * Example: dirName "read" for user 10 gives mnt/runtime/read/emulated/10.
	 */
	public static PathUtil buildRuntimePath(String dirName) {
		PathUtil emulatedPath = new PathUtil(dirName, "emulated", String.valueOf(getMyUserId()));
		PathUtil runtimePath = new PathUtil("mnt", "runtime");
		return new PathUtil(runtimePath, emulatedPath);
	}

	/**
	 * Checks for the /dev/fuse node first. Otherwise it searches /proc/filesystems for "fuse"
	 * preceded by whitespace, as in a "nodev<tab>fuse" line.
	 */
	public static boolean isFuseAvailable() {
		File nodeFile = new File("/dev/fuse");
		if (nodeFile.exists())
			return true;
		Pattern fuseLineRe = Pattern.compile("\\s+fuse\\s*", Pattern.MULTILINE);
		return fuseLineRe.matcher(Util.readAll(((StdFile) new StdPath(
				StdFileSystem.getInstance(),
				"/proc/filesystems"
		).getFile()).getInputStream())).find();
	}

	/**
	 * Tries a root command to load the module and then checks again. Any exception, including one
	 * from the check itself, yields false.
	 */
	public static boolean ensureFuseAvailable() {
		try {
			if(isFuseAvailable())
				return true;
			RootShellCommand.execute("load_fuse_module");
			return isFuseAvailable();
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * UserHandle.myUserId is called by reflection. On any failure the error is logged and 0 is
	 * returned, so every path built from it then uses user 0.
	 */
	@SuppressWarnings("JavaReflectionMemberAccess")
	public static int getMyUserId() {
		try {
			Class<?> userHandleClass = UserHandle.class;
			Method myUserHandle = userHandleClass.getMethod("myUserId");
			return (Integer)myUserHandle.invoke(null);
		} catch (Throwable e) {
			ErrorHandler.logException(e);
		}
		return 0;
	}

	/**
	 * An explicit dataMountPath wins over the container's custom mount path, and when both are
	 * null the result is null. A location that is not a MountPathLocation raises
	 * ApplicationException. That exception and every other failure leave unchecked through
	 * sneakyThrow.
	 */
	public static MountPathLocation resolveMountInfo(
			Context context,
			ContainerLocation vcInfo,
			String dataMountPath
	) {
		try {
			String uriStr = dataMountPath != null ? dataMountPath : vcInfo.getOptions().getCustomMountPath();
			Location mountPointInfo = uriStr != null ? LocationsManagerImpl.getInstance(context).getLocation(Uri.parse(uriStr)) : null;
			if(mountPointInfo!=null && !(mountPointInfo instanceof MountPathLocation))
				throw new ApplicationException("Wrong mount path: "+ uriStr);
			return (MountPathLocation)mountPointInfo;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static PathUtil getDataMediaPath() {
		return new PathUtil("data", "media", String.valueOf(getMyUserId()));
	}

	/**
	 * Keeps only ASCII letters, digits and underscores. Example: short name "my box-1" becomes
	 * "my_box_1".
	 */
	public static String toSafeName(Path containerPath) {
		return new PathUtil(containerPath.getPathDesc()).getShortName().replaceAll("[^a-zA-Z0-9_]", "_");
	}

	/**
	 * Synchronized together with loadMountEntries so concurrent callers do not both parse
	 * /proc/mounts.
	 */
	public final synchronized List<MountInfo.Entry> getMountEntries() {
		if(mountEntries == null)
			loadMountEntries();
		return mountEntries;
	}

	/**
	 * Builds the external storage directory plus eds/<identifier> as a plain file system path, not
	 * a root one.
	 */
	public final Path getSharedPath(ContainerLocation containerInfo) {
		return Strings.buildPath(
				new StdPath(StdFileSystem.getInstance(), getExternalStoragePath().toString()),
				getEdsBasePath(containerInfo).getPathString()
		);
	}

	public final PathUtil getExternalStoragePath() {
		return new PathUtil(Environment.getExternalStorageDirectory().getPath());
	}

	public boolean isType2Scheme() {
		return mountScheme == Settings.EmulatedStorageMountScheme.Type2;
	}

	public boolean isType4Scheme() {
		return mountScheme == Settings.EmulatedStorageMountScheme.Type4;
	}

	public boolean isType5Scheme() {
		return mountScheme == Settings.EmulatedStorageMountScheme.Type5;
	}

	/**
	 * With external storage mounting on emulated storage, only Type1 acts here. With no mount path
	 * location, it binds the container mount point's runtime views under eds/<mount point file
	 * name>. With an internal storage location, it binds them onto that location's path. Any other
	 * location falls through to a plain bind mount. When external storage mounting is off, a bind
	 * happens only if a location exists and the container allows bind mounts.
	 */
	public void mountStorage(ContainerLocation containerInfo) {
		MountPathLocation dataMountPathInfo = resolveMountInfo(context, containerInfo, mountPathSetting);
		boolean storageMounted = settings.isExternalStorageMountEnabled() && Environment.isExternalStorageEmulated();

		if (storageMounted) {
			if (mountScheme != Settings.EmulatedStorageMountScheme.Type1)
				return;

			if (dataMountPathInfo == null) {
				MountState mountState = containerInfo.getVolume();
				PathUtil srcPath = new PathUtil(mountState.mountPoint.getPathString());
				PathUtil destPath = getEdsBasePath(null).combine(srcPath.getFileName());
				addExternalStorageBinds(containerInfo, srcPath, destPath);

				mountState.emulatedStorage = true;
				return;
			}

			if (dataMountPathInfo instanceof InternalStorageLocation) {
				PathUtil srcPath = new PathUtil(dataMountPathInfo.getCurrentPath().toString());
				MountState mountState = containerInfo.getVolume();
				addExternalStorageBinds(containerInfo, new PathUtil(
						mountState.mountPoint.getPathString()
				), srcPath);

				mountState.emulatedStorage = true;
				return;
			}
		} else if (dataMountPathInfo == null || !containerInfo.getOptions().isBindMountEnabled())
			return;

		addBindMount(containerInfo, dataMountPathInfo, false);
	}

	/**
	 * The source for each view is sourcePath/<view> and the destination is destPath inside that
	 * runtime view. Only newly made binds are recorded in primaryBinds, which unmountPrimary later
	 * undoes.
	 */
	public final void addExternalStorageBinds(ContainerLocation containerInfo, PathUtil sourcePath, PathUtil destPath) {
		MountState mountState = containerInfo.getVolume();
		List<Path> binds = bindAll(
				(containerName) -> sourcePath.combine(containerName),
				destPath,
				false
		);
		for (Path p : binds)
			mountState.primaryBinds.add(p);
	}

	/**
	 * Used for Type4. The location's current path must exist, or MountPathDoesNotExistException is
	 * thrown. An internal storage location maps under data/media/<user>; for example Docs becomes
	 * data/media/0/Docs. Other locations are used directly.
	 */
	public final void prepareSharedMount(ContainerLocation containerInfo, MountPathLocation dataMountPathInfo) throws IOException {
		PathUtil tmpPath = getDataMediaPath();
		MountState mountState = containerInfo.getVolume();
		if(dataMountPathInfo != null) {
			if (!dataMountPathInfo.getCurrentPath().exists())
				throw new MountPathDoesNotExistException();
			if (dataMountPathInfo instanceof InternalStorageLocation) {
				List<String> components = new ArrayList<>(tmpPath.components);
				components.addAll(new PathUtil(dataMountPathInfo.getCurrentPath().getPathString()).components);
				mountState.mountPoint = RootFileSystem
						.getInstance()
						.new RootPath(
								PathUtil.join(components, 0, components.size())
						);
				mountState.emulatedStorage = true;
			} else
				mountState.mountPoint = dataMountPathInfo.getCurrentPath();
		}
		else{
			// Without a location, the shared eds/<id> folder is created on external storage, and
			// the mount point is its data/media view. mountPointCreated lets unmountStorage delete
			// that folder later.
			Path sharedMediaDir = getSharedPath(containerInfo);
			Strings.makeDirectories(sharedMediaDir);
			List<String> components = new ArrayList<>(tmpPath.components);
			components.addAll(getEdsBasePath(containerInfo).components);
			mountState.mountPoint = RootFileSystem
					.getInstance()
					.new RootPath(
							PathUtil.join(components, 0, components.size())
					);
			mountState.emulatedStorage = true;
			mountState.mountPointCreated = true;
		}
	}

	/**
	 * Same flow as prepareSharedMount, used for Type5, but paths are rooted in
	 * mnt/runtime/default/emulated/<user> instead of data/media/<user>.
	 */
	public final void prepareSharedStorage(ContainerLocation containerInfo, MountPathLocation dataMountPathInfo) throws IOException {
		MountState mountState = containerInfo.getVolume();
		if(dataMountPathInfo != null) {
			if (!dataMountPathInfo.getCurrentPath().exists())
				throw new MountPathDoesNotExistException();
			if (dataMountPathInfo instanceof InternalStorageLocation) {
				List<String> components = new ArrayList<>(buildRuntimePath("default").components);
				components.addAll(new PathUtil(dataMountPathInfo.getCurrentPath().getPathString()).components);
				mountState.mountPoint = RootFileSystem
						.getInstance()
						.new RootPath(
								PathUtil.join(components, 0, components.size())
						);
				mountState.emulatedStorage = true;
			} else
				mountState.mountPoint = dataMountPathInfo.getCurrentPath();
		}
		else{
			Path sharedMediaDir = getSharedPath(containerInfo);
			Strings.makeDirectories(sharedMediaDir);
			mountState.mountPoint = Strings.buildPath(
					RootFileSystem
							.getInstance()
							.new RootPath(
									buildRuntimePath("default")
											.toString()
							),
					getEdsBasePath(containerInfo).getPathString()
			);
			mountState.emulatedStorage = true;
			mountState.mountPointCreated = true;
		}
	}

	/**
	 * Deletes the shared eds/<id> folder only when this class created it, which means both
	 * emulatedStorage and mountPointCreated are set. Errors are logged, not thrown.
	 */
	public void unmountStorage(ContainerLocation containerInfo) {
		MountState mountState = containerInfo.getVolume();
		if (mountState != null && mountState.emulatedStorage && mountState.mountPointCreated) {
			try {
				Path sharedMediaDir = getSharedPath(containerInfo);
				if (sharedMediaDir.exists())
					sharedMediaDir.getDirectory().delete();
			} catch (Exception e) {
				ErrorHandler.logException(e);
			}
		}
	}

	/**
	 * Decides where the container will be mounted and prepares that directory. Type4/Type5 with
	 * external storage mounting, or a location without bind mounting, finish in the first branch.
	 * Otherwise a base directory is chosen, made writable if needed, and the container folder and
	 * binds are created under it.
	 */
	public void mountEmulatedStorage(ContainerLocation containerInfo) {
		try {
			try {
				MountState mountState = containerInfo.getVolume();
				MountPathLocation dataMountPathInfo = resolveMountInfo(context, containerInfo, mountPathSetting);
				boolean mountDataToData = dataMountPathInfo != null;
				boolean storageMounted = settings.isExternalStorageMountEnabled() && Environment.isExternalStorageEmulated();
				boolean bindMountEnabled = containerInfo.getOptions().isBindMountEnabled();

				// Type4 and Type5 delegate to the shared preparers. A location without the bind
				// option is used directly as the mount point and must already exist.
				if (mountDataToData && !bindMountEnabled ||
						(isType4Scheme() || isType5Scheme()) && storageMounted) {
					if (storageMounted && isType4Scheme())
						prepareSharedMount(containerInfo, dataMountPathInfo);
					else if (storageMounted && isType5Scheme())
						prepareSharedStorage(containerInfo, dataMountPathInfo);
					else if (mountDataToData) {
						if (!dataMountPathInfo.getCurrentPath().exists())
							throw new MountPathDoesNotExistException();
						mountState.mountPoint = dataMountPathInfo.getCurrentPath();
					}
					return;
				}

				// Base directory choice: emulated storage with external mounting uses
				// /storage/eds/ for Type2 and /mnt/eds/ for other schemes. Mounted non-emulated
				// external storage uses <external storage>/eds. Otherwise the configured base path
				// is used.
				String edsBasePathStr = settings.getMountBasePath();
				if (settings.isExternalStorageMountEnabled() && Environment.isExternalStorageEmulated()) {
					if (isType2Scheme())
						edsBasePathStr = "/storage/eds/";
					else
						edsBasePathStr = "/mnt/eds/";
				} else if (settings.isExternalStorageMountEnabled() && !Environment.isExternalStorageEmulated() &&
						Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					edsBasePathStr = PathUtil.join(Arrays.asList(
							Environment.getExternalStorageDirectory().getPath(),
							"eds"
					), 0, 2);
				}
				String containerSecureId = containerInfo.getIdentifier();
				RootFileSystem.RootPath edsBasePath = RootFileSystem
						.getInstance()
						.new RootPath(edsBasePathStr);
				Path containerPath = edsBasePath.combine(containerSecureId);
				MountInfo.Entry mountEntry = null;

				// Only a missing container folder triggers the lookup, which may remount the
				// holding file system read-write. The returned entry is kept so the finally block
				// can restore read-only mode. An IOException nulls containerPath, which switches
				// to the fallback base below.
				if (!containerPath.exists()) {
					try {
						mountEntry = findWritableMountEntry(edsBasePath);
					} catch (IOException e) {
						ErrorHandler.logException(e); //not a problem
						containerPath = null;
					}
				}

				// The fallback base path comes from AppFolders.instance.getLabel() and is
				// created if missing.
				if (containerPath == null) {
					edsBasePathStr = AppFolders.instance.getLabel();
					edsBasePath = RootFileSystem
							.getInstance()
							.new RootPath(edsBasePathStr);
					Strings.makeDirectories(edsBasePath);
				}

				try {
					if (storageMounted) {
						// Type2 always gets a prepared mount point and tmpfs binds, even with a
						// location. Other schemes need them only when there is no location.
						if (!mountDataToData || isType2Scheme()) {
							prepareMountPoint(
									containerInfo,
									edsBasePath,
									containerSecureId
							);
							if (isType2Scheme())
								addTmpfsBinds(containerInfo, edsBasePath);
						}
						if (mountDataToData) {
							if (dataMountPathInfo instanceof InternalStorageLocation) {
								if (isType2Scheme()) {
									addMediaBinds(
											containerInfo,
											edsBasePath,
											containerSecureId,
											dataMountPathInfo
									);
									// prepareMountPoint just set this flag. Clearing it keeps
									// unmountStorage from deleting the shared folder in the Type2
									// internal storage case.
									mountState.mountPointCreated = false;
								} else {
									if (containerPath == null || !containerPath.exists())
										containerPath = ((RootFileSystem.RootDirectory) edsBasePath.getDirectory()).createDirectory(containerSecureId).getPath();
									mountState.mountPoint = containerPath;
									mountState.mountPointCreated = true;
									if (mountScheme == Settings.EmulatedStorageMountScheme.Type3)
										addLegacyBinds(containerInfo, dataMountPathInfo);
								}
							} else if (mountScheme == Settings.EmulatedStorageMountScheme.Type3)
								addBindMount(containerInfo, dataMountPathInfo, true);
						}
					} else {
						if (containerPath == null || !containerPath.exists())
							containerPath = ((RootFileSystem.RootDirectory) edsBasePath.getDirectory()).createDirectory(containerSecureId).getPath();
						mountState.mountPoint = containerPath;
						mountState.mountPointCreated = true;
					}
				} finally {
					// the base path file system was remounted as writable, restore read-only mode
					if (mountEntry != null && mountEntry.readOnly)
						runRootCommand(
								"mount",
								"-o",
								"remount,ro",
								mountEntry.mountPoint,
								mountEntry.mountPoint
						);
				}
			} catch (MountPathDoesNotExistException e) {
				// Rethrown unchanged so callers can tell a missing mount path apart from other
				// failures, which are wrapped below.
				throw e;
			} catch (Exception e) {
				throw new ApplicationException("Failed to prepare mount points", e);
			}
		} catch (Throwable e) {
			// sneakyThrow lets checked exceptions leave this method without declaring them.
			throw sneakyThrow(e);
		}
	}

	/**
	 * The list is reversed in place so the newest bind is unmounted first. unmountList empties it.
	 * If an unmount throws, the remaining entries stay behind in reversed order.
	 */
	public void unmountPrimary(ContainerLocation containerInfo, boolean lazy) {
		List<Path> paths = containerInfo.getVolume().primaryBinds;
		Collections.reverse(paths);
		if(!paths.isEmpty())
			unmountList(paths, lazy);
	}

	/**
	 * Same as unmountPrimary, but for user-unmountable binds made by addBindMount, addMediaBinds
	 * and addLegacyBinds.
	 */
	public void unmountSecondary(ContainerLocation containerInfo, boolean lazy) {
		List<Path> paths = containerInfo.getVolume().userBinds;
		Collections.reverse(paths);
		if(!paths.isEmpty())
			unmountList(paths, lazy);
	}


	/**
	 * Shared binds and the tmpfs are torn down only when no other open container still uses
	 * emulated storage. The tmpfs sits on the eds base directory, which is the parent of the
	 * container mount point set by prepareMountPoint. Shared binds are unmounted in the order they
	 * were recorded.
	 */
	public void unmountIfLast(ContainerLocation containerInfo, boolean lazy) {
		MountState mountState = containerInfo.getVolume();
		if (mountState == null || !mountState.emulatedStorage)
			return;
		for(OpenableLocation ci: storageRegistry.getOpenableLocations(false)) {
			if (!ci.getId().equals(containerInfo.getId()) && ci.isOpen() && ci.getVolume().emulatedStorage)
				return;
		}
		List<Path> secondaryPaths = mountState.sharedBinds;
		if(!secondaryPaths.isEmpty())
			unmountList(secondaryPaths, lazy);
		if(mountState.tmpfsMounted)
			unmountPath(mountState.mountPoint.getParentPath().getPathString(), lazy, false);
	}

	/**
	 * Always takes the head of the list and removes it, so the loop ends with the list empty. A
	 * null entry is skipped but still removed. An exception from unmountPath stops the loop and
	 * leaves the rest of the list.
	 */
	public final void unmountList(List<Path> paths, boolean lazy) {
		while(!paths.isEmpty()){
			Path p = paths.get(0);
			if(p!=null)
				unmountPath(p.getPathString(), lazy, false);
			paths.remove(p);
		}
	}

	/**
	 * Methods 0 and 4 both use the root shell command, 2 uses the mountd client and 3 uses the app
	 * file command. lazy and detach are passed through unchanged.
	 */
	public void unmountPath(
			String mountPath,
			boolean lazy,
			boolean detach
	) {
		try {
			switch (getWorkaroundMethod()) {
				case 0:
					RootShellCommand.execute("unmount_path", mountPath, lazy, detach);
					break;
				case 2:
					MountdClient.execute("unmount_path", mountPath, lazy, detach);
					break;
				case 3:
					AppFileCommand.run(context, "unmount_path", mountPath, lazy, detach);
					break;
				case 4:
					RootShellCommand.execute("unmount_path", mountPath, lazy, detach);
					break;
				default:
					throw new ApplicationException("Wrong workaround method");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Computes the path apps see. With emulated external mounting it is the external storage
	 * directory plus eds/<id>, or plus the internal location path; for example /storage/emulated/0
	 * plus eds/abc. Otherwise it is the mount point itself. The container's own mount path is then
	 * appended, and if that step fails the previous value is kept.
	 */
	public void resolveSharedPaths(ContainerLocation containerInfo) {
		MountState mountState = containerInfo.getVolume();
		if(mountState==null)
			return;
		PathUtil dataMediaPath = null;
		if (settings.isExternalStorageMountEnabled() && Environment.isExternalStorageEmulated()) {
			MountPathLocation dataMountPathInfo = resolveMountInfo(
					context,
					containerInfo,
					mountPathSetting
			);
			if (dataMountPathInfo == null)
				dataMediaPath = getEdsBasePath(containerInfo);
			else if (dataMountPathInfo instanceof InternalStorageLocation)
				dataMediaPath = new PathUtil(dataMountPathInfo.getCurrentPath().getPathString());
		}

		Path sharedPath;
		if (dataMediaPath == null)
			sharedPath = mountState.mountPoint;
		else {
			List<String> components = new ArrayList<>(getExternalStoragePath().components);
			components.addAll(dataMediaPath.components);
			sharedPath = new StdPath(StdFileSystem.getInstance(), PathUtil.join(components, 0, components.size()));
		}

		Path mountPath = containerInfo.getMountPath();
		if (mountPath != null) {
			try {
				sharedPath = Strings.buildPath(sharedPath, Strings.getPathUtil(mountPath).getPathString());
			} catch (IOException ignored) {
			}
		}
		mountState.sharedPath = sharedPath;
	}

	/**
	 * Prefers sharedPath, falling back to the mount point, and sends MEDIA_MOUNTED with its file
	 * URI through am. Any failure is ignored.
	 */
	public void broadcastMount(MountState mountState) {
		Path path = mountState.sharedPath == null ?
				mountState.mountPoint :
				mountState.sharedPath;
		File cf = new File(path.getPathString());
		try {
			RootExec.execute("am", "broadcast", "-a", "android.intent.action.MEDIA_MOUNTED", "-d", Uri.fromFile(cf));
		} catch (Throwable ignored) {
		}
	}

	public void broadcastMountPath(Path path) {
		File cf = new File(path.getPathString());
		try {
			RootExec.execute("am", "broadcast", "-a", "android.intent.action.MEDIA_MOUNTED", "-d", Uri.fromFile(cf));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Acts only for Type4 on emulated storage. It turns /data into a slave mount when external
	 * mounting is enabled, and back to shared when this container used emulated storage.
	 * ApplicationException is logged.
	 */
	public void setMountPropagation(ContainerLocation containerInfo, boolean slaveMode) {
		if (Environment.isExternalStorageEmulated()) {
			if (isType4Scheme()) {
				try {
					if (slaveMode && settings.isExternalStorageMountEnabled() || !slaveMode && containerInfo.getVolume() != null && containerInfo.getVolume().emulatedStorage)
						RootShellCommand.execute("mount_spec", "/data", "/data", slaveMode ? "MS_SLAVE" : "MS_SHARED");
				} catch (ApplicationException e) {
					ErrorHandler.logException(e);
				}
			}
		}
	}

	/**
	 * Methods 0, 2 and 4 run the command through RootExec. Method 3 opens a ServiceShell for each
	 * call and closes it in finally even if the command fails. A shell that cannot open is wrapped
	 * in ApplicationException.
	 */
	public void runRootCommand(String... cmd) {
		try {
			switch (getWorkaroundMethod()) {
				case 0:
				case 2:
				case 4:
					RootExec.execute(cmd);
					break;
				case 3: {
					CommandShell shell;
					try {
						shell = new ServiceShell(context);
					} catch (IOException e) {
						throw new ApplicationException("", e);
					}
					try {
						CommandShell.executeCommand(shell, 0, cmd);
					} finally {
						shell.close();
					}
					break;
				}
				default:
					throw new ApplicationException("Wrong workaround method");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


	/**
	 * Each line's first four whitespace-separated fields become device, mount point, file system
	 * type and options. readOnly is true when "ro" is among the comma-separated options. Example:
	 * "tmpfs /mnt/eds tmpfs rw,nosuid 0 0" gives mount point /mnt/eds with readOnly false. An
	 * unreadable file is logged and yields an empty list.
	 */
	public synchronized void loadMountEntries() {
		String procMountsData = null;
		try {
			procMountsData = ProcMounts.read();
		} catch (FileNotFoundException e) {
			ErrorHandler.logException(e);
		}
		List<MountInfo.Entry> entries;
		entries = new ArrayList<>();

		if (procMountsData != null && !procMountsData.isEmpty()) {
			Pattern procMountsRe = Pattern.compile("^([^\\s]+)\\s+([^\\s+]+)\\s+([^\\s+]+)\\s+([^\\s+]+).*?$", Pattern.MULTILINE);
			Matcher compMatcher = procMountsRe.matcher(procMountsData);
			while (compMatcher.find()) {
				String device = compMatcher.group(1);
				String deviceMountPoint = compMatcher.group(2);
				String fsType = compMatcher.group(3);
				List<String> attrs = Arrays.asList(compMatcher.group(4).split(","));
				MountInfo.Entry me = new MountInfo.Entry();
				me.mountPoint = deviceMountPoint;
				me.device = device;
				me.fsType = fsType;
				me.mounted = true;
				me.readOnly = attrs.contains("ro");
				entries.add(me);
			}
		}
		mountEntries = entries;
	}


	/**
	 * Type4 and Type5 with external mounting use the label, uid and gid of the given path. Type4
	 * also adds context=, while Type5 adds only uid and gid. If that lookup gives null, or the
	 * scheme differs, the external storage label is used, or the fuse context when that is null
	 * too.
	 */
	public void addSeContext(List<String> options, String path) {
		if(!SepolicyPatcher.isSupported())
			return;
		boolean addUidGid = (isType4Scheme() || isType5Scheme()) && (settings.isExternalStorageMountEnabled());
		if (addUidGid) {
			SepolicyPatcher.FileLabel seContext = getSeContextFor(path);
			if (seContext != null) {
				if (isType4Scheme())
					options.add("context=\"" + seContext.label + "\"");
				options.add("uid=" + seContext.uid);
				options.add("gid=" + seContext.gid);
				return;
			}
		}
		SepolicyPatcher.FileLabel seContext = getSeContext();
		options.add(seContext == null ? "context=\"u:object_r:fuse:s0\"" :
				"context=\"" + seContext.label + "\"");
	}

	/**
	 * The label of the external storage directory is looked up once per process and then served
	 * from the static cache, including a null result.
	 */
	public SepolicyPatcher.FileLabel getSeContext() {
		SepolicyPatcher.FileLabel seContext = null;
		if (infoCached)
			return cachedContextInfo;
		File externalStorage = Environment.getExternalStorageDirectory();
		if (externalStorage != null) {
			try {
				seContext = SepolicyPatcher.getFileLabel(
						RootExec.getShell(),
						new PathUtil(externalStorage.getPath())
				);
			} catch (Exception e) {
				ErrorHandler.logException(e);
			}
		}
		cachedContextInfo = seContext;
		infoCached = true;
		return seContext;
	}


	/**
	 * path must be non-null, because equals is called on it. Only the most recent path is cached,
	 * so alternating between two paths repeats the lookup each time.
	 */
	public SepolicyPatcher.FileLabel getSeContextFor(String path) {
		if (path.equals(lastContextPath))
			return lastContextInfo;
		SepolicyPatcher.FileLabel seContext = null;
		File externalStorage = Environment.getExternalStorageDirectory();
		if (externalStorage != null) {
			try {
				seContext = SepolicyPatcher.getFileLabel(RootExec.getShell(), new PathUtil(path));
			} catch (Exception e) {
				ErrorHandler.logException(e);
			}
		}
		lastContextInfo = seContext;
		lastContextPath = path;
		return seContext;
	}

	/**
	 * Method 2 asks the mountd client; every other method runs "mount -o bind" through
	 * runRootCommand.
	 */
	public void bindMount(String src, String mountPath) {
		if(getWorkaroundMethod() == 2)
			MountdClient.execute("mount_bind", src, mountPath);
		else
			runRootCommand("mount", "-o", "bind", src, mountPath);
	}


	public int getWorkaroundMethod() {
		if (workaroundMethod < 0)
			workaroundMethod = settings.getWorkaroundMethod();
		return workaroundMethod;
	}

	public abstract MountState createMountState();


	/**
	 * Binds <base>/<view> for each runtime view onto that view's directory named after the base
	 * directory. Binds are recorded in sharedBinds so unmountIfLast removes them once no container
	 * needs them.
	 */
	public final void addTmpfsBinds(ContainerLocation containerInfo, Path mountPoint) {
		MountState mountState = containerInfo.getVolume();

		PathUtil destPath = new PathUtil(
				((RootFileSystem.RootRecord) ((RootFileSystem.RootPath)mountPoint).getDirectory()).getName()
		);

		List<Path> binds = bindAll(
				(containerName) -> new PathUtil(mountPoint.getPathString()).combine(containerName),
				destPath,
				false
		);

		for(Path p: binds)
			mountState.sharedBinds.add(p);
		mountState.emulatedStorage = true;
	}

	/**
	 * For each view the destination is mnt/runtime/<view>/emulated/<user>/destPath. A view is
	 * skipped when the snapshot already lists that exact mount point, and only new binds are
	 * returned. The snapshot is not refreshed, so binds made in this call are not detected by
	 * later calls either.
	 */
	public final List<Path> bindAll(
			PathProvider pathProvider,
			PathUtil destPath,
			boolean bindDataMedia
	) {
		List<Path> binds = new ArrayList<>();
		List<String> fsNames = Arrays.asList("default", "read", "write");
		for (String fsName : fsNames) {
			PathUtil src = buildRuntimePath(fsName);

			PathUtil dest = new PathUtil(src, destPath);
			MountInfo.Entry entry = findEntry(getMountEntries(), dest);
			if (entry == null) {
				bindMount(pathProvider.getSourcePath(fsName).toString(), dest.toString());
				binds.add(
						RootFileSystem
								.getInstance()
								.new RootPath(dest.toString())
				);
			}
		}
		// With bindDataMedia the provider is called with null, and its path is bound onto
		// data/media/<user>/destPath unless that is already mounted.
		if (bindDataMedia) {
			Path dest = null;
			PathUtil dataMediaPath = pathProvider.getSourcePath(null);
			PathUtil destInDataMedia = new PathUtil(getDataMediaPath(), destPath);
			MountInfo.Entry entry = findEntry(getMountEntries(), destInDataMedia);
			if (entry == null) {
				bindMount(dataMediaPath.toString(), destInDataMedia.toString());
				dest = RootFileSystem
						.getInstance()
						.new RootPath(destInDataMedia.toString());
			}
			if (dest != null)
				binds.add(dest);
		}
		return binds;
	}

	/**
	 * Binds the container mount point onto the device root plus the location's current path.
	 * User-unmountable binds go to userBinds and others to primaryBinds. Nothing happens when
	 * there is no MountState.
	 */
	public final void addBindMount(
			ContainerLocation containerInfo,
			MountPathLocation dataMountPathInfo,
			boolean umountableByUser
	) {
		MountState mountState = containerInfo.getVolume();
		if (mountState != null) {
			String pathStr = new PathUtil(
					dataMountPathInfo.device.rootPath
			).combine(
					dataMountPathInfo.getCurrentPath().getPathString()
			).toString();
			bindMount(
					mountState.mountPoint.getPathString(),
					pathStr
			);
			List<Path> mpList = umountableByUser ? mountState.userBinds : mountState.primaryBinds;
			Path mp = RootFileSystem
					.getInstance()
					.new RootPath(pathStr);
			mpList.add(mp);
		}
	}

	/**
	 * Sources are <base name>/<containerSecureId>/<view> and the destination is the location path
	 * in each runtime view. The binds are recorded in userBinds.
	 */
	public final void addMediaBinds(
			ContainerLocation containerInfo,
			Path mountPoint,
			String containerSecureId,
			MountPathLocation dataMountPathInfo
	) {
		MountState mountState = containerInfo.getVolume();

		PathUtil destPathInDataMedia = new PathUtil(
				((RootFileSystem.RootRecord) ((RootFileSystem.RootPath)mountPoint).getDirectory()).getName()
		).combine(
				containerSecureId
		);

		List<Path> binds = bindAll(
				(containerName) -> destPathInDataMedia.combine(containerName),
				new PathUtil(
						dataMountPathInfo.getCurrentPath().getPathString()
				),
				false
		);
		for (Path p :binds)
			mountState.userBinds.add(p);
	}

	/**
	 * Sources are <mount point>/<view>, bound onto the location path in each runtime view.
	 * mountState.mountPoint must already be set, as mountEmulatedStorage does just before calling
	 * this.
	 */
	public final void addLegacyBinds(
			ContainerLocation containerInfo,
			MountPathLocation dataMountPathInfo
	) {
		MountState mountState = containerInfo.getVolume();
		PathUtil destPath =  new PathUtil(
				mountState.mountPoint.getPathString()
		);
		List<Path> binds = bindAll(
				(containerName) -> destPath.combine(containerName),
				new PathUtil(
						dataMountPathInfo.getCurrentPath().getPathString()
				),
				false
		);
		for(Path p:binds)
			mountState.userBinds.add(p);
	}

	/**
	 * Needs an exact path match and returns the first entry found, or null. It does no prefix
	 * matching, so callers that need the holding file system walk up the parents themselves.
	 */
	public final MountInfo.Entry findEntry(List<MountInfo.Entry> mountEntries, PathUtil dest) {
		for (MountInfo.Entry me : mountEntries) {
			PathUtil ep = new PathUtil(me.mountPoint);
			if (dest.equals(ep))
				return me;
		}
		return null;
	}

	/**
	 * Example: identifier "abc" gives eds/abc; a null container gives just eds.
	 */
	public final PathUtil getEdsBasePath(ContainerLocation containerInfo) {
		PathUtil edsBasePath = new PathUtil("eds");
		if (containerInfo != null) {
			String relMountPath = containerInfo.getIdentifier();
			edsBasePath = edsBasePath.combine(relMountPath);
		}
		return edsBasePath;
	}

	// Finds the mount entry holding the given path and remounts it as writable if it is read-only
	public final MountInfo.Entry findWritableMountEntry(Path mountPathInfo) throws IOException {
		RootFileSystem.RootPath blockDevMountPath = ((RootFileSystem.RootPath)mountPathInfo);
		PathUtil basePath = new PathUtil(blockDevMountPath.pathString);
		PathUtil mpMountPoint = basePath;
		MountInfo.Entry me = null;

		// Climbs one parent at a time until an entry matches or the path becomes empty, so the
		// nearest enclosing mount point is found.
		while (true) {
			me = findEntry(getMountEntries(), mpMountPoint);
			if (me != null || mpMountPoint.isEmpty())
				break;
			mpMountPoint = mpMountPoint.getParent();
		}

		if (me != null && me.readOnly) {
			runRootCommand(
					"mount",
					"-o",
					"remount,rw",
					me.mountPoint,
					me.mountPoint
			);
		}

		// A missing base directory is created in its parent and chmodded to 0755. A chmod failure
		// is logged only. The entry, possibly null, is returned so the caller can restore
		// read-only mode.
		if(!blockDevMountPath.exists()) {
			Path mountLocation = mountPathInfo.getParentPath();
			if(mountLocation != null) {
				Path mountFolder = mountLocation.getDirectory().createDirectory(basePath.getFileName()).getPath();
				try {
					RootExec.execute(
							"chmod",
							"0755",
							mountFolder.getPathString()
					);
				} catch (Exception e) {
					ErrorHandler.logException(e);
				}
			}
		}
		return me;
	}

	/**
	 * Ensures the shared eds folder on external storage exists. Type2 then mounts a tmpfs on the
	 * base directory unless it is already a mount point. tmpfsMounted is set only when the mount
	 * succeeds, but a failed mount is still treated as mounted. Type1 instead creates the
	 * container folder under the shared eds folder.
	 */
	public final void prepareMountPoint(
			ContainerLocation containerInfo,
			Path edsBasePath,
			String relMountPath
	) throws IOException {
		MountState mountState = containerInfo.getVolume();
		Path mountPoint = getSharedPath(containerInfo).getParentPath();

		Strings.makeDirectories(mountPoint);
		boolean mounted = false;
		if(isType2Scheme()) {
			PathUtil mountPointInEdsBasePath = new PathUtil(((RootFileSystem.RootPath) edsBasePath).pathString);
			if (findEntry(getMountEntries(), mountPointInEdsBasePath) != null)
				mounted = true;
			else {
				try {
					runRootCommand("mount", "-t", "tmpfs", "tmpfs", ((RootFileSystem.RootPath) edsBasePath).pathString);
					mountState.tmpfsMounted = true;
					mounted = true;
				} catch (ExternalProgramFailedException e) {
					ErrorHandler.logException(e);
					mounted = true;
				}
			}
		}
		if(!mounted && mountScheme == Settings.EmulatedStorageMountScheme.Type1){
			Path containerMountPoint = Strings.buildPath(mountPoint, relMountPath);
			boolean exists = false;
			if(containerMountPoint!=null){
				try {
					exists = containerMountPoint.exists();
				} catch (IOException ignored) {
				}
			}
			if(!exists)
				mountPoint.getDirectory().createDirectory(relMountPath);
		}

		// Whatever the scheme, the final mount point is <base>/<relMountPath>, created if missing
		// and flagged for deletion on unmount.
		mountPoint = ((BasePath) edsBasePath).combine(relMountPath);
		if(!mountPoint.exists()) {
			mountPoint = ((RootFileSystem.RootDirectory) ((RootFileSystem.RootPath) edsBasePath).getDirectory())
					.createDirectory(relMountPath)
					.getPath();
		}
		mountState.mountPoint = mountPoint;
		mountState.mountPointCreated = true;
	}

	/**
	 * The cast to T is erased, so the original throwable is thrown unchecked. The RuntimeException
	 * return type lets callers write "throw sneakyThrow(e)" so the compiler sees the path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
