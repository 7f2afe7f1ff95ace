package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

/**
 * Defines the integer codes for text-to-speech and speech recognition event types, with lower and
 * upper bounds for each group.
 */
public interface SipSapiEvent
{
	/* Event types for TTS */
	static int SPEI_UNDEFINED = 0;
	static int SPEI_START_INPUT_STREAM = 1;
	static int SPEI_END_INPUT_STREAM = 2;
	static int SPEI_VOICE_CHANGE = 3;
	static int SPEI_TTS_BOOKMARK = 4;
	static int SPEI_WORD_BOUNDARY = 5;
	static int SPEI_PHONEME = 6;
	static int SPEI_SENTENCE_BOUNDARY = 7;
	static int SPEI_VISEME = 8;
	static int SPEI_TTS_AUDIO_LEVEL = 9;
	/**
	 * Codes 10 to 14 have no constant here, yet they fall inside the TTS bounds below.
	 */
	static int SPEI_TTS_PRIVATE = 15;
	/**
	 * A code c belongs to the TTS group when SPEI_MIN_TTS <= c <= SPEI_MAX_TTS, which is 1 to 15.
	 */
	static int SPEI_MIN_TTS = SPEI_START_INPUT_STREAM;
	static int SPEI_MAX_TTS = SPEI_TTS_PRIVATE;

	/* Event Types for SR */
	static int SPEI_END_SR_STREAM = 34;
	static int SPEI_SOUND_START = 35;
	static int SPEI_SOUND_END = 36;
	static int SPEI_PHRASE_START = 37;
	static int SPEI_RECOGNITION = 38;
	static int SPEI_HYPOTHESIS = 39;
	static int SPEI_SR_BOOKMARK = 40;
	static int SPEI_PROPERTY_NUM_CHANGE = 41;
	static int SPEI_PROPERTY_STRING_CHANGE = 42;
	static int SPEI_FALSE_RECOGNITION = 43;
	static int SPEI_INTERFERENCE = 44;
	static int SPEI_REQUEST_UI = 45;
	static int SPEI_RECO_STATE_CHANGE = 46;
	static int SPEI_ADAPTATION = 47;
	static int SPEI_START_SR_STREAM = 48;
	static int SPEI_RECO_OTHER_CONTEXT = 49;
	static int SPEI_SR_AUDIO_LEVEL = 50;
	/**
	 * Code 51 has no constant, but it lies inside the 34 to 52 range below.
	 */
	static int SPEI_SR_PRIVATE = 52;
	/**
	 * The SR group spans 34 to 52 and does not overlap the TTS range.
	 */
	static int SPEI_MIN_SR = SPEI_END_SR_STREAM;
	static int SPEI_MAX_SR = SPEI_SR_PRIVATE;
}
