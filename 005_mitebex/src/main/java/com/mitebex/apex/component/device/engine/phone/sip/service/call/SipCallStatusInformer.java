/*
 * Builds and sends the SIP messages that end or reject one participant's call leg: a failure or
 * 486 response on the incoming request's server transaction, a BYE inside the established dialog,
 * or a CANCEL for a request this side sent. Each method reads the dialog, initial transaction and
 * provider held by the given SipParticipantImpl. The shared SipSessionContext supplies the
 * factories and the Contact, Via, Max-Forwards and User-Agent headers. Response-sending methods
 * need a server-side dialog and CANCEL needs a client-side one; otherwise they throw
 * TelviroSipException. The message text is logged with the first entry of the class's string
 * table.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Iterator;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipCallStatusInformer extends TelviRoObject {

    private SipSessionContext context;

    SipCallStatusInformer(SipSessionContext context) {
        this.context = context;
    }

    /**
     * Marks the participant FAILED first, so the state change and its notifications happen even
     * when the method then throws. Replies to the participant's initial request with status
     * failureType; for example, 603 yields a 603 response to that request.
     */
    void sendErrorResponse(SipParticipantImpl sourceParticipant, int failureType)
            throws InvalidArgumentException, SipException,
            TelviroSipException, ParseException {

        // Gets the unique dialog between the two parties of the SIP call
        Dialog dialog = sourceParticipant.getDialog();

        // setState notifies the context's state-change notifier every time, and also notifies the
        // call when the state actually changed.
        sourceParticipant.setState(SipParticipantState.FAILED, this.getContext());

        if (dialog == null) {
            throw new TelviroSipException(
                    logString(LogMessages.SIP_EXTRACT_DIALOG_FAILED));
        }

        Transaction tran = sourceParticipant.getInitialTransaction();
        // The cast below is only reached when the dialog reports the server side. A null
        // transaction or a client-side dialog ends in the exception in the else branch.
        if (tran != null && dialog.isServer()) {
            ServerTransaction initialServerTran = (ServerTransaction) tran;
            Response response = getContext().getMessageFactory().createResponse(
                    failureType, sourceParticipant
                            .getInitialTransaction().getRequest());

            getContext().attachToTag(response, dialog);

            response.addHeader(getContext().getContactHeader());

            initialServerTran.sendResponse(response);
            logDebug(LogMessages.SIP_TRAFFIC, strings[0], response
                    .toString());

        } else {
            throw new TelviroSipException(
                    logString(LogMessages.SIP_EXTRACT_TRANS_FAILED));
        }
    }

    void sendByeRequest(SipParticipantImpl sipParticipant)
            throws TelviroSipException, SipException, ParseException,
            InvalidArgumentException, UnknownHostException {

        // Gets the dialog that is used to identify the SIP call
        Dialog dialog = sipParticipant.getDialog();
        // Creates the BYE request message for the current dialog
        Request byeRequest = dialog.createRequest(strings[1]);
        // The local sequence number is advanced before the CSeq header is built, so the BYE
        // carries the new value, for example 6 when the dialog was at 5.
        dialog.incrementLocalSequenceNumber();
        // Updates the CSeq header field of the request for the new request
        // message
        CSeqHeader cseqHeader = getContext().getHeaderFactory()
                .createCSeqHeader(dialog.getLocalSeqNumber(), strings[1]);
        byeRequest.setHeader(cseqHeader);
        // Creates the SIP Via header fields according to the listening points
        Iterator<?> itViaHeader = getContext().getLocalViaHeaders(
                getContext().getDefaultListeningPoint()).iterator();
        while (itViaHeader.hasNext()) {
            // Sets the via headers
            byeRequest.setHeader((ViaHeader) itViaHeader.next());
        }
        // Sets the max forwards header
        byeRequest.setHeader(getContext().getMaxForwardsHeader());
        // Sets the contact header
        byeRequest.setHeader(getContext().getContactHeader());
        // Sets the user agent header
        UserAgentHeader uah = getContext().getSipCommUserAgentHeader();
        // The User-Agent header is optional here and is left out when the context returns null.
        if (uah != null) {
            byeRequest.setHeader(uah);
        }

        ClientTransaction clientTransaction = sipParticipant.getSipProvider()
                .getNewClientTransaction(byeRequest);

        // Sends the request
        logDebug(LogMessages.SIP_TRAFFIC, strings[0], byeRequest
                .toString());
        // The request is sent through the dialog rather than through
        // clientTransaction.sendRequest(), which ties the BYE to the existing dialog.
        dialog.sendRequest(clientTransaction);
    }

    void sendCancelRequest(SipParticipantImpl sipParticipant)
            throws TelviroSipException, SipException, UnknownHostException,
            ParseException, InvalidArgumentException {
        // CANCEL applies only to a request this side sent, so a server-side dialog is rejected.
        // That check makes the cast to ClientTransaction below hold.
        if (sipParticipant.getDialog().isServer()) {
            throw new TelviroSipException(
                    logString(LogMessages.SIP_STACK_TRAN_FAILED));
        }
        // createCancel builds the CANCEL from the pending request. A new client transaction is
        // then needed to send it.
        ClientTransaction initialClientTran = (ClientTransaction) sipParticipant
                .getInitialTransaction();
        // Creates the CANCEL request message for the current transaction
        Request cancelRequest = initialClientTran.createCancel();
        cancelRequest.addHeader(getContext().getContactHeader());
        ClientTransaction clientTransaction = sipParticipant.getSipProvider()
                .getNewClientTransaction(cancelRequest);

        // Sends the request
        clientTransaction.sendRequest();
        logDebug(LogMessages.SIP_TRAFFIC, strings[0], cancelRequest.toString());
    }

    /**
     * Answers the participant's initial request with 486 Busy Here. The response is built before
     * the side check, so a client-side dialog throws only after that work is done.
     */
    void sendBusyResponse(SipParticipantImpl sipParticipant)
            throws ParseException, InvalidArgumentException, SipException,
            TelviroSipException {
        // Creates the busy response message (with a 486 Busy)
        // Gets the incoming INVITE request
        Request request = sipParticipant.getInitialTransaction()
                .getRequest();
        // Creates the 486 response for the INVITE request
        Response busyResponse = getContext().getMessageFactory().createResponse(
                Response.BUSY_HERE, request);
        busyResponse.setHeader(getContext().getSipCommUserAgentHeader());
        getContext().attachToTag(busyResponse, sipParticipant.getDialog());
        // Adds the contact header
        busyResponse.addHeader(getContext().getContactHeader());

        Transaction tran = sipParticipant.getInitialTransaction();
        // Response sending needs the server side, and this check guards the cast to
        // ServerTransaction.
        if (!sipParticipant.getDialog().isServer()) {
            throw new TelviroSipException(
                    logString(LogMessages.SIP_STACK_TRAN_FAILED));
        }
        ServerTransaction initialServerTran = (ServerTransaction) tran;
        // Sends the busy response message
        initialServerTran.sendResponse(busyResponse);
        logDebug(LogMessages.SIP_TRAFFIC, strings[0], busyResponse.toString());
    }

    private SipSessionContext getContext() {
        return context;
    }

    /**
     * Filled once at class load. Entry 0 is the log argument for each traffic message, and entry 1
     * is the method name passed to createRequest and createCSeqHeader for BYE.
     */
    private static final String[] strings = new String[2];
    // Decodes the obfuscated string constants
    static {
        int[] key = {98, 66, 47, 70, 72};
        int i = (-1);

        loop:
        while (true) {
            i++;

            String s = (i == 0) ? "_|" : "";

            char ac[] = s.toCharArray();

            // Each character is XORed with the key entry at j % 5, so the key repeats every five
            // characters.
            for (int j = 0; (j < ac.length); j++) {
                ac[j] = (char) (ac[j]
                                   ^ key[j % 5]
                );
            }

            String s1 = (new String(ac)).intern();

            // For i == 0, case 0 stores the result and continues. For i == 1, the default branch
            // stores it and leaves the loop, so exactly two entries are filled.
            switch (i) {
            default:
                strings[i] = s1;

                break loop;

            case 0: // '\0'
                strings[i] = s1;

                continue;
            }
        }
    }
}
