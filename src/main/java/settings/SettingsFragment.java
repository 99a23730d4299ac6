package settings;

import android.app.Fragment;
import android.os.Bundle;

import com.brinetro.eds.locations.Location;

/**
 * A fragment that edits the settings of one location.
 */
public abstract class SettingsFragment extends Fragment
{
	/**
	 * @return the edited location; its save() stores the settings shown
	 */
	public abstract Location getLocation();

	/**
	 * @return the settings shown, to be returned as the result of the screen
	 */
	public abstract Bundle getState();
}
