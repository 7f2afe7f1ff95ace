package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRules;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoContext;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoGrammar;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechTextSelectionInformation;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * JCW API wrapper for the ISpeechRecoGrammar COM API.
 *     <p>
 * <b>Usage notes</b>
 *     <p>
 *       See {@link ISpeechRecoGrammar ISpeechRecoGrammar} for the interface
 *       implemented by this class. <br>
 *       Each method forwards its arguments as VARIANTs to the matching
 *       vtable slot of the COM interface.
 */

public class ISpeechRecoGrammarJCW extends IDispatchJCW implements ISpeechRecoGrammar, IDispatch {

// Factory methods.

/**
 * Factory method to get an JCW API ISpeechRecoGrammarJCW wrapper for a COM pointer.
 * Returns null for a null pointer.
 */
public static ISpeechRecoGrammar getISpeechRecoGrammarFromComPtr(int pIUnknown, boolean releaseOnDelete) throws ComJniException {
    // A zero pointer yields null rather than a wrapper, so callers must check the result before
    // use.
    if (pIUnknown == 0) {
        return null;
    }
    // Unlike the one-argument factory below, this path passes no IID to the superclass, only the
    // pointer and the releaseOnDelete flag.
    return new ISpeechRecoGrammarJCW(pIUnknown, releaseOnDelete);
}

/**
 * Factory method to get an JCW API ISpeechRecoGrammarJCW wrapper for a COM pointer.
 * Returns null for a null pointer.
 */
public static ISpeechRecoGrammar getISpeechRecoGrammarFromComPtr(int pIUnknown) throws ComJniException {
    if (pIUnknown == 0) {
        return null;
    }
    return new ISpeechRecoGrammarJCW(pIUnknown);
}

/**
 * Factory method to get an JCW API ISpeechRecoGrammarJCW wrapper for an IUnknown.
 * Returns null for a null argument.
 */
public static ISpeechRecoGrammar getISpeechRecoGrammarFromUnknown(IUnknown unknown) throws ComJniException {
    // A null IUnknown yields null, so no wrapper is built around nothing.
    if (unknown == null) {
        return null;
    }
    return new ISpeechRecoGrammarJCW(unknown);
}

/**
 * Factory method to get an JCW API ISpeechRecoGrammarJCW wrapper for a COM pointer,
 * queried for the ISpeechRecoGrammar interface.
 * Returns null for a null pointer.
 */
public static ISpeechRecoGrammar convertComPtrToISpeechRecoGrammar(int pIUnknown, boolean releaseOnDelete) throws ComJniException {
    if (pIUnknown == 0) {
        return null;
    }
    boolean isISpeechRecoGrammar = true;
    return new ISpeechRecoGrammarJCW(pIUnknown, isISpeechRecoGrammar, releaseOnDelete);
}

/**
 * Constructor.
 */
protected ISpeechRecoGrammarJCW(int pIUnknown, boolean releaseOnDelete) throws ComJniException {
    super(pIUnknown, releaseOnDelete);
}

/**
 * Constructor.
 */
protected ISpeechRecoGrammarJCW(int pIUnknown) throws ComJniException {
    // The IID is fixed to ISpeechRecoGrammar.IID here. Use the Guid overloads to wrap the pointer
    // under a different interface.
    super(pIUnknown, ISpeechRecoGrammar.IID);
}

/**
 * Constructor.
 */
protected ISpeechRecoGrammarJCW(int pIUnknown, Guid iid) throws ComJniException {
    super(pIUnknown, iid);
}

/**
 * Constructor.
 */
protected ISpeechRecoGrammarJCW(IUnknown unknown) throws ComJniException {
    super(unknown, ISpeechRecoGrammar.IID);
}

/**
 * Constructor.
 */
protected ISpeechRecoGrammarJCW(IUnknown unknown, Guid iid) throws ComJniException {
    super(unknown, iid);
}

/**
 * Constructor.
 * The second argument is not used; the ISpeechRecoGrammar IID is always passed on.
 */
protected ISpeechRecoGrammarJCW(int pIUnknown, boolean wrapR, boolean releaseOnDelete) throws ComJniException {
    super(pIUnknown, ISpeechRecoGrammar.IID, releaseOnDelete);
}

/**
 * Constructor.
 */
protected ISpeechRecoGrammarJCW(int pIUnknown, Guid iid, boolean releaseOnDelete) throws ComJniException {
    super(pIUnknown, iid, releaseOnDelete);
}

/**
 * Gets the id of the grammar.
 *
 * @return The grammar id.
 */
public Variant getId()
                throws ComJniException {
    final Variant varResult = new Variant();
    // The result holder is built with the flag set to true, as in every getter in this class. The
    // value is read back from this element after the call.
    final Variant[] variantArray = new Variant[] {new Variant(varResult, true)};
    // The slot numbers rise by 4 from one COM method to the next, and all overloads of one method
    // share the same number. A wrong number calls a different method with the same argument array.
    vtblCall(28, variantArray, ISpeechRecoGrammar.IID);  // getId
    // The result must be taken out before the loop below releases the array elements.
    final Variant varResultResult = variantArray[0].getVariant();
    // Every element is released, inputs and outputs alike, once the call has returned.
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
    return varResultResult;
} // getId()

/**
 * Gets the recognition context of the given grammar.
 *
 * @return The recognition context, or null if none is returned.
 */
public ISpeechRecoContext getRecoContext()
                        throws ComJniException {
    ISpeechRecoContext recoContextResult = (ISpeechRecoContext)null;
    Variant[] variantArray = new Variant[] {new Variant(recoContextResult, true)};
    vtblCall(32, variantArray, ISpeechRecoGrammar.IID);  // getRecoContext
    // The pointer is detached before the release loop runs, so it is not released along with the
    // Variant. It is wrapped with releaseOnDelete set to false, and a zero pointer gives null.
    recoContextResult = ISpeechRecoContextJCW.getISpeechRecoContextFromComPtr((variantArray[0].detachUnknownPtr()), false);
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
    return recoContextResult;
} // getRecoContext()

/**
 * Sets the state of the grammar.
 *
 * @param stateValue The new grammar state.
 */
public void setState(int stateValue)
        throws ComJniException {
    // Type code 3 is the COM VT_I4 tag (32-bit signed integer) and 8 is VT_BSTR (string). The flag
    // is false because this argument is only passed in.
    Variant[] variantArray = new Variant[] {new Variant(stateValue, (short)3, false)};
    vtblCall(36, variantArray, ISpeechRecoGrammar.IID);  // setState
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // setState(int)

/**
 * Gets the state of the grammar.
 *
 * @return The current grammar state.
 */
public int getState()
        throws ComJniException {
    // The holder starts at 0 with the flag set to true. Its value after the call is the state
    // returned by the interface.
    Variant[] variantArray = new Variant[] {new Variant(0, (short)3, true)};
    vtblCall(40, variantArray, ISpeechRecoGrammar.IID);  // getState
    // Converted to int before release. After the loop the element can no longer be read.
    int returnValue = variantArray[0].toInt();
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
    return returnValue;
} // getState()

/**
 * Gets the grammar rule collection for the given grammar.
 *
 * @return The grammar rules, or null if none are returned.
 */
public ISpeechGrammarRules getRules()
                        throws ComJniException {
    ISpeechGrammarRules rulesResult = (ISpeechGrammarRules)null;
    Variant[] variantArray = new Variant[] {new Variant(rulesResult, true)};
    vtblCall(44, variantArray, ISpeechRecoGrammar.IID);  // getRules
    // Handled like getRecoContext: detach first, wrap without releaseOnDelete, and return null for
    // a zero pointer.
    rulesResult = ISpeechGrammarRulesJCW.getISpeechGrammarRulesFromComPtr((variantArray[0].detachUnknownPtr()), false);
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
    return rulesResult;
} // getRules()

/**
 * Reset the grammar.
 * Version of reset with default 0 for the argument.
 */
public void reset()
                throws ComJniException {
    // Same slot as reset(int), with 0 passed in place of a language value. Keep both overloads on
    // the same slot number.
    Variant[] variantArray = new Variant[] {new Variant(0, (short)3, false)};
    vtblCall(48, variantArray, ISpeechRecoGrammar.IID);  // reset
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // reset()

/**
 * Reset the grammar.
 *
 * @param newLanguageValue The language value passed to the reset call.
 */
public void reset(int newLanguageValue)
                throws ComJniException {
    Variant[] variantArray = new Variant[] {new Variant(newLanguageValue, (short)3, false)};
    vtblCall(48, variantArray, ISpeechRecoGrammar.IID);  // reset
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // reset(int)

/**
 * Loads a grammar from a file.
 * Version of cmdLoadFromFile with default 0 for the load option.
 *
 * @param fileName The name of the grammar file.
 */
public void cmdLoadFromFile(String fileName)
                        throws ComJniException {
    // Elements must follow the COM parameter order, with the file name first and the load option
    // second. The no-option overload passes 0.
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(fileName, (short)8, false),
                                                                                        new Variant(0, (short)3, false)};
    vtblCall(52, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromFile
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromFile(String)

/**
 * Loads a grammar from a file.
 *
 * @param fileName The name of the grammar file.
 * @param loadOptionValue The load option.
 */
public void cmdLoadFromFile(String fileName, int loadOptionValue)
                        throws ComJniException {
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(fileName, (short)8, false),
                                                                                        new Variant(loadOptionValue, (short)3, false)};
    vtblCall(52, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromFile
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromFile(String, int)

/**
 * Loads a grammar from an object.
 * Version of cmdLoadFromObject with default 0 for the load option.
 *
 * @param progID The program ID of the object.
 * @param grammarName The name of the grammar.
 */
public void cmdLoadFromObject(String progID, String grammarName)
                        throws ComJniException {
    // The order is program ID, grammar name, then load option, which defaults to 0 here.
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(progID, (short)8, false),
                                                                                        new Variant(grammarName, (short)8, false),
                                                                                        new Variant(0, (short)3, false)};
    vtblCall(56, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromObject
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromObject(String, String)

/**
 * Loads a grammar from an object.
 *
 * @param progID The program ID of the object.
 * @param grammarName The name of the grammar.
 * @param loadOption The load option.
 */
public void cmdLoadFromObject(String progID, String grammarName, int loadOption)
                        throws ComJniException {
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(progID, (short)8, false),
                                                                                        new Variant(grammarName, (short)8, false),
                                                                                        new Variant(loadOption, (short)3, false)};
    vtblCall(56, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromObject
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromObject(String, String, int)

/**
 * Loads a grammar from a resource.
 * Version of cmdLoadFromResource with default 0 for the load option.
 *
 * @param hModule The handle of the module holding the resource.
 * @param resourceName The resource name.
 * @param resourceType The resource type.
 * @param languageID The resource language ID.
 */
public void cmdLoadFromResource(int hModule, Variant resourceName, Variant resourceType, int languageID)
                        throws ComJniException {
    // Caller-supplied Variants go through createVTblVArg instead of being placed in the array
    // directly. The loop below releases what it returns. The order is module handle, resource
    // name, resource type, language ID, then load option, which defaults to 0.
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(hModule, (short)3, false),
                                                                                        createVTblVArg(resourceName),
                                                                                        createVTblVArg(resourceType),
                                                                                        new Variant(languageID, (short)3, false),
                                                                                        new Variant(0, (short)3, false)};
    vtblCall(60, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromResource
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromResource(int, Variant, Variant, int)

/**
 * Loads a grammar from a resource.
 *
 * @param hModule The handle of the module holding the resource.
 * @param resourceName The resource name.
 * @param resourceType The resource type.
 * @param languageID The resource language ID.
 * @param loadOption The load option.
 */
public void cmdLoadFromResource(int hModule, Variant resourceName, Variant resourceType, int languageID, int loadOption)
                        throws ComJniException {
    // Same layout as the four-argument overload, with the caller's load option in the last
    // position.
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(hModule, (short)3, false),
                                                                                        createVTblVArg(resourceName),
                                                                                        createVTblVArg(resourceType),
                                                                                        new Variant(languageID, (short)3, false),
                                                                                        new Variant(loadOption, (short)3, false)};
    vtblCall(60, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromResource
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromResource(int, Variant, Variant, int, int)

/**
 * Loads a grammar from memory.
 * Version of cmdLoadFromMemory with default 0 for the load option.
 *
 * @param grammarData The grammar data to load.
 */
public void cmdLoadFromMemory(Variant grammarData)
                        throws ComJniException {
    // The grammar data goes through createVTblVArg and comes first, followed by the load option (0
    // in this overload).
    Variant[] variantArray = new Variant[] {
                                                                                createVTblVArg(grammarData),
                                                                                        new Variant(0, (short)3, false)};
    vtblCall(64, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromMemory
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromMemory(Variant)

/**
 * Loads a grammar from memory.
 *
 * @param grammarData The grammar data to load.
 * @param loadOptionValue The load option.
 */
public void cmdLoadFromMemory(Variant grammarData, int loadOptionValue)
                        throws ComJniException {
    Variant[] variantArray = new Variant[] {
                                                                                createVTblVArg(grammarData),
                                                                                        new Variant(loadOptionValue, (short)3, false)};
    vtblCall(64, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromMemory
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromMemory(Variant, int)

/**
 * Loads a proprietary grammar.
 * Version of cmdLoadFromProprietaryGrammar with default 0 for the load option.
 *
 * @param classId The class ID of the grammar.
 * @param proprietaryData The proprietary grammar string.
 * @param proprietaryGrammarData The proprietary grammar data.
 */
public void cmdLoadFromProprietaryGrammar(String classId, String proprietaryData, Variant proprietaryGrammarData)
                        throws ComJniException {
    // The order is class ID, grammar string, grammar data, then load option. Only the third
    // element goes through createVTblVArg because it arrives as a Variant.
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(classId, (short)8, false),
                                                                                        new Variant(proprietaryData, (short)8, false),
                                                                                        createVTblVArg(proprietaryGrammarData),
                                                                                        new Variant(0, (short)3, false)};
    vtblCall(68, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromProprietaryGrammar
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromProprietaryGrammar(String, String, Variant)

/**
 * Loads a proprietary grammar.
 *
 * @param classId The class ID of the grammar.
 * @param proprietaryData The proprietary grammar string.
 * @param proprietaryGrammarData The proprietary grammar data.
 * @param loadOptionValue The load option.
 */
public void cmdLoadFromProprietaryGrammar(String classId, String proprietaryData, Variant proprietaryGrammarData, int loadOptionValue)
                        throws ComJniException {
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(classId, (short)8, false),
                                                                                        new Variant(proprietaryData, (short)8, false),
                                                                                        createVTblVArg(proprietaryGrammarData),
                                                                                        new Variant(loadOptionValue, (short)3, false)};
    vtblCall(68, variantArray, ISpeechRecoGrammar.IID);  // cmdLoadFromProprietaryGrammar
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdLoadFromProprietaryGrammar(String, String, Variant, int)

/**
 * Sets the state of a rule given by name.
 *
 * @param ruleName The name of the rule.
 * @param stateValue The new rule state.
 */
public void cmdSetRuleState(String ruleName, int stateValue)
                        throws ComJniException {
    // The rule name comes first, then the state, both passed as input only.
    Variant[] variantArray = new Variant[] {new Variant(ruleName, (short)8, false),
                                                                                        new Variant(stateValue, (short)3, false)};
    vtblCall(72, variantArray, ISpeechRecoGrammar.IID);  // cmdSetRuleState
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdSetRuleState(String, int)

/**
 * Sets the state of a rule given by ID.
 *
 * @param ruleId The ID of the rule.
 * @param stateValue The new rule state.
 */
public void cmdSetRuleIdState(int ruleId, int stateValue)
                        throws ComJniException {
    // Both the rule ID and the state are passed as VT_I4, in that order.
    Variant[] variantArray = new Variant[] {new Variant(ruleId, (short)3, false),
                                                                                        new Variant(stateValue, (short)3, false)};
    vtblCall(76, variantArray, ISpeechRecoGrammar.IID);  // cmdSetRuleIdState
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // cmdSetRuleIdState(int, int)

/**
 * Loads a dictation topic.
 * Version of dictationLoad with defaults for arguments.
 */
public void dictationLoad()
                        throws ComJniException {
    // The no-argument overload fills both parameters: an empty topic name and a load option of 0.
    Variant[] variantArray = new Variant[] {
                                                                                new Variant("", (short)8, false),
                                                                                        new Variant(0, (short)3, false)};
    vtblCall(80, variantArray, ISpeechRecoGrammar.IID);  // dictationLoad
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // dictationLoad()

/**
 * Loads a dictation topic.
 * Version of dictationLoad with defaults for some args.
 */
public void dictationLoad(String topicName)
                        throws ComJniException {
    // Only the load option is defaulted to 0. The topic name is passed as given.
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(topicName, (short)8, false),
                                                                                        new Variant(0, (short)3, false)};
    vtblCall(80, variantArray, ISpeechRecoGrammar.IID);  // dictationLoad
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // dictationLoad(String)

/**
 * Loads a dictation topic.
 */
public void dictationLoad(String topicName, int loadOptionValue)
                        throws ComJniException {
    Variant[] variantArray = new Variant[] {new Variant(topicName, (short)8, false),
                                                                                        new Variant(loadOptionValue, (short)3, false)};
    vtblCall(80, variantArray, ISpeechRecoGrammar.IID);  // dictationLoad
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // dictationLoad(String, int)

/**
 * Unloads the dictation grammar.
 */
public void dictationUnload()
                        throws ComJniException {
    // Create empty array for API that requires no arguments.
    Variant[] variantArray = new Variant[] {};
    // The array is empty, so the release loop below does nothing.
    vtblCall(84, variantArray, ISpeechRecoGrammar.IID);  // dictationUnload
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // dictationUnload()

/**
 * Sets the dictation state.
 *
 * @param stateValue The new dictation state.
 */
public void dictationSetState(int stateValue)
                        throws ComJniException {
    Variant[] variantArray = new Variant[] {new Variant(stateValue, (short)3, false)};
    vtblCall(88, variantArray, ISpeechRecoGrammar.IID);  // dictationSetState
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // dictationSetState(int)

/**
 * Sets the word sequence data of the grammar.
 *
 * @param text The text.
 * @param textLength The length value passed with the text.
 * @param textSelection The text selection information.
 */
public void setWordSequenceData(String text, int textLength, ISpeechTextSelectionInformation textSelection)
                        throws ComJniException {
    // The length is passed through exactly as given. Nothing here derives it from, or checks it
    // against, text.length(). The selection object is wrapped without a type code, unlike the
    // string and integer arguments.
    Variant[] variantArray = new Variant[] {
                                                                                new Variant(text, (short)8, false),
                                                                                        new Variant(textLength, (short)3, false),
                                                                                        new Variant(textSelection, false)};
    vtblCall(92, variantArray, ISpeechRecoGrammar.IID);  // setWordSequenceData
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // setWordSequenceData(String, int, ISpeechTextSelectionInformation)

/**
 * Sets a selection within the text set by setWordSequenceData.
 *
 * @param textSelection The text selection information.
 */
public void setTextSelection(ISpeechTextSelectionInformation textSelection)
                        throws ComJniException {
    // The selection object is the only argument and is passed as input only.
    Variant[] variantArray = new Variant[] {new Variant(textSelection, false)};
    vtblCall(96, variantArray, ISpeechRecoGrammar.IID);  // setTextSelection
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
} // setTextSelection(ISpeechTextSelectionInformation)

/**
 * Checks whether a word is pronounceable.
 *
 * @param szWord The word to be checked.
 * @return The pronounceability value returned by the engine.
 */
public int isPronounceable(String szWord)
                throws ComJniException {
    // The output holder comes second, after the input word. The result is therefore read from
    // index 1, not index 0.
    Variant[] variantArray = new Variant[] {new Variant(szWord, (short)8, false),
                                                                                        new Variant(0, (short)3, true)};
    vtblCall(100, variantArray, ISpeechRecoGrammar.IID);  // isPronounceable
    // Converted before the loop releases both elements.
    int returnValue = variantArray[1].toInt();
    for (int i = 0; i < variantArray.length; ++i) {
        variantArray[i].release();
    }
    return returnValue;
} // isPronounceable(String)

} // ISpeechRecoGrammarJCW
