// Stand-in for CommDriver of the Java Communications API (javax.comm): the driver that serves a
// port name registered with CommPortIdentifier.addPortName. The project registers ports without a
// driver (null); the stand-in then opens them as SerialPortImpl.
package javax.comm;

public interface CommDriver
{
	/** opens the named port; null when this driver does not serve it */
	CommPort getCommPort(String portName, int portType);
}
