// Stand-in for CommPort of the Java Communications API (javax.comm): the base of an open port.
// Only the members the project calls (directly or through SerialPortImpl) are declared.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort
{
	/** the port's name, e.g. COM1 or /dev/ttyS0 */
	protected String name;

	public String getName()
	{
		return name;
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/** releases the port */
	public void close()
	{
		CommPortIdentifier.released(name);
	}

	public abstract void enableReceiveTimeout(int millis) throws UnsupportedCommOperationException;

	public abstract void setOutputBufferSize(int size);
}
