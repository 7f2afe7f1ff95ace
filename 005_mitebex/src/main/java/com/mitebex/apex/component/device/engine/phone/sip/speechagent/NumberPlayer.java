package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

class NumberPlayer extends AbstractPlayer {
	
	NumberPlayer(SipCall call) {
		super(call);		
	}
	
	
	/**
	 * Play a number string
	 * @param players map of play types to speech player objects
	 * @param pType Play type
	 * @param playString number string to be spoken
	 * @param originalTtsString original text string used for TTS
     * @param language language used for TTS
     * @param gender gender of TTS
	 * @return true if successful	
	 */
	boolean play(Map<String, AbstractPlayer> players, PlayType pType, String playString
        , String originalTtsString, String language, String gender, boolean scaleSound) throws TelviroMediaException {
        getCall().play(playString, scaleSound);
        return true;
	}
	
}
