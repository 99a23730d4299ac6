package activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * An activity whose whole content is the one fragment that createFragment() makes. The fragment
 * is added under SETTINGS_FRAGMENT_TAG, where the subclasses find it again.
 */
public abstract class FragmentHostActivity extends Activity
{
	public static final String SETTINGS_FRAGMENT_TAG = "com.brinetro.eds.android.locations.SETTINGS_FRAGMENT";

	public abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager has brought the fragment back itself.
		if(savedInstanceState == null)
			getFragmentManager().beginTransaction().add(android.R.id.content, createFragment(), SETTINGS_FRAGMENT_TAG).commit();
	}
}
