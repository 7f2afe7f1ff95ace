// Stand-in for SerialPortLocal of the SerialIO serial-port library (package Serialio), which no
// registry serves: a local serial port driven through the library's native code. Neither the
// native library nor a serial device is present here: settings are kept in the SerialConfig, but
// open() fails with IOException as for a port that does not exist, and every line or data
// operation on the closed port fails the same way.
package Serialio;

import java.io.IOException;

public class SerialPortLocal
{
	private final SerialConfig config = new SerialConfig();
	private boolean open;

	public SerialPortLocal()
	{
	}

	public SerialConfig getConfig()
	{
		return config;
	}

	public void setPortName(String name)
	{
		config.setPortName(name);
	}

	public String getPortName()
	{
		return config.getPortName();
	}

	public int getPortNum()
	{
		return config.getPortNum();
	}

	/** opens the port named by the configuration */
	public void open() throws IOException
	{
		throw new IOException("Cannot open serial port " + config.getPortName()
				+ ": no serial device or native serial library on this host");
	}

	private void checkOpen() throws IOException
	{
		if (!open)
			throw new IOException("Serial port " + config.getPortName() + " is not open");
	}

	public void close() throws IOException
	{
		checkOpen();
		open = false;
	}

	public void reset() throws IOException
	{
		checkOpen();
	}

	public void sendBreak(int millis) throws IOException
	{
		checkOpen();
	}

	public void setDTR(boolean on) throws IOException
	{
		checkOpen();
	}

	public void setRTS(boolean on) throws IOException
	{
		checkOpen();
	}

	public boolean sigCTS() throws IOException
	{
		checkOpen();
		return false;
	}

	public boolean sigDSR() throws IOException
	{
		checkOpen();
		return false;
	}

	public boolean sigRing() throws IOException
	{
		checkOpen();
		return false;
	}

	public boolean sigCD() throws IOException
	{
		checkOpen();
		return false;
	}

	/** reads up to len bytes, waiting at most timeoutMillis (0: no wait); -1 at end */
	int getData(byte[] buffer, int offset, int len, int timeoutMillis) throws IOException
	{
		checkOpen();
		return -1;
	}

	void putData(byte[] buffer, int offset, int len, int timeoutMillis) throws IOException
	{
		checkOpen();
	}

	public int getBitRate() { return config.getBitRate(); }
	public void setBitRate(int bitRate) { config.setBitRate(bitRate); }
	public int getDataBits() { return config.getDataBits(); }
	public void setDataBits(int dataBits) { config.setDataBits(dataBits); }
	public int getStopBits() { return config.getStopBits(); }
	public void setStopBits(int stopBits) { config.setStopBits(stopBits); }
	public int getParity() { return config.getParity(); }
	public void setParity(int parity) { config.setParity(parity); }
	public int getHandshake() { return config.getHandshake(); }
	public void setHandshake(int handshake) { config.setHandshake(handshake); }

	/** the longest time a transmit or receive call of the driver may take, in milliseconds */
	public int getTimeoutTx()
	{
		return 0;
	}

	public int getTimeoutRx()
	{
		return 0;
	}

	/** whether the library supports the named feature on this platform; none without the native part */
	public boolean isSupported(String feature)
	{
		return false;
	}

	/** one pass of the library's software flow-control service (run by FlowControlTask) */
	public void SerFlowTask(int portNum)
	{
		try
		{
			// In this stub a pass only sleeps for 100 ms, setting the interrupt flag again if the
			// sleep is interrupted, and does no flow control. In the library, the pass services
			// software flow control for the port.
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** the serial server service loop (run by SerialServerTask) */
	public void SerServerTask() throws IOException
	{
		checkOpen();
	}
}
