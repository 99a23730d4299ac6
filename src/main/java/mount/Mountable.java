/*
 * Declares a location that can be mounted onto a volume, reporting mount state, read-only status,
 * identifier and file location, with options holding a mount path, bind-mount flag and enable
 * byte.
 */
package mount;

import com.brinetro.eds.locations.Location;

import java.io.IOException;

import volume.Volume;
import locations.FileLocation;

public interface Mountable extends Location
{
	public boolean isReadOnly();
	public FileLocation getLocation() throws IOException;
	public boolean isMounted();
	public MountOptions getMountOptions();
	public String getIdentifier();
	public Volume getVolume();
	public void setVolume(Volume volume);

	public interface MountOptions extends Options
	{
		public String getMountPath();
		public byte getEnableMount();

		public void setUseBindMount(boolean useBindMount);
		public boolean isUseBindMount();
		public void setEnableMount(byte enableMount);
		public void setMountPath(String path);
	}
}
