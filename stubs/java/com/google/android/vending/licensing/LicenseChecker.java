/*
 * Stand-in for Google Play licensing (LVL), which is not served: only the members the app calls.
 * No Play licensing service is reachable here, so every check is refused (dontAllow), as the
 * library answers when it can't reach the service. Nothing lets a check pass.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(Policy.RETRY);
	}

	public synchronized void onDestroy()
	{
	}
}
