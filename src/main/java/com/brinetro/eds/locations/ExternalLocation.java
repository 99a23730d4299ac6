package com.brinetro.eds.locations;

/**
 * A location whose files belong to another program or store (for example a document provider).
 * It holds them while in use and releases them afterwards.
 */
public interface ExternalLocation extends Location
{
	/**
	 * @return true while the location holds files it must release
	 */
	boolean isInUse();

	void release(boolean force);

	/**
	 * @return true if the files are reached directly, without opening the location first
	 */
	boolean isDirectAccess();

	/**
	 * @return true if the location is only a link the user added
	 */
	boolean isLink();
}
