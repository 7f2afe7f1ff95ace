// Stand-in for CommPortIdentifier of the Java Communications API (javax.comm), which no registry
// serves: the registry of the host's ports. There is no serial hardware or native port driver
// here, so the enumeration finds no ports of its own; names registered with addPortName are
// listed, and opening one goes to SerialPortImpl, which fails as the port cannot be opened.
package javax.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommPortIdentifier
{
	public static final int PORT_SERIAL = 1;

	private static final List<CommPortIdentifier> PORTS = new ArrayList<CommPortIdentifier>();
	/** port name -> owner, for the ports that are open */
	private static final Map<String, String> OWNERS = new HashMap<String, String>();

	private final String name;
	private final int portType;

	private CommPortIdentifier(String name, int portType)
	{
		this.name = name;
		this.portType = portType;
	}

	/** the known ports: none are found on this host, only those added with addPortName */
	public static Enumeration getPortIdentifiers()
	{
		synchronized (PORTS)
		{
			return Collections.enumeration(new ArrayList<CommPortIdentifier>(PORTS));
		}
	}

	/** registers a port name; the project passes no driver (null) */
	public static void addPortName(String portName, int portType, CommDriver driver)
	{
		synchronized (PORTS)
		{
			for (CommPortIdentifier id : PORTS)
				if (id.name.equals(portName))
					return;
			PORTS.add(new CommPortIdentifier(portName, portType));
		}
	}

	public String getName()
	{
		return name;
	}

	public int getPortType()
	{
		return portType;
	}

	/** opens the port for owner; waits up to timeoutMillis for another owner to release it */
	public CommPort open(String owner, int timeoutMillis) throws PortInUseException
	{
		synchronized (OWNERS)
		{
			long end = System.currentTimeMillis() + timeoutMillis;
			while (OWNERS.containsKey(name))
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new PortInUseException("Port " + name + " is in use");
				try
				{
					OWNERS.wait(left);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new PortInUseException("Interrupted while waiting for port " + name);
				}
			}
			CommPort port;
			try
			{
				// the project's own serial-port class (javax.comm.SerialPortImpl), found at run time so
				// that this stand-in compiles without it
				port = (CommPort) Class.forName("javax.comm.SerialPortImpl").getConstructor(String.class).newInstance(name);
			}
			catch (ReflectiveOperationException e)
			{
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				throw new PortInUseException("Port " + name + " cannot be opened: " + cause.getMessage());
			}
			OWNERS.put(name, owner);
			return port;
		}
	}

	/** called by CommPort.close */
	static void released(String portName)
	{
		synchronized (OWNERS)
		{
			OWNERS.remove(portName);
			OWNERS.notifyAll();
		}
	}
}
