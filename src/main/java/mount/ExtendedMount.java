/*
 * Declares a mountable, openable location that reports whether it is supported and exposes mount
 * options extended with arguments, mode, flags, excludes, key bytes, name, size and path.
 */
package mount;

import java.util.Collection;

public interface ExtendedMount extends Openable, Mountable
{
	public boolean isSupported();
	public ExtendedMountOptions getExtendedMountOptions();
	
	public interface ExtendedMountOptions extends MountOptions 
	{
		public void setArguments(String buffer);
		public void setMode(int mode);
		public void setFlags(int flags);
		public void setExcludes(Collection<String> excl);
		public String getPassword();
		public void setKey(byte[] bytes);
		public void setName(String name);
		public String getName();
		public void setSize(long size);
		public void setPath(String path);
	}
}
