/*
 * Plays a prompt on a SIP call by passing the id straight to the call's play method. Only the call
 * held by AbstractPlayer, the id and the assured flag are used; the cache, type, language, domain
 * and install directory are ignored. play returns true whenever the call's play returns without
 * throwing.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

public class TtsPlayer extends AbstractPlayer {
            
    /**
     * Package-private, so only code in this package can create a TtsPlayer.
     */
    TtsPlayer(final SipCall call) {
        super(call);
    }
	
	@Override
	public boolean play(final Map<String,AbstractPlayer> playersCache, 
                        final PlayType type, 
                        final String id, 
                        final String language, 
                        final String domain, 
                        final String phoneInstallDir, 
                        final boolean assured) throws TelviroMediaException {
        
        getCall().play(id, assured);
        return true;
        
    }
    
}
