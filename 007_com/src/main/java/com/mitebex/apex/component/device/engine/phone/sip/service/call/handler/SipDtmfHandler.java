package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipDtmfEventNotifier;

public class SipDtmfHandler extends TelviRoObject {
    private static final String[] DTMF_TABLE = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#",
        "", "", "", "",
    };
    private SipCall call;
    private SipDtmfEventNotifier dtmfNotifier;
    private StringBuffer dtmfBuffer = new StringBuffer();

    public SipDtmfHandler(SipCall call, SipDtmfEventNotifier dtmfNotifier) {
        this.call = call;
        this.dtmfNotifier = dtmfNotifier;
    }

    /**
     * Switches DTMF code depending on its value and puts
     * new DTMF data to the internal buffer
     */
    public void newDtmfData(int dtmfCode) {
        synchronized (this) {
            if (dtmfCode <= 15) {
                getDtmfBuffer().append(DTMF_TABLE[dtmfCode]);
            } else {
                getDtmfBuffer().append("?");
            }
        }
        getDtmfNotifier().newDtmfData(getCall(), dtmfCode);
    }

    /**
     * If DtmfBuffer is not empty then returns true.
     *
     * @return true if the call has new DTMF data
     */
    public synchronized boolean isExistDtmfData() {
        return (getDtmfBuffer().length() > 0);
    }

    /**
     * Returns all currently existing dtmf digits which were received for the connection.
     *
     * @return String representation of DTMF digits which were received for the connection or an empty String if none were received.
     * @throws TelviroMediaException
     */
    public synchronized String getDtmf() throws TelviroMediaException {
        return getDtmfBuffer().toString();
    }

    /**
     * All existing dtmf events will be cleared.
     */
    public synchronized void clearDtmf() {
        getDtmfBuffer().setLength(0);
    }

    public synchronized void clearDtmf(int digitCount) throws TelviroMediaException {
        StringBuffer buffer = getDtmfBuffer();
        if (buffer.length() <= digitCount + 1) {
            buffer.setLength(0);
        } else {
            buffer.delete(0, digitCount + 1);
        }
    }

    private StringBuffer getDtmfBuffer() {
        return dtmfBuffer;
    }

    private SipDtmfEventNotifier getDtmfNotifier() {
        return dtmfNotifier;
    }

    private SipCall getCall() {
        return call;
    }
}
