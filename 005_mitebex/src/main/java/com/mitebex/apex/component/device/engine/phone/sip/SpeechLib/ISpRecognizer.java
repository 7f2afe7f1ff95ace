/*
 * Declares a recognizer contract that the COM bridge maps onto a native object. Callers choose an
 * engine token, bind an input through setInput and open recognition contexts. They can also read
 * or change the recognizer's state. The methods return void, so their results come back through
 * the array arguments, and any failed call surfaces as a ComJniException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpRecognizer extends ISpProperties
{

 /**
  * Interface identifier the bridge uses to ask a native object for this contract.
  */
 final public static Guid IID = new Guid(0xc2b5f241, (short) 0xdaa0, (short) 0x4507, new char[]{});

 void setRecognizer(ISpObjectToken pRecognizer) throws ComJniException;
 void getRecognizer(ISpObjectToken[] ppRecognizer) throws ComJniException;
 /**
  * fAllowFormatChanges is an int rather than a boolean, so it carries the native flag value
  * unchanged.
  */
 void setInput(IUnknown punkInput, int fAllowFormatChanges) throws ComJniException;
 void getInputObjectToken(ISpObjectToken[] ppToken) throws ComJniException;
 void getInputStream(ISpStreamFormat[] ppStream) throws ComJniException;
 void createRecoContext(ISpRecoContext[] ppNewCtxt) throws ComJniException;
 void getRecoProfile(ISpObjectToken[] ppToken) throws ComJniException;
 void setRecoProfile(ISpObjectToken pToken) throws ComJniException;
 void isSharedInstance() throws ComJniException;
 void getRecoState(int[] pState) throws ComJniException;
 void setRecoState(int NewState) throws ComJniException;
 void getStatus(SPRECOGNIZERSTATUS pStatus) throws ComJniException;
 void getFormat(int WaveFormatType, Guid[] pFormatId, NativeMemory ppCoMemWFEX) throws ComJniException;
 void isUISupported(short[] pszTypeOfUI, NativeMemory pvExtraData, int cbExtraData, int[] pfSupported) throws ComJniException;
 void displayUI(_RemotableHandle hwndParent, short[] pszTitle, short[] pszDescription, NativeMemory pvExtraData, int cbExtraData) throws ComJniException;
 void emulateRecognition(ISpPhrase pPhrase) throws ComJniException;

}
