package com.brinetro.eds.android.service;

/**
 * The work of one service task. OperationTask runs it on its own thread with the parameters the
 * caller made for it.
 */
public abstract class ServiceOperation
{
	public abstract void run(OperationsService service, Object params, OperationTask task) throws Exception;
}
