/*
 * Handles tasks a ThreadPoolExecutor refuses: it unwraps the RunnableWrapperImpl, shuts down a
 * rejected CommunicatorClient and then throws RejectedExecutionException so the submitter sees the
 * refusal. Exceptions from shutdown go to the ExceptionLogging aspect, with a static join point,
 * and to the pool's debug log. A static initializer builds the string table and join point once,
 * before any rejection is handled.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.thread.RunnableWrapperImpl;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class CommunicatorClientThreadPoolImpl$CommunicationClientRejectedExecutionHandler implements RejectedExecutionHandler {
	/**
	 * Three entries filled by the static block: index 0 is the rejection message, 1 is the class
	 * name given to Class.forName and 2 is the first Factory argument.
	 */
	private static final String[] strings;

	/**
	 * Join point handed to ExceptionLogging with each exception thrown by a client's shutdown.
	 */
	private static final JoinPoint.EnclosingStaticPart joinPoint;
	
	final CommunicatorClientThreadPoolImpl pool;
	
	private CommunicatorClientThreadPoolImpl$CommunicationClientRejectedExecutionHandler(
			CommunicatorClientThreadPoolImpl pool) {
		this.pool = pool;
	}
	
	@Override
	public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
		// Every task reaching this handler must be a RunnableWrapperImpl, or this cast throws
		// ClassCastException.
		task = ((RunnableWrapperImpl) task).getTask();

		if (task instanceof CommunicatorClient) {
			// shut down the rejected client
			if (CommunicatorClientThreadPoolImpl._access$0(pool)) {
				pool.logDebug(LogMessages.APJC_COMMUNICATION_REJECTED,
						new Object[] { pool.getPoolSize() });
			}

			// Exceptions from shutdown are caught, so the rejection below is still thrown.
			try {
				((CommunicatorClient) task).shutdown();
			} catch (Exception e) {
				// The aspect sees the exception before the pool's own debug message.
				ExceptionLogging.aspectOf()
						.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
				if (CommunicatorClientThreadPoolImpl._access$0(pool)) {
					pool.logDebug(LogMessages.EXCEPTION_RAISED,
							new Object[] { e.getMessage() });
				}
			}

			// The client has been closed, but the caller still learns that its task never ran.
			throw new RejectedExecutionException();
		} else {
			// Any task that is not a client is refused without a shutdown, using the first table
			// entry as the message.
			throw new RejectedExecutionException(strings[0]);
		}
	}

	// decode the masked string table and build the join point for the exception handler
	static {
		try {
			String[] values = new String[3];
			String[] target = values;
			byte index = (byte) 0;
			String source = "";
			// The states run -1, 0, 1 and fill indexes 0, 1 and 2 in turn; state 1 publishes the
			// array and builds the join point.
			byte state = (byte) -1;
	
			while (true) {
				String string = fromMaskedChars(toMaskedChars(source));
				switch (state) {
				case 0:
					target[index] = string;
					target = values;
					index = (byte) 2;
					source = "";
					state = (byte) 1;
					continue;
				case 1:
					target[index] = string;
					strings = values;
					Factory factory = new Factory(strings[2],
							Class.forName(strings[1]));

					joinPoint = factory.makeESJP(fromMaskedChars(toMaskedChars("")), factory
							.makeMethodSig(
									"",
									fromMaskedChars(toMaskedChars("")),
									strings[1], fromMaskedChars(toMaskedChars("")),
									fromMaskedChars(toMaskedChars("")), "",
									fromMaskedChars(toMaskedChars(""))), 73);
					break;
				default:
					target[index] = string;
					target = values;
					index = (byte) 1;
					source = "";
					state = (byte) 0;
					continue;
				}

				break;
			}
		} catch (Throwable e) {
			// Any failure, including the class lookup, is rethrown unchanged and fails class
			// initialization.
			throw unsignedValue(e);
		}
	}

	/**
	 * Lets the enclosing pool create the handler; the second argument is ignored.
	 */
	CommunicatorClientThreadPoolImpl$CommunicationClientRejectedExecutionHandler(
			CommunicatorClientThreadPoolImpl communicatorclientthreadpoolimpl,
			CommunicatorClientThreadPoolImpl$CommunicationClientRejectedExecutionHandler communicatorclientthreadpoolimpl$communicationclientrejectedexecutionhandler) {
		this(communicatorclientthreadpoolimpl);
	}

	// single-character strings get their only character masked
	private static char[] toMaskedChars(String string) {
		char[] chars = string.toCharArray();
		int length = chars.length;
		if (length >= 2)
			return chars;
		if (length == 0)
			return chars;
		chars[0] = ((char) (chars[0] ^ 0x55));
		return chars;
	}

	private static String fromMaskedChars(char[] chars) {
		int length = chars.length;
		int index = 0;
		do {
			int value = chars[index];
			byte key;
			// The key cycles every five positions: index 0 and 5 use 122, and index 7 uses 105.
			switch (index % 5) {
			case 0:
				key = (byte) 122;
				break;
			case 1:
				key = (byte) 99;
				break;
			case 2:
				key = (byte) 105;
				break;
			case 3:
				key = (byte) 79;
				break;
			default:
				key = (byte) 85;
			}

			chars[index] = ((char) (value ^ key));
			index++;
		} while (index < length);

		// Interning returns the shared canonical instance of the string.
		return new String(chars).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException unsignedValue(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
