/*
 * Dials out over a serial port to a paging service and sends DTMF digits. connect() configures the
 * port driver from the DtmfServiceProvider, opens the port and sends each initialisation command;
 * it marks the transport connected only if all of them succeed. sendDTMFMessage() then builds one
 * command string and sends it. The string holds a prefix, the dial string, timed pauses, an
 * optional PIN and the digits, and the method sleeps while the modem dials. disconnect() clears
 * the connected flag and closes the driver.
 */
package com.mitebex.apex.component.device.engine.dtmf;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.component.device.engine.transports.AbstractDialOutTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.engines.providers.DtmfServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/**
 * DTMFTransport connects to engine by sending initial string
 * and dials the phone number or pager number.
 */
public final class DtmfTransport extends AbstractDialOutTransport 
{
    /**
     * Holds two constants read through getStr. Index 0 is the key for the resource's serial port
     * setting in connect(), and index 1 is the command prefix in sendDTMFMessage().
     */
    private static final String[] STRINGS = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };
    public static final String OK_STR = "";
    /**
     * Used only as the argument of the connect, disconnect and reopen log messages.
     */
    private static final String PROTOCOL_STRING = fromXorChars(toXorChars(""));

    /**
     * Comma factor used for dialing telephone number
     */
    public static final int COMMA_FACTOR = 2;
    private static final String PORT_OWNER_NAME = fromXorChars(toXorChars(""));

    /**
     * Set through the package-private setPhoneClass and passed to getDialString for both dial
     * paths, so it must be set before sendDTMFMessage is called.
     */
    private PhoneClassHandler phoneclass;
 
    public void connect() throws IOException         
    {
        // Calling connect twice without a disconnect throws before any port setting is touched.
        if (isConnected())
        {
            //port was opened already
            throw new TelviRoInvalidStateException(logString(LogMessages.SERIAL_PORT_REOPEN_ERROR, new Object[]{PROTOCOL_STRING}));
        }
        //get the default settings from the Resource
        setSerialPortSetting((EngineSerialPortSetting) getResource().getSetting(getStr(0)));

        // All driver settings are applied before initPort below, so the port opens with the
        // provider's flow control, speed, framing and comm ID.
        DtmfServiceProvider dsp = (DtmfServiceProvider) getServiceProvider();
        getPortDriver().setFlowControl(dsp.getFlowControl());
        getPortDriver().setBaudrate(dsp.getBaudrate());
        getPortDriver().setDatabits((dsp.getDatabits()));
        getPortDriver().setStopbits((dsp.getStopbits()));
        getPortDriver().setParity(dsp.getParity());
        getPortDriver().setCommID(getCommID());
        
        getPortDriver().setPortOwnerName(PORT_OWNER_NAME); // name of the program asking the port
              
        try 
        {
            //initialize port
            getPortDriver().initPort();

            // An initialisation string from the provider replaces the defaults; only a null result
            // falls back to getInitialStrings().
            String[] init = getInitialStringsFromString(dsp.getInitialString());
            if (init == null)
            {
                init = getInitialStrings();
            }
            for (int i = 0; i < init.length; i++)
            {
                // Null entries are skipped, and the first command that does not return SUCCESS
                // aborts connect() with a recoverable error, leaving the transport unconnected.
                if (init[i] != null)
                {
                    if (sendCommand(init[i], "", 10000) != MessageStatus.SUCCESS)
                    {
                        //Failed to initialize
                        throw new TransportRecoverableException(logString(LogMessages.SERIAL_PORT_INI_FAILED,
                        new Object[]{getPortDriver().getName(), init[i]}));
                    }
                }
            }
        } 
        catch (PortInUseException pe) 
        {
            // A busy port is treated as retryable, while an unsupported port operation is not.
            throw new TransportRecoverableException(pe);
        } 
        catch (UnsupportedCommOperationException ue) 
        {
            throw new TransportUnrecoverableException(ue);
        }

        logDebug(LogMessages.CONNECTION_OPENED, new Object[]{PROTOCOL_STRING});
        // Reached only after every non-null init command succeeded.
        setConnected(true);             
    }

    public void sendDTMFMessage(final GlobalPIN globalpin, final String digits) throws IOException
    {
        assert !StringUtility.isEmptyString(digits);
        
        ensureValidParameter(globalpin);
        DtmfServiceProvider dsp = (DtmfServiceProvider) getServiceProvider();
        StringBuffer bufcmd = new StringBuffer();
        bufcmd.append(getStr(1));
        final int timeout = dsp.getWaitTimeout(); // wait timeout
        int nextwt = dsp.getWaitNextTimeout(); // pause after each dial string, in seconds
        long waitinterval = 0; // in milliseconds
        // Rounds nextwt down to even and halves it: nextwt 5 gives 4/2 = 2 appends per pause, and
        // nextwt 6 gives 3.
        final int waitlen = (nextwt - (nextwt % 2)) / 2; // comma factor of 2 for modems

        //Process the dialstring
        PhoneNumber defaultpagernum = dsp.getPhoneNumber();
        // The provider's default number is used only when its number, area code and country code
        // are all non-empty; otherwise the PIN's own phone number is dialled and no PIN is sent.
        if (defaultpagernum != null &&
                !StringUtility.isEmptyString(defaultpagernum.getNumber()) && 
                !StringUtility.isEmptyString(defaultpagernum.getAreaCode()) && 
                !StringUtility.isEmptyString(defaultpagernum.getCountryCode()))
        {
            //default pager number
            bufcmd.append(getDialString(dsp.getPhoneNumber(), getPhoneClass()));
            int count = 0;
            for (count = 0; count < waitlen; count++)
            {
                bufcmd.append("");
            }
            bufcmd.append(globalpin.getPin());
            // Each dialled segment adds nextwt seconds. With the default number there are two
            // segments, so nextwt 5 gives 10000 ms in total.
            waitinterval = waitinterval + 1000 * nextwt;
        }
        else
        {
            bufcmd.append(getDialString(globalpin.getPhoneNumber(), getPhoneClass()));
        }
        int count = 0;
        for (count = 0; count < waitlen; count++)
        {
            bufcmd.append("");
        }
        waitinterval = waitinterval + 1000 * nextwt;

        for (int i = 0; i < digits.length(); i++)
        {
            // Only the ASCII digits 0 to 9 are kept, so "12#3" sends "123".
            if (digits.charAt(i) >= '0' && digits.charAt(i) <= '9')
            {
                bufcmd.append(digits.charAt(i));
            }
        }
        sendCmdMessage(bufcmd.toString());

        // wait for the longer of the wait timeout and the dialing time
        try 
        {
            // For example, timeout 8 with waitinterval 10000 sleeps 10000 ms. An interrupt ends
            // the sleep early without rethrowing.
            Thread.sleep(Math.max(timeout * 1000, waitinterval));
         } catch (InterruptedException e) 
         {
             // the interruption is logged by the ExceptionLogging aspect
         }
    }

    synchronized public void disconnect()
    {
        logDebug(LogMessages.CONNECTION_CLOSED, new Object[]{PROTOCOL_STRING});
        // The connected flag is cleared before the driver closes, so connect() can be called again
        // afterwards.
        setConnected(false);
        getPortDriver().close();
    }

    private PhoneClassHandler getPhoneClass()
    {
        return phoneclass;
    }

    void setPhoneClass(final PhoneClassHandler phoneClass)
    {
        this.phoneclass = phoneClass;
    }
    
    /**
     * Only indexes 0 and 1 exist. Any other index throws ArrayIndexOutOfBoundsException.
     */
    private static String getStr(final int index)
    {
        return STRINGS[index];
    }

    // first step of decoding an encoded string constant
    private static char[] toXorChars(String str)
    {
        char[] chars = str.toCharArray();

        // Only a one-character input is changed, by XOR with 43. Longer or empty inputs pass
        // through unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 43;
        }

        return chars;
    }
    
    // second step of decoding an encoded string constant
    private static String fromXorChars(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int j;
            
            // The key cycles every five positions: position 0 uses 100, 1 uses 112, 2 uses 18, 3
            // uses 82, and 4 uses 43, then position 5 starts again at 100.
            if (i % 5 == 0)
            {
                j = 100;
            }
            else if (i % 5 == 1)
            {
                j = 112;
            }
            else if (i % 5 == 2)
            {
                j = 18;
            }
            else if (i % 5 == 3)
            {
                j = 82;
            }
            else
            {
                j = 43;
            }
            
            chars[i] ^= j;
        }
            
        // Interning returns the canonical pooled String instance for these constants.
        return new String(chars).intern();
    }
}
