package com.brinetro.eds.android.fragments.locations;

/**
 * The mount actions of the network shares list.
 */
class SharesActionsFactory extends SharesListener
{
}
