// Stand-in for PortInUseException of the Java Communications API (javax.comm): the port cannot be
// opened because it is taken (or, here, cannot be opened at all).
package javax.comm;

public class PortInUseException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** who holds the port, when known */
	public String currentOwner;

	public PortInUseException(String message, String currentOwner)
	{
		super(message);
		this.currentOwner = currentOwner;
	}
}
