/*
 * Extends ISpStreamFormat with audio-device controls: state, format, status, buffer sizing, volume
 * and notify size. Getters take arrays or struct objects (SPAUDIOSTATUS, SPAUDIOBUFFERINFO) that
 * the implementation fills, while setters take plain values.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpAudio extends ISpStreamFormat {

	public static final Guid IID = new Guid(0xc05c768f, (short) 0xfae8,
			(short) 0x4ec2, new char[] {});

	public void setState(int NewState, long ullReserved) throws ComJniException;

	public void setFormat(Guid[] rguidFmtId, WaveFormatEx pWaveFormatEx)
			throws ComJniException;

	public void getStatus(SPAUDIOSTATUS pStatus) throws ComJniException;

	public void setBufferInfo(SPAUDIOBUFFERINFO pBuffInfo)
			throws ComJniException;

	public void getBufferInfo(SPAUDIOBUFFERINFO pBuffInfo)
			throws ComJniException;

	/**
	 * The default format comes back as NativeMemory rather than a WaveFormatEx, so the caller
	 * receives native memory here, unlike setFormat, which takes a Java WaveFormatEx.
	 */
	public void getDefaultFormat(Guid[] pFormatId, NativeMemory ppCoMemWaveFormatEx)
	throws ComJniException;

	public void eventHandle() throws ComJniException;

	public void getVolumeLevel(int[] pLevel) throws ComJniException;

	public void setVolumeLevel(int Level) throws ComJniException;

	public void getBufferNotifySize(int[] pcbSize) throws ComJniException;

	public void setBufferNotifySize(int cbSize) throws ComJniException;

}
