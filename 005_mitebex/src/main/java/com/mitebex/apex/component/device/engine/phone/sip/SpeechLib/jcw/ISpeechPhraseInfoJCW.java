/*
 * Wraps a COM phrase-information object behind the ISpeechPhraseInfo interface, so Java code can
 * read a recognized phrase's language, timing, audio sizes, text and attached rule, property,
 * element and replacement objects. Static factories turn a raw interface pointer or an IUnknown
 * into a wrapper, and they return null for a zero pointer or a null object. The constructors pass
 * the pointer and an interface id up to IDispatchJCW. Each getter builds a Variant array whose
 * last slot receives the result, invokes a numbered interface entry through vtblCall, copies the
 * result out and then releases every Variant in the array. The object getters pass the returned
 * pointer to the matching wrapper class's factory, so each result is itself a wrapper.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseElements;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseInfo;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseProperties;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseReplacements;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseRule;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechPhraseInfoJCW
    extends IDispatchJCW
    implements ISpeechPhraseInfo, IDispatch {

  // convert ComPtr to ISpeechPhraseInfo
  public static ISpeechPhraseInfo getISpeechPhraseInfoFromComPtr(int ptr,
      boolean fromLibrary) throws ComJniException {
    // A zero pointer is treated as no object, so callers get null rather than a wrapper around
    // nothing; fromLibrary goes to the base constructor unchanged and no interface id is passed.
    return ptr == 0 ? null : new ISpeechPhraseInfoJCW(ptr, fromLibrary);
  }

  public static ISpeechPhraseInfo getISpeechPhraseInfoFromComPtr(int ptr) throws
      ComJniException {
    // Unlike the overload above, this one binds the wrapper to this interface's IID.
    return ptr == 0 ? null : new ISpeechPhraseInfoJCW(ptr);
  }

  public static ISpeechPhraseInfo getISpeechPhraseInfoFromUnknown(IUnknown
      obj) throws ComJniException {
    // Null in gives null out; otherwise the wrapper is built from the IUnknown against this
    // interface's IID.
    return obj == null ? null : new ISpeechPhraseInfoJCW(obj);
  }

  public static ISpeechPhraseInfo convertComPtrToISpeechPhraseInfo(int ptr,
      boolean fromLibrary) throws ComJniException {
    // The literal true only selects the three-argument constructor, which supplies this
    // interface's IID together with fromLibrary.
    return ptr == 0 ? null : new ISpeechPhraseInfoJCW(ptr, true, fromLibrary);
  }

  protected ISpeechPhraseInfoJCW(int ptr, boolean fromLibrary) throws
      ComJniException {
    super(ptr, fromLibrary);
  }

  protected ISpeechPhraseInfoJCW(int ptr) throws ComJniException {
    super(ptr, ISpeechPhraseInfo.IID);
  }

  protected ISpeechPhraseInfoJCW(int ptr, Guid id) throws ComJniException {
    super(ptr, id);
  }

  protected ISpeechPhraseInfoJCW(IUnknown obj) throws ComJniException {
    super(obj, ISpeechPhraseInfo.IID);
  }

  protected ISpeechPhraseInfoJCW(IUnknown obj, Guid id) throws ComJniException {
    super(obj, id);
  }

  // convert ComPtr to ISpeechPhraseInfo
  protected ISpeechPhraseInfoJCW(int ptr, boolean dummy, boolean fromLibrary) throws
      ComJniException {
    // The dummy argument is ignored; it exists so this overload differs from the two-argument
    // (int, boolean) constructor.
    super(ptr, ISpeechPhraseInfo.IID, fromLibrary);
  }

  protected ISpeechPhraseInfoJCW(int ptr, Guid id, boolean fromLibrary) throws
      ComJniException {
    super(ptr, id, fromLibrary);
  }

  // ISpeechPhraseInfo methods

  public int getLanguageId() throws ComJniException {
    // A single integer out slot receives the result; getAudioSizeBytes, getRetainedSizeBytes and
    // getAudioSizeTime repeat this shape with their own entry numbers.
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(0, (short) 3, true);
    // The first argument selects which interface entry is invoked; each getter in this class uses
    // a distinct number, so swapping two would call a different member.
    vtblCall(28, _param, ISpeechPhraseInfo.IID);
    int retVal = _param[0].getInt();
    // Release happens only after the result has been read from the slot; reading it after this
    // loop would touch a released Variant.
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public Variant getGrammarId() throws ComJniException {
    // An empty Variant is wrapped as the out slot, so whatever type the object returns comes back
    // as a Variant; getStartTime, getAudioStreamPosition, getEnginePrivateData and saveToMemory
    // use the same shape.
    Variant varPtr = new Variant();
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(varPtr, true);
    vtblCall(32, _param, ISpeechPhraseInfo.IID);
    Variant retVal = _param[0].getVariant();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public Variant getStartTime() throws ComJniException {
    Variant varPtr = new Variant();
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(varPtr, true);
    vtblCall(36, _param, ISpeechPhraseInfo.IID);
    Variant retVal = _param[0].getVariant();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public Variant getAudioStreamPosition() throws ComJniException {
    Variant varPtr = new Variant();
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(varPtr, true);
    vtblCall(40, _param, ISpeechPhraseInfo.IID);
    Variant retVal = _param[0].getVariant();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public int getAudioSizeBytes() throws ComJniException {
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(0, (short) 3, true);
    vtblCall(44, _param, ISpeechPhraseInfo.IID);
    int retVal = _param[0].getInt();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public int getRetainedSizeBytes() throws ComJniException {
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(0, (short) 3, true);
    vtblCall(48, _param, ISpeechPhraseInfo.IID);
    int retVal = _param[0].getInt();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public int getAudioSizeTime() throws ComJniException {
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(0, (short) 3, true);
    vtblCall(52, _param, ISpeechPhraseInfo.IID);
    int retVal = _param[0].getInt();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public ISpeechPhraseRule getRule() throws ComJniException {
    // The null typed reference only picks the Variant constructor for an interface out slot.
    ISpeechPhraseRule ptr = (ISpeechPhraseRule) null;
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(ptr, true);
    vtblCall(56, _param, ISpeechPhraseInfo.IID);
    // The pointer is detached from the slot before the release loop runs, and the factory maps a
    // zero pointer to null, so a phrase with no rule object yields null here.
    ISpeechPhraseRule retVal =
        ISpeechPhraseRuleJCW.getISpeechPhraseRuleFromComPtr(_param[0].
        detachUnknownPtr(), false);
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public ISpeechPhraseProperties getProperties() throws ComJniException {
    ISpeechPhraseProperties ptr = (ISpeechPhraseProperties) null;
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(ptr, true);
    vtblCall(60, _param, ISpeechPhraseInfo.IID);
    // As in getRule, a zero pointer becomes null; getElements and getReplacements follow the same
    // steps with their own wrapper factories.
    ISpeechPhraseProperties retVal =
        ISpeechPhrasePropertiesJCW.getISpeechPhrasePropertiesFromComPtr(
        _param[0].detachUnknownPtr(), false);
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public ISpeechPhraseElements getElements() throws ComJniException {
    ISpeechPhraseElements ptr = (ISpeechPhraseElements) null;
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(ptr, true);
    vtblCall(64, _param, ISpeechPhraseInfo.IID);
    ISpeechPhraseElements retVal =
        ISpeechPhraseElementsJCW.getISpeechPhraseElementsFromComPtr(_param[0].
        detachUnknownPtr(), false);
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public ISpeechPhraseReplacements getReplacements() throws ComJniException {
    ISpeechPhraseReplacements ptr = (ISpeechPhraseReplacements) null;
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(ptr, true);
    vtblCall(68, _param, ISpeechPhraseInfo.IID);
    ISpeechPhraseReplacements retVal =
        ISpeechPhraseReplacementsJCW.getISpeechPhraseReplacementsFromComPtr(
        _param[0].detachUnknownPtr(), false);
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public String getEngineId() throws ComJniException {
    String val_parm = (String) null;
    Variant[] _param = new Variant[1];
    // String out slots in these wrappers are all tagged with code 8; the result is read with
    // getString before release.
    _param[0] = new Variant(val_parm, (short) 8, true);
    vtblCall(72, _param, ISpeechPhraseInfo.IID);
    String retVal = _param[0].getString();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public Variant getEnginePrivateData() throws ComJniException {
    Variant varPtr = new Variant();
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(varPtr, true);
    vtblCall(76, _param, ISpeechPhraseInfo.IID);
    Variant retVal = _param[0].getVariant();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public Variant saveToMemory() throws ComJniException {
    Variant varPtr = new Variant();
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(varPtr, true);
    vtblCall(80, _param, ISpeechPhraseInfo.IID);
    Variant retVal = _param[0].getVariant();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public String getText() throws ComJniException {
    // The default chain runs getText() to getText(0), to getText(0, -1), to getText(0, -1, true),
    // so the no-argument form passes start 0, length -1 and useReplacements true.
    return getText(0);
  }

  public String getText(int start) throws ComJniException {
    return getText(start, -1);
  }

  public String getText(int start, int length) throws ComJniException {
    return getText(start, length, true);
  }

  public String getText(int start, int length, boolean useReplacements) throws
      ComJniException {
    String val_parm = (String) null;
    // Three input slots flagged false are followed by one output slot flagged true, and the result
    // is read from index 3, so these four assignments must stay in the interface's parameter
    // order.
    Variant[] _param = new Variant[4];
    _param[0] = new Variant(start, (short) 3, false);
    _param[1] = new Variant(length, (short) 3, false);
    _param[2] = new Variant(useReplacements, false);
    _param[3] = new Variant(val_parm, (short) 8, true);
    vtblCall(84, _param, ISpeechPhraseInfo.IID);
    String retVal = _param[3].getString();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public int getDisplayAttributes() throws ComJniException {
    // Defaults follow the same chain as getText: start 0, length -1 and useReplacements true.
    return getDisplayAttributes(0);
  }

  public int getDisplayAttributes(int start) throws ComJniException {
    return getDisplayAttributes(start, -1);
  }

  public int getDisplayAttributes(int start, int length) throws ComJniException {
    return getDisplayAttributes(start, length, true);
  }

  public int getDisplayAttributes(int start, int length,
      boolean useReplacements) throws ComJniException {
    Variant[] _param = new Variant[4];
    _param[0] = new Variant(start, (short) 3, false);
    _param[1] = new Variant(length, (short) 3, false);
    _param[2] = new Variant(useReplacements, false);
    _param[3] = new Variant(0, (short) 3, true);
    vtblCall(88, _param, ISpeechPhraseInfo.IID);
    // Unlike the integer getters above, this slot is read with toInt rather than getInt.
    int retVal = _param[3].toInt();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

}
