package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

/**
 * Base class for all speech types.
 *
 */
abstract class AbstractPlayer extends TelviRoObject {
    protected static final int MAX_PLAY_STRING_LENGTH = 25;
    private SipCall call;

    AbstractPlayer(SipCall call) {
        this.call = call;
    }

    /**
     * Perform the task represented by this object.
     * @param players -mapping of class instances to speech types
     * @param playType -the code of the speech type to deliver
     * @param playString -the material that describes the content of the delivery
     * @param playOptionCode -the code of the delivery's option
     * @param language -code for the language
     * @param voice -code for the voice
     * @param stripANSITerminal -flag passed on to the call when playing
     * @throws TelviroMediaException if the call fails to play the content
     */
    abstract void play(Map<String, AbstractPlayer> players, PlayType playType, String playString, String playOptionCode,
        String language, String voice, boolean stripANSITerminal) throws TelviroMediaException;    

    protected SipCall getCall() {
        return call;
    }
    
}
