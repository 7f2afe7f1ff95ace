/*
 * Builds WCTP client request strings for plain messages, multiple-choice (MCR) messages and status
 * queries. Every text field is XML-encoded first through the shared WctpClientOperations instance.
 * When no reply-to address is given, the request comes from that library and may then have a
 * fragment spliced in after a control marker when responses are not allowed. When a reply-to
 * address is given, the request is assembled by hand from header, body and end builders that draw
 * fixed fragments from the STRINGS table filled at class load.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.arch.wctp.WctpClientOperations;
import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.utility.StringUtility;

final class WctpClientMessenger extends TelviRoObject {

    /**
     * One operations object per messenger; every library call, including XML encoding, goes
     * through getOperation().
     */
    private final WctpClientOperations operation = new WctpClientOperations();
    /**
     * Marker that addNotAllowResponseHeader searches for in library-built requests.
     */
    private static String CLIENT_CONTROL_HEADER;
    /**
     * Holds 31 fragments, indexed 0 to 30 by the builder methods; the order of indices in each
     * builder fixes the order of the fragments in the output.
     */
    private static final String[] STRINGS;

    static {
        // Encoded string table, decoded once at class load.
        String[] strings = new String[31];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode(toChars(""));
        }
        STRINGS = strings;
        CLIENT_CONTROL_HEADER = decode(toChars(""));
    }

    String createMessage(String senderId, String pin, String message, String sender, String replyTo, boolean allowResponse) {
        // Each field is encoded before either path uses it, so the library call and the hand-built
        // path both receive escaped text; empty or null fields pass through unchanged.
        String encodedMessage = encodeXml(message);
        String encodedPin = encodeXml(pin);
        String encodedSender = encodeXml(sender);
        String encodedReplyTo = encodeXml(replyTo);
        // A reply-to address forces the hand-built path, because the library call here takes no
        // reply-to argument.
        if(StringUtility.isEmptyString(encodedReplyTo)) {
            String request = getOperation().submitMessage(senderId, encodedPin, encodedMessage, encodedSender, allowResponse);
            // Response permission is passed to the library, and the request is then also rewritten
            // for the disallowed case.
            if(!allowResponse)
                request = addNotAllowResponseHeader(request);
            return request;
        } else {
            // On this path response permission is handled inside createHeader, not by
            // addNotAllowResponseHeader.
            String request = (new StringBuilder(String.valueOf(createHeader(encodedPin, senderId, encodedSender, encodedReplyTo, allowResponse)))).append(createPayLoad(encodedMessage)).append(createEnd()).toString();
            return request;
        }
    }

    String createMCRMessage(String senderId, String pin, String message, String sender, String replyTo, String choices[], boolean allowResponse) {
        String encodedMessage = encodeXml(message);
        String encodedPin = encodeXml(pin);
        String encodedSender = encodeXml(sender);
        String encodedReplyTo = encodeXml(replyTo);
        // Choices are encoded in place, so the caller's array is modified.
        if(choices != null) {
            for(int i = 0; i < choices.length; i++)
                choices[i] = encodeXml(choices[i]);

        }
        // On the hand-built path choices must be non-null, since createMCR reads its length.
        if(StringUtility.isEmptyString(encodedReplyTo)) {
            String request = getOperation().submitMCRMessage(senderId, encodedPin, encodedMessage, encodedSender, choices, allowResponse);
            if(!allowResponse)
                request = addNotAllowResponseHeader(request);
            return request;
        } else {
            String request = (new StringBuilder(String.valueOf(createHeader(encodedPin, senderId, encodedSender, encodedReplyTo, allowResponse)))).append(createMCR(encodedMessage, choices)).append(createEnd()).toString();
            return request;
        }
    }

    /**
     * The library takes the recipient before the tracking number, the reverse of this method's
     * parameter order.
     */
    String createQueryMessage(String senderId, String trackingNumber, String recipientId) {
        return getOperation().clientQuery(senderId, recipientId, trackingNumber);
    }

    /**
     * Trims senderId, sender and pin without null checks, so all three must be non-null; replyTo
     * is added only when non-empty.
     */
    private String createHeader(String pin, String senderId, String sender, String replyTo, boolean allowResponse) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(STRINGS[21]);
        stringbuffer.append(STRINGS[16]);
        stringbuffer.append(STRINGS[9]);
        stringbuffer.append(STRINGS[23]);
        stringbuffer.append(STRINGS[6]);
        stringbuffer.append(senderId.trim());
        stringbuffer.append(STRINGS[14]);
        stringbuffer.append(STRINGS[10]);
        stringbuffer.append(sender.trim());
        stringbuffer.append("");
        if(!StringUtility.isEmptyString(replyTo)) {
            stringbuffer.append(STRINGS[22]);
            stringbuffer.append(replyTo.trim());
            stringbuffer.append("");
        }
        stringbuffer.append(STRINGS[15]);
        stringbuffer.append(STRINGS[20]);
        // Response handling depends on shared static state: with allowResponse set, fragment 11 is
        // added, plus fragment 19 when WctpDeviceEngine.flag is true; without it, only fragment 19
        // is added.
        if(allowResponse) {
            stringbuffer.append(STRINGS[11]);
            if(WctpDeviceEngine.flag)
                stringbuffer.append(STRINGS[19]);
        } else {
            stringbuffer.append(STRINGS[19]);
        }
        stringbuffer.append(STRINGS[8]);
        stringbuffer.append(STRINGS[17]);
        stringbuffer.append(STRINGS[13]);
        stringbuffer.append(STRINGS[7]);
        stringbuffer.append(pin.trim());
        stringbuffer.append(STRINGS[12]);
        stringbuffer.append(STRINGS[18]);
        return stringbuffer.toString();
    }

    /**
     * Wraps the already-encoded message between fragments 0 and 3 and fragments 1 and 2; fragments
     * 0 and 2 also open and close the MCR body.
     */
    private String createPayLoad(String message) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(STRINGS[0]);
        stringbuffer.append(STRINGS[3]);
        stringbuffer.append(message);
        stringbuffer.append(STRINGS[1]);
        stringbuffer.append(STRINGS[2]);
        return stringbuffer.toString();
    }

    private String createMCR(String message, String choices[]) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(STRINGS[0]);
        stringbuffer.append(STRINGS[24]);
        stringbuffer.append(STRINGS[28]);
        stringbuffer.append(message);
        stringbuffer.append(STRINGS[29]);
        // Each choice is wrapped in fragments 26 and 25, in array order; an empty array yields the
        // message section alone.
        for(int i = 0; i < choices.length; i++) {
            stringbuffer.append(STRINGS[26]);
            stringbuffer.append(choices[i]);
            stringbuffer.append(STRINGS[25]);
        }

        stringbuffer.append(STRINGS[27]);
        stringbuffer.append(STRINGS[2]);
        return stringbuffer.toString();
    }

    /**
     * Appended last on both hand-built paths.
     */
    private String createEnd() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(STRINGS[4]);
        stringbuffer.append(STRINGS[5]);
        return stringbuffer.toString();
    }

    private WctpClientOperations getOperation() {
        return operation;
    }

    /**
     * Runs convertAmp first and then convertAll on its result; empty input is returned as given.
     */
    private String encodeXml(String text) {
        if(StringUtility.isEmptyString(text))
            return text;
        else
            return getOperation().convertAll(getOperation().convertAmp(text));
    }

    /**
     * A null request, or one where the marker is not found after position 0, is returned
     * unchanged.
     */
    private String addNotAllowResponseHeader(String request) {
        String result = request;
        if(request != null) {
            // The search runs on a lowercased copy, but the slices below are cut from the original
            // request.
            int index = request.toLowerCase().indexOf(CLIENT_CONTROL_HEADER);
            if(index > 0) {
                StringBuffer stringbuffer = new StringBuffer();
                // For example, a marker of length 10 found at index 40 gives request[0,50) +
                // fragment 30 + request[50,end).
                stringbuffer.append(request.substring(0, index + CLIENT_CONTROL_HEADER.length()));
                stringbuffer.append(STRINGS[30]);
                stringbuffer.append(request.substring(index + CLIENT_CONTROL_HEADER.length(), request.length()));
                result = stringbuffer.toString();
            }
        }
        return result;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only arrays shorter than two characters get an extra XOR on their first character;
        // longer input passes through unchanged.
        if(chars.length < 2) {
            chars[0] ^= 0x22;
        }
        return chars;
    }

    // Reverses the position-dependent XOR applied to the string table.
    private static String decode(char[] chars) {
        for(int i = 0; i < chars.length; i++) {
            // The key repeats every five characters: index 7 gives 7 % 5 = 2 and uses 0x11, and
            // index 10 returns to 0x58.
            switch(i % 5) {
            case 0:
                chars[i] ^= 0x58;
                break;

            case 1:
                chars[i] ^= 0x45;
                break;

            case 2:
                chars[i] ^= 0x11;
                break;

            case 3:
                chars[i] ^= 0x2f;
                break;

            default:
                chars[i] ^= 0x22;
                break;
            }
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
