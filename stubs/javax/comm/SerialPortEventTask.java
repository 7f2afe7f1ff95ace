// Stand-in for SerialPortEventTask of the SerialIO implementation of the Java Communications API
// (javax.comm), used by the project's SerialPortImpl: the thread that watches an open port and
// delivers SerialPortEvents to its listener. The native layer that reports line changes and
// received data is absent, so no event is ever raised; the thread only keeps the listener, the
// watched event types and the pause state until it is aborted.
package javax.comm;

import Serialio.SerialPortLocal;

import java.util.TooManyListenersException;

public class SerialPortEventTask extends Thread
{
	private final SerialPort port;
	private final SerialPortLocal local;
	private SerialPortEventListener listener;
	private final boolean[] watched = new boolean[SerialPortEvent.BI + 1];
	private StatusAcceptor statusAcceptor;
	private int checkPeriod = 100;
	private boolean abort;
	private boolean pauseRequested;
	private boolean paused;

	public SerialPortEventTask(SerialPort port, SerialPortLocal local)
	{
		super("SerialPortEventTask " + local.getPortName());
		this.port = port;
		this.local = local;
		setDaemon(true);
	}

	public synchronized void addEventListener(SerialPortEventListener l) throws TooManyListenersException
	{
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
	}

	public synchronized void removeEventListener()
	{
		listener = null;
	}

	public synchronized void setWatchEvent(int eventType, boolean enable)
	{
		if (eventType > 0 && eventType < watched.length)
			watched[eventType] = enable;
	}

	public synchronized void setStatusAcceptor(StatusAcceptor sa)
	{
		statusAcceptor = sa;
	}

	public synchronized void setCheckPeriod(int millis)
	{
		checkPeriod = Math.max(1, millis);
	}

	public synchronized void abort()
	{
		abort = true;
		notifyAll();
	}

	/** asks the thread to stop using the port */
	public synchronized void begPause()
	{
		pauseRequested = true;
		notifyAll();
	}

	/** waits up to millis for the thread to pause */
	public synchronized void waitPause(int millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!paused && !abort && isAlive())
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				break;
			wait(left);
		}
	}

	public synchronized void endPause()
	{
		pauseRequested = false;
		notifyAll();
	}

	public void run()
	{
		synchronized (this)
		{
			while (!abort)
			{
				paused = pauseRequested;
				notifyAll();
				try
				{
					wait(checkPeriod);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			paused = false;
		}
	}
}
