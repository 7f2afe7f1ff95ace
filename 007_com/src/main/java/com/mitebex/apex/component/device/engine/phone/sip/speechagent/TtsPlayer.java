/*
 * Speaks text on a SIP call by passing it straight to the call's play method, with the interrupt
 * flag.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.util.Map;

public class TtsPlayer extends AbstractPlayer {
   public static int flag;

   TtsPlayer(SipCall call) {
      super(call);
   }

   @Override
   public void play(Map<String, AbstractPlayer> media, PlayType playType, String text, String key0, String key1, String key2, boolean allowInterrupt) throws TelviroMediaException {
      // The media map, play type and the three keys are ignored. Only the text and allowInterrupt
      // reach the call.
      this.getCall().play(text, allowInterrupt);
   }
}
