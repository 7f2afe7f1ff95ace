/*
 * Routes JAIN SIP listener callbacks to one processor per method string, held in a map built once
 * in the constructor, where each processor shares the same SipSessionContext. Requests and
 * timeouts are routed by the request's method and responses by their CSeq method. Terminated
 * transactions are routed by the method of the transaction's request. Methods with no registered
 * processor are dropped silently, and exceptions are logged rather than passed back to the caller.
 * IO errors and dialog termination are only logged here and reach no processor.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;

import java.util.HashMap;
import java.util.Map;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

@SuppressWarnings({"UnusedDeclaration"})
public class SipProcessorDispatcher extends TelviRoObject  implements SipListener {
	// Written only in the constructor and read by every routing callback; a lookup miss means the
	// event is ignored.
	private Map<String, SipListener> methodProcessors;
	// Filled by the static block below. Static initializers run in textual order, so
	// SUPPORT_OPERATION, which reads this array, must stay below that block or it would see null.
	private static final String[] STRINGS;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	// Lists the same nine keys the constructor registers, in the same order.
	public static String[] SUPPORT_OPERATION={ STRINGS[2], STRINGS[1], STRINGS[8], STRINGS[7], STRINGS[6],
			                             STRINGS[0], STRINGS[5], STRINGS[3], STRINGS[4] };
	
	// Each processor receives the same session context, so any state they share lives there.
	public SipProcessorDispatcher( SipSessionContext  sipSessionContext) {
		methodProcessors = new HashMap<String, SipListener>();
		getMethodProcessors().put(STRINGS[2], new SipRegistrationProcessor( sipSessionContext ));
		getMethodProcessors().put(STRINGS[1], new SipOptionsProcessor(sipSessionContext));
		getMethodProcessors().put(STRINGS[8], new SipInviteProcessor(sipSessionContext));
		getMethodProcessors().put(STRINGS[7], new SipInfoProcessor(sipSessionContext));
		getMethodProcessors().put(STRINGS[6], new SipCancelProcessor(sipSessionContext));
		getMethodProcessors().put(STRINGS[0], new SipAckProcessor(sipSessionContext));
		getMethodProcessors().put(STRINGS[5], new SipByeProcessor(sipSessionContext));
		getMethodProcessors().put(STRINGS[3], new SipNotifyProcessor(sipSessionContext));
		getMethodProcessors().put(STRINGS[4], new SipReferProcessor(sipSessionContext));
	}

	// Only logged; no processor is told about the failed host, port or transport.
	public void processIOException(IOExceptionEvent exceptionEvent) {
		logError(LogMessages.SIP_IO_ERROR, exceptionEvent.getHost(), exceptionEvent.getPort(), exceptionEvent.getTransport());
	}

	@Override
	public void processResponse(ResponseEvent responseEvent) {

		try {

			// A response with no client transaction cannot be tied to a request sent here, so it
			// is logged as a duplicate and dropped.
			if ( responseEvent.getClientTransaction() == null  ){
				logDebug(LogMessages.SIP_DUPLICATE_SIGNAL );
				return;
			}

			Response response = responseEvent.getResponse();
			logDebug(LogMessages.SIP_TRAFFIC, STRINGS[10], response.toString());
			// Responses carry no request line, so the CSeq method decides the processor. A missing
			// header makes getMethod throw, which the catch below logs.
			CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader(STRINGS[9]);
			SipListener processor = getMethodProcessors().get(cSeqHeader.getMethod());
			if ( processor == null ) return; // We just ignore messages we don't support

			processor.processResponse(responseEvent);
			
		} catch (Exception e) {
			logError(LogMessages.SIP_EXCEPTION, e.getMessage());
		}

	}

	@Override
	public void processTimeout(TimeoutEvent timeoutEvent) {

		try {
			// A timeout may belong to either side; whichever transaction applies supplies the
			// original request whose method selects the processor.
			Transaction transaction = timeoutEvent.isServerTransaction() ? timeoutEvent.getServerTransaction() : timeoutEvent.getClientTransaction();
			if ( transaction ==  null ) return;
			Request request = transaction.getRequest();

			SipListener processor = getMethodProcessors().get(request.getMethod());
			if ( processor == null ) return;

			processor.processTimeout(timeoutEvent);

		} catch (Exception e) {
			logError(LogMessages.SIP_EXCEPTION, e.getMessage());
		}

	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
		try {

			Transaction transaction = null;
			if ( transactionTerminatedEvent.isServerTransaction() ){
				transaction = transactionTerminatedEvent.getServerTransaction();
			}else{
				transaction = transactionTerminatedEvent.getClientTransaction();
			}
			// As with responses, an event without a transaction is treated as a duplicate signal.
			if ( transaction ==  null ) {
				logDebug(LogMessages.SIP_DUPLICATE_SIGNAL );
				return;
			}
			Request request = transaction.getRequest();

			SipListener processor = getMethodProcessors().get(request.getMethod());
			if ( processor == null ) return;

			processor.processTransactionTerminated(transactionTerminatedEvent);

		} catch (Exception e) {
			logError(LogMessages.SIP_EXCEPTION, e.getMessage());
		}

	}

	// Dialog termination is only logged and is never routed by method.
	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
		logDebug(LogMessages.SIP_DIALOG_TERMINTED, dialogTerminatedEvent.getDialog());
	}

	@Override
	public void processRequest(RequestEvent requestEvent) {
		try{

			Request request = requestEvent.getRequest();
			logDebug(LogMessages.SIP_TRAFFIC, STRINGS[10], request.toString());
			SipListener processor = getMethodProcessors().get(request.getMethod());
			if ( processor == null ) return;

			processor.processRequest(requestEvent);

		} catch (Exception e) {

			logError(LogMessages.SIP_EXCEPTION, e.getMessage());

		}
	}

	private Map<String, SipListener> getMethodProcessors() {
		return methodProcessors;
	}

	// Reverses the XOR encoding of the string table entries
	private static String decode(String encoded) {
		// A single-character string gets an extra XOR with 0x7b before the position key is
		// applied.
		char[] chars = encoded.toCharArray();
		if ( chars.length == 1 ) {
			chars[0] ^= 0x7b;
		}
		for (int i = 0; i < chars.length; i++) {
			// Keys cycle every five characters; for example, index 7 gives 7 % 5 = 2, so the key
			// is 72.
			chars[i] ^= keyAt(i % 5);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	// Callers pass only 0 to 4, so the default case serves position 4.
	private static int keyAt(int position) {
		switch (position) {
			case 0:
				return 65;
			case 1:
				return 78;
			case 2:
				return 72;
			case 3:
				return 117;
			default:
				return 123;
		}
	}
}
