package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.broker.resource.FileItemFilter;
import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.communication.messages.ResourceChangedMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneDeviceEngine;
import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.PhoneCallService;
import com.mitebex.apex.component.device.engine.phone.PhoneCallServiceHelper;
import com.mitebex.apex.component.device.engine.phone.PhoneDatastore;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.PlayTypeOption;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneApiException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHangupException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneTimeoutException;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.ASRObject;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.SpeechObject;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.TTSObject;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.VirtualObject;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.VoiceObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoInvalidUsageException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Dll;

import jacozoom.ADXVoiceLib._IADXVoiceEventsAdapter;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A wrapper for a Dialogic &#034;line&#034; device, where each instance of this
 * class is tied to a single phone line.
 */
public class LineWrapper extends _IADXVoiceEventsAdapter implements
        PhoneCallService
{
    /**
     * Log wrapper behind showDebug and showError, which tag every message with this line's number.
     */
    private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * Board line this instance drives. It is 1 until initialize stores a positive number, and it
     * serves as a 1-based index into the registry profile's per-line config lists.
     */
    private transient int lineNumber = 1;

    /**
     * Set by callerHangUp when the far end hangs up. validateConnection consumes it with a
     * compare-and-set, so only one caller performs the local hangup for that event. It is cleared
     * by call and when the trunk leaves the network-down state.
     */
    private AtomicBoolean pendingHangup = new AtomicBoolean(false);

    /**
     * Holds a PauseState ordinal. PAUSED makes incomingCall reject calls. PAUSE_PENDING is set by
     * pause on an off-hook line and becomes PAUSED when the call is hung up locally or by the
     * caller.
     */
    private AtomicInteger pauseState = new AtomicInteger(
            PauseState.NOT_PAUSED.ordinal());

    private transient boolean usingVirtualPhone = false;

    /**
     * Digits read from the hardware but not yet returned by getDTMF. While it is non-empty, play
     * and playDate skip their prompts, so keys pressed ahead of a prompt suppress the rest of that
     * prompt sequence.
     */
    private transient StringBuffer dtmfBuffer = new StringBuffer();

    /**
     * Engine-wide setting. It must be set through setPhoneSetting before initialize, because
     * getPhoneSetting throws while this is null.
     */
    private transient PhoneEngineSetting phoneSetting = null;

    /**
     * Entry of the engine setting whose line number matches this line, chosen by
     * extractLineSetting.
     */
    private transient PhoneLineSetting lineSetting = null;

    /**
     * Loaded in initialize. It answers whether real lines and particular tech types are supported,
     * and its getter throws until then.
     */
    private transient TopazProfile topazProfile = null;

    /**
     * Loaded in initialize and passed to the voice object when that object initializes.
     */
    private transient GlobalCallProfile globalCallProfile = null;

    /**
     * Source of the per-line trunk, media, TTS and ASR config lists read by the set...Properties
     * methods.
     */
    private transient RegistryProfile registryProfile = null;

    /**
     * Main channel object for dialling, playback, digits and recording. It is null before
     * initialize and after release, and validateVoice rejects both states.
     */
    private transient VoiceObject voiceObject = null;

    /**
     * Real lines only: the board text-to-speech engine, configured with this line's registry
     * entries.
     */
    private transient TTSObject ttsObject = null;

    /**
     * Real lines only: the speech recognizer used by getASR.
     */
    private transient ASRObject asrObject = null;

    /**
     * Virtual phone only. Digit methods update its key display, and it must answer whoIs for
     * validateVoice to pass.
     */
    private transient VirtualObject virtualObject = null;

    /**
     * Virtual phone only: renders text into a temporary audio file, which the voice object then
     * plays.
     */
    private transient SpeechObject speechObject = null;

    /**
     * Receives each inbound task that incomingCall builds for an answered call.
     */
    private transient InboundTaskFacilitator inboundFacalitator;

    /**
     * Builds inbound tasks and provides the resource manager from which each incoming call checks
     * out a resource.
     */
    private transient PstnInboundTaskFactory inboundFactory;

    /**
     * Phone engine directory, read once from the engine setting by getPhoneInstallDir and cached
     * here.
     */
    private transient String installDirPath;

    /**
     * Passed to the voice object whenever an idle line dials; it can be changed through
     * setCallTimeout.
     */
    private int callTimeout = 120;

    /**
     * One-element array passed to the helper on every voice language lookup.
     */
    private transient Language[] lang = new Language[1];

    /**
     * Audio file made for the most recent virtual-phone TTS prompt. asyncComplete deletes it and
     * resets this field to null.
     */
    private transient File tempTTSFile = null;

    /**
     * Holds the device engine given to setDeviceEngine. It also provides voice language lookup,
     * stop-key search and conversion of digit pairs to characters.
     */
    private transient PhoneCallServiceHelper helper = new PhoneCallServiceHelper();

    /**
     * Flag exposed through isAsyncInProgress and setAsyncInProgress. It is separate from the flag
     * that asyncComplete clears on the voice object.
     */
    private AtomicBoolean asyncInProgress = new AtomicBoolean(false);

    /**
     * True while the trunk is in TRUNK_NETWORKDOWN. callerHangUp ignores hang-up events during
     * that time.
     */
    private AtomicBoolean networkDown = new AtomicBoolean(false);

    /**
     * Trunk state number that trunkStateChange treats as network down.
     */
    private static int TRUNK_NETWORKDOWN = 7;

    /**
     * Trunk states which, when left, make trunkStateChange re-enable incoming calls on the voice
     * object.
     */
    private static int[] REINITIALIZED_STATES = { 4, 5, 6, 7 };

    /**
     * Descriptions of known trunk state numbers, used only to build debug text.
     */
    private static Map<Integer, String> TRUNK_STATES;

    // Encoded text used by this class, decoded when the class loads.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("") };

    /**
     * Filled once at class load. getTrunkStateDescription reports any state missing from this map
     * with a generic suffix.
     */
    static
    {
        TRUNK_STATES = new HashMap<Integer, String>();
        TRUNK_STATES.put(0, decode(""));
        TRUNK_STATES.put(1, decode(""));
        TRUNK_STATES.put(2, decode(""));
        TRUNK_STATES.put(3, decode(""));
        TRUNK_STATES.put(4, decode(""));
        TRUNK_STATES.put(5, decode(""));
        TRUNK_STATES.put(6, decode(""));
        TRUNK_STATES.put(7, decode(""));
        TRUNK_STATES.put(8, decode(""));
        TRUNK_STATES.put(9, decode(""));
        TRUNK_STATES.put(10, decode(""));
        TRUNK_STATES.put(11, decode(""));
        TRUNK_STATES.put(12, decode(""));
        TRUNK_STATES.put(100, decode(""));
        TRUNK_STATES.put(101, decode(""));
        TRUNK_STATES.put(102, decode(""));
        TRUNK_STATES.put(103, decode(""));
        TRUNK_STATES.put(112, decode(""));
        TRUNK_STATES.put(104, decode(""));
        TRUNK_STATES.put(105, decode(""));
        TRUNK_STATES.put(106, decode(""));
        TRUNK_STATES.put(107, decode(""));
        TRUNK_STATES.put(109, decode(""));
        TRUNK_STATES.put(110, decode(""));
        TRUNK_STATES.put(113, decode(""));
    }

    /**
     * Stores the inbound collaborators and registers a JVM shutdown hook that calls release, so
     * the board objects are released on exit without an explicit call.
     */
    public LineWrapper(InboundTaskFacilitator inboundFacalitator,
            PstnInboundTaskFactory inboundFactory)
    {
        super();

        this.inboundFacalitator = inboundFacalitator;
        this.inboundFactory = inboundFactory;

        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void run()
            {
                release();
            }

        });
    }

    /**
     * Releases again on garbage collection. Because release nulls each component after releasing
     * it, a repeated call skips what is already gone.
     */
    @Override
    protected void finalize() throws Throwable
    {
        release();
        super.finalize();
    }

    /**
     * Builds every component for the given line in a fixed order: line setting, profiles, virtual
     * object, voice object, TTS or speech object, then ASR object. The line is PAUSED for the
     * whole run, so incomingCall rejects calls until the last step sets NOT_PAUSED. A line number
     * of zero or less raises TelviRoInvalidArgumentException. A line without a setting, or a
     * virtual phone on any line but 1, raises TelviRoInvalidDataException.
     */
    @Override
    public void initialize(int lineNumber)
    {
        if (lineNumber <= 0)
        {
            throw new TelviRoInvalidArgumentException(
                    STRINGS[111] + lineNumber + STRINGS[105]);
        }

        setLineNumber(lineNumber);
        setPauseState(PauseState.PAUSED.ordinal());

        // Loads the COM bridge at most once per JVM; later lines find it loaded and skip this
        // block.
        if (!Dll.isLoaded())
        {
            showDebug(STRINGS[108]);
            // Runtime licence key for the COM bridge
            Dll.runRoyaltyFree(0L);
            showDebug(STRINGS[103]);
        }

        // Must come before every getLineSetting call below. It throws when the engine setting
        // lists no entry for this line number.
        this.extractLineSetting(lineNumber);

        showDebug(STRINGS[102]);

        this.setUsingVirtualPhone(this.getPhoneSetting()
                .getUseVirtualPhone());

        // Each of the three profiles is initialized from a path built from the install directory
        // and the value of a system property.
        setTopazProfile(new TopazProfile());
        String systemProperty = System.getProperty(STRINGS[112]);
        String filePath = this.getPhoneInstallDir() + systemProperty
                + STRINGS[109] + systemProperty + STRINGS[110];
        getTopazProfile().initialize(filePath);

        setGlobalCallProfile(new GlobalCallProfile());
        filePath = this.getPhoneInstallDir() + systemProperty
                + STRINGS[109] + systemProperty + STRINGS[110];
        getGlobalCallProfile().initialize(filePath);

        setRegistryProfile(new RegistryProfile());
        filePath = this.getPhoneInstallDir() + systemProperty
                + STRINGS[109] + systemProperty + STRINGS[110];
        getRegistryProfile().initialize(filePath);

        // A real line requires the profile to report real-line support; otherwise initialization
        // stops before any board object is created.
        if (!this.isUsingVirtualPhone()
                && !this.getTopazProfile().isRealPhoneLinesSupported())
        {
            throw new TelviRoUninitializedException(STRINGS[100]);
        }

        if (this.isUsingVirtualPhone() && lineNumber != 1)
        {
            throw new TelviRoInvalidDataException(STRINGS[101]
                    + lineNumber);
        }

        // Created only when absent, so a second initialize on the same instance keeps the existing
        // virtual object.
        if (this.isUsingVirtualPhone() && this.getVirtualObject() == null)
        {
            try
            {
                this.setVirtualObject(new VirtualObject());
                this.getVirtualObject().initialize();
            }
            catch (PhoneHalException e)
            {
                throw new PhoneApiException(STRINGS[104] + e.toString());
            }
        }

        // Any failure while creating or configuring the voice object releases everything built so
        // far and is reported as PhoneApiException.
        try
        {
            this.setVoiceObject(new VoiceObject(this));
            String initialLanguage = getLineSetting().getInitialLanguage();
            String resourceDir = this.getPhoneInstallDir();
            String voiceLanguage = getHelper().findVoiceLanguage(
                    initialLanguage, this.lang, resourceDir);

            // Must follow setVoiceObject, because it hands this line's registry entries to the new
            // voice object before that object initializes.
            this.setVoiceObjectProperties(lineNumber);
            this.getVoiceObject().initialize(getPhoneSetting(),
                    this.getLineSetting(), voiceLanguage,
                    this.getGlobalCallProfile());

        }
        catch (Exception e)
        {
            this.release();
            throw new PhoneApiException(STRINGS[107] + e.toString());
        }

        // A virtual phone speaks through the speech object. A real line uses the board TTS object
        // configured with its per-line registry entries.
        if (this.isUsingVirtualPhone())
        {
            this.setSpeechObject(new SpeechObject());
            this.getSpeechObject().initialize(this.getPhoneSetting());
        }
        else
        {
            this.setTTSObject(new TTSObject(this));
            this.setTTSObjectProperties(lineNumber);
            this.getTTSObject().initialize(lineNumber,
                    this.getPhoneSetting(), getTopazProfile());
        }

        // isTtsSupported calls validateVoice, so this check also throws PhoneApiException if the
        // voice object did not become operational.
        if (this.isTtsSupported())
        {
            getHelper().getDeviceEngine().logInfo(
                    LogMessages.PHONE_TTS_SUPPORTED);
        }
        else
        {
            getLogProxy().logInfo(LogMessages.PHONE_TTS_NOT_SUPPORTED);
        }

        // No ASR object is created for a virtual phone, so isAsrSupported reports false there
        // unless one survives from an earlier run.
        if (!this.isUsingVirtualPhone())
        {
            this.setASRObject(new ASRObject());
            this.setASRObjectProperties(lineNumber);
            this.getASRObject().initialize(lineNumber, this.getPhoneSetting(),
                    getTopazProfile());
        }

        if (this.isAsrSupported())
        {
            getLogProxy().logInfo(LogMessages.PHONE_ASR_SUPPORTED);
        }
        else
        {
            getLogProxy().logInfo(LogMessages.PHONE_ASR_NOT_SUPPORTED);
        }

        // Only from this point does incomingCall accept calls on the line.
        this.setPauseState(PauseState.NOT_PAUSED.ordinal());

        showDebug(STRINGS[106]);
    }

    /**
     * Releases each component that exists and nulls its field, so a second call from the shutdown
     * hook or from finalize does not release anything twice. Errors from terminating the virtual
     * object are swallowed so they cannot stop the rest of the method.
     */
    public void release()
    {
        if (this.getTTSObject() != null)
        {
            this.getTTSObject().release();
            this.setTTSObject(null);
        }

        if (this.getSpeechObject() != null)
        {
            this.getSpeechObject().release();
            this.setSpeechObject(null);
        }

        if (this.getASRObject() != null)
        {
            this.getASRObject().release();
            this.setASRObject(null);
        }

        if (this.getVoiceObject() != null)
        {
            this.getVoiceObject().release();
            this.setVoiceObject(null);
        }

        if (this.getVirtualObject() != null)
        {
            try
            {
                this.getVirtualObject().terminate();
            }
            catch (Exception e)
            {
                // Ignore
            }

            this.setVirtualObject(null);
        }

        // give things time to unwind
        this.sleep(250);
    }

    /**
     * Re-reads only this line's setting, then gives the voice object the line's initial language.
     * When TTS is available, it also updates either the speech settings (virtual phone) or a
     * non-empty TTS personality (real line). Profiles and registry entries are not reloaded.
     */
    public void updateConfiguration()
    {
        showDebug(STRINGS[12]);

        // Reset the line only
        this.extractLineSetting(this.getLineNumber());

        if (this.getVoiceObject() != null)
        {
            String initialLanguage = getLineSetting().getInitialLanguage();
            String voiceEnginePath = this.getPhoneInstallDir();
            String voiceLanguage = getHelper().findVoiceLanguage(
                    initialLanguage, this.lang, voiceEnginePath);

            this.getVoiceObject().updateConfiguration(getPhoneSetting(),
                    this.getLineSetting(), voiceLanguage);
        }

        if (this.isTtsSupported())
        {
            if (this.isUsingVirtualPhone())
            {
                this.getSpeechObject().updateConfiguration(
                        this.getPhoneSetting());
            }
            else
            {
                String ttsEnginePersonality = getPhoneSetting()
                        .getTtsEnginePersonality();

                if (ttsEnginePersonality.length() > 0)
                {
                    this.setTtsPersonality(ttsEnginePersonality);
                }
            }
        }
    }

    /**
     * Answers a ringing call. There is no connection check, because the call is not up yet.
     */
    public void answer()
    {
        showDebug(STRINGS[115]);

        validateVoice();

        this.getVoiceObject().answerCall();
    }

    /**
     * {@inheritDoc}
     */
    public CallConnectResult call(String destination, String callerID)
    {
        // Dials from an idle line, or dials an extension from inside a connected call. Both paths
        // return the voice object's call progress result for the cleaned destination.
        showDebug(STRINGS[35] + destination + STRINGS[6]);

        validateVoice();

        // A new call starts with no pending hangup, so a caller hang-up left from an earlier call
        // does not end this one at its first validateConnection.
        this.setPendingHangup(false);

        // Clean up the destination number
        destination = StringUtility.stripPhoneNumber(destination);
        // When the second-to-last character is 'S' or 's', the last two characters are removed.
        // For example, "5551234S2" (length 9, 'S' at index 7) becomes "5551234".
        if (destination.length() > 2
                && destination.toUpperCase().charAt(destination.length() - 2) == 'S')
        {
            destination = destination.substring(0, destination.length() - 2);
        }

        // An empty destination is rejected only when dialling from an idle line; on a connected
        // line it is passed to callExtension unchanged.
        if (!this.getVoiceObject().isConnected())
        {
            if (destination.length() == 0)
            {
                throw new PhoneApiException(STRINGS[36]);
            }

            try
            {
                showDebug(STRINGS[39] + destination + STRINGS[38]);
                this.getVoiceObject().call(destination, this.getCallTimeout());
            }
            catch (PhoneHalException e)
            {
                throw new PhoneApiException(STRINGS[37] + e.toString());
            }
        }
        else
        {
            try
            {
                showDebug(STRINGS[39] + destination + STRINGS[38]);
                this.getVoiceObject().callExtension(destination,
                        this.getCallTimeout());
            }
            catch (PhoneHalException e)
            {
                throw new PhoneApiException(STRINGS[34] + e.toString());
            }
        }

        // Read after whichever dial path ran, using the cleaned destination rather than the one
        // the caller passed.
        return this.getVoiceObject().getCallProgressResult(destination);
    }

    /**
     * {@inheritDoc}
     */
    public CallConnectResult callExtension(String extensionNumber)
    {
        // Same as call without a caller ID. On a connected line it dials the extension within the
        // current call.
        return call(extensionNumber, null);
    }

    /**
     * Takes the line off hook without answering a call. pause uses this to occupy an idle line.
     */
    public void pickup()
    {
        showDebug(STRINGS[74]);

        validateVoice();

        this.getVoiceObject().pickup();
    }

    /**
     * Sends a hook flash through the voice object. Only the voice object is validated; the
     * connection is not checked.
     */
    public void flash()
    {
        showDebug(STRINGS[17]);

        validateVoice();

        this.getVoiceObject().flash();
    }

    /**
     * A pause requested during the call takes effect here, because PAUSE_PENDING becomes PAUSED
     * before the line goes on hook. validateConnection also calls this method when it consumes a
     * caller hang-up.
     */
    @SuppressExceptionLogging
    public void hangup()
    {
        showDebug(STRINGS[21]);

        validateVoice();

        this.compareAndSetPauseState(PauseState.PAUSE_PENDING.ordinal(),
                PauseState.PAUSED.ordinal());

        this.getVoiceObject().hangup();
    }

    /**
     * Discards digits at three levels: the voice object's digit store, the local type-ahead buffer
     * and, on a virtual phone, the key display, whose errors are ignored.
     */
    public void clearDTMF()
    {
        showDebug(STRINGS[42]);

        validateVoice();

        this.getVoiceObject().clearDigits();

        if (dtmfBuffer.length() > 0)
        {
            dtmfBuffer = new StringBuffer();
        }

        if (this.isUsingVirtualPhone())
        {
            try
            {
                String[] noText =
                { "" };
                this.getVirtualObject().setKeyDisplay(noText);
            }
            catch (PhoneHalException e)
            {
                // Do nothing with this
            }
        }
    }

    /**
     * Moves pending hardware digits into dtmfBuffer and returns the whole buffer without consuming
     * it, so a later getDTMF still returns these digits.
     */
    public String peekDTMF()
    {
        showDebug(STRINGS[40] + this.dtmfBuffer.toString() + STRINGS[38]);

        validateVoice();

        getDtmfFromHardwareBuffer();

        return dtmfBuffer.toString();
    }

    /**
     * Collects up to nbrOfDTMFChars digits, or fewer if a stop key from stopToneMask arrives,
     * returns them and keeps any surplus in dtmfBuffer for the next read. On real lines timeout
     * counts seconds through quarter-second polls; on a virtual phone it goes straight to the
     * voice object. A call that is down at the end raises PhoneHangupException even when digits
     * were read.
     */
    public String getDTMF(int nbrOfDTMFChars, int timeout, String stopToneMask)
    {
        showDebug(STRINGS[70]);

        validateVoice();

        validateConnection();

        getDtmfFromHardwareBuffer();

        // Real lines poll the hardware. The loop is skipped entirely when a stop key is already in
        // the buffer.
        if (!this.isUsingVirtualPhone())
        {
            if (getHelper().findStopTone(dtmfBuffer.toString(), stopToneMask) == -1)
            {
                int waitLoops = 0;
                for (boolean moreDigitsNeeded = true; moreDigitsNeeded;)
                {
                    // The requested length is reached; any digits beyond it are split off after
                    // the loop.
                    if (nbrOfDTMFChars <= dtmfBuffer.length())
                    {
                        moreDigitsNeeded = false;
                        break;
                    }
                    else
                    {
                        getDtmfFromHardwareBuffer();

                        // Do not throw timeout exceptions if the call is down.
                        if (!this.isConnected())
                        {
                            break;
                        }

                        // Check for the end of the digit stream
                        if (getHelper().findStopTone(dtmfBuffer.toString(),
                                stopToneMask) >= 0)
                        {
                            break;
                        }

                        // Wait for more digits to come through
                        sleep(250);

                        // With timeout 5 the limit is 20: the 21st increment throws after 21
                        // quarter-second sleeps, about 5.25 s of waiting. A timeout of 0 throws
                        // after the first 250 ms sleep. Digits gathered so far are discarded by
                        // clearDTMF before the exception.
                        if (++waitLoops > timeout * 4)
                        {
                            this.clearDTMF();
                            throw new PhoneTimeoutException(STRINGS[67]);
                        }
                    }
                }
            }
        }
        else
        {
            // A virtual phone makes one blocking request for only the missing count. For example,
            // 4 wanted with "1" already buffered asks for 3.
            if (this.isConnected())
            {
                if (nbrOfDTMFChars > dtmfBuffer.length())
                {
                    try
                    {
                        String extractedText = this.getVoiceObject()
                                .getVirtualPhoneDigits(
                                        nbrOfDTMFChars - dtmfBuffer.length(),
                                        timeout, stopToneMask);

                        showDebug(STRINGS[71] + extractedText + STRINGS[38]);

                        dtmfBuffer.append(extractedText);

                        try
                        {
                            String[] newString;

                            // Updates the virtual key display. For example, "12" buffered plus "3"
                            // extracted gives "123"; since 1 < 3 the display shows "23". The
                            // display is cleared when the extracted text is at least as long as
                            // the whole buffer.
                            if (extractedText.length() >= dtmfBuffer.length())
                            {
                                String[] noText =
                                { "" };
                                this.getVirtualObject()
                                        .setKeyDisplay(noText);
                            }
                            else
                            {
                                newString = new String[1];
                                newString[0] = dtmfBuffer
                                        .substring(extractedText.length());

                                this.getVirtualObject().setKeyDisplay(
                                        newString);
                            }
                        }
                        catch (PhoneHalException phEx)
                        {
                            // A display failure is only logged; the digits already read are kept.
                            showDebug(STRINGS[69] + phEx.toString());
                        }
                    }
                    catch (PhoneHalException e)
                    {
                        throw new PhoneApiException(STRINGS[68]
                                + e.toString());
                    }
                }
            }
        }

        // Both paths share this split: the buffer is emptied and then refilled only with the
        // digits the caller does not receive.
        String buffer = dtmfBuffer.toString();
        dtmfBuffer = new StringBuffer();

        // Keep the key presses beyond the stop tone or the requested length
        if (nbrOfDTMFChars > 0)
        {
            // The stop key itself is dropped. If the helper reports index 3 for "123#45", the
            // caller gets "123" and "45" stays buffered. When nbrOfDTMFChars is zero or less, this
            // split is skipped and the whole buffer is returned.
            int stop = getHelper().findStopTone(buffer, stopToneMask);

            if (stop >= 0)
            {
                dtmfBuffer.append(buffer.substring(stop + 1));
                buffer = buffer.substring(0, stop);
            }
            else if (nbrOfDTMFChars < buffer.length())
            {
                // Without a stop key, a request for 4 digits with "123456" buffered returns "1234"
                // and keeps "56" for the next read.
                dtmfBuffer.append(buffer.substring(nbrOfDTMFChars));
                buffer = buffer.substring(0, nbrOfDTMFChars);
            }
        }

        try
        {
            // The voice object's digit store is cleared only when no surplus was kept. Display
            // reset errors are ignored.
            if (dtmfBuffer.length() == 0)
            {
                this.getVoiceObject().clearDigits();
            }

            if (this.isUsingVirtualPhone())
            {
                String[] noText =
                { "" };
                this.getVirtualObject().setKeyDisplay(noText);
            }
        }
        catch (PhoneHalException e)
        {
            // Do nothing here
        }

        // Checked last, so a hang-up during collection raises PhoneHangupException and the digits
        // collected are not returned.
        this.validateConnection();

        return buffer;
    }

    @Override
    public String getAlpha(int nbrOfAlphaChars, int timeout, String stopToneMask)
    {
        StringBuffer buffer = new StringBuffer();

        showDebug(STRINGS[118]);

        validateVoice();

        validateConnection();

        // First collect the digits
        String digits = getDTMF(nbrOfAlphaChars * 2, timeout, stopToneMask);

        // Process the digits into the buffer
        for (int i = 0; i < digits.length(); i += 2)
        {
            // Two digits make one character: three characters ask getDTMF for six digits, and each
            // consecutive pair goes to the helper. A pair that the helper maps to the zero
            // character aborts with PhoneApiException.
            char alpha = getHelper().getAlphaNumericChar(digits.charAt(i),
                    digits.charAt(i + 1));

            if (alpha == 0)
            {
                throw new PhoneApiException(STRINGS[119]);
            }

            buffer.append(alpha);
        }

        validateConnection();

        return buffer.toString();
    }

    /**
     * Plays without scanning, in the voice object's current language, with no domain.
     */
    public void play(PlayType type, String value, String playTypeOptionList)
    {
        this.play(type, value, playTypeOptionList, false);
    }

    /**
     * Uses the voice object's current language and no domain.
     */
    public void play(PlayType type, String value, String playTypeOptionList,
            boolean widget)
    {
        this.play(type, value, playTypeOptionList, null, getLanguage(), widget);
    }

    /**
     * Uses the voice object's current language for the given domain.
     */
    @Override
    public void play(PlayType type, String value, String playTypeOptionList,
            String domain, boolean widget)
    {
        this.play(type, value, playTypeOptionList, domain, getLanguage(),
                widget);

    }

    /**
     * Plays without scanning.
     */
    @Override
    public void play(PlayType type, String value, String playTypeOptionList,
            String domain, String language)
    {
        this.play(type, value, playTypeOptionList, domain, language, false);
    }

    public void loopPlay(PlayType type, String value,
            String playTypeOptionList)
    {

    }

    public void asynchSpecialPlay(PlayType type, String value,
            String playTypeOptionList)
    {

    }

    /**
     * Every play overload ends here. After the checks, the value is dispatched by type to a
     * private player. Any exception from those players, including the PhoneApiException raised in
     * the DATE branch or for an unknown type, is wrapped once more with the type and value. DTMF
     * skips both connection checks; every other type is checked before and after playback.
     */
    @SuppressExceptionLogging
    @Override
    public void play(PlayType type, String value, String playTypeOptionList,
            String domain, String language, boolean scanned)
    {
        showDebug(STRINGS[82] + type + STRINGS[57] + value
                + STRINGS[81] + playTypeOptionList + STRINGS[45]);

        validateVoice();

        if (!type.equals(PlayType.DTMF))
        {
            validateConnection();
        }

        // Block prompts when DTMF input is detected
        if (dtmfBuffer.length() > 0)
        {
            // Keys pressed before the prompt cause it to be dropped without error; the next
            // getDTMF returns those digits.
            showDebug(STRINGS[46] + dtmfBuffer.toString() + STRINGS[50]);
            return;
        }

        // Guarantee proper action for an empty string to be played
        if (value.length() == 0 && !type.equals(PlayType.DATE))
        {
            // An empty DATE value is not skipped: the DATE branch then plays the current date and
            // time.
            showDebug(STRINGS[86]);
            return;
        }

        // The virtual rack can silently fail. So, look for every case
        if (this.isUsingVirtualPhone()
                && !getTopazProfile().isTechTypeSupported(STRINGS[51]))
        {
            // On a virtual phone, prompts need the profile to support one specific tech type.
            // Without it, the prompt is logged as an error and skipped instead of failing.
            getLogProxy().logError(LogMessages.PHONE_NO_WAVE_RESOURCE,
                    STRINGS[83] + type);
            return;
        }

        try
        {
            switch (type)
            {
            case DTMF:
                this.playDigits(value, scanned);
                break;
            case NAME:
            case PHRASE:
            case MESSAGE:
                this.playPhrase(value, playTypeOptionList, type, domain,
                        language, scanned);
                break;
            // Falls back to spelling the text when no TTS engine is available.
            case TTS:
                this.playTTS(value, scanned);
                break;
            case CHARACTERS:
                this.playCharacters(value, scanned);
                break;
            // The value must parse as an int; a NumberFormatException is wrapped by the outer
            // catch.
            case ORDINAL:
                this.playOrdinal(value, scanned);
                break;
            case MONEY:
                this.playMoney(value, scanned);
                break;
            case NUMBER:
                this.playInteger(value, scanned);
                break;
            // A plain number is read as milliseconds since the epoch, so "0" plays 1 January 1970
            // UTC shown in the JVM's default zone. Other text must match the default locale's full
            // date-time format. Text that matches neither is spoken through playTTS.
            case DATE:
                try
                {
                    Date date = null;

                    if (value.length() > 0)
                    {
                        // Try an epoch value first, then a formatted date
                        date = this.convertEpochValueStringToDate(value);

                        if (date == null)
                        {
                            DateFormat format = DateFormat
                                    .getDateTimeInstance(DateFormat.FULL,
                                            DateFormat.FULL);

                            try
                            {
                                date = format.parse(value);
                            }
                            catch (ParseException e)
                            {
                                // Do what we can to deliver a valid prompt
                                this.playTTS(value, scanned);
                                // Leaves the switch, so the closing connection check below still
                                // runs.
                                break;
                            }
                        }
                    }
                    else
                    {
                        date = new Date();
                    }

                    this.playDateWithRecordings(date, null,
                            playTypeOptionList, domain, language, scanned);

                }
                catch (Exception e)
                {
                    throw new PhoneApiException(STRINGS[8] + e.toString());
                }
                break;
            default:
                throw new PhoneApiException(STRINGS[84] + type
                        + STRINGS[85]);
            }
        }
        catch (Exception e)
        {
            throw new PhoneApiException(STRINGS[48] + type
                    + STRINGS[52] + value + STRINGS[33] + e.toString());
        }

        // Reports a hang-up that happened while the prompt was playing.
        if (!type.equals(PlayType.DTMF))
        {
            validateConnection();
        }
    }

    /**
     * Playback cannot be stopped through this wrapper; this method returns false every time.
     */
    public boolean stopPlay()
    {
        return false;
    }

    /**
     * Attempts to read the string as a millisecond epoch value.
     *
     * @param sourceData the text to parse
     * @return the Date, or null when the text is not a long value
     */
    @SuppressExceptionLogging
    // NumberFormatException is consumed locally
    private Date convertEpochValueStringToDate(String sourceData)
    {
        try
        {
            long value = Long.parseLong(sourceData);
            return new Date(value);
        }
        catch (NumberFormatException e)
        {
            // Logged for every formatted date string, because play tries this conversion before
            // the date-format parse.
            getLogProxy().logWarn(
                    LogMessages.PHONE_FAILED_TO_PARSE_LONG);
        }

        return null;
    }

    /**
     * Plays in the voice object's current language with no domain.
     */
    public void playDate(Date date, TimeZone timeZone,
            String playDateFormat, boolean scanMonitor)
    {
        this.playDate(date, timeZone, playDateFormat, null,
                getLanguage(), scanMonitor);
    }

    /**
     * Unlike play, this method checks the connection only after playback. Every failure, including
     * the hang-up check and validateVoice, comes out as PhoneApiException.
     */
    @SuppressExceptionLogging
    @Override
    public void playDate(Date date, TimeZone timeZone,
            String playDateFormat, String domain, String language,
            boolean widget)
    {
        try
        {
            showDebug(STRINGS[49] + date + STRINGS[47] + playDateFormat
                    + STRINGS[45]);

            validateVoice();

            // Block prompts when DTMF input is detected
            if (dtmfBuffer.length() > 0)
            {
                showDebug(STRINGS[46] + dtmfBuffer.toString() + STRINGS[50]);
                return;
            }

            // The virtual rack can silently fail. So, look for every case
            if (this.isUsingVirtualPhone()
                    && !getTopazProfile().isTechTypeSupported(STRINGS[51]))
            {
                getLogProxy().logError(LogMessages.PHONE_NO_WAVE_RESOURCE,
                        STRINGS[44]);
                return;
            }

            this.playDateWithRecordings(date, timeZone, playDateFormat,
                    domain, language, widget);

            this.validateConnection();
        }
        catch (Exception e)
        {
            throw new PhoneApiException(STRINGS[48] + date
                    + STRINGS[52] + playDateFormat + STRINGS[33]
                    + e.toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getASR(String grammarType, String grammarName)
    {
        // No custom prompt and no domain, so the default prompt recording is used.
        return this.getASR(grammarType, grammarName, null, null);
    }

    /**
     * Plays a prompt recording and returns what the ASR object recognizes. It returns an empty
     * string, rather than failing, when ASR is unsupported. The prompt must exist as a recording.
     * A grammar file is required only for one grammar type, matched ignoring case.
     */
    @Override
    public String getASR(String grammarType, String grammarName,
            String customPromptName, String domain)
    {
        String result = "";

        showDebug(STRINGS[54] + grammarType + STRINGS[57] + grammarName
                + STRINGS[45]);

        validateVoice();

        validateConnection();

        if (!this.isAsrSupported())
        {
            getLogProxy().logInfo(LogMessages.PHONE_ASR_NOT_SUPPORTED);
            return result;
        }

        // Fall back to the default prompt when none is given
        String checkedPromptName = customPromptName;
        if (checkedPromptName == null || checkedPromptName.length() == 0)
        {
            checkedPromptName = STRINGS[5];
        }

        // Resolved to the latest recording of the prompt name in the voice object's current
        // language.
        String promptName = PhoneDatastore.findLatestRecording(
                makeRecordingFilePath(PlayType.PHRASE, checkedPromptName,
                        domain));

        File promptFile = new File(promptName);
        if (!promptFile.exists())
        {
            throw new PhoneApiException(STRINGS[58] + promptName
                    + STRINGS[38]);
        }

        File grammarFile = null;

        if (grammarType.equalsIgnoreCase(STRINGS[56]))
        {
            // A null or blank grammar name is rejected for this type. The trimmed name locates the
            // grammar file under the install directory.
            if (grammarName != null && grammarName.trim().length() != 0)
            {
                String grammar = PhoneDatastore
                        .makeGrammarFilePath(
                                this.getPhoneInstallDir(),
                                grammarName.trim());

                grammarFile = new File(grammar);
                if (!grammarFile.exists())
                {
                    throw new PhoneApiException(STRINGS[55]
                            + grammar + STRINGS[38]);
                }
            }
            else
            {
                throw new PhoneApiException(STRINGS[53]);
            }
        }

        result = this.getASRObject().recognize(grammarType, grammarName,
                promptName, grammarFile);

        // Raises PhoneHangupException if the caller hung up during recognition, and the result is
        // then discarded.
        this.validateConnection();

        return result;
    }

    /**
     * Records in the voice object's current language.
     */
    public void record(PlayType type, String recordingName, String domain,
            int timeout, boolean scanMonitor)
    {
        this.record(type, recordingName, domain, timeout, scanMonitor,
                getLanguage());
    }

    /**
     * Records into the next recording file chosen for the name, then posts the file's bytes as a
     * changed resource. DTMF is cleared before and after, so digits from before or during
     * recording are not treated as type-ahead by later prompts or reads.
     */
    @Override
    public void record(PlayType type, String recordingName, String domain,
            int timeout, boolean scanMonitor, String language)
    {
        showDebug(STRINGS[3] + recordingName + STRINGS[6]);

        validateVoice();

        validateConnection();

        clearDTMF();

        // Virtual phone only: plays the default prompt first when that recording exists.
        // dtmfBuffer has just been cleared, so type-ahead cannot block this play.
        if (this.isUsingVirtualPhone()
                && this.isRecording(PlayType.PHRASE, STRINGS[5]))
        {
            this.play(PlayType.PHRASE, STRINGS[5], "");
        }

        // Creates the directory for the domain, language and type before a file name in it is
        // chosen.
        PhoneDatastore.makeRecordingDomainDir(this.getPhoneInstallDir(),
                domain, language, type);

        // The file name uses the lowercased recording name, while the resource identifier below
        // uses the name as given.
        String recordingFile = PhoneDatastore
                .findNextRecording(makeRecordingFilePath(type,
                        recordingName.toLowerCase(), domain, language));

        try
        {
            this.getVoiceObject().record(recordingFile, timeout,
                    scanMonitor);

            byte[] value = PhoneDatastore
                    .retrieveResourceFromFile(recordingFile);
            // If reading the file back yields null, no message is sent.
            if (value != null)
            {
                sendResourceChangedMessage(PhoneDatastore
                        .makeResourceIdentifier(type,
                                getResourceSetType(type), recordingName,
                                domain), value);
            }

        }
        catch (PhoneHalException e)
        {
            throw new PhoneApiException(STRINGS[4] + e.toString());
        }

        this.clearDTMF();

        validateConnection();

    }

    /**
     * Maps the requested language through the helper, using the install directory, and applies the
     * result to the voice object. A failure becomes PhoneApiException.
     */
    public void setLanguage(String language)
    {
        showDebug(STRINGS[65] + language + STRINGS[6]);

        validateVoice();

        String languageString = getHelper().findVoiceLanguage(
                language, this.lang, this.getPhoneInstallDir());

        try
        {
            this.getVoiceObject().setVoiceLanguage(languageString);
        }
        catch (PhoneHalException e)
        {
            throw new PhoneApiException(STRINGS[64] + language
                    + STRINGS[33] + e.toString());
        }
    }

    /**
     * Does nothing when the TTS object reports no TTS support.
     */
    public void setTtsPersonality(String voice)
    {
        showDebug(STRINGS[32] + voice + STRINGS[6]);

        validateVoice();

        if (this.getTTSObject().isTTSSupported())
        {
            try
            {
                this.getTTSObject().setTtsPersonality(voice);
            }
            catch (PhoneHalException e)
            {
                throw new PhoneApiException(STRINGS[31] + voice
                        + STRINGS[33] + e.toString());
            }
        }
    }

    /**
     * Text that describes the last call progress result, taken from the voice object.
     */
    public String getCallConnectResultDescription()
    {
        validateVoice();

        return this.getVoiceObject().getConnectResultText();

    }

    /**
     * On an off-hook line, the pause waits as PAUSE_PENDING until the next hangup; a repeated call
     * on an already paused off-hook line changes nothing. On an on-hook line, the line is picked
     * up and marked PAUSED at once.
     */
    public void pause()
    {
        showDebug(STRINGS[80]);

        validateVoice();

        if (isOffhook())
        {
            if (isPaused())
            {
                return;
            }

            this.setPauseState(PauseState.PAUSE_PENDING.ordinal());
        }
        else
        {
            this.pickup();
            this.setPauseState(PauseState.PAUSED.ordinal());
        }
    }

    /**
     * Puts an off-hook line back on hook, which also turns PAUSE_PENDING into PAUSED, and then
     * sets NOT_PAUSED in every case.
     */
    public void resume()
    {
        showDebug(STRINGS[63]);

        validateVoice();

        if (isOffhook())
        {
            this.hangup();
        }

        this.setPauseState(PauseState.NOT_PAUSED.ordinal());
    }

    /**
     * PAUSE_PENDING counts as not paused, so a line with a pending pause still accepts incoming
     * calls.
     */
    public boolean isPaused()
    {
        return (this.isPauseState(PauseState.PAUSED.ordinal()));
    }

    public void setParameter(String name, Object value)
    {
        showDebug(STRINGS[79] + name + STRINGS[78] + value + STRINGS[6]);

        validateVoice();
    }

    public Object getParameter(String name)
    {
        showDebug(STRINGS[113]);

        validateVoice();

        return "";
    }

    public int getLineNumber()
    {
        return this.lineNumber;
    }

    /**
     * Checks the speech object on a virtual phone and the TTS object on a real line; a missing
     * object counts as unsupported. Throws through validateVoice when the voice object is not
     * operational.
     */
    public boolean isTtsSupported()
    {
        boolean result = false;

        validateVoice();

        if (this.isUsingVirtualPhone())
        {
            if (this.getSpeechObject() != null
                    && this.getSpeechObject().isTTSSupported())
            {
                result = true;
            }
        }
        else if (this.getTTSObject() != null
                && this.getTTSObject().isTTSSupported())
        {
            result = true;
        }

        return result;
    }

    /**
     * A missing ASR object counts as unsupported. Throws through validateVoice when the voice
     * object is not operational.
     */
    public boolean isAsrSupported()
    {
        validateVoice();

        if (this.getASRObject() != null
                && this.getASRObject().isASRSupported())
        {
            return true;
        }
        return false;
    }

    /**
     * A HAL error is logged at debug level and read as false, unlike isConnected, which throws.
     */
    public boolean isOffhook()
    {
        boolean bResult = false;

        validateVoice();

        try
        {
            bResult = getVoiceObject().isOffhook();
        }
        catch (PhoneHalException e)
        {
            // If we cannot find the offhook state, then we are probably
            // no longer valid as a phone port.
            showDebug(STRINGS[114] + e.toString());
        }

        return bResult;
    }

    /**
     * Returns true only when the voice object's wait ends without error in less than silence
     * milliseconds of wall time. For silence 2000, a wait that returns after 1200 ms gives true,
     * and one that returns after 2500 ms gives false.
     */
    @SuppressExceptionLogging
    // returns on exception
    public boolean waitForSilence(int timeout, int silence)
    {
        boolean bOK = true;
        long startTime = System.currentTimeMillis();
        try
        {
            this.getVoiceObject().waitForSilence(timeout, silence);
        }
        catch (Exception e)
        {
            showError(STRINGS[18] + e.getMessage());
            bOK = false;
        }

        long elapsed = System.currentTimeMillis() - startTime;

        if (elapsed >= silence)
        {
            bOK = false;
        }

        return bOK;
    }

    /**
     * Uses the voice object's current language with no domain.
     */
    public boolean isRecording(PlayType type, String name)
    {
        return isRecording(type, name, null, getLanguage());
    }

    /**
     * Uses the voice object's current language.
     */
    public boolean isRecording(PlayType type, String name, String domain)
    {
        return isRecording(type, name, domain, getLanguage());
    }

    /**
     * Only PHRASE, NAME and MESSAGE are backed by recording files; every other type reports false.
     * Any failure, including one reading the voice language, is wrapped as PhoneApiException.
     */
    @Override
    public boolean isRecording(PlayType type, String name, String domain,
            String language)
    {
        boolean result = false;

        validateVoice();

        try
        {
            switch (type)
            {
            case PHRASE:
            case NAME:
            case MESSAGE:
                String promptName = PhoneDatastore
                        .findLatestRecording(makeRecordingFilePath(type,
                                name, domain, language));
                result = new File(promptName).exists();
            }
        }
        catch (Exception e)
        {
            throw new PhoneApiException(STRINGS[91] + type + STRINGS[52]
                    + name + STRINGS[33] + e.toString());
        }

        return result;
    }

    /**
     * Deletes every file in the recording's directory that the filter accepts for the recording's
     * file name. It then posts a resource change with a null value to announce the removal.
     * Individual delete results are not checked.
     */
    public void deleteRecording(String value, PlayType type, String domain,
            String language)
    {
        String promptName = makeRecordingFilePath(type, value, domain,
                language);

        File file = new File(promptName);

        File dir = new File(file.getParent());

        // File.list returns null when the parent is not a directory or cannot be read; in that
        // case nothing is deleted and no message is sent.
        String[] allVersions = dir.list(new FileItemFilter(file.getName()));

        if (allVersions != null && allVersions.length > 0)
        {
            for (int fileNum = 0; fileNum < allVersions.length; fileNum++)
            {
                File removeFile = new File(dir.getPath(), allVersions[fileNum]);
                removeFile.delete();
            }
        }

        if (allVersions != null && allVersions.length > 0)
        {
            // The name is lowercased here, matching the file name that record creates.
            sendResourceChangedMessage(PhoneDatastore
                    .makeResourceIdentifier(type, getResourceSetType(type,
                            language), value.toLowerCase(), domain), null);
        }
    }

    @Override
    public void releaseResource()
    {

    }

    /**
     * Transfers are not offered on these lines; each transfer method returns NOT_IMPLEMENT.
     */
    public TransferResult blinkTransfer(String number)
    {
        return TransferResult.NOT_IMPLEMENT;
    }

    @Override
    public PhoneCallService cloneSettings()
    {
        return null;
    }

    /**
     * A HAL failure is raised as PhoneApiException, so validateConnection and the getDTMF polling
     * loop fail instead of treating the line as disconnected.
     */
    public boolean isConnected()
    {
        boolean status = false;
        try
        {
            status = this.getVoiceObject().isConnected();
        }
        catch (PhoneHalException e)
        {
            throw new PhoneApiException(STRINGS[19] + e.toString());
        }
        return status;

    }

    @Override
    public void setCheckVoice(boolean check)
    {
        // Not implemented.
    }

    /**
     * Requests whether or not this phone line is controlled via a SIP stack.
     *
     * @return true if the phone is a SIP phone and false otherwise.
     */
    public boolean isSIP()
    {
        return false;
    }

    /**
     * Requests whether or not this phone line is a PSTN line.
     *
     * @return true if the phone is a PSTN phone and false otherwise.
     */
    public boolean isPSTN()
    {
        return true;
    }

    public TransferResult transfer(String number)
    {
        return TransferResult.NOT_IMPLEMENT;
    }

    public TransferResult transfer(PhoneCallService otherLineWrapper)
    {
        return TransferResult.NOT_IMPLEMENT;
    }

    /**
     * Hold is not supported on these lines. This method always throws TelviRoInvalidUsageException
     * with a logged message, and unhold does the same.
     */
    @Override
    public boolean hold()
    {
        throw new TelviRoInvalidUsageException(
                this.getLogProxy().logString(
                        LogMessages.PHONE_NOT_USAGE_ERROR, STRINGS[16]));
    }

    @Override
    public boolean unhold()
    {
        throw new TelviRoInvalidUsageException(
                this.getLogProxy().logString(
                        LogMessages.PHONE_NOT_USAGE_ERROR, STRINGS[22]));
    }

    // /////////////////////////////////////////////////////////////////////////
    // // Private Helper Methods ///////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////

    private String getLanguage()
    {
        // Current voice language of the voice object. Every overload that omits a language uses
        // this value, and a HAL failure becomes PhoneApiException.
        String language = "";

        try
        {
            language = getVoiceObject().getVoiceLanguage();
        }
        catch (PhoneHalException e)
        {
            throw new PhoneApiException(STRINGS[2] + e.toString());
        }

        return language;
    }

    @SuppressExceptionLogging
    // PhoneHalException returned as false
    private boolean setInitialLanguage()
    {
        // Falls back to the engine's default initial language when the line has none. It returns
        // false, without throwing, when neither language is set or the voice object refuses the
        // language.
        boolean bOK = true;

        String startLanguage = this.getLineSetting().getInitialLanguage();

        if (StringUtility.isEmptyString(startLanguage))
        {
            startLanguage = this.getPhoneSetting()
                    .getDefaultInitialLanguage();

            if (StringUtility.isEmptyString(startLanguage))
            {
                bOK = false;
            }
        }

        if (bOK)
        {
            String voiceEnginePath = this.getPhoneInstallDir();
            String voiceLanguage = getHelper().findVoiceLanguage(
                    startLanguage, this.lang, voiceEnginePath);
            try
            {
                this.getVoiceObject().setVoiceLanguage(voiceLanguage);
            }
            catch (PhoneHalException e)
            {
                bOK = false;
            }
        }

        return bOK;
    }

    // throws a PhoneApiException
    private void validateVoice()
    {
        // Run first by the public operations. The voice object must exist and be operational, and
        // a virtual phone also needs a virtual object that answers whoIs. Each failure is a
        // PhoneApiException.
        if (this.getVoiceObject() == null
                || !this.getVoiceObject().isOperational())
        {
            throw new PhoneApiException(STRINGS[15]);
        }

        if (this.isUsingVirtualPhone())
        {
            if (this.getVirtualObject() == null)
            {
                throw new PhoneApiException(STRINGS[13]);
            }

            try
            {
                this.getVirtualObject().whoIs();
            }
            catch (PhoneHalException e)
            {
                throw new PhoneApiException(STRINGS[14]);
            }
        }
    }

    // throws PhoneApiException
    private void validateConnection()
    {
        // Check for delayed hangup
        if (this.compareAndSetPendingHangup(true, false))
        {
            // The compare-and-set lets only one caller act on a hang-up recorded by callerHangUp;
            // hangup also turns a pending pause into PAUSED. The check below then reports the
            // dropped call as PhoneHangupException.
            this.hangup();
        }

        if (!this.isConnected())
        {
            throw new PhoneHangupException(STRINGS[93]);
        }

    }

    /**
     * Appends whatever digits the voice object holds. A HAL error is logged at debug level and
     * leaves the buffer unchanged.
     */
    private void getDtmfFromHardwareBuffer()
    {
        // Get any pending DTMF digits from the voice object.
        try
        {
            dtmfBuffer.append(this.getVoiceObject().getPendingDigits());
        }
        catch (PhoneHalException e)
        {
            showDebug(STRINGS[94] + e.toString());
        }
    }

    /**
     * Uses the voice object's current language.
     */
    private String makeRecordingFilePath(PlayType playType, String value,
            String domain)
    {
        return makeRecordingFilePath(playType, value,
                domain, this.getLanguage());
    }

    private String makeRecordingFilePath(PlayType playType, String value,
            String domain, String language)
    {
        return PhoneDatastore.makeRecordingFilePath(
                this.getPhoneInstallDir(), playType, value, domain, language);
    }

    /**
     * Uses the voice object's current language.
     */
    private ResourceSetType getResourceSetType(PlayType type)
    {
        return getResourceSetType(type, this.getLanguage());
    }

    private ResourceSetType getResourceSetType(PlayType type,
            String language)
    {
        return PhoneDatastore.getResourceSetType(type, language);
    }

    // Throws PhoneApiException
    private void playTTS(String value, boolean scanned)
            throws PhoneApiException
    {
        // On a virtual phone, the text is rendered to a temporary file, which tempTTSFile keeps
        // until asyncComplete deletes it. When TTS is missing on either kind of line, the text is
        // played character by character instead.
        if (this.isUsingVirtualPhone())
        {
            if (isTtsSupported())
            {
                File tempFile = this.getSpeechObject().textToSpeech(value);
                this.setTempTTSFile(tempFile);
                this.getVoiceObject().playFile(tempFile.getAbsolutePath(),
                        scanned);
                return;
            }
        }
        else
        {
            if (isTtsSupported())
            {
                this.getTTSObject().speak(value, scanned);
                return;
            }
        }

        showDebug(STRINGS[25]);
        this.playCharacters(value, scanned);
    }

    // Note: Caller must catch exception
    @SuppressExceptionLogging
    private void playTime(Date date, TimeZone timeZone, String pattern,
            boolean scanned) throws PhoneHalException
    {
        // Hour, minute and second are each formatted with their own pattern in the chosen zone
        // (the JVM default when null) and parsed back to ints for the voice object. Any failure
        // becomes PhoneApiException.
        try
        {
            TimeZone useZone = timeZone;

            if (useZone == null)
            {
                useZone = TimeZone.getDefault();
            }

            // Set the various options
            DateFormat format = new SimpleDateFormat(STRINGS[7]);
            format.setTimeZone(useZone);
            int hour = new Integer(format.format(date));

            format = new SimpleDateFormat(STRINGS[10]);
            format.setTimeZone(useZone);
            int minute = new Integer(format.format(date));

            format = new SimpleDateFormat(STRINGS[9]);
            format.setTimeZone(useZone);
            int second = new Integer(format.format(date));
            if (!pattern.contains(""))
            {
                second = 0;
            }

            this.getVoiceObject().playTime(hour, minute, second, scanned);
        }
        catch (Exception e)
        {
            throw new PhoneApiException(STRINGS[8] + e.toString());
        }
    }

    // Note: Caller must catch exception
    private void playDigits(String value, boolean scanned)
            throws ComJniException
    {
        // Only real lines send DTMF tones; a virtual phone logs a warning and plays nothing.
        if (!this.isUsingVirtualPhone())
        {
            this.getVoiceObject().playDigits(value, scanned);
            return;
        }

        getLogProxy().logWarn(
                LogMessages.PHONE_PLAY_DTMF_USING_VIRTUAL_PHONE);
    }

    // Note: Caller must catch exception
    private void playDateWithRecordings(Date date, TimeZone timeZone,
            String playDateFormat, String domain, String language,
            boolean scanMonitor) throws ComJniException
    {
        // An empty format falls back to the engine's default play-date format, and a null zone
        // falls back to the JVM default. The format is then examined for an optional leading
        // marker, a date part and a time part.
        String datePlayer = playDateFormat;

        boolean playedDate = false;

        if (datePlayer.length() == 0)
        {
            datePlayer = this.getPhoneSetting().getDefaultPlayDateFormat();
        }

        if (timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }

        // When the lowercased format starts with the marker, the date formatted with a fixed
        // pattern is played as a phrase recording. The first three characters of the format are
        // then dropped and the rest is trimmed before being examined further.
        if (datePlayer.toLowerCase().startsWith(STRINGS[1]))
        {
            SimpleDateFormat format = new SimpleDateFormat(STRINGS[0]);
            format.setTimeZone(timeZone);
            this.playPhrase(format.format(date), "", PlayType.PHRASE,
                    domain, language, scanMonitor);
            datePlayer = datePlayer.substring(3).trim();
        }

        if (datePlayer.contains("") || datePlayer.contains("")
                || datePlayer.contains(""))
        {
            playedDate = true;
            this.playDate(date, timeZone, datePlayer);
        }

        if (datePlayer.contains("") || datePlayer.contains("")
                || datePlayer.contains(""))
        {
            if (playedDate)
            {
                // Half-second gap between the spoken date and the spoken time.
                this.sleep(500);
            }

            this.playTime(date, timeZone, datePlayer, scanMonitor);
        }
    }

    // Note: Caller must catch exception
    @SuppressExceptionLogging
    private void playDate(Date date, TimeZone timeZone, String playDateFormat)
            throws ComJniException
    {
        // Month, day and year are each extracted with their own pattern, applying the zone only
        // when one is given, and passed to the voice object. Any failure is rethrown as
        // PhoneApiException.
        try
        {
            // Set the various options
            DateFormat format = new SimpleDateFormat(STRINGS[76]);
            if (timeZone != null)
            {
                format.setTimeZone(timeZone);
            }
            int month = new Integer(format.format(date));

            format = new SimpleDateFormat(STRINGS[75]);
            if (timeZone != null)
            {
                format.setTimeZone(timeZone);
            }
            int day = new Integer(format.format(date));

            format = new SimpleDateFormat(STRINGS[77]);
            if (timeZone != null)
            {
                format.setTimeZone(timeZone);
            }
            int year = new Integer(format.format(date));
            if (!playDateFormat.contains(""))
            {
                year = 0;
            }

            this.getVoiceObject().playDate(day, month, year, false);
        }
        catch (Exception e)
        {
            throw new PhoneApiException(STRINGS[8] + e.toString());
        }
    }

    // Note: Caller must catch exception
    private void playOrdinal(String value, boolean scanned)
            throws PhoneHalException
    {
        // The value must be a decimal int; otherwise new Integer throws NumberFormatException for
        // the caller to wrap.
        this.getVoiceObject().playOrdinal(new Integer(value), scanned);
    }

    // Note: Caller must catch exception
    private void playMoney(String value, boolean scanned)
            throws PhoneHalException
    {
        // Without the separator, the whole value is the dollar amount and cents stay zero. With
        // it, the text is split and its first two parts become dollars and cents; non-numeric
        // parts throw NumberFormatException.
        int dollars = 0;
        int cents = 0;

        if (value.indexOf("") < 0)
        {
            dollars = new Integer(value);
        }
        else
        {
            String inputValue = value;

            String[] tokens = inputValue.split(STRINGS[116]);

            dollars = new Integer(tokens[0]);
            cents = new Integer(tokens[1]);
        }

        this.getVoiceObject().playMoney(dollars, cents, scanned);
    }

    // Note: Caller must catch exception
    private void playInteger(String value, boolean scanned)
            throws PhoneHalException
    {
        this.getVoiceObject().playInteger(new Integer(value), scanned);
    }

    // Note: Caller must catch exception
    private void playCharacters(String value, boolean scanned)
            throws PhoneHalException
    {
        this.getVoiceObject().playCharacters(value, scanned);
    }

    // Note: Caller must catch exception
    private void playFile(String value, boolean scanned)
            throws PhoneHalException
    {
        this.getVoiceObject().playFile(value, scanned);
    }

    // Note: Caller must catch exception
    private void playPhrase(String value, String playTypeOptionList,
            PlayType type, String domain, String language, boolean scanned)
            throws ComJniException
    {
        // Plays the latest recording of the name in the given language and domain. When none
        // exists, a MESSAGE is skipped, the SPELL option spells the value out, and anything else
        // goes to playTTS, which itself falls back to spelling.
        String phrase = PhoneDatastore.findLatestRecording(
                makeRecordingFilePath(type, value, domain, language));

        File recFile = new File(phrase);
        if (!recFile.exists())
        {
            // Messages without a recording are skipped
            if (type.equals(PlayType.MESSAGE))
            {
                return;
            }

            if (playTypeOptionList.equalsIgnoreCase(PlayTypeOption.SPELL
                    .toString()))
            {
                showDebug(STRINGS[23] + value + STRINGS[24]);
                this.playCharacters(value, scanned);
                return;
            }
            showDebug(STRINGS[23] + value + STRINGS[24]);
            this.playTTS(value, scanned);
            return;
        }
        this.playFile(phrase, scanned);
    }

    // /////////////////////////////////////////////////////////////////////////
    // IADXVoiceEvents Interface Implementations //
    // /////////////////////////////////////////////////////////////////////////

    /*
     * Called when a call arrives on the line. The call is handed to a new
     * inbound task, or rejected when no resource is free or the line is
     * paused.
     */
    public void incomingCall()
    {
        showDebug(STRINGS[30]);

        // A resource is checked out for each call, keyed by this line's number. Every failure path
        // below checks it back in; on success it is handed to the inbound task.
        Resource inboundResource = this.getInboundFactory()
                .getResourceManager()
                .checkOutResourceByParamValue(
                        Integer.valueOf(this.getLineNumber()));

        if (inboundResource == null)
        {
            // We cannot handle the call. So, reject it
            try
            {
                this.getVoiceObject().rejectCall();
                showDebug(STRINGS[26]);
            }
            catch (PhoneHalException e)
            {
                showError(STRINGS[29] + e.toString());
            }

            return;
        }

        // A paused line refuses the call even though a resource was free. The resource is returned
        // in finally, so a rejection error cannot keep it checked out.
        if (this.isPaused())
        {
            try
            {
                try
                {
                    this.getVoiceObject().rejectCall();
                }
                catch (PhoneHalException e)
                {
                    showError(STRINGS[29] + e.toString());
                }
            }
            finally
            {
                if (inboundResource != null)
                {
                    this.getInboundFactory().getResourceManager()
                            .checkInResource(inboundResource);
                }
            }

            return;
        }

        try
        {
            this.getVoiceObject().answerCall();

            // On a virtual phone, digits held by the voice object are cleared as soon as the call
            // is answered.
            if (this.getPhoneSetting().getUseVirtualPhone())
            {
                this.getVoiceObject().clearDigits();
            }
        }
        catch (Exception e)
        {
            if (inboundResource != null)
            {
                this.getInboundFactory().getResourceManager()
                        .checkInResource(inboundResource);
            }
            showError(STRINGS[28] + e.toString());
            return;
        }

        // Set the default language for the line before the inbound task
        // starts.
        this.setInitialLanguage();

        try
        {
            EngineTask inboundTask = this.getInboundFactory()
                    .createInboundTask(inboundResource,
                            this.getLineNumber());
            this.getInboundFacalitator().submit(inboundTask);
        }
        catch (Exception e)
        {
            // If the task cannot be built or submitted, the answered call is hung up. The resource
            // is returned even when hangup throws.
            try
            {
                showError(STRINGS[27] + e.toString());
                this.hangup();
            }
            finally
            {
                if (inboundResource != null)
                {
                    this.getInboundFactory().getResourceManager()
                            .checkInResource(inboundResource);
                }
            }
        }
    }

    /**
     * Records the far end's hang-up instead of acting on it; the next validateConnection from the
     * call-handling code performs the local hangup. A pending pause also becomes PAUSED here. The
     * event is ignored while networkDown is set.
     */
    @Override
    public void callerHangUp()
    {
        showDebug(STRINGS[89]);

        if (this.isNetworkDown())
        {
            showDebug(STRINGS[90]);
            return;
        }

        this.compareAndSetPauseState(PauseState.PAUSE_PENDING.ordinal(),
                PauseState.PAUSED.ordinal());

        this.setPendingHangup(true);
    }

    /**
     * Marks the voice object's asynchronous operation as finished and deletes the temporary file
     * of the last virtual-phone TTS prompt, if there is one.
     */
    public void asyncComplete()
    {
        showDebug(STRINGS[117]);

        if (this.getVoiceObject() != null)
        {
            this.getVoiceObject().setAsyncInProgress(false);
        }

        if (this.getTempTTSFile() != null)
        {
            this.getTempTTSFile().delete();

            this.setTempTTSFile(null);
        }
    }

    public void digitDetected(String digit)
    {
        showDebug(STRINGS[59] + digit + STRINGS[38]);
    }

    public void trunkOperationComplete(boolean success)
    {
        showDebug(STRINGS[73] + success + "");
    }

    public void mediaOperationComplete(boolean success)
    {
        showDebug(STRINGS[72] + success + "");
    }

    /**
     * Entering state 7 sets networkDown; leaving it clears networkDown and any pending hangup.
     * Leaving any of states 4 to 7 re-enables incoming calls. For example, a change from 5 to 2
     * re-enables calls, while a change from 2 to 5 does not. Re-enable errors are only logged.
     */
    public void trunkStateChange(int oldState, int newState)
    {
        showDebug(STRINGS[96] + getTrunkStateDescription(oldState)
                + STRINGS[87] + getTrunkStateDescription(newState) + "");

        if (newState == TRUNK_NETWORKDOWN)
        {
            this.setNetworkDown(true);
        }

        if (oldState == TRUNK_NETWORKDOWN)
        {
            this.setNetworkDown(false);
            this.setPendingHangup(false);
        }

        if (this.isNeedReinitialize(oldState))
        {
            try
            {
                this.getVoiceObject().setEnableIncomingCall(true);
            }
            catch (Exception e)
            {
                showError(STRINGS[97] + e.getMessage());
            }
        }
    }

    public void trunkTechEvent(int MsgId, int wParam, int lParam, int dwData)
    {
        showDebug(STRINGS[66] + MsgId + "" + wParam + "" + lParam + ""
                + dwData + "");
    }

    // /////////////////////////////////////////////////////////////////////////
    // // Helper Objects ///////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////

    private void setVoiceObjectProperties(int lineNumber)
    {
        // Setup the trunk entries
        if (this.getRegistryProfile() != null
                && this.getRegistryProfile().getAgTrunkConfig() != null
                && this.getRegistryProfile().getAgTrunkConfig().size() >= lineNumber)
        {
            this.getVoiceObject().setAgTrunkEntries(
                    this.getRegistryProfile().getAgTrunkConfig()
                            .get(lineNumber - 1));
        }
        else
        {
            this.getVoiceObject().setAgTrunkEntries(null);
        }

        // Setup the trunk entries
        if (this.getRegistryProfile() != null
                && this.getRegistryProfile().getGcTrunkConfig() != null
                && this.getRegistryProfile().getGcTrunkConfig().size() >= lineNumber)
        {
            this.getVoiceObject().setGcTrunkEntries(
                    this.getRegistryProfile().getGcTrunkConfig()
                            .get(lineNumber - 1));
        }
        else
        {
            this.getVoiceObject().setGcTrunkEntries(null);
        }

        // Set the media configuration data
        if (this.getRegistryProfile() != null
                && this.getRegistryProfile().getMediaConfig() != null
                && this.getRegistryProfile().getMediaConfig().size() >= lineNumber)
        {
            this.getVoiceObject().setMediaEntries(
                    this.getRegistryProfile().getMediaConfig()
                            .get(lineNumber - 1));
        }
        else
        {
            this.getVoiceObject().setMediaEntries(null);
        }
    }

    private void setTTSObjectProperties(int lineNumber)
    {
        // Setup the config for the TTS engine
        if (this.getRegistryProfile() != null
                && this.getRegistryProfile().getTtsConfig() != null
                && this.getRegistryProfile().getTtsConfig().size() >= lineNumber)
        {
            // Same 1-based to 0-based mapping as for the voice object; null when the list has no
            // entry for this line.
            this.getTTSObject().setTtsEntries(
                    this.getRegistryProfile().getTtsConfig()
                            .get(lineNumber - 1));
        }
        else
        {
            this.getTTSObject().setTtsEntries(null);
        }
    }

    private void setASRObjectProperties(int lineNumber)
    {
        // Setup the config for the ASR engine
        if (this.getRegistryProfile() != null
                && this.getRegistryProfile().getAsrConfig() != null
                && this.getRegistryProfile().getAsrConfig().size() >= lineNumber)
        {
            // Same mapping again for the ASR object's entries.
            this.getASRObject().setAsrEntries(
                    this.getRegistryProfile().getAsrConfig()
                            .get(lineNumber - 1));
        }
        else
        {
            this.getASRObject().setAsrEntries(null);
        }
    }

    private String getTrunkStateDescription(int state)
    {
        // Unknown states are still reported. For example, 200 becomes "200" followed by a generic
        // suffix.
        String value = LineWrapper.TRUNK_STATES.get(state);

        if (value == null)
        {
            return state + STRINGS[92];
        }

        return state + "" + value;
    }

    private boolean isNeedReinitialize(int state)
    {
        // Linear search of the four listed states.
        for (int specialState : LineWrapper.REINITIALIZED_STATES)
        {
            if (specialState == state)
            {
                return true;
            }
        }

        return false;
    }

    private void sendResourceChangedMessage(
            ResourceIdentifier resourceIdentifier, byte[] resourceValue)
    {
        // Tagged with the phone device engine type. A null value is what deleteRecording sends to
        // announce a removed resource.
        ResourceChangedMessage message = new ResourceChangedMessage();
        message.setComponentType(ComponentType.PHONE_DEVICE_ENGINE);
        message.setResourceIdentifier(resourceIdentifier);
        message.setResourceValue(resourceValue);

        // Nothing is posted when the device engine has no node context, and the change is then
        // dropped without notice.
        if (this.getHelper().getDeviceEngine().getNodeComponentContext() != null)
        {
            this.getHelper()
                    .getDeviceEngine()
                    .getNodeComponentContext().post(message);
        }
    }

    /**
     * Sleeps for the given time, ignoring interruption.
     *
     * @param milleseconds the time to sleep in milliseconds.
     */
    @SuppressExceptionLogging
    private void sleep(int milleseconds)
    {
        try
        {
            Thread.sleep(milleseconds);
        }
        catch (InterruptedException e)
        {
            // Do nothing with this.
        }

    }

    private void extractLineSetting(int lineNumber)
    {
        // The first entry whose line number matches wins, and TelviRoInvalidDataException is
        // thrown when none does. This needs the engine setting, whose getter throws
        // TelviRoUninitializedException while it is unset.
        PhoneLineSetting foundSetting = null;

        int i = 0;

        for (i = 0; i < this.getPhoneSetting().getPhoneLineSettingsArray().length; i++)
        {
            if (this.getPhoneSetting().getPhoneLineSettingsArray()[i]
                    .getLineNumber() == lineNumber)
            {
                foundSetting = this.getPhoneSetting()
                        .getPhoneLineSettingsArray()[i];
                break;
            }
        }

        if (foundSetting == null)
        {
            throw new TelviRoInvalidDataException(STRINGS[11]
                    + lineNumber);
        }

        this.lineSetting = foundSetting;
    }

    /**
     * Asks the voice object whether the channel of this line is healthy.
     *
     * @return true if the channel is available for processing.
     */
    public boolean isHealthy() throws ComJniException
    {
        return this.getVoiceObject().isHealthy();
    }

    private void showDebug(String text)
    {
        // Every debug line carries the line number, so output from several lines can be told
        // apart.
        getLogProxy().logDebug(LogMessages.PHONE_HAL,
                this.getLineNumber(), text);
    }

    private void showError(String text)
    {
        getLogProxy().logError(LogMessages.PHONE_HAL,
                this.getLineNumber(), text);
    }

    // =============== Getters and Setters =====================

    public EngineSetting getGeneralEngineSettings()
    {
        return this.getPhoneSetting();
    }

    @Override
    public String getCallBackNumber()
    {
        return getHelper().getCallBackNumber();
    }

    private TopazProfile getTopazProfile()
    {
        // Throws until initialize has set the profile.
        if (topazProfile == null)
        {
            throw new TelviRoUninitializedException(STRINGS[41]);
        }

        return topazProfile;
    }

    private void setTopazProfile(TopazProfile topazProfile)
    {
        this.topazProfile = topazProfile;
    }

    /**
     * {@inheritDoc}
     */
    public void setCallTimeout(int callTimeout)
    {
        this.callTimeout = callTimeout;
    }

    public PhoneEngineSetting getPhoneSetting()
    {
        // Throws TelviRoUninitializedException until setPhoneSetting has been called.
        if (phoneSetting == null)
        {
            throw new TelviRoUninitializedException(STRINGS[43]);
        }

        return phoneSetting;
    }

    public void setPhoneSetting(PhoneEngineSetting phoneSetting)
    {
        // Null is refused, so once set, the setting can be replaced but not cleared.
        if (phoneSetting == null)
        {
            throw new TelviRoUninitializedException(STRINGS[20]);
        }

        this.phoneSetting = phoneSetting;
    }

    public String getPhoneLineClass()
    {
        // An empty line class falls back to the engine's default phone line class.
        String phoneLineClass = this.getLineSetting().getPhoneLineClass();

        // Default to the engine setting if none set
        if (phoneLineClass.length() == 0)
        {
            phoneLineClass = this.getPhoneSetting()
                    .getDefaultPhoneLineClass();
        }

        return phoneLineClass;
    }

    @Override
    public List<PhoneClass> getEnginePhoneClasses()
    {
        return this.getPhoneSetting().getPhoneClasses();
    }

    private PhoneLineSetting getLineSetting()
    {
        if (this.lineSetting == null)
        {
            throw new TelviRoUninitializedException(STRINGS[95]);
        }

        return lineSetting;
    }

    protected String getPhoneInstallDir()
    {
        // Cached on first use, so a later change of the engine directory in the setting is not
        // picked up by this instance.
        if (this.installDirPath == null)
        {
            installDirPath = this.getPhoneSetting()
                    .getPhoneEngineDirectory();
        }

        return installDirPath;
    }

    private VoiceObject getVoiceObject()
    {
        return voiceObject;
    }

    private void setVoiceObject(VoiceObject voiceObject)
    {
        this.voiceObject = voiceObject;
    }

    private TTSObject getTTSObject()
    {
        return ttsObject;
    }

    private void setTTSObject(TTSObject ttsObject)
    {
        this.ttsObject = ttsObject;
    }

    private ASRObject getASRObject()
    {
        return asrObject;
    }

    private void setASRObject(ASRObject asrObject)
    {
        this.asrObject = asrObject;
    }

    private VirtualObject getVirtualObject()
    {
        return virtualObject;
    }

    private void setVirtualObject(VirtualObject virtualObject)
    {
        this.virtualObject = virtualObject;
    }

    private SpeechObject getSpeechObject()
    {
        return speechObject;
    }

    private void setSpeechObject(SpeechObject speechObject)
    {
        this.speechObject = speechObject;
    }

    private void setLineNumber(int lineNumber)
    {
        this.lineNumber = lineNumber;
    }

    private boolean isPendingHangup()
    {
        return pendingHangup.get();
    }

    private void setPendingHangup(boolean pendingHangup)
    {
        showDebug(STRINGS[98] + this.isPendingHangup() + STRINGS[87]
                + pendingHangup);
        this.pendingHangup.set(pendingHangup);
    }

    /**
     * Returns true only when the flag held currValue and was replaced with newValue; both values
     * are logged first.
     */
    private boolean compareAndSetPendingHangup(boolean currValue, boolean newValue)
    {
        showDebug(STRINGS[62] + this.isPendingHangup() + STRINGS[60]
                + currValue + STRINGS[61] + newValue);
        return this.pendingHangup.compareAndSet(currValue, newValue);
    }

    private int getPauseState()
    {
        return pauseState.get();
    }

    private boolean isPauseState(int state)
    {
        if (this.pauseState.get() == state)
        {
            return true;
        }
        return false;
    }

    private void setPauseState(int pauseState)
    {
        showDebug(STRINGS[88] + this.getPauseState() + STRINGS[87]
                + pauseState);
        this.pauseState.set(pauseState);
    }

    private boolean compareAndSetPauseState(int currValue, int newValue)
    {
        showDebug(STRINGS[99] + this.getPauseState() + STRINGS[60]
                + currValue + STRINGS[61] + newValue);

        return this.pauseState.compareAndSet(currValue, newValue);

    }

    private boolean isUsingVirtualPhone()
    {
        return usingVirtualPhone;
    }

    private void setUsingVirtualPhone(boolean usingVirtualPhone)
    {
        this.usingVirtualPhone = usingVirtualPhone;
    }

    private InboundTaskFacilitator getInboundFacalitator()
    {
        return this.inboundFacalitator;
    }

    private PstnInboundTaskFactory getInboundFactory()
    {
        return this.inboundFactory;
    }

    public File getTempTTSFile()
    {
        return tempTTSFile;
    }

    public void setTempTTSFile(File tempTTSFile)
    {
        this.tempTTSFile = tempTTSFile;
    }

    public boolean isAsyncInProgress()
    {
        return asyncInProgress.get();
    }

    public void setAsyncInProgress(boolean asyncInProgress)
    {
        this.getLogProxy().logDebug(LogMessages.ASYNC_IN_PROGRESS,
                this.isAsyncInProgress(), asyncInProgress);
        this.asyncInProgress.set(asyncInProgress);
    }

    private GlobalCallProfile getGlobalCallProfile()
    {
        return globalCallProfile;
    }

    private void setGlobalCallProfile(GlobalCallProfile globalCallProfile)
    {
        this.globalCallProfile = globalCallProfile;
    }

    private RegistryProfile getRegistryProfile()
    {
        return registryProfile;
    }

    private void setRegistryProfile(RegistryProfile registryProfile)
    {
        this.registryProfile = registryProfile;
    }

    public void setDeviceEngine(AbstractPhoneDeviceEngine deviceEngine)
    {
        this.getHelper().setDeviceEngine(deviceEngine);
    }

    private PhoneCallServiceHelper getHelper()
    {
        return helper;
    }

    private int getCallTimeout()
    {
        return callTimeout;
    }

    private boolean isNetworkDown()
    {
        return networkDown.get();
    }

    private void setNetworkDown(boolean networkDown)
    {
        this.networkDown.set(networkDown);
    }

    private LogProxy getLogProxy()
    {
        return logProxy;
    }

    // =============== Text decoding =====================

    private static String decode(String text)
    {
        // Used only while the class loads, to fill STRINGS and TRUNK_STATES. Results are interned,
        // so equal texts share one String instance.
        return unscramble(prepare(text));
    }

    // A single character is masked once more before the positional key
    private static char[] prepare(String text)
    {
        // A single-character text gets an extra XOR with 0x62 before the positional key, so its
        // only character ends up XORed with both 0x62 and 75.
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x62;
        }
        return chars;
    }

    // Reverses the positional XOR key applied to the text
    private static String unscramble(char[] chars)
    {
        // Each character is XORed with a key chosen by its position modulo 5, cycling through 75,
        // 28, 54, 94 and 98; position 7, for example, uses 54. Applying the same XOR twice
        // restores the input.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 75;
                break;
            case 1:
                key = 28;
                break;
            case 2:
                key = 54;
                break;
            case 3:
                key = 94;
                break;
            default:
                key = 98;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
