/*
 * Runs the port's server routine once on its own thread. If that routine throws IOException, the
 * exception goes to the logging aspect, its message is kept in eMsg, and the config's port number
 * is set to -1.
 */
package Serialio;

import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class SerialServerTask extends Thread {
	private SerialPortLocal sp;
	private int portNum;
	private boolean abortRequest = false;
	public String eMsg;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

	// Join point used when reporting the handled exception to the logging aspect
	static {
		try {
			Factory factory = new Factory("", Class.forName(""));
			ajc$tjp_0 = factory.makeESJP("", factory.makeMethodSig("", "", "", "", "", "", ""), 1821);
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	SerialServerTask(SerialPortLocal sp){
		this.sp=sp;
	}

	@Override
	public void run(){
		// Raises priority one above the inherited value; a thread already at MAX_PRIORITY gets
		// IllegalArgumentException here.
		setPriority(getPriority()+1);
		try{
			sp.SerServerTask();
		}	catch (IOException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			eMsg = e.getMessage();
			sp.getConfig().setPortNum(-1);
		}
	}

	/**
	 * The unchecked cast lets the static block rethrow any Throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
