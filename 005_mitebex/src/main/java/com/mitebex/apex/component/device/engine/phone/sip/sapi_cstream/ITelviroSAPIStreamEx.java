/*
 * Declares the same five audio stream operations as ITelviroSAPIStream on an IUnknown base.
 * ITelviroSAPIStreamExJCW therefore reaches them without IDispatch, and IID names this interface
 * to COM.
 */
package com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ITelviroSAPIStreamEx extends IUnknown {
	public static Guid IID = new Guid((int)900852607, (short)21664, (short)20478, new char[] { });
  void addAudioData(byte[] s, int len, int bytes_per_sample) throws ComJniException;
  void set16BitsFormat(int flag) throws ComJniException;
  void purgeStream() throws ComJniException;
  void cleanUp() throws ComJniException;
  void restartStream() throws ComJniException;
}
