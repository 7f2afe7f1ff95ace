/*
 * Spells a string aloud: it drops all whitespace, puts a space after each remaining character, and
 * passes the result to the call's play method.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

/**
 * Plays a string character by character, skipping whitespace.
 *
 */
class CharactersPlayer extends AbstractPlayer {
    CharactersPlayer(SipCall call) {
        super(call);
    }

    @Override
    void play(Map<String, AbstractPlayer> players, PlayType playType, String playString, String playOptionCode, String language, String voice, boolean stripANSITerminal)
            throws TelviroMediaException {
        StringBuffer work = new StringBuffer();

        // For example, "AB 1" becomes "A B 1 " with a trailing space. An empty or all-whitespace
        // string yields an empty string, which is still passed to the call.
        for (int i = 0; i < playString.length(); i++) {
            if (Character.isWhitespace(playString.charAt(i))) {
                continue;
            }

            work.append(playString.charAt(i));
            work.append(" ");
        }
        
        getCall().play(work.toString(), stripANSITerminal);            
    }
}
