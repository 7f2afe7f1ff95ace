/*
 * Wraps a native COM collection of lexicon words and exposes its count, indexed access and an
 * enumerator object. The factories return null for a zero pointer or a null IUnknown; otherwise
 * they build the wrapper through constructors that forward the pointer, an optional interface id
 * and the addRef choice to IDispatchJCW. Each method lays out its arguments as Variants, with
 * inputs first and the result slot last. It then invokes the method at a fixed byte offset of
 * ISpeechLexiconWords, pulls out the result and releases all the Variants. Items come back wrapped
 * as ISpeechLexiconWordJCW.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexiconWord;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechLexiconWords;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

/*
 * Java COM JNI Wrapper classes.
 */
public class ISpeechLexiconWordsJCW extends IDispatchJCW implements ISpeechLexiconWords, IDispatch {
    static public ISpeechLexiconWords getISpeechLexiconWordsFromComPtr(int comPtr, boolean addRef) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechLexiconWordsJCW(comPtr, addRef);
    }
    static public ISpeechLexiconWords getISpeechLexiconWordsFromComPtr(int comPtr) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechLexiconWordsJCW(comPtr);
    }
    static public ISpeechLexiconWords getISpeechLexiconWordsFromUnknown(IUnknown unk) throws ComJniException {
    	if (unk == null) return null;
        return (ISpeechLexiconWords) new ISpeechLexiconWordsJCW(unk);
    }
    /**
     * The retain value becomes the addRef flag that is passed to the base class.
     */
    static public ISpeechLexiconWords convertComPtrToISpeechLexiconWords(int comPtr, boolean retain) throws ComJniException {
    	if (comPtr == 0) return null;
        return new ISpeechLexiconWordsJCW(comPtr, true, retain);
    }
    protected ISpeechLexiconWordsJCW(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }
    protected ISpeechLexiconWordsJCW(int comPtr) throws ComJniException {
        super(comPtr, ISpeechLexiconWords.IID);    
    }
    protected ISpeechLexiconWordsJCW(int comPtr, Guid guid) throws ComJniException {
        super(comPtr, guid);
    }
    protected ISpeechLexiconWordsJCW(IUnknown iUnknown) throws ComJniException {
        super(iUnknown, ISpeechLexiconWords.IID);
    }
    protected ISpeechLexiconWordsJCW(IUnknown iUnknown, Guid guid) throws ComJniException {
        super(iUnknown, guid);
    }
    protected ISpeechLexiconWordsJCW(int comPtr, boolean retain, boolean addRef) throws ComJniException {
        super(comPtr, ISpeechLexiconWords.IID, addRef);
    }
    protected ISpeechLexiconWordsJCW(int comPtr, Guid guid, boolean addRef) throws ComJniException {
        super(comPtr, guid, addRef);
    }
	public int getCount() throws ComJniException {
        // The count slot is flagged true so the call writes into it; offset 28 is used for the
        // count, 32 for item and 36 for the enumerator.
        Variant[] variants = new Variant[] {new Variant(0, (short) 3, true)};
		int vtblOffset = 28;
		vtblCall(vtblOffset, variants, ISpeechLexiconWords.IID);
		int ret = variants[0].getInt();
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return ret;
	}

	public ISpeechLexiconWord item(int index) throws ComJniException {
        ISpeechLexiconWord lexiconWord = null;
        // The index goes in as an input Variant flagged false and sits ahead of the result slot,
        // because the call matches its arguments by position.
        Variant[] variants = new Variant[] {new Variant(index, (short) 3, false), new Variant(lexiconWord, true)}; // Input first.
		int vtblOffset = 32;
		vtblCall(vtblOffset, variants, ISpeechLexiconWords.IID);
		// If the pointer detached here is 0, the factory below returns null rather than a wrapper,
		// so callers of item must handle null.
		int unkPtr= variants[1].detachUnknownPtr();
		lexiconWord = ISpeechLexiconWordJCW.getISpeechLexiconWordFromComPtr(unkPtr, false);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return lexiconWord;
	}

	public IUnknown get_NewEnum() throws ComJniException {
        IUnknown unknown = null;
        Variant[] variants = new Variant[] {new Variant(unknown, true)};
		int vtblOffset = 36;
		vtblCall(vtblOffset, variants, ISpeechLexiconWords.IID);
		int unkPtr= variants[0].detachUnknownPtr();
		// The enumerator is returned as a bare IUnknown wrapper, built with addRef false so that
		// it takes over the reference the call returned.
		unknown = IUnknownJCW.getIUnknownFromComPtr(unkPtr, false);
		for (int i = 0; i < variants.length; i++) {
			variants[i].release();
		}
		return unknown;
	}

}
