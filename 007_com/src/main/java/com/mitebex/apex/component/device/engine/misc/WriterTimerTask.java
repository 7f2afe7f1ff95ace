/*
 * When a serial-port write overruns its time budget, this timer task logs a write timeout that
 * names the port, closes the driver and reopens it through initPort. If reopening fails, the
 * exception is passed to the ExceptionLogging aspect and then rethrown unchecked. A port in use or
 * an I/O error is rethrown as TransportRecoverableException, and an unsupported comm operation as
 * TransportUnrecoverableException. Static initializers build the join-point descriptor that each
 * aspect call receives.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.util.TimerTask;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This class is scheduled when we want to write data to the serial port.
 * If the write does not succeed in the allocated time then the port is
 * closed and reopened.
 */
class WriterTimerTask extends TimerTask {
	final SerialPortDriver serialPortDriver;
	
	WriterTimerTask(SerialPortDriver serialPortDriver) {
		this.serialPortDriver = serialPortDriver;
	}
	
	/**
	 * This runs on the Timer's thread, and an exception escaping here ends that thread for every
	 * task it schedules.
	 */
	public void run() {
		this.serialPortDriver.logError(LogMessages.SERIAL_PORT_WRITE_TIMEOUT, new Object[] {this.serialPortDriver.getCommID().getName()});
        // Closing first releases the port before initPort opens it again.
        this.serialPortDriver.close();
		try {
			this.serialPortDriver.initPort();
		} catch (PortInUseException e) {
			// Each handler logs through the aspect with the shared join point and then wraps the
			// exception.
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			throw new TransportRecoverableException(e);
		} catch (UnsupportedCommOperationException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			// An unsupported operation will not succeed on a retry, so this one is unrecoverable.
			throw new TransportUnrecoverableException(e);
		} catch (IOException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			throw new TransportRecoverableException(e);
		}
		// This is reached only when initPort returned without throwing.
		this.serialPortDriver.logError(LogMessages.SERIAL_PORT_WRITE_TIMEOUT, new Object[] {this.serialPortDriver.getCommID().getName()});
	}

	private static final String[] strings;
	static {
		String[] constants = new String[2];
		constants[0] = fromXorChars(toXorChars(""));
		constants[1] = fromXorChars(toXorChars(""));
		strings = constants;
	}

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	static {
		try {
	        // Any failure, including one from Class.forName, escapes through rethrow and makes
	        // class initialization fail.
	        Factory factory = new Factory(strings[0], Class.forName(strings[1]));
	        ajc$tjp_0 = factory.makeESJP(fromXorChars(toXorChars("")), factory.makeMethodSig("", fromXorChars(toXorChars("")), strings[1], "", "", "", fromXorChars(toXorChars(""))), 900);
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	// decodes the obfuscated string constants
	private static char[] toXorChars(String str) {
		// toCharArray returns a new array, so the in-place XOR leaves the source string unchanged.
		char[] xored = str.toCharArray();
		if (xored.length == 1) {
			xored[0] ^= 0x61;
		}
		return xored;
	}

	private static String fromXorChars(char[] xored) {
		// The key cycles with position modulo 5. For example, index 7 gives 7 % 5 = 2, which takes
		// key 98.
		for (int i = 0; i < xored.length; i++) {
			int k;
			switch (i % 5) {
				case 0:
					k = 98;
					break;
				case 1:
					k = 4;
					break;
				case 2:
					k = 98;
					break;
				case 3:
					k = 120;
					break;
				default:
					k = 97;
					break;
			}
			xored[i] = (char)(xored[i] ^ k);
		}
		return (new String(xored)).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
