/*
 * A node in a rule's state graph. Each add call links this state to pNextState, with a label that
 * is either words, a reference to another rule, or a special type code. getTransitions lists the
 * links made so far.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechGrammarRuleState extends IDispatch
{

 final public static Guid IID = new Guid(0xd4286f2c, (short) 0xee67, (short) 0x45ae, new char[]{});

 ISpeechGrammarRule getRule() throws ComJniException;
 ISpeechGrammarRuleStateTransitions getTransitions() throws ComJniException;
 /**
  * Each overload adds one trailing argument to the previous one, from separator characters through
  * type, property name, id and value to a weight. Callers supply only the leading arguments they
  * need.
  */
 void addWordTransition(ISpeechGrammarRuleState pNextState, String Words) throws ComJniException;
 void addWordTransition(ISpeechGrammarRuleState pNextState, String Words, String SeparatorChars) throws ComJniException;
 void addWordTransition(ISpeechGrammarRuleState pNextState, String Words, String SeparatorChars, int Type) throws ComJniException;
 void addWordTransition(ISpeechGrammarRuleState pNextState, String Words, String SeparatorChars, int Type, String PropertyName) throws ComJniException;
 void addWordTransition(ISpeechGrammarRuleState pNextState, String Words, String SeparatorChars, int Type, String PropertyName, int PropertyId) throws ComJniException;
 /**
  * PropertyValue is an array of Variants, unlike the single Variant a transition later reports
  * from getPropertyValue.
  */
 void addWordTransition(ISpeechGrammarRuleState pNextState, String Words, String SeparatorChars, int Type, String PropertyName, int PropertyId, Variant[] PropertyValue) throws ComJniException;
 void addWordTransition(ISpeechGrammarRuleState pNextState, String Words, String SeparatorChars, int Type, String PropertyName, int PropertyId, Variant[] PropertyValue, float Weight) throws ComJniException;
 /**
  * Rule transitions take the same optional trailing arguments as word transitions, except for the
  * separator and type.
  */
 void addRuleTransition(ISpeechGrammarRuleState pNextState, ISpeechGrammarRule Rule) throws ComJniException;
 void addRuleTransition(ISpeechGrammarRuleState pNextState, ISpeechGrammarRule Rule, String PropertyName) throws ComJniException;
 void addRuleTransition(ISpeechGrammarRuleState pNextState, ISpeechGrammarRule Rule, String PropertyName, int PropertyId) throws ComJniException;
 void addRuleTransition(ISpeechGrammarRuleState pNextState, ISpeechGrammarRule Rule, String PropertyName, int PropertyId, Variant[] PropertyValue) throws ComJniException;
 void addRuleTransition(ISpeechGrammarRuleState pNextState, ISpeechGrammarRule Rule, String PropertyName, int PropertyId, Variant[] PropertyValue, float Weight) throws ComJniException;
 /**
  * Special transitions use only the integer Type as their label and accept the same optional
  * property name, id, value and weight.
  */
 void addSpecialTransition(ISpeechGrammarRuleState pNextState, int Type) throws ComJniException;
 void addSpecialTransition(ISpeechGrammarRuleState pNextState, int Type, String PropertyName) throws ComJniException;
 void addSpecialTransition(ISpeechGrammarRuleState pNextState, int Type, String PropertyName, int PropertyId) throws ComJniException;
 void addSpecialTransition(ISpeechGrammarRuleState pNextState, int Type, String PropertyName, int PropertyId, Variant[] PropertyValue) throws ComJniException;
 void addSpecialTransition(ISpeechGrammarRuleState pNextState, int Type, String PropertyName, int PropertyId, Variant[] PropertyValue, float Weight) throws ComJniException;

}
