package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

class CharactersPlayer extends AbstractPlayer {

	
	CharactersPlayer(SipCall call) {
		super(call);		
	}
	
	
	/**
	 * Play the characters in the string by spelling them
	 * @param players map of play types to speech player objects
	 * @param pType Play type
	 * @param playString string of characters to be spoken one by one
	 * @param originalTtsString original text string used for TTS
	 * @param language language used for TTS
     * @param gender gender of TTS
	 * @param scaleSound whether to scale the sound
	 * @return true if successful	
	 */
	boolean play(Map<String, AbstractPlayer> players, PlayType pType, String playString
		, String originalTtsString, String language, String gender, boolean scaleSound) throws TelviroMediaException {
        StringBuffer charString = new StringBuffer();
        for (int i = 0; i < playString.length(); i++) {
            if (!Character.isWhitespace(playString.charAt(i)))
            {
                charString.append(playString.charAt(i));
                charString.append(" ");
            }
        }
        getCall().play(charString.toString(), scaleSound);
        return true;
	}
	
}
