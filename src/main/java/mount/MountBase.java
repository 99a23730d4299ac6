/*
 * Gives a mountable location whose mount state is only whether a volume is attached to its shared
 * state. Paths, URIs and file-manager intents are derived from that volume's main, extra or
 * default path. Mount options round-trip through JSON with the mount path, bind-mount flag and
 * enable byte.
 */
package mount;

import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.settings.Settings;
import com.brinetro.eds.settings.SettingsCommon;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import volume.Volume;
import com.brinetro.eds.android.helpers.ErrorHandler;
import provider.MountUris;
import locations.FileLocation;

public abstract class MountBase extends AbstractMount implements Mountable
{
	public MountBase(Settings settings, MountBaseState state)
	{
		super(settings, state);
	}
	
	public MountBase(MountBase other)
	{
		super(other);
	}
	
	@Override
	public boolean isReadOnly()
	{
		return false;
	}
	
	@Override
	public FileLocation getLocation() throws IOException
	{
		if (!isMounted())
			throw new IOException("Location is not mounted");
		// Prefer the main path, then the first extra path, then the default path
		Path path = getVolume().mainPath;
		if (path == null && !getVolume().extraPaths.isEmpty())
			path = getVolume().extraPaths.get(0);
		if (path == null)
			path = getVolume().defaultPath;
		return path == null ? null : FileLocation.fromPath(path.getPathString());
	}

	@Override
	public Volume getVolume()
	{
		return getState().volume;
	}

	@Override
	public Uri getUriForPath(Path path)
	{		
		// With file URIs off, the path is set on the object returned by copy(), so this location's
		// own path is left as it was.
		if(!settings.useFileUris())
		{
			Location loc = copy();
			loc.setPath(path);
			return MountUris.toUri(loc);
		}
		else
		{
			if(isMounted())
			{
				try
				{
					Path p = getVolume().mainPath;
					if (p == null && !getVolume().extraPaths.isEmpty())
						p = getVolume().extraPaths.get(0);
					if (p == null)
						p = getVolume().defaultPath;
					if (p == null)
						return null;
					
					// The requested path is resolved against the chosen volume path, so the file
					// URI points inside the mounted volume.
					p = p.resolve(path.getPathString());
					return Uri.fromFile(new File(p.getPathString()));
				}
				catch(IOException e)
				{
					// A failed lookup is logged and falls through to the null result.
					ErrorHandler.logException(e);
				}
			}
		}
		// Null is also returned when file URIs are on but nothing is mounted.
		return null;
	}
	
	@Override
	public boolean isMounted()
	{
		return getState().volume != null;
	}
	
	public MountBaseOptions getMountBaseOptions()
	{
		return (MountBaseOptions)super.getOptions();
	}
	
	public static class MountBaseOptions extends AbstractMount.Options implements MountOptions
	{
		public String mountPath;
		public boolean useBindMount;
		/**
		 * Holds -1 when the JSON has no enable_mount entry.
		 */
		public byte enableMount;
		
		@Override
		public String getMountPath()
		{
			return mountPath;
		}
		
		@Override
		public byte getEnableMount()
		{
			return enableMount;
		}
		
		@Override
	    public void readJson(JSONObject jobj)
	    {
			super.readJson(jobj);
	        // optString yields an empty string for a missing key, which setMountPath turns into
	        // null.
	        setMountPath(jobj.optString("mount_path"));
	        useBindMount = jobj.optBoolean("use_bind_mount", true);
	        // The int is cast to a byte, so values outside the byte range wrap, for example 300
	        // becomes 44.
	        enableMount = (byte) jobj.optInt("enable_mount", -1);
	    }
		
		@Override
	    public void writeJson(JSONObject jobj) throws JSONException
	    {
			super.writeJson(jobj);
			// A null path is left out, so reading it back gives an empty string and thus null
			// again.
			if(mountPath != null)
	            jobj.put("mount_path", mountPath);
	        jobj.put("use_bind_mount", useBindMount);
	        jobj.put("enable_mount", enableMount);
	    }
		
		@Override
		public void setUseBindMount(boolean useBindMount)
		{
			this.useBindMount = useBindMount;
		}
		
		@Override
		public boolean isUseBindMount()
		{
			return useBindMount;
		}
		
		@Override
		public void setEnableMount(byte enableMount)
		{
			this.enableMount = enableMount;
		}

		@Override
	    public void setMountPath(String mountPath)
	    {
        	// An empty path is stored as null so both mean no mount path.
        	this.mountPath = mountPath != null && mountPath.length() == 0 ? null : mountPath;
	    }
	}
	
	public static class MountBaseState extends AbstractMount.State
	{
		/**
		 * Null while unmounted.
		 */
		public Volume volume;
		
		public MountBaseState(String id)
		{
			super(id);
		}
	}
	
	public abstract MountBaseState getState();

	@Override
	public String getIdentifier()
	{
		return getId();
	}
	
	@Override
	public boolean isActive()
	{
		return isMounted();
	}
	
	@Override
	public void setVolume(Volume volume)
	{
		getState().volume = volume;
	}
	
	@Override
	public Intent createOpenIntent()
	{
		// Unmounted locations, and file managers using the document-tree action, get the base
		// class intent instead.
		if(!isMounted())
			return super.createOpenIntent();
		SettingsCommon.ExternalFileManagerInfo appInfo = settings.getExternalFileManager();
		// No external file manager configured means no intent.
		if(appInfo == null)
			return null;
		if("android.intent.action.OPEN_DOCUMENT_TREE".equals(appInfo.action))
			return super.createOpenIntent();
    	try
    	{
    	    // Unlike getLocation, extra paths are not tried here.
    	    Path path = getVolume().mainPath;
    	    if(path == null)
    	    	path = getVolume().defaultPath;
	    	if(path == null)
	    		return null;
	        Intent intent = new Intent(appInfo.action);
	        // The new-task flag lets the intent be started from a non-activity context.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setClassName(appInfo.packageName, appInfo.className); 
	        Uri uri = Uri.fromFile(new File(path.getPathString()));
	        // setDataAndType is used because setData alone would clear any type.
	        if(appInfo.mimeType != null)
	        	intent.setDataAndType(uri, appInfo.mimeType);
	        else 
	        	intent.setData(uri);
	        return intent;
    	}
    	catch (Exception e)
    	{
    		// Any failure while building the intent is logged and yields null.
    		ErrorHandler.logException(e);
    	}
    	return null;
	}
}
