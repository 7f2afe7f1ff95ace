package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.pstn.LineWrapper;
import com.mitebex.apex.component.device.engine.phone.pstn.RegistryEntry;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;

import jacozoom.ADXVoiceLib.ADXVoice;
import java.util.List;

/**
 * Groups the ADXVoice control with its engine and line settings, the LineWrapper parent and three
 * registry entry lists.
 */
public class VoiceObject extends TelviRoObject
{
  private static final int MAX_PLAY_STRING_LENGTH = 25;
  /**
   * With the 20 poll interval below, this wait covers at most 1000 / 20 = 50 polls.
   */
  private static final int IS_CONNECTED_MAX_WAIT_TIME = 1000;
  private static final int IS_CONNECTED_POLL_INTERVAL = 20;
  private static final int TRANSFER_WAIT_TIMES = 40;
  /**
   * Two separate code sets. The CON_ values run 1 to 4 and the CR_ values run 7 to 256 with gaps,
   * so the two sets never overlap.
   */
  private static final int CON_CAD = 1;
  private static final int CON_LPC = 2;
  private static final int CON_PVD = 3;
  private static final int CON_PAMD = 4;
  private static final int CR_BUSY = 7;
  private static final int CR_NOANS = 8;
  private static final int CR_NORB = 9;
  private static final int CR_CNCT = 10;
  private static final int CR_CEPT = 11;
  private static final int CR_STOPD = 12;
  private static final int CR_NODIALTONE = 17;
  private static final int CR_FAXTONE = 18;
  private static final int CR_ERROR = 256;

  private static final int R4DX_MEDIA_CAP_LCDLY = 227;
  private static final int R4DX_MEDIA_CAP_LO2RMIN = 244;
  private static final int R4DX_MEDIA_CAP_INTFLG = 245;
  private static final int R4DX_MEDIA_CPA_CONNECTION_TYPE = 200;
  private static final int R4DX_MEDIA_CPA_ANSWER_SIZE = 201;
  private static final int R4DX_MEDIA_CPA_TERM = 203;
  private static final int R4DX_MEDIA_DIAL = 284;
  private static final int R4DX_MEDIA_ENABLE_DIAL_ANALYSIS = 285;
  private static final int R4DX_MEDIA_CAP_NOANSWER = 275;

  private static final int R4GC_CPA_CALL_TIMEOUT = 503;
  private static final int R4GC_DROP_CALL_CAUSE = 3667;
  private static final int R4DX_MEDIA_CAP_MAXANSR = 257;
  private static final int R4DX_MEDIA_CAP_ANSRDGL = 258;

  /**
   * 0x0219 is 537 and 0x021A is 538, so the two IDs are adjacent.
   */
  private static final int R4GC_GET_EVENT_RESULT_GC_INT = 0x0219;
  private static final int R4GC_GET_EVENT_RESULT_GC_STR = 0x021A;

  private static final int TELVIRO_KEY = -1;
  /**
   * These are per instance and not final, unlike the constants above, and start at 16 and 17.
   */
  private int normalDropCause = 16;
  private int rejectDropCause = 17;

  // Assigned in the class's static initializer
  private static final String NORMAL_DROP_DESCRIPTION;
  private static final String REJECT_DROP_DESCRIPTION;

  private LineWrapper parent = null;
  private ADXVoice voiceCtl = null;
  private PhoneEngineSetting phoneSetting = null;
  private PhoneLineSetting lineSetting = null;
  private boolean operational = false;
  private String connectResultText = "";
  /**
   * These three lists have no initializer, so they stay null until assigned.
   */
  private List<RegistryEntry> mediaEntries;
  private List<RegistryEntry> gcTrunkEntries;
  private List<RegistryEntry> agTrunkEntries;
}
