/*
 * Extends ISpEventSource with a recognition context that links a recognizer, its grammars and a
 * voice. createGrammar makes grammars keyed by a 64-bit id; pause, resume and setContextState
 * control the context; and deserializeResult rebuilds an ISpRecoResult from an SPSERIALIZEDRESULT.
 * Setters pass values in directly, while getters fill caller arrays or status objects.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpRecoContext extends ISpEventSource {

	public static final Guid IID = new Guid(0xf740a62f, (short) 0x7c15,
			(short) 0x489e, new char[] {});

	public void getRecognizer(ISpRecognizer[] ppRecognizer)
			throws ComJniException;

	public void createGrammar(long ullGrammarId, ISpRecoGrammar[] ppGrammar) throws ComJniException;

	public void getStatus(SPRECOCONTEXTSTATUS pStatus) throws ComJniException;

	public void getMaxAlternates(int[] pcAlternates) throws ComJniException;

	public void setMaxAlternates(int cAlternates) throws ComJniException;

	public void setAudioOptions(int Options, Guid[] pAudioFormatId,
			WaveFormatEx pWaveFormatEx) throws ComJniException;

	/**
	 * Audio options come back as an int flag array, a format Guid array and the format itself as
	 * native memory. setAudioOptions takes a WaveFormatEx object instead.
	 */
	public void getAudioOptions(int[] pOptions, Guid[] pAudioFormatId,
			NativeMemory ppCoMemWFEX)
			throws ComJniException;

	public void deserializeResult(SPSERIALIZEDRESULT pSerializedResult,
			ISpRecoResult[] ppResult) throws ComJniException;

	public void bookmark(int Options, long ullStreamPosition, int lparamEvent)
	throws ComJniException;

	/**
	 * Adaptation text is a Java String whose character count cch is passed separately.
	 */
	public void setAdaptationData(String pAdaptationData,
			int cch) throws ComJniException;

	public void pause(int dwReserved) throws ComJniException;

	public void resume(int dwReserved) throws ComJniException;

	public void setVoice(ISpVoice pVoice, int fRetainUserOverrides) throws ComJniException;

	public void getVoice(ISpVoice[] ppVoice) throws ComJniException;

	public void setVoicePurgeEvent(long ullEventInterest) throws ComJniException;

	public void getVoicePurgeEvent(long[] pullEventInterest) throws ComJniException;

	public void setContextState(int eContextState) throws ComJniException;

	public void getContextState(int[] peContextState) throws ComJniException;

}
