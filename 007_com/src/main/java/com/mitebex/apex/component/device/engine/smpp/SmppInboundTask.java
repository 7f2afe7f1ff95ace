/*
 * Runs an endless polling loop that keeps an SMPP connection open, pulls inbound deliver and data
 * PDUs through the subclass's pollMessage, and turns their text into notification events. Each
 * received text is first checked as a delivery status report: the message id is looked up in the
 * engine's local storage, and a delivered, read or failure event is raised. Otherwise it is
 * treated as a reply to a notification, and a response event is raised. The loop counts
 * consecutive failures, removes the resource from the resource manager when they run out, and adds
 * it back after a good connection.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.SessionUtility;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.InboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class SmppInboundTask
    extends AbstractEngineTask
{
  /**
   * Number of failures allowed before the resource is pulled; reset to this value after every
   * valid connection check or successful poll.
   */
  private static final int DEFAULT_MAX_ERRORS = 10;

  // Encoded text, decoded when the class is loaded.
  private static final String[] TEXT = {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
  };

  /**
   * Tracks session start and timeout per resource; processMessages starts a session after each
   * connect and resets it after each disconnect.
   */
  private final SessionUtility sessionUtility = new SessionUtility();
  /**
   * Recognises notification replies and extracts their notification id and response text.
   */
  private final InboundMessageProcessor processor = new InboundMessageProcessor();

  @Override
  @SuppressExceptionLogging
  public void processMessages()
  {
    AbstractSmppInboundTransport smppTransport;
    List<DeliverSM> messages;
    List<DataSM> dataRequests;

    // Read the environment and the server settings.
    final Properties environment = this.getEnvironment();

    // A missing server setting ends the task with a recoverable error before any connection is
    // tried.
    final SmppServerSetting smppSettings = (SmppServerSetting)this.getResource().getSetting(TEXT[1]);
    if (smppSettings == null)
    {
      throw new TransportRecoverableException(this.logString(LogMessages.SMPP_MISSING_SETTINGS, new Object[0]));
    }

    // Get the connection to the SMPP server because it is needed in all the places.
    smppTransport = (AbstractSmppInboundTransport)this.getEngineTransport();
    // The transport is configured once, before the loop, and reused for every reconnect.
    smppTransport.setEngineSettings(this.getDeviceEngine().getEngineSettings());
    smppTransport.setEnvironment(environment);
    smppTransport.setResource(this.getResource());
    smppTransport.setServer(smppSettings);

    // Both lists are filled by pollMessage and cleared at the end of every pass, so nothing
    // carries over between polls.
    messages = new ArrayList<DeliverSM>();
    dataRequests = new ArrayList<DataSM>();

    // Remaining errors before the resource is removed.
    int count = DEFAULT_MAX_ERRORS;
    // wasDeleted records that this task removed the resource, so that it can add it back once the
    // error count recovers.
    boolean wasDeleted = false;
    boolean sessionInvalid = false;

    while (true)
    {
      if (this.isShutdown())
      {
        smppTransport.disconnect();
        this.getSessionUtility().resetSession(this.getResource());

        // If any problems, remove the resource because it is
        // probably not valid anymore.
        if (sessionInvalid)
        {
          // Remove from resource manager.
          this.getResourceManager().removeAllResourceTillNextAdd();
        }

        // Clear the resource removing it from the master list of resources.
        this.setResource(null);
        // Shutdown is only checked at the top of a pass, so a pass already under way finishes
        // first.
        break;
      }
      else
      {
        // If no errors this count will be reset.
        if (count < 0)
        {
          // Remove from resource manager.
          this.getResourceManager().removeAllResourceTillNextAdd();

          // While count stays negative, each pass removes the resource again. Example: the 10th
          // straight recoverable failure takes count to 0 and logs the non-recoverable error, the
          // 11th takes it to -1, and the next pass removes the resource.
          wasDeleted = true;
        }
        else if (wasDeleted)
        {
          // Runs on the first pass after count has been reset by a valid connection or a
          // successful poll.
          this.getResourceManager().addResource(this.getResource());
          wasDeleted = false;
        }
      }

      try
      {
        // If not connected or the session has timed out, connect.
        if ((!smppTransport.isConnected()) || (this.getSessionUtility().isSessionTimeout(this.getResource())))
        {
          // Reconnecting is the only place sessionInvalid is cleared, so after any failure the
          // next pass always reconnects.
          smppTransport.connect();
          this.getSessionUtility().startSession(this.getResource());
          sessionInvalid = false;
        }

        if (smppTransport.isConnectionValid())
        {
          count = DEFAULT_MAX_ERRORS;
        }
        else
        {
          // An invalid connection does not lower count; only exceptions do.
          sessionInvalid = true;
        }

        if (!sessionInvalid)
        {
          // If pollMessage throws, sessionInvalid is set and anything it already put in the lists
          // is dropped unprocessed by the clears at the end of the pass.
          this.pollMessage(messages, dataRequests);

          // Reset counter
          count = DEFAULT_MAX_ERRORS;
        }
      }
      catch (TransportRecoverableException e)
      {
        sessionInvalid = true;

        // If runaway connection then disable the device.
        if (--count == 0)
        {
          // This message is logged only on the pass where count reaches exactly 0; later failures
          // log at info level.
          logError(LogMessages.NONRECOVERABLE_FAILURE_ERROR, new Object[]{this.getDeviceEngine().getProtocol().toString(), e});
        }
        else
        {
          logInfo(LogMessages.RECOVERABLE_FAILED, new Object[]{this.getDeviceEngine().getProtocol().toString(), e});
        }
      }
      catch (Exception e)
      {
        sessionInvalid = true;

        logError(LogMessages.UNHANDLED_EXCEPTION, new Object[]{this.getDeviceEngine().getProtocol().toString(), e});

        // Unexpected exceptions also use up the error budget, but they never trigger the
        // non-recoverable log.
        count--;
      }
      finally
      {
        // If something is wrong then sleep 1 second so the device doesn't get hit too hard.
        if ((sessionInvalid) || (this.getSessionUtility().isSessionTimeout(this.getResource())))
        {
          // A session timeout also disconnects a healthy connection. Messages already polled are
          // still processed below, and the next pass reconnects.
          try
          {
            smppTransport.disconnect();
            this.getSessionUtility().resetSession(this.getResource());
          }
          catch (Exception e)
          {
            logError(LogMessages.CONNECTION_CLOSE_FAILED, new Object[]{TEXT[0], e});
          }
        }

        if (sessionInvalid)
        {
          try
          {
            // This one-second pause happens only after a failure, not after a plain timeout.
            Thread.sleep(1000);
          }
          catch (Exception e)
          {
            logError(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP, new Object[0]);
          }
        }
      }

      if (!sessionInvalid)
      {
        // Process any inbound messages.
        for (DeliverSM message : messages)
        {
          // Deliver PDUs with no short message are skipped silently.
          if ((message != null) && (!StringUtility.isEmptyString(message.getShortMessage())))
          {
            this.processReceivedMessage(smppSettings, message.getShortMessage());
          }
        } // FOR - process messages.

        for (DataSM dataRequest : dataRequests)
        {
          try
          {
            if ((dataRequest != null) && (dataRequest.getData() != null) && (dataRequest.getData().length() > 0))
            {
              // The payload bytes are decoded with the charset chosen from the PDU's data coding.
              // An unknown coding throws, and only that request is skipped.
              final String text = new String(dataRequest.getData().getBuffer(), this.getCharsetString(dataRequest.getDataCoding()));
              this.processReceivedMessage(smppSettings, text);
            }
          }
          catch (Exception e)
          {
            // Errors are caught per data request, so one bad payload does not stop the rest of the
            // list.
            logError(LogMessages.SMPP_CODEC_PROBLEM, new Object[]{e.getMessage()});
          }
        } // FOR - data request
      }

      // Reset Lists
      messages.clear();
      dataRequests.clear();
    }
  }

  /**
   * Must add any received deliver and data PDUs to the given lists. The caller processes and then
   * clears them after each call.
   */
  protected abstract void pollMessage(final List<DeliverSM> messages, List<DataSM> dataRequests);

  /**
   * Status reports take priority: only a text that processStatusReport does not handle is checked
   * as a notification reply. Exceptions are logged here so that the polling loop keeps running.
   */
  private void processReceivedMessage(final SmppServerSetting smppSettings, final String message)
  {
    if (StringUtility.isEmptyString(message))
    {
      this.logWarn(LogMessages.SMPP_EMPTY_INBOUND, new Object[0]);
      return;
    }

    try
    {
      boolean handled = this.processStatusReport(smppSettings, message);

      // The reply test and the id extraction both use the notification key with a space as the
      // separator.
      if ((!handled) && (this.getProcessor().isAPEReplyMessag(message, smppSettings.getNotificationKey(), ' ')))
      {
        final long notificationId = this.getProcessor().extractNotifiationId(message, smppSettings.getNotificationKey(), ' ');

        // Get the response message for the device response.
        String response = this.getProcessor().extractResponse(message,
                                                              smppSettings.getResponseKey(),
                                                              smppSettings.getResponseMessage());
        if (StringUtility.isEmptyString(response))
        {
          // An empty extracted response is replaced by a user string from the engine.
          response = this.getDeviceEngine().getUserStrings().getString(TEXT[10]);
        }

        final ProcessNotificationResponseMessage processResponseMessage = NotificationStatusEventFactory.getInstance().createResponseEvent(notificationId,
                                                                                                                                           this.getDeviceEngine().getNode(),
                                                                                                                                           "",
                                                                                                                                           response);
        this.getDeviceEngine().updateEvent(processResponseMessage);
      }
    }
    catch (Exception e)
    {
      logError(LogMessages.UNHANDLED_EXCEPTION, new Object[]{this.getDeviceEngine().getProtocol().toString(), e});
    }
  }

  /**
   * Returns true once a notification id is found for the report's message id, even if the status
   * matches no configured value and no event is sent. All three fields must parse to non-empty
   * strings, or the text is left for reply handling.
   */
  private boolean processStatusReport(final SmppServerSetting smppSettings, final String message)
  {
    boolean handled = false;
    if (!smppSettings.isSupportDeliverReceipt())
    {
      return handled;
    }

    final String messageId = this.getStringPortion(smppSettings.getStatusReportMsgId(), message);
    final String status = this.getStringPortion(smppSettings.getStatusReportStatus(), message);
    final String errorCode = this.getStringPortion(smppSettings.getStatusReportErrorCode(), message);

    if ((!StringUtility.isEmptyString(messageId)) && (!StringUtility.isEmptyString(status)) &&
        (!StringUtility.isEmptyString(errorCode)))
    {
      final SmppDeviceEngine deviceEngine = (SmppDeviceEngine)this.getDeviceEngine();
      try
      {
        Long notificationId = deviceEngine.getLocalStorage().get(messageId);
        // Fallback lookup for a decimal id under its hex form, for example "255" is looked up as
        // "ff".
        if ((notificationId == null) && (StringUtility.isDigits(messageId)))
        {
          // Search local storage using the hex form of the number.
          try
          {
            final long longNumber = Long.parseLong(messageId);
            final String hex = Long.toHexString(longNumber);

            notificationId = deviceEngine.getLocalStorage().get(hex);
          }
          catch (Exception e)
          {
            // Log and go on without a notification id.
            this.logError(LogMessages.SMPP_SEARCH_DATABASE_FAILED, new Object[]{e.getMessage()});
          }
        }

        if (notificationId != null)
        {
          final String readStatus = smppSettings.getStatusReportRead();
          final String deliveredStatus = smppSettings.getStatusReportDeliver();

          this.logWarn(LogMessages.SMPP_DELIVER_REPORT, new Object[]{messageId, notificationId, status, errorCode});

          ProcessNotificationResponseMessage processResponseMessage;

          // The checks run in order delivered, then read, then failure, so a status matching more
          // than one setting raises only the first event.
          if ((!StringUtility.isEmptyString(deliveredStatus)) && (status.equalsIgnoreCase(deliveredStatus)))
          {
            processResponseMessage = NotificationStatusEventFactory.getInstance().createDeviceDeliveredEvent(notificationId,
                                                                                                                this.getDeviceEngine().getNode());
            this.getDeviceEngine().updateEvent(processResponseMessage);
          }
          else if ((!StringUtility.isEmptyString(readStatus)) && (status.equalsIgnoreCase(readStatus)))
          {
            processResponseMessage = NotificationStatusEventFactory.getInstance().createNotificationEvent(notificationId,
                                                                                                          NotificationEventStatus.DEVICE_READ,
                                                                                                          this.getDeviceEngine().getNode());
            this.getDeviceEngine().updateEvent(processResponseMessage);
          }
          else if (this.isErrorStatus(smppSettings, status))
          {
            processResponseMessage = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(notificationId,
                                                                                                                         status,
                                                                                                                         this.getDeviceEngine().getNode());
            this.getDeviceEngine().updateEvent(processResponseMessage);
          }

          handled = true;
        }
      }
      catch (Exception e)
      {
        logError(LogMessages.LOCAL_CANNOT_GET_DATA, new Object[]{deviceEngine.getProtocol().toString(), messageId, e.getMessage()});
      }
    }

    return handled;
  }

  /**
   * Extracts one field from a report as directed by a setting array whose first element must be
   * empty. Any parse or range error is logged and gives null, which makes processStatusReport
   * ignore the text.
   */
  private String getStringPortion(final String[] setting, final String message)
  {
    try
    {
      if ((setting[0].equals("")) && (setting.length == 3))
      {
        // Is fixed positions
        final int startPos = Integer.parseInt(setting[1]);
        final int length = Integer.parseInt(setting[2]);

        // Fixed position example: setting {"", "4", "3"} on "abcdefgh" gives "efg" because 8 > 7.
        // A field ending exactly at the end of the text is not taken here, and the code goes on to
        // the tag search.
        if (message.length() > (startPos + length))
        {
          return (message.substring(startPos, startPos + length));
        }
      }

      // Format is [tag][until][?length]
      // Try to find the token and copy the string relative to where that token was found.
      // If before token is empty it is a variable match. Find returns -1 if no match.
      if ((setting[0].equals("")) && (setting.length >= 2))
      {
        // The tag is matched ignoring case, but the text after it keeps its original case.
        final int pos = message.toLowerCase().indexOf(setting[1].toLowerCase());

        if (pos >= 0)
        {
          // Tag example: setting {"", "stat:"} on "id:5 stat:DELIVRD err:000" leaves "DELIVRD
          // err:000", and the space check then returns "DELIVRD".
          String finalString = message.substring(pos + setting[1].length());

          if (setting.length == 3)
          {
            // return a certain number of characters.
            return (finalString.substring(0, Integer.parseInt(setting[2])).trim());
          }
          else
          {
            // If there is data after it is there is a space we might have more data.
            // ensure parsed data doesnt end in a space.
            final int space = finalString.indexOf(' ');

            if (space > 0)
            {
              return (finalString.substring(0, space).trim());
            }
            else
            {
              return (finalString.trim());
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      logError(LogMessages.SMPP_DELIVER_REPORT_PARES_ERROR, new Object[]{e.getMessage()});
    }
    return (null);
  }

  /**
   * Compares the trimmed status, ignoring case, against each non-empty token produced by splitting
   * the configured failure setting.
   */
  private boolean isErrorStatus(final SmppServerSetting smppSettings, final String status)
  {
    final String[] statusFailed = smppSettings.getStatusReportFailed().split("");

    for (String failed : statusFailed)
    {
      if ((!StringUtility.isEmptyString(failed)) && (failed.trim().equalsIgnoreCase(status.trim())))
      {
        return (true);
      }
    }

    return (false);
  }

  /**
   * Maps an SMPP data coding value to a charset name from TEXT. Unlisted codings below 16 fall
   * back to the same name as coding 0.
   */
  private String getCharsetString(byte dataCoding) throws UnsupportedEncodingException
  {
    String charset = TEXT[7];

    boolean handled = true;

    switch (dataCoding)
    {
      case 0:
        charset = (TEXT[7]);
        break;
      case 1:
        charset = (TEXT[9]);
        break;
      case 3:
        charset = (TEXT[2]);
        break;
      case 5:
        charset = (TEXT[8]);
        break;
      case 6:
        charset = (TEXT[6]);
        break;
      case 7:
        charset = (TEXT[5]);
        break;
      case 10:
        charset = (TEXT[4]);
        break;
      case 13:
        charset = (TEXT[3]);
        break;
      default:
        handled = false;
    }

    // Unknown coding with any of the high four bits set is rejected.
    if (!handled && (dataCoding & 0xf0) != 0x00)
    {
      throw new UnsupportedEncodingException(this.logString(LogMessages.SMPP_UNKNOWN_CHARSET, new Object[]{Byte.valueOf(dataCoding)}));
    }
    return (charset);
  }

  private SessionUtility getSessionUtility()
  {
    return (this.sessionUtility);
  }

  private InboundMessageProcessor getProcessor()
  {
    return (this.processor);
  }

  /**
   * Reverses the encoding of a TEXT entry by XOR-ing each character with a key chosen by its index
   * modulo 5. A single-character input is also XOR-ed with 0x10 first.
   */
  private static String decode(final String encoded)
  {
    final char[] chars = encoded.toCharArray();
    if (chars.length == 1)
    {
      chars[0] ^= 0x10;
    }

    for (int index = 0; index < chars.length; index++)
    {
      final int key;
      switch (index % 5)
      {
        case 0:
          key = 56;
          break;
        case 1:
          key = 68;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 90;
          break;
        default:
          key = 16;
          break;
      }
      chars[index] ^= key;
    }

    // Interning makes each decoded string share the pool's instance for equal text.
    return (new String(chars).intern());
  }
}
