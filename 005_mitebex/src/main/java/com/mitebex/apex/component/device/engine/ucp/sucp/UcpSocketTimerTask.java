/*
 * Builds one keep-alive message and sends it over a fresh timer transport each time it runs as a
 * Runnable. settings and deviceEngine must be set before run. The message is the engine's trimmed
 * keep-alive string formatted with a shared counter and a length, followed by two checksum
 * characters and an end marker. A failure is logged and closes the engine's whole connection
 * manager, and the transport is disconnected in every case.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.ucp.AbstractUcpMessage;
import com.mitebex.apex.model.engines.settings.UcpSocketEngineSetting;

public class UcpSocketTimerTask extends TelviRoObject implements Runnable
{
  private static final String MESSAGE_FORMAT = decode("");

  private UcpSocketEngineSetting settings;
  private UcpSocketDeviceEngine  deviceEngine;
  private UcpSocketTimerTransport transport;

  public void run()
  {
    // Each run builds its own transport, which replaces any transport set through setTransport.
    transport = new UcpSocketTimerTransport();
    transport.setDeviceEngine(deviceEngine);
    transport.setEngineSettings(settings);


    try
    {
      transport.connect();

      final String sContent = deviceEngine.getKeepAliveString().trim();
      // The counter is shared with UcpSocketTransport; for a non-negative count, 1234 gives 34. A
      // trimmed content of "ping" (4 characters) gives 15.
      String message = String.format(MESSAGE_FORMAT,
        UcpSocketTransport.messageCount.incrementAndGet() % 100, sContent.length() + 11, sContent);

      int nCheckSum = AbstractUcpMessage.calculateChecksum(message);

      StringBuffer strToSend = new StringBuffer();

      strToSend.setLength(0);
      strToSend.append(message);
      // The checksum goes out as two characters, high nibble first, and only its low 8 bits
      // matter: 167 (0xA7) selects HEXITS[10] and then HEXITS[7].
      strToSend.append(EngineAlphabets.HEXITS[(nCheckSum >> 4) & 0x0f]);
      strToSend.append(EngineAlphabets.HEXITS[nCheckSum & 0x0f]);
      strToSend.append(AbstractUcpMessage.ETX_STR);
      //Do not check return
      transport.sendMessage(strToSend.toString());
    } catch(Exception e)
    {
      this.logError(LogMessages.UCP_TIMER_CONNECTION_FAILED, e);
      // Closing the whole manager drops the shared connection and wakes waiters, so the next
      // connect builds a new one.
      this.getDeviceEngine().getConnectionManager().close();
    }
    finally
    {
      // This runs even when connect itself threw.
      transport.disconnect();
    }
  }

  public UcpSocketEngineSetting getSettings()
  {
    return settings;
  }

  public void setSettings(UcpSocketEngineSetting settings)
  {
    this.settings = settings;
  }

  public UcpSocketDeviceEngine getDeviceEngine()
  {
    return deviceEngine;
  }

  public void setDeviceEngine(UcpSocketDeviceEngine deviceEngine)
  {
    this.deviceEngine = deviceEngine;
  }

  public UcpSocketTimerTransport getTransport()
  {
    return transport;
  }

  public void setTransport(UcpSocketTimerTransport transport)
  {
    this.transport = transport;
  }

  // Restores an obfuscated string constant.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    // A one-character input gets an extra XOR before the loop below.
    if(chars.length == 1)
    {
      chars[0] ^= 0x1c;
    }
    for(int i = 0; i < chars.length; i++)
    {
      chars[i] = (char) (chars[i] ^ keyAt(i));
    }
    return new String(chars).intern();
  }

  /**
   * Returns one of five fixed values, repeating every five positions.
   */
  private static int keyAt(int index)
  {
    switch(index % 5)
    {
      case 0:
        return 90;
      case 1:
        return 48;
      case 2:
        return 11;
      case 3:
        return 119;
      default:
        return 28;
    }
  }
}
