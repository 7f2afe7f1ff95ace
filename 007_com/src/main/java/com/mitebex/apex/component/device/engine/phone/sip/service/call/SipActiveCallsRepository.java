/*
 * Tracks the SIP calls in progress, keyed by call id, and finds a call or participant from a
 * javax.sip Dialog. Every public method synchronizes on the repository instance, so that one lock
 * guards the map. Dialog lookups scan each stored call in HashMap iteration order and return the
 * first match, or null when none matches or the dialog is null.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sip.Dialog;

public class SipActiveCallsRepository extends TelviRoObject
{
	private Map<String, SipCallImpl> activeCallsMap = new HashMap<String, SipCallImpl>();
	

	public synchronized void addCall(final SipCallImpl call)
	{
		// A second call with the same call id replaces the earlier entry.
		getActiveCallsMap().put(call.getCallId(), call);
	}

	public synchronized void removeCall(final SipCallImpl call)
	{
		getActiveCallsMap().remove(call.getCallId());
	}

	public synchronized Collection<SipCallImpl> getActiveCalls()
	{
		// Returns a copy, so callers can iterate without holding the lock while calls are added or
		// removed.
		return new ArrayList<SipCallImpl>(activeCallsMap.values());
	}

	public synchronized int getNumberActiveCalls()
	{
		return activeCallsMap.size();
	}

	public synchronized int getNumberIncomingActiveCalls()
	{
		int num = 0;

		for (SipCallImpl call : getActiveCallsMap().values())
		{
			if (call.isIncomingCall())
			{
				num++;
			}
		}

		return num;
	}

	public synchronized SipCallImpl findCall(final Dialog dialog)
	{
		if (dialog == null)
		{
			logWarn(LogMessages.SIP_NULL_DIALOG);
			return null;
		}

		// The logged count is the number of calls about to be scanned.
		logDebug(LogMessages.SIP_FIND_CALL, dialog, activeCallsMap.keySet().size());

		for (SipCallImpl call : getActiveCallsMap().values())
		{
			if (call.contains(dialog))
			{
				logDebug(LogMessages.SIP_FOUND_CALL, call);
				return call;
			}
		}

		logDebug(LogMessages.SIP_FIND_CALL_FAILED);
		return null;
	}

	public synchronized SipParticipantImpl findCallParticipant(final Dialog dialog)
	{
		if (dialog == null)
		{
			logWarn(LogMessages.SIP_NULL_DIALOG);
			return null;
		}

		logDebug(LogMessages.SIP_FIND_PARTICIPANT, dialog, activeCallsMap.keySet().size());

		for (SipCallImpl call : getActiveCallsMap().values())
		{
			// A null result means this call holds no participant for the dialog, so the scan goes
			// on to the next call.
			SipParticipantImpl p = call.findParticipant(dialog);

			if (p != null)
			{
				logDebug(LogMessages.SIP_FOUND_PARTICIPANT, p);
				return p;
			}
		}

		logDebug(LogMessages.SIP_FIND_PARTICIPANT_FAILED);
		return null;
	}

	/**
	 * Returns the live map, not a copy, and every caller in this class already holds the instance
	 * lock.
	 */
	private Map<String, SipCallImpl> getActiveCallsMap()
	{
		return activeCallsMap;
	}

}
