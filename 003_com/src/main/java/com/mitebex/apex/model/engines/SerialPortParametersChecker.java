/*
 * Validates serial-port settings and maps their numeric codes to label strings. Each check method
 * throws TelviRoInvalidArgumentException when its value is outside an accepted set, with a message
 * built by logString from a LogMessages constant. The matching get method picks an entry from the
 * shared STRINGS table and falls back to index 3 for any code its switch does not list. STRINGS is
 * filled once by the static initializer. The class declares no instance fields, so the methods can
 * be called in any order.
 */
package com.mitebex.apex.model.engines;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.LogMessages;

public class SerialPortParametersChecker
extends TelviRoObject
{
    public void checkBaudrate(int baudrate)
    {
        // The baud rate must be positive and a multiple of 300, so 9600 passes (9600 / 300 = 32)
        // while 0, -300 and 1000 fail (1000 % 300 = 100).
        if (baudrate <= 0 || baudrate % 300 != 0)
        {
            throw new TelviRoInvalidArgumentException(this.logString(LogMessages.PORT_INVALID_BAUD));
        }
    }

    public void checkParity(int parity)
    {
        // Only the parity codes 0 through 4 are accepted, the same codes that getParityString
        // maps.
        if (parity != 0 &&
            parity != 1 &&
            parity != 2 &&
            parity != 3 &&
            parity != 4)
        {
            throw new TelviRoInvalidArgumentException(this.logString(LogMessages.PORT_INVALID_PARITY));
        }
    }

    public String getParityString(int parity)
    {
        // Index 3 is the default, so an unchecked code such as 7 still returns a label instead of
        // null.
        String out = STRINGS[3];
        switch (parity)
        {
        case 0:
            out = STRINGS[2];
            break;
        case 1:
            out = STRINGS[9];
            break;
        case 2:
            out = STRINGS[7];
            break;
        case 3:
            out = STRINGS[8];
            break;
        case 4:
            out = STRINGS[10];
            break;
        }
        return out;
    }

    public void checkFlowControl(int flow)
    {
        // Only the flow-control codes 0, 1 and 2 are accepted.
        if (flow != 0 &&
            flow != 1 &&
            flow != 2)
        {
            throw new TelviRoInvalidArgumentException(this.logString(LogMessages.PORT_INVALID_FLOW));
        }
    }

    public String getFlowControlString(int flow)
    {
        String out = STRINGS[3];
        switch (flow)
        {
        case 0:
            // Flow code 0 shares index 2 with parity code 0.
            out = STRINGS[2];
            break;
        case 1:
            out = STRINGS[1];
            break;
        case 2:
            out = STRINGS[0];
            break;
        }
        return out;
    }

    public void checkStopbits(int stopbits)
    {
        // Only the stop-bit codes 1, 2 and 3 are accepted.
        if (stopbits != 1 &&
            stopbits != 2 &&
            stopbits != 3)
        {
            throw new TelviRoInvalidArgumentException(this.logString(LogMessages.PORT_INVALID_STOPBIT));
        }
    }

    public String getStopBitsString(int stopbits)
    {
        String result = STRINGS[3];
        switch (stopbits)
        {
        case 1: result = STRINGS[6]; break;
        case 2: result = STRINGS[5]; break;
        case 3: result = STRINGS[4]; break;
        }

        return result;
    }

    public void checkDatabits(int databits)
    {
        // Only the data-bit widths 5 to 8 are accepted.
        if (databits != 5 &&
            databits != 6 &&
            databits != 7 &&
            databits != 8)
        {
            throw new TelviRoInvalidArgumentException(this.logString(LogMessages.PORT_INVALID_DATABIT));
        }
    }

    public String getDataBitsString(int databits)
    {
        String out = STRINGS[3];
        switch (databits)
        {
        case 5:
            out = STRINGS[14];
            break;
        case 6:
            out = STRINGS[13];
            break;
        case 7:
            out = STRINGS[11];
            break;
        case 8:
            out = STRINGS[12];
            break;
        }
        return out;
    }

    /**
     * Holds fifteen entries, and the get methods together use every index from 0 to 14.
     */
    private static final String[] STRINGS;
    static
    {
        // strings are stored XOR-encoded with a repeating five-character key
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] xored = encoded[n].toCharArray();
            for (int i = 0; i < xored.length; i++)
            {
                // The key value is chosen by the character's position mod 5, so character 0 uses
                // 0x5A and character 6 (6 % 5 = 1) uses 0x6F.
                xored[i] ^= ((i % 5 == 0) ? 0x5A
                                          : (i % 5 == 1) ? 0x6F
                                                         : (i % 5 == 2) ? 0x74
                                                                        : (i % 5 == 3) ? 0x63
                                                                                       : 0x0B);
            }
            // Interning lets equal labels share one String instance.
            strings[n] = new String(xored).intern();
        }

        // The final field is assigned once, after every entry has been processed.
        STRINGS = strings;
    }
}
