/*
 * Turns the payload type list of an SDP media line into the encoding names of SipConstants' RTP
 * formats, keeping the order of the offer. It is a static helper with a private constructor.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the static RTP payload types an SDP media line offers (RFC 3551) to the encodings of the
 * JMF formats the SIP engine sends: 0 = G.711 mu-law, 3 = GSM, 8 = G.711 A-law. Other payload
 * types (DTMF events, dynamic types) have no JMF encoding and are left out.
 */
final class SdpJmfMediaConverter {

    private SdpJmfMediaConverter() {
    }

    /**
     * @param sdpFormats the payload type numbers of an SDP "m=" line, in preference order
     * @return the JMF encodings of the supported ones, in the same order
     */
    static List<String> sdpToJmfEncodings(List<String> sdpFormats) {
        List<String> encodings = new ArrayList<String>();
        for (String format : sdpFormats) {
            String encoding = null;
            // A null entry becomes empty and blanks are trimmed, so " 0" still matches 0 and a
            // null entry is skipped.
            String payloadType = format == null ? "" : format.trim();
            if (payloadType.equals("0")) {
                encoding = SipConstants.MULAW_DEFAULT_FORMAT.getEncoding();
            } else if (payloadType.equals("3")) {
                encoding = SipConstants.GSM_DEFAULT_FORMAT.getEncoding();
            } else if (payloadType.equals("8")) {
                encoding = SipConstants.ALAW_DEFAULT_FORMAT.getEncoding();
            }
            // Duplicates are dropped; for example, ["8", "101", "0", "8"] gives the A-law
            // encoding, then the mu-law encoding.
            if (encoding != null && !encodings.contains(encoding)) {
                encodings.add(encoding);
            }
        }
        return encodings;
    }
}
