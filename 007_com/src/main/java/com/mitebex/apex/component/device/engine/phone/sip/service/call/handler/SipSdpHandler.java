/*
 * Builds SDP session descriptions for the audio side of a SIP call: one for a normal offer or
 * answer, and one for putting the call on hold. Both methods start from a fresh description made
 * by the shared SdpFactory. They take the media address from the caller, or else from the
 * account's local SIP address, and pair it with the port set through setAudioPort. The media lines
 * come from SipMediaDescriptionHandler. A per-instance counter supplies the origin's session
 * version, so each description built by either method carries the next number.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipAccount;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.TimeDescription;

public class SipSdpHandler extends TelviRoObject {

	private static final String SDP_SESSION_NAME = decode("");

	private static final String[] STRINGS = { decode(""), decode(""),
			decode(""), decode("") };

	private SdpFactory sdpFactory;
	private SipAccount account;
	private SipMediaDescriptionHandler mediaDescriptionHandler;
	/**
	 * Stays 0 until setAudioPort is called; both builders read it at call time, so it must be set
	 * before the first description is built.
	 */
	private int audioPort;
	/**
	 * Next origin session version, shared by both builders and starting at 0.
	 */
	private int version = 0;

	public SipSdpHandler(SipAccount account,
			SipMediaDescriptionHandler mediaDescriptionHandler,
			SdpFactory sdpFactory) {
		this.account = account;
		this.mediaDescriptionHandler = mediaDescriptionHandler;
		this.sdpFactory = sdpFactory;
	}

	/**
	 * Builds a full description; sessionDescription is the remote offer, or null when there is
	 * none, and only its media lines are used, being passed on to the handler.
	 */
	public SessionDescription createSessionDescription(
			SessionDescription sessionDescription, InetAddress mediaAddress)
			throws TelviroMediaException, SdpException {
		SessionDescription newSdp = getSdpFactory().createSessionDescription();

		// The protocol version line is always 0; the changing session version goes into the origin
		// instead.
		newSdp.setVersion(getSdpFactory().createVersion(0));

		InetSocketAddress audioSocketAddress = null;
		// An explicit media address takes precedence; otherwise the account's local SIP address is
		// resolved, which can throw UnknownHostException.
		if (mediaAddress != null) {
			audioSocketAddress = new InetSocketAddress(mediaAddress,
					getAudioPort());
		} else {
			try {
				audioSocketAddress = new InetSocketAddress(
						getAccount().getLocalSipAddress(), getAudioPort());
			} catch (UnknownHostException e) {
				audioSocketAddress = null;
				logError(LogMessages.SDP_INVALID_LOCAL_ADDRESS, e.getMessage());
			}
		}

		InetAddress audioIpAddress = audioSocketAddress.getAddress();

		// An IPv6 address picks the second address-type string and any other address the first;
		// the same value feeds both origin and connection so they agree.
		String addrType = audioIpAddress instanceof Inet6Address ? STRINGS[1]
				: STRINGS[0];

		// The origin uses session id 0 and the next counter value as its version, e.g. the third
		// description built by this instance gets version 2.
		newSdp.setOrigin(getSdpFactory().createOrigin(getAccount().getUserId(),
				0, incrementVersion(), STRINGS[3], addrType,
				audioIpAddress.getHostAddress()));

		newSdp.setConnection(getSdpFactory().createConnection(STRINGS[3], addrType,
				audioIpAddress.getHostAddress()));

		newSdp.setSessionName(getSdpFactory()
				.createSessionName(SDP_SESSION_NAME));

		// SDP requires at least one time line, so a single default time description is added.
		TimeDescription timeDescription = getSdpFactory()
				.createTimeDescription();

		Vector<TimeDescription> timeDescriptions = new Vector<TimeDescription>();
		timeDescriptions.add(timeDescription);
		newSdp.setTimeDescriptions(timeDescriptions);

		Vector<MediaDescription> mediaDescriptions = null;
		if (sessionDescription != null) {
			// Passing false asks the library not to create an empty vector, so mediaDescriptions
			// stays null when the offer has no media lines.
			mediaDescriptions = sessionDescription.getMediaDescriptions(false);
		}

		Vector<MediaDescription> newMediaDescriptions = getMediaDescriptionHandler()
				.createMediaDescriptions(getAccount(), mediaDescriptions,
						audioSocketAddress);
		newSdp.setMediaDescriptions(newMediaDescriptions);

		logDebug(LogMessages.SDP_NEW_SDP, newSdp.toString());

		return newSdp;
	}

	/**
	 * Same steps as createSessionDescription, except there is no remote offer and the connection
	 * line carries a fixed address string, while the origin still shows the real address.
	 */
	public SessionDescription createSessionDescriptionForHolding(
			InetAddress mediaAddress) throws TelviroMediaException,
			SdpException {
		SessionDescription newSdp = getSdpFactory().createSessionDescription();

		newSdp.setVersion(getSdpFactory().createVersion(0));

		InetSocketAddress audioSocketAddress = null;
		if (mediaAddress != null) {
			audioSocketAddress = new InetSocketAddress(mediaAddress,
					getAudioPort());
		} else {
			try {
				audioSocketAddress = new InetSocketAddress(
						getAccount().getLocalSipAddress(), getAudioPort());
			} catch (UnknownHostException e) {
				audioSocketAddress = null;
				logError(LogMessages.SDP_INVALID_LOCAL_ADDRESS, e.getMessage());
			}
		}

		InetAddress audioIpAddress = audioSocketAddress.getAddress();

		String addrType = audioIpAddress instanceof Inet6Address ? STRINGS[1]
				: STRINGS[0];

		newSdp.setOrigin(getSdpFactory().createOrigin(getAccount().getUserId(),
				0, incrementVersion(), STRINGS[3], addrType,
				audioIpAddress.getHostAddress()));

		newSdp.setConnection(getSdpFactory().createConnection(STRINGS[3], addrType,
				STRINGS[2]));

		newSdp.setSessionName(getSdpFactory()
				.createSessionName(SDP_SESSION_NAME));

		TimeDescription timeDescription = getSdpFactory()
				.createTimeDescription();

		Vector<TimeDescription> timeDescriptions = new Vector<TimeDescription>();
		timeDescriptions.add(timeDescription);
		newSdp.setTimeDescriptions(timeDescriptions);

		// Hold-specific media lines come from the handler, built from the account and the local
		// audio address alone.
		Vector<MediaDescription> newMediaDescriptions = getMediaDescriptionHandler()
				.createMediaDescriptionsForHolding(getAccount(),
						audioSocketAddress);
		newSdp.setMediaDescriptions(newMediaDescriptions);

		logDebug(LogMessages.SDP_NEW_SDP, newSdp.toString());

		return newSdp;
	}

	private int getAudioPort() {
		return audioPort;
	}

	private SipAccount getAccount() {
		return account;
	}

	private SipMediaDescriptionHandler getMediaDescriptionHandler() {
		return mediaDescriptionHandler;
	}

	private SdpFactory getSdpFactory() {
		return sdpFactory;
	}

	public void setAudioPort(int audioPort) {
		this.audioPort = audioPort;
	}

	/**
	 * Post-increment returns the current value and then bumps it, so successive calls yield 0, 1,
	 * 2 and so on.
	 */
	private int incrementVersion() {
		return version++;
	}

	// Restores a string that is stored encoded in the class file.
	private static String decode(String encoded) {
		// Single-character input first gets an extra XOR with 0xd; then every character is XORed
		// with a key chosen by its position.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0xd;
		}
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyAt(i);
		}
		// intern returns the pooled canonical instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}

	private static int keyAt(int index) {
		// Keys repeat every five positions; for example, index 7 gives 7 % 5 = 2, so key 30.
		switch (index % 5) {
		case 0:
			return 53;
		case 1:
			return 80;
		case 2:
			return 30;
		case 3:
			return 43;
		default:
			return 13;
		}
	}
}
