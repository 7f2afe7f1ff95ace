package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;

/**
 * Wraps the voice control of one phone line: call progress, pickup, flash, hold, transfers, hangup
 * and digit reads. Most ComJniException failures become a PhoneHalException or a TransferResult,
 * and hold and unhold report them by returning false.
 */
public class VoiceObject extends TelviRoObject {

    private static final String[] z;

    /**
     * Perform call progress for a destination number.
     * 
     * @param destNumber
     *            The destination number.
     * @return return the result of the call progress.
     */
    public CallConnectResult getCallProgressResult(String destNumber) {
        int result;
        // Set only for progress 1 or 3 when the media tech type is 2002, as getMediaInt(201) * 10.
        // It is compared with the machine detect threshold * 1000. While it stays 0, the connect
        // result is logged without a length.
        int length = 0;

        try {

            // Before getting call result, note the trunk state.
            //
            int state = getVoiceCtl().getTrunkState();

            // Get result from VoiceCom.
            //
            if (getPhoneSetting().getUseVirtualPhone() == false) {
                result = getVoiceCtl().getMediaInt(203);

                // A media result of -1 always goes on as 10. State 107 only changes which debug
                // text is shown.
                if (result == -1) {
                    if (state == 107) {
                        result = 10;
                        showDebug(z[7]);
                    } else {
                        result = 10;
                        showDebug(new StringBuilder().append(z[10]).append(state).toString());
                    }
                }
            } else if (state == 112) {
                result = 8;
            } else {
                result = 10;
            }

            // Holds the raw code as a fallback text. Every listed case below replaces it.
            setConnectResultText(new StringBuilder().append(z[6]).append(result).append(".").toString());

            switch (result) {
                case 7:
                    setConnectResultText(new StringBuilder().append(z[20]).append(destNumber).append(".")
                            .toString());
                    break;

                case 8:
                    setConnectResultText(new StringBuilder().append(z[11]).append(destNumber).append(".")
                            .toString());
                    break;

                case 9:
                    setConnectResultText(new StringBuilder().append(z[19]).append(destNumber).append(".")
                            .toString());
                    break;

                case 11:
                    setConnectResultText(new StringBuilder().append(z[8]).append(destNumber).append(".")
                            .toString());
                    break;

                case 12:
                    setConnectResultText(new StringBuilder().append(z[22]).append(destNumber).append(".")
                            .toString());
                    break;

                case 17:
                    setConnectResultText(new StringBuilder().append(z[13]).append(destNumber).append(".")
                            .toString());
                    break;

                case 18:
                    setConnectResultText(new StringBuilder().append(z[18]).append(destNumber).append(".")
                            .toString());
                    break;

                case 256:
                    setConnectResultText(new StringBuilder().append(z[14]).append(destNumber).append(".")
                            .toString());
                    break;

                // The trunk state is read again here rather than reusing the earlier value,
                // because it may have changed since the media query.
                case 10:

                    // We succeeded. But before we return, find out the call
                    // progress.
                    //
                    if (getVoiceCtl().getTrunkState() == 112) {
                        // From here the result stays 256. On trunk tech type 1003 the texts also
                        // carry the trunk values 537 and 538.
                        result = 256;
                        try {
                            if (getVoiceCtl().getTrunkTechType() == 1003) {
                                int cause = getVoiceCtl().getTrunkInt(537);

                                String position = getVoiceCtl().getTrunkStr(538);

                                setConnectResultText(new StringBuilder().append(z[27]).append(destNumber)
                                        .append(z[30]).append(cause).append(z[17]).append(position).toString());
                            } else {
                                setConnectResultText(new StringBuilder().append(z[9]).append(destNumber).append(".")
                                        .toString());
                            }
                        } catch (Exception e) {
                            setConnectResultText(new StringBuilder().append(z[23]).append(destNumber)
                                    .append(z[17]).append(e.getMessage()).toString());
                        }
                    } else {

                        // On virtual phone the progress is always 3.
                        //
                        if ((getPhoneSetting().getUseVirtualPhone() == false)) {
                            result = getVoiceCtl().getMediaInt(200);
                        } else {
                            result = 3;
                        }

                        switch (result) {

                            case 1:
                                if (getVoiceCtl().getMediaTechType() == 2002) {
                                    length = getVoiceCtl().getMediaInt(201) * 10;
                                }
                                setConnectResultText(z[15]);
                                break;

                            case 2:
                                setConnectResultText(z[12]);
                                break;

                            case 3:
                                if (getVoiceCtl().getMediaTechType() == 2002) {
                                    length = getVoiceCtl().getMediaInt(201) * 10;
                                }
                                setConnectResultText(z[25]);
                                break;

                            case 4:
                                setConnectResultText(z[16]);
                                break;

                            // An unknown progress code takes the same path as 3, including the
                            // length read, so it can still switch to 4 below.
                            default:
                                // Unknown progress is treated as 3.
                                showDebug(new StringBuilder().append(z[29]).append(result).append(z[26])
                                        .toString());
                                result = 3;
                                if (getVoiceCtl().getMediaTechType() == 2002) {
                                    length = getVoiceCtl().getMediaInt(201) * 10;
                                }
                                setConnectResultText(z[25]);
                                showDebug(getConnectResultText());
                                break;
                        }
                    }

                    // If the length of the call is greater than the machine
                    // detect threshold, switch to machine detect.
                    //
                    if ((result == 3)
                            && (getPhoneSetting().getUseVirtualPhone() == false)
                            && (length > getPhoneSetting().getMachineDetectThreshold() * 1000)) {
                        // Only on a real phone with progress 3. Example: getMediaInt(201) returns
                        // 450, so length is 4500; with a threshold of 4 the limit is 4000, and
                        // 4500 > 4000 turns the result into 4.
                        logWarn(LogMessages.PHONE_CHANGED_TO_MACHINE_DETECT, new Object[] {});

                        result = 4;
                        setConnectResultText(z[16]);
                    }

                    break;

                // Any raw code without a case above ends here. A -1 never does, because it was
                // already mapped to 10.
                default:
                    throw new PhoneHalException(new StringBuilder().append(z[21]).append(result).append(
                            z[28]).append(destNumber).append(".").toString());
            }
        } catch (ComJniException e) {
            // When this is thrown, the disconnect and logging below are skipped.
            throw new PhoneHalException(new StringBuilder().append(z[24]).append(e.toString()).toString());
        }

        // Runs after the result is known. A trunk still in state 112 is disconnected. A failure
        // here is ignored so the result is still returned.
        try {
            if (getVoiceCtl().getTrunkState() == 112) {
                getVoiceCtl().disconnectCall();
            }
        } catch (ComJniException e) {
            // Logged by the exception logging aspect; go on.
        }

        // Return the call progress value with a metric
        if (length == 0) {
            logInfo(LogMessages.PHONE_CONNECT_RESULT, new Object[] {getLineSetting().getLineNumber(),
                    getConnectResultText() });
        } else {
            logInfo(LogMessages.PHONE_CONNECT_RESULT_LENGTH, new Object[] {getLineSetting().getLineNumber(),
                    getConnectResultText(), length });
        }

        // return the result.
        //
        return convertConnectResult(result);
    }

    /**
     * Pick up a phone line using VoiceBoard.
     * 
     * @throws PhoneHalException
     *             upon any internal error.
     */
    public void pickup() {
        validateVoice();

        try {
            // An empty number and a Variant set to false are passed to makeCall.
            Variant ticket = new Variant();
            ticket.setBoolean(false);
            getVoiceCtl().makeCall("", ticket);
        } catch (ComJniException e) {
            throw new PhoneHalException(new StringBuilder().append(z[45]).append(e.toString()).toString());
        }
    }

    /**
     * Perform a flash (hookflash) on the line on behalf of the caller. This
     * method returns after the flash/ hookflash is complete.
     * 
     * @throws PhoneHalException
     *             upon any internal error.
     */
    public void flash() {
        validateVoice();

        try {
            // On media type 2002 send the flash with progress detection disabled.
            //
            if (getVoiceCtl().getMediaTechType() == 2002) {
                // Setting 285 is turned off before the "&" is written to 284 and back on
                // afterwards. When no exception occurs, it always ends true. This path returns
                // without calling playDigits.
                getVoiceCtl().setMediaBoolEx(285, false);
                getVoiceCtl().setMediaString(284, "&");
                getVoiceCtl().setMediaBoolEx(285, true);
                return;
            }

            getVoiceCtl().playDigits("&");
        } catch (ComJniException e) {
            throw new PhoneHalException(new StringBuilder().append(z[33]).append(e.toString()).toString());
        }

    }

    /**
     * This puts the agent associated with this object on HOLD.
     */
    public boolean hold() {
        awaitAsyncComplete();
        validateVoice();

        try {
            // Check if the card supports tandem hold/unhold,
            // do it if possible.
            //
            if (getVoiceCtl().getTrunkTechType() == 1003) {
                // The wait is capped at 40 tries of 250 ms, about 10 s. true is returned even if
                // state 3 is never reached, so it means the hold was requested.
                int tries = 40;
                getVoiceCtl().trunkHold();
                showDebug(new StringBuilder().append(z[62]).append(getVoiceCtl().getTrunkState()).toString());
                // Need to wait for a moment for the transition state to finish.
                while (getVoiceCtl().getTrunkState() != 3 && tries-- > 0) {
                    sleep(250);
                }

                return true; // True = made vendor specific tandem hold.
            }
        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[61]).append(e.toString()).toString());
            // Drop through - we can't do anything..
        }

        // false covers both a trunk tech type other than 1003 and a ComJniException, so callers
        // cannot tell them apart.
        return false;
    }

    /**
     * This takes the agent associated with this object off HOLD.
     */
    public boolean unhold() {
        awaitAsyncComplete();
        validateVoice();

        try {
            // Check if the card supports tandem hold/unhold,
            // do it if possible.
            //
            if (getVoiceCtl().getTrunkTechType() == 1003) {
                getVoiceCtl().trunkHoldRetrieve();
                // The wait targets state 107, with the same cap of 40 tries of 250 ms.
                int tries = 40;
                getVoiceCtl().trunkHoldRetrieve();
                showDebug(new StringBuilder().append(z[0]).append(getVoiceCtl().getTrunkState()).toString());
                // Need to wait for a moment for the transition state to finish
                while (getVoiceCtl().getTrunkState() != 107 && tries-- > 0) {
                    sleep(250);
                }

                return true; // True = made vendor specific tandem unhold.
            }

        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[1]).append(e.toString()).toString());
            // Drop through - we can't do anything..
        }

        return false;
    }

    /**
     * On trunk tech type 1003 the trunk blind transfer is used. On other types, z[76] followed by
     * the number is written to media string 284 (the same setting flash uses), and SUCCESS is
     * returned without waiting for any state. NOT_SUPPORT means the 1003 trunk lacks blind
     * transfer. ERROR means a ComJniException.
     */
    public TransferResult blindTransfer(String transferNumber) {
        awaitAsyncComplete();
        validateVoice();
        TransferResult theResult = TransferResult.SUCCESS;

        try {
            if (getVoiceCtl().getTrunkTechType() == 1003) {

                if (getVoiceCtl().trunkTransferBlindSupported() == true) {
                    int tries = 40;
                    getVoiceCtl().trunkTransferBlind(transferNumber);
                    showDebug(new StringBuilder().append(z[74]).append(getVoiceCtl().getTrunkState())
                            .toString());
                    // Need to wait for a moment for the transition state to
                    // finish.
                    while (getVoiceCtl().getTrunkState() != 3 && tries-- > 0) {
                        sleep(250);
                    }
                    // SUCCESS is returned even when the 40 tries run out before state 3.
                    return theResult;
                } else {
                    showError(z[75]);
                    theResult = TransferResult.NOT_SUPPORT;
                }
            } else {
                getVoiceCtl().setMediaStringEx(284,
                        new StringBuilder().append(z[76]).append(transferNumber).toString());
            }
        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[43]).append(e.toString()).toString());
            theResult = TransferResult.ERROR;
        }

        return theResult;
    }

    /**
     * This completes a consultative transfer of the call associated with this
     * object.
     */
    public TransferResult consultativeAttendedTransfer() {
        showDebug(z[58]);
        awaitAsyncComplete();
        validateVoice();
        TransferResult theResult = TransferResult.SUCCESS;
        try {
            if (getVoiceCtl().getTrunkTechType() == 1003) {

                if (getVoiceCtl().trunkTransferConsultativeSupported() == true) {
                    int tries = 40;
                    showDebug(new StringBuilder().append(z[59]).append(getVoiceCtl().getTrunkState())
                            .toString());
                    getVoiceCtl().trunkTransferConsultative();
                    showDebug(new StringBuilder().append(z[60]).append(getVoiceCtl().getTrunkState())
                            .toString());
                    // Need to wait for a moment for the transition state to
                    // finish.
                    while (getVoiceCtl().getTrunkState() != 3 && tries-- > 0) {
                        sleep(250);
                    }
                    return theResult;
                } else {
                    showError(z[57]);
                    theResult = TransferResult.NOT_SUPPORT;
                }
            } else {
                // Unlike blindTransfer, there is no media-string path here, so other trunk types
                // are NOT_SUPPORT.
                theResult = TransferResult.NOT_SUPPORT;
            }

        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[43]).append(e.toString()).toString());
            theResult = TransferResult.ERROR;
        } catch (Throwable e) {
            showError(new StringBuilder().append(z[43]).append(e.toString()).toString());
            theResult = TransferResult.ERROR;
        }

        return theResult;
    }

    /**
     * This transfers the agent associated with this object to the given
     * transfer number.
     */
    public TransferResult attendedTransfer(String transferNumber) {
        awaitAsyncComplete();
        validateVoice();
        TransferResult theResult = TransferResult.SUCCESS;

        try {
            if (getVoiceCtl().getTrunkTechType() == 1003) {

                if (getVoiceCtl().trunkTransferSupervisedSupported() == true) {
                    int tries = 40;
                    // The wait ends at the first of states 3, 107 or 109, or after 40 tries. If
                    // time runs out in any other state, the switch below returns ERROR.
                    getVoiceCtl().trunkTransfer(transferNumber);
                    showDebug(new StringBuilder().append(z[44]).append(getVoiceCtl().getTrunkState())
                            .toString());
                    // Need to wait for a moment for the transition state
                    // to finish.
                    while (getVoiceCtl().getTrunkState() != 3
                            && getVoiceCtl().getTrunkState() != 107
                            && getVoiceCtl().getTrunkState() != 109
                            && tries-- > 0) {
                        sleep(250);
                    }
                    switch (getVoiceCtl().getTrunkState()) {
                        case 3:
                            return TransferResult.SUCCESS;
                        case 107:
                            return TransferResult.NO_ANSWER;
                        case 109:
                            return TransferResult.DISCONNECTED;
                        default:
                            return TransferResult.ERROR;
                    }
                } else {
                    showError(z[42]);
                    theResult = TransferResult.NOT_SUPPORT;
                }
            } else {
                theResult = TransferResult.NOT_SUPPORT;
            }
        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[43]).append(e.toString()).toString());
            theResult = TransferResult.ERROR;
        }
        return theResult;
    }

    /**
     * Drop the phone line - after this call all associated resources with this
     * object will be dealt with.
     * 
     * @throws PhoneHalException
     *             if the call cannot be disconnected.
     */
    public void hangup() {
        // A failure to abort media is ignored so the disconnect below is still attempted.
        try {
            // Kill current voice playback (if any).
            if (getVoiceCtl().getMediaState() != 3) {
                getVoiceCtl().abortMedia();
            }
        } catch (ComJniException e) {
            // Not important exception. Simply log and go on.
        }

        try {
            // States 3 and 110 skip disconnectCall. The wait below has no try limit and returns
            // only once the state leaves 110.
            int state = getVoiceCtl().getTrunkState();

            // Don't call disconnect if we're already disconnected or in middle
            // of a disconnect
            if (state != 3 && state != 110) {
                showDebug(z[3]);
                getVoiceCtl().disconnectCall();
            }

            // Wait while the trunk is still in the middle of a disconnect.
            //
            while (getVoiceCtl().getTrunkState() == 110) {
                sleep(250);
            }
        } catch (ComJniException e) {
            // The finally block clears the async flag even when this exception is thrown.
            throw new PhoneHalException(new StringBuilder().append(z[2]).append(e.toString()).toString());
        } finally {
            // We have to reset the async in progress
            // here because there's no chance to come
            // back out.
            setAsyncInProgress(false);
        }
    }

    /**
     * Clear any queued DTMF tones that the phone engine has detected but has
     * not yet processed.
     */
    public void clearDigits() {
        validateVoice();

        try {
            // A failure is only written to debug, and the method returns normally.
            if (getVoiceCtl().getNrDigits() > 0) {
                getVoiceCtl().clearDigits();
            }
        } catch (ComJniException e) {
            showDebug(new StringBuilder().append(z[5]).append(e.toString()).toString());
        }
    }

    /**
     * Return any queued DTMF tones that the phone engine has detected but has
     * not yet processed.
     */
    public String getPendingDigits() {
        String inDigits = "";

        validateVoice();
        awaitAsyncComplete();

        try {
            if (getVoiceCtl().getNrDigits() > 0) {
                // The digit count is read again for getDigits. The result is "" when no digits are
                // queued or a ComJniException occurs.
                inDigits = getVoiceCtl().getDigits(getVoiceCtl().getNrDigits());
            }
        } catch (ComJniException e) {
            showDebug(new StringBuilder().append(z[51]).append(e.toString()).toString());
        }

        return inDigits;
    }

    /**
     * Return the digits from VoiceCom.
     */
    public String getVirtualPhoneDigits(int nrDigitsWanted, int timeout, String pattern) throws PhoneHalException {
        String digits = "";

        validateVoice();
        awaitAsyncComplete();

        try {

            // Force interdigit timeout on virtual phone
            Variant interDigitTimeout = new Variant();
            interDigitTimeout.setInt(timeout);

            // Force terminator digits on virtual phone
            Variant terminatorStr = new Variant();
            terminatorStr.setString(pattern);

            // The same Variant is passed for both timeout arguments, so both get timeout. pattern
            // is passed as the terminator string.
            digits = getVoiceCtl().getDigits(nrDigitsWanted, interDigitTimeout, interDigitTimeout, terminatorStr);
        } catch (ComJniException e) {
            // Unlike the other methods, the message carries only the exception text, with no
            // prefix.
            throw new PhoneHalException(e.toString());
        }

        return digits;
    }

    /**
     * Enable or disable incoming calls on this line.
     */
    public void setEnableIncomingCall(boolean enable) {
        try {
            showDebug(new StringBuilder().append(z[49]).append(enable).toString());
            getVoiceCtl().setEnableIncomingCalls(enable);
        } catch (ComJniException e) {
            // The cause is dropped. Only the fixed text z[50] reaches the caller.
            throw new PhoneHalException(z[50]);
        }
    }

    /**
     * Check whether the trunk state of the agent is healthy. A voice
     * object/agent is healthy unless its trunk state is 7.
     * 
     * @return <code>true</code> if the trunk state is healthy
     * @throws ComJniException
     *             if there is a problem getting the trunk state from VoiceCom.
     */
    public boolean isHealthy() throws ComJniException {
        // Every trunk state except 7 counts as healthy. A failure to read the state is thrown, not
        // treated as unhealthy.
        if (getVoiceCtl().getTrunkState() != 7) {
            return true;
        }
        return false;
    }
}
