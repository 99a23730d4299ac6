package mount;

import android.net.Uri;

import com.brinetro.eds.locations.Location;

/**
 * A container that can be synced with a copy of it elsewhere (ContainerLocation is one).
 */
public interface Container extends Location
{
	boolean supportsPartialUpload();
	boolean supportsPartialSync();
	void enableSync(Uri uri);
	void disableSync(Uri uri);
}
