/*
 * Turns the licence checker's three callbacks into the service's shared state field, which
 * LicenseTimeoutTask only changes to 2 while it still reads 0.
 */
package com.brinetro.eds.android.service;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Sets the service's licence state from the licence check's answer: 1 licensed, 2 not licensed.
 */
class LicenseCallback implements LicenseCheckerCallback
{
	LicenseCallback(OperationsService service, byte unused)
	{
		_service = service;
	}

	@Override
	public void allow(int reason)
	{
		_service.state = 1;
	}

	@Override
	public void dontAllow(int reason)
	{
		_service.state = 2;
	}

	@Override
	public void applicationError(int errorCode)
	{
		ErrorHandler.log("License check error " + errorCode);
		// An error in the check itself is logged and then counted as not licensed.
		_service.state = 2;
	}

	private final OperationsService _service;
}
