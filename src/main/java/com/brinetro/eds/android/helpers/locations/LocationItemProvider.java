package com.brinetro.eds.android.helpers.locations;

/**
 * Gives the actions of the items of a location list.
 */
public interface LocationItemProvider
{
}
