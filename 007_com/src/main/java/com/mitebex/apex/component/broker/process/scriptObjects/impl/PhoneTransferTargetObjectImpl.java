/*
 * Exposes the far end of a phone call transfer to scripts, so they can read the outcome of the
 * connect attempt, play DTMF tones, collect digits and clear pending digits. Each script-callable
 * method first checks two flags, calledByPSTN and allowTransfer. If either one blocks the call,
 * the method logs an error and returns a neutral value instead of reaching the phone layer.
 * Otherwise the work goes to the PhoneCallService given at construction. The flags change only
 * through package-level setters, so the creating code must set them before scripts call in.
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

public class PhoneTransferTargetObjectImpl extends TelviRoObject implements
        PhoneTransferTargetObject {

    private transient PhoneCallService phoneCallService;
    /**
     * Defaults to false, so a new object is not treated as PSTN-called until setCalledByPSTN says
     * so.
     */
    private transient boolean calledByPSTN;
    /**
     * Defaults to true, so every operation is allowed until setAllowTransfer(false) is called.
     */
    private transient boolean allowTransfer = true;
    private transient String companyName;
    /**
     * The result of connecting to the target, which getConnectionStatus maps onto a
     * TransferResult; the one-argument constructor leaves it null.
     */
    private transient CallConnectResult callResult;

    /** Encoded string table, decoded once at class load. */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    public PhoneTransferTargetObjectImpl(String companyName) {
        this.companyName = companyName;
    }
    
    public PhoneTransferTargetObjectImpl(PhoneCallService phoneCallService, String companyName, CallConnectResult callResult) {
        this.phoneCallService = phoneCallService;
        this.companyName = companyName;
        this.callResult = callResult;
    }

    @Override
    @InterpreterAccessable
    public TransferResult getConnectionStatus() {
        // The PSTN check runs first, so when both flags block, only the PSTN message is logged and
        // NOT_IMPLEMENT is returned.
        if (isCalledByPSTN()) {
            logError(LogMessages.PHONE_NOT_SUPPORTED_BY_PSTN,
                    STRINGS[3]);
            return TransferResult.NOT_IMPLEMENT;
        }
        if (!isAllowTransfer()) {
            logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER,
                    getCompanyName());
            return TransferResult.NO_LINE;
        }
        
        CallConnectResult result = getCallResult();
        // Both machine detection and voice detection count as an answered line.
        if (result == CallConnectResult.MACHINE_DETECT
                || result == CallConnectResult.VOICE_DETECT) {
            return TransferResult.SUCCESS;
        }
        
        else if (result == CallConnectResult.LINE_BUSY) {
            return TransferResult.LINE_BUSY;
        }
        
        else if (result == CallConnectResult.NO_ANSWER) {
            return TransferResult.NO_ANSWER;
        }
        
        else {
            // Any other outcome, including a null callResult, which fails every == comparison, is
            // reported as ERROR.
            return TransferResult.ERROR;
        }
    }

    @Override
    @InterpreterAccessable
    public void playDtmf(String keystrokes) throws TelviroMediaException {
        if (isCalledByPSTN()) {
            logError(LogMessages.PHONE_NOT_SUPPORTED_BY_PSTN, STRINGS[0]);
            return;
        }

        if (!isAllowTransfer()) {
            logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER,
                    getCompanyName());
            return;
        }

        // Exceptions from play reach the script unchanged, unlike in getDigits and clearDtmf,
        // which wrap them.
        getPhoneCallService().play(PlayType.DTMF, keystrokes, null, null, null, false);
    }

    @Override
    @InterpreterAccessable
    public String getDigits(int digitCount) {
        // Uses the same default terminators as the two-argument overload, with a timeout of 60.
        return getDigits(digitCount, 60, STRINGS[2]);
    }

    @Override
    @InterpreterAccessable
    public String getDigits(int digitCount, int timeout) {
        return getDigits(digitCount, timeout, STRINGS[2]);
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public String getDigits(int digitCount, int timeout, String terminators) {
        if (isCalledByPSTN()) {
            logError(LogMessages.PHONE_NOT_SUPPORTED_BY_PSTN, STRINGS[4]);
            return "";
        }

        if (!isAllowTransfer()) {
            logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER,
                    getCompanyName());
            return "";
        }

        String result = "";
        logDebug(LogMessages.PHONE_API, STRINGS[5]);
        
        // A zero or negative timeout falls back to 60, so getDigits(4, 0) behaves like
        // getDigits(4, 60).
        if (timeout <= 0) {
            timeout = 60;
        }

        try {
            result = getPhoneCallService().getDTMF(digitCount, timeout, terminators);
        } catch (PhoneTimeoutException e) {
            // A timeout returns the same empty string as a blocked call, so the script cannot tell
            // the two apart by the result alone.
            result = "";
        } catch (PhoneHangupException e){
            // A hangup is rethrown as a new PhoneHangupException built from the original's text,
            // so it is kept apart from the generic wrapping below.
            throw new PhoneHangupException(e.toString());
        } catch (Exception e) {
            // Any other failure is logged and then wrapped, so the interpreter sees one exception
            // type for script errors.
            logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
            throw new FailedToExecuteScriptException(e);
        }

        return result;
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public void clearDtmf() {
        if (isCalledByPSTN()) {
            logError(LogMessages.PHONE_NOT_SUPPORTED_BY_PSTN, STRINGS[1]);
            return;
        }

        if (!isAllowTransfer()) {
            logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER,
                    getCompanyName());
            return;
        }

        // Follows the same order as getDigits: flag checks, a debug log, then the service call
        // with hangup kept apart from other failures.
        logDebug(LogMessages.PHONE_API, STRINGS[1]);
        try {
            getPhoneCallService().clearDTMF();
        } catch(PhoneHangupException e){
            throw new PhoneHangupException(e.toString());
        } catch (Exception e) {
            logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
            throw new FailedToExecuteScriptException(e);
        }
    }
    
    @Override
    public PhoneCallService getPhoneCallService() {
        return this.phoneCallService;
    }

    /**
     * The flag accessors below are package-private, so only code in this package can read or
     * switch the guards.
     */
    boolean isCalledByPSTN() {
        return this.calledByPSTN;
    }

    void setCalledByPSTN(boolean calledByPSTN) {
        this.calledByPSTN = calledByPSTN;
    }

    boolean isAllowTransfer() {
        return this.allowTransfer;
    }

    void setAllowTransfer(boolean allowTransfer) {
        this.allowTransfer = allowTransfer;
    }

    private String getCompanyName() {
        return this.companyName;
    }
    
    public CallConnectResult getCallResult() {
        return this.callResult;
    }

    /** Reverses the XOR encoding applied to the string table entries. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input is XORed one extra time before the loop runs.
        if (chars.length == 1) {
            chars[0] ^= 0x2c;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five positions, so index 5 uses the same key as index 0.
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded entries share a single String instance.
        return new String(chars).intern();
    }
}
