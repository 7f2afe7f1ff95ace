package com.mitebex.foundation.component.communication.jms.worker;

/**
 * Factory that creates the workers run by a worker pool.
 *
 */
public interface WorkerFactory
{
	/**
	 * Creates a new worker to be supervised.
	 * 
	 * @return the worker
	 * 
	 * @throws Exception
	 *             if the worker can't be created
	 */
	Worker createWorker()
		throws Exception;
}
