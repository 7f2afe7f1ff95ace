/*
 * Wraps a native COM interface pointer for a lexicon word so Java code can read its language id,
 * type, word text and pronunciations. The static factories turn a raw pointer or an IUnknown into
 * a wrapper, returning null for a zero pointer or a null IUnknown. The protected constructors pass
 * the pointer, an optional interface id and the addRef choice on to IDispatchJCW. Each getter
 * builds an array of Variant slots and calls vtblCall with a byte offset into the interface's
 * method table and ISpeechLexiconWord.IID. It then reads the result from the slot and releases
 * every Variant in the array.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexiconPronunciations;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexiconWord;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/*
 * Java COM JNI Wrapper classes.
 */
public class ISpeechLexiconWordJCW extends IDispatchJCW implements ISpeechLexiconWord, IDispatch {
    static public ISpeechLexiconWord getISpeechLexiconWordFromComPtr(int comPtr, boolean addRef) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechLexiconWordJCW(comPtr, addRef);
    }
    static public ISpeechLexiconWord getISpeechLexiconWordFromComPtr(int comPtr) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechLexiconWordJCW(comPtr);
    }
    static public ISpeechLexiconWord getISpeechLexiconWordFromUnknown(IUnknown unk) throws ComJniException {
    	if (unk == null) return null;
        return (ISpeechLexiconWord) new ISpeechLexiconWordJCW(unk);
    }
    /**
     * The retain argument reaches the base class as its addRef flag, and the interface id comes
     * from ISpeechLexiconWord.IID.
     */
    static public ISpeechLexiconWord convertComPtrToISpeechLexiconWord(int comPtr, boolean retain) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechLexiconWordJCW(comPtr, true, retain);
    }
    /**
     * No interface id is given here, so the base class receives only the pointer and the addRef
     * choice.
     */
    protected ISpeechLexiconWordJCW(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }
    protected ISpeechLexiconWordJCW(int comPtr) throws ComJniException {
        super(comPtr, ISpeechLexiconWord.IID);    
    }
    protected ISpeechLexiconWordJCW(int comPtr, Guid guid) throws ComJniException {
        super(comPtr, guid);
    }
    protected ISpeechLexiconWordJCW(IUnknown iUnknown) throws ComJniException {
        super(iUnknown, ISpeechLexiconWord.IID);
    }
    protected ISpeechLexiconWordJCW(IUnknown iUnknown, Guid guid) throws ComJniException {
        super(iUnknown, guid);
    }
    protected ISpeechLexiconWordJCW(int comPtr, boolean retain, boolean addRef) throws ComJniException {
        super(comPtr, ISpeechLexiconWord.IID, addRef);
    }
    protected ISpeechLexiconWordJCW(int comPtr, Guid guid, boolean addRef) throws ComJniException {
        super(comPtr, guid, addRef);
    }

	public int getLangId() throws ComJniException {
        // The single Variant is flagged true, which marks it as the slot that vtblCall writes the
        // result into; this method passes no inputs.
        Variant[] variants = new Variant[] {new Variant(0, (short) 3, true)};
		// Offsets rise by 4 for each later method of this interface: 28 for the language id, 32
		// for the type, 36 for the word and 40 for the pronunciations.
		int vtblOffset = 28;
		vtblCall(vtblOffset, variants, ISpeechLexiconWord.IID);
		// The result has to be read here, before the loop below releases the Variant that holds
		// it.
		int ret = variants[0].getInt();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}

	public int getType() throws ComJniException {
        Variant[] variants = new Variant[] {new Variant(0, (short) 3, true)};
		int vtblOffset = 32;
		vtblCall(vtblOffset, variants, ISpeechLexiconWord.IID);
		int ret = variants[0].toInt();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}

	public String getWord() throws ComJniException {
        String string = null;
        // The slot starts from a null String and is flagged true so that the call can fill it with
        // the word.
        Variant[] variants = new Variant[] {new Variant(string, (short) 8, true)};
		int vtblOffset = 36;
		vtblCall(vtblOffset, variants, ISpeechLexiconWord.IID);
		// The word is copied into a Java String before the Variant is released.
		String ret = variants[0].getString();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}

	public ISpeechLexiconPronunciations getPronunciations() throws ComJniException {
        ISpeechLexiconPronunciations lexiconPronunciations = null;
        Variant[] variants = new Variant[] {new Variant(lexiconPronunciations, true)};
		int vtblOffset = 40;
		vtblCall(vtblOffset, variants, ISpeechLexiconWord.IID);
		// Detaching takes the interface pointer out of the Variant, so the release loop below does
		// not also release the pronunciations interface.
		int unkPtr= variants[0].detachUnknownPtr();
		// Passing addRef false lets the new wrapper keep the reference that the call handed back,
		// instead of taking a second one.
		lexiconPronunciations = ISpeechLexiconPronunciationsJCW.getISpeechLexiconPronunciationsFromComPtr(unkPtr, false);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return lexiconPronunciations;
	}
}
