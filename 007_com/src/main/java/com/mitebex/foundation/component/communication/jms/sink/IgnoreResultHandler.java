package com.mitebex.foundation.component.communication.jms.sink;

/** *************************************************************************************
 * A generic result handler that ignores any result sent to the method.
 ***************************************************************************************
 */
public class IgnoreResultHandler<T> implements ResultHandler<T>
{
	/** *************************************************************************************
	 * Ignores the result.
	 ***************************************************************************************
	 * @param passthrough
	 * @param result
	 */
	public void handleResult (final T passthrough, final Object result) throws Exception {}

	/** *************************************************************************************
	 * Rethrows the exception.
	 ***************************************************************************************
	 * @param passthrough
	 * @param exception
	 */
	public void handleException (final T passthrough, final Exception exception) throws Exception { throw exception; }
}
