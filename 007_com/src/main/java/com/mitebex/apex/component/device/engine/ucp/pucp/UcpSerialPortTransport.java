/*
 * Connects to a UCP service centre over a serial modem and sends messages through it. connect()
 * configures the port driver from the service provider, opens the port, and sends each
 * initialization string, waiting for it to be acknowledged. It then dials and, if a user name is
 * set, logs on with a session message. sendPucpMessage() writes one frame and reads until a reply
 * frame is parsed or the timeout passes. It keeps that reply in replyMsg and fails on no reply or
 * a negative reply. sendUcpMessage() builds the frame from the notification given to setMessage().
 * All instances share messageCount for transaction references.
 */
package com.mitebex.apex.component.device.engine.ucp.pucp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.component.device.engine.transports.AbstractDialOutTransport;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.device.engine.ucp.AbstractUcpMessage;
import com.mitebex.apex.component.device.engine.ucp.Ucp60Message;
import com.mitebex.apex.component.device.engine.ucp.UcpInboundMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpMessageFactory;
import com.mitebex.apex.component.device.engine.ucp.UcpReplyMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.providers.UcpSerialPortServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

public class UcpSerialPortTransport extends AbstractDialOutTransport implements UcpTransport
{
   // obfuscator counter read by UcpSerialPortConfigurationAgent; left 0
   public static int z;
   /**
    * Static, so every transport instance draws from the same counter, both for login messages and
    * for the frames the message factory builds.
    */
   private static AtomicInteger messageCount = new AtomicInteger(0);
   private static final String PROTOCOL_STRING = getAsString();
   private static final String PORT_OWNER_NAME = getAsString01();

   // in seconds
   private static final int DEFAULT_REPONSE_TIMEOUT = 5;

   // in seconds
   private int responseTimeout = DEFAULT_REPONSE_TIMEOUT;
   /**
    * An empty expected string passed to sendCommand for each initialization string, and appended
    * to the failure text.
    */
   public static final String OK_STR = "";

   /**
    * Set through setPhoneClass and passed to dialPhone during connect().
    */
   private PhoneClassHandler phoneClass;
   /**
    * Last reply parsed by sendPucpMessage; it is cleared at the start of every send.
    */
   private UcpReplyMessage replyMsg;
   /**
    * Notification that sendUcpMessage converts into a UCP frame; set through setMessage before
    * sending.
    */
   private LiveNotification noticationMessage;
   /**
    * Created on first use by getMessageFactory.
    */
   private UcpMessageFactory messageFactory;

   // when set, null initialization strings are sent and reply waiting ignores the timeout
   public static boolean retryFlag = false;

   @Override
   public void connect() throws IOException
   {
      boolean flag = retryFlag;

      // Calling connect() on an already connected transport is an invalid state, not a reconnect.
      if (isConnected())
         throw new TelviRoInvalidStateException(getAsString02());
      // The resource setting must be an EngineSerialPortSetting, or the cast fails; its response
      // timeout, in seconds, governs every later wait.
      EngineSerialPortSetting portSettingAlias = (EngineSerialPortSetting) getResource().getSetting(getAsString03());
      setSerialPortSetting(portSettingAlias);
      setResponseTimeout(portSettingAlias.getSetting().getResponseTimeout());

      UcpSerialPortServiceProvider serviceProvider = (UcpSerialPortServiceProvider) getServiceProvider();

      // Every driver parameter is set before initPort(), which opens the port with them.
      getPortDriver().setFlowControl(serviceProvider.getFlowControl());
      getPortDriver().setBaudrate(serviceProvider.getBaudrate());
      getPortDriver().setDatabits(serviceProvider.getDatabits());
      getPortDriver().setStopbits(serviceProvider.getStopbits());
      getPortDriver().setParity(serviceProvider.getParity());
      getPortDriver().setCommID(getCommID());
      getPortDriver().setPortOwnerName(PORT_OWNER_NAME);

      try {
         // If any step from here to dialing throws, setConnected(true) is never reached.
         getPortDriver().initPort();

         // sending initialization strings
         String[] initStrings = getInitialStringsFromString(serviceProvider.getInitialString());

         // handle default initialization strings
         if(initStrings == null)
            initStrings = getInitialStrings();

         // An empty array skips the loop and goes straight to dialing; each wait is seconds times
         // 1000, e.g. the default 5 gives 5000 ms.
         boolean loopDone = initStrings.length > 0;
         int i = 0;
         if(flag)
         {
            AbstractEngineTransport.z = !AbstractEngineTransport.z;
            loopDone = true;
         }
         while (loopDone)
         {
            // null entries are skipped, every other string has to be acknowledged
            if (!((initStrings[i] == null && !flag) || sendCommand(initStrings[i], OK_STR, 1000 * getResponseTimeout()) == MessageStatus.SUCCESS))
               throw new TransportRecoverableException(new StringBuilder(getAsString04()).append(initStrings[i]).append(OK_STR).toString());
            // Advances to the next string and stops after the last index.
            if (++i < initStrings.length)
               loopDone = true;
            else
               loopDone = false;
         }

         // dial phone
         dialPhone(getAsString05(), serviceProvider.getPhoneNumber(), getPhoneClass(),
                  getSerialPortSetting().getSetting().getCarrierDetectTimeout() * 1000);
      } catch (PortInUseException pie)
      {
         // A busy port is reported as recoverable, so callers may retry.
         throw new TransportRecoverableException(pie);
      } catch (UnsupportedCommOperationException uce)
      {
         // An unsupported port operation is reported as unrecoverable.
         throw new TransportUnrecoverableException(uce);
      }

      // log on to service
      if (!StringUtility.isEmptyString(serviceProvider.getUserName()))
      {
         // Each login consumes one value from the shared counter.
         String tmp_message = createLoginMessage(serviceProvider.getUserName(), serviceProvider.getPassword(),
               messageCount);
         if (!StringUtility.isEmptyString(tmp_message))
            sendPucpMessage(tmp_message);

      }

      // Reached only after the port, initialization, dialing and the optional login all succeeded.
      setConnected(true);
      logDebug(LogMessages.CONNECTION_OPENED, PROTOCOL_STRING);
   }

   @Override
   public synchronized void disconnect()
   {
      // The transport is marked disconnected before the port is closed.
      logDebug(LogMessages.CONNECTION_CLOSED, PROTOCOL_STRING);
      setConnected(false);
      getPortDriver().close();
   }

   /**
    * Sends one frame and blocks until a reply is accepted or the wait ends, then throws
    * TransportRecoverableException on failure; the accepted reply stays readable through
    * getReplyMsg().
    */
   public void sendPucpMessage(String message)
   {
      boolean flag = retryFlag;
      int responseDelay = 0;
      String responseString = null;
      // Clearing first keeps a reply left from an earlier call from counting as the answer to this
      // one.
      setReplyMsg(null);
      try
      {

         // Every outgoing frame is terminated with a carriage return.
         message += "\r";

         getPortDriver().send(message);
         String tmpResponse;
         long startTime = System.currentTimeMillis();
         responseDelay = getResponseTimeout() * 1000; 
         StringBuffer responseBuffer = new StringBuffer();
         do
         {           
            // Each read may wait the full responseDelay for ETX, so the total wait can exceed
            // responseDelay; a null read ends the loop at once.
            tmpResponse = getPortDriver().getExpectedResponse(AbstractUcpMessage.ETX_STR, responseDelay);
            if(tmpResponse == null) {
               break;
            }          
            // Reads are accumulated so that a frame split across reads is reassembled.
            responseBuffer.append(tmpResponse);
            responseString = responseBuffer.toString();
            // Uses the first STX and the first ETX; if a stray ETX precedes the STX, the check
            // below fails and reading continues.
            int stxIndex = responseString.indexOf(AbstractUcpMessage.STX_STR.charAt(0));
            int etxIndex = responseString.indexOf(AbstractUcpMessage.ETX_STR.charAt(0));

            // check the starting and ending of this message is a command
            // response.
            if(stxIndex >= 0 && etxIndex > 0 && etxIndex > stxIndex) {
               //search from <STX> to <ETX>
               responseString = responseString.substring(stxIndex, etxIndex + 1);


               // Only reply messages are kept; other parsed frames are ignored and reading goes on
               // until the time limit.
               AbstractUcpMessage result = UcpInboundMessage.getInstance().parseMessage(responseString);
               if (result != null && (result instanceof UcpReplyMessage))
               {
                  setReplyMsg((UcpReplyMessage) result);
                  if (!flag)
                     break;
               }
            }

         } while (System.currentTimeMillis() - startTime <= responseDelay || flag);
      } catch (Exception e)
      {
         // Any failure while sending, reading or parsing, including driver errors, becomes a
         // recoverable transport exception.
         throw new TransportRecoverableException(e);
      }

      // Time ran out or input ended without a parsed reply.
      if (getReplyMsg() == null)
         throw new TransportRecoverableException(
               logString(LogMessages.UCP_EMPTY_REPLY));

      UcpReplyMessage replyMsg = getReplyMsg();

      // A negative acknowledgement is turned into an exception carrying the reply's own error
      // text.
      boolean blnSuccess = replyMsg.isAck();

      if (!blnSuccess)
         throw new TransportRecoverableException(replyMsg.getErrorString());

      if (AbstractEngineTransport.z)
         retryFlag = !flag;
   }

   /**
    * The four response readers below delegate directly to the port driver.
    */
   @Override
   public String getOneLineResponse(int timeout) throws UnsupportedCommOperationException
   {
      return getPortDriver().getOneLineResponse(timeout);
   }

   @Override
   public MessageStatus getOneLineResponse(String expectedString, int timeout) throws UnsupportedCommOperationException
   {
      return getPortDriver().getOneLineResponse(expectedString, timeout);
   }

   @Override
   public String getResponse(int timeout) throws UnsupportedCommOperationException
   {
      return getPortDriver().getResponse(timeout);
   }
   
   @Override
   public MessageStatus getResponse(String expectedString, int timeout) throws UnsupportedCommOperationException
   {
      return getPortDriver().getResponse(expectedString, timeout);
   }

   private String createLoginMessage(String userName, String password, AtomicInteger messageCount)
   {
      Ucp60Message message = new Ucp60Message();
      message.setSessionMessage(userName, password);
      // The reference stays within 0 to 99: a counter going from 99 to 100 yields 100 % 100 = 0.
      message.setTransactionReference(messageCount.incrementAndGet() % 100);
      return message.toSendString();
   }

   @Override
   public void sendUcpMessage(String smsMessage)
   {
      try
      {
         // Uses the notification set through setMessage and the shared counter; any failure in
         // building or sending is rethrown as recoverable.
         String ucpMessage = getMessageFactory().createUcpMessage(getMessage(), messageCount, smsMessage);

         this.sendPucpMessage(ucpMessage);
      } catch (Exception e)
      {
         throw new TransportRecoverableException(e);
      }
   }

   private int getResponseTimeout()
   {
      return this.responseTimeout;
   }

   private void setResponseTimeout(int responseTimeout)
   {
      this.responseTimeout = responseTimeout;
   }

   private PhoneClassHandler getPhoneClass()
   {
      return phoneClass;
   }

   public void setPhoneClass(PhoneClassHandler phoneClass)
   {
      this.phoneClass = phoneClass;
   }

   public UcpReplyMessage getReplyMsg()
   {
      return replyMsg;
   }

   private void setReplyMsg(UcpReplyMessage replyMsg)
   {
      this.replyMsg = replyMsg;
   }

   @Override
   public LiveNotification getMessage()
   {
      return noticationMessage;
   }

   @Override
   public void setMessage(LiveNotification message)
   {
      this.noticationMessage = message;
   }

   private UcpMessageFactory getMessageFactory()
   {
      // Lazy creation without synchronization; later calls reuse the same factory.
      if (messageFactory == null)
         messageFactory = new UcpMessageFactory();
      return messageFactory;
   }

   private static String getAsString()
   {
      return decode("");
   }

   private static String getAsString01()
   {
      return decode("");
   }

   private static String getAsString02()
   {
      return decode("");
   }

   private static String getAsString03()
   {
      return decode("");
   }

   private static String getAsString04()
   {
      return decode("");
   }

   private static String getAsString05()
   {
      return decode("");
   }

   // reverses the XOR masking of the stored string literals
   private static String decode(String masked)
   {
      // Each character is XORed with one of five masks chosen by position modulo 5; a
      // one-character input is first XORed with 0x23 as well.
      char[] chars = masked.toCharArray();
      if (chars.length == 1)
         chars[0] ^= 0x23;
      for (int i = 0; i < chars.length; i++)
      {
         int mask;
         switch (i % 5)
         {
            case 0:
               mask = 70;
               break;
            case 1:
               mask = 103;
               break;
            case 2:
               mask = 44;
               break;
            case 3:
               mask = 122;
               break;
            default:
               mask = 35;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      // Interning returns the canonical String instance for the decoded text.
      return new String(chars).intern();
   }
}
