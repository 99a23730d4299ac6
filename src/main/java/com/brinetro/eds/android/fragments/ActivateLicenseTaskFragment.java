/*
 * Runs the license activation on a new thread started from onCreate, then posts the outcome to the
 * main thread. There the activation fragment's listener receives it and this fragment removes
 * itself.
 */
package com.brinetro.eds.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brinetro.eds.android.LicenseChecker;
import com.brinetro.eds.android.R;

/**
 * Sends the stored serial to the activation server, stores its answer and verifies it, on a
 * worker thread; the activation fragment's listener shows the outcome.
 */
public class ActivateLicenseTaskFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final LicenseChecker lc = new LicenseChecker(getActivity());
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Throwable error = null;
				try
				{
					// Order matters: the serial query is built and posted, and the server's answer
					// is stored before verifyLicense checks it.
					lc.storeActivation(lc.postActivationRequest(lc.buildSerialQuery()));
					// A stored answer that fails verification becomes an ActivationException with
					// the user-facing failure text.
					if(!lc.verifyLicense())
						throw new LicenseChecker.ActivationException(getString(R.string.failed_activating_license));
				}
				catch(Throwable e)
				{
					error = e;
				}
				final TaskFragment.Result result = new TaskFragment.Result(null, error);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The activity may be gone when the post runs; the result is then dropped
						// and the fragment is not removed.
						if(getActivity() == null)
							return;
						ActivationFragment af = (ActivationFragment) getFragmentManager().findFragmentById(R.id.activationFragment);
						if(af != null)
							af.listener.onCompleted(getArguments(), result);
						getFragmentManager().beginTransaction().remove(ActivateLicenseTaskFragment.this).commitAllowingStateLoss();
					}
				});
			}
		}).start();
	}
}
