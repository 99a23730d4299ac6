package com.brinetro.eds.android.helpers;

/**
 * An activity that binds the service through an ActivityTaskHelper.
 */
public interface ServiceHost
{
	ActivityTaskHelper getServiceHelper();
}
