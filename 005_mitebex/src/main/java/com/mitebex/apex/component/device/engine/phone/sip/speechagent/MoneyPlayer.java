package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

class MoneyPlayer extends AbstractPlayer {
	
	MoneyPlayer(SipCall call) {
		super(call);		
	}
	
	
	/**
	 * Play a money amount
	 * @param players map of play types to speech player objects
	 * @param pType Play type
	 * @param playString money amount to be spoken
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
