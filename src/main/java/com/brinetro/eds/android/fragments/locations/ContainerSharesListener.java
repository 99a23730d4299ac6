package com.brinetro.eds.android.fragments.locations;

/**
 * The mount actions of the containers list.
 */
class ContainerSharesListener extends SharesListener
{
}
