/*
 * Drives a GSM modem over a serial port to send and poll SMS messages. connect copies the line
 * settings from the resource's port-driver setting into the port driver, opens the port and runs
 * the AT initialization sequence, then records a connected flag on the shared resource, which
 * isConnected and disconnect also read and write. sendMessage and pollMessage pick the text or PDU
 * AT helpers from the value-2 bit of the configured mode, and pollMessage deletes from the modem
 * each message it reads. setNotification must be called before sendMessage, which takes the
 * destination from that notification.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.gsm.atcommand.GsmATAsciiReader;
import com.mitebex.apex.component.device.engine.gsm.atcommand.GsmATAsciiWritter;
import com.mitebex.apex.component.device.engine.gsm.atcommand.GsmATGenCommands;
import com.mitebex.apex.component.device.engine.gsm.atcommand.GsmATPduReader;
import com.mitebex.apex.component.device.engine.gsm.atcommand.GsmATPduWritter;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.transports.AbstractSerialPortTransport;
import com.mitebex.apex.model.engines.providers.GsmServiceProvider;
import com.mitebex.apex.model.engines.settings.GsmModemSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/*----------------------------------------------------------------------------*
 * Module Name:  GsmTransport.java
 *
 * Description:  Class for handling the GSM protocol
 *----------------------------------------------------------------------------*
 */

public final class GsmTransport extends AbstractSerialPortTransport {

  // Constants
  /**
   * Owner name set on the serial port
   */
  private static final String PORT_OWNER_NAME      = decode(toChars(""));
  /**
   * Setting keys and a manufacturer marker, each unmasked once at class load by toChars and then
   * decode.
   */
  private static final String SETTING_CONNECTED    = decode(toChars(""));
  private static final String SETTING_PORT_DRIVER  = decode(toChars(""));
  private static final String MANUFACTURER_MARKER  = decode(toChars(""));
  private static final String SETTING_MODEM_INFO   = decode(toChars(""));
  /**
   * Timeouts passed to the AT helpers: the short one for PIN login and the mode check, the long
   * one for reads, deletes and the first send timeout, the send one for the second send timeout.
   */
  private static final int DEFAULT_GSM_COMMAND_TIMEOUT = 2000;
  private static final int DEFAULT_GSM_LONG_TIMEOUT = 10000;
  private static final int DEFAULT_GSM_SEND_TIMEOUT = 60000;

  /*-------------------------------------------------------*
   * Open the serial port and initialize the GSM modem
   *-------------------------------------------------------*
   */
  public void connect() throws IOException
  {
    // Does nothing when the resource already records a connection, so repeated calls leave the
    // open port alone; isConnected throws TransportUnrecoverableException when no resource is
    // attached.
    if (!isConnected())
    {
      EngineSerialPortSetting spdSetting = (EngineSerialPortSetting) getResource().getSetting(SETTING_PORT_DRIVER);
      // Stored on the transport so that doGsmConnection reads the same GsmModemSetting through
      // getSerialPortSetting.
      setSerialPortSetting(spdSetting);

      GsmModemSetting modemSettings = (GsmModemSetting) spdSetting.getSetting();
      // Line parameters come from the modem setting and must be set before initPort opens the
      // port.
      getPortDriver().setFlowControl(modemSettings.getFlowControl());
      getPortDriver().setBaudrate(modemSettings.getBaudrate());
      getPortDriver().setDatabits(modemSettings.getDatabits());
      getPortDriver().setStopbits(modemSettings.getStopbits());
      getPortDriver().setParity(modemSettings.getParity());

      // Set basic settings
      getPortDriver().setCommID(getCommID());
      getPortDriver().setPortOwnerName(PORT_OWNER_NAME);

      try
      {
        // initPort must succeed before any AT command is sent, and the connected flag is written
        // only after both it and the modem initialization complete, so a failure leaves the flag
        // false.
        getPortDriver().initPort();
        doGsmConnection();
        getResource().addSetting(SETTING_CONNECTED, Boolean.TRUE);
      }
      catch (PortInUseException pe)
      {
        // Port-in-use and unsupported-operation errors, whether raised by opening the port or by
        // the AT sequence, are wrapped as recoverable; an IOException passes through unwrapped.
        throw new TransportRecoverableException(pe);
      }
      catch (UnsupportedCommOperationException ce)
      {
        throw new TransportRecoverableException(ce);
      }
      // Logged only after a successful connection.
      logDebug(LogMessages.CONNECTION_ESTABILISHED, new Object[] { getDeviceEngine().getProtocol().toString() });
    }
  }

  /*-------------------------------------------------------*
   * Close connection and mark the resource as
   * disconnected.
   *-------------------------------------------------------*
   */
  synchronized public void disconnect()
  {
    logDebug(LogMessages.CONNECTION_CLOSED, new Object[] { getDeviceEngine().getProtocol().toString() });
    // Clears the flag before closing the port and skips either step when the resource or the
    // driver is missing.
    if (getResource() != null)
    {
      getResource().addSetting(SETTING_CONNECTED, Boolean.FALSE);
    }

    if (getPortDriver() != null)
    {
      getPortDriver().close();
    }
  }

  /*-------------------------------------------------------*
   * Send actual message based on the outbound data
   * and parameters.
   *-------------------------------------------------------*
   */
  public void sendMessage(String outboundData) throws IOException, UnsupportedCommOperationException
  {
    logDebug(LogMessages.GSM_SENDING_MESSAGE);

    GsmServiceProvider serviceProvider = (GsmServiceProvider) getServiceProvider();
    GsmSerialPortDriver portDriver = (GsmSerialPortDriver) getPortDriver();

    // Send called number
    LiveNotification notification = getNotification();
    // getNotification returns the field set by setNotification, so if that was never called this
    // line throws NullPointerException; Converter then turns the device PIN into the number to
    // call, using the service provider.
    String devicePIN = notification.getDevicePIN().toString();
    String calledNumber = Converter.getInstance().convertPIN(devicePIN, serviceProvider);

    GsmOutboundMessage message = new GsmOutboundMessage(calledNumber, outboundData);
    // The encoding is detected from the text itself and travels with the message to the writer.
    message.setMessageEncoding(StringUtility.getEncoding(outboundData));
    // Both writers take a list, so the single message is wrapped in one.
    List<GsmOutboundMessage> messageList = new ArrayList<GsmOutboundMessage>();
    messageList.add(message);

    // Mode bit 2 selects PDU mode, otherwise text mode is used
    if ((getMode() & 2) == 0)
    {
      // Text mode returns here, so the PDU writer below is not also used.
      GsmATAsciiWritter.getInstance().sendMessage(portDriver, messageList, DEFAULT_GSM_LONG_TIMEOUT, DEFAULT_GSM_SEND_TIMEOUT);
      return;
    }
    GsmATPduWritter.getInstance().sendMessage(portDriver, "", messageList, DEFAULT_GSM_LONG_TIMEOUT, DEFAULT_GSM_SEND_TIMEOUT);
  }

  /*-------------------------------------------------------*
   * Query message from GSM port. Every message read
   * is deleted from the modem afterwards.
   *-------------------------------------------------------*
   */
  public void pollMessage(List<GsmInboundMessage> messageList) throws IOException, UnsupportedCommOperationException
  {
    logDebug(LogMessages.GSM_POLLING_MESSAGE);
    GsmSerialPortDriver portDriver = (GsmSerialPortDriver) getPortDriver();
    // The caller's list is emptied first, so on return it holds only messages read in this poll.
    messageList.clear();

    if ((getMode() & 2) == 0)
    {
      // Read ASCII messages
      GsmATAsciiReader.getInstance().readMessage(portDriver, messageList, 0, DEFAULT_GSM_LONG_TIMEOUT);
    }
    else
    {
    // Read PDU messages
    GsmATPduReader.getInstance().readMessage(portDriver, messageList, 2, DEFAULT_GSM_LONG_TIMEOUT);
    // In PDU mode the reader runs twice, with argument 2 and then 1, and both calls receive the
    // same list.
    GsmATPduReader.getInstance().readMessage(portDriver, messageList, 1, DEFAULT_GSM_LONG_TIMEOUT);
    }

    // Delete messages
    for (GsmInboundMessage message : messageList)
    {
      // Deletion starts only after every read has finished, so if a read throws, nothing from this
      // poll is deleted.
      GsmATGenCommands.getInstance().deleteMessage(portDriver, message, DEFAULT_GSM_LONG_TIMEOUT);
    }
  }

  /*-------------------------------------------------------*
   * Checking whether the transport is connected to the device.
   * Throws when the resource is not available.
   *-------------------------------------------------------*
   */
  public boolean isConnected()
  {
    Resource resource = getResource();
    if (resource == null)
    {
      throw new TransportUnrecoverableException(logString(LogMessages.RESOURCE_TEMP_UNAVAILABLE));
    }

    // A missing flag is seeded with FALSE, so the cast below reads a stored Boolean rather than an
    // absent entry.
    if (!resource.containsKey(SETTING_CONNECTED))
    {
      resource.addSetting(SETTING_CONNECTED, Boolean.FALSE);
    }
    return ((Boolean) resource.getSetting(SETTING_CONNECTED)).booleanValue();
  }

  /*-------------------------------------------------------*
   * Checking whether the port driver already initialized.
   *-------------------------------------------------------*
   */
  public boolean isValidPortDriver()
  {
    // When the port driver is null, then it's considered unused.
    if (getPortDriver() != null)
    {
      return true;
    }
    return false;
  }

  /*-------------------------------------------------------*
   * Initiate GSM connection. This process will check
   * the modem information, so that vendor-specific
   * commands are sent. Also, the modem will be set to
   * Text or PDU mode; if the modem supports neither of
   * the configured modes the connection fails.
   *-------------------------------------------------------*
   */
  private void doGsmConnection() throws IOException, UnsupportedCommOperationException
  {
    GsmModemSetting modemSetting = (GsmModemSetting) getSerialPortSetting().getSetting();
    // Response and carrier-detect timeouts are configured in seconds and multiplied by 1000 for
    // the AT helpers; in the mode bit set, value 2 selects PDU.
    int timeout   = modemSetting.getResponseTimeout() * 1000;
    int netTimeout = modemSetting.getCarrierDetectTimeout() * 1000;
    int mode = modemSetting.getMode();

    GsmSerialPortDriver portDriver = (GsmSerialPortDriver) getPortDriver();

    // Start initialization string
    GsmATGenCommands.getInstance().sendInitialStrings(portDriver, getInitialStrings(), timeout);

    // PIN Login
    GsmATGenCommands.getInstance().sendLoginCommand(portDriver, modemSetting.getSimPIN(), DEFAULT_GSM_COMMAND_TIMEOUT, netTimeout);

    // Set SMS send/read mode
    if ((mode & GsmATGenCommands.getInstance().sendCheckMsgModeCommand(portDriver, DEFAULT_GSM_COMMAND_TIMEOUT)) == 0)
    {
      // The modem's reported mode bits are ANDed with the configured ones: configured 3 and
      // reported 2 give 2 and continue, while configured 1 and reported 2 give 0 and fail here,
      // before any mode is set.
      throw new TransportRecoverableException(logString(LogMessages.GSM_UNSUPPORT_MODE_ERROR));
    }
    // Order matters: init strings, PIN login and the mode check all run before the mode is set and
    // before the device is queried.
    GsmATGenCommands.getInstance().setOperationMode(portDriver, mode, timeout);


    // Send vendor-specific settings depending on the manufacturer
    GsmDeviceInfo devInfo = new GsmDeviceInfo();
    devInfo.refreshDeviceInfo(portDriver, timeout);
    // Case-insensitive substring match, because the manufacturer is uppercased before the marker
    // is searched for; any other manufacturer gets the generic settings command.
    if (devInfo.getManufacturer().toUpperCase().indexOf(MANUFACTURER_MARKER) >= 0)
    {
      GsmATGenCommands.getInstance().sendEricssonSettingCommand(portDriver, devInfo, mode, timeout);
    }
    else
    {
      GsmATGenCommands.getInstance().sendNonEricssonSettingCommand(portDriver, devInfo, mode, timeout);
    }

    // Stored only once every step above has succeeded.
    getResource().addSetting(SETTING_MODEM_INFO, devInfo);
  }

  private int getMode()
  {
    // Reads the mode afresh from the resource on each call and, as a side effect, refreshes the
    // transport's stored serial-port setting.
    EngineSerialPortSetting spdSetting = (EngineSerialPortSetting) getResource().getSetting(SETTING_PORT_DRIVER);
    setSerialPortSetting(spdSetting);
    GsmModemSetting modemSettings = (GsmModemSetting) spdSetting.getSetting();
    return modemSettings.getMode();
  }

  private LiveNotification getNotification()
  {
    return notification;
  }

  /**
   * The transport holds one notification, so each call replaces the previous one.
   */
  public void setNotification(LiveNotification notification)
  {
    this.notification = notification;
  }

  /*-------------------------------------------------------*
   * String decoding, first step: single character
   * values get an extra mask
   *-------------------------------------------------------*
   */
  private static char[] toChars(String value)
  {
    char[] chars = value.toCharArray();
    // Only a one-character array gets this extra XOR with 0x1a; longer arrays pass to decode
    // untouched.
    if (chars.length == 1)
    {
      chars[0] ^= 0x1a;
    }
    return chars;
  }

  /*-------------------------------------------------------*
   * String decoding, second step: rotating XOR mask
   *-------------------------------------------------------*
   */
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask cycles through five values by position: index 7 gives 7 % 5 = 2 and mask 117,
      // while index 5 gives 0 and mask 116.
      switch (i % 5)
      {
        case 0:
          mask = 116;
          break;
        case 1:
          mask = 53;
          break;
        case 2:
          mask = 117;
          break;
        case 3:
          mask = 76;
          break;
        default:
          mask = 26;
          break;
      }
      // Changes the array in place; toCharArray in toChars made a fresh copy, so the source
      // literal is unaffected.
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interned, so equal decoded keys share one String instance.
    return new String(chars).intern();
  }


  private LiveNotification notification;
}
