/*
 * Acknowledges an incoming SIP request with a 200 OK and then reads its body as text to update the
 * matching call participant's state. The transaction and participant are looked up first, the
 * response is sent, and only then is the body examined through an ordered chain of substring
 * checks. Each check either sets a participant state through the shared session context, adds
 * NOTIFIED to the participant's state buffer, or logs a warning and stops.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.foundation.utility.StringUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;
import javax.sip.message.Response;

class SipNotifyProcessor extends SipProcessorAdaptor
{	
	
	SipNotifyProcessor(SipSessionContext context)
	{
		super(context);
	}

	@Override
	public void processRequest(final RequestEvent event)
	{		
		// A null transaction ends processing before any response is sent.
		final ServerTransaction transaction = extractTransaction(event);
		if(transaction == null)
			return;
		SipParticipantImpl participant = extractParticipant(transaction,strings[3]);			
		
		String mediaType;
		final Request request;
		try
		{
			request = event.getRequest();
			// The OK is sent before the body is inspected, so the request is acknowledged even
			// when its content is later ignored.
			final Response response = getContext().getMessageFactory().createResponse(Response.OK,event.getRequest());
			getContext().attachToTag(response,transaction.getDialog());
	        response.setHeader(getContext().getSipCommUserAgentHeader());			
			transaction.sendResponse(response);
			logDebug(LogMessages.SIP_TRAFFIC,new Object[]{strings[0],response.toString()});

			byte[] rawContent = request.getRawContent();
			if (null == rawContent)
				mediaType = null;
			else
				mediaType = new String(rawContent);
				
		}
		catch(Exception ex)
		{
			// Any failure while building or sending the response or reading the body marks a known
			// participant FAILED, and the body is never examined.
			logError(LogMessages.SIP_SEND_RESPONSE_FAILED,new Object[]{strings[2],strings[3],ex.getMessage()});
			if(participant != null)
				participant.setState(SipParticipantState.FAILED, getContext());
			return;
		}
				
		// With no participant, the request is still acknowledged but its body has no effect.
		if(participant == null)
			return;	
		if (mediaType == null)
		{
			logWarn(LogMessages.SIP_EMPTY_NOTIFY_CONTENT, new Object[] {participant.getCanonicalName()});
			return;
		}
		mediaType = mediaType.trim();
		// Only this prefix test ignores case; the checks below match the trimmed text exactly as
		// received.
		if(!mediaType.toUpperCase().startsWith(SIP_FLAG)){
			logWarn(LogMessages.SIP_UNPROCESS_NOTIFY_CONTENT, new Object[]{participant.getCanonicalName()});
			return;
		}								
		// A DISCONNECTED entry already in the buffer takes priority over every body check that
		// follows.
		if(participant.getClonedStateBuffer().contains(SipParticipantState.DISCONNECTED) ){
			participant.setState(SipParticipantState.DISCONNECTED, getContext());
			return;
		}
		// Order matters: a body containing both SIP_OK and CALLEE_BUSY only buffers NOTIFIED and
		// never reaches the BUSY check.
		if (mediaType.indexOf(SIP_OK) >= 0){
			participant.appendStateToBuffer(SipParticipantState.NOTIFIED);
			return;
		}	
		if (mediaType.indexOf(CALLEE_BUSY) >= 0 || mediaType.indexOf(CALLEE_SERVICE_FAILED) >= 0){
			participant.setState(SipParticipantState.BUSY, getContext());
			return;
		}
		if (mediaType.indexOf(CALLEE_REQUEST_CANCEL) >= 0) {
			participant.setState(SipParticipantState.FAILED, getContext());
			return;
		}
		
		// The second fragment is read as a status code, so for example "486" sets FAILED, while
		// "180" passes the digit test but changes nothing and logs nothing.
		String[] fragments = mediaType.split(strings[1]);
		if (fragments.length > 1 && StringUtility.isDigits(fragments[1]))
		{
			int responseCode = Integer.parseInt(fragments[1]);
			if(responseCode >= 400 && responseCode < 700)
			{
				logError(LogMessages.SIP_ERROR_SIGNAL, new Object[]{responseCode, mediaType});
				participant.setState(SipParticipantState.FAILED, getContext());
			}
		}
		else
			logWarn(LogMessages.SIP_UNPROCESS_NOTIFY_CONTENT, new Object[] {participant.getCanonicalName()});
			
	}
	
	
	// Strings are stored XOR-ed with a five-value key and decoded once at class load
    private static final String strings[];
    private static final String SIP_FLAG;
    private static final String SIP_OK;
    private static final String CALLEE_BUSY;
    private static final String CALLEE_REQUEST_CANCEL;
	private static final String CALLEE_SERVICE_FAILED;
    static
    {
        SIP_OK = decode("");
        CALLEE_REQUEST_CANCEL = decode("");
        CALLEE_SERVICE_FAILED = decode("");
        CALLEE_BUSY = decode("");
        SIP_FLAG = decode("");
        strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    /**
     * Each character is XOR-ed with key[i % 5], so the first and sixth characters share key 41;
     * applying the same key twice restores the input.
     */
    private static String decode(String encoded)
    {
        final int[] key = {41, 79, 22, 7, 71};
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
            chars[i] = (char)(chars[i] ^ key[i % 5]);
        // Interning returns the pooled instance for equal text.
        return new String(chars).intern();
    }
}
