/*
 * Sets out the callbacks for a voice's events. The voice sink calls them after unpacking each
 * dispatch call, and the stream number and position come first in every method.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Events of a SpVoice (dispinterface _ISpeechVoiceEvents); register a listener with
 * SpVoice.add_ISpeechVoiceEventsListener. The dispatch ids are in enums.DISPID_SpeechVoiceEvent.
 */
public interface _ISpeechVoiceEvents
{
	public static final Guid DIID = new Guid(0xa372acd1, (short)0x3bef, (short)0x4bbd, new char[] {0x8f, 0xfb, 0xcb, 0x3e, 0x2b, 0x41, 0x6a, 0xf8});

	public void startStream(int streamNumber, Variant streamPosition);

	public void endStream(int streamNumber, Variant streamPosition);

	/**
	 * The token is wrapped from the event's IUnknown argument by ISpeechObjectTokenJCW.
	 */
	public void voiceChange(int streamNumber, Variant streamPosition, ISpeechObjectToken voiceObjectToken);

	public void bookmark(int streamNumber, Variant streamPosition, String bookmark, int bookmarkId);

	public void word(int streamNumber, Variant streamPosition, int characterPosition, int length);

	public void sentence(int streamNumber, Variant streamPosition, int characterPosition, int length);

	/**
	 * The phone ids arrive as shorts read with getShort, while duration and feature are ints.
	 */
	public void phoneme(int streamNumber, Variant streamPosition, int duration, short nextPhoneId, int feature, short currentPhoneId);

	public void viseme(int streamNumber, Variant streamPosition, int duration, int nextVisemeId, int feature, int currentVisemeId);

	public void audioLevel(int streamNumber, Variant streamPosition, int audioLevel);

	/**
	 * Unlike the other methods, streamPosition is an int here, and the sink reads it with getInt
	 * rather than passing the Variant.
	 */
	public void enginePrivate(int streamNumber, int streamPosition, Variant engineData);
}
