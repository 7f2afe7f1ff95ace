// Stand-in for PortInUseException of the Java Communications API (javax.comm): the port cannot be
// opened because it is taken (or, here, cannot be opened at all).
package javax.comm;

public class PortInUseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PortInUseException(String message)
	{
		super(message);
	}
}
