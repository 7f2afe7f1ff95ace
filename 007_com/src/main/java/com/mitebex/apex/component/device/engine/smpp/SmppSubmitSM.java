package com.mitebex.apex.component.device.engine.smpp;

import com.logica.smpp.pdu.SubmitSM;
import com.logica.smpp.pdu.tlv.TLVString;
import com.logica.smpp.pdu.tlv.WrongLengthException;

public class SmppSubmitSM extends SubmitSM {
    public void registerOptionalParameter(short tag, String value) throws WrongLengthException {
        TLVString tv = new TLVString();
        tv.setTag(tag);
        tv.setValue(value);
        this.registerExtraOptional(tv);
    }

}
