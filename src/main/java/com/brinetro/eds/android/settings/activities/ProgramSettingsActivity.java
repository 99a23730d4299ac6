/*
 * Hosts a ProgramSettingsFragment, created through the base class's createFragment hook.
 */
package com.brinetro.eds.android.settings.activities;

import android.app.Fragment;

import activities.FragmentHostActivity;

import fragments.ProgramSettingsFragment;

public class ProgramSettingsActivity extends FragmentHostActivity
{
	@Override
	public Fragment createFragment()
	{
		return new ProgramSettingsFragment();
	}
	
}
