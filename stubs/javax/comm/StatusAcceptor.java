// Stand-in for StatusAcceptor of the SerialIO implementation of the Java Communications API
// (javax.comm): a monitor that receives the status of a port's event thread.
package javax.comm;

public interface StatusAcceptor
{
	/** a status or error message of the port */
	void acceptStatus(String status);
}
