package com.mitebex.apex.component.device.engine.gsm.atcommand;

public class GsmATCommandFactory {
    
    public GsmATCommandFactory() {
    }
    
    // Bit 2 of the mode selects PDU handling, otherwise ASCII is used.
    public GsmSender getGsmATSender(int mode) {
        if ((mode & 2) == 0)
            return new GsmAsciiSender();
        else
            return new GsmPduSender();
    }
    
    public GsmReceiver getGsmATReceiver(int mode) {
        if ((mode & 2) == 0)
            return new GsmAsciiReceiver();
        else
            return new GsmPduReceiver();
    }
}
