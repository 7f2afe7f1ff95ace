/*
 * Navigates a hierarchical store of named values. Each key holds binary, string and integer values
 * addressed by name. openKey and createKey return child keys of the same type, so a walk descends
 * by chaining calls.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechDataKey extends IDispatch
{

 final public static Guid IID = new Guid(0xce17c09b, (short) 0x4efa, (short) 0x44d5, new char[]{});

 void setBinaryValue(String ValueName, Variant Value) throws ComJniException;
 Variant getBinaryValue(String ValueName) throws ComJniException;
 void setStringValue(String ValueName, String Value) throws ComJniException;
 String getStringValue(String ValueName) throws ComJniException;
 void setLongValue(String ValueName, int Value) throws ComJniException;
 int getLongValue(String ValueName) throws ComJniException;
 ISpeechDataKey openKey(String SubKeyName) throws ComJniException;
 ISpeechDataKey createKey(String SubKeyName) throws ComJniException;
 void deleteKey(String SubKeyName) throws ComJniException;
 void deleteValue(String ValueName) throws ComJniException;
 /**
  * Enumeration is by integer index, and the name at that position comes back as a String.
  */
 String enumKeys(int Index) throws ComJniException;
 String enumValues(int Index) throws ComJniException;

}
