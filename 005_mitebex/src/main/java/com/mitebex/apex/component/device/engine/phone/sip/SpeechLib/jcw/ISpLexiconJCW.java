/*
 * Lets Java code reach a native COM lexicon through the ISpLexicon interface, using vtblCall slots
 * 12 to 32. Word strings and pronunciation strings travel as short arrays. A one-element array is
 * sent as a single by-reference value and read back into index 0; any other array goes through
 * wrapCStyleArray and is copied back with getCStyleArrayValues. Integer out-parameters such as the
 * generation and cookie work the same way and are read back with getInt. The word-list structs are
 * passed by reference to their own buffers and are not copied back on the Java side. The factories
 * return null for a zero pointer or a null IUnknown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpLexicon;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPWORDLIST;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.SPWORDPRONUNCIATIONLIST;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpLexiconJCW extends IUnknownJCW implements ISpLexicon, IUnknown {
    public static ISpLexicon getISpLexiconFromComPtr(int comPtr, boolean addRef) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpLexiconJCW(comPtr, addRef);
    }
    
    public static ISpLexicon getISpLexiconFromComPtr(int comPtr) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpLexiconJCW(comPtr);
    }
    
    public static ISpLexicon getISpLexiconFromUnknown(IUnknown unk) throws ComJniException {
	if (unk == null) return null;
	return new ISpLexiconJCW(unk);
    }
    
    /**
     * Only takeOwnership and ISpLexicon.IID reach the base constructor; the true passed here as
     * addRef is not forwarded.
     */
    public static ISpLexicon convertComPtrToISpLexicon(int comPtr, boolean takeOwnership) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpLexiconJCW(comPtr, true, takeOwnership);
    }
    
    /**
     * Only this constructor leaves the interface ID out of the base call.
     */
    protected ISpLexiconJCW(int comPtr, boolean addRef) throws ComJniException {
	super(comPtr, addRef);
    }
    
    protected ISpLexiconJCW(int comPtr) throws ComJniException {
	super(comPtr, ISpLexicon.IID);
    }
    
    protected ISpLexiconJCW(int comPtr, Guid interfaceID) throws ComJniException {
	super(comPtr, interfaceID);
    }
    
    protected ISpLexiconJCW(IUnknown unk) throws ComJniException {
	super(unk, ISpLexicon.IID);
    }
    
    protected ISpLexiconJCW(IUnknown unk, Guid interfaceID) throws ComJniException {
	super(unk, interfaceID);
    }
    
    protected ISpLexiconJCW(int comPtr, boolean addRef, boolean takeOwnership) throws ComJniException {
	super(comPtr, ISpLexicon.IID, takeOwnership);
    }
    
    protected ISpLexiconJCW(int comPtr, Guid interfaceID, boolean takeOwnership) throws ComJniException {
	super(comPtr, interfaceID, takeOwnership);
    }
    
    /**
     * psz is in-out and sits at args[0]; LangId (code 18) and dwFlags (code 19) go by value.
     * pWordPronunciationList is passed as its buffer address, or 0 when null, so any results stay
     * in that buffer rather than being copied into Java fields.
     */
    public void getPronunciations(short[] psz, short LangId, int dwFlags, SPWORDPRONUNCIATIONLIST pWordPronunciationList) throws ComJniException {
	Variant[] args = new Variant[] {
	    (psz != null && psz.length == 1)
	    ?
	    new Variant(psz[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(psz, (short) 18)
	    ,
	    
	    new Variant(LangId, (short) 18, false),
	    new Variant(dwFlags, (short) 19, false),
	    Variant.createByRefWrapper((pWordPronunciationList == null) ? 0 : pWordPronunciationList.getBuffer())
	};
	vtblCall(12, args, ISpLexicon.IID);
	if (psz != null && psz.length == 1) {
	    psz[0] = args[0].getShort();
	} else {
	    args[0].getCStyleArrayValues(psz);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * The word sits at args[0] and the pronunciation at args[3], and both are read back after the
     * call by the length rule. ePartOfSpeech goes by value with type code 3.
     */
    public void addPronunciation(short[] psz, short LangId, int ePartOfSpeech, short[] pszPronunciation) throws ComJniException {
	Variant[] args = new Variant[] {
	    (psz != null && psz.length == 1)
	    ?
	    new Variant(psz[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(psz, (short) 18)
	    ,
	    
	    new Variant(LangId, (short) 18, false),
	    new Variant(ePartOfSpeech, (short) 3, false),
	    (pszPronunciation != null && pszPronunciation.length == 1)
	    ?
	    new Variant(pszPronunciation[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(pszPronunciation, (short) 18)
	};
	vtblCall(16, args, ISpLexicon.IID);
	if (psz != null && psz.length == 1) {
	    psz[0] = args[0].getShort();
	} else {
	    args[0].getCStyleArrayValues(psz);
	}
	if (pszPronunciation != null && pszPronunciation.length == 1) {
	    pszPronunciation[0] = args[3].getShort();
	} else {
	    args[3].getCStyleArrayValues(pszPronunciation);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * This has the same argument layout and copy-back as addPronunciation but calls slot 20
     * instead of 16.
     */
    public void removePronunciation(short[] psz, short LangId, int ePartOfSpeech, short[] pszPronunciation) throws ComJniException {
	Variant[] args = new Variant[] {
	    (psz != null && psz.length == 1)
	    ?
	    new Variant(psz[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(psz, (short) 18)
	    ,
	    
	    new Variant(LangId, (short) 18, false),
	    new Variant(ePartOfSpeech, (short) 3, false),
	    (pszPronunciation != null && pszPronunciation.length == 1)
	    ?
	    new Variant(pszPronunciation[0], (short) 18, true)
	    :
	    Variant.wrapCStyleArray(pszPronunciation, (short) 18)
	};
	vtblCall(20, args, ISpLexicon.IID);
	if (psz != null && psz.length == 1) {
	    psz[0] = args[0].getShort();
	} else {
	    args[0].getCStyleArrayValues(psz);
	}
	if (pszPronunciation != null && pszPronunciation.length == 1) {
	    pszPronunciation[0] = args[3].getShort();
	} else {
	    args[3].getCStyleArrayValues(pszPronunciation);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * With new int[1], the array is sent as one by-reference value of type code 19, and the value
     * the native call leaves there ends up in pdwGeneration[0]. Any other length goes through
     * wrapCStyleArray.
     */
    public void getGeneration(int[] pdwGeneration) throws ComJniException {
	Variant[] args = new Variant[] {
	    (pdwGeneration != null && pdwGeneration.length == 1)
	    ?
	    new Variant(pdwGeneration[0], (short) 19, true)
	    :
	    Variant.wrapCStyleArray(pdwGeneration, (short) 19)
	};
	vtblCall(24, args, ISpLexicon.IID);
	if (pdwGeneration != null && pdwGeneration.length == 1) {
	    pdwGeneration[0] = args[0].getInt();
	} else {
	    args[0].getCStyleArrayValues(pdwGeneration);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * dwFlags is sent by value at args[0]; the cookie is in-out at args[1] and copied back
     * afterwards, while pWordList is handed over as its buffer address, or 0 when null.
     */
    public void getGenerationChange(int dwFlags, int[] pdwCookie, SPWORDLIST pWordList) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(dwFlags, (short) 19, false),
	    (pdwCookie != null && pdwCookie.length == 1)
	    ?
	    new Variant(pdwCookie[0], (short) 19, true)
	    :
	    Variant.wrapCStyleArray(pdwCookie, (short) 19)
	    ,
	    
	    Variant.createByRefWrapper((pWordList == null) ? 0 : pWordList.getBuffer())
	};
	vtblCall(28, args, ISpLexicon.IID);
	if (pdwCookie != null && pdwCookie.length == 1) {
	    pdwCookie[0] = args[1].getInt();
	} else {
	    args[1].getCStyleArrayValues(pdwCookie);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
    
    /**
     * The generation at args[1] and the cookie at args[2] are both in-out; each is read back
     * independently by its own length test.
     */
    public void getWords(int dwFlags, int[] pdwGeneration, int[] pdwCookie, SPWORDLIST pWordList) throws ComJniException {
	Variant[] args = new Variant[] {
	    new Variant(dwFlags, (short) 19, false),
	    (pdwGeneration != null && pdwGeneration.length == 1)
	    ?
	    new Variant(pdwGeneration[0], (short) 19, true)
	    :
	    Variant.wrapCStyleArray(pdwGeneration, (short) 19)
	    ,
	    
	    (pdwCookie != null && pdwCookie.length == 1)
	    ?
	    new Variant(pdwCookie[0], (short) 19, true)
	    :
	    Variant.wrapCStyleArray(pdwCookie, (short) 19)
	    ,
	    
	    Variant.createByRefWrapper((pWordList == null) ? 0 : pWordList.getBuffer())
	};
	vtblCall(32, args, ISpLexicon.IID);
	if (pdwGeneration != null && pdwGeneration.length == 1) {
	    pdwGeneration[0] = args[1].getInt();
	} else {
	    args[1].getCStyleArrayValues(pdwGeneration);
	}
	if (pdwCookie != null && pdwCookie.length == 1) {
	    pdwCookie[0] = args[2].getInt();
	} else {
	    args[2].getCStyleArrayValues(pdwCookie);
	}
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
}
