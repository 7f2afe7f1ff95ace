/*
 * Holds and validates the serial-line settings used with the TAPL protocol category: password,
 * baud rate, data bits, stop bits, parity, flow control and a control-support flag. Setters check
 * each value before assigning it. They combine fixed range checks with a
 * SerialPortParametersChecker that is created lazily and not serialized. checkProtocolData runs
 * the parent's checks and then re-validates the stored data bits, stop bits, parity and baud rate
 * with the same checker.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;

public class TaplServiceProvider extends PagerServiceProvider
{
    private static final long serialVersionUID = 2864962094611439905L;
    
    /**
     * Transient, so it is null after deserialization; every use goes through getChecker, which
     * recreates it.
     */
    private transient SerialPortParametersChecker checker;
    
    /**
     * Starts empty rather than null, unlike SnppServiceProvider's password.
     */
    private String password = "";
    private int baudrate = 2400;
    private int databits = 7;
    private int stopbits = 1;
    private int parity = 2;
    private int flowControl = 1;
    private boolean supportCtl = true;

    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode("")
    };

    // strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public TaplServiceProvider()
    {
        setProtocolCategory(MessageProtocol.TAPL);
    }
    
    public int getBaudrate()
    {
        return baudrate;
    }

    public void setBaudrate(int baudrate)
    {
        // Validation runs before the assignment, so the field only changes after the checker
        // returns.
        getChecker().checkBaudrate(baudrate);
        this.baudrate = baudrate;
    }

    public int getParity()
    {
        return parity;
    }

    public void setParity(int parity)
    {
        getChecker().checkParity(parity);
        this.parity = parity;
    }
    
    public int getFlowControl()
    {
        return flowControl;
    }
    
    public void setFlowControl(int flowControl)
    {
        getChecker().checkFlowControl(flowControl);
        // Flow control is validated only in this setter; checkProtocolData does not check it
        // again.
        this.flowControl = flowControl;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        checkLength(STRINGS[2], password, null, 30);
        this.password = password;
    }
    
    public int getStopbits()
    {
        return stopbits;
    }
    
    public void setStopbits(int stopbits)
    {
        // The bounds 1 to 2 go to checkRange before the checker's own stop-bit test, and the value
        // is stored only after both return.
        checkRange(STRINGS[0], stopbits, 1, 2);
        getChecker().checkStopbits(stopbits);
        this.stopbits = stopbits;
    }

    public boolean isSupportCtl()
    {
        return supportCtl;
    }
    
    public void setSupportCtl(boolean supportCtl)
    {
        this.supportCtl = supportCtl;
    }

    public int getDatabits()
    {
        return databits;
    }

    public void setDatabits(int databits)
    {
        // Same two-step check for data bits, with the bounds 5 to 8.
        checkRange(STRINGS[1], databits, 5, 8);
        getChecker().checkDatabits(databits);
        this.databits = databits;
    }

    @Override
    public void checkProtocolData()
    {
        super.checkProtocolData();
        
        // Re-checks the stored values, which also covers objects filled by deserialization, since
        // that bypasses the setters.
        getChecker().checkDatabits(getDatabits()); 
        getChecker().checkStopbits(getStopbits());
        getChecker().checkParity(getParity());
        getChecker().checkBaudrate(getBaudrate());
    }

    private SerialPortParametersChecker getChecker()
    {
        // Created on first use, including the first use after deserialization.
        if (checker == null)
        {
            checker = new SerialPortParametersChecker();
        }
        return checker;
    }    
}
