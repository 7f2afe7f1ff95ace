// Stand-in for StatusAcceptor of the SerialIO implementation of the Java Communications API
// (javax.comm): a monitor of a port's event thread. The project only hands it through.
package javax.comm;

public interface StatusAcceptor
{
}
