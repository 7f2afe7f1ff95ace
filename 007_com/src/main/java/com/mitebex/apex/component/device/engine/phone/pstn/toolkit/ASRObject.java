/*
 * Wraps an ADXASR speech-recognition control for one phone line. initialize creates the control,
 * applies optional registry entries, picks a recognizer from the Topaz profile, assigns a
 * resource, binds the control to the line and disables async mode. recognize then runs one
 * prompt-and-recognize session and returns the top hypothesis, and release aborts and unassigns
 * the control. The control reference and the supported flag are shared state:
 * setASRSupported(false) also drops the control, so a failure at any setup step leaves the object
 * unusable and recognize then throws. setAsrEntries must be called before initialize for its
 * entries to be applied, and all log texts come from a string table built once when the class
 * loads.
 */
package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.pstn.RegistryEntry;
import com.mitebex.apex.component.device.engine.phone.pstn.TopazASRRecognizer;
import com.mitebex.apex.component.device.engine.phone.pstn.TopazProfile;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;

import jacozoom.ADXASRLib.ADXASR;

import java.io.File;
import java.util.List;

/**
 * Relies on inherited logInfo, logWarn, logError, logDebug and ensureValidParameter calls, none of
 * which are declared here; each instance serves a single line number.
 */
public class ASRObject
extends TelviRoObject {

    /**
     * The native recognition control; it is null before initialize, after release, and whenever
     * support has been switched off, because setASRSupported(false) clears it.
     */
    private transient ADXASR asrCtl = null;
    private transient PhoneEngineSetting phoneSetting = null;
    private transient TopazProfile topazProfile = null;
    /**
     * Only meaningful together with asrCtl: isASRSupported reports true only when this flag is set
     * and the control is not null.
     */
    private transient boolean asrSupported = false;
    /**
     * Treated as counting from 1, since each use that is passed to the control subtracts one
     * first.
     */
    private transient int lineNumber = 0;
    /**
     * Optional registry settings pushed to the control during initialize; unlike the other fields
     * it is not transient, so it is kept by Java serialization.
     */
    private List<RegistryEntry> asrEntries = null;

    // Message texts are stored encoded and decoded once on class load
    private static final String[] STRINGS;

    static {
        // Thirty-six slots, which covers every index from 0 to 35 read by the methods below.
        STRINGS = new String[36];
        for (int index = 0; index < STRINGS.length; index++) {
            // Each literal goes through toMaskedChars and then decode, so later lookups are plain
            // array reads with no decoding cost.
            STRINGS[index] = decode(toMaskedChars(""));
        }
    }

    /**
     * Order matters: the line, settings and profile must be stored before initializeASRCtl reads
     * them, and the flag is set to true first so that only the failure checks inside
     * initializeASRCtl can turn it off.
     */
    public void initialize(final int lineNumber,
            final PhoneEngineSetting phoneSetting, final TopazProfile topaz)
    throws PhoneHalException {
        setLineNumber(lineNumber);
        setPhoneSetting(phoneSetting);
        setTopazProfile(topaz);
        setASRSupported(true);
        // Returns normally when no control could be created or it reports no engines, so callers
        // should check isASRSupported afterwards rather than expect an exception.
        initializeASRCtl(getLineNumber());
    }

    /**
     * Setup runs in stages, each guarded by isASRSupported: create the control, apply settings,
     * choose a recognizer, assign a resource, bind to the line, then disable async. A missing or
     * empty control ends setup quietly, a failed assign ends it with an error log, and a
     * ComJniException from the later calls is rethrown as PhoneHalException.
     */
    private void initializeASRCtl(final int lineNumber) throws PhoneHalException {
        try {
            setASRCtl(new ADXASR());
            // A control reporting a count of zero is treated the same as one that could not be
            // created at all.
            if (getASRCtl().getCount() == 0) {
                setASRSupported(false);
            }
        } catch (final ComJniException e) {
            // The creation failure is not propagated; switching support off also drops the
            // half-made control.
            setASRSupported(false);
        }
        if (isASRSupported()) {
            try {
                // Set log level
                getASRCtl().setLogLevel(0);

                // Apply the configured registry settings, if any
                if (getAsrEntries() != null) {
                    // A ComJniException from any entry stops the remaining entries and is rethrown
                    // just below as PhoneHalException.
                    setAsrRegistry();
                }
            } catch (final ComJniException e) {
                throw new PhoneHalException(e.toString());
            }
            // Get number of installed ASR engines
            final int recognizerCount = getTopazProfile().getAsrRecognizerCount();
            // Log each engine's name and description
            for (int index = 0; index < recognizerCount; index++) {
                // The listing is informational only; the selection below uses the profile lookups
                // again.
                final TopazASRRecognizer recognizer =  getTopazProfile().getAsrRecognizer(index);
                logInfo(LogMessages.PHONE_ASR_ENGINE_FOUND, new StringBuilder("").
                    append(recognizer.getName()).
                    append(STRINGS[1]).
                    append(recognizer.getDescription()).
                    append("").toString());
            }
            // Search for engine name
            final String requestedAsrEngine = getPhoneSetting().getAsrEngineName();
            TopazASRRecognizer found;
            // An empty engine name means no preference, so the first recognizer in the profile is
            // used with a warning; a name the profile cannot resolve falls back to that same first
            // recognizer.
            if (requestedAsrEngine.length() == 0) {
                found = getTopazProfile().getAsrRecognizer(0);
                logWarn(LogMessages.PHONE_ASR_NO_ENGINE_REQUESTED);
            } else {
                found = getTopazProfile().getAsrRecognizer(requestedAsrEngine);
                if (found == null) {
                    found = getTopazProfile().getAsrRecognizer(0);
                    logWarn(LogMessages.PHONE_ASR_ENGINE_NOT_FOUND);
                }
            }
            logInfo(LogMessages.PHONE_ASR_ENGINE_SELECTED, found.getName());

            // ASR Enable
            setASRSupported(assignASR(getTopazProfile().getResourceIndexOffset(found.getTechType()) + lineNumber - 1));
            if (isASRSupported()) {
                try {
                    getASRCtl().listenTo(1, lineNumber - 1);
                    // Select the recognizer index for engines of this tech type
                    if (getASRCtl().getCount() == 0) {
                        setASRSupported(false);
                        logError(LogMessages.PHONE_ASR_FAILED, STRINGS[0]);
                    } else if (found.getTechType().equals(STRINGS[2])) {
                        final int recognizerIndex = getTopazProfile().getAsrRecognizerIndex(found.getName());
                        this.getASRCtl().setInts(3719, recognizerIndex);
                    }
                } catch (final ComJniException e) {
                    throw new PhoneHalException(e.toString());
                }
            }
            // Disable ASR Async
            if (isASRSupported()) try {
                // Runs only if every earlier step kept support on.
                getASRCtl().disableAsync();
            } catch (final ComJniException e) {
                throw new PhoneHalException(e.toString());
            }
        }
    }

    @SuppressExceptionLogging
    private boolean assignASR(final int asrNumber) {
        boolean assigned = true;
        try {
            getASRCtl().assign(asrNumber);
        } catch (final ComJniException e) {
            assigned = false;
            logError(LogMessages.PHONE_ASR_FAILED, new StringBuilder().
                append(STRINGS[35]).
                append(e.toString()).toString());
        }
        return assigned;
    }

    /**
     * Does nothing when no control exists; otherwise aborts any activity unless the control
     * reports state 3, unassigns the resource, and drops the control, so a later recognize fails
     * validation.
     */
    public void release() {
        if (getASRCtl() != null) {
            try {
                if (getASRCtl().getState() != 3) {
                    getASRCtl().abort();
                }
                getASRCtl().unassign();
            } catch (final ComJniException e) { /* do nothing */ }
            // Reached even when abort or unassign threw a ComJniException, because that is
            // swallowed, so the control reference is still cleared.
            setASRSupported(false);
        }
    }

    /**
     * Runs one prompt-and-recognize session and returns the top hypothesis text. grammarType
     * selects the recognition call by case-insensitive match against the string table, asrFunction
     * appears only in the error message, and grammarFile is read only by the grammar branch.
     */
    public String recognize(final String grammarType, final String asrFunction,
            final String message, final File grammarFile)
    throws PhoneHalException {
        // Stays empty when the control returns no hypotheses, so an empty result means nothing was
        // recognized.
        String result = "";
        // Throws before any session starts if the control was never created, was released, or
        // setup turned support off.
        this.validateASR();
        try {
            getASRCtl().startSession();
            // The same Variant, set to 3, is passed as the last argument to every recognition
            // call.
            final Variant ttsStatus = new Variant();
            ttsStatus.setInt(3);
            final String functionType = grammarType;
            // The first matching branch wins; the alpha, alphanumeric and digits calls also pass 1
            // and 1000 to the control, while the others pass only the message and the status.
            if (functionType.equalsIgnoreCase(STRINGS[27])) {
                getASRCtl().playAndRecogAlpha(message, 1, 1000, ttsStatus);

            } else if (functionType.equalsIgnoreCase(STRINGS[24])) {
                getASRCtl().playAndRecogAlphaNum(message, 1, 1000, ttsStatus);
            } else if (functionType.equalsIgnoreCase(STRINGS[30])) {
                getASRCtl().playAndRecogDate(message, ttsStatus);
            } else if (functionType.equalsIgnoreCase(STRINGS[17])) {
                getASRCtl().playAndRecogDigit(message, ttsStatus);
            } else if (functionType.equalsIgnoreCase(STRINGS[29])) {
                getASRCtl().playAndRecogDigits(message, 1, 1000, ttsStatus);
            } else if (functionType.equalsIgnoreCase(STRINGS[22])) {
                getASRCtl().playAndRecogInt(message, ttsStatus);
            } else if (functionType.equalsIgnoreCase(STRINGS[28])) {
                getASRCtl().playAndRecogMoney(message, ttsStatus);
            } else if (functionType.equalsIgnoreCase(STRINGS[7])) {
                getASRCtl().playAndRecogPhoneNumber(message, ttsStatus);
            } else if (functionType.equalsIgnoreCase(STRINGS[25])) {
                getASRCtl().playAndRecogTime(message, ttsStatus);
            } else if (functionType.equalsIgnoreCase(STRINGS[31])) {
                // One recognized type name is rejected outright with a fixed message instead of
                // being sent to the control.
                throw new PhoneHalException(STRINGS[21]);
            } else if (functionType.equalsIgnoreCase(STRINGS[13])) {
                getASRCtl().playAndRecogYesNo(message, ttsStatus);
            } else if (functionType.equalsIgnoreCase(STRINGS[26])) {
                // The grammar file must exist before its absolute path is handed to the control;
                // otherwise the method fails with a message containing that path.
                if (!grammarFile.exists()) {
                    throw new PhoneHalException(new StringBuilder().
                        append(STRINGS[20]).
                        append(grammarFile.getAbsolutePath()).
                        append(STRINGS[3]).toString());
                }
                getASRCtl().playAndRecogGrammar(message, grammarFile.getAbsolutePath(), ttsStatus);
            } else {
                // Any other grammarType is rejected with a message naming it. These
                // PhoneHalException throws are not ComJniException, so they leave the method
                // unwrapped and endSession is not called for them.
                throw new PhoneHalException(new StringBuilder().
                    append(STRINGS[12]).
                    append(grammarType).
                    append(STRINGS[3]).toString());
            }

            // Get recognized hypothesizes and their confidence scores
            final int totalHypo = getASRCtl().getHypoCount();

            // A count below one only produces a debug line showing that count.
            if (totalHypo < 1){
                showDebug(new StringBuilder().
                    append(STRINGS[16]).
                    append(totalHypo).
                    append(STRINGS[32]).toString());
            } else {
                // Hypothesis indices start at 1 and run up to the count inclusive, e.g., a count
                // of 3 logs indices 1, 2 and 3 with their strings and scores.
                for (int index = 1; index <= totalHypo; index++) {
                    showDebug(new StringBuilder().
                        append(STRINGS[6]).
                        append(index).
                        append(STRINGS[10]).
                        append(getASRCtl().getHypoStr(index)).
                        append(STRINGS[11]).
                        append(getASRCtl().getHypoScore(index)).
                        append(STRINGS[18]).toString());
                }
            }
            // Log the best hypothesis according to its confidence score
            int score = 0;
            // The thresholds only choose which debug message is written; the best hypothesis is
            // returned whatever its score.
            final int scoreThreshold1 = 75;
            final int scoreThreshold2 = 50;
            if (totalHypo >= 1) {
                // Index 1 is taken as the best hypothesis and becomes the return value.
                result = getASRCtl().getHypoStr(1);
                score = getASRCtl().getHypoScore(1);
                // Three bands: a score of 80 reaches 75 and gets the first message, 40 is below 50
                // and gets the low message, and 60 falls between and gets the middle message.
                if (score >= scoreThreshold1) {
                    showDebug(new StringBuilder().
                        append(STRINGS[19]).
                        append(result).
                        append(STRINGS[15]).
                        append(score).
                        append(STRINGS[18]).toString());
                } else if (score < scoreThreshold2)
                    // Print details for best hypothesis
                    showDebug(new StringBuilder().
                        append(STRINGS[14]).
                        append(score).
                        append(STRINGS[9]).
                        append(result).
                        append(STRINGS[3]).toString());
                else {
                    showDebug(new StringBuilder().
                        append(STRINGS[14]).
                        append(score).
                        append(STRINGS[23]).
                        append(result).
                        append(STRINGS[3]).toString());
                }
            }
            // Reached only when a recognition call ran and no exception occurred.
            getASRCtl().endSession();
        } catch (final ComJniException e) {
            // Control errors are wrapped with the grammar type and function name so the failing
            // request can be identified from the message.
            throw new PhoneHalException(new StringBuilder().
                append(STRINGS[5]).
                append(grammarType).
                append(STRINGS[8]).
                append(asrFunction).
                append(STRINGS[4]).
                append(e.toString()).toString());
        }
        return result;
    }

    /**
     * Writes each registry entry to the control with the setter matching its kind, checked in a
     * fixed order so the first matching predicate wins. Values are resolved from the current phone
     * setting with null as the second argument. Any ComJniException aborts the loop and propagates
     * to initializeASRCtl.
     */
    private void setAsrRegistry() throws ComJniException {
        final PhoneEngineSetting setting = getPhoneSetting();
        for (final RegistryEntry entry : getAsrEntries()) {
            // Plain kinds pass only the key and the value; binary entries are resolved with
            // getStrValue and handed over as a string.
            if (entry.isInt()) {
                getASRCtl().setInts(entry.getKey(),
                        entry.getIntValue(setting, null));
            } else if (entry.isBool()) {
                getASRCtl().setBool(entry.getKey(), 
                        entry.getBoolValue(setting, null));
            } else if (entry.isStr()) {
                getASRCtl().setString(entry.getKey(), 
                        entry.getStrValue(setting, null));
            } else if (entry.isBin()) {
                getASRCtl().setBinaryString(entry.getKey(), 
                        entry.getStrValue(setting, null));
            }

            // Fill SetIntEx and SetBoolEx ActiveX methods with Variants parameters
            else if (entry.isInt1() || entry.isIntN()) {
                // The Ex kinds carry extra integer parameters that must each be wrapped in a
                // Variant; the value itself is resolved with the N-suffixed getter.
                final Integer intValue = entry.getIntValueN(setting, null);
                final Integer[] parameters = entry.getParameters();

                // One to five parameters map onto the matching setIntEx overload; for example, two
                // parameters become two Variants passed after the value.
                if (parameters.length == 1) {
                    final Variant parameter1 = new Variant();
                    parameter1.setInt(parameters[0]);
                    getASRCtl().setIntEx(entry.getKey(), intValue, parameter1);
                }
                else if (parameters.length == 2) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    getASRCtl().setIntEx(entry.getKey(), intValue, parameter1, parameter2);
                }
                else if (parameters.length == 3) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    final Variant parameter3 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    parameter3.setInt(parameters[2]);
                    getASRCtl().setIntEx(entry.getKey(), intValue, parameter1, parameter2, parameter3);
                }
                else if (parameters.length == 4) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    final Variant parameter3 = new Variant();
                    final Variant parameter4 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    parameter3.setInt(parameters[2]);
                    parameter4.setInt(parameters[3]);
                    getASRCtl().setIntEx(entry.getKey(), intValue, parameter1, parameter2, parameter3, parameter4);
                }
                else if (parameters.length == 5) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    final Variant parameter3 = new Variant();
                    final Variant parameter4 = new Variant();
                    final Variant parameter5 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    parameter3.setInt(parameters[2]);
                    parameter4.setInt(parameters[3]);
                    parameter5.setInt(parameters[4]);
                    getASRCtl().setIntEx(entry.getKey(), intValue, parameter1, parameter2, parameter3, parameter4, parameter5);
                } else {
                    // Zero or more than five parameters land here: the entry is skipped with an
                    // error log and the loop continues with the next entry.
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, parameters.length);
                }
            }
            else if (entry.isBool1() || entry.isBoolN()) {
                // Same shape as the integer case, using setBoolEx with a Boolean value.
                final Boolean boolValue = entry.getBoolValueN(setting, null);
                final Integer[] parameters = entry.getParameters();

                if (parameters.length == 1) {
                    final Variant parameter1 = new Variant();
                    parameter1.setInt(parameters[0]);
                    getASRCtl().setBoolEx(entry.getKey(), boolValue, parameter1);
                }
                else if (parameters.length == 2) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    getASRCtl().setBoolEx(entry.getKey(), boolValue, parameter1, parameter2);
                }
                else if (parameters.length == 3) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    final Variant parameter3 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    parameter3.setInt(parameters[2]);
                    getASRCtl().setBoolEx(entry.getKey(), boolValue, parameter1, parameter2, parameter3);
                }
                else if (parameters.length == 4) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    final Variant parameter3 = new Variant();
                    final Variant parameter4 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    parameter3.setInt(parameters[2]);
                    parameter4.setInt(parameters[3]);
                    getASRCtl().setBoolEx(entry.getKey(), boolValue, parameter1, parameter2, parameter3, parameter4);
                }
                else if (parameters.length == 5) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    final Variant parameter3 = new Variant();
                    final Variant parameter4 = new Variant();
                    final Variant parameter5 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    parameter3.setInt(parameters[2]);
                    parameter4.setInt(parameters[3]);
                    parameter5.setInt(parameters[4]);
                    getASRCtl().setBoolEx(entry.getKey(), boolValue, parameter1, parameter2, parameter3, parameter4, parameter5);
                } else {
                    // Same rule as for integers: an unsupported parameter count skips only this
                    // entry.
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, parameters.length);
                }
            }

            // Fill SetStringEx ActiveX method with Variants parameters
            else if (entry.isStr1() || entry.isStrN()) {
                // Same shape again for strings, through setStringEx.
                final String strValue = entry.getStrValueN(setting, null);
                final Integer[] parameters = entry.getParameters();

                if (parameters.length == 1) {
                    final Variant parameter1 = new Variant();
                    parameter1.setInt(parameters[0]);
                    getASRCtl().setStringEx(entry.getKey(), strValue, parameter1);
                }
                else if (parameters.length == 2) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    getASRCtl().setStringEx(entry.getKey(), strValue, parameter1, parameter2);
                }
                else if (parameters.length == 3) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    final Variant parameter3 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    parameter3.setInt(parameters[2]);
                    getASRCtl().setStringEx(entry.getKey(), strValue, parameter1, parameter2, parameter3);
                }
                else if (parameters.length == 4) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    final Variant parameter3 = new Variant();
                    final Variant parameter4 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    parameter3.setInt(parameters[2]);
                    parameter4.setInt(parameters[3]);
                    getASRCtl().setStringEx(entry.getKey(), strValue, parameter1, parameter2, parameter3, parameter4);
                }
                else if (parameters.length == 5) {
                    final Variant parameter1 = new Variant();
                    final Variant parameter2 = new Variant();
                    final Variant parameter3 = new Variant();
                    final Variant parameter4 = new Variant();
                    final Variant parameter5 = new Variant();
                    parameter1.setInt(parameters[0]);
                    parameter2.setInt(parameters[1]);
                    parameter3.setInt(parameters[2]);
                    parameter4.setInt(parameters[3]);
                    parameter5.setInt(parameters[4]);
                    getASRCtl().setStringEx(entry.getKey(), strValue, parameter1, parameter2, parameter3, parameter4, parameter5);
                } else {
                    // Same rule: an unsupported parameter count skips only this entry.
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, parameters.length);
                }
            }
        }
    }

    /**
     * Checks the control first and the flag second, each with its own message.
     */
    private void validateASR() throws PhoneHalException {
        if (getASRCtl() == null) {
            throw new PhoneHalException(STRINGS[33]);
        }
        if (!isASRSupported()) {
            throw new PhoneHalException(STRINGS[34]);
        }
    }

    /**
     * Routes debug text through the shared PHONE_HAL message, tagged with this object's line
     * number.
     */
    private void showDebug(final String text) {
        logDebug(LogMessages.PHONE_HAL, getLineNumber(), text);
    }

    private PhoneEngineSetting getPhoneSetting() {
        ensureValidParameter(phoneSetting);
        return this.phoneSetting;
    }

    private void setPhoneSetting(final PhoneEngineSetting phoneSetting) {
        this.phoneSetting = phoneSetting;
    }

    private TopazProfile getTopazProfile() {
        ensureValidParameter(topazProfile);
        return this.topazProfile;
    }

    private void setTopazProfile(final TopazProfile topazProfile) {
        this.topazProfile = topazProfile;
    }

    private ADXASR getASRCtl() {
        return asrCtl;
    }

    private void setASRCtl(final ADXASR asrCtl) {
        this.asrCtl = asrCtl;
    }

    /**
     * True only when both a control exists and the flag is set.
     */
    public boolean isASRSupported() {
        return (getASRCtl() != null && asrSupported) ? true : false;
    }

    /**
     * Turning support off also drops the control, which keeps the rule that a disabled object
     * holds no control; turning it on leaves the control unchanged.
     */
    private void setASRSupported(final boolean asrSupported) {
        this.asrSupported = asrSupported;
        if (!asrSupported) {
            setASRCtl(null);
        }
    }

    private int getLineNumber() {
        return this.lineNumber;
    }

    private void setLineNumber(final int lineNumber) {
        this.lineNumber = lineNumber;
    }

    private List<RegistryEntry> getAsrEntries() {
        return this.asrEntries;
    }

    /**
     * Must be called before initialize; entries set later are not applied, because setAsrRegistry
     * runs only during setup.
     */
    public void setAsrEntries(final List<RegistryEntry> asrEntries) {
        this.asrEntries = asrEntries;
    }

    // A single-character text gets an extra mask on its only character
    private static char[] toMaskedChars(final String text) {
        // Only texts of exactly one character are changed; longer or empty texts pass through
        // untouched, and toCharArray gives a new array that decode then modifies in place.
        final char[] chars = text.toCharArray();
        if (chars.length == 1) {
            // Combined with the position-0 key applied later in decode, this single character ends
            // up XORed with both values.
            chars[0] ^= 0x78;
        }
        return chars;
    }

    // Removes the cyclic five-value XOR mask from the characters
    private static String decode(final char[] chars) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, e.g.,
        // index 7 gives 7 % 5 = 2 and uses the third key; since XOR is its own inverse, the same
        // routine both applies and removes the mask.
        for (int index = 0; index < chars.length; index++) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal decoded texts share one String instance.
        return new String(chars).intern();
    }

}
