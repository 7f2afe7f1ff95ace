/*
 * Routes events from a JAIN SIP stack to per-method processors. The constructor builds nine
 * processors that all share the given SipSessionContext and stores them in a map keyed by method
 * name. Request, response, timeout and transaction-termination callbacks each find the method
 * (from the request line, the CSeq header, or the transaction's original request) and pass the
 * event unchanged to the matching processor. Events whose method has no processor, or that come
 * without a transaction, are dropped; IO errors and dialog termination are only logged. The key
 * strings come from a static table built at class load by XOR-unmasking character arrays.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;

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

/**
 * Dispatches {@link SipListener} callbacks to the message-specific processors.
 */
public class SipProcessorDispatcher extends TelviRoObject implements SipListener {

    /**
     * Filled only by the constructor and read by every dispatch method; lookup is an exact,
     * case-sensitive string match, so an unregistered or differently cased method finds null and
     * the event is ignored.
     */
    private Map<String, SipListener> methodProcessors = new HashMap<String, SipListener>();

    /**
     * Masked string constants, unmasked when the class is loaded.
     */
    private static final String[] STRINGS = new String[] { unmask(toKeyedChars("")), unmask(toKeyedChars("")),
            unmask(toKeyedChars("")), unmask(toKeyedChars("")), unmask(toKeyedChars("")), unmask(toKeyedChars("")),
            unmask(toKeyedChars("")), unmask(toKeyedChars("")), unmask(toKeyedChars("")), unmask(toKeyedChars("")),
            unmask(toKeyedChars("")), unmask(toKeyedChars("")), unmask(toKeyedChars("")) };

    /**
     * Holds the same nine keys, in the same order, that the constructor registers; it must stay
     * declared after STRINGS because its initializer reads that array.
     */
    public static String[] SUPPORT_OPERATION = new String[] { STRINGS[10], STRINGS[2], STRINGS[3], STRINGS[8],
            STRINGS[5], STRINGS[6], STRINGS[9], STRINGS[4], STRINGS[7] };

    @SuppressWarnings("boxing")
    public SipProcessorDispatcher(SipSessionContext sipSessionContext) {

        // All nine processors are given the same session context object rather than one each.
        getMethodProcessors().put(STRINGS[10], new SipRegistrationProcessor(sipSessionContext));
        getMethodProcessors().put(STRINGS[2], new SipOptionsProcessor(sipSessionContext));
        getMethodProcessors().put(STRINGS[3], new SipInviteProcessor(sipSessionContext));
        getMethodProcessors().put(STRINGS[8], new SipInfoProcessor(sipSessionContext));
        getMethodProcessors().put(STRINGS[5], new SipCancelProcessor(sipSessionContext));
        getMethodProcessors().put(STRINGS[6], new SipAckProcessor(sipSessionContext));
        getMethodProcessors().put(STRINGS[9], new SipByeProcessor(sipSessionContext));
        getMethodProcessors().put(STRINGS[4], new SipNotifyProcessor(sipSessionContext));
        getMethodProcessors().put(STRINGS[7], new SipReferProcessor(sipSessionContext));

        // The static flag is read at construction, so while it is set each new dispatcher toggles
        // the transport's flag again; two dispatchers built with it set leave the transport flag
        // where it started.
        if (flipTransactions)
            AbstractEngineTransport.flipTransactions = !AbstractEngineTransport.flipTransactions;
    }

    public void processIOException(IOExceptionEvent ex) {
        // The failure is only logged; no processor is told of it.
        logError(LogMessages.SIP_IO_ERROR, ex.getHost(), ex.getPort(), ex.getTransport());
    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        try {

            // A response with no client transaction is logged as a duplicate and dropped before
            // any of its headers are read.
            if (responseEvent.getClientTransaction() == null) {
                logDebug(LogMessages.SIP_DUPLICATE_SIGNAL);
                return;
            }
            Response res = responseEvent.getResponse();

            logDebug(LogMessages.SIP_TRAFFIC, STRINGS[0], res.toString());

            // Responses have no method line, so the method of the request they answer is read from
            // the CSeq header named by STRINGS[1]; if that header is absent, getMethod is called
            // on null and the catch below logs the resulting exception.
            String method = ((CSeqHeader) res.getHeader(STRINGS[1])).getMethod();

            SipListener methodProcessor = getMethodProcessors().get(method);

            if (methodProcessor == null) {
                return;
            }
            methodProcessor.processResponse(responseEvent);

        } catch (Exception ex) {
            // Catching here keeps any processor failure from propagating back to the caller of
            // this listener.
            logError(LogMessages.SIP_EXCEPTION, ex.getMessage());
        }
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        try {

            Transaction tx;

            // With flipTransactions set, a server-side timeout is looked up through the event's
            // client transaction, which can be null and end dispatch at the check below.
            if (timeoutEvent.isServerTransaction()) {
                tx = timeoutEvent.getServerTransaction();
                if (flipTransactions)
                    tx = timeoutEvent.getClientTransaction();
            } else {
                tx = timeoutEvent.getClientTransaction();
            }

            // Unlike the termination handler, a missing transaction here is dropped without
            // logging.
            if (tx == null) {
                return;
            }
            // A timeout carries no message of its own, so the method comes from the transaction's
            // original request.
            Request req = tx.getRequest();

            String method = req.getMethod();

            SipListener methodProcessor = getMethodProcessors().get(method);

            if (methodProcessor == null) {
                return;
            }
            methodProcessor.processTimeout(timeoutEvent);

        } catch (Exception ex) {
            logError(LogMessages.SIP_EXCEPTION, ex.getMessage());
        }
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        try {

            Transaction tx = null;

            if (transactionTerminatedEvent.isServerTransaction()) {
                tx = transactionTerminatedEvent.getServerTransaction();
            } else {
                tx = transactionTerminatedEvent.getClientTransaction();
            }

            // A termination event with no transaction is treated as a repeated signal and not
            // forwarded.
            if (tx == null) {
                logDebug(LogMessages.SIP_DUPLICATE_SIGNAL);
                return;
            }
            Request req = tx.getRequest();

            String method = req.getMethod();

            SipListener methodProcessor = getMethodProcessors().get(method);

            if (methodProcessor == null) {
                return;
            }
            methodProcessor.processTransactionTerminated(transactionTerminatedEvent);

        } catch (Exception ex) {
            logError(LogMessages.SIP_EXCEPTION, ex.getMessage());
        }
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        // Dialog termination is not routed to any processor.
        logDebug(LogMessages.SIP_DIALOG_TERMINTED, dialogTerminatedEvent.getDialog());
    }

    @Override
    public void processRequest(RequestEvent requestEvent) {
        try {
            Request req = requestEvent.getRequest();

            logDebug(LogMessages.SIP_TRAFFIC, STRINGS[0], req.toString());
            // Requests are routed by the method in their request line.
            String method = req.getMethod();

            SipListener methodProcessor = getMethodProcessors().get(method);
            if (methodProcessor == null) {
                return;
            }
            methodProcessor.processRequest(requestEvent);

        } catch (Exception ex) {
            /*
             * Absorb all unhandled exceptions into this class.
             */
            logError(LogMessages.SIP_EXCEPTION, ex.getMessage());
        }
    }

    private Map<String, SipListener> getMethodProcessors() {
        return this.methodProcessors;
    }

    /**
     * When set, a timed-out server transaction is looked up through its client
     * transaction instead.
     */
    public static boolean flipTransactions;

    /**
     * Builds the array that unmask XORs in place; when the string has fewer than two characters,
     * its first character is XORed once beforehand.
     */
    private static char[] toKeyedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x72;
        }
        return chars;
    }

    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five constants by position: index 7 gives 7 % 5 = 2 and uses
            // the third key, the same as index 2.
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical String instance, so equal constants share one object.
        return new String(chars).intern();
    }

}
