/*
 * Drives one phone line's text-to-speech control: initialize creates the ADXTTS control, copies
 * configured registry entries into it, picks a personality from the Topaz profile and binds the
 * control to a resource and a line. speak and setTtsPersonality then act on that control, and
 * release aborts and unassigns it. The speaking state is not kept here but in the parent
 * LineWrapper's async flag: speak raises it, the nested event listener clears it when the control
 * fires its async-complete event, and awaitAsyncComplete polls it. setTtsEntries has to be called
 * before initialize, or its entries never reach the control.
 */
package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneApiException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.pstn.LineWrapper;
import com.mitebex.apex.component.device.engine.phone.pstn.RegistryEntry;
import com.mitebex.apex.component.device.engine.phone.pstn.TopazProfile;
import com.mitebex.apex.component.device.engine.phone.pstn.TopazTTSPersonality;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;

import jacozoom.ADXTTSLib.ADXTTS;
import jacozoom.ADXTTSLib._IADXTTSEventsAdapter;

import java.util.List;

/**
 * Handle Topaz Text to Speech
 *
 */
public class TTSObject extends TelviRoObject {
  // obfuscator counter raised by VoiceObject; never read
  public static int z;
  // Message texts, kept masked in the class file
  private static final String[] TEXTS = {
      decodeText(""), decodeText(""), decodeText(""), decodeText(""),
      decodeText(""), decodeText(""), decodeText(""), decodeText("")};

  // Debug text written by the event handler, kept masked in the class file
  private static final String EVENT_TEXT = decodeEventText("");

  /**
   * Owner of the async-in-progress flag that speak, the event listener and awaitAsyncComplete all
   * read and write through setAsyncInProgress and isAsyncInProgress.
   */
  private LineWrapper parent = null;
  /**
   * This and the other transient fields are filled by initialize and are left out of Java
   * serialization; a null control means TTS is unavailable or already released.
   */
  private transient ADXTTS ttsCtl = null;
  private transient PhoneEngineSetting phoneSetting = null;
  private transient TopazProfile topazProfile = null;
  private transient boolean ttsSupported = false;
  private transient int lineNumber = 0;
  /**
   * Registry entries pushed into the control during initialize; only entries set before initialize
   * runs are applied.
   */
  private List<RegistryEntry> ttsEntries;

  /**
   * One time set up the parameters.
   *
   * @param parent
   */
  public TTSObject(LineWrapper parent) {
    // Only the parent is stored here; initialize must run before any speech call, since until then
    // the control is null.
    this.setParent(parent);
  }

  /**
   * One time set up the parameters.
   *
   * @param lineNumber
   * @param phoneSetting
   * @param topazProfile
   */
  public void initialize(int lineNumber, PhoneEngineSetting phoneSetting, TopazProfile topazProfile) {
    this.setLineNumber(lineNumber);
    this.setPhoneSetting(phoneSetting);
    this.setTopazProfile(topazProfile);
    this.setTTSSupported(true); // might be disabled by new'ing ADXTTS()
    try {
      // A ComJniException escaping here, for example from assign or listenTo after the control was
      // created, marks TTS unsupported, and setTTSSupported(false) also drops the control
      // reference.
      initializeTTSCtl(this.getLineNumber());
    } catch (ComJniException e) {
      this.setTTSSupported(false);
    }
  }

  /**
   * Create the TTSCtl
   *
   * @throws ComJniException
   */
  private void initializeTTSCtl(int lineNumber) throws ComJniException {
    try {
      this.ttsCtl = new ADXTTS();

      // A count of zero means the control is unusable, so TTS is marked unsupported and the
      // listener is never attached; setTTSSupported(false) also nulls ttsCtl, which the block
      // below then skips.
      if (this.ttsCtl.getCount() == 0) {
        this.setTTSSupported(false);
      } else {
        this.ttsCtl.add_IADXTTSEventsListener(new TtsEvents(this));
      }
    } catch (ComJniException e) {
      // Unlike the branch above, this sets the flag directly and keeps whatever control reference
      // exists, but isTTSSupported still reports false because the flag is checked too.
      this.ttsSupported = false;
    }

    if (this.ttsSupported) {
      this.ttsCtl.setLogLevel(0);
      // Registry values are written before the personality and resource assignment that follow.
      if (this.getTtsEntries() != null) {
        this.setTtsRegistry();
      }

      int ttsPersonalityCount = this.getTopazProfile().getTtsPersonalityCount();

      // Every personality in the profile is logged, whichever one is chosen below.
      for (int i = 0; i < ttsPersonalityCount; i++) {
        TopazTTSPersonality ttsPersonality = this.getTopazProfile().getTtsPersonality(i);
        logInfo(LogMessages.PHONE_TTS_PERSONALITY_FOUND, new Object[] {""
            + ttsPersonality.getVoice() + TEXTS[4]
            + ttsPersonality.getDescription() + TEXTS[5]});
      }

      String requestedPersonality = this.getPhoneSetting().getTtsEnginePersonality();
      TopazTTSPersonality ttsPersonality;
      // An empty request or an unknown voice both fall back to the profile's first personality,
      // each with its own warning, so setup continues instead of failing.
      if (requestedPersonality.length() == 0) {
        ttsPersonality = this.getTopazProfile().getTtsPersonality(0);
        logWarn(LogMessages.PHONE_TTS_NO_PERSONALITY_REQUESTED, new Object[] {});
      } else {
        ttsPersonality = this.getTopazProfile().getTtsPersonalityByVoice(requestedPersonality);
        if (ttsPersonality == null) {
          ttsPersonality = this.getTopazProfile().getTtsPersonality(0);
          logWarn(LogMessages.PHONE_TTS_PERSONALITY_NOT_FOUND, new Object[] {});
        }
      }

      logInfo(LogMessages.PHONE_TTS_PERSONALITY_SELECTED, new Object[] {ttsPersonality.getVoice()});

      int resourceIndex = (this.getTopazProfile().getResourceIndexOffset(ttsPersonality.getTechType())
          + lineNumber) - 1;
      this.ttsCtl.assign(resourceIndex);
      this.ttsCtl.listenTo(1, lineNumber - 1);
      this.ttsCtl.setPersonality(ttsPersonality.getName());
      // The control starts with async off and the completion event on; speak turns async on per
      // utterance, and the event handler turns it back off.
      this.ttsCtl.disableAsync();
      this.ttsCtl.enableAsyncCompleteEvent();
    }
  }

  /**
   * Perform any native cleanup for this object.
   */
  public void release() {
    if (this.getTTSCtl() != null) {
      try {
        // A speaking or busy control is aborted before unassigning unless it reports state 3; any
        // COM error is ignored so the reference is still cleared.
        if (this.getTTSCtl().getState() != 3) {
          this.getTTSCtl().abort();
        }
        this.getTTSCtl().unassign();
      } catch (ComJniException e) {
        // the control is dropped below in any case
      }
      // After this, isTTSSupported returns false and validateTTS rejects further personality
      // changes.
      this.setTTSCtl(null);
    }
  }

  /**
   * Convert a String to speech.
   *
   * @param text
   *          - String to speak
   * @param async
   *          - false to wait until speaking has finished
   * @throws PhoneHalException
   */
  public void speak(String text, boolean async) throws PhoneHalException {
    try {
      // Waits, up to the five-minute limit, for any earlier utterance on this line to finish
      // before starting a new one.
      awaitAsyncComplete();
      // The flag is raised before speakString so a completion event that arrives quickly cannot be
      // lost and leave the flag set.
      setAsyncInProgress(true);
      this.ttsCtl.speakString(text);
    } catch (ComJniException e) {
      // On a COM failure the flag is cleared again so the next call does not wait out the full
      // timeout.
      setAsyncInProgress(false);
      throw new PhoneHalException(e.toString());
    }

    // If the user wants to wait, then wait here
    if (!async && isAsyncInProgress()) {
      // For a synchronous call this blocks until the listener clears the flag or the timeout
      // forces it clear.
      awaitAsyncComplete();
    }
  }

  /**
   * Set the TTS personality using its voice name
   *
   * @param personalityName
   * @throws PhoneHalException
   */
  public void setTtsPersonality(String personalityName) throws PhoneHalException {
    // Throws if the control was never created, was released or is unsupported, before the profile
    // is consulted.
    validateTTS();
    try {
      TopazTTSPersonality ttsPersonality = this.getTopazProfile().getTtsPersonalityByVoice(personalityName);
      if (ttsPersonality == null) {
        logWarn(LogMessages.PHONE_TTS_PERSONALITY_NOT_FOUND, new Object[] {});
        // An unknown voice leaves the control's current personality unchanged and only logs a
        // warning.
        return;
      }
      this.ttsCtl.setPersonality(ttsPersonality.getName());
    } catch (ComJniException e) {
      // PhoneHalException is unchecked, since validateTTS throws it without declaring it, so
      // callers are not forced to catch it.
      throw new PhoneHalException(TEXTS[0] + personalityName + TEXTS[1] + e.toString());
    }
  }

  private void setTtsRegistry() throws ComJniException {
    // Copy ttsEntries from properties to registry
    List<RegistryEntry> ttsEntries = this.getTtsEntries();
    PhoneEngineSetting cpe = this.getPhoneSetting();

    // Each entry is dispatched on the first type test that matches, so a plain int entry never
    // reaches the parameterised int branch; an entry matching no type test is skipped silently.
    for (RegistryEntry ttsEntry : ttsEntries) {
      if (ttsEntry.isInt()) {
        // Plain types call the simple setter with just the key and the value resolved against the
        // phone setting.
        this.getTTSCtl().setInts(ttsEntry.getKey(), ttsEntry.getIntValue(cpe, null));
      } else if (ttsEntry.isBool()) {
        this.getTTSCtl().setBool(ttsEntry.getKey(), ttsEntry.getBoolValue(cpe, null));
      } else if (ttsEntry.isStr()) {
        this.getTTSCtl().setString(ttsEntry.getKey(), ttsEntry.getStrValue(cpe, null));
      } else if (ttsEntry.isBin()) {
        this.getTTSCtl().setBinaryString(ttsEntry.getKey(), ttsEntry.getStrValue(cpe, null));
      } else if (ttsEntry.isInt1() || ttsEntry.isIntN()) {
        Integer intValue = ttsEntry.getIntValueN(cpe, null);
        Integer[] paramsValues = ttsEntry.getParameters();

        // Parameterised entries take one to five integer parameters, each wrapped in an int
        // Variant and passed after the value; for example parameters {3, 7} call setIntEx(key,
        // value, v1, v2) with v1 holding 3 and v2 holding 7.
        if (paramsValues.length == 1) {
          Variant vparm1 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          this.getTTSCtl().setIntEx(ttsEntry.getKey(), intValue.intValue(), vparm1);
        } else if (paramsValues.length == 2) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          this.getTTSCtl().setIntEx(ttsEntry.getKey(), intValue.intValue(), vparm1, vparm2);
        } else if (paramsValues.length == 3) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          Variant vparm3 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          vparm3.setInt(paramsValues[2].intValue());
          this.getTTSCtl().setIntEx(ttsEntry.getKey(), intValue.intValue(), vparm1, vparm2, vparm3);
        } else if (paramsValues.length == 4) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          Variant vparm3 = new Variant();
          Variant vparm4 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          vparm3.setInt(paramsValues[2].intValue());
          vparm4.setInt(paramsValues[3].intValue());
          this.getTTSCtl().setIntEx(ttsEntry.getKey(), intValue.intValue(), vparm1, vparm2, vparm3, vparm4);
        } else if (paramsValues.length == 5) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          Variant vparm3 = new Variant();
          Variant vparm4 = new Variant();
          Variant vparm5 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          vparm3.setInt(paramsValues[2].intValue());
          vparm4.setInt(paramsValues[3].intValue());
          vparm5.setInt(paramsValues[4].intValue());
          this.getTTSCtl().setIntEx(ttsEntry.getKey(), intValue.intValue(), vparm1, vparm2, vparm3, vparm4,
              vparm5);
        } else {
          // Zero parameters or more than five land here: the entry is logged and skipped, and the
          // loop goes on with the next one.
          this.logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, paramsValues.length);
        }
      } else if (ttsEntry.isBool1() || ttsEntry.isBoolN()) {
        // The bool branch follows the same one-to-five parameter layout as the int branch, using
        // the boxed Boolean value.
        Boolean boolValue = ttsEntry.getBoolValueN(cpe, null);
        Integer[] paramsValues = ttsEntry.getParameters();

        if (paramsValues.length == 1) {
          Variant vparm1 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          this.getTTSCtl().setBoolEx(ttsEntry.getKey(), boolValue.booleanValue(), vparm1);
        } else if (paramsValues.length == 2) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          this.getTTSCtl().setBoolEx(ttsEntry.getKey(), boolValue.booleanValue(), vparm1, vparm2);
        } else if (paramsValues.length == 3) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          Variant vparm3 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          vparm3.setInt(paramsValues[2].intValue());
          this.getTTSCtl().setBoolEx(ttsEntry.getKey(), boolValue.booleanValue(), vparm1, vparm2, vparm3);
        } else if (paramsValues.length == 4) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          Variant vparm3 = new Variant();
          Variant vparm4 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          vparm3.setInt(paramsValues[2].intValue());
          vparm4.setInt(paramsValues[3].intValue());
          this.getTTSCtl().setBoolEx(ttsEntry.getKey(), boolValue.booleanValue(), vparm1, vparm2, vparm3, vparm4);
        } else if (paramsValues.length == 5) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          Variant vparm3 = new Variant();
          Variant vparm4 = new Variant();
          Variant vparm5 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          vparm3.setInt(paramsValues[2].intValue());
          vparm4.setInt(paramsValues[3].intValue());
          vparm5.setInt(paramsValues[4].intValue());
          this.getTTSCtl().setBoolEx(ttsEntry.getKey(), boolValue.booleanValue(), vparm1, vparm2, vparm3, vparm4,
              vparm5);
        } else {
          // As in the int branch, a parameter count outside one to five is logged and the entry is
          // not applied.
          this.logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, paramsValues.length);
        }
      } else if (ttsEntry.isStr1() || ttsEntry.isStrN()) {
        // The string branch repeats the same layout with setStringEx and the resolved string
        // value.
        String strValue = ttsEntry.getStrValueN(cpe, null);
        Integer[] paramsValues = ttsEntry.getParameters();

        if (paramsValues.length == 1) {
          Variant vparm1 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          this.getTTSCtl().setStringEx(ttsEntry.getKey(), strValue, vparm1);
        } else if (paramsValues.length == 2) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          this.getTTSCtl().setStringEx(ttsEntry.getKey(), strValue, vparm1, vparm2);
        } else if (paramsValues.length == 3) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          Variant vparm3 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          vparm3.setInt(paramsValues[2].intValue());
          this.getTTSCtl().setStringEx(ttsEntry.getKey(), strValue, vparm1, vparm2, vparm3);
        } else if (paramsValues.length == 4) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          Variant vparm3 = new Variant();
          Variant vparm4 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          vparm3.setInt(paramsValues[2].intValue());
          vparm4.setInt(paramsValues[3].intValue());
          this.getTTSCtl().setStringEx(ttsEntry.getKey(), strValue, vparm1, vparm2, vparm3, vparm4);
        } else if (paramsValues.length == 5) {
          Variant vparm1 = new Variant();
          Variant vparm2 = new Variant();
          Variant vparm3 = new Variant();
          Variant vparm4 = new Variant();
          Variant vparm5 = new Variant();
          vparm1.setInt(paramsValues[0].intValue());
          vparm2.setInt(paramsValues[1].intValue());
          vparm3.setInt(paramsValues[2].intValue());
          vparm4.setInt(paramsValues[3].intValue());
          vparm5.setInt(paramsValues[4].intValue());
          this.getTTSCtl().setStringEx(ttsEntry.getKey(), strValue, vparm1, vparm2, vparm3, vparm4, vparm5);
        } else {
          // An unsupported parameter count skips only this entry; earlier entries stay written to
          // the control.
          this.logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, paramsValues.length);
        }
      }
    }
  }

  /**
   * TTS event handler, clears the async-in-progress state when speech has finished.
   */
  class TtsEvents extends _IADXTTSEventsAdapter {
    /**
     * Keeps a reference to the owning object so the callback can reach its private logging and the
     * shared async flag.
     */
    final TTSObject owner;

    TtsEvents(TTSObject owner) {
      this.owner = owner;
    }

    @Override
    public void asyncComplete() {
      // The debug line carries the owner's line number through showDebug.
      owner.showDebug(EVENT_TEXT);
      // Clearing goes through the owner, so the parent flag and the control's async mode are reset
      // together; a COM failure there throws out of the callback.
      owner.setAsyncInProgress(false);
    }
  }

  /**
   * Enable/Disable async mode on the parent line and the TTS control.
   *
   * @param enable
   *          true to enable, false to disable
   * @throws PhoneHalException
   */
  public void setAsyncInProgress(boolean enable) throws PhoneHalException {
    // The parent flag is set before the control call, so it changes even when enableAsync or
    // disableAsync then fails.
    this.getParent().setAsyncInProgress(enable);
    try {
      if (enable) {
        this.ttsCtl.enableAsync();
      } else {
        this.ttsCtl.disableAsync();
      }
    } catch (ComJniException e) {
      // The COM error itself is not carried into the thrown message.
      throw new PhoneApiException(TEXTS[2]);
    }
  }

  /**
   * returns if phone is in asynch wait mode
   *
   * @return
   */
  public boolean isAsyncInProgress() {
    // Reads the flag from the parent rather than the control, so anything else on the same
    // LineWrapper that sets it also makes speak wait.
    return this.getParent().isAsyncInProgress();
  }

  /**
   * Wait for the phone to finish doing async tasks, then clear the async state.
   *
   * @throws PhoneHalException
   */
  private void awaitAsyncComplete() {
    long timeOutMillis = 300000L; // 5 minutes...
    long pollIntervalMillis = 100L;

    // Polls every 100 ms for at most 300000 ms, which is 3000 polls; an early wake from an
    // interrupt still counts as a full interval.
    while (isAsyncInProgress() && timeOutMillis > 0) {
      sleep((int) pollIntervalMillis);
      timeOutMillis -= pollIntervalMillis;
    }

    try {
      // If the flag is still set after the timeout, it is forced clear so the caller can proceed
      // rather than waiting forever.
      if (isAsyncInProgress()) {
        setAsyncInProgress(false);
      }
    } catch (Exception e) {
      // Any failure while clearing, including a PhoneApiException from setAsyncInProgress, is
      // rethrown as a PhoneHalException.
      throw new PhoneHalException(TEXTS[3]);
    }
  }

  private void validateTTS() {
    // The null check comes first, so a released control reports this error rather than the
    // unsupported one.
    if (this.getTTSCtl() == null) {
      throw new PhoneHalException(TEXTS[7]);
    }

    if (!this.isTTSSupported()) {
      throw new PhoneHalException(TEXTS[6]);
    }
  }

  @SuppressExceptionLogging
  private void sleep(int milliseconds) {
    try {
      // An interrupt only cuts this sleep short and is swallowed, so the waiting loop carries on.
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
      // the caller keeps polling
    }
  }

  private void showDebug(String msg) {
    // Tags every debug message with the line number so output from several lines can be told
    // apart.
    logDebug(LogMessages.PHONE_HAL, new Object[] {getLineNumber(), msg});
  }

  private PhoneEngineSetting getPhoneSetting() {
    // Both the setting and the profile are checked by the inherited ensureValidParameter before
    // use, so calling initializeTTSCtl before they are set fails there.
    ensureValidParameter(phoneSetting);
    return phoneSetting;
  }

  private void setPhoneSetting(PhoneEngineSetting phoneSetting) {
    this.phoneSetting = phoneSetting;
  }

  private TopazProfile getTopazProfile() {
    ensureValidParameter(topazProfile);
    return topazProfile;
  }

  private void setTopazProfile(TopazProfile topazProfile) {
    this.topazProfile = topazProfile;
  }

  private ADXTTS getTTSCtl() {
    return this.ttsCtl;
  }

  private void setTTSCtl(ADXTTS ttsCtl) {
    this.ttsCtl = ttsCtl;
  }

  public boolean isTTSSupported() {
    // Both conditions must hold: a live control reference and the supported flag.
    if (this.getTTSCtl() == null || !this.ttsSupported) {
      return false;
    }
    return true;
  }

  private void setTTSSupported(boolean ttsSupported) {
    this.ttsSupported = ttsSupported;
    // Marking TTS unsupported also drops the control, so the supported flag and a non-null control
    // stay consistent on this path.
    if (!ttsSupported) {
      this.setTTSCtl(null);
    }
  }

  private int getLineNumber() {
    return this.lineNumber;
  }

  private void setLineNumber(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  private LineWrapper getParent() {
    return parent;
  }

  private void setParent(LineWrapper parent) {
    this.parent = parent;
  }

  private List<RegistryEntry> getTtsEntries() {
    return ttsEntries;
  }

  /**
   * Must be called before initialize; entries set later are stored but never written to the
   * control.
   */
  public void setTtsEntries(List<RegistryEntry> ttsEntries) {
    this.ttsEntries = ttsEntries;
  }

  // Unmasks a text kept in TEXTS
  private static String decodeText(String encoded) {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x50;
    }
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 52;
          break;
        case 1:
          mask = 87;
          break;
        case 2:
          mask = 26;
          break;
        case 3:
          mask = 37;
          break;
        default:
          mask = 80;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  // Unmasks the event handler's text
  private static String decodeEventText(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 6;
          break;
        case 1:
          mask = 57;
          break;
        case 2:
          mask = 63;
          break;
        case 3:
          mask = 27;
          break;
        default:
          mask = 45;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
