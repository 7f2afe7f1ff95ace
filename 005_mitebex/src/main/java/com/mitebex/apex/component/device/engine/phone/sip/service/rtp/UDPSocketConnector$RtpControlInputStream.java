package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPSocketConnector$RtpControlInputStream extends UDPSocketConnector$RtpInputStream
{
    private static final int[] KEY = { 68, 40, 88, 123, 121 };

    // thread name prefix and initial thread name
    private static final String[] STRINGS = { decode(""), decode("") };

    final UDPSocketConnector connector;
    
    public UDPSocketConnector$RtpControlInputStream(UDPSocketConnector connector, DatagramSocket sock)
    {
        super(connector, STRINGS[1]);
        this.connector = connector;
        setName(STRINGS[0] + UDPSocketConnector.threadCount().getAndIncrement());
        this.sock = sock;
    }

    /**
     * Reads data from the InputStream into a provided buffer.
     * 
     * @param pktbuf
     *            The buffer in which to place the data.
     * @param pktoffset
     *            The offset inside the buffer in which to place the data.
     * @param pktlength
     *            The length of the data to be read from the InputStream.
     * @return The actual number of bytes read. If there is no more data left to be read -1 is
     *         returned.
     */
    @SuppressExceptionLogging
    public int read(byte[] pktbuf, int pktoffset, int pktlength)
    {
        DatagramPacket dp = new DatagramPacket(pktbuf, pktoffset, pktlength);
        try
        {
            sock.receive(dp);
        }
        catch (IOException e)
        {
            if (!UDPSocketConnector.isSocketClosed(connector))
            {
                connector.logError(LogMessages.RTP_SOCKET_READ_ERROR, e.getMessage());
            }
            return -1;
        }
        synchronized (this)
        {
            this.dataRead = true;
            this.notify();
        }
        return dp.getLength();
    }

    /**
     * Returns the minimum transfer size.
     * 
     * @return The minimum number of bytes that should be transfered from/to the data
     *         source/destination at any one time.
     */
    public int getMinimumTransferSize()
    {
        return 2048;
    }

    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x79;
        }
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= KEY[i % 5];
        }
        return new String(chars).intern();
    }
}
