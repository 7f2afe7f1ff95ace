/*
 * One named, numbered rule of a grammar. getInitialState gives its starting state, addState
 * creates further states to link with transitions, and clear empties the rule.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechGrammarRule extends IDispatch
{

 final public static Guid IID = new Guid(0xafe719cf, (short) 0x5dd1, (short) 0x44f2, new char[]{});

 int getAttributes() throws ComJniException;
 ISpeechGrammarRuleState getInitialState() throws ComJniException;
 String getName() throws ComJniException;
 int getId() throws ComJniException;
 void clear() throws ComJniException;
 void addResource(String ResourceName, String ResourceValue) throws ComJniException;
 ISpeechGrammarRuleState addState() throws ComJniException;

}
