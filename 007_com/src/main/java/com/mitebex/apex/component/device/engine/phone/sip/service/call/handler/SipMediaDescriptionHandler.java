/*
 * Builds the SDP audio media description a SIP call answers with, both for an active call and for
 * hold. createMediaDescriptions first checks any offered audio formats against the supported
 * payload list and throws when none overlap. It then picks the payload and rtpmap for the
 * account's codec and adds the DTMF rtpmap, fmtp and RTP_SEND attributes.
 * createMediaDescriptionsForHolding makes the same codec choice without the offer check and uses
 * RTP_SEND_ONLY instead. Both rely on getRealDtmfPayload to put the configured DTMF payload into
 * the last slot of the per-instance supported list, and on names set once by the static
 * initializer.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipAccount;
import com.mitebex.foundation.utility.StringUtility;

import gov.nist.javax.sdp.fields.AttributeField;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;

public class SipMediaDescriptionHandler extends TelviRoObject {

    /**
     * These attribute names, rtpmap values and the media type are final and are assigned only in
     * the static initializer at the end of the class.
     */
    private final static String MEDIA_TYPE;
    private final static String RTP_MAP;
    private final static String RTP_FMTP;
    private final static String RTP_MULAW;
    private final static String RTP_ALAW;
    private final static String RTP_GSM;
    private final static String RTP_DTMF;
    private final static String RTP_DTMF_RAN;
    private final static String RTP_SEND;
    private final static String RTP_SEND_ONLY;

    /**
     * The constructor overwrites this 101; getRealDtmfPayload compares against 101 to decide
     * whether the supported list needs rewriting.
     */
    private int dtmfPayloadType = 101;
    /**
     * These are the payload numbers accepted from an offer: 0, 8 and 3 for the codecs chosen
     * below, plus a last slot for DTMF that getRealDtmfPayload rewrites in place.
     */
    private String[] SUPPORTED_AUDIO_ENCODINGS = { Integer.toString(0),
            Integer.toString(8),
            Integer.toString(3), Integer.toString(101) };

    private SdpFactory sdpFactory;

    /**
     * The payload type given here applies to every description this instance builds, and both
     * build methods dereference the factory.
     */
    public SipMediaDescriptionHandler(SdpFactory sdpFactory, int dtmf_payload_type) {
        this.sdpFactory = sdpFactory;
        this.dtmfPayloadType = dtmf_payload_type;
    }

    /*
     * Builds the audio media description answered to the remote side: the
     * user selected codec plus the DTMF payload type. The offered media
     * descriptions, if any, must share at least one supported encoding.
     */
    public Vector<MediaDescription> createMediaDescriptions(SipAccount sipAccount,
            Vector<MediaDescription> mediaDescriptions, InetSocketAddress localpackageAddress)
            throws SdpException, TelviroMediaException {

        // Brings the DTMF slot of the supported list in line with the configured payload before
        // any offer is compared against it.
        getRealDtmfPayload(SUPPORTED_AUDIO_ENCODINGS);

        // get formats that are accepted from the server.
        if (mediaDescriptions != null && mediaDescriptions.size() > 0) {
            List<String> mediaFormats = new Vector<String>();

            // When several descriptions have the audio media type, each one overwrites
            // mediaFormats, so only the last is checked; if none match, the list stays empty and
            // the intersection below throws.
            for (MediaDescription mediaDescription : mediaDescriptions) {
                Media media = mediaDescription.getMedia();
                if (media.getMediaType().equalsIgnoreCase(MEDIA_TYPE)) {
                    mediaFormats = media.getMediaFormats(true);
                }
            }
            // Throws TelviroMediaException when the offer shares no payload with the supported
            // list, which stops the answer from being built.
            List<String> mediaFormatsOffered = intersectMediaEncodings(mediaFormats);
            mediaFormatsOffered.toArray(new String[mediaFormatsOffered.size()]);

        }

        // Always has two entries: slot 0 holds the codec payload and slot 1 the DTMF payload, e.g.
        // {"0", "96"} for the default codec with DTMF payload 96.
        String[] mediaFormatsAnswered = new String[2];
        Vector<MediaDescription> screator = new Vector<MediaDescription>();

        Vector<AttributeField> encodings = new Vector<AttributeField>();
        String user_selected_codec = sipAccount.getUserSelectedCodec();
        // no codec chosen yet, fall back to the default
        if (StringUtility.isEmptyString(user_selected_codec)) {
            AttributeField audioAttributes = new AttributeField();
            audioAttributes.setName(RTP_MAP);
            audioAttributes.setValue(RTP_MULAW);
            encodings.add(audioAttributes);
            sipAccount.setUserSelectedCodec(SIP_STRINGS[2]);
            mediaFormatsAnswered[0] = Integer.toString(0);
        }
        // user selected codec, so we use it
        else if (user_selected_codec.equalsIgnoreCase(SIP_STRINGS[3])) {
            AttributeField audioAttributes = new AttributeField();
            audioAttributes.setName(RTP_MAP);
            audioAttributes.setValue(RTP_ALAW);
            encodings.add(audioAttributes);
            mediaFormatsAnswered[0] = Integer.toString(8);
        }
        else if (user_selected_codec.equalsIgnoreCase(SIP_STRINGS[0])) {
            AttributeField audioAttributes = new AttributeField();
            audioAttributes.setName(RTP_MAP);
            audioAttributes.setValue(RTP_GSM);
            encodings.add(audioAttributes);
            mediaFormatsAnswered[0] = Integer.toString(3);
        }
        else if (user_selected_codec.equalsIgnoreCase(SIP_STRINGS[4])) {
            AttributeField audioAttributes = new AttributeField();
            audioAttributes.setName(RTP_MAP);
            audioAttributes.setValue(RTP_MULAW);
            encodings.add(audioAttributes);
            mediaFormatsAnswered[0] = Integer.toString(0);
        }
        else {
            AttributeField audioAttributes = new AttributeField();
            audioAttributes.setName(RTP_MAP);
            audioAttributes.setValue(RTP_MULAW);
            encodings.add(audioAttributes);
            sipAccount.setUserSelectedCodec(SIP_STRINGS[2]);
            mediaFormatsAnswered[0] = Integer.toString(0);
        }
        
        // Add DTMF capabilities
        AttributeField attr = new AttributeField();
        attr.setName(RTP_MAP);
        // The value is the payload number followed by RTP_DTMF, so it names the same number as
        // slot 1 of the format list; the fmtp below uses the same prefix.
        attr.setValue(getDtmfPayloadType() + RTP_DTMF);
        encodings.add(attr);
        AttributeField sAttrFmtp = new AttributeField();
        sAttrFmtp.setName(RTP_FMTP);
        sAttrFmtp.setValue(getDtmfPayloadType() + RTP_DTMF_RAN);
        encodings.add(sAttrFmtp);
        AttributeField sAttrSend = new AttributeField();
        sAttrSend.setName(RTP_SEND);
        sAttrSend.setValue("");
        encodings.add(sAttrSend);
        // answer with the configured dtmf payload type
        mediaFormatsAnswered[1] = Integer.toString(getDtmfPayloadType());

        // return possible encodings back with the server that initiated the
        // request.
        MediaDescription sdpMedia = getSdpFactory().createMediaDescription(MEDIA_TYPE,
                localpackageAddress.getPort(), 1, SIP_STRINGS[1], mediaFormatsAnswered);

        // The media line built above uses the local socket's port, one port, the SIP_STRINGS[1]
        // transport and both payload numbers; the codec and DTMF attributes attach in the order
        // they were added.
        sdpMedia.setAttributes(encodings);
        screator.add(sdpMedia);

        return screator;
    }

    /*
     * Builds the audio media description used while holding a call; the
     * DTMF attributes are sent with the send-only attribute.
     */
    public Vector<MediaDescription> createMediaDescriptionsForHolding(SipAccount sipAccount,
            InetSocketAddress localpackageAddress) throws SdpException, TelviroMediaException {

        getRealDtmfPayload(SUPPORTED_AUDIO_ENCODINGS);

        String[] mediaFormatsAnswered = new String[2];

        String user_selected_codec = sipAccount.getUserSelectedCodec();
        // user has not yet chosen a codec yet, so we use the default
        if (StringUtility.isEmptyString(user_selected_codec)) {
            mediaFormatsAnswered[0] = Integer.toString(0);
        }
        // user selected codec, so we use it
        else if (user_selected_codec.equalsIgnoreCase(SIP_STRINGS[3])) {
            mediaFormatsAnswered[0] = Integer.toString(8);
        }
        else if (user_selected_codec.equalsIgnoreCase(SIP_STRINGS[0])) {
            mediaFormatsAnswered[0] = Integer.toString(3);
        }
        else if (user_selected_codec.equalsIgnoreCase(SIP_STRINGS[4])) {
            mediaFormatsAnswered[0] = Integer.toString(0);
        }
        else {
            mediaFormatsAnswered[0] = Integer.toString(0);
        }

        Vector<MediaDescription> extensionDescriptors = new Vector<MediaDescription>();

        Vector<AttributeField> extensions = new Vector<AttributeField>();

        AttributeField sAttr = new AttributeField();
        sAttr.setName(RTP_MAP);
        sAttr.setValue(getDtmfPayloadType() + RTP_DTMF);
        extensions.add(sAttr);

        AttributeField sAttrFmtp = new AttributeField();
        sAttrFmtp.setName(RTP_FMTP);
        sAttrFmtp.setValue(getDtmfPayloadType() + RTP_DTMF_RAN);
        extensions.add(sAttrFmtp);

        // RTP_SEND_ONLY takes the place of RTP_SEND from the active-call answer; the DTMF rtpmap
        // and fmtp are otherwise identical.
        AttributeField sAttrSendOnly = new AttributeField();
        sAttrSendOnly.setName(RTP_SEND_ONLY);
        sAttrSendOnly.setValue("");
        extensions.add(sAttrSendOnly);
        mediaFormatsAnswered[1] = Integer.toString(getDtmfPayloadType());

        // return the MediaDescription we negotiated with
        MediaDescription sdpMedia = getSdpFactory().createMediaDescription(MEDIA_TYPE,
                localpackageAddress.getPort(), 1, SIP_STRINGS[1], mediaFormatsAnswered);

        sdpMedia.setAttributes(extensions);
        extensionDescriptors.add(sdpMedia);

        return extensionDescriptors;
    }

    /**
     * Keeps each offered format found in the supported list, in offer order and with duplicates
     * kept; an offer of {"0","18","101"} with the default DTMF payload yields {"0","101"}. A null,
     * empty or non-overlapping offer throws TelviroMediaException.
     */
    private List<String> intersectMediaEncodings(List<String> mediaFormats)
            throws TelviroMediaException {

        String[] mediaEncodings = SUPPORTED_AUDIO_ENCODINGS;
        getRealDtmfPayload(mediaEncodings); // use the configured dtmf payload type

        // Arrays.asList gives a fixed-size view over the instance array, so it sees the DTMF slot
        // that was just rewritten.
        List<String> encodings = Arrays.asList(mediaEncodings);
        List<String> acceptableEncodings = new ArrayList<String>();

        if (mediaFormats != null && mediaFormats.size() > 0) {
            for (String encoding : mediaFormats) {
                if (encodings.contains(encoding)) {
                    acceptableEncodings.add(encoding);
                }
            }
        }
        if (acceptableEncodings.size() == 0) {
            throw new TelviroMediaException(logString(LogMessages.SDP_MEDIA_MISMATCH));
        }
        return acceptableEncodings;

    }

    /**
     * Overwrites the array's last element with the configured DTMF payload unless that payload is
     * 101; with payload 96 the list becomes {"0","8","3","96"}. The payload is fixed per instance,
     * so repeated calls write the same value.
     */
    private void getRealDtmfPayload(String[] mediaEncodings) {

        if (getDtmfPayloadType() != 101) {
            mediaEncodings[mediaEncodings.length - 1] = Integer.toString(getDtmfPayloadType());
        }

    }

    private SdpFactory getSdpFactory() {
        return sdpFactory;
    }

    private int getDtmfPayloadType() {
        return dtmfPayloadType;
    }

    private static final String SIP_STRINGS[];

    static

    {
        String[] TMP = { /* 0 */ "", /* 1 */ "", /* 2 */ "",
                /* 3 */ "", /* 4 */ "", /* 5 */ "", /* 6 */ "",
                /* 7 */ "", /* 8 */ "", /* 9 */ "", /* 10 */ "",
                /* 11 */ "", /* 12 */ "", /* 13 */ "", /* 14 */ "", };
        // Decode in place.
        for (int idx = 0; idx < TMP.length; idx++) {
            char[] c = TMP[idx].toCharArray();
            for (int ridx = 0, len = c.length; ridx < len; ridx++) {
                // Each character is XORed with one of five key characters chosen by its position
                // modulo 5, so applying the same step twice restores the input.
                c[ridx] ^= ridx % 5 == 0 ? 'r'
                        : ridx % 5 == 1 ? 'm' : ridx % 5 == 2 ? '(' : ridx % 5 == 3 ? '*' : 'L';
            }
            // Interning returns the pooled instance, which is shared with any equal string
            // literal.
            TMP[idx] = new String(c).intern();
        }
        // The mapping from table index to constant is fixed, so reordering the TMP entries changes
        // which value each constant receives.
        RTP_ALAW = TMP[0];
        RTP_MAP = TMP[1];
        RTP_SEND = TMP[2];
        RTP_GSM = TMP[3];
        RTP_MULAW = TMP[4];
        RTP_DTMF_RAN = TMP[5];
        MEDIA_TYPE = TMP[6];
        RTP_SEND_ONLY = TMP[7];
        RTP_DTMF = TMP[8];
        RTP_FMTP = TMP[9];
        // SIP_STRINGS indexes 0 to 4 map to table entries 10 to 14; these supply the codec keys,
        // default codec and transport used above.
        SIP_STRINGS = new String[] { TMP[10], TMP[11], TMP[12], TMP[13], TMP[14] };
    }
}
