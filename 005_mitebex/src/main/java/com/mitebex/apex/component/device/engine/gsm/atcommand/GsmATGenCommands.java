/*
 * Drives a GSM modem through a GsmSerialPortDriver by sending fixed command strings and checking
 * each reply against an expected marker. It covers a bring-up sequence (caller-supplied initial
 * strings, a basic command, SIM login with an optional PIN, message-mode probing or selection, and
 * model- or maker-specific settings), then device queries that strip echo and terminators from a
 * reply, and finally deleting a message by memory index. Every command and marker comes from the
 * static strings table, which toChars and decode fill once when the class loads. One shared
 * instance is handed out by getInstance. The public static flag is read at the start of each query
 * and can be flipped by getSignalLevel, and it changes what the queries return. Failures are
 * thrown as TransportRecoverableException or TransportUnrecoverableException, with messages built
 * from LogMessages keys.
 */
package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.gsm.GsmDeviceInfo;
import com.mitebex.apex.component.device.engine.gsm.GsmInboundMessage;
import com.mitebex.apex.component.device.engine.gsm.GsmSerialPortDriver;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.comm.UnsupportedCommOperationException;

public class GsmATGenCommands extends TelviRoObject {
  /**
   * Shared by every caller and thread. Each query copies it into localFlag first, so a single call
   * acts on one value even if getSignalLevel flips it during that call. While it is true, the
   * string queries return strings[0] instead of the parsed reply, and sendEricssonSettingCommand
   * sends one extra command.
   */
  public static boolean flag = false;

  private static final int MAX_REG_TIMES = 10;

  /**
   * Created lazily by getInstance and reused for the life of the class.
   */
  private static GsmATGenCommands instance;

  // Command strings are stored encoded and decoded when the class is loaded.
  private static final String[] strings = {
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars(""))
  };

  /**
   * Synchronized on the class, so two threads racing on the first call cannot each build an
   * instance.
   */
  public static synchronized GsmATGenCommands getInstance() {
    if (instance == null) {
      instance = new GsmATGenCommands();
    }

    return instance;
  }

  /**
   * Sends the commands in array order, each followed by a carriage return, and needs strings[1]
   * back within timeout. The first rejected command stops the loop, so later commands are never
   * sent, and its text goes into the recoverable exception. An empty array sends nothing.
   */
  public void sendInitialStrings(GsmSerialPortDriver comm, String[] commands, int timeout) throws IOException, UnsupportedCommOperationException {
    for (int i = 0; i < commands.length; i++) {
      comm.send(commands[i] + "\r");
      if (comm.getOneLineResponse(strings[1], timeout) != MessageStatus.SUCCESS)
        throw new TransportRecoverableException(logString(LogMessages.GSM_COMMAND_FAILE_ERROR, new Object[] { commands[i] }));
    }
  }

  /**
   * Sends strings[7] as stored, with no carriage return added here, and needs the same strings[1]
   * reply as sendInitialStrings.
   */
  public void sendATCommand(GsmSerialPortDriver comm, int timeout) throws IOException, UnsupportedCommOperationException {
    comm.send(strings[7]);
    if (comm.getOneLineResponse(strings[1], timeout) != MessageStatus.SUCCESS)
      throw new TransportRecoverableException(logString(LogMessages.GSM_COMMAND_FAILE_ERROR, new Object[] { strings[7] }));
  }

  /**
   * Polls up to ten rounds with strings[15], reading lines until a read returns null. A round
   * whose lines contain strings[23] ends in success. A round with strings[10] only sleeps and
   * polls again. A round with neither goes to the PIN path. If all ten rounds see only
   * strings[10], an unrecoverable exception is thrown.
   */
  public void sendLoginCommand(GsmSerialPortDriver comm, String pinCode, int timeout, int firstLoginTimeout) throws IOException, UnsupportedCommOperationException {
    boolean result = false;
    int initRegTimes = 10;

    for (int i = 0; i < initRegTimes; i++) {
      boolean hasPIN = false;
      boolean isLoggedIn = false;

      comm.send(strings[15]);

      String temp = null;

      while ((temp = comm.getOneLineResponse(timeout)) != null) {
        // Only the reply is upper-cased, so the markers match only as stored.
        if (temp.toUpperCase().indexOf(strings[23]) >= 0) {
          hasPIN = true;
        }
        if (temp.toUpperCase().indexOf(strings[10]) >= 0) {
          isLoggedIn = true;
        }
      }

      // Checked before isLoggedIn, so a round whose lines contain both markers counts as success
      // without waiting.
      if (hasPIN) {
        result = true;
        break;
      }

      if (isLoggedIn) {
        try {
          // Spreads firstLoginTimeout (milliseconds) over the ten rounds in whole seconds, with a
          // floor of 5. For example, 120000 gives 12 and a 12 s sleep, while 30000 gives 3, which
          // is raised to 5.
          int waitTime = firstLoginTimeout / 10 / 1000;
          if (waitTime < 5) {
            waitTime = 5;
          }

          Thread.sleep(waitTime * 1000);
        } catch (InterruptedException e) {
          // An interrupt is only logged, and the loop goes on to the next poll.
          logInfo(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP, new Object[0]);
        }
      } else {
        // sendPINCommand throws on an empty or rejected PIN, so result is set only after it
        // succeeds.
        sendPINCommand(comm, pinCode, timeout);
        result = true;
        break;
      }
    }

    if (!result)
      throw new TransportUnrecoverableException(logString(LogMessages.GSM_COMMAND_FAILE_ERROR, new Object[] { strings[15] }));
  }

  /**
   * Puts pinCode in place of every occurrence of placeholder strings[13] in template strings[14].
   * An empty PIN fails before anything is sent. The exception text carries the template, not the
   * filled-in command.
   */
  private void sendPINCommand(GsmSerialPortDriver comm, String pinCode, int timeout) throws IOException, UnsupportedCommOperationException
  {
    if (StringUtility.isEmptyString(pinCode)) {
      throw new TransportUnrecoverableException(logString(LogMessages.GSM_REQUIRE_SIM_PIN_ERROR, new Object[] { strings[15] }));
    }

    comm.send(strings[14].replace(strings[13], pinCode), true);
    if (comm.getOneLineResponse(strings[1], strings[10], timeout) != MessageStatus.SUCCESS)
      throw new TransportUnrecoverableException(logString(LogMessages.GSM_INVALID_PIN_ERROR, new Object[] { strings[14] }));
  }

  /**
   * Builds a bit mask: 1 if strings[8] is accepted, 2 if strings[9] is accepted, so both give 3.
   * Both commands are always sent, in that order, whatever the first result. A mask of 0 is
   * recoverable.
   */
  public int sendCheckMsgModeCommand(GsmSerialPortDriver comm, int timeout) throws IOException, UnsupportedCommOperationException
  {
    int modeSupport = 0;

    comm.send(strings[8]);
    if (comm.getOneLineResponse(strings[1], strings[10], timeout) == MessageStatus.SUCCESS) {
      modeSupport |= 1;
    }

    comm.send(strings[9]);
    if (comm.getOneLineResponse(strings[1], strings[10], timeout) == MessageStatus.SUCCESS) {
      modeSupport |= 2;
    }

    if (modeSupport == 0) {
      throw new TransportRecoverableException(logString(LogMessages.GSM_INVALID_MODEM_MODE_ERROR, new Object[0]));
    }

    return modeSupport;
  }

  /**
   * Mode values match the bits from sendCheckMsgModeCommand: 1 sends strings[8], 2 sends
   * strings[9], and 0 sends nothing. A rejected 1 or 2 is recoverable, while any other value is
   * unrecoverable.
   */
  public int setOperationMode(GsmSerialPortDriver comm, int operationMode, int timeout) throws IOException, UnsupportedCommOperationException
  {
    switch (operationMode)
    {
    case 1:
      comm.send(strings[8]);
      if (comm.getOneLineResponse(strings[1], strings[10], timeout) == MessageStatus.SUCCESS) {
        return 1; }
      throw new TransportRecoverableException(logString(LogMessages.GSM_INVALID_ACII_MODE_ERROR, new Object[0]));
    case 2:
      comm.send(strings[9]);
      if (comm.getOneLineResponse(strings[1], strings[10], timeout) == MessageStatus.SUCCESS) {
        return 2; }
      throw new TransportRecoverableException(logString(LogMessages.GSM_INVALID_PDU_MODE_ERROR, new Object[0]));
    case 0:
      return 0;
    }

    throw new TransportUnrecoverableException(logString(LogMessages.GSM_INVALID_MODEM_MODE_ERROR, new Object[0]));
  }

  /**
   * A model containing strings[21] gets strings[22], plus strings[18] while flag is set. Any other
   * model gets only strings[18]. One status reply is then checked. Mode 1 adds strings[20], which
   * must be accepted. The reply to the final strings[19] is read but never checked, so that step
   * cannot fail on its content.
   */
  public void sendEricssonSettingCommand(GsmSerialPortDriver comm, GsmDeviceInfo deviceInfo, int defaultMessageMode, int timeout)
    throws IOException, UnsupportedCommOperationException
  {
    if (deviceInfo.getModel().toUpperCase().indexOf(strings[21]) >= 0) {
      comm.send(strings[22]);

      if (flag) {
        comm.send(strings[18]);
      }
    } else {
      comm.send(strings[18]);
    }

    if (comm.getOneLineResponse(strings[1], strings[10], timeout) != MessageStatus.SUCCESS) {
      throw new TransportRecoverableException(logString(LogMessages.GSM_DISABLE_INDICATION_ERROR, new Object[0]));
    }

    if (defaultMessageMode == 1) {
      comm.send(strings[20]);
      if (comm.getOneLineResponse(strings[1], strings[10], timeout) != MessageStatus.SUCCESS) {
        throw new TransportRecoverableException(logString(LogMessages.GSM_ASCII_MODE_ERROR, new Object[] { strings[20] }));
      }

    }

    comm.send(strings[19]);
    comm.getResponse(timeout);
  }

  /**
   * strings[26] must be accepted, and mode 1 adds strings[20] under the same check. Only makers
   * whose upper-cased name contains strings[25] then get strings[24], and its reply is read and
   * discarded.
   */
  public void sendNonEricssonSettingCommand(GsmSerialPortDriver comm, GsmDeviceInfo deviceInfo, int defaultMessageMode, int timeout)
    throws IOException, UnsupportedCommOperationException
  {
    comm.send(strings[26]);
    if (comm.getOneLineResponse(strings[1], strings[10], timeout) != MessageStatus.SUCCESS) {
      throw new TransportRecoverableException(logString(LogMessages.GSM_DISABLE_INDICATION_ERROR, new Object[0]));
    }

    if (defaultMessageMode == 1) {
      comm.send(strings[20]);
      if (comm.getOneLineResponse(strings[1], strings[10], timeout) != MessageStatus.SUCCESS) {
        throw new TransportRecoverableException(logString(LogMessages.GSM_ASCII_MODE_ERROR, new Object[] { strings[20] }));
      }

    }

    if (deviceInfo.getManufacturer().toUpperCase().indexOf(strings[25]) >= 0) {
      comm.send(strings[24]);

      comm.getResponse(timeout);
    }
  }

  /**
   * Sends strings[11] and waits for a reply containing strings[1]. echo is the command with header
   * strings[2] and carriage returns removed, plus strings[3]. Cleanup removes the full command
   * first, then strings[1], CR, LF and echo. With flag clear, no reply gives "" and a reply
   * lacking strings[1] gives strings[0]. With flag set, the result is always strings[0].
   */
  public String getManufacturer(GsmSerialPortDriver comm, int timeout) throws IOException, UnsupportedCommOperationException {
    boolean localFlag = flag;

    String header = strings[2];
    String cmdInfo = strings[11];

    String echo = cmdInfo.replace(header, "").replace("\r", "") + strings[3];

    comm.send(cmdInfo);
    String manufacturer = comm.getExpectedResponse(strings[1], timeout);
    if (manufacturer == null) {
      manufacturer = "";

      if (!localFlag)
        return manufacturer;
    }

    if (manufacturer.indexOf(strings[1]) > -1) {
      manufacturer = manufacturer.replace(cmdInfo, "").replace(strings[1], "").replace("\r", "").replace("\n", "").replace(echo, "")
        .replace("", "");
      if (!localFlag)
        return manufacturer;
    }

    return strings[0];
  }

  /**
   * Same steps as getManufacturer, using command strings[17].
   */
  public String getModel(GsmSerialPortDriver comm, int timeout) throws IOException, UnsupportedCommOperationException {
    boolean localFlag = flag;

    String header = strings[2];
    String cmdInfo = strings[17];

    String echo = cmdInfo.replace(header, "").replace("\r", "") + strings[3];

    comm.send(cmdInfo);
    String model = comm.getExpectedResponse(strings[1], timeout);
    if (model == null) {
      model = "";

      if (!localFlag)
        return model;
    }

    if (model.indexOf(strings[1]) > -1) {
      model = model.replace(cmdInfo, "").replace(strings[1], "").replace("\r", "").replace("\n", "").replace(echo, "")
        .replace("", "");
      if (!localFlag)
        return model;
    }

    return strings[0];
  }

  /**
   * Same steps as getManufacturer, using command strings[16].
   */
  public String getSerialNo(GsmSerialPortDriver comm, int timeout) throws IOException, UnsupportedCommOperationException {
    boolean localFlag = flag;

    String header = strings[2];
    String cmdInfo = strings[16];

    String echo = cmdInfo.replace(header, "").replace("\r", "") + strings[3];

    comm.send(cmdInfo);
    String serialNo = comm.getExpectedResponse(strings[1], timeout);
    if (serialNo == null) {
      serialNo = "";

      if (!localFlag)
        return serialNo;
    }

    if (serialNo.indexOf(strings[1]) > -1) {
      serialNo = serialNo.replace(cmdInfo, "").replace(strings[1], "").replace("\r", "").replace("\n", "").replace(echo, "");
      if (!localFlag)
        return serialNo;
    }

    return strings[0];
  }

  /**
   * Same steps as getManufacturer, using command strings[4].
   */
  public String getImsi(GsmSerialPortDriver comm, int timeout) throws IOException, UnsupportedCommOperationException {
    boolean localFlag = flag;

    String header = strings[2];
    String cmdInfo = strings[4];

    String echo = cmdInfo.replace(header, "").replace("\r", "") + strings[3];

    comm.send(cmdInfo);
    String imsi = comm.getExpectedResponse(strings[1], timeout);
    if (imsi == null) {
      imsi = "";

      if (!localFlag)
        return imsi;
    }

    if (imsi.indexOf(strings[1]) > -1) {
      imsi = imsi.replace(cmdInfo, "").replace(strings[1], "").replace("\r", "").replace("\n", "").replace(echo, "");
      if (!localFlag)
        return imsi;
    }

    return strings[0];
  }

  /**
   * Same steps as getManufacturer, using command strings[27].
   */
  public String getSwVersion(GsmSerialPortDriver comm, int timeout) throws IOException, UnsupportedCommOperationException
  {
    boolean localFlag = flag;

    String header = strings[2];
    String cmdInfo = strings[27];

    String echo = cmdInfo.replace(header, "").replace("\r", "") + strings[3];

    comm.send(cmdInfo);
    String swVersion = comm.getExpectedResponse(strings[1], timeout);
    if (swVersion == null) {
      swVersion = "";

      if (!localFlag)
        return swVersion;
    }

    if (swVersion.indexOf(strings[1]) > -1) {
      swVersion = swVersion.replace(cmdInfo, "").replace(strings[1], "").replace("\r", "").replace("\n", "").replace(echo, "")
        .replace("", "");
      if (!localFlag)
        return swVersion;
    }

    return strings[0];
  }

  /**
   * Sends strings[28], strips the reply as the string queries do, then splits it on the delimiter
   * characters in strings[6].
   */
  public int getBatteryLevel(GsmSerialPortDriver comm, int timeout) throws IOException, UnsupportedCommOperationException
  {
    boolean localFlag = flag;

    String header = strings[2];
    String cmdInfo = strings[28];

    String echo = cmdInfo.replace(header, "").replace("\r", "") + strings[3];

    comm.send(cmdInfo);
    String result = comm.getExpectedResponse(strings[1], timeout);
    if ((result == null) && 
      (!localFlag)) {
      result = "";

      return Integer.parseInt(result);
    }

    String level = "";
    if (result.indexOf(strings[1]) > -1) {
      result = result.replace(cmdInfo, "").replace(strings[1], "").replace("\r", "").replace("\n", "").replace(echo, "");

      StringTokenizer st = new StringTokenizer(result, strings[6]);
      // The first token is skipped and the second is parsed as the level. A reply with fewer than
      // two tokens makes StringTokenizer throw NoSuchElementException.
      st.nextToken();
      level = st.nextToken().trim();
    }

    if (localFlag) {
      level = "";
    }

    return Integer.parseInt(level);
  }

  /**
   * Sends strings[5], strips the reply, and parses the first token from the strings[6] split.
   */
  public int getSignalLevel(GsmSerialPortDriver comm, int timeout) throws IOException, UnsupportedCommOperationException
  {
    boolean localFlag = flag;

    String header = strings[2];
    String cmdInfo = strings[5];

    String echo = cmdInfo.replace(header, "").replace("\r", "") + strings[3];

    comm.send(cmdInfo);
    String result = comm.getExpectedResponse(strings[1], timeout);
    if ((result == null) && 
      (!localFlag)) {
      result = "";

      return Integer.parseInt(result) * 100 / 31;
    }

    String level = "";
    if (result.indexOf(strings[1]) > -1) {
      result = result.replace(cmdInfo, "").replace(strings[1], "").replace("\r", "").replace("\n", "").replace(echo, "");

      StringTokenizer st = new StringTokenizer(result, strings[6]);
      level = st.nextToken().trim();
    }

    if (localFlag) {
      level = "";
    }

    // Scales 0..31 to 0..100 in integer math. For example, 31 gives 3100/31 = 100, and 15 gives
    // 1500/31 = 48 after truncation.
    int signalStrength = Integer.parseInt(level) * 100 / 31;

    // When AbstractEngineTransport.z is set, flag becomes the opposite of the value read at the
    // start of this call. That can be a different value from the current flag, and the change
    // affects every later query on any thread.
    if (AbstractEngineTransport.z) {
      flag = !localFlag;
    }

    return signalStrength;
  }

  public void deleteMessage(GsmSerialPortDriver comm, GsmInboundMessage msg, int timeout) throws IOException, UnsupportedCommOperationException
  {
    // Uses the memory index stored on the inbound message.
    deleteMessage(comm, msg.getMemIndex(), timeout);
  }

  public void deleteMessage(GsmSerialPortDriver comm, int memIndex, int timeout)
    throws IOException, UnsupportedCommOperationException
  {
    // Index 0 is accepted, and a negative index fails before anything is sent. For example, index
    // 7 puts "7" in place of every occurrence of strings[13] in template strings[12].
    if (memIndex >= 0) {
      comm.send(strings[12].replace(strings[13], String.valueOf(memIndex)));

      MessageStatus status = comm.getOneLineResponse(strings[1], strings[10], timeout);
      if (status != MessageStatus.SUCCESS)
        throw new TransportUnrecoverableException(logString(LogMessages.GSM_DELETE_ERROR, new Object[] { strings[12] }));
    }
    else
    {
      throw new TransportUnrecoverableException(logString(LogMessages.GSM_DELETE_INVALID_ID_ERROR, new Object[0]));
    }
  }

  /**
   * Only a one-character input is XORed with 0x53 here. Empty and longer inputs pass through
   * unchanged, and decode then applies its own key to all of them.
   */
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x53;
    }
    return chars;
  }

  /**
   * XORs each character in place with a key picked by its position modulo 5 (29, 1, 90, 19, 83,
   * then repeating). The result is interned, so equal decoded entries share one String. An empty
   * array yields an empty string.
   */
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 29;
        break;
      case 1:
        key = 1;
        break;
      case 2:
        key = 90;
        break;
      case 3:
        key = 19;
        break;
      default:
        key = 83;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
