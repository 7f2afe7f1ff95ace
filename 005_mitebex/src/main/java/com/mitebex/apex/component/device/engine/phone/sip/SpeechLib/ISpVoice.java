/*
 * Drives speech output. The caller routes output with setOutput, picks a voice token, then queues
 * text with speak or audio with speakStream. Both speak methods report the stream number they were
 * given through an int array. Playback can be paused, resumed and skipped, and it can be tuned by
 * rate, volume and priority. waitUntilDone takes its timeout in milliseconds, and each getter
 * hands its value back through an array argument.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IStream;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.NativeStringsW;
import com.inzoom.util.Guid;

public interface ISpVoice extends ISpEventSource
{

 final public static Guid IID = new Guid(0x6c44df74, (short) 0x72b9, (short) 0x4992, new char[]{});

 void setOutput(IUnknown pUnkOutput, int fAllowFormatChanges) throws ComJniException;
 void getOutputObjectToken(ISpObjectToken[] ppObjectToken) throws ComJniException;
 void getOutputStream(ISpStreamFormat[] ppStream) throws ComJniException;
 void pause() throws ComJniException;
 void resume() throws ComJniException;
 void setVoice(ISpObjectToken pToken) throws ComJniException;
 void getVoice(ISpObjectToken[] ppToken) throws ComJniException;
 void speak(String pwcs, int dwFlags, int[] pulStreamNumber) throws ComJniException;
 void speakStream(IStream pStream, int dwFlags, int[] pulStreamNumber) throws ComJniException;
 /**
  * The last bookmark text comes back through the NativeStringsW holder, while the other status
  * fields are written into pStatus.
  */
 void getStatus(SPVOICESTATUS pStatus, NativeStringsW ppszLastBookmark) throws ComJniException;
 void skip(String pItemType, int lNumItems, int[] plNumSkipped) throws ComJniException;
 void setPriority(int ePriority) throws ComJniException;
 void getPriority(int[] pePriority) throws ComJniException;
 void setAlertBoundary(int eBoundary) throws ComJniException;
 void getAlertBoundary(int[] peBoundary) throws ComJniException;
 void setRate(int RateAdjust) throws ComJniException;
 void getRate(int[] pRateAdjust) throws ComJniException;
 /**
  * Volume is a short here, while ISpeechAudio takes an int for its volume setting.
  */
 void setVolume(short usVolume) throws ComJniException;
 void getVolume(short[] pusVolume) throws ComJniException;
 void waitUntilDone(int msTimeout) throws ComJniException;
 void setSyncSpeakTimeout(int msTimeout) throws ComJniException;
 void getSyncSpeakTimeout(int[] pmsTimeout) throws ComJniException;
 void speakCompleteEvent() throws ComJniException;
 void isUISupported(short[] pszTypeOfUI, NativeMemory pvExtraData, int cbExtraData, int[] pfSupported) throws ComJniException;
 void displayUI(_RemotableHandle hwndParent, short[] pszTitle, short[] pszDescription, NativeMemory pvExtraData, int cbExtraData) throws ComJniException;

}
