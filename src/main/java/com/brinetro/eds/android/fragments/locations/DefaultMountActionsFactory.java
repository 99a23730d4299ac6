package com.brinetro.eds.android.fragments.locations;

import com.brinetro.eds.android.helpers.locations.LocationItemProvider;

/**
 * The mount actions of an openable location list.
 */
class DefaultMountActionsFactory implements LocationItemProvider
{
}
