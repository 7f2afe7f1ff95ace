/*
 * Builds the SDP session description that a SIP call sends for its audio, either as a normal offer
 * or answer or as a hold offer, using the supplied SdpFactory. The media lines are left to
 * SipMediaDescriptionHandler. Both builders take the given local address, or the account's local
 * SIP address if none is given, and pair it with the port set through setAudioPort. They pick the
 * address type from IPv4 versus IPv6 and stamp the origin with a version number that grows with
 * every description built. The fixed strings are restored once by decode in the static
 * initializer.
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

import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.TimeDescription;

public class SipSdpHandler extends TelviRoObject {

    private static final String SDP_SESSION_NAME;

    private static final String[] STRINGS;

    private SipAccount account;
    private SdpFactory sdpFactory;
    private SipMediaDescriptionHandler mediaDescriptionHandler;
    /**
     * Origin session version shared by both builders on this instance; incrementVersion hands out
     * 0, then 1, 2 and so on, one per description built.
     */
    private int version = 0;
    /**
     * Stays 0 until setAudioPort is called, so callers set it before building a description.
     */
    private int audioPort;

    public SipSdpHandler(SipAccount account,
            SipMediaDescriptionHandler mediaDescriptionHandler,
            SdpFactory sdpFactory) {
        this.account = account;
        this.mediaDescriptionHandler = mediaDescriptionHandler;
        this.sdpFactory = sdpFactory;
    }

    /**
     * Assembles version, origin, connection, session name, an unbounded time field and media lines
     * in turn, then logs and returns the result; each call consumes one origin version.
     */
    public SessionDescription createSessionDescription(
            SessionDescription remoteSdp, InetAddress inetAddress) throws TelviroMediaException, SdpException {
        // create sdp
        SessionDescription sdp = getSdpFactory().createSessionDescription();

        // set mandatory fields
        sdp.setVersion(getSdpFactory().createVersion(0));

        // An explicit address wins; otherwise the account's local SIP address is used, and a
        // lookup failure is only logged.
        InetSocketAddress socketAddress = null;

        // address used for the origin, connection and media fields
        if (inetAddress != null) {
            socketAddress = new InetSocketAddress(inetAddress, getAudioPort());
        } else {
            try {
                socketAddress = new InetSocketAddress(getAccount().getLocalSipAddress(), getAudioPort());
            } catch (UnknownHostException e) {
                logError(LogMessages.SDP_INVALID_LOCAL_ADDRESS, e.getMessage());
            }
        }

        // Defaults to STRINGS[2] and switches to STRINGS[3] only when the chosen address is an
        // Inet6Address.
        String addressType = STRINGS[2];
        InetAddress address = socketAddress.getAddress();
        if (address instanceof Inet6Address) {
            addressType = STRINGS[3];
        }

        // Origin session id is fixed at 0 while the version advances, so successive descriptions
        // from one handler read as updates of the same session.
        sdp.setOrigin(getSdpFactory().createOrigin(getAccount().getUserId(), 0, incrementVersion(),
                STRINGS[0], addressType, address.getHostAddress()));

        sdp.setConnection(getSdpFactory().createConnection(STRINGS[0], addressType,
                address.getHostAddress()));

        // create session name field
        sdp.setSessionName(getSdpFactory().createSessionName(SDP_SESSION_NAME));

        // set mandatory time unspecified field
        TimeDescription timeDescription = getSdpFactory().createTimeDescription();
        Vector<TimeDescription> timeDescriptions = new Vector<TimeDescription>();
        timeDescriptions.add(timeDescription);
        sdp.setTimeDescriptions(timeDescriptions);

        // With no remote SDP the handler gets null rather than an empty list; the false flag asks
        // JAIN SDP not to create an empty vector when the remote side has no media lines.
        Vector mediaDescriptions = null;
        if (remoteSdp != null) {
            mediaDescriptions = remoteSdp.getMediaDescriptions(false);
        }
        sdp.setMediaDescriptions(getMediaDescriptionHandler().createMediaDescriptions(
                getAccount(), mediaDescriptions, socketAddress));

        logDebug(LogMessages.SDP_NEW_SDP, sdp.toString());

        return sdp;
    }

    /**
     * Same steps as createSessionDescription, except the connection carries STRINGS[1] instead of
     * the local host address and the media come from the hold builder without any remote offer.
     */
    public SessionDescription createSessionDescriptionForHolding(
            InetAddress inetAddress) throws TelviroMediaException, SdpException {
        // create sdp
        SessionDescription sdp = getSdpFactory().createSessionDescription();

        // set mandatory fields
        sdp.setVersion(getSdpFactory().createVersion(0));

        InetSocketAddress socketAddress = null;

        // address used for the origin and media fields
        if (inetAddress != null) {
            socketAddress = new InetSocketAddress(inetAddress, getAudioPort());
        } else {
            try {
                socketAddress = new InetSocketAddress(getAccount().getLocalSipAddress(), getAudioPort());
            } catch (UnknownHostException e) {
                logError(LogMessages.SDP_INVALID_LOCAL_ADDRESS, e.getMessage());
            }
        }

        String addressType = STRINGS[2];
        InetAddress address = socketAddress.getAddress();
        if (address instanceof Inet6Address) {
            addressType = STRINGS[3];
        }

        sdp.setOrigin(getSdpFactory().createOrigin(getAccount().getUserId(), 0, incrementVersion(),
                STRINGS[0], addressType, address.getHostAddress()));
        // The origin still names the real host, but the connection address is the fixed STRINGS[1]
        // value.
        sdp.setConnection(getSdpFactory().createConnection(STRINGS[0], addressType, STRINGS[1]));

        // create session name field
        sdp.setSessionName(getSdpFactory().createSessionName(SDP_SESSION_NAME));

        // set mandatory time unspecified field
        TimeDescription timeDescription = getSdpFactory().createTimeDescription();
        Vector<TimeDescription> timeDescriptions = new Vector<TimeDescription>();
        timeDescriptions.add(timeDescription);
        sdp.setTimeDescriptions(timeDescriptions);

        sdp.setMediaDescriptions(getMediaDescriptionHandler().createMediaDescriptionsForHolding(getAccount(), socketAddress));

        logDebug(LogMessages.SDP_NEW_SDP, sdp.toString());

        return sdp;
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

    /**
     * Applies only to descriptions built after this call.
     */
    public void setAudioPort(int audioPort) {
        this.audioPort = audioPort;
    }

    /**
     * Post-increment returns the value before adding one, so the first description gets version 0.
     */
    private int incrementVersion() {
        return version++;
    }

    // Restores a string that is kept in scrambled form.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 7;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs once when the class loads, so the constants are ready before any instance builds a
        // description.
        SDP_SESSION_NAME = decode("");

        STRINGS = new String[] { decode(""), decode(""), decode(""), decode("") };
    }

}
