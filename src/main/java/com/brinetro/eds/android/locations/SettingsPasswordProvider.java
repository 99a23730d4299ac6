/*
 * Supplies a location's secret by reading the settings protection key from AppSettings, using the
 * context held in the wrapped location's state.
 */
package com.brinetro.eds.android.locations;

import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.settings.SettingsCommon;

import com.brinetro.eds.android.settings.AppSettings;

import com.brinetro.eds.locations.Location;

public class SettingsPasswordProvider implements Location.PasswordProvider
{
    public SettingsPasswordProvider(SyncableContainerBasedLocation location)
    {
        this.location = location;
    }

    @Override
    public SecureBuffer getSecret()
    {
        try
        {
            return AppSettings.getSettings(location.state.context).getSettingsProtectionKey();
        }
        catch (SettingsCommon.InvalidSettingsPassword invalidSettingsPassword)
        {
            // An invalid settings password yields a null secret instead of an exception, so the
            // caller receives no key.
            return null;
        }
    }

    public final SyncableContainerBasedLocation location;
}
