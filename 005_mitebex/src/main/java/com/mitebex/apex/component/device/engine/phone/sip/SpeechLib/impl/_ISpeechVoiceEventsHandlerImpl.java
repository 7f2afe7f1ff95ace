/*
 * Follows the same sink pattern as the recognition context handler, but for voice events. advise
 * registers this object at the connection point and keeps the cookie. invoke unpacks each event's
 * arguments by position and calls the listener. unAdvise or release disconnects once and does
 * nothing after that.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.impl;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib._ISpeechVoiceEvents;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums.DISPID_SpeechVoiceEvent;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechObjectTokenJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * Event sink of _ISpeechVoiceEvents: connected to the event source with advise, it hands every event the
 * source fires (IDispatch::Invoke with the dispatch id and the arguments in declaration order) to
 * the listener.
 */
public class _ISpeechVoiceEventsHandlerImpl implements IDispatch
{
	/**
	 * Public and not checked for null; every known event goes to it.
	 */
	public _ISpeechVoiceEvents listener;

	/**
	 * Set only after a successful Advise and cleared again by unAdvise.
	 */
	private ConnectionPoint connectionPoint;

	private int cookie;

	public _ISpeechVoiceEventsHandlerImpl(_ISpeechVoiceEvents listener)
	{
		this.listener = listener;
	}

	/**
	 * Connects this sink to the connection point of the source for the given dispinterface.
	 */
	public void advise(IUnknown source, Guid diid) throws ComJniException
	{
		ConnectionPoint point = ConnectionPoint.find(source, diid);
		try
		{
			cookie = point.advise(this);
		}
		catch (ComJniException e)
		{
			// On failure the point is released and no connection state is kept.
			point.release();
			throw e;
		}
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
				// The point is released and cleared in the finally block even if unadvise throws.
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
		// Argument positions follow the event declaration. For a phoneme event, duration comes
		// from args[2], the next phone id from args[3] as a short, feature from args[4], and the
		// current phone id from args[5] as a short.
		switch (dispId)
		{
		case DISPID_SpeechVoiceEvent.DISPID_SVEStreamStart:
			listener.startStream(args[0].getInt(), args[1]);
			break;
		case DISPID_SpeechVoiceEvent.DISPID_SVEStreamEnd:
			listener.endStream(args[0].getInt(), args[1]);
			break;
		case DISPID_SpeechVoiceEvent.DISPID_SVEVoiceChange:
			// The voice token arrives as an IUnknown and is wrapped by ISpeechObjectTokenJCW.
			listener.voiceChange(args[0].getInt(), args[1], ISpeechObjectTokenJCW.getISpeechObjectTokenFromUnknown(args[2].getUnknown()));
			break;
		case DISPID_SpeechVoiceEvent.DISPID_SVEBookmark:
			listener.bookmark(args[0].getInt(), args[1], args[2].getString(), args[3].getInt());
			break;
		case DISPID_SpeechVoiceEvent.DISPID_SVEWord:
			listener.word(args[0].getInt(), args[1], args[2].getInt(), args[3].getInt());
			break;
		case DISPID_SpeechVoiceEvent.DISPID_SVEPhoneme:
			listener.phoneme(args[0].getInt(), args[1], args[2].getInt(), args[3].getShort(), args[4].getInt(), args[5].getShort());
			break;
		case DISPID_SpeechVoiceEvent.DISPID_SVESentenceBoundary:
			listener.sentence(args[0].getInt(), args[1], args[2].getInt(), args[3].getInt());
			break;
		case DISPID_SpeechVoiceEvent.DISPID_SVEViseme:
			listener.viseme(args[0].getInt(), args[1], args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt());
			break;
		case DISPID_SpeechVoiceEvent.DISPID_SVEAudioLevel:
			listener.audioLevel(args[0].getInt(), args[1], args[2].getInt());
			break;
		case DISPID_SpeechVoiceEvent.DISPID_SVEEnginePrivate:
			// Here the position is read with getInt instead of being passed on as a Variant,
			// matching the interface's int parameter.
			listener.enginePrivate(args[0].getInt(), args[1].getInt(), args[2]);
			break;
		default:
			break;
		}
	}

	public void release() throws ComJniException
	{
		unAdvise(null);
	}
}
