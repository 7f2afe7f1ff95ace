/*
 * Builds and sends SIP messages that tell a call participant's remote side how the call stands: an
 * error response, a BYE, a CANCEL or a Busy Here response. Each method reads the participant's
 * dialog, initial transaction and SIP provider, so these must already be set on the participant.
 * The session context supplied at construction provides the message and header factories and the
 * shared Contact, Via, Max-Forwards and User-Agent headers. Each sent message is logged at debug
 * level under the SIP traffic key.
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
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * This class provides several methods to send messages to
 * inform remote client about the state of a call.
 */
public class SipCallStatusInformer extends TelviRoObject
{
    // XOR-encoded string constants, decoded once when the class is loaded
    private static final String[]  STRINGS            = { decode(""), decode("") };

    /**
     * Set once by the package-private constructor; every send method reaches the factories and
     * common headers through it, so a null context fails on the first send.
     */
    private SipSessionContext      context            = null;
    
    SipCallStatusInformer(SipSessionContext context) 
    {
        this.context = context;
   }
    
   /**
    * Marks the participant as failed and sends a response with the given
    * error code over its initial server transaction.
    * @param destination the destination to sent the error back to
    * @param errorCode the error code
    * @throws ParseException, InvalidArgumentException, SipException
    */
    void sendErrorResponse(SipParticipantImpl destination, int errorCode) throws TelviroSipException, ParseException, InvalidArgumentException, SipException 
    {        
        Response errorResponse  = null;
        
        Dialog   dialog = destination.getDialog();
        // The participant is marked FAILED before the dialog and transaction are checked, so it
        // stays FAILED and its state listeners are notified even when one of the exceptions below
        // is thrown.
        destination.setState(SipParticipantState.FAILED, getContext());
        if(dialog != null) 
        {
            Transaction   transaction = destination.getInitialTransaction();
            // Only a server-side dialog can answer the initial request; the cast on the next line
            // relies on the initial transaction of such a dialog being a ServerTransaction.
            if( transaction != null && dialog.isServer() ) 
            {
                ServerTransaction serverTransaction = (ServerTransaction) transaction;
                errorResponse = getContext().getMessageFactory().createResponse(errorCode, destination.getInitialTransaction().getRequest());
                getContext().attachToTag(errorResponse, dialog);
                errorResponse.addHeader(getContext().getContactHeader());        
                serverTransaction.sendResponse(errorResponse);
                logDebug(LogMessages.SIP_TRAFFIC,new Object[]{STRINGS[0], errorResponse.toString()});
            }else
            {
                throw new TelviroSipException(logString(LogMessages.SIP_EXTRACT_TRANS_FAILED));
            }
        }else
        {
            // Reached when the participant has no dialog; nothing is sent.
            throw new TelviroSipException(logString(LogMessages.SIP_EXTRACT_DIALOG_FAILED));
        }
    }

    
   /**
    * Sends the BYE request
    * @param destination the participant whose call is finished
    * @throws ParseException, InvalidArgumentException, SipException, UnknownHostException
    */
    void sendByeRequest(SipParticipantImpl destination) throws TelviroSipException, SipException, ParseException, InvalidArgumentException, UnknownHostException
    {     
        Request   byeRequest = null;
        // The BYE is created inside the participant's dialog, which must be non-null. Its CSeq is
        // then replaced using the dialog's incremented local sequence number: a local number of 3
        // becomes 4, and the new CSeq carries 4 with the same method string used to create the
        // request.
        byeRequest = destination.getDialog().createRequest(STRINGS[1]);
        destination.getDialog().incrementLocalSequenceNumber();
        byeRequest.setHeader(getContext().getHeaderFactory().createCSeqHeader(destination.getDialog().getLocalSeqNumber(),STRINGS[1]));
        
        // Because setHeader replaces an existing header of the same name, the request ends up with
        // the last Via header the iterator yields; an empty list leaves the Via header created by
        // the dialog.
        Iterator<ViaHeader> it = getContext().getLocalViaHeaders(getContext().getDefaultListeningPoint()).iterator();
        boolean done = false;
        while(!done)
        {    
            if(it.hasNext())
            {    
                byeRequest.setHeader(it.next());        
            }else
                done = true;
        }
        
        byeRequest.setHeader(getContext().getMaxForwardsHeader());
        byeRequest.setHeader(getContext().getContactHeader());
        UserAgentHeader userAgentHeader = getContext().getSipCommUserAgentHeader();
        
        // The User-Agent header is optional here; a null header is skipped.
        if(userAgentHeader!=null)
            byeRequest.setHeader(userAgentHeader);
        
        // The request is logged before the dialog sends it, so it appears in the log even if
        // sending then fails.
        ClientTransaction  clientTransaction = destination.getSipProvider().getNewClientTransaction(byeRequest);
        logDebug(LogMessages.SIP_TRAFFIC,new Object[]{STRINGS[0], byeRequest.toString()});
        destination.getDialog().sendRequest(clientTransaction);
    }
    

    /**
     * Sends the CANCEL request
     * @param destination the participant whose call is cancelled
     * @throws ParseException, InvalidArgumentException, SipException, UnknownHostException
     */
      void sendCancelRequest(SipParticipantImpl destination) throws TelviroSipException, SipException, UnknownHostException, ParseException, InvalidArgumentException
     {     
         Request   cancel;
         
         // A CANCEL can only be built from the client transaction that sent the initial request,
         // so a server-side dialog is rejected.
         if(destination.getDialog().isServer())
        {    
             throw new TelviroSipException(logString(LogMessages.SIP_STACK_TRAN_FAILED));
        }
        else
        {
            // send cancel request
            cancel = ((ClientTransaction)destination.getInitialTransaction()).createCancel();
            cancel.addHeader(getContext().getContactHeader());        
            
            ClientTransaction transaction = destination.getSipProvider().getNewClientTransaction(cancel);
            // The CANCEL goes out through its own new client transaction rather than through the
            // dialog.
            transaction.sendRequest();
            logDebug(LogMessages.SIP_TRAFFIC,new Object[]{STRINGS[0], cancel.toString()});
        }
     }
    
    /**
     * Sends a Busy Here response to the initial request
     * @param destination SIP Participant sending this response
     * @throws ParseException, InvalidArgumentException, SipException
     */
     void sendBusyResponse(SipParticipantImpl destination) throws TelviroSipException, ParseException, SipException, InvalidArgumentException
    {
        // The 486 Busy Here response is built from the initial request of the participant's first
        // transaction.
        Request  inviteRequest = destination.getInitialTransaction().getRequest();
        Response response = getContext().getMessageFactory().createResponse(Response.BUSY_HERE, inviteRequest);
        response.setHeader(getContext().getSipCommUserAgentHeader());
        getContext().attachToTag(response, destination.getDialog() );
        response.addHeader(getContext().getContactHeader());

        // The response is built completely before the side is checked; on a client-side dialog
        // nothing is sent and nothing is logged.
        if(destination.getDialog().isServer()) 
        {
            ((ServerTransaction)destination.getInitialTransaction()).sendResponse( response );           
        }else
        {
            throw new TelviroSipException(logString(LogMessages.SIP_STACK_TRAN_FAILED));
        }
        // Logging happens only after a successful send.
        logDebug(LogMessages.SIP_TRAFFIC,new Object[]{STRINGS[0], response.toString()});
    }
    
    private SipSessionContext getContext() 
    {
        return context;     
    }

    /**
     * Reverses the XOR encoding of a string constant.
     * @param encoded the encoded text
     * @return the decoded text
     */
    private static String decode(String encoded)
    {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so index
        // 7 uses the key for case 2. An empty input yields an empty string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical String instance for the decoded text.
        return new String(chars).intern();
    }

}
