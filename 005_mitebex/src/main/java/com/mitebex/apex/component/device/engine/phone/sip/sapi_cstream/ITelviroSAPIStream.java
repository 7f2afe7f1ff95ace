/*
 * Declares the audio stream operations reachable through COM automation, since it extends
 * IDispatch. ITelviroSAPIStreamJCW implements them, and each one reports COM failures as
 * ComJniException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ITelviroSAPIStream extends IDispatch {
	public static Guid IID = new Guid((int)-1116751984, (short)-18524, (short)19867, new char[] { });
  void addAudioData(byte[] s, int len, int bytes_per_sample) throws ComJniException;
  void set16BitsFormat(int flag) throws ComJniException;
  void purgeStream() throws ComJniException;
  void cleanUp() throws ComJniException;
  void restartStream() throws ComJniException;
}
