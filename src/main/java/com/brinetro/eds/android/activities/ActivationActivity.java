/*
 * Hosts the activation fragment and changes the back button so it steps the fragment's flipper
 * back one page at a time before it leaves the activity.
 */
package com.brinetro.eds.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.fragments.ActivationFragment;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;

public class ActivationActivity extends SherlockFragmentActivity
{
	private final ActivityTaskHelper _taskHelper = new ActivityTaskHelper(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_activity);
		_fragmentManager = getSupportFragmentManager();
		_taskHelper.init();
	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		_taskHelper.unbind();
		_fragmentManager = null;
	}
	
	private FragmentManager _fragmentManager;
	
	@Override
	public void onBackPressed() 
	{
		// The fragment may be missing, and a null result falls through to the default back
		// handling. Example: on page 2, back shows page 1. On page 0 or page 3, the activity's
		// normal back runs instead.
		ActivationFragment activationFragment = (ActivationFragment)_fragmentManager.findFragmentById(R.id.activationFragment);
		// Go back to the previous page of the flipper, except from the first page and page 3
		if(activationFragment!=null && activationFragment.flipper.getDisplayedChild()>0)
		{
			if(activationFragment.flipper.getDisplayedChild()!=3)
			{			
				activationFragment.flipper.setDisplayedChild(activationFragment.flipper.getDisplayedChild()-1);
				return;
			}
		}		
		super.onBackPressed();
	}

}
