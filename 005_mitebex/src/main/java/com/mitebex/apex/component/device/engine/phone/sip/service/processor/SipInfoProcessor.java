/*
 * Handles incoming SIP INFO requests that carry DTMF digits and passes each parsed digit to the
 * participant's call. processRequest finds the server transaction and the participant, checks that
 * the account allows SIP-level DTMF, then picks a body parser from the content subtype.
 * processDTMFRely takes a number after an equals sign that follows a marker in the body, while
 * processDTMF reads the whole body as one number. A static initializer builds the text constants
 * and the AspectJ join points once, and parse or media failures are handed to the ExceptionLogging
 * aspect with those join points.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.foundation.log.ExceptionLogging;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SipInfoProcessor extends SipProcessorAdaptor {
	
	private static final String DTMF_RELAY;
    private static final String DTMF;
    private static final String SINGLE;
    private static final JoinPoint.EnclosingStaticPart dtmfRelyJoinPoint;
    private static final JoinPoint.EnclosingStaticPart dtmfJoinPoint;
    private static final String[] strings;

    static {
        // Every constant is built by passing an encoded literal through xorChars and then
        // decodeString; strings[0] through strings[3] are later used as a participant lookup
        // argument, a header name and the AspectJ source and class names.
        try {
            DTMF_RELAY = decodeString(xorChars(""));
            SINGLE = decodeString(xorChars(""));
            DTMF = decodeString(xorChars(""));
            final String[] array = new String[4];
            array[0] = decodeString(xorChars(""));
            array[1] = decodeString(xorChars(""));
            array[2] = decodeString(xorChars(""));
            array[3] = decodeString(xorChars(""));
            strings = array;
            // The Factory takes a source name and a class loaded by name, and both join points
            // below are created from it.
            final Factory factory = new Factory(SipInfoProcessor.strings[3], Class.forName(SipInfoProcessor.strings[2]));
            dtmfRelyJoinPoint = factory.makeESJP(decodeString(xorChars("")),
                    factory.makeMethodSig("", decodeString(xorChars("")), SipInfoProcessor.strings[2],
                            decodeString(xorChars("")), decodeString(xorChars("")), "", decodeString(xorChars(""))),
                    91);
            dtmfJoinPoint = factory.makeESJP(decodeString(xorChars("")),
                    factory.makeMethodSig("", decodeString(xorChars("")), SipInfoProcessor.strings[2],
                            decodeString(xorChars("")), decodeString(xorChars("")), "", decodeString(xorChars(""))),
                    129);
        } catch (final Throwable thrown) {
            // Because rethrow never returns normally, a checked exception such as
            // ClassNotFoundException leaves the static initializer unchanged, and the throw
            // statement only satisfies the compiler.
            throw rethrow(thrown);
        }
    }
	
	SipInfoProcessor(final SipSessionContext context) {
        super(context);
    }
    
    @Override
    public void processRequest(final RequestEvent requestEvent) {
        // A missing transaction or participant ends handling here without looking at the body.
        final ServerTransaction serverTransaction = this.extractTransaction(requestEvent);
        if (serverTransaction == null) {
            return;
        }
        final SipParticipantImpl participant = this.extractParticipant(serverTransaction, SipInfoProcessor.strings[0]);
        if (participant == null) {
            return;
        }
        // When the account does not use SIP-level DTMF, the INFO body is ignored even if it holds
        // digits.
        if (!this.getContext().getAccount().isSipLevelDtmf()) {
            return;
        }
        final Request request = requestEvent.getRequest();
        final ContentTypeHeader contentTypeHeader = (ContentTypeHeader)request.getHeader(SipInfoProcessor.strings[1]);
        final ContentLengthHeader contentLengthHeader = request.getContentLength();
        // All four checks must pass, so a request with no body, a zero Content-Length or no
        // subtype is skipped.
        if (contentTypeHeader != null && contentLengthHeader != null && contentLengthHeader.getContentLength() > 0 && contentTypeHeader.getContentSubType() != null) {
            final String s = contentTypeHeader.getContentSubType().toLowerCase();
            // The check is greater than zero, not at least zero, so a subtype that starts with the
            // marker does not match.
            if (s.indexOf(SipInfoProcessor.DTMF_RELAY) > 0) {
                this.processDTMFRely(new String(request.getRawContent()), participant);
                // When the dispatcher flag is false, a relay body ends processing; when it is
                // true, the plain DTMF check below also runs on the same body.
                if (!SipProcessorDispatcher.z) {
                    return;
                }
            }
            if (s.indexOf(SipInfoProcessor.DTMF) > 0) {
                this.processDTMF(new String(request.getRawContent()), participant);
            }
        }
    }
    
    /**
     * The body is trimmed and lowercased before any search, so only a match on the lowercase
     * marker is found.
     */
    private void processDTMFRely(final String originalString, final SipParticipantImpl sipParticipantImpl) {
        final String lowerCase = originalString.trim().toLowerCase();
        final int signalIndex = lowerCase.indexOf(SipInfoProcessor.SINGLE);
        if (signalIndex > 0) {
            final String substring = lowerCase.substring(signalIndex);
            // 61 is the code of '='. The equals sign must come after the start of the marker
            // substring.
            final int equalsIndex = substring.indexOf(61);
            if (equalsIndex > 0) {
                String value = substring;
                // The value runs to the first carriage return or, if there is none, to the end.
                // For example, with '=' at index 6 and '\r' at index 9, substring(7, 9) keeps two
                // characters, which are then trimmed.
                final int lineEnd = value.indexOf("\r");
                if (lineEnd > 0) {
                    value = value.substring(equalsIndex + 1, lineEnd);
                    if (SipProcessorDispatcher.z) {
                        value = value.substring(equalsIndex + 1);
                    }
                }
                else {
                    value = value.substring(equalsIndex + 1);
                }
                value = value.trim();
                try {
                    // Text that is not a plain integer, such as a letter or '*', raises
                    // NumberFormatException and sends no digit.
                    final int intValue = Integer.parseInt(value);
                    sipParticipantImpl.getCall().triggerReceiveDtmfData(intValue);
                }
                catch (NumberFormatException ex) {
					ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, dtmfRelyJoinPoint);

                }
                catch (TelviroMediaException ex2) {
					ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex2, dtmfRelyJoinPoint);
                }
            }
        }

    }
    
    /**
     * The whole trimmed body must be one integer. A body of " 5\r\n" becomes "5" and sends digit
     * 5.
     */
    private void processDTMF(final String s, final SipParticipantImpl sipParticipantImpl) {
        final String trim = s.trim();
        try {
            final int intValue = Integer.parseInt(trim);
            sipParticipantImpl.getCall().triggerReceiveDtmfData(intValue);
        }
        catch (NumberFormatException ex) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, dtmfJoinPoint);

        }
        catch (TelviroMediaException ex2) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex2, dtmfJoinPoint);

        }
    }

    // First decoding step: a single-character string has its character XORed with 0x5a.
    private static char[] xorChars(final String s) {
        final char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            // Arrays of two or more characters are returned without change.
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x5a;
        return chars;
    }

    // Second decoding step: XORs every character with a five-value rotating key.
    private static String decodeString(final char[] chars) {
        int i = 0;
        do {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // The result is interned, so every constant with the same text shares one String instance.
        return new String(chars).intern();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
