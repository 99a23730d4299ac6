package com.brinetro.eds.android.service;

import java.util.TimerTask;

/**
 * A licence check that got no answer in time counts as not licensed.
 */
class LicenseTimeoutTask extends TimerTask
{
	LicenseTimeoutTask(OperationsService service)
	{
		_service = service;
	}

	@Override
	public void run()
	{
		if(_service.state == 0)
			_service.state = 2;
	}

	private final OperationsService _service;
}
