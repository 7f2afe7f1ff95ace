package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.PhoneScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.PhoneTransferTargetObject;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.PhoneCallService;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHangupException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneTimeoutException;
import com.mitebex.apex.component.device.engine.phone.pstn.LineWrapper;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.exceptions.TelviRoInvalidUsageException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.messaging.VoiceMessageImpl;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceItemDetailImpl;
import com.mitebex.apex.services.messaging.VoiceMessageService;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.apex.services.utils.OrgReservedCapacity;
import com.mitebex.apex.services.utils.ReservedCapacityCalculator;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("phoneScriptObject")
public class PhoneScriptObjectImpl extends TelviRoScriptObjectImpl implements PhoneScriptObject
{
   private static final String OBJECT_NAME = decode("");

   // default timeout for all getXXX calls
   static final int DEFAULT_GET_DIGITS_TIMEOUT = 60;
   private static final int DEFAULT_MAX_WAIT_TIMEOUT = 120000;
   private static final int DEFAULT_MAX_RECORDING_LENGTH = 180;

   static final String DEFAULT_STOP_TONES = decode("");

   // string table, decoded once at class load
   private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode("")
   };

   private transient OrganizationService organizationService;
   private transient NotificationService notificationService;
   private transient ContactSessionService contactSessionService;
   private transient AuditService auditService;
   private transient String companyName;
   private Notification currentNotification;

   private int lineNumber;
   private String eventDomain = null;
   private String nodeCallbackNumber;
   private String callerId;
   private VoiceMessage voiceMessage;

   private boolean playCustomerOnHoldMessage;

   private transient ContactSession contactSession = null;
   private transient PhoneCallService phoneCallService;
   private transient LocaleService localeService;
   private transient ResourceService resourceService;
   private transient VoiceMessageService voiceMessageService;
   private transient EventService eventService;
   private transient PhoneTransferTargetObject phoneTransferTarget;
   private transient boolean allowTransfer;

   public PhoneScriptObjectImpl()
   {
      super();
      setName(OBJECT_NAME);
   }

   public PhoneScriptObjectImpl(String objectName)
   {
      super();
      setName(objectName);
      setObjectKey(String.valueOf(UUID.randomUUID()));
   }

   public PhoneScriptObjectImpl(String objectName, Object scriptObject)
   {
      super();
      setName(objectName);
      setObject(scriptObject);
   }

   public ContactSession getContactSession()
   {
      if (contactSession == null)
      {
         throw new TelviRoUninitializedException(logString(LogMessages.INVALID_CONTACT));
      }
      return contactSession;
   }

   public void setContactSession(ContactSession contactSession)
   {
      ensureValidParameter(contactSession);
      this.contactSession = contactSession;
   }

   public LocaleService getLocaleService()
   {
      if (localeService == null)
      {
         throw new TelviRoUninitializedException(logString(LogMessages.INVALID_LOCAL_SERVICE));
      }
      return localeService;
   }

   public void setLocaleService(LocaleService localeService)
   {
      ensureValidParameter(localeService);
      this.localeService = localeService;
   }

   public ResourceService getResourceService()
   {
      if (resourceService == null)
      {
         throw new TelviRoUninitializedException(logString(LogMessages.INVALID_RES_SERVICE));
      }
      return resourceService;
   }

   public void setResourceService(ResourceService resourceService)
   {
      ensureValidParameter(resourceService);
      this.resourceService = resourceService;
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void clearDtmf()
   {
      logDebug(LogMessages.PHONE_API, STRINGS[3]);
      try
      {
         // clear all the buffer content of dtmf
         getPhoneCallService().clearDTMF();
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void flash()
   {
      logDebug(LogMessages.PHONE_API, STRINGS[27]);
      try
      {
         getPhoneCallService().flash();
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public String formatDialstring()
   {
      logDebug(LogMessages.PHONE_API, STRINGS[2]);
      String dialString = "";
      try
      {
         dialString = getDialString(getContactSession().getPhoneNumber());
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
      return dialString + "";
   }

   @Override
   @InterpreterAccessable
   public String getAlpha(int maxCharacters)
   {
      //invoke the getAlpha method with default timeout and default stop tones
      return getAlpha(maxCharacters, DEFAULT_GET_DIGITS_TIMEOUT, DEFAULT_STOP_TONES);
   }

   @Override
   @InterpreterAccessable
   public String getAlpha(int maxCharacters, int timeout)
   {
      //invoke the getAlpha method with default stopTones
      return getAlpha(maxCharacters, timeout, DEFAULT_STOP_TONES);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public String getAlpha(int maxCharacters, int timeout, String stop4)
   {
      String result = "";
      logDebug(LogMessages.PHONE_API, STRINGS[26]);
      int localTimeout = timeout > 0 ? timeout : DEFAULT_GET_DIGITS_TIMEOUT;

      try
      {
         // get the value of alphas and stop at timeout/stop keys
         result = getPhoneCallService().getAlpha(maxCharacters, localTimeout, stop4);
      }
      catch (PhoneTimeoutException e)
      {
         result = "";
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }

      return result;
   }

   @Override
   @InterpreterAccessable
   public String getDigits(int maxCharacters)
   {
      // invoke getDigits method with default timeout and default stop tones
      return getDigits(maxCharacters, DEFAULT_GET_DIGITS_TIMEOUT, DEFAULT_STOP_TONES);
   }

   @Override
   @InterpreterAccessable
   public String getDigits(int maxCharacters, int timeout)
   {
      // invoke getDigits with maxCharater value with the default stop tones
      return getDigits(maxCharacters, timeout, DEFAULT_STOP_TONES);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public String getDigits(int maxCharacters, int timeout, String stop4)
   {
      String result = "";
      logDebug(LogMessages.PHONE_API, STRINGS[15]);
      int localTimeout = timeout > 0 ? timeout : DEFAULT_GET_DIGITS_TIMEOUT;
      try
      {
         // get the value of digits from the keypad and stops at timeout/stop
         // keys
         result = getPhoneCallService().getDTMF(maxCharacters, localTimeout, stop4);
      }
      catch (PhoneTimeoutException e)
      {
         result = "";
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }

      return result;
   }

   @Override
   @InterpreterAccessable
   public String getVoice(String confidence)
   {
      return getVoice(confidence, null, null, null);
   }

   @Override
   @InterpreterAccessable
   public String getVoice(String confidence, String grammar)
   {
      return getVoice(confidence, grammar, null, null);
   }

   @Override
   @InterpreterAccessable
   public String getVoice(String confidence, String grammar, String phrase)
   {
      return getVoice(confidence, grammar, phrase, null);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public String getVoice(String confidence, String grammar, String phrase, String name)
   {
      String result = "";
      logDebug(LogMessages.PHONE_API, STRINGS[14]);
      try
      {
         result = getPhoneCallService().getASR(confidence, grammar, phrase, name);
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }

      return result;
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void hangup()
   {
      logDebug(LogMessages.PHONE_API, STRINGS[23]);

      // if we are doing transfer, we need to hangup that line too.
      PhoneTransferTargetObject targetObject = this.getPhoneTransferTarget();
      PhoneCallService transferPhoneCallService = null;
      if ( targetObject != null )
      {
         transferPhoneCallService = targetObject.getPhoneCallService();
      }
      if ( transferPhoneCallService != null )
      {
         try
         {
            transferPhoneCallService.hangup();
         }
         catch (Exception e)
         {
            logWarn(LogMessages.PHONE_SCRIPT_EXCEPTION, e);
         }
         finally
         {
            transferPhoneCallService.releaseResource();
         }
      }
      try
      {
         // disconnects the call and exits the Phone App.
         getPhoneCallService().hangup();
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
      finally
      {
         // when the script finished with hangup, we need to reset the resource
         // line back to free.
         getPhoneCallService().releaseResource();
      }
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void pickup()
   {
      logDebug(LogMessages.PHONE_API, STRINGS[28]);

      try
      {
         getPhoneCallService().pickup();
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }

   }

   /**
    * this method use existing call that using default timeout and default
    * extension;
    * 
    * @param number
    *           the phone number we're going to call.
    * @return call result for this call
    */
   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public CallConnectResult makecall(String number)
   {
      return makecall(number, 120);
   }

   /**
    * the method use existing call function except provide more flexibility to
    * user by providing timeout number or NULL, if no timeout speificied, then
    * the default timeout will be used.
    * 
    * @param phoneNumber
    *           the phone number we will call.
    * @param timeout
    *           accept String or number timeout value, if it's NULL, will use
    *           the default timeout.
    */
   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public CallConnectResult makecall(String phoneNumber, String timeout)
   {

      // try parse the timeout as an integer.
      int localTimeout = validateCallTimeoutTime(timeout);

      return makecall(phoneNumber, localTimeout);
   }

   /**
    * this method has allow specific request maximum timeout wait time for this
    * call. for timeout param, a value of 0 or less uses the default timeout.
    */
   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public CallConnectResult makecall(String phoneNumber, int timeout)
   {
      // remove the quote in the phone number string since the phone number
      // composed by script
      phoneNumber = StringUtility.unquote(phoneNumber);

      // apply input timeout time.
      getPhoneCallService().setCallTimeout(validateCallTimeoutTime(timeout));
      CallConnectResult callResult = null;

      logDebug(LogMessages.PHONE_API, STRINGS[20]);

      // blocking call until the the connection is successfull
      // also need expect the 'extension'
      String localExtension = "";
      int lastExtensionIndex = phoneNumber.lastIndexOf("");
      if (lastExtensionIndex > 0)
      {
         localExtension = phoneNumber.substring(lastExtensionIndex + 1);
         // get the number;
         phoneNumber = phoneNumber.substring(0, lastExtensionIndex);
      }

      // try to call the phone number only.
      try
      {
         callResult = getPhoneCallService().call(phoneNumber, this.getCallerId());
         // when machine detect ond voice detect, he wants to call the
         // extension number.
         if ((callResult == CallConnectResult.VOICE_DETECT || callResult == CallConnectResult.MACHINE_DETECT)
                  && localExtension.length() > 0)
         {
            callResult = getPhoneCallService().callExtension(localExtension);
         }

      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }

      return callResult;
   }

   @SuppressExceptionLogging
   private CallConnectResult makeConsultativeCall(String phoneNumber)
   {
      // remove the quote in the phone number string since the phone number
      // composed by script
      phoneNumber = StringUtility.unquote(phoneNumber);
      // apply input timeout time.
      getPhoneCallService().setCallTimeout(validateCallTimeoutTime(120));
      CallConnectResult callResult = null;

      logDebug(LogMessages.PHONE_API, STRINGS[22]);

      // blocking call until the the connection is successful

      try
      {
         LineWrapper lineWrapper = (LineWrapper)getPhoneCallService();
         callResult = lineWrapper.callTransferTarget(phoneNumber);
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }

      return callResult;
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public CallConnectResult makePhoneCall(String countryCode, String areaCode, String phoneNumber, String extension)
   {
      return makePhoneCall(countryCode, areaCode, phoneNumber, extension, 120);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public CallConnectResult makePhoneCall(String countryCode, String areaCode, String phoneNumber, String extension,
            String timeout)
   {
      return makePhoneCall(countryCode, areaCode, phoneNumber, extension, validateCallTimeoutTime(timeout));
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public CallConnectResult makePhoneCall(String countryCode, String areaCode, String phoneNumber, String extension,
            int timeout)
   {
      logDebug(LogMessages.PHONE_API, STRINGS[19]);
      String number = "";

      try
      {

         PhoneNumber thePhoneNumber = new PhoneNumber();
         thePhoneNumber.setAreaCode(areaCode);
         thePhoneNumber.setCountryCode(countryCode);
         thePhoneNumber.setNumber(phoneNumber);
         thePhoneNumber.setExtension(extension);

         // Use makecall() to do the call

         number = getDialString(thePhoneNumber);
         return makecall(number, timeout);
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
   }

   @Override
   @InterpreterAccessable
   public void play(String workLabel, Object object)
   {
      play(workLabel, object.toString(), "", false);
   }

   @Override
   @InterpreterAccessable
   public void play(String workLabel, Object object, String enumId)
   {
      play(workLabel, object.toString(), enumId, false);
   }
   

   @Override
   @InterpreterAccessable
   public void play(String workLabel, Object object, boolean loop)
   {
      play(workLabel, object.toString(), "", loop);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void play(String workLabel, Object object, String enumId, boolean loop)
   {
      logDebug(LogMessages.PHONE_API, STRINGS[12]);

      String strObject = object.toString();

      if (!(StringUtility.isEmptyString(strObject)))
      {
         // case-insensitive replace.
         strObject = StringUtility.caseInsensitiveReplace(strObject, STRINGS[13], this
                  .getNodeCallbackNumber());
      }

      // this phrase may be composed by script, so we will keep try to play it
      // here.
      try
      {
         getPhoneCallService().play(getPlayType(workLabel), strObject, enumId, this.eventDomain, loop);
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         // log the waning for the play
         logWarn(LogMessages.PHONE_API, STRINGS[11] + strObject + STRINGS[10] + e.toString());
      }
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void playRecording(String name, Object enumLabel, String domain)
   {
      // get the play type by request the resource service.
      String workLabel = getRecordingType(name, domain);
      playRecording(workLabel, name, enumLabel, domain);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void playRecording(String workLabel, String name, Object object, String enumId)
   {
      logDebug(LogMessages.PHONE_API, STRINGS[9]);

      // this phrase may be composed by script, so we will keep try to play it
      // here.
      try
      {
         getPhoneCallService().play(this.getPlayType(workLabel), object.toString(), "",
                  this.getRecordingDomain(name), enumId);
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         // log the waning for the play
         logWarn(LogMessages.PHONE_API, STRINGS[8] + object.toString() + STRINGS[10] + e.toString());
      }
   }

   /**
    * play a date string in valid format
    */
   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void playDate(long timeInMillis, String timeZone, String enumLabel)
   {
      playDate(timeInMillis, timeZone, enumLabel, false);
   }


   /**
    * play a date string in valid format
    */
   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void playDate(long timeInMillis, String timeZone, String enumLabel, boolean loop)
   {
      logDebug(LogMessages.PHONE_API, STRINGS[24]);

      try
      {
         // Create the time zone object and the date object
         TimeZone myTimeZone = TimeZone.getTimeZone(timeZone);
         Date date = new Date(timeInMillis);

         getPhoneCallService().playDate(date, myTimeZone, enumLabel, loop);
      }
      catch (PhoneHangupException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         // log the waning for the play
         logWarn(LogMessages.PHONE_API, STRINGS[25] + timeInMillis + STRINGS[10] + e.toString());
      }
   }

   /**
    * defaultly the append set to true
    */
   @Override
   @InterpreterAccessable
   public void record(String workLabel, String name)
   {
      // apply the default before recording
      record(workLabel, name, null, 0, true, null);
   }

   @Override
   @InterpreterAccessable
   public void record(String workLabel, String name, String enumLabel)
   {
      record(workLabel, name, enumLabel, 0, true, null);
   }

   @Override
   @InterpreterAccessable
   public void record(String workLabel, String name, String enumLabel, int maxLength)
   {
      // apply the default before recording
      record(workLabel, name, enumLabel, maxLength, true, null);
   }

   @Override
   @InterpreterAccessable
   public void record(String workLabel, String name, String enumLabel, int maxLength, boolean appended)
   {
      record(workLabel, name, enumLabel, maxLength, appended, null);
   }

   @Override
   @InterpreterAccessable
   public void record(String workLabel, String name, String enumLabel, String extraParameter)
   {
      // apply the default before recording
      record(workLabel, name, enumLabel, 0, true, extraParameter);
   }

   @Override
   @InterpreterAccessable
   public void record(String workLabel, String name, String enumLabel, int maxLength, String extraParameter)
   {
      // apply the default before recording
      record(workLabel, name, enumLabel, maxLength, true, extraParameter);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void record(String workLabel, String name, String enumLabel, int maxLength, boolean appended,
            String extraParameter)
   {
      logDebug(LogMessages.PHONE_API, STRINGS[1]);

      int localMaxRecordingLength = maxLength > 0 ? maxLength : DEFAULT_MAX_RECORDING_LENGTH;

      try
      {
         if (extraParameter == null)
         {
            getPhoneCallService().record(getPlayType(workLabel), name, enumLabel, localMaxRecordingLength, appended);

         }
         else
         {
            getPhoneCallService().record(getPlayType(workLabel), name, enumLabel, localMaxRecordingLength, appended,
                     extraParameter);
         }
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void setLanguage(String languageStr)
   {
      try
      {
         getPhoneCallService().setLanguage(languageStr);
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
   }

   /**
    * Overloaded method to allow user to specify both country and language.
    * Country parameter is ignored.
    */
   @InterpreterAccessable
   @Override
   public void setLanguage(String country, String language)
   {
      setLanguage(language);
   }

   @Override
   @InterpreterAccessable
   public void setEventDomain(String domain)
   {
      this.eventDomain = domain;
   }

   @InterpreterAccessable
   @Override
   @SuppressExceptionLogging
   public void setTtsPersonality(String personality)
   {
      try
      {
         getPhoneCallService().setTtsPersonality(personality);
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public Object getProperty(String property)
   {
      Object propertyObject = null;
      logDebug(LogMessages.PHONE_API, STRINGS[16]);
      try
      {
         propertyObject = getPhoneCallService().getParameter(property);

      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
      return propertyObject;
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void setProperty(String property, Object objectValue)
   {
      logDebug(LogMessages.PHONE_API, STRINGS[7]);
      try
      {
         getPhoneCallService().setParameter(property, objectValue);

      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public boolean isRecording(String phrase, String name)
   {
      return isRecording(phrase, name, null);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public boolean isRecording(String phrase, String name, String domain)
   {
      // delegate the call to overloaded method.
      return isRecording(phrase, name, domain, null);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public boolean isRecording(String phrase, String name, String domain, String recordType)
   {
      logDebug(LogMessages.PHONE_API, STRINGS[21]);

      boolean isRecording = false;

      try
      {
         if (recordType == null)
         {
            isRecording = getPhoneCallService().isRecording(getPlayType(phrase), name, domain);
         }
         else
         {
            isRecording = getPhoneCallService().isRecording(getPlayType(phrase), name, domain, recordType);
         }
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }

      return isRecording;
   }

   @Override
   @InterpreterAccessable
   public void deviceDelivered(Long sessionSid)
   {
      // notify the scheduler that the device has been delivered.
      ProcessNotificationResponseMessage message = NotificationStatusEventFactory.getInstance()
               .createDeviceDeliveredEvent(sessionSid,
                        this.getNodeComponentContext().getNodeComponentModel().getNode());
      this.getNodeComponentContext().post(message);
   }

   @Override
   @InterpreterAccessable
   public String getCallBackPhoneNumber()
   {
      // get the call back number for the current call.
      return getPhoneCallService().getCallBackNumber();
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public boolean waitForSilence(int min)
   {
      return waitForSilence(min, DEFAULT_MAX_WAIT_TIMEOUT);
   }

   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public boolean waitForSilence(int min, int max)
   {
      logDebug(LogMessages.PHONE_API, STRINGS[5]);
      // the min timeout needs more than 0, the max is larger than or equal to
      // min.
      boolean result;
      if (min > 0 && max > 0 && max >= min)
      {
         result = getPhoneCallService().waitForSilence(min, max);
      }
      else
      {
         throw new FailedToExecuteScriptException(logString(LogMessages.PHONE_INVALIDE_WAIT_SILENCE, min, max));
      }

      return result;
   }

   private PlayType getPlayType(String workLabel)
   {
      PlayType theType = PlayType.CHARACTERS;
      if (workLabel.equalsIgnoreCase(PlayType.PHRASE.toString()))
      {
         theType = PlayType.PHRASE;
      }
      else if (workLabel.equalsIgnoreCase(PlayType.NAME.toString()))
      {
         theType = PlayType.NAME;
      }
      else if (workLabel.equalsIgnoreCase(PlayType.MESSAGE.toString()))
      {
         theType = PlayType.MESSAGE;
      }
      else if (workLabel.equalsIgnoreCase(PlayType.CHARACTERS.toString()))
      {
         theType = PlayType.CHARACTERS;
      }
      else if (workLabel.equalsIgnoreCase(PlayType.NUMBER.toString()))
      {
         theType = PlayType.NUMBER;
      }
      else if (workLabel.equalsIgnoreCase(PlayType.MONEY.toString()))
      {
         theType = PlayType.MONEY;
      }
      else if (workLabel.equalsIgnoreCase(PlayType.ORDINAL.toString()))
      {
         theType = PlayType.ORDINAL;
      }
      else if (workLabel.equalsIgnoreCase(PlayType.DATE.toString()))
      {
         theType = PlayType.DATE;
      }
      else if (workLabel.equalsIgnoreCase(PlayType.DTMF.toString()))
      {
         theType = PlayType.DTMF;
      }
      else if (workLabel.equalsIgnoreCase(PlayType.TTS.toString()))
      {
         theType = PlayType.TTS;
      }
      else
      {
         // send the warning.
         logWarn(LogMessages.PHONE_UNSUPPORTED_PLAY_TYPE, workLabel);
      }
      return theType;
   }

   protected ResourceItemDetail getRecording(String name)
   {
      return getRecording(Long.parseLong(name));
   }

   protected ResourceItemDetail getRecording(long resId)
   {
      return getResourceService().getResourceItemDetail(resId);
   }

   @Override
   @InterpreterAccessable
   public boolean isValidRecording(String name)
   {
      return isValidRecording(Long.parseLong(name));
   }

   @Override
   @InterpreterAccessable
   public boolean isValidRecording(long name)
   {
      return (getRecording(name) != null);
   }

   @Override
   @InterpreterAccessable
   public String getRecordingType(String name, String domain)
   {
      return getRecordingType(name, domain, false);
   }

   @Override
   @InterpreterAccessable
   public String getRecordingType(String name, String domain, boolean isStrict)
   {
      // the return value from resource service is recording type, we only need
      // string here.
      PlayType playType = getResourceService().getRecordingPlayType(name, domain, isStrict);
      return playType == null ? "" : playType.toString();
   }

   @Override
   @InterpreterAccessable
   public String getRecordingDomain(String name)
   {
      return getResourceService().getRecordingDomain(name);
   }

   @Override
   @InterpreterAccessable
   public String getRecordingFilename(String name, String domain)
   {
      String resultString = "";
      ResourceItemDetailImpl item = (ResourceItemDetailImpl) getRecording(name);
      if (item != null)
      {
         resultString = item.getBaseFileName();
      }
      return resultString;
   }

   @Override
   @InterpreterAccessable
   public void deleteRecording(String recordingName, String recordingType, String domain, String language)
   {
      // figure out the recording type.
      PlayType myRecordingType = PlayType.PHRASE;
      if (recordingType.equalsIgnoreCase(PlayType.NAME.toString()))
      {
         myRecordingType = PlayType.NAME;
      }
      else if (recordingType.equalsIgnoreCase(PlayType.MESSAGE.toString()))
      {
         myRecordingType = PlayType.MESSAGE;
      }

      getPhoneCallService().deleteRecording(recordingName, myRecordingType, domain, language);
   }

   @Override
   @InterpreterAccessable
   public void playVoiceMessage()
   {
      if (getVoiceMessage() != null)
      {
         VoiceMessage message = getVoiceMessage();
         getPhoneCallService()
                  .play(PlayType.MESSAGE, message.getPhrase(), "", message.getDomain(), message.getLanguage());
      }
   }

   @Override
   @InterpreterAccessable
   public void recordVoiceMessage(String language)
   {
      VoiceMessage voiceMessage = attachDynamicVoiceMessage(STRINGS[18], language);
      getPhoneCallService().record(PlayType.MESSAGE, voiceMessage.getPhrase(), voiceMessage.getDomain(),
               DEFAULT_MAX_RECORDING_LENGTH, true, language);
   }

   @Override
   @InterpreterAccessable
   public void deleteVoiceMessage()
   {
      if (getVoiceMessage() != null)
      {
         VoiceMessage message = getVoiceMessage();
         getPhoneCallService().deleteRecording(message.getPhrase(), PlayType.MESSAGE, message.getDomain(),
                  message.getLanguage());
         deleteDynamicVoiceMessage();
      }
   }

   @Override
   @InterpreterAccessable
   public boolean isVoiceMessage()
   {
      // get the return message first, if there is no message yet, return false.
      boolean isRecording = false;
      if (getVoiceMessage() != null)
      {
         VoiceMessage message = this.getVoiceMessage();
         isRecording = getPhoneCallService().isRecording(PlayType.MESSAGE, message.getPhrase(), message.getDomain(),
                  message.getLanguage());
      }

      return isRecording;
   }

   @Override
   @InterpreterAccessable
   public boolean hasAttachedVoiceMessages(EventScriptObject eventObject)
   {
      boolean result = false;
      // get the attached voice message out from the event.
      long eventId = ((EventScriptObjectImpl)eventObject).getEvent().getId();
      EventImpl event = (EventImpl)getEventService().getEvent(eventId);
      VoiceMessage message = event.getVoiceMessage();
      if (message != null)
      {
         result = true;
      }
      return result;
   }

   @Override
   @InterpreterAccessable
   public boolean playAttachedVoiceMessages(EventScriptObject eventObject)
   {
      // get the attached voice message out, and call play for this voice
      // message.
      boolean result = true;
      long eventId = ((EventScriptObjectImpl)eventObject).getEvent().getId();
      EventImpl event = (EventImpl)getEventService().getEvent(eventId);
      VoiceMessage message = event.getVoiceMessage();

      if (message != null)
      {
         // we are going to the playing the phrase first, if not, then playing
         // the message.
         if (getPhoneCallService().isRecording(PlayType.PHRASE, message.getPhrase(), message.getDomain()))
         {
            result = getPhoneCallService().play(PlayType.PHRASE, message.getPhrase(), "", message.getDomain(), true);
         }
         else
         {
            result = getPhoneCallService().play(PlayType.MESSAGE, message.getPhrase(), "", message.getDomain(), true);
         }
      }
      return result;
   }

   @Override
   @InterpreterAccessable
   public void clearVoiceMessage()
   {
      setVoiceMessage(null);
   }

   @Override
   @InterpreterAccessable
   public void setCallerId(String newCallerId)
   {
      callerId = newCallerId;
   }

   @Override
   @InterpreterAccessable
   public TransferResult blindTransfer(String phoneNumber)
   {
      // we are going to see what kind of phone interface the call service is
      // using.
      TransferResult callResult = null;

      if (getPhoneCallService().isPSTN())
      {
         callResult = phoneBlindTransfer(phoneNumber);
      }
      else
      {
         callResult = this.sipBlindTransfer(phoneNumber);
      }
      return callResult;
   }

   @Override
   @InterpreterAccessable
   public PhoneTransferTargetObject startAttendedTransfer(String phoneNumber, String typeName,
            String string, boolean isLoop)
   {
      PhoneTransferTargetObject phoneTransferTargetObject = null;

      if (getPhoneCallService().isPSTN())
      {
         phoneTransferTargetObject = startPhoneAttendedTransfer(phoneNumber, typeName, string, isLoop);
      }
      else
      {
         phoneTransferTargetObject = startSipAttendedTransfer(phoneNumber, typeName, string, isLoop);
      }

      return phoneTransferTargetObject;

   }

   /**
    * public for script api
    */
   @Override
   @InterpreterAccessable
   public PhoneTransferTargetObject startAttendedTransfer(String phoneNumber)
   {
      PhoneTransferTargetObject phoneTransferTargetObject = null;

      if (getPhoneCallService().isPSTN())
      {
         phoneTransferTargetObject = startPhoneAttendedTransfer(phoneNumber);
      }
      else
      {
         phoneTransferTargetObject = startSipAttendedTransfer(phoneNumber);
      }

      return phoneTransferTargetObject;
   }

   @Override
   @InterpreterAccessable
   public TransferResult endAttendedTransfer()
   {
      TransferResult callResult = null;

      if (getPhoneCallService().isPSTN())
      {
         callResult = endPhoneAttendedTransfer();
      }
      else
      {
         callResult = endSipAttendedTransfer();
      }

      return callResult;

   }

   @Override
   @InterpreterAccessable
   public TransferResult attendedTransfer(String phoneNumber)
   {
      TransferResult transferResult = null;

      if (getPhoneCallService().isPSTN())
      {
         transferResult = phoneAttendedTransfer(phoneNumber);
      }
      else
      {
         transferResult = sipAttendedTransfer(phoneNumber);
      }

      return transferResult;

   }

   @Override
   @InterpreterAccessable
   public boolean cancelAttendedTransfer()
   {
      boolean result = false;

      if (getPhoneCallService().isPSTN())
      {
         result = cancelPhoneAttendedTransfer();
      }
      else
      {
         result = cancelSipAttendedTransfer();
      }

      return result;

   }

   @Override
   @InterpreterAccessable
   public boolean isSIP()
   {
      return getPhoneCallService().isSIP();
   }

   @Override
   @InterpreterAccessable
   public boolean isPSTN()
   {
      return getPhoneCallService().isPSTN();
   }

   /**
    * This method uses the country code, area code, number and extension on a
    * PhoneNumber object to build a dial string by consulting the engine phone
    * classes and the locale service
    * 
    * @param phoneNumber
    *           to build the dial string for
    * @return the dial string
    */
   private String getDialString(PhoneNumber phoneNumber)
   {
      String dialString = "";

      try
      {
         // Initialize a PhoneClassHandler with the engine phone classes
         PhoneClassHandler phoneClassHandler = new PhoneClassHandler();
         phoneClassHandler.setPhoneClasses(getPhoneCallService().getEnginePhoneClasses());
         phoneClassHandler.setLocaleService(getLocaleService());

         // default an empty country code and an empty extension
         if (StringUtility.isEmptyString(phoneNumber.getCountryCode()))
         {
            phoneNumber.setCountryCode(STRINGS[4]);
         }

         if (StringUtility.isEmptyString(phoneNumber.getExtension()))
         {
            phoneNumber.setExtension("");
         }

         dialString = phoneClassHandler.perform(phoneNumber, getPhoneCallService().getPhoneLineClass());
      }
      catch (PhoneHangupException e)
      {
         throw new PhoneHangupException(e.toString());
      }
      catch (Exception e)
      {
         logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
         throw new FailedToExecuteScriptException(e);
      }
      return dialString;
   }

   private PhoneCallService getPhoneCallService()
   {
      if (phoneCallService == null)
      {
         throw new TelviRoUninitializedException(logString(LogMessages.INVALID_LINEWRAPPER));
      }
      return phoneCallService;
   }

   public void setPhoneCallService(PhoneCallService phoneCallService)
   {
      ensureValidParameter(phoneCallService);
      this.phoneCallService = phoneCallService;
   }

   public void setNodeCallbackNumber(String callbackNumber)
   {
      this.nodeCallbackNumber = callbackNumber;
   }

   public String getNodeCallbackNumber()
   {
      return nodeCallbackNumber;
   }

   @SuppressExceptionLogging
   private int validateCallTimeoutTime(String timeout)
   {
      int localTimeout = 0;
      // try to get the specific timeout value that user specified
      try
      {
         localTimeout = Integer.parseInt(timeout);
      }
      catch (java.lang.NumberFormatException e)
      {
         // using the default timeout if parameter from the script is failed
         // while parsing;
         localTimeout = 120;
         logWarn(LogMessages.PHONE_INVALID_TIMEOUT, timeout, 120);
      }

      localTimeout = validateCallTimeoutTime(localTimeout);

      return localTimeout;
   }

   private int validateCallTimeoutTime(int timeout)
   {
      // make sure that the timeout is a positive number
      return timeout > 0 ? timeout : 120;
   }

   private VoiceMessage attachDynamicVoiceMessage(String name, String language)
   {
      if ((getVoiceMessage() != null) && (getVoiceMessage().getDependecyType() == null))
      {
         // when we already recorded script message, we have to delete that
         // before we reattach if on the persistent level
         deleteVoiceMessage();
      }

      String phrase = String.valueOf(UUID.randomUUID());
      VoiceMessageImpl voiceMessage = new VoiceMessageImpl(phrase, name, language);

      this.setVoiceMessage(getVoiceMessageService().attachVoiceMessage(voiceMessage));
      // persist on database level.
      getVoiceMessageService().persistVoiceMessage(voiceMessage);

      return getVoiceMessage();
   }

   private void deleteDynamicVoiceMessage()
   {
      if (getVoiceMessage() != null)
      {
         // when we delete the voice message, we need remove the attached, there
         // is only need persistent action, (detach the VoiceMessage object from
         // the outline object), then we set the voice message to null
         this.getVoiceMessageService().deleteVoiceMessage(this.getVoiceMessage());
         setVoiceMessage(null);
      }
   }

   @Override
   public VoiceMessage getVoiceMessage()
   {
      return voiceMessage;
   }
   
   private boolean isAllowTransfer()
   {
      return allowTransfer;
   }

   private void setAllowTransfer(boolean canTransfer)
   {
      this.allowTransfer = canTransfer;
   }
   
   public void checkAllowTransfer(boolean isLoop)
   {
      // if we are using other kind of call service, we are going to give them
      // permission.
      if ( isPSTN() )
      {
         setAllowTransfer(true);
         return;
      }

      // without MSP installed, transfer is always allowed.
      if ( !this.getOrganizationService().isMSPInstalled() )
      {
         setAllowTransfer(true);
         return;
      }

      // now we need make sure every thing could be calculated by the capacity
      // give a chance to do that.
      long sipSessionCount = this.getNotificationService().getCountOfActiveSIPOutboundThreads();
      List<OrgReservedCapacity> orgReservedCapacities = new ArrayList<OrgReservedCapacity>();
      // populate the org capacities list first.
      for (OrgQuotas quota : this.getNotificationService().getAllOrgQuotaTotals())
      {
         // populate the capacity object.
         long inBoundReserved = quota.getMinVoiceLinesInbound();
         long outBoundReserved = quota.getMinVoiceLinesOutbound();
         long orgId = quota.getOrganization().getId();

         // save to the capacity
         OrgReservedCapacity capacity = new OrgReservedCapacity(orgId, inBoundReserved, outBoundReserved);
         orgReservedCapacities.add(capacity);
      }
      ReservedCapacityCalculator calculator = new ReservedCapacityCalculator(sipSessionCount, orgReservedCapacities);

      // now we need count active sessions by org, we need two counts here,
      // inbound and outbound.
      Map<Long, Long> outboundRecords = getContactSessionService().getCountOfSessionsByOrg(SessionType.OUTBOUND);
      Map<Long, Long> inboundRecords = getContactSessionService().getCountOfSessionsByOrg(SessionType.INBOUND);

      long orgId = this.getOrganizationService().getOrgIdByName(this.getCompanyName());
      // if we are doing concurrent, we must count current session to prove that
      // our actions are valid.
      if ( isLoop )
      {
         Long outboundCount = outboundRecords.get(orgId);
         // if the outbound record count is null, we have to treat it as 0.
         if ( outboundCount == null )
         {
            outboundCount = 0l+1l;
         }
         else
         {
            outboundCount = outboundCount + 1;
         }
         // update the records.
         outboundRecords.put(orgId, outboundCount);
      }
      List<Long> capacityLists = null;
      if ( calculator != null )
      {
         capacityLists = calculator.calculateOrgsWithTransferCapacity(outboundRecords, inboundRecords);
      }
      if ( capacityLists == null )
      {
         // if we do not have any installations, we will pass the test.
         setAllowTransfer(true);
         return;
      }
      else if ( capacityLists.isEmpty() )
      {
         // the calculation is working, but how ever there is no resource for
         // this company to do loop( attenden transfer).
         setAllowTransfer(false);
         return;
      }
      else if ( capacityLists.contains(orgId))
      {
         // the attended transfer should allow for the session of this org.
         setAllowTransfer(true);
         return;
      }
      else
      {
         setAllowTransfer(false);
         return;
      }
   }
   
   private void logTransferAuditEvent(TelviRoAuditEventType eventType)
   {
      logTransferAuditEvent(eventType, null);
   }
   
   private void logTransferAuditEvent(TelviRoAuditEventType eventType, String auditMessage)
   {
      NotificationAuditEvent notificationAuditEvent = null;
      Notification notification = this.getCurrentNotification();

      if ( notification != null )
      {
         if ( auditMessage == null )
         {
            notificationAuditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(),
                     eventType);
         }
         else
         {
            notificationAuditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(),
                     eventType, auditMessage);
         }
         notificationAuditEvent.setAuditMessage(auditMessage);
         this.getAuditService().saveOrUpdateAuditEvent(notificationAuditEvent);
      }
   }
   
   private TransferResult sipBlindTransfer(String phoneNumber)
   {
      logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_IN_PROGRESS);
      TransferResult callResult = TransferResult.SUCCESS;

      try
      {
         callResult = getPhoneCallService().transfer(phoneNumber);
         if ( callResult == TransferResult.SUCCESS )
         {
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_SUCCESS);
         }
         else
         {
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, callResult.toString());
         }
      }
      catch (Throwable t)
      {
         logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
      }
      return callResult;
   }
   
   @SuppressExceptionLogging
   private PhoneTransferTargetObject startSipAttendedTransfer(String phoneNumber, String typeName, String string,
            boolean isLoop)
   {
      //count if we are allowed to do transfer first
      if ( !this.isAllowTransfer() )
      {
         logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, this.companyName);
         // create target object with no line error
         PhoneTransferTargetObjectImpl targetObject = new PhoneTransferTargetObjectImpl(this.companyName);
         targetObject.setAllowTransfer(false);
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NO_LINE.toString());
         return targetObject;
      }

      // if we want to initialize a new empty PhoneCallService
      PhoneCallService targetPhoneCallService = getPhoneCallService().cloneSettings();
      if (targetPhoneCallService == null)
      {
         throw new TelviRoInvalidUsageException(logString(LogMessages.PHONE_NOT_USAGE_ERROR, STRINGS[17]));
      }

      try
      {
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_IN_PROGRESS);
         // clear the call state.
         targetPhoneCallService.initialize(0);

         // set this property for recording if we need play customer recording
         // messages.
         this.setPlayCustomerOnHoldMessage(true);

         // for enable the playing the message on the customer.
         if (isLoop)
         {
            getPhoneCallService().loopPlay(this.getPlayType(typeName), string, this.eventDomain);
         }
         else
         {
            getPhoneCallService().asynchSpecialPlay(this.getPlayType(typeName), string, this.eventDomain);
         }

         // start call play.
         targetPhoneCallService.setCheckVoice(false);

         CallConnectResult callResult = CallConnectResult.NO_ANSWER;
         // start transfer to another site the instance are very similar with
         // the start making the phone call.
         try
         {
            callResult = targetPhoneCallService.call(phoneNumber, this.getCallerId());
         }
         catch (Throwable t)
         {
            callResult = CallConnectResult.NO_DIAL_TONE;
            logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
         }
         // if we have found a voice detect, we should keep the channels open
         if ((callResult == CallConnectResult.VOICE_DETECT))
         {

         }
         else if ((callResult == CallConnectResult.MACHINE_DETECT))
         {

         }
         else
         {
            // if we are using the same line and did not get the
            // voice detect or voice detect, we have to stop the play on the
            // this physical line.
            getPhoneCallService().stopPlay();
            // if none of this action happened, we have to hang up this line.
            // first hang up the new line.
            targetPhoneCallService.hangup();
            targetPhoneCallService.releaseResource();
         }

         // the new CallConnectResult state.
         this.setPhoneTransferTarget(new PhoneTransferTargetObjectImpl(targetPhoneCallService, this.companyName,
                  callResult));
      }
      catch (Throwable t)
      {
         logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
         return new PhoneTransferTargetObjectImpl(targetPhoneCallService, this.companyName,
                  CallConnectResult.NO_DIAL_TONE);
      }

      return this.getPhoneTransferTarget();
   }
   
   private PhoneTransferTargetObject startSipAttendedTransfer(String phoneNumber)
   {
      //count if we are allowed to do transfer first
      if ( !this.isAllowTransfer() )
      {
         logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, this.companyName);
         // create target object with no line error
         PhoneTransferTargetObjectImpl targetObject = new PhoneTransferTargetObjectImpl(this.companyName);
         targetObject.setAllowTransfer(false);
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NO_LINE.toString());
         return targetObject;
      }

      // if we want to initialize a new empty PhoneCallService
      PhoneCallService targetPhoneCallService = getPhoneCallService().cloneSettings();
      if (targetPhoneCallService == null)
      {
         throw new TelviRoInvalidUsageException(logString(LogMessages.PHONE_NOT_USAGE_ERROR, STRINGS[17]));
      }

      try
      {
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_IN_PROGRESS);
         // clear the call state.
         targetPhoneCallService.initialize(0);

         // set this property for recording if we need play customer recording
         // messages.
         this.setPlayCustomerOnHoldMessage(false);

         CallConnectResult callResult = CallConnectResult.NO_ANSWER;
         if (getPhoneCallService().hold())
         {
            // put current call in hold.
            // start call play.
            targetPhoneCallService.setCheckVoice(false);

            // start transfer to another site the instance are very similar with
            // the start making the phone call.
            try
            {
               callResult = targetPhoneCallService.call(phoneNumber, this.getCallerId());
            }
            catch (Throwable t)
            {
               logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
               logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
            }
            // if we have found a voice detect, we should keep the channels open
            if ((callResult == CallConnectResult.VOICE_DETECT))
            {

            }
            else if ((callResult == CallConnectResult.MACHINE_DETECT))
            {

            }
            else
            {
               // if none of this action happened, we have to hang up this line.
               // first hang up the new line.
               targetPhoneCallService.hangup();
               targetPhoneCallService.releaseResource();
               // unhold the current call.
               getPhoneCallService().unhold();
            }
         }
         // the new CallConnectResult state.
         this.setPhoneTransferTarget(new PhoneTransferTargetObjectImpl(targetPhoneCallService, this.companyName,
                  callResult));
      }
      catch (Throwable t)
      {
         logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
         return new PhoneTransferTargetObjectImpl(targetPhoneCallService, this.companyName,
                  CallConnectResult.NO_ANSWER);
      }

      return this.getPhoneTransferTarget();
   }
   
   private TransferResult endSipAttendedTransfer()
   {
      //count if we are allowed to do transfer first
      if ( !this.isAllowTransfer() )
      {
         logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, this.companyName);
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NO_LINE.toString());
         return TransferResult.NO_LINE;
      }
      
      TransferResult targetPhoneCallState = TransferResult.ERROR;

      try
      {
         // if the phone transfer target is not initialize yet, we have to do
         // nothing but log exception message
         if (this.getPhoneTransferTarget() == null)
         {
            logError(LogMessages.PHONE_TRANSFER_NOT_START_ERROR, STRINGS[0]);
            return targetPhoneCallState;
         }

         PhoneCallService targetPhoneCallService = this.getPhoneTransferTarget().getPhoneCallService();
         if (targetPhoneCallService == null)
         {
            logError(LogMessages.PHONE_TRANSFER_NOT_START_ERROR, STRINGS[0]);
            return targetPhoneCallState;
         }
         
         // if I am using the recorded play here, I must send the recorded
         // message to the target party.
         if (this.isPlayCustomerOnHoldMessage())
         {
            // whether the current call was put on hold
            boolean decoverStatus = false;
            if (targetPhoneCallService.isConnected()
                     && ( decoverStatus = getPhoneCallService().hold())
                     && targetPhoneCallService.hold())
            {
               // only in this case, we can final try the transfer.
               targetPhoneCallState = getPhoneCallService().transfer(targetPhoneCallService);
            }
            // if we did nothing, we need to unhold the current channel.
            if (targetPhoneCallState != TransferResult.SUCCESS)
            {
               if (decoverStatus )
               {
                  getPhoneCallService().unhold();
               }
            }
         }
         else
         {
            // try to put the target call on hold.
            // after that we must transfer it, if could not, we have to make
            // it back.
            if (targetPhoneCallService.isConnected() && targetPhoneCallService.hold())
            {
               targetPhoneCallState = getPhoneCallService().transfer(targetPhoneCallService);
            }

            if (targetPhoneCallState != TransferResult.SUCCESS)
            {
               getPhoneCallService().unhold();
            }
         }

         if (targetPhoneCallState == TransferResult.SUCCESS)
         {
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_SUCCESS);
         }
         else
         {
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, targetPhoneCallState.toString());
         }

         // at the end of the transfer, we have to hang up the target line
         // first and then send the reset to the target resource pool.
         targetPhoneCallService.hangup();
         targetPhoneCallService.releaseResource();
      }
      catch (Throwable t)
      {
         logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, targetPhoneCallState.toString());
      }
      return targetPhoneCallState;
   }
   
   private TransferResult sipAttendedTransfer(String phoneNumber)
   {
      return TransferResult.NOT_SUPPORT;
   }
   
   private boolean cancelSipAttendedTransfer()
   {
      boolean isOnTransfering = true;
      //count if we are allowed to do transfer first
      if ( !this.isAllowTransfer() )
      {
         logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, this.companyName);
         isOnTransfering = false;
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NO_LINE.toString());
         return isOnTransfering;
      }
      logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_CANCEL);
      PhoneTransferTargetObject transferTarget = this.getPhoneTransferTarget();
      PhoneCallService targetPhoneCallService = transferTarget == null ? null : transferTarget.getPhoneCallService();
      if (targetPhoneCallService == null)
      {
         logError(LogMessages.PHONE_TRANSFER_NOT_START_ERROR, STRINGS[6]);
         isOnTransfering = false;
         return isOnTransfering;
      }
      // hang up the target line.
      targetPhoneCallService.hangup();
      targetPhoneCallService.releaseResource();
      // when we cancel, we must reset the current line state.
      if (this.isPlayCustomerOnHoldMessage())
      {
         // stop playing the recorded play.
         getPhoneCallService().stopPlay();
      }
      else
      {
         getPhoneCallService().unhold();
      }
      return isOnTransfering;
   }
   
   private TransferResult phoneBlindTransfer(String phoneNumber)
   {
      logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_IN_PROGRESS);
      TransferResult callResult = TransferResult.SUCCESS;

      try
      {
         callResult = getPhoneCallService().transfer(phoneNumber);
         if ( callResult == TransferResult.SUCCESS )
         {
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_SUCCESS);
         }
         else
         {
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, callResult.toString());
         }
      }
      catch (Throwable t)
      {
         logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
      }
      return callResult;
   }
   
   @SuppressExceptionLogging
   private PhoneTransferTargetObject startPhoneAttendedTransfer(String phoneNumber, String typeName, String phrase,
            boolean isLoop)
   {
      return startPhoneAttendedTransfer(phoneNumber);
   }
   
   private PhoneTransferTargetObject startPhoneAttendedTransfer(String phoneNumber)
   {
      // put the current call on hold and make the consultative call directly.
      PhoneTransferTargetObject transferTarget = null;
      PhoneCallService targetPhoneCallService = getPhoneCallService();
      try
      {
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_IN_PROGRESS);
         CallConnectResult result = CallConnectResult.NO_ANSWER;

         try
         {
            targetPhoneCallService.hold();
            result = this.makeConsultativeCall(phoneNumber);
         }
         catch (Throwable t)
         {
            result = CallConnectResult.NO_DIAL_TONE;
            logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
         }

         transferTarget = new PhoneTransferTargetObjectImpl(targetPhoneCallService, this.companyName, result);
         this.setPhoneTransferTarget(transferTarget);
         if ((result == CallConnectResult.VOICE_DETECT) || (result == CallConnectResult.MACHINE_DETECT))
         {
            // keep the current call on hold while the target is connected.
         }
         else
         {
            // if we didn't get a VOICE_DETECT or machine detect, release this
            // line again.
            targetPhoneCallService.unhold();
         }
      }
      catch (Throwable t)
      {
         logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
         transferTarget = new PhoneTransferTargetObjectImpl(targetPhoneCallService, this.companyName,
                  CallConnectResult.NO_DIAL_TONE);
         this.setPhoneTransferTarget(transferTarget);
      }
      return this.getPhoneTransferTarget();
   }
   
   private TransferResult endPhoneAttendedTransfer()
   {
      TransferResult callResult = TransferResult.ERROR;
      try
      {
         // if the phone transfer target is not initialize yet, we have to do
         // nothing but log exception message
         if (this.getPhoneTransferTarget() == null)
         {
            logError(LogMessages.PHONE_TRANSFER_NOT_START_ERROR, STRINGS[0]);
            return callResult;
         }

         PhoneCallService targetPhoneCallService = this.getPhoneTransferTarget().getPhoneCallService();
         if (targetPhoneCallService == null)
         {
            logError(LogMessages.PHONE_TRANSFER_NOT_START_ERROR, STRINGS[0]);
            return callResult;
         }
         // only transfer when the target line is connected.
         if (targetPhoneCallService.isConnected())
         {
            callResult = getPhoneCallService().transfer(targetPhoneCallService);
         }

         if (callResult == TransferResult.SUCCESS)
         {
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_SUCCESS);
         }
         else
         {
            // on failure, take the current call off hold.
            getPhoneCallService().unhold();
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, callResult.toString());
         }
      }
      catch (Throwable t)
      {
         logError(LogMessages.PHONE_TRANSFER_FAILED, t.getMessage());
         logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, callResult.toString());
      }
      return callResult;
   }
   
   private TransferResult phoneAttendedTransfer(String phoneNumber)
   {
      return ((LineWrapper) getPhoneCallService()).attendedTransfer(phoneNumber);
   }
   
   private boolean cancelPhoneAttendedTransfer()
   {
      boolean isOnTransfering = true;
      // release the target resource link
      logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_CANCEL);
      PhoneTransferTargetObject transferTarget = this.getPhoneTransferTarget();
      PhoneCallService targetPhoneCallService = transferTarget == null ? null : transferTarget.getPhoneCallService();
      if (targetPhoneCallService == null)
      {
         logError(LogMessages.PHONE_TRANSFER_NOT_START_ERROR, STRINGS[6]);
         isOnTransfering = false;
         return isOnTransfering;
      }
      // take the line off hold.
      targetPhoneCallService.unhold();
      return isOnTransfering;
   }
   
   private void setVoiceMessage(VoiceMessage voiceMessage)
   {
      this.voiceMessage = voiceMessage;
   }

   public VoiceMessageService getVoiceMessageService()
   {
      return voiceMessageService;
   }

   public void setVoiceMessageService(VoiceMessageService voiceMessageService)
   {
      this.ensureValidParameter(voiceMessageService);
      this.voiceMessageService = voiceMessageService;
   }

   public EventService getEventService()
   {
      return eventService;
   }

   public void setEventService(EventService eventService)
   {
      this.eventService = eventService;
   }

   private String getCallerId()
   {
      return callerId;
   }


   private PhoneTransferTargetObject getPhoneTransferTarget()
   {
      return phoneTransferTarget;
   }

   private void setPhoneTransferTarget(PhoneTransferTargetObject phoneTransferTarget)
   {
      this.phoneTransferTarget = phoneTransferTarget;
   }

   private boolean isPlayCustomerOnHoldMessage()
   {
      return playCustomerOnHoldMessage;
   }

   private void setPlayCustomerOnHoldMessage(boolean playCustomerOnHoldMessage)
   {
      this.playCustomerOnHoldMessage = playCustomerOnHoldMessage;
   }


   public OrganizationService getOrganizationService()
   {
      return organizationService;
   }

   public void setOrganizationService(OrganizationService organizationService)
   {
      this.organizationService = organizationService;
   }

   public ContactSessionService getContactSessionService()
   {
      return contactSessionService;
   }

   public void setContactSessionService(ContactSessionService contactSessionService)
   {
      this.contactSessionService = contactSessionService;
   }

   public NotificationService getNotificationService()
   {
      return notificationService;
   }

   public void setNotificationService(NotificationService notificationService)
   {
      this.notificationService = notificationService;
   }

   private String getCompanyName()
   {
      return companyName;
   }

   public void setCompanyName(String companyName)
   {
      this.companyName = companyName;
   }

   public Notification getCurrentNotification()
   {
      return currentNotification;
   }
   
   @InterpreterAccessable
   public void setCurrentNotificationId(long notificationId)
   {   
     Notification notification = this.notificationService.getNotification(notificationId);
     if ( notification == null )
     {
        logError(LogMessages.PHONE_INVALID_NOTIFICATION, notificationId);
        this.currentNotification = null;
     }
     else
     {
        this.currentNotification = notification;
     }
   }

   public AuditService getAuditService()
   {
      return auditService;
   }

   public void setAuditService(AuditService auditService)
   {
      this.auditService = auditService;
   }

   // decodes an entry of the string table
   private static String decode(String encoded)
   {
      char[] chars = encoded.toCharArray();
      if (chars.length == 1)
      {
         chars[0] ^= 3;
      }
      for (int i = 0; i < chars.length; i++)
      {
         int mask;
         switch (i % 5)
         {
            case 0:
               mask = 43;
               break;
            case 1:
               mask = 67;
               break;
            case 2:
               mask = 33;
               break;
            case 3:
               mask = 116;
               break;
            default:
               mask = 3;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

}
