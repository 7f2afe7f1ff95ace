/*
 * Collection of a grammar's rules. It can look rules up by name or id and add new ones with
 * attributes and an optional id, and commit then applies the changes.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechGrammarRules extends IDispatch
{

 final public static Guid IID = new Guid(0x6ffa3b44, (short) 0xfc2d, (short) 0x40d1, new char[]{});

 int getCount() throws ComJniException;
 ISpeechGrammarRule findRule(Variant RuleNameOrId) throws ComJniException;
 ISpeechGrammarRule item(int Index) throws ComJniException;
 IUnknown get_NewEnum() throws ComJniException;
 boolean getDynamic() throws ComJniException;
 ISpeechGrammarRule add(String RuleName, int Attributes) throws ComJniException;
 ISpeechGrammarRule add(String RuleName, int Attributes, int RuleId) throws ComJniException;
 void commit() throws ComJniException;
 /**
  * commitAndSave returns its result as a Variant and reports any error text through the String
  * array.
  */
 Variant commitAndSave(String[] ErrorText) throws ComJniException;

}
