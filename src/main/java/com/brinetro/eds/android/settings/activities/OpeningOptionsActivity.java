/*
 * Hosts an opening-options fragment. On Back, it saves the settings fragment's location and
 * returns that fragment's state as the activity result before closing.
 */
package com.brinetro.eds.android.settings.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import activities.FragmentHostActivity;

import settings.SettingsFragment;

import fragments.OpeningOptionsFragment;

import com.brinetro.eds.android.helpers.ErrorHandler;

public class OpeningOptionsActivity extends FragmentHostActivity
{
	@Override
	public Fragment createFragment()
	{
		return new OpeningOptionsFragment();
	}


    @Override
    public void onBackPressed()
    {
        // When no fragment carries this tag, Back behaves normally with no result set.
        SettingsFragment f = (SettingsFragment)getFragmentManager().findFragmentByTag("com.brinetro.eds.android.locations.SETTINGS_FRAGMENT");
        if(f != null)
        {
            try
            {
                // If saving or building the result throws, the error is shown and
                // super.onBackPressed is skipped, so the activity stays open.
                f.getLocation().saveSettings();
                Intent res = new Intent();
                res.putExtras(f.getState());
                setResult(Activity.RESULT_OK, res);
                super.onBackPressed();
            }
            catch (Exception e)
            {
                ErrorHandler.showError(this, e);
            }
        }
        else
            super.onBackPressed();
    }
}
