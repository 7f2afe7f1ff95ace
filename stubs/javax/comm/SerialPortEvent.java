// Stand-in for SerialPortEvent of the Java Communications API (javax.comm): an event of a serial
// port (data, output empty, modem line change or line error). The project uses its event types.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public static final int DATA_AVAILABLE = 1;
	public static final int OUTPUT_BUFFER_EMPTY = 2;
	public static final int CTS = 3;
	public static final int DSR = 4;
	public static final int RI = 5;
	public static final int CD = 6;
	public static final int OE = 7;
	public static final int PE = 8;
	public static final int FE = 9;
	public static final int BI = 10;

	/**
	 * No event type or line values are taken, unlike javax.comm's constructor.
	 */
	public SerialPortEvent(SerialPort source)
	{
		super(source);
	}
}
