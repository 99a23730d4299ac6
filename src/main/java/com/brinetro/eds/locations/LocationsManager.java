package com.brinetro.eds.locations;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.locations.ClipboardEntry;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the user's locations (containers and network shares) and makes a Location from a URI.
 * The URIs of the stored locations are kept in the program settings ("stored_locations"), one a
 * line. Locations made by getLocation that are not stored are kept as "loaded" while this manager
 * lives, so that the same URI gives the same object (and its open state).
 * URI forms: a device folder is "file:///sdcard/dir"; a network share is "smb://server/share/dir/";
 * a container is "eds-container:///inner/dir?location=<URI of the container file>".
 */
public class LocationsManager
{
	public static final String BROADCAST_LOCATION_OPEN = "com.brinetro.eds.android.BROADCAST_LOCATION_OPEN";
	public static final String BROADCAST_LOCATION_CLOSE = "com.brinetro.eds.android.BROADCAST_LOCATION_CLOSE";
	public static final String BROADCAST_ALL_CONTAINERS_CLOSED = "com.brinetro.eds.android.BROADCAST_ALL_CONTAINERS_CLOSED";
	public static final String BROADCAST_LOCATION_CREATED = "com.brinetro.eds.BROADCAST_LOCATION_CREATED";
	public static final String BROADCAST_LOCATION_REMOVED = "com.brinetro.eds.android.BROADCAST_LOCATION_REMOVED";
	public static final String BROADCAST_LOCATION_CHANGED = "com.brinetro.eds.android.BROADCAST_LOCATION_CHANGED";
	public static final String EXTRA_LOCATION_URI = "location_uri";

	/**
	 * A manager without a context sends no broadcasts.
	 */
	public LocationsManager(Settings settings)
	{
		this(null, settings);
	}

	public LocationsManager(Context context)
	{
		this(context, new AppSettings(context));
		synchronized(LocationsManager.class)
		{
			_instance = this;
		}
	}

	protected LocationsManager(Context context, Settings settings)
	{
		this.context = context;
		_settings = settings;
	}

	public final Context context;

	public static synchronized LocationsManager getInstance(Context context)
	{
		if(_instance == null)
		{
			LocationsManager lm = new LocationsManager(context.getApplicationContext());
			try
			{
				lm.loadStoredLocations();
			}
			catch(Exception e)
			{
				ErrorHandler.logException(e);
			}
		}
		return _instance;
	}

	/**
	 * @param syncedOnly only the locations that are synced with a remote copy
	 */
	public static List getLocations(Context context, boolean syncedOnly)
	{
		List res = new ArrayList();
		for(Object o: getInstance(context).getLocations())
			if(!syncedOnly || ((Location)o).isSynced())
				res.add(o);
		return res;
	}

	public boolean isEnabled()
	{
		return true;
	}

	/**
	 * Replaces the list by the locations stored in the settings, keeping the objects already listed
	 * (an open container stays open). A stored URI that cannot be made into a location is logged
	 * and skipped.
	 */
	public synchronized void loadStoredLocations()
	{
		List<Location> known = new ArrayList<>(_locations);
		_locations.clear();
		_stored.clear();
		for(Object o: _settings.getStoredLocations())
		{
			String s = (String)o;
			try
			{
				Location loc = createLocation(Uri.parse(s));
				Location listed = findById(known, loc.getId());
				if(listed != null)
					loc = listed;
				_loadedLocations.remove(findById(_loadedLocations, loc.getId()));
				_locations.add(loc);
				_stored.add(loc.getId());
			}
			catch(Exception e)
			{
				ErrorHandler.logException(e);
			}
		}
	}

	/**
	 * @return the locations of the list (stored and added), raw
	 */
	public synchronized List getLocations()
	{
		return new ArrayList<>(_locations);
	}

	/**
	 * @return the locations made by getLocation that are not in the list
	 */
	public synchronized Iterable getLoadedLocations()
	{
		return new ArrayList<>(_loadedLocations);
	}

	public synchronized List getContainerLocations()
	{
		List res = new ArrayList();
		for(Location loc: _locations)
			if(loc instanceof ContainerLocation)
				res.add(loc);
		return res;
	}

	public synchronized List getNetworkLocations()
	{
		List res = new ArrayList();
		for(Location loc: _locations)
			if(loc instanceof NetworkLocation)
				res.add(loc);
		return res;
	}

	public List getShares() throws ApplicationException
	{
		return getNetworkLocations();
	}

	/**
	 * @param mountedOnly only the mounted ones
	 */
	public synchronized Iterable<MountableLocation> listLocations(boolean mountedOnly)
	{
		List<MountableLocation> res = new ArrayList<>();
		for(Location loc: getAllLocations())
			if(loc instanceof MountableLocation && (!mountedOnly || ((MountableLocation)loc).isMounted()))
				res.add((MountableLocation)loc);
		return res;
	}

	public synchronized void setSyncing(MountableLocation location, boolean syncing)
	{
		if(syncing)
			_syncing.add(location.getId());
		else
			_syncing.remove(location.getId());
	}

	/**
	 * Gives the known location of the URI (at the URI's path) or makes a new one.
	 */
	public synchronized Location getLocation(Uri uri)
	{
		Location loc = findExistingLocation(uri);
		if(loc != null)
		{
			setPathFromUri(loc, uri);
			return loc;
		}
		loc = createLocation(uri);
		if(loc instanceof MountableLocation)
			_loadedLocations.add(loc);
		return loc;
	}

	/**
	 * @param path an absolute file path or a location URI
	 */
	public Location getLocation(String path)
	{
		return getLocation(LocationPath.toUri(path));
	}

	/**
	 * @return the listed or loaded location whose id is the URI's, or null
	 */
	public synchronized Location findExistingLocation(Uri uri)
	{
		String key = getKey(uri);
		for(Location loc: getAllLocations())
			if(key.equals(loc.getId()))
				return loc;
		return null;
	}

	/**
	 * Puts the location in the list (if a location with its id is not there yet) and saves its
	 * settings.
	 * @param store true to keep it in the stored list across restarts; false to know it only in this
	 * manager
	 */
	public synchronized void addLocation(Location location, boolean store) throws ApplicationException
	{
		Location existing = findById(_locations, location.getId());
		if(existing == null)
		{
			_loadedLocations.remove(findById(_loadedLocations, location.getId()));
			_locations.add(location);
		}
		else if(existing != location)
			_locations.set(_locations.indexOf(existing), location);
		if(location instanceof ContainerLocation)
			((ContainerLocation)location).setManager(this);
		else if(location instanceof NetworkLocation)
			((NetworkLocation)location).setManager(this);
		if(store)
		{
			_stored.add(location.getId());
			location.saveSettings();
			saveStoredLocations();
		}
		notifyLocationAdded(context, location);
	}

	/**
	 * Takes the location off the list and off the stored list. Its settings stay.
	 */
	public synchronized void removeLocation(Location location) throws ApplicationException
	{
		Location existing = findById(_locations, location.getId());
		if(existing != null)
			_locations.remove(existing);
		_loadedLocations.remove(findById(_loadedLocations, location.getId()));
		saveStoredLocations();
		notifyLocationRemoved(context, location);
	}

	/**
	 * Puts the location in place of the listed one with the same id.
	 */
	public synchronized void updateLocation(Location location)
	{
		Location existing = findById(_locations, location.getId());
		if(existing != null)
			_locations.set(_locations.indexOf(existing), location);
		broadcastLocationChanged(location);
	}

	public synchronized Uri[] getLocationUris()
	{
		List<Location> all = getAllLocations();
		Uri[] res = new Uri[all.size()];
		for(int i = 0; i < res.length; i++)
			res[i] = all.get(i).getUri();
		return res;
	}

	/**
	 * @return true if a listed or loaded location is mounted, or an external one is in use
	 */
	public synchronized boolean hasOpenLocations()
	{
		for(Location loc: getAllLocations())
			if((loc instanceof MountableLocation && ((MountableLocation)loc).isMounted()) || (loc instanceof ExternalLocation && ((ExternalLocation)loc).isInUse()))
				return true;
		return false;
	}

	public synchronized boolean hasOpenContainers()
	{
		for(Location loc: getAllLocations())
			if(loc instanceof ContainerLocation && loc.isOpen())
				return true;
		return false;
	}

	public void broadcastLocationChanged(Location location)
	{
		sendLocationBroadcast(context, BROADCAST_LOCATION_CHANGED, location);
	}

	/**
	 * @return the entry on the system clipboard, null if the clipboard holds none
	 */
	public ClipboardEntry getClipboardEntry() throws ApplicationException
	{
		String text = getClipboardText();
		if(text == null || !ClipboardEntry.isClipboardEntry(text))
			return null;
		try
		{
			return ClipboardEntry.fromString(this, text);
		}
		catch(Exception e)
		{
			throw new ApplicationException("Failed reading the clipboard", e);
		}
	}

	public boolean hasClipboardData()
	{
		String text = getClipboardText();
		return text != null && ClipboardEntry.isClipboardEntry(text);
	}

	public static ArrayList<String> toUriStrings(Uri[] uris)
	{
		ArrayList<String> res = new ArrayList<>();
		for(Uri uri: uris)
			res.add(uri.toString());
		return res;
	}

	/**
	 * Catches the location broadcasts other than "open": added, removed, changed and closed.
	 */
	public static IntentFilter getLocationsIntentFilter()
	{
		IntentFilter f = new IntentFilter();
		f.addAction(BROADCAST_LOCATION_CREATED);
		f.addAction(BROADCAST_LOCATION_REMOVED);
		f.addAction(BROADCAST_LOCATION_CHANGED);
		f.addAction(BROADCAST_LOCATION_CLOSE);
		return f;
	}

	/**
	 * @return the device's external storage folder
	 */
	public static Location getDefaultLocation(Context context)
	{
		return new DeviceLocation(Environment.getExternalStorageDirectory().getPath(), Environment.getExternalStorageDirectory().getPath());
	}

	/**
	 * Puts the location's URI ("location_uri") and the path strings ("paths") in the bundle;
	 * getPathsFromBundle reads them back.
	 */
	public static void storePathsInBundle(Bundle bundle, Location location, ArrayList<Path> paths)
	{
		bundle.putParcelable(EXTRA_LOCATION_URI, location.getUri());
		ArrayList<String> list = new ArrayList<>();
		if(paths != null)
			for(Path p: paths)
				list.add(p.getPathString());
		bundle.putStringArrayList("paths", list);
	}

	/**
	 * @return the paths stored by storePathsInBundle, in the location's file system
	 */
	public static ArrayList<Path> getPathsFromBundle(Location location, Bundle bundle) throws IOException
	{
		ArrayList<Path> res = new ArrayList<>();
		ArrayList<String> list = bundle.getStringArrayList("paths");
		if(list != null)
			for(String s: list)
				res.add(location.getFS().getPath(s));
		return res;
	}

	public static void notifyLocationAdded(Context context, Location location)
	{
		sendLocationBroadcast(context, BROADCAST_LOCATION_CREATED, location);
	}

	public static void notifyLocationRemoved(Context context, Location location)
	{
		sendLocationBroadcast(context, BROADCAST_LOCATION_REMOVED, location);
	}

	/**
	 * Sends the action with the location's URI ("location_uri"; none for a null location) to the
	 * program's own receivers. Does nothing without a context.
	 */
	static void sendLocationBroadcast(Context context, String action, Location location)
	{
		if(context == null)
			return;
		Intent i = new Intent(action);
		i.setPackage(context.getPackageName());
		if(location != null)
			i.putExtra(EXTRA_LOCATION_URI, location.getUri());
		context.sendBroadcast(i);
	}

	/**
	 * The id of the location a URI names: the container file's URI for a container, the share's
	 * URI ("smb://server/share/") for a network location, the URI itself otherwise.
	 */
	static String getKey(Uri uri)
	{
		if(ContainerLocation.URI_SCHEME.equals(uri.getScheme()))
			return uri.getQueryParameter(ContainerLocation.URI_PARAM_LOCATION);
		if(NetworkLocation.URI_SCHEME.equals(uri.getScheme()))
			return NetworkLocation.getShareUri(uri).toString();
		return uri.toString();
	}

	/**
	 * Makes a new location for the URI.
	 */
	protected Location createLocation(Uri uri)
	{
		String scheme = uri.getScheme();
		Location loc;
		if(ContainerLocation.URI_SCHEME.equals(scheme))
		{
			String base = uri.getQueryParameter(ContainerLocation.URI_PARAM_LOCATION);
			if(base == null)
				throw new IllegalArgumentException("No container file in " + uri);
			// The container file gets a location of its own, so that the current path of a listed
			// share stays as it is
			ContainerLocation cl = new ContainerLocation(createLocation(Uri.parse(base)), _settings, context);
			cl.setManager(this);
			cl.setStartPath(uri.getPath());
			loc = cl;
		}
		else if(NetworkLocation.URI_SCHEME.equals(scheme))
		{
			NetworkLocation nl = new NetworkLocation(uri, _settings);
			nl.setManager(this);
			loc = nl;
		}
		else if(scheme == null || "file".equals(scheme))
			loc = new DeviceLocation(uri.getPath(), "/", uri.getPath());
		else
			throw new IllegalArgumentException("Unsupported location " + uri);
		return loc;
	}

	/**
	 * Only a URI of the location's own kind (its scheme) names a path inside it.
	 */
	private static void setPathFromUri(Location loc, Uri uri)
	{
		if(!String.valueOf(uri.getScheme()).equals(loc.getUri().getScheme()))
			return;
		if(loc instanceof ContainerLocation)
			((ContainerLocation)loc).setStartPath(uri.getPath());
		else if(loc instanceof NetworkLocation)
			((NetworkLocation)loc).setStartPath(uri.getPath());
	}

	private String getClipboardText()
	{
		if(context == null)
			return null;
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		if(clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null)
			return null;
		return clip.getItemAt(0).getText().toString();
	}

	private List<Location> getAllLocations()
	{
		List<Location> res = new ArrayList<>(_locations);
		res.addAll(_loadedLocations);
		return res;
	}

	private static Location findById(List<Location> list, String id)
	{
		for(Location loc: list)
			if(id.equals(loc.getId()))
				return loc;
		return null;
	}

	/**
	 * Writes the URIs of the stored locations that are still listed.
	 */
	private void saveStoredLocations()
	{
		StringBuilder sb = new StringBuilder();
		Set<String> ids = new HashSet<>();
		for(Location loc: _locations)
		{
			if(!_stored.contains(loc.getId()) || !ids.add(loc.getId()))
				continue;
			if(sb.length() > 0)
				sb.append('\n');
			sb.append(getStoredUri(loc).toString());
		}
		_stored.retainAll(ids);
		_settings.setStringValue("stored_locations", sb.toString());
	}

	/**
	 * @return the URI of the location without a current path
	 */
	private static Uri getStoredUri(Location loc)
	{
		if(loc instanceof ContainerLocation)
			return ContainerLocation.makeUri(loc.getId(), "/");
		if(loc instanceof NetworkLocation)
			return Uri.parse(loc.getId());
		return loc.getUri();
	}

	private static LocationsManager _instance;
	protected final Settings _settings;
	private final List<Location> _locations = new ArrayList<>();
	private final List<Location> _loadedLocations = new ArrayList<>();
	private final Set<String> _stored = new HashSet<>();
	private final Set<String> _syncing = new HashSet<>();
}
