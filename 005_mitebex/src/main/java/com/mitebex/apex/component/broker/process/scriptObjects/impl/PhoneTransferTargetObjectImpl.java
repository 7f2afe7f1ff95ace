/*
 * Exposes one transfer target of a phone call to scripts: it reports how the outbound leg
 * connected, sends DTMF tones, and collects or clears received digits through a PhoneCallService.
 * Each script method first checks the allowTransfer flag; when it is false, the method logs an
 * error and returns NO_LINE, nothing or an empty string without touching the service. The
 * service-based methods need the three-argument constructor, since the one-argument form leaves
 * the service and the connect result null. Timeouts become empty input, hangups are rethrown as
 * hangups, and other failures are logged and wrapped in FailedToExecuteScriptException.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.broker.process.scriptObjects.PhoneTransferTargetObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.PhoneCallService;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHangupException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneTimeoutException;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class PhoneTransferTargetObjectImpl extends TelviRoObject implements PhoneTransferTargetObject
{
    private transient PhoneCallService phoneCallService;

    /**
     * Starts true and changes only through the package-private setter; once false, every script
     * method returns at its guard.
     */
    private transient boolean allowTransfer = true;

    private transient String companyName;

    /**
     * Stays null with the one-argument constructor, in which case getConnectionStatus falls
     * through to ERROR.
     */
    private transient CallConnectResult callResult;

    // Encoded literals, decoded when the class is loaded.
    private static final String[] TEXT = { decode(""), decode(""), decode("") };

    public PhoneTransferTargetObjectImpl(String companyName)
    {
        this.companyName = companyName;
    }

    public PhoneTransferTargetObjectImpl(PhoneCallService phoneCallService, String companyName, CallConnectResult callResult)
    {
        this.phoneCallService = phoneCallService;
        
        this.companyName = companyName;
        
        this.callResult = callResult;
    }
    
    @InterpreterAccessable
    public TransferResult getConnectionStatus()
    {
        if (!isAllowTransfer())
        {
            logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, getCompanyName());
            return (TransferResult.NO_LINE);
        }

        // The checks use == on enum constants, so a null result matches no branch and maps to
        // ERROR instead of throwing.
        CallConnectResult result = getCallResult();

        // Either detection outcome counts as a connected call, so both map to SUCCESS; busy and
        // no-answer keep their own codes.
        if (result == CallConnectResult.MACHINE_DETECT || result == CallConnectResult.VOICE_DETECT)
        {
            return (TransferResult.SUCCESS);
        }            
        
        else if (result == CallConnectResult.LINE_BUSY)
        {
            return (TransferResult.LINE_BUSY);
        }
        
        else if (result == CallConnectResult.NO_ANSWER)
        {
            return (TransferResult.NO_ANSWER);
        }
        else {
            return (TransferResult.ERROR);
        }
    }
    

    @InterpreterAccessable
    public void playDtmf(String digits) throws TelviroMediaException
    {
        if (!isAllowTransfer())
        {
            logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, getCompanyName());
            return;
        }
        
        // Only the play type, the digit string and the final false flag are given; the remaining
        // arguments are passed as null.
        getPhoneCallService().play(PlayType.DTMF, digits, null, null, null, false);
    }

    @InterpreterAccessable
    public String getDigits(int maxDigits)
    {
        // Uses a 60-second initial timeout and TEXT[2] as the delimiter.
        return getDigits(maxDigits, 60, TEXT[2]);
    }

    @InterpreterAccessable
    public String getDigits(int maxDigits, int initialTimeout)
    {
        return getDigits(maxDigits, initialTimeout, TEXT[2]);
    }

    @InterpreterAccessable
    @SuppressExceptionLogging
    public String getDigits(int maxDigits, int initialTimeout, String delimiter)
    {
        if (!isAllowTransfer())
        {
            logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, getCompanyName());
            return ("");
        }
        String results = "";
        logDebug(LogMessages.PHONE_API, TEXT[0]);
        // A zero or negative timeout falls back to 60, so getDigits(4, 0) waits as long as
        // getDigits(4).
        if (initialTimeout <= 0)
        {
            initialTimeout = 60;
        }
        try
        {
            results = getPhoneCallService().getDTMF(maxDigits, initialTimeout, delimiter);
        }
        catch (PhoneTimeoutException ex)
        {
            // A timeout is reported to the script as an empty string, the same value the guard
            // returns.
            results = "";
        }
        catch (PhoneHangupException ex)
        {
            throw new PhoneHangupException(ex.toString());
        }
        catch (Exception e)
        {
            // Any other exception is logged here and then rethrown wrapped.
            logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
            throw new FailedToExecuteScriptException(e);
        }
        return (results);
    }

    @InterpreterAccessable
    @SuppressExceptionLogging
    public void clearDtmf()
    {
        if (!isAllowTransfer())
        {
            logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, companyName);
            return;
        }

        logDebug(LogMessages.PHONE_API, TEXT[1]);
        try
        {
            getPhoneCallService().clearDTMF();
        }
        catch (PhoneHangupException ex)
        {
            throw new PhoneHangupException(ex.toString());
        }
        catch (Exception e)
        {
            logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
            throw new FailedToExecuteScriptException(e);
        }
    }

    public PhoneCallService getPhoneCallService()
    {
        return phoneCallService;
    }

    boolean isAllowTransfer()
    {
        return allowTransfer;
    }

    void setAllowTransfer(boolean allowTransfer)
    {
        this.allowTransfer = allowTransfer;
    }

    private String getCompanyName()
    {
        return companyName;
    }

    public CallConnectResult getCallResult()
    {
        return callResult;
    }

    /**
     * Turns each character of the input into another by XOR with a mask chosen from its position,
     * then returns the interned result.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Only a one-character input gets this extra XOR with 0x38, applied before the position
        // mask.
        if (chars.length == 1)
        {
            chars[0] ^= 0x38;
        }
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The masks repeat every five positions: index 0 uses 100, index 1 uses 94, and index
            // 5 uses 100 again.
            switch (i % 5)
            {
                case 0:
                    mask = 100;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 83;
                    break;
                case 3:
                    mask = 80;
                    break;
                default:
                    mask = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
