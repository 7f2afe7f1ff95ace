/*
 * Polls the mail account of one Notes server element and passes each message found to the
 * inherited processing. processMessages takes the element from the task environment under
 * names[0], configures and connects a NotesQueryTransport, reads the messages into a list, and
 * calls processOneMessage for each one with the element's notification key, response key and
 * response message. The transport is disconnected in a finally block. Messaging and I/O failures
 * are logged through ExceptionLogging and rethrown as TransportUnrecoverableException. stop shuts
 * the transport down when one exists.
 */
package com.mitebex.apex.component.device.engine.notes;

import com.mitebex.apex.component.device.engine.AbstractEmailQueryTask;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.model.engines.settings.NotesEngineSettingElement;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.MessagingException;

import org.aspectj.runtime.reflect.Factory;

/**
 * This class provide the email query feature of the DEVICE engine
 * 
 */
final class NotesQueryTask extends AbstractEmailQueryTask {
	@Override
	public EngineTransport createEngineTransport() {
		return new NotesQueryTransport();
	}

	/**
	 * The query method performs the polling of the inbox of the configured mail account.
	 */
	@SuppressExceptionLogging
	@Override
	public void processMessages() {
		// Use a single variable rather than reading the environment
		// multiple times.
		final NotesEngineSettingElement server = (NotesEngineSettingElement)getEnvironment().get(names[0]);

		// Get a smaller name for the transport object.
		NotesQueryTransport t = (NotesQueryTransport) getEngineTransport();
		t.setEngineSettings(getDeviceEngine().getEngineSettings());
		t.setServerSettings(server);
		// connect is called before the try, so if it throws, the finally block does not run and
		// disconnect is not called.
		t.connect();
		try {
			doQuery(server, t);
		}
		catch (MessagingException me) {
			/**
			 * this exception is logged and thrown out as a
			 * com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException
			 */
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(me, ajc$tjp_0);
			// The original exception becomes the cause of the unchecked exception, so callers
			// still see the underlying failure.
			throw new TransportUnrecoverableException(me);
		}
		catch (IOException ie) {
			/**
			 * this exception is logged and thrown out as a
			 * com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException
			 */
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ie, ajc$tjp_0);
			throw new TransportUnrecoverableException(ie);
		}
		finally{
			// Runs after a normal return, after either wrapped failure, and after any runtime
			// exception from processOneMessage.
			t.disconnect();
		}

	}

	private void doQuery(final NotesEngineSettingElement server, NotesQueryTransport t) throws MessagingException,
	IOException {
		Vector items = new Vector();

		// Read the list of messages.
		t.read(items);

		// An empty list means the read found no messages, so nothing is processed.
		if (items == null || items.isEmpty())
			return;

		for (Iterator it = items.iterator(); it.hasNext();) {
			// Each entry must be an EmailMessageData; any other type throws ClassCastException and
			// ends the loop.
			EmailMessageData ed = (EmailMessageData) it.next();
			processOneMessage(server.getNotificationKey(), server.getResponseKey(),
					server.getResponseMessage(), ed);
		}
	}

	@Override
	protected void stop() {
		NotesQueryTransport t = (NotesQueryTransport) getEngineTransport();
		// The null check lets stop run safely when getEngineTransport returns no transport.
		if (t != null) {
			t.shutdown();
		}
	}

	/**
	 * Holds three strings built in the static block: index 0 is the environment key for the server
	 * element, and indexes 1 and 2 go to the AspectJ Factory, with index 2 also loaded as a class
	 * name.
	 */
	private final static String[] names;
	static {try{
		String[] names0 = new String[3];
		String[] names1 = names0;
		int names2 = 0;
		String names3 = "";
		int names4 = -1;
		// names4 steps through the states -1 (default), 0 and 1, which fill slots 0, 1 and 2 in
		// turn; state 1 also builds ajc$tjp_0 and then leaves the loop.
		while(true){
			String names5 = fromXorChars(toXorChars(names3));
			switch(names4){
			case 0:
				names1[names2] = names5;
				names1 = names0;
				names2 = 2;
				names3 = "";
				names4 = 1;
				continue;
			case 1:
				names1[names2] = names5;
				names = names0;
				Factory factory = new Factory(names[1], Class.forName(names[2]));
				ajc$tjp_0=factory.makeESJP(fromXorChars(toXorChars("")),factory.makeMethodSig("", fromXorChars(toXorChars("")),names[2],"","","",fromXorChars(toXorChars(""))),50);
				break;
			default:
				names1[names2] = names5;
				names1 = names0;
				names2 = 1;
				names3 = "";
				names4 = 0;
				continue;
			}
			break;
		}
	}catch(Throwable X){throw sneakyThrow(X);}};
	private final static org.aspectj.lang.JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable X) throws T
	{ throw (T)X; }
	/**
	 * Only a one-character string is changed, by XOR of its first character with 58; strings of
	 * any other length are returned unchanged.
	 */
	private static char[] toXorChars(java.lang.String string) {char chars0[]=string.toCharArray();char chars[]=chars0;while(chars.length < 2){if(chars.length == 0){return chars0;}
	chars[0] ^= 58;break;}
	return chars0;}
	private static String fromXorChars(char[]chars){
		for(int i=0,max=chars.length;i < max;i++){
			// Each character is XORed with the five-value key, which repeats by position modulo 5,
			// and the result is interned.
			chars[i] ^= (new int[]{19, 117, 115, 66, 58,}[i % 5]);
		}
		return new String(chars).intern();
	}
}
