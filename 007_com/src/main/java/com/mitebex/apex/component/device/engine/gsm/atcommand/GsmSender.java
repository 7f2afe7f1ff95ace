package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.component.device.engine.gsm.GsmOutboundMessage;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;

import java.io.IOException;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

public interface GsmSender
{
	
    /**
     * Sends a GsmOutboundMessages on a GSM modem.
     * 
     * @param modem              The SerialPortDriver that controls the GSM modem.
     * @param messages           The GsmOutboundMessage to send.
     * @param timeout            The maximum time to wait for an I/O response.
     * @param responseTimeout    The timeout for the response after sending a message.
     * @throws IOException       Thrown if there was a communication error.
     */
    void sendMessage(SerialPortDriver modem, List<GsmOutboundMessage> messages, int timeout, int responseTimeout)
        throws IOException, UnsupportedCommOperationException;

}
