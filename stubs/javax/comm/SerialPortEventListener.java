// Stand-in for SerialPortEventListener of the Java Communications API (javax.comm): the receiver
// of a port's SerialPortEvents. The project only hands listeners through, and no event is ever
// raised here, so no callback is declared.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
}
