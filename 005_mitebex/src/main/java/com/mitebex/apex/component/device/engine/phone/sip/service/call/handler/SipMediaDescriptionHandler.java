/*
 * Builds the single-entry SDP media description list sent for a SIP call, either when answering an
 * offer or when putting a call on hold. Both public builders first update the per-instance
 * supported-format array with the configured DTMF payload. They then pick the audio payload from
 * the account's selected codec name, add DTMF rtpmap and fmtp attributes plus one value-less
 * attribute, and pass a two-entry format list to the injected SdpFactory. The answer path also
 * checks the offer against the supported formats through intersectMediaEncodings, which throws
 * when nothing overlaps, and may write the default codec name back to the account.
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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;

public class SipMediaDescriptionHandler extends TelviRoObject {

	private static final String MEDIA_TYPE = ")68//";

	private static final String RTP_MAP = ";a32;.//";
	private static final String RTP_FMTP = ";349/3/)0";
	private static final String RTP_MULAW = "4//%:2%%.5383/3$";
	private static final String RTP_ALAW = "4//%:2(.5";
	private static final String RTP_GSM = "4/32/3";
	private static final String RTP_DTMF = ":94.54%.3)0";
	private static final String RTP_DTMF_RAN = ";594-644";
	private static final String RTP_SEND = "<0)3";
	private static final String RTP_SEND_ONLY = "<0)3o9:4";
	/**
	 * Default payload, and also the value the array initializer below reads, because field
	 * initializers run before the constructor body assigns the configured payload.
	 */
	private int dtmfPayloadType = 101;
	/**
	 * Instance array rather than static, because getRealDtmfPayload overwrites its last slot with
	 * this handler's DTMF payload; the first three slots keep the fixed audio payloads.
	 */
	private String[] SUPPORTED_AUDIO_ENCODINGS = {Integer.toString(Codecs.PCMU),
			Integer.toString(Codecs.PCMA), Integer.toString(Codecs.GSM),
			Integer.toString(dtmfPayloadType) };

	private SdpFactory sdpFactory;

	/**
	 * The payload given here replaces the default only after SUPPORTED_AUDIO_ENCODINGS was built
	 * with 101, so the array's DTMF slot is corrected later by getRealDtmfPayload.
	 */
	public SipMediaDescriptionHandler(SdpFactory sdpFactory, int dtmfPayLoadType) {
		this.sdpFactory = sdpFactory;
		this.dtmfPayloadType = dtmfPayLoadType;
	}

	/**
	 * Builds the answer: the offer is only validated, while the account's codec choice decides the
	 * audio format and may be updated. The returned vector holds exactly one description, using
	 * the port of address.
	 */
	public Vector<MediaDescription> createMediaDescriptions(SipAccount account,
			Vector<MediaDescription> incomingMediaDescriptions,
			InetSocketAddress address) throws SdpException,
			TelviroMediaException {

		// Make sure the offered audio formats overlap with our supported
		// encoding types; the answer itself uses the account's selected codec
		// Support for AVP only at the moment
		getRealDtmfPayload(SUPPORTED_AUDIO_ENCODINGS);
		MediaDescription md = null;
		// Only offered descriptions whose media type equals MEDIA_TYPE, ignoring case, feed the
		// check, and the last such one wins because each match overwrites incomingFormats. If none
		// matches, the list stays empty and intersectMediaEncodings throws, so the call fails. A
		// null or empty offer skips the check entirely.
		if (incomingMediaDescriptions != null
				&& incomingMediaDescriptions.size() > 0) {
			List<String> incomingFormats = new Vector<String>();
			for (Iterator<MediaDescription> iter = incomingMediaDescriptions
					.iterator(); iter.hasNext();) {
				md = iter.next();
				Media media = md.getMedia();
				String mediaDescription = media.getMediaType();
				if (mediaDescription
						.equalsIgnoreCase(SipMediaDescriptionHandler.MEDIA_TYPE)) {
					incomingFormats = media.getMediaFormats(true);
				}
			}
			// Now we have the list of offered formats. Compare with the
			// supported formats
			String[] commonFormats = intersectMediaEncodings(incomingFormats)
					.toArray(new String[0]);
		}

		// Slot 0 receives the audio payload chosen below and slot 1 the DTMF payload, which fixes
		// their order in the format list.
		String[] commonFormats = new String[2];
		Vector<MediaDescription> supportedMediaDescriptions = new Vector<MediaDescription>();
		Vector<AttributeField> fields = new Vector<AttributeField>();
		MediaDescription mediaResp = null;

		// Names are matched ignoring case. An empty or unrecognised name falls back to PCMU and is
		// written back to the account, so later calls, including holding, see the same choice.
		// Recognised names leave the account untouched.
		String selectedCodec = account.getUserSelectedCodec();
		// PCMU should be chosen by default if no selection was made by the
		// account
		if (StringUtility.isEmptyString(selectedCodec)) {
			// Add the mappings
			AttributeField field = new AttributeField();
			field.setName(SipMediaDescriptionHandler.RTP_MAP);
			field.setValue(SipMediaDescriptionHandler.RTP_MULAW);
			fields.add(field);
			account.setUserSelectedCodec(Codecs.CODEC_PCMU_NAME);
			commonFormats[0] = Integer.toString(Codecs.PCMU);

		} else if (selectedCodec
				.equalsIgnoreCase(Codecs.CODEC_ALAW_NAME)) {
			AttributeField field = new AttributeField();
			field.setName(SipMediaDescriptionHandler.RTP_MAP);
			field.setValue(SipMediaDescriptionHandler.RTP_ALAW);
			fields.add(field);
			commonFormats[0] = Integer.toString(Codecs.PCMA);
		} else if (selectedCodec
				.equalsIgnoreCase(Codecs.CODEC_GSM_NAME)) {
			AttributeField field = new AttributeField();
			field.setName(SipMediaDescriptionHandler.RTP_MAP);
			field.setValue(SipMediaDescriptionHandler.RTP_GSM);
			fields.add(field);
			commonFormats[0] = Integer.toString(Codecs.GSM);
		} else if (selectedCodec
				.equalsIgnoreCase(Codecs.CODEC_PCMU_NAME)) {
			AttributeField field = new AttributeField();
			field.setName(SipMediaDescriptionHandler.RTP_MAP);
			field.setValue(SipMediaDescriptionHandler.RTP_MULAW);
			fields.add(field);
			commonFormats[0] = Integer.toString(Codecs.PCMU);
		} else {
			// Force PCMU
			AttributeField field = new AttributeField();
			field.setName(SipMediaDescriptionHandler.RTP_MAP);
			field.setValue(SipMediaDescriptionHandler.RTP_MULAW);
			fields.add(field);
			account.setUserSelectedCodec(Codecs.CODEC_PCMU_NAME);
			commonFormats[0] = Integer.toString(Codecs.PCMU);

		}


		// Add the DTMF format
		AttributeField dtmfField = new AttributeField();
		// The DTMF rtpmap value is the payload number followed by RTP_DTMF, so payload 101 yields
		// "101" + RTP_DTMF. The fmtp entry below is built the same way from RTP_DTMF_RAN.
		dtmfField.setName(RTP_MAP);
		dtmfField.setValue(getDtmfPayloadType() + SipMediaDescriptionHandler.RTP_DTMF);
		fields.add(dtmfField);
		dtmfField = new AttributeField();
		dtmfField.setName(RTP_FMTP);
		dtmfField.setValue(getDtmfPayloadType() + SipMediaDescriptionHandler.RTP_DTMF_RAN);
		fields.add(dtmfField);

		// This attribute carries no value, only its name. Because it is added last, the attribute
		// order is codec map, DTMF map, DTMF fmtp, then this one.
		dtmfField = new AttributeField();
		dtmfField.setName(RTP_SEND);
		dtmfField.setValue("");
		fields.add(dtmfField);
		commonFormats[1] = Integer.toString(getDtmfPayloadType());

		// Create our SDP media description from the selected codec and the
		// DTMF format
		mediaResp = getSdpFactory().createMediaDescription(
				SipMediaDescriptionHandler.MEDIA_TYPE, address.getPort(), 1,
				SipSapiWrapper.RTP_AVP, commonFormats);

		// Attributes are attached in a single call, so every one of them must already be collected
		// in fields.
		mediaResp.setAttributes(fields);

		supportedMediaDescriptions.add(mediaResp);

		return supportedMediaDescriptions;
	}

	/**
	 * Builds the held-call description. It uses the same format selection and DTMF attributes as
	 * the answer, but adds no codec rtpmap, does no offer check and never writes back to the
	 * account. It uses RTP_SEND_ONLY in place of RTP_SEND. An empty or unrecognised codec name
	 * still maps to PCMU.
	 */
	public Vector<MediaDescription> createMediaDescriptionsForHolding(SipAccount account,
			InetSocketAddress address) throws SdpException,
			TelviroMediaException {
		// Get the Device User selection for Codec to inject into the SDP for
		// negotiation
		getRealDtmfPayload(SUPPORTED_AUDIO_ENCODINGS);
		MediaDescription mediaResp = null;

		String[] commonFormats = new String[2];
		String selectedAudioCodec = account.getUserSelectedCodec();
		if (StringUtility.isEmptyString(selectedAudioCodec)) {
			commonFormats[0] = Integer.toString(Codecs.PCMU);

		} else if (selectedAudioCodec
				.equalsIgnoreCase(Codecs.CODEC_ALAW_NAME)) {
			commonFormats[0] = Integer.toString(Codecs.PCMA);
		} else if (selectedAudioCodec
				.equalsIgnoreCase(Codecs.CODEC_GSM_NAME)) {
			commonFormats[0] = Integer.toString(Codecs.GSM);
		} else if (selectedAudioCodec
				.equalsIgnoreCase(Codecs.CODEC_PCMU_NAME)) {
			commonFormats[0] = Integer.toString(Codecs.PCMU);
		} else {
			// Force PCMU
			commonFormats[0] = Integer.toString(Codecs.PCMU);
		}

		Vector<MediaDescription> supportedMediaDescriptions = new Vector<MediaDescription>();
		Vector<AttributeField> fields = new Vector<AttributeField>();
		// Add the DTMF format
		AttributeField dtmfField = new AttributeField();
		dtmfField.setName(RTP_MAP);
		dtmfField.setValue(getDtmfPayloadType() + SipMediaDescriptionHandler.RTP_DTMF);
		fields.add(dtmfField);
		dtmfField = new AttributeField();
		dtmfField.setName(RTP_FMTP);
		dtmfField.setValue(getDtmfPayloadType() + SipMediaDescriptionHandler.RTP_DTMF_RAN);
		fields.add(dtmfField);

		dtmfField = new AttributeField();
		dtmfField.setName(RTP_SEND_ONLY);
		dtmfField.setValue("");
		fields.add(dtmfField);
		commonFormats[1] = Integer.toString(getDtmfPayloadType());

		// Create our SDP media description from the selected codec and the
		// DTMF format
		mediaResp = getSdpFactory().createMediaDescription(
				SipMediaDescriptionHandler.MEDIA_TYPE, address.getPort(), 1,
				SipSapiWrapper.RTP_AVP, commonFormats);

		mediaResp.setAttributes(fields);

		supportedMediaDescriptions.add(mediaResp);
		return supportedMediaDescriptions;
	}

	/**
	 * Helper method to make sure incoming OFFER can be met with our supported
	 * type
	 * 
	 * @param incomingFormats the offered formats
	 * @return the offered formats that are also supported
	 * @throws TelviroMediaException if no offered format is supported
	 */
	private List<String> intersectMediaEncodings(List<String> incomingFormats)
			throws TelviroMediaException {

		// Refreshes the DTMF slot so that an offer carrying the configured payload, such as 96
		// instead of 101, counts as supported.
		getRealDtmfPayload(SUPPORTED_AUDIO_ENCODINGS);
		List<String> supported = Arrays.asList(SUPPORTED_AUDIO_ENCODINGS);
		List<String> common = new ArrayList<String>();
		// Offered order is kept, and so are duplicates in the offer. A null or empty list leaves
		// common empty, which leads to the exception below.
		if (incomingFormats != null && incomingFormats.size() > 0) {
			for (Iterator<String> iter = incomingFormats.iterator(); iter
					.hasNext();) {
				String format = iter.next();
				if (supported.contains(format)) {
					common.add(format);
				}
			}
		}

		if (common.size() == 0)
			throw new TelviroMediaException(
					logString(LogMessages.SDP_MEDIA_MISMATCH));

		return common;
	}


	/**
	 * Safe to repeat: it touches only the last slot, and only when the payload differs from the
	 * default already built into the array. With payload 96 the array ends in "96"; with 101
	 * nothing changes. Every reader of the array calls this first.
	 */
	private void getRealDtmfPayload(String[] encodings) {
		if (getDtmfPayloadType() != 101)
			encodings[encodings.length - 1] = Integer.toString(getDtmfPayloadType());
	}

	private SdpFactory getSdpFactory() {
		return sdpFactory;
	}

	private int getDtmfPayloadType() {
		return dtmfPayloadType;
	}
}
