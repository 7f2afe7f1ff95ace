/*
 * Indexed collection of a state's transitions. getCount gives the size, item fetches one
 * transition by index, and get_NewEnum returns an enumerator object.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechGrammarRuleStateTransitions extends IDispatch
{

 final public static Guid IID = new Guid(0xeabce657, (short) 0x75bc, (short) 0x44a2, new char[]{});

 int getCount() throws ComJniException;
 ISpeechGrammarRuleStateTransition item(int Index) throws ComJniException;
 IUnknown get_NewEnum() throws ComJniException;

}
