// Stand-in for UnsupportedCommOperationException of the Java Communications API (javax.comm,
// comm.jar), which no registry serves: a port does not support the requested setting.
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedCommOperationException()
	{
	}

	public UnsupportedCommOperationException(String message)
	{
		super(message);
	}
}
