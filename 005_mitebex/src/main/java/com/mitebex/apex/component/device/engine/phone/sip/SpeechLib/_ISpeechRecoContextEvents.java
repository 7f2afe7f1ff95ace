/*
 * Sets out the callbacks for a recognition context's events. The sink class decodes each dispatch
 * call and calls the matching method here with the arguments unpacked. Every method receives the
 * stream number first and the stream position as an unconverted Variant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Events of a recognition context (dispinterface _ISpeechRecoContextEvents); register a listener
 * with add_ISpeechRecoContextEventsListener of SpSharedRecoContext or SpInProcRecoContext. The
 * dispatch ids are in enums.DISPID_SpeechRecoContextEvents.
 */
public interface _ISpeechRecoContextEvents
{
	/**
	 * Passed as the diid to the sink's advise, which uses it to find the matching connection point
	 * on the source.
	 */
	public static final Guid DIID = new Guid(0x7b8fcb42, (short)0x0e9d, (short)0x4f00, new char[] {0xa0, 0x48, 0x7b, 0x04, 0xd6, 0x17, 0x9d, 0x3d});

	public void startStream(int streamNumber, Variant streamPosition);

	/**
	 * streamReleased comes from the third event argument, read as a boolean.
	 */
	public void endStream(int streamNumber, Variant streamPosition, boolean streamReleased);

	/**
	 * bookmarkId stays a raw Variant here, whereas the voice events deliver their bookmark as a
	 * String.
	 */
	public void bookmark(int streamNumber, Variant streamPosition, Variant bookmarkId, int options);

	public void soundStart(int streamNumber, Variant streamPosition);

	public void soundEnd(int streamNumber, Variant streamPosition);

	public void phraseStart(int streamNumber, Variant streamPosition);

	/**
	 * recognitionType arrives as an int, and result is the fourth argument wrapped through
	 * ISpeechRecoResultJCW.
	 */
	public void recognition(int streamNumber, Variant streamPosition, int recognitionType, ISpeechRecoResult result);

	public void hypothesis(int streamNumber, Variant streamPosition, ISpeechRecoResult result);

	public void propertyNumberChange(int streamNumber, Variant streamPosition, String propertyName, int newNumberValue);

	public void propertyStringChange(int streamNumber, Variant streamPosition, String propertyName, String newStringValue);

	public void falseRecognition(int streamNumber, Variant streamPosition, ISpeechRecoResult result);

	public void interference(int streamNumber, Variant streamPosition, int interference);

	public void requestUI(int streamNumber, Variant streamPosition, String uiType);

	public void recognizerStateChange(int streamNumber, Variant streamPosition, int newState);

	public void adaptation(int streamNumber, Variant streamPosition);

	public void recognitionForOtherContext(int streamNumber, Variant streamPosition);

	public void audioLevel(int streamNumber, Variant streamPosition, int audioLevel);

	/**
	 * engineData is passed on exactly as the source sent it.
	 */
	public void enginePrivate(int streamNumber, Variant streamPosition, Variant engineData);
}
