package com.brinetro.eds.android.fragments.locations;

import com.brinetro.eds.android.helpers.locations.LocationItemProvider;

/**
 * The mount actions of a list of mountable locations.
 */
public class SharesListener implements LocationItemProvider
{
}
