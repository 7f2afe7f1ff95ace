/*
 * Extends ISpPhrase with result data: timing, alternates, captured audio, playback, serialization
 * and rescaling of audio to another format. Element ranges are given as a start index plus a
 * count, and outputs go into caller arrays or native memory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpRecoResult extends ISpPhrase {

	public static final Guid IID = new Guid(0x20b053be, (short) 0xe235,
			(short) 0x43cd, new char[] {});

	public void getResultTimes(SPRECORESULTTIMES pTimes) throws ComJniException;

	/**
	 * ulRequestCount is how many alternates are asked for; ppPhrases receives them, and
	 * pcPhrasesReturned receives the number actually returned.
	 */
	public void getAlternates(int ulStartElement, int cElements,
			int ulRequestCount, ISpPhraseAlt[] ppPhrases,
			int[] pcPhrasesReturned) throws ComJniException;

	public void getAudio(int ulStartElement, int cElements,
			ISpStreamFormat[] ppStream) throws ComJniException;

	public void speakAudio(int ulStartElement, int cElements, int dwFlags,
			int[] pulStreamNumber) throws ComJniException;

	public void serialize(NativeMemory ppCoMemSerializedResult)
			throws ComJniException;

	public void scaleAudio(Guid[] pAudioFormatId, WaveFormatEx pWaveFormatEx)
			throws ComJniException;

	public void getRecoContext(ISpRecoContext[] ppRecoContext)
			throws ComJniException;

}
