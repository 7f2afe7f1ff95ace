package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.sip.Dialog;

public class SipActiveCallsRepository extends TelviRoObject {

    private Map<String, SipCallImpl> activeCallsMap;

    private int counter;

    public SipActiveCallsRepository() {
        activeCallsMap = new HashMap<String, SipCallImpl>();
    }

    /**
     * Add a SipCallImpl object to the Active Calls Map.
     *
     * @param sipCall SipCallImpl to add to Active Calls Map
     */
    public synchronized void addCall(SipCallImpl sipCall) {
        getActiveCallsMap().put(sipCall.getCallId(), sipCall);
    }

    /**
     * Remove a SipCallImpl object from the Active Calls Map.
     *
     * @param sipCall SipCallImpl to remove from Active Calls Map
     */
    public synchronized void removeCall(SipCallImpl sipCall) {
        getActiveCallsMap().remove(sipCall.getCallId());
        if (counter > 0) {
            counter--;
        }
    }

    public synchronized Collection<SipCallImpl> getActiveCalls() {
        return new ArrayList<SipCallImpl>(activeCallsMap.values());
    }

    public synchronized int getNumberActiveCalls() {
        return activeCallsMap.size();
    }

    public synchronized int getNumberIncomingActiveCalls() {
        int count = 0;

        for (SipCallImpl cimpl : getActiveCallsMap().values()) {
            if (cimpl.isIncomingCall()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Lookup a SipCallImpl from the Active Calls Map using the Dialog as the key.
     *
     * @param key Dialog to use as key for lookup.
     * @return SipCallImpl if lookup succeeds, null otherwise.
     */
    public synchronized SipCallImpl findCall(Dialog key) {
        SipCallImpl result = null;

        if (key == null) {
            logWarn(LogMessages.SIP_NULL_DIALOG);
            return result;
        } else {
            logDebug(LogMessages.SIP_FIND_CALL, key, activeCallsMap.keySet().size());
        }

        for (SipCallImpl cimpl : getActiveCallsMap().values()) {
            if (cimpl.contains(key)) {
                logDebug(LogMessages.SIP_FOUND_CALL, cimpl);
                result = cimpl;
                break;
            }
        }

        if (result == null) {
            logDebug(LogMessages.SIP_FIND_CALL_FAILED);
        }

        return result;
    }

    /**
     * Finds the SipParticipantImpl using the Dialog as the key.
     *
     * @param key Dialog to use as key for lookup.
     * @return SipParticipantImpl if lookup succeeds, null otherwise.
     */
    public synchronized SipParticipantImpl findCallParticipant(Dialog key) {

        SipParticipantImpl result = null;
        Collection<SipCallImpl> calls = getActiveCallsMap().values();

        if (key == null) {
            logWarn(LogMessages.SIP_NULL_DIALOG);
            return result;
        } else {
            logDebug(LogMessages.SIP_FIND_PARTICIPANT, key, activeCallsMap.keySet().size());
        }

        for (SipCallImpl cimpl : calls) {
            result = cimpl.findParticipant(key);
            if (result != null) {
                logDebug(LogMessages.SIP_FOUND_PARTICIPANT, result);
                break;
            }
        }

        if (result == null) {
            logDebug(LogMessages.SIP_FIND_PARTICIPANT_FAILED);
        }
        return result;
    }


    public synchronized int getTotalNumberCalls() {
        return counter;
    }

    public synchronized void reserve() {
        counter++;
    }

    private Map<String, SipCallImpl> getActiveCallsMap() {
        return activeCallsMap;
    }
}
