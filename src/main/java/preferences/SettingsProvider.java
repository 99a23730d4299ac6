package preferences;

import android.content.Context;

import com.brinetro.eds.android.settings.AppSettings;

/**
 * The other version's name for AppSettings; all members sit there.
 */
public class SettingsProvider extends AppSettings
{
	public SettingsProvider(Context context)
	{
		super(context);
	}
}
