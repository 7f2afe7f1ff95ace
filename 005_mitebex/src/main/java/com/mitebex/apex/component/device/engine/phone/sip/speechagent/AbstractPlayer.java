/*
 * Base for players that voice a string on one SIP call; each subclass implements play and sends
 * its output through the call it was built with.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

abstract class AbstractPlayer extends TelviRoObject {

	protected static final int MAX_PLAY_STRING_LENGTH = 25;
	
	private SipCall call;
	
	AbstractPlayer(SipCall call) {
		this.call = call;
	}
	
	/**
	 * The players map, keyed by PlayType name, lets one player hand off to another, as a missing
	 * phrase recording falls back to the characters or TTS player.
	 */
	abstract boolean play(Map<String, AbstractPlayer> players, PlayType type
		, String playString, String originalTtsString, String language, String gender, boolean scaleSound)
		throws TelviroMediaException;	
	
	protected SipCall getCall() {
		return call;
	}
}
