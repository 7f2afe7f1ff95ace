/*
 * Speaks an ordinal by handing the play string unchanged to the call's play method, the same path
 * the number and money players take. Any failure from the call reaches the caller as a
 * TelviroMediaException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

/**
 * Class will play the given ordinal playtype.
 *
 */
class OrdinalPlayer extends AbstractPlayer {

    OrdinalPlayer(SipCall call) {
        super(call);
    }

    @Override
    void play(Map<String, AbstractPlayer> players, PlayType playType, String playString, String playOptionCode, String language, String voice, boolean stripANSITerminal)
            throws TelviroMediaException {
        getCall().play(playString, stripANSITerminal);
    }
}
