package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;

import java.io.IOException;

public class GsmSerialPortDriver extends SerialPortDriver
{
  private final static int RETRIES = 3;
  private final static int WAIT_TO_RETRY = 1000;  // Wait milliseconds to try again
  private final static int BUFFER_LENGTH = 256;

  /**********************************************************
   *                 P U B L I C   C O D E                  *
   **********************************************************/

  public String getResponse() throws IOException
  {
    StringBuffer messageBlock = new StringBuffer(BUFFER_LENGTH);

    boolean finishedReading = false;
    int retries = 0, readBuffer = -1;

    do
    {
      if (retries >= RETRIES)
      {
        // Flush one more character out of the incoming stream so it does not
        // get interpreted as the first character of the next message.
        if (dataAvailable())
        {
          skipBytes(1);
        }

        // Clean returns at beginning of message
        while (messageBlock.length() > 0
            && (messageBlock.charAt(0) == '\r' || messageBlock.charAt(0) == '\n'))
        {
          messageBlock.delete(0, 1);
        }
        
        finishedReading = true;
      }
      else
      {
        try
        {
          // read() returns -1 when nothing could be read
          readBuffer = getInputStream().read();

          if (readBuffer == -1)
          {
            // Set retries to quit the loop (anything read so far is "garbage")
            messageBlock.delete(0, messageBlock.length());
            retries = RETRIES;
            continue;
          }

          messageBlock.append((char) readBuffer);

          // Check for end of the message (by checking string for ending characters).
          
          // Remember that this code includes using the indexOf and lastIndexOf .. 
          // lastIndexOf finds the last matching occurrance of the short string
          // within the larger string
          // indexOf finds the first matching occurrance
          
          // The message is complete once the first marker is seen, or once a
          // "\r" follows one of the other two markers.
          if (messageBlock.toString().indexOf(EndMarkerA) > -1 ||
              (messageBlock.toString().indexOf(EndMarkerB) > -1 && messageBlock.toString().lastIndexOf("\r") > messageBlock.toString().indexOf(EndMarkerB)) ||
              (messageBlock.toString().indexOf(EndMarkerC) > -1 && messageBlock.toString().indexOf("\r", messageBlock.toString().indexOf(EndMarkerC)) > -1))
          {
            retries = RETRIES;
            finishedReading = true;
          }
          else
          {
            finishedReading = false;
          }
        }
        catch (IOException e0)
        {
          finishedReading = false;

          // Wait and try again, until RETRIES failed reads have been counted
          if (retries < RETRIES)
          {
            try
            {
              Thread.sleep(WAIT_TO_RETRY);
            }
            catch (InterruptedException e1)
            {
              logWarn(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP);
            }
            retries++;
          }
        }
      }
    } while (!finishedReading);

    return(messageBlock.toString());
  }

  /**********************************************************
   *                 P R I V A T E  I T E M S               *
   **********************************************************/

  // Decodes a constant string stored in encoded form
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1)
    {
      chars[0] ^= 0x40;
    }
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 106;
          break;
        case 1:
          mask = 125;
          break;
        case 2:
          mask = 25;
          break;
        case 3:
          mask = 92;
          break;
        default:
          mask = 64;
          break;
      }
      chars[i] ^= mask;
    }
    return new String(chars).intern();
  }

  /**********************************************************
   * C O N S T A N T S                                      *
   **********************************************************/

  private final static String EndMarkerC = decode("");
  private final static String EndMarkerB = decode("");
  private final static String EndMarkerA = decode("");
}
