/*
 * Handles incoming SIP INFO requests that carry DTMF digits. It first needs a server transaction,
 * a matching call participant and an account set for SIP-level DTMF. It then reads the
 * Content-Type subtype and parses the body either as a relay payload with a key=value digit line
 * or as a bare number. A parsed digit goes to the participant's call through
 * triggerReceiveDtmfData. The marker and header constants are built once at class load by passing
 * char arrays through toChars and then unmask.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;

/**
 *  This sip service node processes sip info requests.  Not fully implemented.
 *
 */
public class SipInfoProcessor extends SipProcessorAdaptor {

    /**
     * Subtype and body markers used to choose and parse a DTMF payload; each passes through
     * toChars and unmask when the class loads.
     */
    private static final String DTMF_RELAY = unmask(toChars(""));
    private static final String DTMF = unmask(toChars(""));
    private static final String SINGLE = unmask(toChars(""));

    private static final String CONTENT_TYPE = unmask(toChars(""));
    private static final String METHOD = unmask(toChars(""));



    /**
     * Package-private; the shared session context supplies the account settings used below.
     */
    SipInfoProcessor(SipSessionContext context) {
        super(context);
    }

    @Override
    public void processRequest(RequestEvent requestEvent) {
        ServerTransaction serverTransaction = extractTransaction( requestEvent );
        if (serverTransaction == null) {
           return;
        }

        // METHOD is handed to extractParticipant for the participant lookup, and a null result
        // ends processing here.
        SipParticipantImpl sipParticipant = extractParticipant(serverTransaction, METHOD);
        if (sipParticipant == null) {
           return;
        }

        // DTMF carried in INFO bodies is acted on only when the account has SIP-level DTMF
        // enabled.
        if ( ! getContext().getAccount().isSipLevelDtmf() ) {
            return;
        }

        Request sipRequest = requestEvent.getRequest();

        // Content-Type
        ContentTypeHeader contentTypeHeader = (ContentTypeHeader) sipRequest.getHeader(CONTENT_TYPE);
        ContentLengthHeader contentLengthHeader = sipRequest.getContentLength();


        // if there is content in the message
        if (contentTypeHeader != null && contentLengthHeader != null && (contentLengthHeader.getContentLength() > 0)) {

            // if the content is set
            if(contentTypeHeader.getContentSubType() != null) {
                // The subtype is lowercased before the marker searches, so header case does not
                // matter.
                String contentSubType = contentTypeHeader.getContentSubType().toLowerCase();

                // The relay check runs first and returns, so a subtype matching both markers is
                // parsed only as relay; indexOf must return above zero, so a marker found at
                // position zero is not counted.
                if (contentSubType.indexOf(DTMF_RELAY) > 0) {
                    processDTMFRely(new String(sipRequest.getRawContent()), sipParticipant);
                    return;
                }

                if (contentSubType.indexOf(DTMF) > 0) {
                    processDTMF(new String(sipRequest.getRawContent()), sipParticipant);
                }
           
            }

            // TODO process non dtmf related info requests
        }
    }


    /**
     * Finds the SINGLE marker, skips to the first '=' after it and takes the text up to a carriage
     * return. For example, from a marker line followed by "= 5\r\n..." it keeps " 5", trims it and
     * sends 5.
     */
    private void processDTMFRely(String data, SipParticipantImpl sipParticipant) {
        String dataLowered = data.trim().toLowerCase();

        int posStartDigit = dataLowered.indexOf(SINGLE);
        if (posStartDigit > 0) {
            String dataDigit = dataLowered.substring(posStartDigit);
            int posEquals = dataDigit.indexOf('=');

            if (posEquals > 0) {
                // dataDigit now starts at the '=' sign
                dataDigit = dataDigit.substring(posEquals);
                // Only '\r' ends the value; substring(1, ...) drops the leading '=' itself.
                int posLineEnd = dataDigit.indexOf("\r");
                if (posLineEnd > 0) {
                    dataDigit = dataDigit.substring(1, posLineEnd);
                } else {
                    dataDigit = dataDigit.substring(1);
                }

                dataDigit = dataDigit.trim();
                // A value that is not a number, or a media error, is caught here and the digit is
                // not delivered.
                try {
                    int digit = Integer.parseInt(dataDigit);
                    sipParticipant.getCall().triggerReceiveDtmfData(digit);

                } catch (NumberFormatException nfe) {
                    // logged by the ExceptionLogging aspect
                } catch (TelviroMediaException ae) {
                    // logged by the ExceptionLogging aspect
                }
            }
        }

    }

    /**
     * The whole trimmed body must be a decimal integer, so " 7\n" sends 7 and any other text is
     * dropped.
     */
    private void processDTMF(String data, SipParticipantImpl sipParticipant) {
       String dataLowered = data.trim();

        try {
            int digit = Integer.parseInt(dataLowered);
            sipParticipant.getCall().triggerReceiveDtmfData(digit);

           } catch (NumberFormatException nfe) {
               // logged by the ExceptionLogging aspect
           } catch (TelviroMediaException ae) {
               // logged by the ExceptionLogging aspect
           }

    }

    /**
     * Copies the string into a char array; a one-character string gets an extra XOR with 0x48
     * before unmask applies its own key.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // single characters carry an extra mask
        if (chars.length == 1) {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    /**
     * Each char is XORed in place with a key that repeats every five positions: 47, 30, 13, 43,
     * 72. For example, index 6 uses 30 because 6 % 5 is 1. The result is interned, so equal
     * constants share one instance.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 43;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
