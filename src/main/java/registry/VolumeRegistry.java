package registry;

import android.content.Context;

import session.Session;

/**
 * Keeps the one session with the registry of the program's locations.
 */
public class VolumeRegistry
{
	public static Session instance;

	public static synchronized Session getInstance(Context context)
	{
		if(instance == null)
			instance = new Session(context);
		return instance;
	}
}
