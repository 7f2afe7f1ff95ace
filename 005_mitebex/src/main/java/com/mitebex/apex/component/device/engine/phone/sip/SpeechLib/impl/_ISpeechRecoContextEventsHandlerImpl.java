/*
 * Bridges a recognition context's COM events to a Java listener. advise finds the connection point
 * for the given dispinterface, registers this object as the sink, and keeps both the point and the
 * returned cookie. The source then calls invoke for each event, which unpacks the argument array
 * by position and calls the matching listener method. unAdvise, also reached through release,
 * hands the cookie back and drops the point. When the object is not connected, it does nothing.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.impl;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib._ISpeechRecoContextEvents;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums.DISPID_SpeechRecoContextEvents;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechRecoResultJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Event sink of _ISpeechRecoContextEvents: connected to the event source with advise, it hands every event the
 * source fires (IDispatch::Invoke with the dispatch id and the arguments in declaration order) to
 * the listener.
 */
public class _ISpeechRecoContextEventsHandlerImpl implements IDispatch
{
	/**
	 * Public and not checked for null; invoke calls it for every known dispatch id, so replacing
	 * it redirects later events.
	 */
	public _ISpeechRecoContextEvents listener;

	/**
	 * Non-null only between a successful advise and the next unAdvise; unAdvise checks it to
	 * decide whether there is anything to disconnect.
	 */
	private ConnectionPoint connectionPoint;

	/**
	 * Meaningful only while connectionPoint is set; advise stores it and unAdvise hands it back.
	 */
	private int cookie;

	public _ISpeechRecoContextEventsHandlerImpl(_ISpeechRecoContextEvents listener)
	{
		this.listener = listener;
	}

	/**
	 * Connects this sink to the connection point of the source for the given dispinterface.
	 */
	public void advise(IUnknown source, Guid diid) throws ComJniException
	{
		// If the source has no point for diid, this throws before any field changes.
		ConnectionPoint point = ConnectionPoint.find(source, diid);
		try
		{
			cookie = point.advise(this);
		}
		catch (ComJniException e)
		{
			// When advise fails, the point is released and connectionPoint is left untouched, so
			// no half-made connection is kept.
			point.release();
			throw e;
		}
		// Stored only after the cookie is obtained, so a set connectionPoint always comes with a
		// valid cookie.
		connectionPoint = point;
	}

	/**
	 * Disconnects this sink from the source.
	 */
	public void unAdvise(IUnknown source) throws ComJniException
	{
		if (connectionPoint != null)
		{
			try
			{
				// If unadvise throws, the finally block still releases and clears the point, so a
				// second call does nothing.
				connectionPoint.unadvise(cookie);
			}
			finally
			{
				connectionPoint.release();
				connectionPoint = null;
			}
		}
	}

	/**
	 * Delivers one event to the listener; unknown dispatch ids are ignored.
	 */
	public void invoke(int dispId, Variant[] args) throws ComJniException
	{
		// Arguments are indexed in the order the event declares them. For a recognition event,
		// args[0] is the stream number, args[1] is the position Variant passed through, args[2] is
		// the recognition type, and args[3] is the result IUnknown wrapped by
		// ISpeechRecoResultJCW.
		switch (dispId)
		{
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEStartStream:
			listener.startStream(args[0].getInt(), args[1]);
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEEndStream:
			// The third argument is converted with getBoolean to give streamReleased.
			listener.endStream(args[0].getInt(), args[1], args[2].getBoolean());
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEBookmark:
			// The bookmark id is passed on as the raw Variant; only the options are converted.
			listener.bookmark(args[0].getInt(), args[1], args[2], args[3].getInt());
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCESoundStart:
			listener.soundStart(args[0].getInt(), args[1]);
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCESoundEnd:
			listener.soundEnd(args[0].getInt(), args[1]);
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEPhraseStart:
			listener.phraseStart(args[0].getInt(), args[1]);
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCERecognition:
			listener.recognition(args[0].getInt(), args[1], args[2].getInt(), ISpeechRecoResultJCW.getISpeechRecoResultFromUnknown(args[3].getUnknown()));
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEHypothesis:
			// Wrapped the same way as in recognition, but the result sits in args[2] because there
			// is no recognition type.
			listener.hypothesis(args[0].getInt(), args[1], ISpeechRecoResultJCW.getISpeechRecoResultFromUnknown(args[2].getUnknown()));
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEPropertyNumberChange:
			listener.propertyNumberChange(args[0].getInt(), args[1], args[2].getString(), args[3].getInt());
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEPropertyStringChange:
			listener.propertyStringChange(args[0].getInt(), args[1], args[2].getString(), args[3].getString());
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEFalseRecognition:
			listener.falseRecognition(args[0].getInt(), args[1], ISpeechRecoResultJCW.getISpeechRecoResultFromUnknown(args[2].getUnknown()));
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEInterference:
			listener.interference(args[0].getInt(), args[1], args[2].getInt());
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCERequestUI:
			listener.requestUI(args[0].getInt(), args[1], args[2].getString());
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCERecognizerStateChange:
			listener.recognizerStateChange(args[0].getInt(), args[1], args[2].getInt());
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEAdaptation:
			listener.adaptation(args[0].getInt(), args[1]);
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCERecognitionForOtherContext:
			listener.recognitionForOtherContext(args[0].getInt(), args[1]);
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEAudioLevel:
			listener.audioLevel(args[0].getInt(), args[1], args[2].getInt());
			break;
		case DISPID_SpeechRecoContextEvents.DISPID_SRCEEnginePrivate:
			// Engine data goes to the listener unconverted.
			listener.enginePrivate(args[0].getInt(), args[1], args[2]);
			break;
		default:
			break;
		}
	}

	public void release() throws ComJniException
	{
		// Does the same as unAdvise, which works only from the stored point and cookie; calling it
		// again after disconnecting does nothing.
		unAdvise(null);
	}
}
