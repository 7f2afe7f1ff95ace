/*
 * Declares the COM automation interface for a grammar: getRecoContext returns the
 * ISpeechRecoContext type whose createGrammar produces this type, and getRules exposes an
 * ISpeechGrammarRules. setWordSequenceData and setTextSelection both take an
 * ISpeechTextSelectionInformation. Each cmdLoadFrom family and dictationLoad has one overload
 * without and one with a trailing int LoadOption. All calls cross into COM and may throw
 * ComJniException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechRecoGrammar extends IDispatch
{
    public static final Guid IID = new Guid(0xb6d6f79f, (short) 0x2158, (short) 0x4e50, new char[]{});

    public Variant getId() throws ComJniException;

    public ISpeechRecoContext getRecoContext() throws ComJniException;

    public void setState(int state) throws ComJniException;

    public int getState() throws ComJniException;

    public ISpeechGrammarRules getRules() throws ComJniException;

    public void reset() throws ComJniException;

    public void reset(int newLanguage) throws ComJniException;

    public void cmdLoadFromFile(String grammarFileName) throws ComJniException;

    public void cmdLoadFromFile(String grammarFileName, int LoadOption) throws ComJniException;

    public void cmdLoadFromObject(String ClassId, String GrammarName) throws ComJniException;

    public void cmdLoadFromObject(String ClassId, String GrammarName, int LoadOption) throws ComJniException;

    /**
     * hModule and LanguageId are plain ints, while ResourceName and ResourceType are Variants, so
     * the caller chooses what each carries inside its Variant.
     */
    public void cmdLoadFromResource(int hModule, Variant ResourceName, Variant ResourceType, int LanguageId) throws ComJniException;

    public void cmdLoadFromResource(int hModule, Variant ResourceName, Variant ResourceType, int LanguageId, int LoadOption) throws ComJniException;

    public void cmdLoadFromMemory(Variant GrammarData) throws ComJniException;

    public void cmdLoadFromMemory(Variant GrammarData, int LoadOption) throws ComJniException;

    public void cmdLoadFromProprietaryGrammar(String ProprietaryGuid, String ProprietaryString, Variant ProprietaryData) throws ComJniException;

    public void cmdLoadFromProprietaryGrammar(String ProprietaryGuid, String ProprietaryString, Variant ProprietaryData, int LoadOption) throws ComJniException;

    /**
     * A rule can be addressed in two ways, by its String name here or by its int id in
     * cmdSetRuleIdState, each with an int State.
     */
    public void cmdSetRuleState(String Name, int State) throws ComJniException;

    public void cmdSetRuleIdState(int RuleId, int State) throws ComJniException;

    public void dictationLoad() throws ComJniException;

    public void dictationLoad(String TopicName) throws ComJniException;

    public void dictationLoad(String TopicName, int LoadOption) throws ComJniException;

    public void dictationUnload() throws ComJniException;

    public void dictationSetState(int State) throws ComJniException;

    /**
     * Text and TextLength travel as separate arguments, so the length is not taken from the String
     * itself.
     */
    public void setWordSequenceData(String Text, int TextLength, ISpeechTextSelectionInformation TextSelInfo) throws ComJniException;

    public void setTextSelection(ISpeechTextSelectionInformation TextSelInfo) throws ComJniException;

    /**
     * Returns an int code rather than a boolean, so callers compare it against values defined by
     * the COM object.
     */
    public int isPronounceable(String Word) throws ComJniException;
    
}
