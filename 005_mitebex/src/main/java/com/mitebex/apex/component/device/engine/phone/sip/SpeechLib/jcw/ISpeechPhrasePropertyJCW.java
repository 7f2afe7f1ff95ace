/*
 * Wraps one phrase property from a COM recognition result behind ISpeechPhraseProperty, exposing
 * its name, id, value, first element and element count, two confidence readings, and links to its
 * parent and child properties. getParent returns another wrapper of this class, and getChildren
 * returns an ISpeechPhrasePropertiesJCW whose item calls return this class again, so properties
 * can be walked as a tree together with the collection wrapper. Factories return null for a zero
 * pointer or a null object. Each getter fills one out slot, invokes a numbered interface entry,
 * copies the result and releases the slot.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseProperties;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseProperty;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechPhrasePropertyJCW
    extends IDispatchJCW
    implements ISpeechPhraseProperty, IDispatch {

  // convert ComPtr to ISpeechPhraseProperty
  public static ISpeechPhraseProperty getISpeechPhrasePropertyFromComPtr(int ptr,
      boolean fromLibrary) throws ComJniException {
    // A zero pointer yields null; the child and parent getters below rely on this to report a
    // missing link as null.
    return ptr == 0 ? null : new ISpeechPhrasePropertyJCW(ptr, fromLibrary);
  }

  public static ISpeechPhraseProperty getISpeechPhrasePropertyFromComPtr(
      int ptr) throws ComJniException {
    return ptr == 0 ? null : new ISpeechPhrasePropertyJCW(ptr);
  }

  public static ISpeechPhraseProperty getISpeechPhrasePropertyFromUnknown(
      IUnknown obj) throws ComJniException {
    return obj == null ? null : new ISpeechPhrasePropertyJCW(obj);
  }

  public static ISpeechPhraseProperty convertComPtrToISpeechPhraseProperty(
      int ptr, boolean fromLibrary) throws ComJniException {
    // The literal true only selects the three-argument constructor, which adds this interface's
    // IID alongside fromLibrary.
    return ptr == 0 ? null : new ISpeechPhrasePropertyJCW(ptr, true, fromLibrary);
  }

  protected ISpeechPhrasePropertyJCW(int ptr, boolean fromLibrary) throws
      ComJniException {
    super(ptr, fromLibrary);
  }

  protected ISpeechPhrasePropertyJCW(int ptr) throws ComJniException {
    super(ptr, ISpeechPhraseProperty.IID);
  }

  protected ISpeechPhrasePropertyJCW(int ptr, Guid id) throws ComJniException {
    super(ptr, id);
  }

  protected ISpeechPhrasePropertyJCW(IUnknown obj) throws ComJniException {
    super(obj, ISpeechPhraseProperty.IID);
  }

  protected ISpeechPhrasePropertyJCW(IUnknown obj, Guid id) throws
      ComJniException {
    super(obj, id);
  }

  // convert ComPtr to ISpeechPhraseProperty
  protected ISpeechPhrasePropertyJCW(int ptr, boolean dummy, boolean fromLibrary) throws
      ComJniException {
    // The dummy argument is ignored; it only keeps this overload distinct from the (int, boolean)
    // constructor.
    super(ptr, ISpeechPhraseProperty.IID, fromLibrary);
  }

  protected ISpeechPhrasePropertyJCW(int ptr, Guid id, boolean fromLibrary) throws
      ComJniException {
    super(ptr, id, fromLibrary);
  }

  // ISpeechPhraseProperty methods

  public String getName() throws ComJniException {
    // A null String tagged with code 8 marks the slot as a string output, and the result is read
    // with getString before release.
    String val_parm = (String) null;
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(val_parm, (short) 8, true);
    vtblCall(28, _param, ISpeechPhraseProperty.IID);
    String retVal = _param[0].getString();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public int getId() throws ComJniException {
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(0, (short) 3, true);
    vtblCall(32, _param, ISpeechPhraseProperty.IID);
    int retVal = _param[0].getInt();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public Variant getValue() throws ComJniException {
    // The value may be of any type, so it is returned as a Variant taken from an out slot built
    // around an empty one.
    Variant varPtr = new Variant();
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(varPtr, true);
    vtblCall(36, _param, ISpeechPhraseProperty.IID);
    Variant retVal = _param[0].getVariant();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public int getFirstElement() throws ComJniException {
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(0, (short) 3, true);
    vtblCall(40, _param, ISpeechPhraseProperty.IID);
    int retVal = _param[0].getInt();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public int getNumberOfElements() throws ComJniException {
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(0, (short) 3, true);
    vtblCall(44, _param, ISpeechPhraseProperty.IID);
    int retVal = _param[0].getInt();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public float getEngineConfidence() throws ComJniException {
    Variant[] _param = new Variant[1];
    // A float zero builds the out slot, so this reading comes back as a float, unlike
    // getConfidence, which returns an int.
    _param[0] = new Variant((float) 0., true);
    vtblCall(48, _param, ISpeechPhraseProperty.IID);
    float retVal = _param[0].getFloat();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public int getConfidence() throws ComJniException {
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(0, (short) 3, true);
    vtblCall(52, _param, ISpeechPhraseProperty.IID);
    // This slot is read with toInt rather than getInt, as getDisplayAttributes does on the
    // phrase-info wrapper.
    int retVal = _param[0].toInt();
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public ISpeechPhraseProperty getParent() throws ComJniException {
    ISpeechPhraseProperty ptr = (ISpeechPhraseProperty) null;
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(ptr, true);
    vtblCall(56, _param, ISpeechPhraseProperty.IID);
    // Wrapping uses this same class's factory after detaching the pointer, so a zero parent
    // pointer yields null instead of a wrapper.
    ISpeechPhraseProperty retVal =
        ISpeechPhrasePropertyJCW.getISpeechPhrasePropertyFromComPtr(_param[0].
        detachUnknownPtr(), false);
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

  public ISpeechPhraseProperties getChildren() throws ComJniException {
    ISpeechPhraseProperties ptr = (ISpeechPhraseProperties) null;
    Variant[] _param = new Variant[1];
    _param[0] = new Variant(ptr, true);
    vtblCall(60, _param, ISpeechPhraseProperty.IID);
    // Children come back as a collection wrapper, and a zero pointer yields null through that
    // wrapper's factory.
    ISpeechPhraseProperties retVal =
        ISpeechPhrasePropertiesJCW.getISpeechPhrasePropertiesFromComPtr(
        _param[0].detachUnknownPtr(), false);
    for (int i = 0; i < _param.length; i++) {
      _param[i].release();
    }
    return retVal;
  }

}
