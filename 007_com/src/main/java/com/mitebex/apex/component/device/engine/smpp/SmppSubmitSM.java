/*
 * SubmitSM whose registerOptionalParameter wraps a tag and a string value in a TLVString and
 * registers it as an extra optional parameter.
 */
package com.mitebex.apex.component.device.engine.smpp;

import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.tlv.TLVString;
import org.smpp.pdu.tlv.WrongLengthException;

public class SmppSubmitSM extends SubmitSM {
    public void registerOptionalParameter(short tag, String value) throws WrongLengthException {
        TLVString tv = new TLVString();
        tv.setTag(tag);
        tv.setValue(value);
        this.registerExtraOptional(tv);
    }

}
