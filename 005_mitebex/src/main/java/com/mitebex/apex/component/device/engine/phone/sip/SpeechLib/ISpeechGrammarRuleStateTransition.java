/*
 * Read-only view of one link between rule states. It reports the link's type, its text or rule
 * label, its weight, its property data and the state it leads to.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechGrammarRuleStateTransition extends IDispatch
{

 final public static Guid IID = new Guid(0xcafd1db1, (short) 0x41d1, (short) 0x4a06, new char[]{});

 int getType() throws ComJniException;
 String getText() throws ComJniException;
 ISpeechGrammarRule getRule() throws ComJniException;
 /**
  * The weight comes back as a Variant, although the add methods take it as a float.
  */
 Variant getWeight() throws ComJniException;
 String getPropertyName() throws ComJniException;
 int getPropertyId() throws ComJniException;
 Variant getPropertyValue() throws ComJniException;
 ISpeechGrammarRuleState getNextState() throws ComJniException;

}
