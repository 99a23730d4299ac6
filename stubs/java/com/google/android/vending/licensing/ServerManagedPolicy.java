/*
 * Stand-in for Google Play licensing (LVL), which is not served: only the members the app calls.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
	public ServerManagedPolicy(Context context, Obfuscator obfuscator)
	{
	}
}
