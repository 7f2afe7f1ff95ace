// Stand-in for SerOutputStream of the SerialIO serial-port library (package Serialio): the output
// stream of a SerialPortLocal, with a write timeout.
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

public class SerOutputStream extends OutputStream
{
	private final SerialPortLocal port;
	private int writeTimeout;

	public SerOutputStream(SerialPortLocal port)
	{
		this.port = port;
	}

	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		port.putData(b, off, len, writeTimeout);
	}

	/** the longest a write may wait for the port, in milliseconds (0: no limit) */
	public void setWriteTimeout(int millis)
	{
		writeTimeout = millis;
	}
}
