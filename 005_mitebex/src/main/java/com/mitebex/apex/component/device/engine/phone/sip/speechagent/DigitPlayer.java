package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

class DigitPlayer extends AbstractPlayer {
	
	DigitPlayer(SipCall call) {
		super(call);		
	}
	
	
	/**
	 * Play a string of digits as DTMF tones
	 * @param players map of play types to speech player objects
	 * @param pType Play type
	 * @param playString digits to be played
	 * @param originalTtsString original text string used for TTS
     * @param language language used for TTS
     * @param gender gender of TTS
	 * @return true if successful	
	 */
	boolean play(Map<String, AbstractPlayer> players, PlayType pType, String playString
        , String originalTtsString, String language, String gender, boolean scaleSound) throws TelviroMediaException {
        getCall().playDtmf(playString, scaleSound);
        return true;
	}
	
}
