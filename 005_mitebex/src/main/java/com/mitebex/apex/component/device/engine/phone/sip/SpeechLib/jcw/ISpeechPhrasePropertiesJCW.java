/*
 * Wraps a COM collection of phrase properties behind ISpeechPhraseProperties, giving a count,
 * indexed access and an enumerator object. The factories and constructors work as in the other
 * wrappers here: a zero pointer or a null IUnknown yields null, and otherwise the pointer is bound
 * to IDispatchJCW with this interface's IID or a given one. Each call fills an out slot in a
 * Variant array, invokes a numbered interface entry, copies the result and then releases the
 * array.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseProperties;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseProperty;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpeechPhrasePropertiesJCW
    extends IDispatchJCW
    implements ISpeechPhraseProperties, IDispatch {

  // convert ComPtr to ISpeechPhraseProperties
  public static ISpeechPhraseProperties getISpeechPhrasePropertiesFromComPtr(
      int ptr, boolean fromLibrary) throws ComJniException {
    return ptr == 0 ? null : new ISpeechPhrasePropertiesJCW(ptr, fromLibrary);
  }

  public static ISpeechPhraseProperties getISpeechPhrasePropertiesFromComPtr(
      int ptr) throws ComJniException {
    return ptr == 0 ? null : new ISpeechPhrasePropertiesJCW(ptr);
  }

  public static ISpeechPhraseProperties getISpeechPhrasePropertiesFromUnknown(
      IUnknown obj) throws ComJniException {
    return obj == null ? null : new ISpeechPhrasePropertiesJCW(obj);
  }

  public static ISpeechPhraseProperties
      convertComPtrToISpeechPhraseProperties(int ptr, boolean fromLibrary) throws
      ComJniException {
    // The literal true only selects the three-argument constructor, which adds this interface's
    // IID alongside fromLibrary.
    return ptr == 0 ? null : new ISpeechPhrasePropertiesJCW(ptr, true,
        fromLibrary);
  }

  protected ISpeechPhrasePropertiesJCW(int ptr, boolean fromLibrary) throws
      ComJniException {
    super(ptr, fromLibrary);
  }

  protected ISpeechPhrasePropertiesJCW(int ptr) throws ComJniException {
    super(ptr, ISpeechPhraseProperties.IID);
  }

  protected ISpeechPhrasePropertiesJCW(int ptr, Guid id) throws ComJniException {
    super(ptr, id);
  }

  protected ISpeechPhrasePropertiesJCW(IUnknown obj) throws ComJniException {
    super(obj, ISpeechPhraseProperties.IID);
  }

  protected ISpeechPhrasePropertiesJCW(IUnknown obj, Guid id) throws
      ComJniException {
    super(obj, id);
  }

  // convert ComPtr to ISpeechPhraseProperties
  protected ISpeechPhrasePropertiesJCW(int ptr, boolean dummy,
      boolean fromLibrary) throws ComJniException {
    super(ptr, ISpeechPhraseProperties.IID, fromLibrary);
  }

  protected ISpeechPhrasePropertiesJCW(int ptr, Guid id,
      boolean fromLibrary) throws ComJniException {
    super(ptr, id, fromLibrary);
  }

  // ISpeechPhraseProperties methods

  public int getCount() throws ComJniException {
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(0, (short) 3, true);
    // The count is read into a single integer out slot and copied out before the release loop.
    vtblCall(28, _param, ISpeechPhraseProperties.IID);
    int retVal = _param[0].getInt();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public ISpeechPhraseProperty item(final int index) throws ComJniException {
    ISpeechPhraseProperty ptr = (ISpeechPhraseProperty) null;
    Variant[] _param = new Variant[2];
    // The index goes in as an input slot ahead of the output slot; no range check is made here, so
    // an out-of-range index is left to the COM object, and a zero result pointer becomes null.
    _param[0] = new Variant(index, (short) 3, false);
    _param[1] = new Variant(ptr, true);
    vtblCall(32, _param, ISpeechPhraseProperties.IID);
    ISpeechPhraseProperty retVal =
        ISpeechPhrasePropertyJCW.getISpeechPhrasePropertyFromComPtr(_param[1].
        detachUnknownPtr(), false);
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public IUnknown get_NewEnum() throws ComJniException {
    IUnknown ptr = (IUnknown) null;
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(ptr, true);
    vtblCall(36, _param, ISpeechPhraseProperties.IID);
    // The enumerator comes back as a plain IUnknown wrapper, not a typed one, so the caller gets
    // no typed enumeration methods from it.
    IUnknown retVal = IUnknownJCW.getIUnknownFromComPtr(_param[0].
        detachUnknownPtr(), false);
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

}
