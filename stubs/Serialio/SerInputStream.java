// Stand-in for SerInputStream of the SerialIO serial-port library (package Serialio): the input
// stream of a SerialPortLocal, with a receive timeout, threshold and framing character.
package Serialio;

import java.io.IOException;
import java.io.InputStream;

public class SerInputStream extends InputStream
{
	private final SerialPortLocal port;
	private int rcvTimeout;
	/**
	 * The threshold and the framing character are only stored in this stub, and read passes only
	 * the timeout to the port. In the library, these settings shape when a read returns.
	 */
	private int rcvThreshold = 1;
	private int rcvFrameChar = -1;

	public SerInputStream(SerialPortLocal port)
	{
		this.port = port;
	}

	public int read() throws IOException
	{
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		return n <= 0 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return port.getData(b, off, len, rcvTimeout);
	}

	public int getRcvTimeout() { return rcvTimeout; }
	public void setRcvTimeout(int millis) { rcvTimeout = millis; }
	public int getRcvThreshold() { return rcvThreshold; }
	public void setRcvThreshold(int bytes) { rcvThreshold = bytes; }
	public int getRcvFrameChar() { return rcvFrameChar; }
	public void setRcvFrameChar(int c) { rcvFrameChar = c; }
}
