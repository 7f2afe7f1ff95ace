/*
 * Controls one telephone line through an ADXVoice control. initialize checks the hardware key and
 * line number, assigns the trunk, registers the parent LineWrapper as the event listener and runs
 * configure, which writes media and trunk parameters from registry entry lists or from the phone
 * settings. Call-control, digit, playback and record methods first pass validateVoice, and most
 * playback methods also need isConnected. Asynchronous requests share an in-progress flag stored
 * in the parent: setAsyncInProgress(true) switches the control to async mode before a request, and
 * awaitAsyncComplete polls the flag for up to five minutes. release undoes the assignment in
 * reverse order, and all message texts come from a static table built when the class loads.
 */
package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.InvalidEngineSettingsException;
import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHangupException;
import com.mitebex.apex.component.device.engine.phone.pstn.GlobalCallProfile;
import com.mitebex.apex.component.device.engine.phone.pstn.LineWrapper;
import com.mitebex.apex.component.device.engine.phone.pstn.RegistryEntry;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;

import jacozoom.ADXVoiceLib.ADXVoice;

import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Drives one phone line through an ADXVoice control: line setup, call
 * control, digit handling and media playback.
 */
public class VoiceObject extends TelviRoObject {
    /**
     * playCharacters splits longer input into pieces of at most this many characters and plays
     * them one after another; a 60-character string becomes pieces of 25, 25 and 10.
     */
    private static final int MAX_PLAY_STRING_LENGTH = 25;

    /**
     * isConnected spends at most this many milliseconds waiting for a trunk in state 105 to move
     * on, polling at the interval below, so there are at most 1000 / 20 = 50 polls.
     */
    private static final int IS_CONNECTED_MAX_WAIT_TIME = 1000;
    private static final int IS_CONNECTED_POLL_INTERVAL = 20;

    /**
     * Connection types read from the media CPA connection-type parameter once a call connects;
     * convertConnectResult maps 1 to 4 to cadence, loop, voice and machine detection, and these
     * values do not overlap the CR_ codes, so one int can carry either kind.
     */
    private final static int CON_CAD = 1;
    private final static int CON_LPC = 2;
    private final static int CON_PVD = 3;
    private final static int CON_PAMD = 4;

    /**
     * Termination codes read from the media CPA terminate parameter; getCallProgressResult handles
     * each one listed here and throws for any other value.
     */
    private final static int CR_BUSY = 7;
    private final static int CR_NOANS = 8;
    private final static int CR_NORB = 9;
    private final static int CR_CNCT = 10;
    private final static int CR_CEPT = 11;
    private final static int CR_STOPD = 12;
    private final static int CR_NODIALTONE = 17;
    private final static int CR_FAXTONE = 18;
    private final static int CR_ERROR = 256;

    // Constants values used for custom parameter setting
    private final static int R4DX_MEDIA_CAP_LCDLY = 227;
    private final static int R4DX_MEDIA_CAP_LO2RMIN = 244;
    private final static int R4DX_MEDIA_CAP_INTFLG = 245;
    private final static int R4DX_MEDIA_CAP_MAXANSR = 257;
    private final static int R4DX_MEDIA_CAP_ANSRDGL = 258;
    /**
     * These three parameters are read only in getCallProgressResult: the terminate code first,
     * then the connection type, then the answer size used for the machine-detection length.
     */
    private final static int R4DX_MEDIA_CPA_CONNECTION_TYPE = 200;
    private final static int R4DX_MEDIA_CPA_ANSWER_SIZE = 201;
    private final static int R4DX_MEDIA_CPA_TERM = 203;
    /**
     * callExtension and flash use this dial parameter together with the dial-analysis switch, and
     * only on media tech type 2002.
     */
    private final static int R4DX_MEDIA_DIAL = 284;
    private final static int R4DX_MEDIA_ENABLE_DIAL_ANALYSIS = 285;
    private final static int R4DX_MEDIA_CAP_NOANSWER = 275; //No Answer Timeout
    private final static int R4GC_CPA_CALL_TIMEOUT = 503; //global_call timeout for call
    private final static int R4GC_DROP_CALL_CAUSE = 3667; //gc's cause value for disconnect call function.
    private final static int R4GC_GET_EVENT_RESULT_GC_INT = 537; //Returns the gc call state result information.
    private final static int R4GC_GET_EVENT_RESULT_GC_STR = 538; //Returns the gc call state result information.

    /**
     * Registry key that setTrunkRegistry keeps for itself: an int entry with this key sets one of
     * the drop causes below and is never written to the control.
     */
    private static final int TELVIRO_KEY = -1;
    /**
     * Compared case-insensitively with RegistryEntry descriptions to decide which drop cause a key
     * -1 entry replaces; an entry matching neither description is ignored.
     */
    private static final String NORMAL_DROP_DESCRIPTION;
    private static final String REJECT_DROP_DESCRIPTION;

    /**
     * rejectCall writes rejectDropCause before it rejects and writes normalDropCause back
     * afterwards, only on trunk tech type 1003 and only when the value is above zero. Registry
     * entries can replace both values, and a later configure without such entries keeps the last
     * ones set.
     */
    private int normalDropCause = 16;
    private int rejectDropCause = 17;

    /**
     * Set once by the constructor; it receives the control's events and stores the
     * async-in-progress flag that isAsyncInProgress and setAsyncInProgress read and write.
     */
    private LineWrapper parent = null;
    /**
     * Null until initialize creates it, and validateVoice rejects requests while it is null;
     * release does not clear it.
     */
    private ADXVoice voiceCtl = null;

    private PhoneEngineSetting phoneSetting = null;
    private PhoneLineSetting lineSetting = null;
    /**
     * Cleared at the start of configure and release and set again only when configure finishes, so
     * a failed configure leaves the object refusing requests in validateVoice.
     */
    private boolean operational = false;
    /**
     * The last text built by getCallProgressResult, read through getConnectResultText; it is empty
     * until the first analysis.
     */
    private String connectResultText = "";

    /**
     * Registry lists given by the owner before configure runs; null means configure falls back to
     * the phone and line settings for that group.
     */
    private List<RegistryEntry> mediaEntries;
    private List<RegistryEntry> gcTrunkEntries;
    private List<RegistryEntry> agTrunkEntries;

    /**
     * Enclosing static join points passed with each caught exception to the ExceptionLogging
     * advice; some catch sites share one, so tjp_0 is used twice in initialize and tjp_4 three
     * times in unassign.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_3;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_4;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_5;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_6;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_7;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_8;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_9;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_10;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_11;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_12;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_13;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_14;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_15;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_16;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_17;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_18;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_19;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_20;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_21;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_22;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_23;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_24;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_25;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_26;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_27;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_28;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_29;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_30;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_31;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_32;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_33;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_34;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_35;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_36;
    /**
     * Message texts used by the logging and exception calls, looked up by position; entry 75 is
     * loaded as a class and entry 76 is passed to the AspectJ Factory, so both must exist before
     * any join point is built.
     */
    private static final String[] strings;

    static {
        // Everything runs inside one try because Class.forName throws a checked exception; rethrow
        // sends any failure out unchanged, and the class then fails to initialize.
        try {
            // The two drop descriptions are built before the table because setTrunkRegistry
            // compares against them directly, not through the strings array.
            REJECT_DROP_DESCRIPTION = decode(toChars(""));
            NORMAL_DROP_DESCRIPTION = decode(toChars(""));
            // Exactly 77 entries are built, one per index from 0 to 76, and the array is published
            // to the static field only after every entry exists.
            final String[] decoded = new String[77];
            for (int index = 0; index < decoded.length; index++) {
                decoded[index] = decode(toChars(""));
            }
            strings = decoded;
            // enclosing join points handed to the ExceptionLogging advice
            final Factory factory = new Factory(strings[76], Class.forName(strings[75]));
            // Each makeESJP call pairs a kind with a method signature whose declaring type is
            // strings[75]; the trailing integer is kept as the join point's source location. The
            // fields are assigned in text order rather than numeric order, but each final field is
            // assigned exactly once.
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 183);
            ajc$tjp_1 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 309);
            ajc$tjp_10 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1087);
            ajc$tjp_11 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), "", decode(toChars(""))), 1137);
            ajc$tjp_12 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 1345);
            ajc$tjp_13 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 1364);
            ajc$tjp_14 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 1394);
            ajc$tjp_15 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 1440);
            ajc$tjp_16 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 1463);
            ajc$tjp_17 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1494);
            ajc$tjp_18 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), "", decode(toChars(""))), 1518);
            ajc$tjp_19 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1549);
            ajc$tjp_2 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 351);
            ajc$tjp_20 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1588);
            ajc$tjp_21 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1640);
            ajc$tjp_22 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1671);
            ajc$tjp_23 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1702);
            ajc$tjp_24 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1734);
            ajc$tjp_25 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1767);
            ajc$tjp_26 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1798);
            ajc$tjp_27 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1828);
            ajc$tjp_28 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1867);
            ajc$tjp_29 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1893);
            ajc$tjp_3 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 368);
            ajc$tjp_30 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", decode(toChars("")), decode(toChars(""))), 1913);
            ajc$tjp_31 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", decode(toChars("")), decode(toChars(""))), 1937);
            ajc$tjp_32 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", decode(toChars("")), decode(toChars(""))), 1965);
            ajc$tjp_33 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 2032);
            ajc$tjp_34 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), "", decode(toChars(""))), 2115);
            ajc$tjp_35 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), "", decode(toChars(""))), 2238);
            ajc$tjp_36 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), "", decode(toChars(""))), 2287);
            ajc$tjp_4 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), "", decode(toChars(""))), 399);
            ajc$tjp_5 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", "", decode(toChars(""))), 450);
            ajc$tjp_6 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 464);
            ajc$tjp_7 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", decode(toChars("")), decode(toChars(""))), 968);
            ajc$tjp_8 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    "", "", decode(toChars("")), decode(toChars(""))), 987);
            ajc$tjp_9 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[75],
                    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 1028);
        } catch (Throwable thrown) {
            // rethrow is declared to return RuntimeException, so this throw statement closes the
            // path and the final static fields still count as definitely assigned.
            throw rethrow(thrown);
        }
    }

    /**
     * Only records the parent; no control exists until initialize, so every call that goes through
     * validateVoice fails before then.
     */
    public VoiceObject(final LineWrapper lineWrapper) {
        setParent(lineWrapper);
    }

    /**
     * Must run before any other request: it creates the control, assigns the line and ends with
     * the object operational. Settings are stored first because showDebug reads the line number
     * from lineSetting.
     */
    public void initialize(final PhoneEngineSetting init,
                           final PhoneLineSetting line,
                           final String language,
                           GlobalCallProfile globalCallProfile)
            throws PhoneHalException, ComJniException {
        setPhoneSetting(init);
        setLineSetting(line);
        showDebug(strings[24]);
        // Each initialize creates a fresh control with error popups and control-side logging
        // turned off; any control assigned earlier is simply replaced.
        setVoiceCtl(new ADXVoice());
        getVoiceCtl().setErrorPopup(false);
        getVoiceCtl().setLogLevel(0);
        // The hardware key cell is checked only on real hardware, and a result of zero or less
        // stops initialization before the line is touched.
        if (!getPhoneSetting().getUseVirtualPhone()) {
            final Variant iKey = new Variant();
            iKey.setInt(1);
            if (getVoiceCtl().hwKeyGetCell(8, iKey) <= 0) {
                throw new InvalidEngineSettingsException(strings[18]);
            }
        }
        if (getLineSetting().getLineNumber() <= 0
                || getLineSetting().getLineNumber() > getVoiceCtl().getTrunkCount()) {
            throw new InvalidEngineSettingsException(new StringBuilder(strings[20]).append(
                    getLineSetting().getLineNumber()).append(strings[15]).toString());
        }
        // This first pass only logs every configured entry, whatever its value type; values are
        // written to the trunk later, and only for trunk tech type 1003.
        if (globalCallProfile.isShouldUseFeature()) {
            final Map<Integer, Object> configMap = globalCallProfile.getConfiguration();
            for (final Map.Entry<Integer, Object> entry : configMap.entrySet()) {
                final Integer key = entry.getKey();
                final Object value = entry.getValue();
                logDebug(LogMessages.PHONE_GLOBALCALL_ADD_NEW_CONFIG_TRACE, key, value.toString());
            }
        }
        showDebug(strings[17]);
        // The trunk is assigned before the listener is registered, and a trunk left in state 7
        // afterwards is refused; isHealthy applies the same state-7 test later.
        getVoiceCtl().trunkAssign(getLineSetting().getLineNumber() - 1);
        showDebug(strings[22]);
        getVoiceCtl().add_IADXVoiceEventsListener(parent);
        if (getVoiceCtl().getTrunkState() == 7) {
            throw new InvalidEngineSettingsException(strings[14]);
        }
        if (getPhoneSetting().getUseVirtualPhone()) {
            logInfo(LogMessages.PHONE_USING_SIMULATOR);
        } else {
            // Trunk tech 1002 is only logged. Tech 1003 also writes each Integer-valued profile
            // entry with setTrunkIntEx and skips other value types. Any other type unassigns the
            // trunk and throws. A ComJniException while reading the type is logged and
            // initialization carries on.
            try {
                final int trunkType = getVoiceCtl().getTrunkTechType();
                if (trunkType == 1002) {
                    logInfo(LogMessages.PHONE_USING_ANALOG_TRUNK);
                } else if (trunkType == 1003) {
                    logInfo(LogMessages.PHONE_USING_GLOBAL_CALL);
                    if (globalCallProfile.isShouldUseFeature()) {
                        final Map<Integer, Object> configMap = globalCallProfile.getConfiguration();
                        for (final Map.Entry<Integer, Object> entry : configMap.entrySet()) {
                            if (entry.getValue() instanceof Integer) {
                                final Integer key = entry.getKey();
                                final Integer value = (Integer) entry.getValue();
                                logDebug(LogMessages.PHONE_GLOBALCALL_ADD_NEW_CONFIG, key, value);
                                getVoiceCtl().setTrunkIntEx(key, value);
                            }
                        }
                    }
                } else {
                    try {
                        // The unassign result is only logged so that the unsupported-type
                        // exception below is still the one thrown.
                        getVoiceCtl().trunkUnassign();
                    } catch (final ComJniException e) {
                        ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
                    }
                    throw new PhoneHalException(strings[23] + trunkType + strings[16]);
                }
            } catch (ComJniException e) {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
                showDebug(strings[19] + e.toString());
            }
        }
        // Defaults for this line: a hangup does not count as a runtime error, async mode starts
        // off with completion events on, and incoming calls are accepted before configure applies
        // the parameters.
        getVoiceCtl().setHangupIsRuntimeError(false);
        getVoiceCtl().disableAsync();
        getVoiceCtl().enableAsyncCompleteEvent();
        getVoiceCtl().setEnableIncomingCalls(true);
        configure(language);
        setOperational(true);
        showDebug(strings[21]);
    }

    /**
     * Marks the object non-operational first so new requests fail in validateVoice during
     * teardown. A channel of -1 means nothing is attached; if reading the channels fails, both
     * flags stay false and no teardown is attempted. Media is stopped only when attached, and
     * disconnect and unassign run only when a trunk is attached.
     */
    public void release() {
        boolean mediaAttached = false;
        boolean trunkAttached = false;
        setOperational(false);
        if (getVoiceCtl() != null) {
            showDebug(strings[43]);
            try {
                mediaAttached = getVoiceCtl().getMediaChannel() != -1;
                trunkAttached = getVoiceCtl().getTrunkChannel() != -1;
            } catch (final ComJniException e) {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
            }
            if (trunkAttached) {
                if (mediaAttached) {
                    stopMedia();
                }
                disconnect();
                unassign(mediaAttached);
            }
        }
    }

    @SuppressExceptionLogging
    private void stopMedia() {
        showDebug(strings[4]);
        try {
            if (getVoiceCtl().getMediaState() != 3) {
                getVoiceCtl().abortMedia();
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
        }
    }

    @SuppressExceptionLogging
    private void disconnect() {
        showDebug(strings[12]);
        try {
            if (getVoiceCtl().getTrunkState() == 107
                    || getVoiceCtl().getTrunkState() == 112
                    || getVoiceCtl().getTrunkState() == 109) {
                getVoiceCtl().disconnectCall();
                for (int waitCount = 1; waitCount < 20
                        && getVoiceCtl().getTrunkState() == 110; waitCount++) {
                    sleep(250);
                }
            }
        } catch (final Exception e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_3);
        }
    }

    @SuppressExceptionLogging
    private void unassign(final boolean mediaAttached) {
        showDebug(strings[1]);
        if (mediaAttached) {
            try {
                if (getVoiceCtl().getMediaState() != 3) {
                    getVoiceCtl().mediaReset();
                }
            } catch (ComJniException e) {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_4);
            }
        }
        try {
            if (getVoiceCtl().getTrunkState() != 3) {
                getVoiceCtl().abortTrunk();
                getVoiceCtl().trunkReset();
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_4);
        }
        if (mediaAttached) {
            try {
                getVoiceCtl().mediaUnassign();
            } catch (ComJniException e) {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_4);
            }
        }
        unassignTrunk();
    }

    @SuppressExceptionLogging
    private void unassignTrunk() {
        try {
            getVoiceCtl().trunkUnassign();
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_5);
        }
    }

    /**
     * Writes line parameters to the control from registry lists or setting defaults, then sets the
     * language. Trunk tech 1001 skips every parameter and only gets the language. A
     * ComJniException at any step becomes InvalidEngineSettingsException and leaves the object
     * non-operational.
     */
    private void configure(final String language)
            throws InvalidEngineSettingsException {
        setOperational(false);
        showDebug(strings[28]);
        try {
            if (getVoiceCtl().getTrunkTechType() != 1001) {
                getVoiceCtl().setEnableDigitDetected(true);
                // Without media registry entries, a fixed set of media parameters is written:
                // call-analysis delay -1 and four values taken from the phone settings.
                if (getMediaEntries() == null) {
                    logWarn(LogMessages.PHONE_SET_MEIDIA_DEFAULT);
                    getVoiceCtl().setMediaInt(R4DX_MEDIA_CAP_LCDLY, -1);
                    getVoiceCtl().setMediaInt(R4DX_MEDIA_CAP_ANSRDGL,
                            getPhoneSetting().getAnswerDeglitcher());
                    getVoiceCtl().setMediaInt(R4DX_MEDIA_CAP_INTFLG,
                            getPhoneSetting().getInterceptModeFlag());
                    getVoiceCtl().setMediaInt(R4DX_MEDIA_CAP_MAXANSR,
                            getPhoneSetting().getMaximumAnswer());
                    getVoiceCtl().setMediaInt(R4DX_MEDIA_CAP_LO2RMIN,
                            getPhoneSetting().getLow2RingMinimum());
                } else {
                    setMediaRegistry();
                }
                // Trunk settings are picked in this order: trunk tech 1003 uses the GC entries or,
                // without them, writes answer-on-ring to trunk parameter 700. Otherwise media tech
                // 1002 applies the AG entries when present, and media tech 2002 without media
                // entries writes parameter 220 with two extra Variant arguments.
                if (getVoiceCtl().getTrunkTechType() == 1003) {
                    if (getGcTrunkEntries() == null) {
                        logWarn(LogMessages.PHONE_SET_GCTURNK_DEFAULT);
                        getVoiceCtl().setTrunkInt(700, getLineSetting().getAnswerOnRing());
                    } else {
                        setTrunkRegistry(getGcTrunkEntries());
                    }
                } else if (getVoiceCtl().getMediaTechType() == 1002) {
                    if (getAgTrunkEntries() != null) {
                        setTrunkRegistry(getAgTrunkEntries());
                    }
                } else if (getVoiceCtl().getMediaTechType() == 2002) {
                    if (getMediaEntries() == null) {
                        final Variant ringCountVT = new Variant();
                        ringCountVT.setInt(1);
                        final Variant maxWaitTimeVT = new Variant();
                        maxWaitTimeVT.setInt(671088641);
                        getVoiceCtl().setMediaInts(220, getLineSetting().getAnswerOnRing(),
                                ringCountVT, maxWaitTimeVT);
                    }
                }
            }
            // The language is set for every tech type, including 1001, and only after it succeeds
            // does the object become operational again.
            getVoiceCtl().setLanguage(language);
            setOperational(true);
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_6);
            throw new InvalidEngineSettingsException(e.toString());
        }
        showDebug(strings[27]);
    }

    /**
     * Writes each media registry entry to the control by its kind. The plain int, bool, string and
     * binary checks come first, then the indexed variants, and the first matching kind wins; an
     * entry matching no kind is skipped with no log.
     */
    private void setMediaRegistry() throws ComJniException {
        final List<RegistryEntry> entryList = getMediaEntries();
        final PhoneEngineSetting setting = getPhoneSetting();
        final PhoneLineSetting line = getLineSetting();
        for (RegistryEntry entry : entryList) {
            if (entry.isInt()) {
                getVoiceCtl().setMediaInt(entry.getKey(), entry.getIntValue(setting, line));
            } else if (entry.isBool()) {
                getVoiceCtl().setMediaBool(entry.getKey(), entry.getBoolValue(setting, line));
            } else if (entry.isStr()) {
                getVoiceCtl().setMediaString(entry.getKey(), entry.getStrValue(setting, line));
            } else if (entry.isBin()) {
                getVoiceCtl().setMediaBinaryString(entry.getKey(), entry.getStrValue(setting, line));
            } else if (entry.isInt1() || entry.isIntN()) {
                // Indexed entries pass their parameters as int Variants after the value; for
                // example parameters {2, 5} lead to setMediaIntEx(key, value, Variant 2, Variant
                // 5). Only 1 to 5 parameters are supported; any other count, including zero, is
                // logged and the entry skipped.
                Integer val = entry.getIntValueN(setting, line);
                Integer[] params = entry.getParameters();
                if (params.length == 1) {
                    final Variant p0 = new Variant();
                    p0.setInt(params[0]);
                    getVoiceCtl().setMediaIntEx(entry.getKey(), val, p0);
                } else if (params.length == 2) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    getVoiceCtl().setMediaIntEx(entry.getKey(), val, p0, p1);
                } else if (params.length == 3) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    getVoiceCtl().setMediaIntEx(entry.getKey(), val, p0, p1, p2);
                } else if (params.length == 4) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    getVoiceCtl().setMediaIntEx(entry.getKey(), val, p0, p1, p2, p3);
                } else if (params.length == 5) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    final Variant p4 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    p4.setInt(params[4]);
                    getVoiceCtl().setMediaIntEx(entry.getKey(), val, p0, p1, p2, p3, p4);
                } else {
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, params.length);
                }
            } else if (entry.isBool1() || entry.isBoolN()) {
                // Same parameter handling as the int case, with the boolean value resolved from
                // the settings by getBoolValueN.
                Boolean val = entry.getBoolValueN(setting, line);
                Integer[] params = entry.getParameters();
                if (params.length == 1) {
                    final Variant p0 = new Variant();
                    p0.setInt(params[0]);
                    getVoiceCtl().setMediaBoolEx(entry.getKey(), val, p0);
                } else if (params.length == 2) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    getVoiceCtl().setMediaBoolEx(entry.getKey(), val, p0, p1);
                } else if (params.length == 3) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    getVoiceCtl().setMediaBoolEx(entry.getKey(), val, p0, p1, p2);
                } else if (params.length == 4) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    getVoiceCtl().setMediaBoolEx(entry.getKey(), val, p0, p1, p2, p3);
                } else if (params.length == 5) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    final Variant p4 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    p4.setInt(params[4]);
                    getVoiceCtl().setMediaBoolEx(entry.getKey(), val, p0, p1, p2, p3, p4);
                } else {
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, params.length);
                }
            } else if (entry.isStr1() || entry.isStrN()) {
                // Same parameter handling again for strings; the value comes from getStrValueN,
                // not the getStrValue used by the plain string case.
                String val = entry.getStrValueN(setting, line);
                Integer[] params = entry.getParameters();
                if (params.length == 1) {
                    final Variant p0 = new Variant();
                    p0.setInt(params[0]);
                    getVoiceCtl().setMediaStringEx(entry.getKey(), val, p0);
                } else if (params.length == 2) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    getVoiceCtl().setMediaStringEx(entry.getKey(), val, p0, p1);
                } else if (params.length == 3) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    getVoiceCtl().setMediaStringEx(entry.getKey(), val, p0, p1, p2);
                } else if (params.length == 4) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    getVoiceCtl().setMediaStringEx(entry.getKey(), val, p0, p1, p2, p3);
                } else if (params.length == 5) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    final Variant p4 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    p4.setInt(params[4]);
                    getVoiceCtl().setMediaStringEx(entry.getKey(), val, p0, p1, p2, p3, p4);
                } else {
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, params.length);
                }
            }
        }
    }

    /**
     * Writes trunk registry entries with the same kind dispatch as setMediaRegistry, using the
     * trunk setters. Int entries under key -1 are handled first and only update the drop causes. A
     * key -1 entry of any other kind takes the ordinary path and is written with key -1.
     */
    private void setTrunkRegistry(final List<RegistryEntry> entryList) throws ComJniException {
        final PhoneEngineSetting setting = getPhoneSetting();
        final PhoneLineSetting line = getLineSetting();
        for (RegistryEntry entry : entryList) {
            if (entry.getKey() == TELVIRO_KEY && entry.isInt()) {
                // entries under this key configure the drop causes and are not sent to the trunk
                if (NORMAL_DROP_DESCRIPTION.equalsIgnoreCase(entry.getDescription())) {
                    normalDropCause = entry.getIntValue(setting, line);
                } else if (REJECT_DROP_DESCRIPTION.equalsIgnoreCase(entry.getDescription())) {
                    rejectDropCause = entry.getIntValue(setting, line);
                }
            } else if (entry.isInt()) {
                // A plain int entry goes straight to setTrunkInt; the value is resolved against
                // the current phone and line settings, so it follows updateConfiguration.
                getVoiceCtl().setTrunkInt(entry.getKey(), entry.getIntValue(setting, line));
            } else if (entry.isBool()) {
                getVoiceCtl().setTrunkBool(entry.getKey(), entry.getBoolValue(setting, line));
            } else if (entry.isStr()) {
                getVoiceCtl().setTrunkString(entry.getKey(), entry.getStrValue(setting, line));
            } else if (entry.isBin()) {
                getVoiceCtl().setTrunkBinaryString(entry.getKey(), entry.getStrValue(setting, line));
            } else if (entry.isInt1() || entry.isIntN()) {
                // Indexed int values carry 1 to 5 extra int parameters; for example a single
                // parameter 3 calls setTrunkIntEx(key, value, Variant 3). Any other count is
                // logged and skipped.
                Integer val = entry.getIntValueN(setting, line);
                Integer[] params = entry.getParameters();
                if (params.length == 1) {
                    final Variant p0 = new Variant();
                    p0.setInt(params[0]);
                    getVoiceCtl().setTrunkIntEx(entry.getKey(), val, p0);
                } else if (params.length == 2) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    getVoiceCtl().setTrunkIntEx(entry.getKey(), val, p0, p1);
                } else if (params.length == 3) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    getVoiceCtl().setTrunkIntEx(entry.getKey(), val, p0, p1, p2);
                } else if (params.length == 4) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    getVoiceCtl().setTrunkIntEx(entry.getKey(), val, p0, p1, p2, p3);
                } else if (params.length == 5) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    final Variant p4 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    p4.setInt(params[4]);
                    getVoiceCtl().setTrunkIntEx(entry.getKey(), val, p0, p1, p2, p3, p4);
                } else {
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, params.length);
                }
            } else if (entry.isBool1() || entry.isBoolN()) {
                // Bool variant with the same 1-to-5 parameter rule as the int case above.
                Boolean val = entry.getBoolValueN(setting, line);
                Integer[] params = entry.getParameters();
                if (params.length == 1) {
                    final Variant p0 = new Variant();
                    p0.setInt(params[0]);
                    getVoiceCtl().setTrunkBoolEx(entry.getKey(), val, p0);
                } else if (params.length == 2) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    getVoiceCtl().setTrunkBoolEx(entry.getKey(), val, p0, p1);
                } else if (params.length == 3) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    getVoiceCtl().setTrunkBoolEx(entry.getKey(), val, p0, p1, p2);
                } else if (params.length == 4) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    getVoiceCtl().setTrunkBoolEx(entry.getKey(), val, p0, p1, p2, p3);
                } else if (params.length == 5) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    final Variant p4 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    p4.setInt(params[4]);
                    getVoiceCtl().setTrunkBoolEx(entry.getKey(), val, p0, p1, p2, p3, p4);
                } else {
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, params.length);
                }
            } else if (entry.isStr1() || entry.isStrN()) {
                // String variant with the same 1-to-5 parameter rule; binary strings exist only as
                // the plain, unindexed kind.
                String val = entry.getStrValueN(setting, line);
                Integer[] params = entry.getParameters();
                if (params.length == 1) {
                    final Variant p0 = new Variant();
                    p0.setInt(params[0]);
                    getVoiceCtl().setTrunkStringEx(entry.getKey(), val, p0);
                } else if (params.length == 2) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    getVoiceCtl().setTrunkStringEx(entry.getKey(), val, p0, p1);
                } else if (params.length == 3) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    getVoiceCtl().setTrunkStringEx(entry.getKey(), val, p0, p1, p2);
                } else if (params.length == 4) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    getVoiceCtl().setTrunkStringEx(entry.getKey(), val, p0, p1, p2, p3);
                } else if (params.length == 5) {
                    final Variant p0 = new Variant();
                    final Variant p1 = new Variant();
                    final Variant p2 = new Variant();
                    final Variant p3 = new Variant();
                    final Variant p4 = new Variant();
                    p0.setInt(params[0]);
                    p1.setInt(params[1]);
                    p2.setInt(params[2]);
                    p3.setInt(params[3]);
                    p4.setInt(params[4]);
                    getVoiceCtl().setTrunkStringEx(entry.getKey(), val, p0, p1, p2, p3, p4);
                } else {
                    logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, params.length);
                }
            }
        }
    }

    /**
     * Replaces the settings and reruns configure on the already assigned control; the trunk is not
     * reassigned and the listener is not registered again. Registry lists changed through the
     * setters beforehand take effect here, and a failure leaves the object non-operational.
     */
    public void updateConfiguration(final PhoneEngineSetting init,
                                    final PhoneLineSetting line,
                                    final String language)
            throws InvalidEngineSettingsException {
        setPhoneSetting(init);
        setLineSetting(line);
        configure(language);
    }

    /**
     * Answers synchronously; a control failure becomes a PhoneHalException carrying the control's
     * message.
     */
    public void answerCall() throws PhoneHalException {
        validateVoice();
        try {
            getVoiceCtl().answerCall();
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_7);
            throw new PhoneHalException(new StringBuilder(strings[71]).append(e.toString()).toString());
        }
    }

    /**
     * trunkTech starts at 1003, but if reading it fails, shouldUseDroppingCause turns false and
     * the cause is not written back. With the default causes on trunk tech 1003, cause 17 is
     * written, the call is rejected, then 16 is written back. A failure writing the first cause
     * still lets the rejection go ahead.
     */
    public void rejectCall() throws PhoneHalException {
        validateVoice();
        boolean shouldUseDroppingCause = true;
        int trunkTech = 1003;
        try {
            trunkTech = getVoiceCtl().getTrunkTechType();
            if (trunkTech == 1003 && rejectDropCause > 0) {
                getVoiceCtl().setTrunkInt(R4GC_DROP_CALL_CAUSE, rejectDropCause);
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_8);
            showDebug(new StringBuilder(strings[30]).append(e.toString()).toString());
            shouldUseDroppingCause = false;
        }
        try {
            getVoiceCtl().rejectCall();
            if (shouldUseDroppingCause && trunkTech == 1003 && normalDropCause > 0) {
                getVoiceCtl().setTrunkInt(R4GC_DROP_CALL_CAUSE, normalDropCause);
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_8);
            throw new PhoneHalException(new StringBuilder(strings[29]).append(e.toString()).toString());
        }
    }

    /**
     * An empty number is refused before anything is sent. The timeout is applied first, and its
     * failure is only logged. The async flag is set before makeCall and awaited, so the state
     * checks below see the line after dialing ends. State 107 with glare detected, or state 104,
     * throws; any other state returns normally.
     */
    public void call(final String number, final int timeoutSeconds) throws PhoneHalException {
        validateVoice();
        if (number.length() == 0) {
            throw new PhoneHalException(strings[9]);
        }
        setCallTimeout(timeoutSeconds);
        try {
            final Variant waitForCompletion = new Variant();
            waitForCompletion.setBoolean(true);
            setAsyncInProgress(true);
            getVoiceCtl().makeCall(number, waitForCompletion);
            awaitAsyncComplete();
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_9);
            throw new PhoneHalException(new StringBuilder(strings[6]).append(e.toString()).toString());
        }
        try {
            if (getVoiceCtl().getTrunkState() == 107) {
                if (getVoiceCtl().getGlareDetected()) {
                    throw new PhoneHalException(strings[8]);
                }
            } else if (getVoiceCtl().getTrunkState() == 104) {
                throw new PhoneHalException(strings[7]);
            }
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_9);
            throw new PhoneHalException(new StringBuilder(strings[5]).append(e.toString()).toString());
        }
    }

    /**
     * Media tech 2002 dials the extension through dial analysis without touching the async flag.
     * Trunk tech 1003 transfers asynchronously and waits for completion. Other types only log and
     * dial nothing.
     */
    public void callExtension(final String extension, final int timeoutSeconds)
            throws PhoneHalException {
        validateVoice();
        setCallTimeout(timeoutSeconds);
        try {
            if (getVoiceCtl().getMediaTechType() == 2002) {
                showDebug(new StringBuilder(strings[37]).append(extension).append(strings[34]).toString());
                getVoiceCtl().setMediaBoolEx(R4DX_MEDIA_ENABLE_DIAL_ANALYSIS, true);
                if (extension.length() > 0) {
                    // A non-empty extension is wrapped with fixed text before dialing; an empty
                    // one sends only the fixed string.
                    getVoiceCtl().setMediaStringEx(R4DX_MEDIA_DIAL, new StringBuilder("").append(extension).append("").toString());
                } else {
                    getVoiceCtl().setMediaStringEx(R4DX_MEDIA_DIAL, "");
                }
            } else if (getVoiceCtl().getTrunkTechType() == 1003) {
                showDebug(new StringBuilder(strings[37]).append(extension).append(strings[34]).toString());
                setAsyncInProgress(true);
                getVoiceCtl().trunkTransfer(new StringBuilder(String.valueOf(extension)).append("").toString());
                awaitAsyncComplete();
            } else {
                showDebug(new StringBuilder(strings[35]).append(extension).append(strings[34]).toString());
            }
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_10);
            throw new PhoneHalException(new StringBuilder(strings[36]).append(e.toString()).toString());
        }
    }

    /**
     * Reads the call-analysis outcome, builds the text kept in connectResultText and maps the code
     * through convertConnectResult. The CR_CNCT branch always replaces finalResult, with CR_ERROR
     * or a connection type, so a CR_CNCT value never reaches the conversion. A trunk still in
     * state 112 is disconnected before returning.
     */
    public CallConnectResult getCallProgressResult(final String number) {
        int finalResult;
        int deltaResult = 0;
        try {
            int callProgressResult;
            final int trunkState = getVoiceCtl().getTrunkState();
            if (!getPhoneSetting().getUseVirtualPhone()) {
                // On real hardware the terminate code is read from the media; -1 counts as
                // connected. The virtual phone has no analysis, so only trunk state 112 is read as
                // no answer.
                callProgressResult = getVoiceCtl().getMediaInt(R4DX_MEDIA_CPA_TERM);
                if (callProgressResult == -1) {
                    callProgressResult = CR_CNCT;
                    if (trunkState == 107) {
                        showDebug(strings[50]);
                    } else {
                        showDebug(new StringBuilder(strings[60]).append(trunkState).toString());
                    }
                }
            } else if (trunkState == 112) {
                callProgressResult = CR_NOANS;
            } else {
                callProgressResult = CR_CNCT;
            }
            finalResult = callProgressResult;
            // A generic text containing the raw code is set first; each known case below
            // overwrites it with a text that names the dialed number.
            setConnectResultText(new StringBuilder(strings[68]).append(finalResult).append("").toString());
            switch (callProgressResult) {
                case CR_BUSY:
                    setConnectResultText(new StringBuilder(strings[62]).append(number).append("").toString());
                    break;
                case CR_NOANS:
                    setConnectResultText(new StringBuilder(strings[53]).append(number).append("").toString());
                    break;
                case CR_NORB:
                    setConnectResultText(new StringBuilder(strings[46]).append(number).append("").toString());
                    break;
                case CR_CEPT:
                    setConnectResultText(new StringBuilder(strings[65]).append(number).append("").toString());
                    break;
                case CR_STOPD:
                    setConnectResultText(new StringBuilder(strings[69]).append(number).append("").toString());
                    break;
                case CR_NODIALTONE:
                    setConnectResultText(new StringBuilder(strings[59]).append(number).append("").toString());
                    break;
                case CR_FAXTONE:
                    setConnectResultText(new StringBuilder(strings[51]).append(number).append("").toString());
                    break;
                case CR_ERROR:
                    setConnectResultText(new StringBuilder(strings[63]).append(number).append("").toString());
                    break;
                case CR_CNCT:
                    // Connected by code but with the trunk already in state 112, the result
                    // becomes CR_ERROR, which converts to ANALYSIS_ERROR. On trunk tech 1003 the
                    // text adds the GC state and description, and a failure reading them is
                    // recorded in the text instead.
                    if (getVoiceCtl().getTrunkState() == 112) {
                        finalResult = CR_ERROR;
                        try {
                            if (getVoiceCtl().getTrunkTechType() == 1003) {
                                final int gcCallState = getVoiceCtl().getTrunkInt(R4GC_GET_EVENT_RESULT_GC_INT);
                                final String gcDescription = getVoiceCtl().getTrunkStr(R4GC_GET_EVENT_RESULT_GC_STR);
                                setConnectResultText(new StringBuilder(strings[61]).append(number)
                                        .append(strings[45]).append(gcCallState).append(strings[52])
                                        .append(gcDescription).toString());
                            } else {
                                setConnectResultText(new StringBuilder(strings[66]).append(number).append("").toString());
                            }
                        } catch (Exception e1) {
                            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e1, ajc$tjp_11);
                            setConnectResultText(new StringBuilder(strings[58]).append(number)
                                    .append(strings[52]).append(e1.getMessage()).toString());
                        }
                    } else {
                        if (!getPhoneSetting().getUseVirtualPhone()) {
                            // The virtual phone always reports voice detection; real hardware
                            // reads the connection type, and any value outside 1 to 4 is logged
                            // and treated as voice detection.
                            finalResult = getVoiceCtl().getMediaInt(R4DX_MEDIA_CPA_CONNECTION_TYPE);
                        } else {
                            finalResult = CON_PVD;
                        }
                        switch (finalResult) {
                            case CON_CAD:
                                if (getVoiceCtl().getMediaTechType() == 2002) {
                                    // deltaResult is the answer length, ten times the answer-size
                                    // parameter, measured only on media tech 2002 for cadence,
                                    // voice and unknown types; elsewhere it stays 0.
                                    deltaResult = 10 * getVoiceCtl().getMediaInt(R4DX_MEDIA_CPA_ANSWER_SIZE);
                                }
                                setConnectResultText(strings[48]);
                                break;
                            case CON_LPC:
                                setConnectResultText(strings[49]);
                                break;
                            case CON_PVD:
                                if (getVoiceCtl().getMediaTechType() == 2002) {
                                    deltaResult = 10 * getVoiceCtl().getMediaInt(R4DX_MEDIA_CPA_ANSWER_SIZE);
                                }
                                setConnectResultText(strings[55]);
                                break;
                            case CON_PAMD:
                                setConnectResultText(strings[56]);
                                break;
                            default:
                                showDebug(new StringBuilder(strings[64]).append(finalResult).append(strings[54]).toString());
                                finalResult = CON_PVD;
                                if (getVoiceCtl().getMediaTechType() == 2002) {
                                    deltaResult = 10 * getVoiceCtl().getMediaInt(R4DX_MEDIA_CPA_ANSWER_SIZE);
                                }
                                setConnectResultText(strings[55]);
                                showDebug(getConnectResultText());
                                break;
                        }
                    }
                    // a voice answer lasting longer than the threshold is treated as a machine
                    if (finalResult == CON_PVD
                            && !getPhoneSetting().getUseVirtualPhone()
                            && deltaResult > (1000 * getPhoneSetting().getMachineDetectThreshold())) {
                        logWarn(LogMessages.PHONE_CHANGED_TO_MACHINE_DETECT);
                        finalResult = CON_PAMD;
                        setConnectResultText(strings[56]);
                    }
                    break;
                default:
                    // Unknown termination codes leave the method by exception, as does a
                    // ComJniException in the catch below; either way the disconnect and logging
                    // after the try are skipped.
                    throw new PhoneHalException(new StringBuilder(strings[47]).append(callProgressResult)
                            .append(strings[67]).append(number).append("").toString());
            }
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_11);
            throw new PhoneHalException(new StringBuilder(strings[57]).append(e.toString()).toString());
        }
        //Disconnect the call regardless of the progress result since it could have timed out after connect
        try {
            if (getVoiceCtl().getTrunkState() == 112) {
                getVoiceCtl().disconnectCall();
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_11);
        }
        // A zero length means none was measured, so the shorter log message is used; otherwise the
        // answer length is logged as well.
        if (deltaResult == 0) {
            logInfo(LogMessages.PHONE_CONNECT_RESULT,
                    getLineSetting().getLineNumber(), getConnectResultText());
        } else {
            logInfo(LogMessages.PHONE_CONNECT_RESULT_LENGTH,
                    getLineSetting().getLineNumber(), getConnectResultText(), deltaResult);
        }
        return convertConnectResult(finalResult);
    }

    /**
     * Goes off-hook by making a call with no number and no wait for completion; the async flag is
     * never set, so no later request waits on it.
     */
    public void pickup() {
        validateVoice();
        try {
            final Variant waitForCompletion = new Variant();
            waitForCompletion.setBoolean(false);
            getVoiceCtl().makeCall("", waitForCompletion);
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_12);
            throw new PhoneHalException(new StringBuilder(strings[13]).append(e.toString()).toString());
        }
    }

    /**
     * Media tech 2002 turns dial analysis off, writes the dial parameter, then turns it back on;
     * other types send a fixed digit string with playDigits. Failures become PhoneHalException.
     */
    public void flash() {
        validateVoice();
        try {
            if (getVoiceCtl().getMediaTechType() == 2002) {
                getVoiceCtl().setMediaBoolEx(R4DX_MEDIA_ENABLE_DIAL_ANALYSIS, false);
                getVoiceCtl().setMediaString(R4DX_MEDIA_DIAL, "");
                getVoiceCtl().setMediaBoolEx(R4DX_MEDIA_ENABLE_DIAL_ANALYSIS, true);
            } else {
                getVoiceCtl().playDigits("");
            }
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_13);
            throw new PhoneHalException(new StringBuilder(strings[70]).append(e.toString()).toString());
        }
    }

    /**
     * Skips validateVoice, so it also runs when the object is not operational. Media is aborted
     * unless idle, and the trunk is disconnected unless in state 3 or already in state 110. It
     * then waits for state 110 to clear with no time limit. The finally always clears the async
     * flag, so later requests do not wait on an abandoned operation.
     */
    public void hangup() {
        try {
            if (getVoiceCtl().getMediaState() != 3) {
                getVoiceCtl().abortMedia();
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_14);
        }
        try {
            final int trunkState = getVoiceCtl().getTrunkState();
            if (trunkState != 3 && trunkState != 110) {
                showDebug(strings[10]);
                getVoiceCtl().disconnectCall();
            }
            while (getVoiceCtl().getTrunkState() == 110) {
                sleep(250);
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_14);
            throw new PhoneHalException(new StringBuilder(strings[11]).append(e.toString()).toString());
        } finally {
            setAsyncInProgress(false);
        }
    }

    /**
     * Clears buffered digits only when there are any; a control error is logged and never thrown.
     */
    public void clearDigits() {
        validateVoice();
        try {
            if (getVoiceCtl().getNrDigits() > 0) {
                getVoiceCtl().clearDigits();
            }
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_15);
            showDebug(new StringBuilder(strings[39]).append(e.toString()).toString());
        }

    }

    /**
     * Waits for any pending async operation first, then reads exactly as many digits as are
     * buffered. It returns an empty string when none are buffered or the read fails.
     */
    public String getPendingDigits() {
        String digitData = "";
        validateVoice();
        awaitAsyncComplete();
        try {
            if (getVoiceCtl().getNrDigits() > 0) {
                digitData = getVoiceCtl().getDigits(getVoiceCtl().getNrDigits());
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_16);
            showDebug(new StringBuilder(strings[3]).append(e.toString()).toString());
        }
        return digitData;
    }

    /**
     * Reads digits from the virtual phone using the timeout, the default value (passed in both
     * Variant slots) and the digit names as prompt. Unlike getPendingDigits, a failure is thrown,
     * not logged.
     */
    public String getVirtualPhoneDigits(final int timeout,
                                        final int defaultValue,
                                        final String digitNames)
            throws PhoneHalException {
        String digitData = "";
        validateVoice();
        awaitAsyncComplete();
        try {
            final Variant digitTimeout = new Variant();
            digitTimeout.setInt(defaultValue);
            final Variant prompt = new Variant();
            prompt.setString(digitNames);
            digitData = getVoiceCtl()
                    .getDigits(timeout, digitTimeout, digitTimeout, prompt);
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_17);
            throw new PhoneHalException(e.toString());
        }
        return digitData;
    }

    /**
     * Does not call validateVoice, so it may run before initialize finishes but needs the control
     * to exist.
     */
    public void setEnableIncomingCall(final boolean enable) {
        try {
            showDebug(new StringBuilder(strings[26]).append(enable).toString());
            getVoiceCtl().setEnableIncomingCalls(enable);
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_18);
            throw new PhoneHalException(strings[25]);
        }
    }

    /**
     * A trunk in state 7 is the only unhealthy case; a control error is thrown to the caller, not
     * converted.
     */
    public boolean isHealthy() throws ComJniException {
        return getVoiceCtl().getTrunkState() != 7;
    }

    /**
     * Needs a connected line and waits for earlier async work before starting. File names ending
     * in strings[0], ignoring case, get format 3, the format record uses; other names use the
     * control's default. A failure clears the flag. Asynchronous calls return with the flag still
     * set, and the next media request waits for it at its start.
     */
    public void playFile(final String fileName, final boolean asynchronous)
            throws PhoneHalException {
        validateVoice();
        validateConnection();
        awaitAsyncComplete();
        try {
            setAsyncInProgress(true);
            if (fileName.toLowerCase().endsWith(strings[0])) {
                final Variant fileFormat = new Variant();
                fileFormat.setInt(3);
                getVoiceCtl().playFile(fileName, fileFormat);
            } else {
                getVoiceCtl().playFile(fileName);
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_19);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
        if (!asynchronous) {
            if (isAsyncInProgress()) {
                awaitAsyncComplete();
            }
        }
    }

    /**
     * Plays long text in pieces of at most 25 characters, waiting between pieces because each one
     * sets the async flag. Only the last piece may be left running when asynchronous is true. An
     * empty string still issues one playString call.
     */
    public void playCharacters(final String characters, final boolean asynchronous)
            throws PhoneHalException {
        validateVoice();
        validateConnection();
        awaitAsyncComplete();
        String playData = characters;
        try {
            while (true) {
                String section;
                if (playData.length() > MAX_PLAY_STRING_LENGTH) {
                    section = playData.substring(0, MAX_PLAY_STRING_LENGTH);
                    playData = playData.substring(MAX_PLAY_STRING_LENGTH);
                } else {
                    section = playData;
                    playData = "";
                }
                setAsyncInProgress(true);
                getVoiceCtl().playString(section);
                if (playData.length() > 0) {
                    awaitAsyncComplete();
                } else {
                    break; // all done
                }
            }
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_20);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
        if (!asynchronous) {
            if (isAsyncInProgress()) {
                awaitAsyncComplete();
            }
        }
    }

    /**
     * Same sequence as playFile: connection check, wait, flag set, request, and on failure the
     * flag cleared; synchronous calls then wait.
     */
    public void playInteger(final Integer number, final boolean asynchronous)
            throws PhoneHalException {
        validateVoice();
        validateConnection();
        awaitAsyncComplete();
        try {
            setAsyncInProgress(true);
            getVoiceCtl().playInteger(number);
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_21);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
        if (!asynchronous) {
            if (isAsyncInProgress()) {
                awaitAsyncComplete();
            }
        }
    }

    /**
     * Dollars and cents go to the control as two separate ints; the async handling matches
     * playFile.
     */
    public void playMoney(final int dollars,
                          final int cents,
                          final boolean asynchronous) throws PhoneHalException {
        validateVoice();
        validateConnection();
        awaitAsyncComplete();
        try {
            setAsyncInProgress(true);
            getVoiceCtl().playMoney(dollars, cents);
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_22);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
        if (!asynchronous) {
            if (isAsyncInProgress()) {
                awaitAsyncComplete();
            }
        }
    }

    /**
     * Same pattern as playInteger, using the control's ordinal playback.
     */
    public void playOrdinal(final int ordinal, final boolean asynchronous)
            throws PhoneHalException {
        validateVoice();
        validateConnection();
        awaitAsyncComplete();
        try {
            setAsyncInProgress(true);
            getVoiceCtl().playOrdinal(ordinal);
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_23);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
        if (!asynchronous) {
            if (isAsyncInProgress()) {
                awaitAsyncComplete();
            }
        }
    }

    /**
     * Month, day and year go to the control in that order; no range check is made here.
     */
    public void playDate(final int month, final int day, final int year,
                         final boolean asynchronous)
            throws PhoneHalException {
        validateVoice();
        validateConnection();
        awaitAsyncComplete();
        try {
            setAsyncInProgress(true);
            getVoiceCtl().playDate(month, day, year);
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_24);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
        if (!asynchronous) {
            if (isAsyncInProgress()) {
                awaitAsyncComplete();
            }
        }
    }

    /**
     * Hour, minute and second are passed unchanged; no range check is made here.
     */
    public void playTime(final int hour, final int minute, final int second,
                         final boolean asynchronous)
            throws PhoneHalException {
        validateVoice();
        validateConnection();
        awaitAsyncComplete();
        try {
            setAsyncInProgress(true);
            getVoiceCtl().playTime(hour, minute, second);
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_25);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
        if (!asynchronous) {
            if (isAsyncInProgress()) {
                awaitAsyncComplete();
            }
        }
    }

    /**
     * Unlike the other play methods, it does not require a connected line, so digits can be sent
     * while the trunk is in any state.
     */
    public void playDigits(final String digits, final boolean asynchronous)
            throws PhoneHalException {
        validateVoice();
        awaitAsyncComplete();
        try {
            setAsyncInProgress(true);
            getVoiceCtl().playDigits(digits);
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_26);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
        if (!asynchronous) {
            if (isAsyncInProgress()) {
                awaitAsyncComplete();
            }
        }
    }

    /**
     * Always records synchronously: it sets the flag, starts the recording and waits for
     * completion. terminateOnSilence true passes 0 as the last argument and false passes 30,
     * alongside format 3 and the given time limit.
     */
    public void record(final String fileName, final int timeLimit,
                       final boolean terminateOnSilence)
            throws PhoneHalException {
        validateVoice();
        validateConnection();
        awaitAsyncComplete();
        try {
            final Variant fileFormat = new Variant();
            fileFormat.setInt(3);
            final Variant timeLimitVT = new Variant();
            timeLimitVT.setInt(timeLimit);
            final Variant silencePeriod = new Variant();
            setAsyncInProgress(true);
            if (terminateOnSilence) {
                silencePeriod.setInt(0);
            } else {
                silencePeriod.setInt(30);
            }
            getVoiceCtl().recordFile(fileName, fileFormat, timeLimitVT, silencePeriod);
            awaitAsyncComplete();
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_27);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
        if (AbstractEngineTransport.z) {
            TTSObject.z++;
        }
    }

    @SuppressExceptionLogging
    public void waitForSilence(final int maxSilence, final int beepPeriod)
            throws PhoneHalException {
        try {
            final Variant tinyFileIsFine = new Variant();
            tinyFileIsFine.setInt(0);
            final Variant timeLimitVT = new Variant();
            timeLimitVT.setInt(beepPeriod / 1000);
            final Variant beepPeriodVT = new Variant();
            beepPeriodVT.setInt(maxSilence / 1000);
            setAsyncInProgress(true);
            getVoiceCtl().recordFile(strings[44], tinyFileIsFine, timeLimitVT, beepPeriodVT);
            awaitAsyncComplete();
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_28);
            setAsyncInProgress(false);
            throw new PhoneHalException(e.toString());
        }
    }

    /**
     * Changes the playback language on the control right away; configure sets it the same way.
     */
    public void setVoiceLanguage(final String language)
            throws PhoneHalException {
        validateVoice();
        try {
            getVoiceCtl().setLanguage(language);
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_29);
            throw new PhoneHalException(e.toString());
        }
    }

    /**
     * Returns the control's language; a failure is thrown with a message prefix, so the empty
     * default is returned only on success.
     */
    public String getVoiceLanguage() throws PhoneHalException {
        String language = "";
        validateVoice();
        try {
            language = getVoiceCtl().getLanguage();
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_30);
            throw new PhoneHalException(new StringBuilder(strings[72]).append(e.toString()).toString());
        }
        return language;
    }

    /**
     * Off-hook means trunk state or media state is anything other than 3; both must be 3 for
     * false.
     */
    public boolean isOffhook() throws PhoneHalException {
        boolean offhook = false;
        validateVoice();
        try {
            if (getVoiceCtl().getTrunkState() != 3
                    || getVoiceCtl().getMediaState() != 3) {
                offhook = true;
            }
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_31);
            throw new PhoneHalException(e.toString());
        }
        return offhook;
    }

    /**
     * A trunk in state 105 gets up to 1000 ms to move on. If it still reads 105 at the end, an
     * error is logged and the call reports not connected. Only state 107 or any state of 200 or
     * above counts as connected; for example 105, then 107 after 60 ms, returns true after three
     * polls.
     */
    public boolean isConnected() throws PhoneHalException {
        boolean connected = false;
        validateVoice();
        try {
            int trunkState = getVoiceCtl().getTrunkState();
            if (trunkState == 105) {
                for (long remaining = IS_CONNECTED_MAX_WAIT_TIME; trunkState == 105
                        && remaining > 0; remaining = remaining
                        - IS_CONNECTED_POLL_INTERVAL) {
                    sleep(IS_CONNECTED_POLL_INTERVAL);
                    trunkState = getVoiceCtl().getTrunkState();
                }
                if (trunkState == 105) {
                    showError(strings[32]);
                }
            }
            if (trunkState == 107 || trunkState >= 200) {
                connected = true;
            }
        } catch (final ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_32);
            throw new PhoneHalException(new StringBuilder(strings[31]).append(e.toString()).toString());
        }
        return connected;
    }

    /**
     * Throws the unchecked PhoneHalException, so public callers need no throws clause for it.
     */
    private void validateVoice() {
        if (getVoiceCtl() == null || !isOperational()) {
            throw new PhoneHalException(strings[33]);
        }
    }

    /**
     * Used by the playback and record methods; a line that isConnected reports as down gives
     * PhoneHangupException.
     */
    private void validateConnection() throws PhoneHangupException {
        if (!isConnected()) {
            throw new PhoneHangupException(strings[2]);
        }
    }

    /**
     * Returns at once when no operation is pending. Otherwise it polls the parent flag every 100
     * ms, at most 3000 times. Clearing the flag also calls disableAsync on the control; a failure
     * there is reported as PhoneHalException.
     */
    private void awaitAsyncComplete() {
        final int timeSliceMS = 100;
        long timeRemainingMS = 300000; // 5 minutes
        while (isAsyncInProgress() && timeRemainingMS > 0) {
            sleep(timeSliceMS);
            timeRemainingMS -= timeSliceMS;
        }
        // a request still pending here has timed out; it is reset rather than reported
        try {
            if (isAsyncInProgress()) {
                setAsyncInProgress(false);
            }
        } catch (final Exception e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_33);
            throw new PhoneHalException(strings[38]);
        }
    }

    /**
     * CR_CNCT and CR_CEPT both map to OPERATOR_INTERCEPT. CR_ERROR and any unlisted code fall
     * through to ANALYSIS_ERROR.
     */
    private CallConnectResult convertConnectResult(final int connectResult) {
        CallConnectResult callResult = CallConnectResult.ANALYSIS_ERROR;
        switch (connectResult) {
            case CON_CAD:
                callResult = CallConnectResult.CADENCE_DETECT;
                break;
            case CON_LPC:
                callResult = CallConnectResult.LOOP_DETECT;
                break;
            case CON_PVD:
                callResult = CallConnectResult.VOICE_DETECT;
                break;
            case CON_PAMD:
                callResult = CallConnectResult.MACHINE_DETECT;
                break;
            case CR_BUSY:
                callResult = CallConnectResult.LINE_BUSY;
                break;
            case CR_NOANS:
                callResult = CallConnectResult.NO_ANSWER;
                break;
            case CR_NORB:
                callResult = CallConnectResult.NO_RINGBACK;
                break;
            case CR_CNCT:
            case CR_CEPT:
                callResult = CallConnectResult.OPERATOR_INTERCEPT;
                break;
            case CR_STOPD:
                callResult = CallConnectResult.ANALYSIS_STOPPED;
                break;
            case CR_NODIALTONE:
                callResult = CallConnectResult.NO_DIAL_TONE;
                break;
            case CR_FAXTONE:
                callResult = CallConnectResult.FAX_DETECT;
                break;
            default:
                break;
        }
        return callResult;
    }

    @SuppressExceptionLogging
    private void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_34);
        }
    }

    /**
     * Tags each message with the line number, so lineSetting must already be set; initialize
     * stores it before its first call.
     */
    private void showDebug(final String message) {
        logDebug(LogMessages.PHONE_HAL, getLineSetting().getLineNumber(), message);
    }

    private void showError(final String message) {
        logError(LogMessages.PHONE_HAL, getLineSetting().getLineNumber(), message);
    }

    private LineWrapper getParent() {
        return parent;
    }

    private void setParent(LineWrapper parent) {
        this.parent = parent;
    }

    private ADXVoice getVoiceCtl() {
        return voiceCtl;
    }

    private void setVoiceCtl(ADXVoice voiceCtl) {
        this.voiceCtl = voiceCtl;
    }

    private PhoneEngineSetting getPhoneSetting() {
        return phoneSetting;
    }

    private void setPhoneSetting(PhoneEngineSetting phoneSetting) {
        this.phoneSetting = phoneSetting;
    }

    private PhoneLineSetting getLineSetting() {
        return lineSetting;
    }

    private void setLineSetting(PhoneLineSetting lineSetting) {
        this.lineSetting = lineSetting;
    }

    public boolean isOperational() {
        return operational;
    }

    private void setOperational(boolean operational) {
        this.operational = operational;
    }

    /**
     * The flag lives in the parent LineWrapper, so it is shared with whatever else that wrapper
     * serves.
     */
    public boolean isAsyncInProgress() {
        return getParent().isAsyncInProgress();
    }

    /**
     * The parent flag is changed before the control's async mode. If the control call fails, the
     * flag keeps its new value and PhoneHalException is thrown.
     */
    public void setAsyncInProgress(final boolean enabled) {
        getParent().setAsyncInProgress(enabled);
        try {
            if (enabled) {
                showDebug(strings[41]);
                getVoiceCtl().enableAsync();
            } else {
                showDebug(strings[40]);
                getVoiceCtl().disableAsync();
            }
        } catch (ComJniException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_35);
            throw new PhoneHalException(strings[42]);
        }
    }

    private void setConnectResultText(String connectResultText) {
        this.connectResultText = connectResultText;
    }

    public String getConnectResultText() {
        return connectResultText;
    }

    /**
     * Zero or negative timeouts leave the previous setting in place. The value is sent as 100
     * times the seconds, so 30 seconds becomes 3000. Media tech 2002 takes precedence over trunk
     * tech 1003; other types get no timeout.
     */
    private void setCallTimeout(final int timeoutSeconds) {
        if (timeoutSeconds > 0) {
            try {
                if (getVoiceCtl().getMediaTechType() == 2002) {
                    getVoiceCtl().setMediaInt(
                            R4DX_MEDIA_CAP_NOANSWER, 100 * timeoutSeconds);
                } else if (getVoiceCtl().getTrunkTechType() == 1003) {
                    getVoiceCtl().setTrunkInt(
                            R4GC_CPA_CALL_TIMEOUT, 100 * timeoutSeconds);
                }
            } catch (ComJniException e) {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_36);
                // the call is still attempted without the timeout
                showDebug(new StringBuilder(strings[73]).append(timeoutSeconds)
                        .append(strings[74]).append(e.toString()).toString());
            }
        }
    }

    private List<RegistryEntry> getMediaEntries() {
        return mediaEntries;
    }

    /**
     * Must be set before initialize or updateConfiguration to have any effect, because configure
     * reads the list only while it runs.
     */
    public void setMediaEntries(List<RegistryEntry> mediaEntries) {
        this.mediaEntries = mediaEntries;
    }

    private List<RegistryEntry> getGcTrunkEntries() {
        return gcTrunkEntries;
    }

    public void setGcTrunkEntries(List<RegistryEntry> gcTrunkEntries) {
        this.gcTrunkEntries = gcTrunkEntries;
    }

    private List<RegistryEntry> getAgTrunkEntries() {
        return agTrunkEntries;
    }

    public void setAgTrunkEntries(List<RegistryEntry> agTrunkEntries) {
        this.agTrunkEntries = agTrunkEntries;
    }

    // first decoding step of the embedded strings: a single character is masked on its own
    private static char[] toChars(final String encoded) {
        final char[] chars = encoded.toCharArray();
        // toCharArray returns a new array, so masking in place leaves the input string unchanged;
        // arrays of any other length pass through untouched.
        if (chars.length == 1) {
            chars[0] ^= 0x5e;
        }
        return chars;
    }

    // second decoding step: every character is masked with a key repeating every five positions
    private static String decode(final char[] chars) {
        // The key is picked by position modulo 5, so index 7 uses the third case (7 % 5 = 2).
        // Because XOR undoes itself, running the same loop twice over an array restores it.
        for (int index = 0; index < chars.length; index++) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal texts share one instance, which matters only for identity
        // comparisons; the drop descriptions are compared with equalsIgnoreCase.
        return new String(chars).intern();
    }

    /**
     * The cast to the type variable is unchecked and erased, so the throwable is thrown as it is,
     * checked or not, without being wrapped or declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
