package com.brinetro.eds.android.helpers.lifecycle;

import android.content.Intent;
import android.os.Bundle;

import com.brinetro.eds.locations.ExternalLocation;
import com.brinetro.eds.locations.Location;

/**
 * Follows the lifecycle of its host screen and does the host's opening and mounting work. Every
 * method does nothing here; subclasses override what they need.
 */
public abstract class LifecycleHelper
{
	/**
	 * @return true when the result was handled here
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onStart()
	{
	}

	public void onResume()
	{
	}

	public void onResumeFragments()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	/**
	 * Opens or mounts the location as the options say, without showing it afterwards.
	 */
	public void mount(Location location, Bundle options) throws Exception
	{
	}

	/**
	 * Opens an external location that is not linked yet.
	 */
	public void openLink(ExternalLocation location)
	{
	}

	/**
	 * Opens or mounts the location as the options say, then shows it.
	 */
	public void startMountAction(Location location, Bundle options)
	{
	}
}
