/*
 * Checked exception for a missing route that can carry a message or wrap another exception. The
 * wrapped exception is stored in its own field for getException rather than passed to the
 * superclass.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

public class NoRouteException extends Exception
{
	private static final long serialVersionUID = 4024436869429499204L;
    private Exception exception;

	public static boolean enabled = false;

    public NoRouteException()
    {}

    public NoRouteException(String message)
    {
        super(message);
    }

    public NoRouteException(Exception e)
    {
        this.setException(e);
    }

    public Exception getException()
    {
        return exception;
    }

    private void setException(Exception exception)
    {
        this.exception = exception;
    }

}
