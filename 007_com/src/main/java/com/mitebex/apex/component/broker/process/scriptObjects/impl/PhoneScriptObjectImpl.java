/*
 * Exposes one telephone call to the script interpreter: methods marked @InterpreterAccessable let
 * a script pick up, dial, play prompts, collect DTMF, alpha or speech input, record, and transfer
 * the call, and most of them forward to an injected PhoneCallService. Services and call state are
 * set through setters before use; the getters for the phone, locale and resource services and for
 * the contact session throw TelviRoUninitializedException while unset. Most call methods re-raise
 * a PhoneHangupException as a new one and wrap other failures in FailedToExecuteScriptException,
 * while the play-style methods only log non-hangup failures. Attended transfers share state across
 * calls: startAttendedTransfer stores the target leg and the hold-message flag that
 * endAttendedTransfer and cancelAttendedTransfer read, and checkAllowTransfer must have set
 * allowTransfer beforehand. Transfer steps write audit events against the notification chosen with
 * setCurrentNotificationId.
 */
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
public class PhoneScriptObjectImpl extends TelviRoScriptObjectImpl implements PhoneScriptObject {
    
   /**
    * Name given to the instance by the no-argument constructor.
    */
   private static final String OBJECT_NAME = decode(toKeyedChars(""));
   /**
    * Timeout used by getAlpha and getDigits when none is given or a zero or negative one is
    * passed; package-private so other classes in the package can share it.
    */
   static final int DEFAULT_GET_DIGITS_TIMEOUT = 60;
   /**
    * Maximum wait passed by the one-argument waitForSilence; a silence duration larger than this
    * value makes that call fail validation.
    */
   private static final int DEFAULT_MAX_WAIT_TIMEOUT = 120000;
   /**
    * Recording limit used when record gets a non-positive maxLength, and the fixed limit for
    * recordVoiceMessage.
    */
   private final static int DEFAULT_MAX_RECORDING_LENGTH = 180;  
   /**
    * Stop tones passed by the getAlpha and getDigits overloads that do not take any.
    */
   static final String DEFAULT_STOP_TONES = decode(toKeyedChars(""));
   
   /**
    * The fields marked transient are left out of Java serialization, so a deserialized instance
    * needs these services injected again before use.
    */
   private transient OrganizationService organizationService;
   private transient NotificationService notificationService;
   private transient ContactSessionService contactSessionService;
   private transient AuditService auditService;
   /**
    * Organization name used to look up this organization's id in checkAllowTransfer and passed to
    * every transfer target object built in the transfer methods.
    */
   private transient String companyName;
   
   /**
    * Notification that transfer audit events are recorded against; while null,
    * logTransferAuditEvent writes nothing. Set through setCurrentNotificationId.
    */
   private Notification currentNotification;
    
    
    /**
     * The eventDomain is required when playing event recordings.
     */
    private String eventDomain = null;
    /**
     * Line passed to initialize on the cloned call service that carries an attended transfer's
     * target leg.
     */
    private int lineNumber;
    /**
     * Number substituted for the callback placeholder in phrases given to play.
     */
    private String nodeCallbackNumber; 
    /**
     * Caller id passed to call() in makecall and in both startAttendedTransfer variants; null
     * until setCallerId is used.
     */
    private String callerId; 
   
    /**
     * Source of the phone number that formatDialstring turns into a dial string.
     */
    private transient ContactSession contactSession = null;
    private transient PhoneCallService phoneCallService;
    private transient LocaleService localeService;
    private transient ResourceService resourceService;
    private transient VoiceMessageService voiceMessageService;
    private transient EventService eventService;
    /**
     * Voice message bound to this call, created by recordVoiceMessage and read by
     * playVoiceMessage, deleteVoiceMessage and isVoiceMessage; unlike the services it is not
     * transient.
     */
    private VoiceMessage voiceMessage;
    /**
     * Target leg of the attended transfer in progress, stored by startAttendedTransfer and read by
     * hangup, endAttendedTransfer and cancelAttendedTransfer.
     */
    private transient PhoneTransferTargetObject phoneTransferTarget;
    /**
     * Result of the last checkAllowTransfer; it stays false until that runs, which makes the
     * attended-transfer methods refuse with NO_LINE.
     */
    private transient boolean allowTransfer;
    /**
     * True when the caller hears a message during an attended transfer, false when the main call
     * was put on hold instead; endAttendedTransfer and cancelAttendedTransfer choose their steps
     * by it.
     */
    private boolean playCustomerOnHoldMessage;

    /**
     * Encoded texts used for logging, placeholders and defaults, decoded once at class load.
     */
    private static final String[] STRINGS = {
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars("")),
        decode(toKeyedChars(""))
    };

    /**
     * Empty constructor will add it's own object name  
     */
    public PhoneScriptObjectImpl() {
        super();
        
        setName(OBJECT_NAME);
    }
    
    /**
     * Constructor 
     * @param name
     */
    public PhoneScriptObjectImpl(String name) {
       super();

       setName(name);
       // Only this constructor assigns an object key, and a random UUID gives each such instance a
       // distinct one.
       setObjectKey(UUID.randomUUID().toString());
    }
    
    /**
     * Constructor with a name and the wrapped object.
     * @param name
     * @param object
     */
    public PhoneScriptObjectImpl(String name, Object object) {
        super();
        
        setName(name);
        // No object key is set here, unlike the name-only constructor.
        setObject(object);
    }
    
    public ContactSession getContactSession() {
       // Fails with TelviRoUninitializedException instead of returning null, so formatting a dial
       // string before a session is set gives a clear error.
       if (contactSession == null) {
           throw new TelviRoUninitializedException(logString(LogMessages.INVALID_CONTACT));
       }
       return contactSession;
    }
    
    public void setContactSession(ContactSession contactSession) {
       // The inherited ensureValidParameter check runs before the field is replaced; the services
       // with plain setters further down skip it.
       ensureValidParameter(contactSession);
       
       this.contactSession = contactSession;
    }
    
    public LocaleService getLocaleService() {
       if (localeService == null) {
           throw new TelviRoUninitializedException(logString(LogMessages.INVALID_LOCAL_SERVICE));
       }
       return localeService;
    }

    public void setLocaleService(LocaleService localeService) {
       ensureValidParameter(localeService);
       
       this.localeService = localeService;
    }
    
   public ResourceService getResourceService() {
      if (resourceService == null) {
          throw new TelviRoUninitializedException(logString(LogMessages.INVALID_RES_SERVICE));
      }
       return resourceService;
   }

   public void setResourceService(ResourceService resourceService) {
      ensureValidParameter(resourceService);
      
      this.resourceService = resourceService;
   }
    
   @Override
   @InterpreterAccessable
   @SuppressExceptionLogging
   public void clearDtmf() {
      logDebug(LogMessages.PHONE_API, STRINGS[13]);
      
      // A hangup is re-raised as a fresh PhoneHangupException carrying the caught exception's
      // text; its catch comes before the general one so a hangup reaches the script apart from
      // other failures, which are logged and wrapped in FailedToExecuteScriptException. The same
      // pattern repeats through the call methods below.
      try {
         getPhoneCallService().clearDTMF();        
        } catch (PhoneHangupException e) {
           throw new PhoneHangupException(e.toString());
        } catch (Exception e) {
           logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
           throw new FailedToExecuteScriptException(e);
        }
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public void flash() {
       logDebug(LogMessages.PHONE_API, STRINGS[5]);
       
       try {
          getPhoneCallService().flash();        
         } catch (PhoneHangupException e) {
            throw new PhoneHangupException(e.toString());
         } catch (Exception e) {
            logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
            throw new FailedToExecuteScriptException(e);
         }
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public String formatDialstring() {
       logDebug(LogMessages.PHONE_API, STRINGS[15]);
       
       String normalizedPhoneNumber = "";
        
        try {
           // The session's phone number goes through getDialString, which fills in a missing
           // country code and extension on that PhoneNumber before the phone-class handler formats
           // it.
           PhoneNumber phoneNumber = getContactSession().getPhoneNumber();
           String dialString = getDialString(phoneNumber);          
           
           normalizedPhoneNumber = "" + dialString + "";
        } catch (PhoneHangupException e) {
           throw new PhoneHangupException(e.toString());
        } catch (Exception e) {
           logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
           throw new FailedToExecuteScriptException(e);
        }
        
        return normalizedPhoneNumber;
    }
    
    @Override
    @InterpreterAccessable
    public String getAlpha(int size) {
       return getAlpha(size, DEFAULT_GET_DIGITS_TIMEOUT, DEFAULT_STOP_TONES);
    }    

    @Override
    @InterpreterAccessable
    public String getAlpha(int size, int timeout) {    
       return getAlpha(size, timeout, DEFAULT_STOP_TONES);
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public String getAlpha(int size, int timeout, String stopTones) {
       logDebug(LogMessages.PHONE_API, STRINGS[1]);
       
       String alpha = "";
       
       // A zero or negative timeout falls back to DEFAULT_GET_DIGITS_TIMEOUT; for example
       // getAlpha(5, 0) asks the service for up to 5 characters with timeout 60 and the default
       // stop tones.
       int timeoutLength = timeout;
       if(timeoutLength <= 0){
          timeoutLength = DEFAULT_GET_DIGITS_TIMEOUT;
       }

       try {
          alpha = getPhoneCallService().getAlpha(size, timeoutLength, stopTones);
       } catch (PhoneTimeoutException e) {
          alpha = "";
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
       
       return alpha;
    }
    
    @Override
    @InterpreterAccessable
    public String getDigits(int size) {
       return getDigits(size, DEFAULT_GET_DIGITS_TIMEOUT, DEFAULT_STOP_TONES);
    }    

    @Override
    @InterpreterAccessable
    public String getDigits(int size, int timeout) {    
       return getDigits(size, timeout, DEFAULT_STOP_TONES);
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public String getDigits(int size, int timeout, String stopTones) {
       logDebug(LogMessages.PHONE_API, STRINGS[19]);
       
       String digits = "";
       
       // Same fallback as getAlpha: getDigits(4, -1) becomes a request for 4 digits with timeout
       // 60.
       int timeoutLength = timeout;
       if(timeoutLength <= 0){
          timeoutLength = DEFAULT_GET_DIGITS_TIMEOUT;
       }

       try {
          digits = getPhoneCallService().getDTMF(size, timeoutLength, stopTones);
       } catch (PhoneTimeoutException e) {
          digits = "";
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
       
       return digits;
    }

    @Override
    @InterpreterAccessable
    public String getVoice(String grammars) {
       // The omitted domain, timeout and digit map are passed on as null, and the four-argument
       // form hands them unchanged to getASR.
       return getVoice(grammars, null, null, null);
    }
    
    @Override
    @InterpreterAccessable
    public String getVoice(String grammars, String domain) {
       return getVoice(grammars, domain, null, null);
    }

    @Override
    @InterpreterAccessable
    public String getVoice(String grammars, String domain, String timeout) {
       return getVoice(grammars, domain, timeout, null);
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public String getVoice(String grammars, String domain, String timeout, String digitMap) {
       logDebug(LogMessages.PHONE_API, STRINGS[28]);
       
       String voice = "";

       try {
          // There is no separate timeout branch here, so unlike getDigits a recognition timeout
          // gets no empty-string fallback and is treated by the catches below.
          voice = getPhoneCallService().getASR(grammars, domain, timeout, digitMap);
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
       
       return voice;
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public void hangup() {
       logDebug(LogMessages.PHONE_API, STRINGS[7]);
       
       // The stored attended-transfer target leg, if there is one, is hung up first; its failure
       // is only warned about and its resource is released in finally, so it cannot stop the main
       // call from being ended.
       PhoneTransferTargetObject phoneTransferTargetObject = getPhoneTransferTarget();
       PhoneCallService transferCall = null;
       if(phoneTransferTargetObject != null) {
          transferCall = phoneTransferTargetObject.getPhoneCallService();
       }
       
       if(transferCall != null) {
          try {
             transferCall.hangup();
          } catch (Exception e) {
             logWarn(LogMessages.PHONE_SCRIPT_EXCEPTION, e);
          } finally {
             transferCall.releaseResource();
          }
       }
       
       // Unlike most methods here, a PhoneHangupException from the main call is not singled out:
       // any failure is logged and wrapped, and the main call's resource is released in finally
       // whether hangup succeeded or not.
       try {
          getPhoneCallService().hangup();
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       } finally {
           getPhoneCallService().releaseResource();
       }
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public void pickup() {
       logDebug(LogMessages.PHONE_API, STRINGS[20]);
       try {
          getPhoneCallService().pickup();
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
    }


    @Override
    @SuppressExceptionLogging
    @InterpreterAccessable
    public CallConnectResult makecall(String numberToDial) {
       // The one-argument form dials with a timeout of 120.
       return makecall(numberToDial, 120);
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public CallConnectResult makecall(String numberToDialString, String timeout) {
       // The timeout text is parsed first: "45" gives 45, while "abc" logs a warning and gives
       // 120.
       return makecall(numberToDialString, validateCallTimeoutTime(timeout));
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public CallConnectResult makecall(String numberToDialString, int timeout) {
       numberToDialString = StringUtility.unquote(numberToDialString);
       
       // The call timeout is set on the service before dialing, with non-positive values replaced
       // by 120, so makecall(number, 0) dials with 120.
       getPhoneCallService().setCallTimeout(validateCallTimeoutTime(timeout));
       
       logDebug(LogMessages.PHONE_API, STRINGS[18]);
       String extension = "";
       
       int delimiterIndex = numberToDialString.lastIndexOf("");
       if(delimiterIndex > 0) {
          extension = numberToDialString.substring(delimiterIndex + 1);
          numberToDialString = numberToDialString.substring(0, delimiterIndex);
       }
       
       // NO_ANSWER is only a starting value; call() either replaces it or throws, and a throw ends
       // the method through the wrapped exception.
       CallConnectResult result = CallConnectResult.NO_ANSWER;
       try {
          result = getPhoneCallService().call(numberToDialString, getCallerId());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
       
       // The extension is dialed only after a person or machine answered and only when one was
       // split off above; otherwise the first call result is returned unchanged.
       if((result == CallConnectResult.VOICE_DETECT || result == CallConnectResult.MACHINE_DETECT) && extension.length() > 0) {
          try {
             result = getPhoneCallService().callExtension(extension);
          } catch (Exception e) {
             logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
             throw new FailedToExecuteScriptException(e);
          }
       }
       
       return result;
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public CallConnectResult makePhoneCall(String countryCode, String areaCode, String numberToDial, String extension) {
       // Defaults the timeout to 120, matching makecall.
       return makePhoneCall(countryCode, areaCode, numberToDial, extension, 120);
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public CallConnectResult makePhoneCall(String countryCode, String areaCode, String numberToDial, String extension, String timeout) {
       return makePhoneCall(countryCode, areaCode, numberToDial, extension, validateCallTimeoutTime(timeout));
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public CallConnectResult makePhoneCall(String countryCode, String areaCode, String numberToDial, String extension, int timeout) {
       logDebug(LogMessages.PHONE_API, STRINGS[24]);
       
       String numberToDialString = "";
       
       try {
          // The parts are packed into a PhoneNumber so the same getDialString path used by
          // formatDialstring builds the dial string, which makecall then dials with the given
          // timeout.
          PhoneNumber phoneNumber = new PhoneNumber();
          phoneNumber.setAreaCode(areaCode);
          phoneNumber.setCountryCode(countryCode);
          phoneNumber.setNumber(numberToDial);
          phoneNumber.setExtension(extension);
        
          String dialString = getDialString(phoneNumber);
          
          return makecall(dialString, timeout);
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
    }

    @Override
    @InterpreterAccessable
    public void play(String type, Object phrase) {
       // The shorter play forms pass an empty domain and no barge-in; a null phrase fails at
       // toString before anything is played.
       play(type, phrase.toString(), "", false);
    }
    
    
    @Override
    @InterpreterAccessable
    public void play(String type, Object phrase, String domain) {
       play(type, phrase.toString(), domain, false);
    }

    @Override
    @InterpreterAccessable
    public void play(String type, Object phrase, boolean allowBargeIn) {
       play(type, phrase.toString(), "", allowBargeIn);
    }
    
    @Override
    @SuppressExceptionLogging
    @InterpreterAccessable
    public void play(String type, Object phrase, String domain, boolean allowBargeIn) {
        logDebug(LogMessages.PHONE_API, STRINGS[8]);
        
        /**
         * Need to be of type String for replace operation below.
         */
        String p = phrase.toString();
        // The callback placeholder is replaced case-insensitively with nodeCallbackNumber before
        // playback; an empty phrase skips the replacement.
        if (!StringUtility.isEmptyString(p)) {
            p = StringUtility.caseInsensitiveReplace(p, STRINGS[10], getNodeCallbackNumber());
        }
        try {
            // The eventDomain set through setEventDomain goes along with the caller's domain, and
            // the type name is mapped through getPlayType.
            getPhoneCallService().play(getPlayType(type), p, domain, eventDomain, allowBargeIn);
        } catch (PhoneHangupException e) {
            throw new PhoneHangupException(e.toString());
        } catch (Exception e) {
            // Other failures only produce a warning naming the phrase, so a prompt that cannot be
            // played lets the script carry on.
            logWarn(LogMessages.PHONE_API, STRINGS[9] + p
                    + STRINGS[3] + e.toString());
        }
    }
    
    @Override
    @SuppressExceptionLogging
    @InterpreterAccessable
    public void playRecording(String recordingId, Object timeout, String allowDTMF) {
       // The recording's type is looked up through getRecordingType before the four-argument form
       // plays it.
       String type = getRecordingType(recordingId, allowDTMF);
       playRecording(type, recordingId, timeout, allowDTMF);
    }

	@Override
	@SuppressExceptionLogging
	@InterpreterAccessable
	public void playRecording(String type, String recordingId, Object timeout, String allowDTMF) {
		logDebug(LogMessages.PHONE_API, STRINGS[11]);
		try {
			// The recording domain is fetched from the resource service on each call; as in play,
			// failures other than a hangup are only logged as warnings.
			getPhoneCallService().play(getPlayType(type), timeout.toString(), "", getRecordingDomain(recordingId), allowDTMF);
		} catch (PhoneHangupException e) {
			throw new PhoneHangupException(e.toString());
		} catch (Exception e) {
			logWarn(LogMessages.PHONE_API, STRINGS[12]
					+ timeout.toString() + STRINGS[3] + e.toString());
		}
	}
    
    
    @Override
    @SuppressExceptionLogging
    @InterpreterAccessable
    public void playDate(long date, String timezone, String domain) {
       // Plays the date without allowing interruption.
       playDate(date, timezone, domain, false);
    }
    
    @Override
    @SuppressExceptionLogging
    @InterpreterAccessable
    public void playDate(long date, String timezone, String domain, boolean interrupt) {
       logDebug(LogMessages.PHONE_API, STRINGS[4]);
        
       try {
          // TimeZone.getTimeZone returns GMT for an unknown ID instead of failing, so a misspelt
          // zone plays the date in GMT; the date argument is milliseconds since the epoch, as
          // java.util.Date expects.
          TimeZone tz = TimeZone.getTimeZone(timezone);
          Date d = new Date(date);
          getPhoneCallService().playDate(d, tz, domain, interrupt);
       } catch (PhoneHangupException e) {
          // The caught hangup exception is rethrown itself, whereas the other methods build a new
          // one.
          throw e;
       } catch (Exception e) {
          logWarn(LogMessages.PHONE_API, STRINGS[2] + date + STRINGS[3] + e.toString());
       }
    }

    @Override
    @InterpreterAccessable
    public void record(String type, String recordingName) {
       // The shorter record forms pass maxLength 0, which becomes the 180 default below, stopOnKey
       // true and a null language.
       record(type, recordingName, null, 0, true, null);
    }
    
    @Override
    @InterpreterAccessable
    public void record(String type, String recordingName, String domain) {
       record(type, recordingName, domain, 0, true, null);
    }
    
    @Override
    @InterpreterAccessable
    public void record(String type, String recordingName,  String domain, int maxLength) {
       record(type, recordingName, domain, maxLength, true, null);
    }
    
    @Override
    @InterpreterAccessable
    public void record(String type, String recordingName, String domain, int maxLength, boolean stopOnKey) {
       record(type, recordingName, domain, maxLength, stopOnKey, null);
    }
    
    @Override
    @InterpreterAccessable
    public void record(String type, String recordingName, String domain, String language) {
       record(type, recordingName, domain, 0, true, language);
    }
    
    @Override
    @InterpreterAccessable
    public void record(String type, String recordingName, String domain, int maxLength, String language) {
       record(type, recordingName, domain, maxLength, true, language);
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public void record(String type, String recordingName, String domain, int maxLength, boolean stopOnKey, String language) {
       logDebug(LogMessages.PHONE_API, STRINGS[22]);
       
       int maxRecordTime = maxLength;
       // For example record(type, name, domain, 0) records up to 180, and record(type, name,
       // domain, 30) up to 30.
       if(maxRecordTime <= 0) {
          maxRecordTime = DEFAULT_MAX_RECORDING_LENGTH;
       }
       
       try {
          // A null language picks the service overload that takes no language argument.
          if(language == null) {
             getPhoneCallService().record(getPlayType(type), recordingName, domain, maxRecordTime, stopOnKey);
          } else {
             getPhoneCallService().record(getPlayType(type), recordingName, domain, maxRecordTime, stopOnKey, language);
          }
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
    }   

    @Override
    @InterpreterAccessable
    public void setLanguage(String domain, String language) {
       setLanguage(language);
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public void setLanguage(String language) {
       try {
          getPhoneCallService().setLanguage(language);
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
    }
    
    @Override
    @InterpreterAccessable
    public void setEventDomain(String eventDomain) {
       // Stored without checks, null included, and passed to later play, loopPlay and
       // asynchSpecialPlay calls.
       this.eventDomain = eventDomain;
    }

    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public void setTtsPersonality(String personality) {
       try {
          getPhoneCallService().setTtsPersonality(personality);
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public Object getProperty(String property) {
       logDebug(LogMessages.PHONE_API, STRINGS[16]);
       
       Object returnValue = null;
       try {
          returnValue = getPhoneCallService().getParameter(property);
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }

       return returnValue;
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public void setProperty(String param, Object value) {
       logDebug(LogMessages.PHONE_API, STRINGS[26]);
       try {
          getPhoneCallService().setParameter(param, value);
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public boolean isRecording(String type, String phrase) {
       // Checks without a domain or language; the four-argument form chooses the service overload
       // by whether language is null.
       return isRecording(type, phrase, null);
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public boolean isRecording(String type, String phrase, String domain) {
       return isRecording(type, phrase, domain, null);
    }
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public boolean isRecording(String type, String phrase, String domain, String language) {
       logDebug(LogMessages.PHONE_API, STRINGS[0]);
       boolean recordingExists = false;
       try {
          if(language == null) {
             recordingExists = getPhoneCallService().isRecording(getPlayType(type), phrase, domain);
          } else {
             recordingExists = getPhoneCallService().isRecording(getPlayType(type), phrase, domain, language);
          }
       } catch (PhoneHangupException e) {
          throw new PhoneHangupException(e.toString());
       } catch (Exception e) {
          logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
          throw new FailedToExecuteScriptException(e);
       }
       
       return recordingExists;
    }

    /**
     * Posts an internal event indicating that the notification was delivered to the device.
     */
    @Override
    @InterpreterAccessable
    public void deviceDelivered(Long notifId) {
       // The event carries the notification id and this component's node and is posted on the node
       // component context.
       ProcessNotificationResponseMessage event = NotificationStatusEventFactory.getInstance().createDeviceDeliveredEvent(notifId, getNodeComponentContext().getNodeComponentModel().getNode());
       getNodeComponentContext().post(event);
    }
    
    @Override
    @InterpreterAccessable
    public String getCallBackPhoneNumber() {
    	// Comes from the phone service and is separate from nodeCallbackNumber, which play
    	// substitutes into phrases.
    	return getPhoneCallService().getCallBackNumber();
    }
    
    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
	public boolean waitForSilence(int minSilenceDuration) {
    	
		// Delegates with DEFAULT_MAX_WAIT_TIMEOUT (120000) as the maximum wait.
		return waitForSilence(minSilenceDuration, DEFAULT_MAX_WAIT_TIMEOUT);
	}

    
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
	public boolean waitForSilence(int minSilenceDuration, int maxWaitTime) {
		logDebug(LogMessages.PHONE_API, STRINGS[27]);

		// Both values must be positive and the maximum must not be shorter than the silence asked
		// for: (500, 1000) passes, while (1000, 500) and (0, 1000) throw
		// FailedToExecuteScriptException before the phone service is touched.
		if (minSilenceDuration <= 0 || maxWaitTime <= 0
				|| maxWaitTime < minSilenceDuration) {
			throw new FailedToExecuteScriptException(logString(
					LogMessages.PHONE_INVALIDE_WAIT_SILENCE,
					minSilenceDuration, maxWaitTime));
		}

		return getPhoneCallService().waitForSilence(minSilenceDuration,
				maxWaitTime);
	}
	
    /**
     * Maps a script type name onto one of ten PlayType constants by comparing case-insensitively
     * with each constant's toString, so letter case in the script does not matter. An unknown name
     * is logged and treated as CHARACTERS; a null name throws NullPointerException at the first
     * comparison.
     */
    private PlayType getPlayType(String type) {
       if(type.equalsIgnoreCase(PlayType.PHRASE.toString())) {
          return PlayType.PHRASE;
       }
       
       if(type.equalsIgnoreCase(PlayType.NAME.toString())) {
          return PlayType.NAME;
       }
       
       if(type.equalsIgnoreCase(PlayType.MESSAGE.toString())) {
          return PlayType.MESSAGE;
       }
       
       if(type.equalsIgnoreCase(PlayType.CHARACTERS.toString())) {
          return PlayType.CHARACTERS;
       }
       
       if(type.equalsIgnoreCase(PlayType.NUMBER.toString())) {
          return PlayType.NUMBER;
       }
       
       if(type.equalsIgnoreCase(PlayType.MONEY.toString())) {
          return PlayType.MONEY;
       }
       
       if(type.equalsIgnoreCase(PlayType.ORDINAL.toString())) {
          return PlayType.ORDINAL;
       }
       
       if(type.equalsIgnoreCase(PlayType.DATE.toString())) {
          return PlayType.DATE;
       }
       
       if(type.equalsIgnoreCase(PlayType.DTMF.toString())) {
          return PlayType.DTMF;
       }

       if(type.equalsIgnoreCase(PlayType.TTS.toString())) {
          return PlayType.TTS;
       }
       
       // DEFAULT
       logWarn(LogMessages.PHONE_UNSUPPORTED_PLAY_TYPE, type);
       return PlayType.CHARACTERS;       
    }
    
    private PhoneCallService getPhoneCallService() {
       // All phone operations reach the service through this check, so a script running before
       // setPhoneCallService fails with TelviRoUninitializedException.
       if (phoneCallService == null) {
           throw new TelviRoUninitializedException(logString(LogMessages.INVALID_LINEWRAPPER));
       }
        return phoneCallService;
    }

    public void setPhoneCallService(PhoneCallService phoneCallService) {
       ensureValidParameter(phoneCallService);
       
        this.phoneCallService = phoneCallService;
    }
    
    /**
     * Builds the dialable string with a PhoneClassHandler set up from the engine's phone classes
     * and the locale service, applied for this line's phone class. Beforehand an empty country
     * code is replaced by a default and an extension that isEmptyString reports as empty is set to
     * the empty string; these writes land on the PhoneNumber passed in.
     */
    private String getDialString(PhoneNumber phone) {
        String digitString = ""; 

        try {
            PhoneClassHandler classHandler = new PhoneClassHandler();
            classHandler.setPhoneClasses(getPhoneCallService().getEnginePhoneClasses());
            classHandler.setLocaleService(getLocaleService());

            if(StringUtility.isEmptyString(phone.getCountryCode())) {
               phone.setCountryCode(STRINGS[21]);
            }
            
            if(StringUtility.isEmptyString(phone.getExtension())) {
               phone.setExtension("");
            }
            
            digitString = classHandler.perform(phone, getPhoneCallService().getPhoneLineClass());
        } catch (PhoneHangupException e) {
           throw new PhoneHangupException(e.toString());
        } catch (Exception e) {
           logThrowable(e, LogMessages.PHONE_SCRIPT_EXCEPTION);
           throw new FailedToExecuteScriptException(e);
        }
        
        return digitString;
    }

    public void setNodeCallbackNumber(String nodeCallback) {
       this.nodeCallbackNumber = nodeCallback;
    }
    
    public String getNodeCallbackNumber() {
       return nodeCallbackNumber;
    }
    
    @SuppressExceptionLogging
    private int validateCallTimeoutTime(String timeout){
       int timeoutTime = 0;
       try{
          timeoutTime = Integer.parseInt(timeout);
          
       }catch(NumberFormatException ex){
          timeoutTime = 120;
          logWarn(LogMessages.PHONE_INVALID_TIMEOUT, timeout, timeoutTime);
       }
       return validateCallTimeoutTime(timeoutTime);
       
    }
    
    /**
     * Zero or negative becomes 120; positive values pass unchanged with no upper limit.
     */
    private int validateCallTimeoutTime(int timeoutTime){
       int validatedTime;
       if(timeoutTime <= 0){
          validatedTime = 120;
       }else{
          validatedTime = timeoutTime;
       }
       return validatedTime;
    }

 	@Override
 	@InterpreterAccessable
	public String getRecordingType(String recordingId, String domain) {
    	return getRecordingType(recordingId, domain, false);
    }

 	@Override
 	@InterpreterAccessable
	public String getRecordingType(String recordingId, String domain, boolean allowDialStrings) {    	
      // A null type from the resource service reaches the script as an empty string instead of
      // null.
      PlayType type = getResourceService().getRecordingPlayType(recordingId, domain, allowDialStrings);
	   return type == null ? "" : type.toString();
	}

	@Override
	@InterpreterAccessable
	public String getRecordingDomain(String recordingId) {
		return getResourceService().getRecordingDomain(recordingId);
	}

	@Override
	@InterpreterAccessable
	public String getRecordingFilename(String recordingId, String language) {
	    // The id must parse as a long (Long.parseLong throws otherwise), and a found detail must
	    // be a ResourceItemDetailImpl for the cast; an unknown id returns an empty name.
	    ResourceItemDetailImpl r = (ResourceItemDetailImpl) getRecording(recordingId);
	    if (r == null) {
	        return "";
	    }
        return r.getBaseFileName();
	}
    
    /**
     * Deletes a recording of the given type, domain and language.
     */
	@Override
	@InterpreterAccessable
	public void deleteRecording(String recordingName,
			String recordingTypeAsString, String domain, String language) {
		// Set the type
		PlayType recordingType = PlayType.PHRASE;
		// Only NAME and MESSAGE are recognised, compared case-insensitively; any other text
		// deletes as PHRASE, and a null type throws NullPointerException.
		if (recordingTypeAsString.equalsIgnoreCase(PlayType.NAME.toString())) {
			recordingType = PlayType.NAME;
		} else if (recordingTypeAsString.equalsIgnoreCase(PlayType.MESSAGE.toString())) {
			recordingType = PlayType.MESSAGE;
		}

		getPhoneCallService().deleteRecording(recordingName, recordingType, domain, language);
	}
    

	@Override
	@InterpreterAccessable
	public void playVoiceMessage() {
		// Nothing is played when no voice message is attached.
		if (getVoiceMessage() != null) {
			VoiceMessage voiceMessage = getVoiceMessage();
			getPhoneCallService().play(PlayType.MESSAGE,
					voiceMessage.getPhrase(), "", voiceMessage.getDomain(),
					voiceMessage.getLanguage());
		}
	}

	@Override
	@InterpreterAccessable
	public void recordVoiceMessage(String language) {
		// A new message with a random phrase is created in the domain from the STRINGS table and
		// persisted first, then recorded under that phrase and domain with the 180 limit and stop
		// on key.
		VoiceMessage voiceMessage = attachDynamicVoiceMessage(STRINGS[17],
				language);
		getPhoneCallService().record(PlayType.MESSAGE,
				voiceMessage.getPhrase(), voiceMessage.getDomain(),
				DEFAULT_MAX_RECORDING_LENGTH, true, language);
	}

	@Override
	@InterpreterAccessable
	public void deleteVoiceMessage() {
		if (getVoiceMessage() != null) {
			VoiceMessage voiceMessage = getVoiceMessage();
			// The recording is removed from the phone service first, then the stored message
			// record, and the field is cleared; with no message attached nothing happens.
			getPhoneCallService().deleteRecording(voiceMessage.getPhrase(),
					PlayType.MESSAGE, voiceMessage.getDomain(),
					voiceMessage.getLanguage());
			deleteDynamicVoiceMessage();
		}
	}

	@Override
	@InterpreterAccessable
	public boolean isVoiceMessage() {
		boolean isRecording = false;

		// Without an attached message the answer is false and the phone service is not asked.
		if (getVoiceMessage() == null) {
			return isRecording;
		}

		VoiceMessage voiceMessage = getVoiceMessage();
		isRecording = getPhoneCallService().isRecording(PlayType.MESSAGE,
				voiceMessage.getPhrase(), voiceMessage.getDomain(),
				voiceMessage.getLanguage());
		return isRecording;
	}
    
	@Override
	@InterpreterAccessable
	public boolean hasAttachedVoiceMessages(EventScriptObject object) {
		boolean hasVoiceMessages = false;

		// The script object must be an EventScriptObjectImpl or the cast throws
		// ClassCastException; the event is reloaded by id through the event service instead of
		// being read from the script object.
		long eventId = ((EventScriptObjectImpl) object).getEvent().getId();
		EventImpl event = (EventImpl) getEventService().getEvent(eventId);

		if (event.getVoiceMessage() != null) {
			hasVoiceMessages = true;
		}
		return hasVoiceMessages;
	}

	@Override
	@InterpreterAccessable    
	public void playAttachedVoiceMessages(EventScriptObject object) {
		long eventId = ((EventScriptObjectImpl) object).getEvent().getId();
		EventImpl event = (EventImpl) getEventService().getEvent(eventId);

		VoiceMessage voiceMessage = event.getVoiceMessage();
		if (voiceMessage != null) {

			// A message stored as a PHRASE recording is played as one, otherwise it is played as
			// MESSAGE; barge-in is allowed in both cases.
			if (getPhoneCallService().isRecording(PlayType.PHRASE,
					voiceMessage.getPhrase(), voiceMessage.getDomain())) {
				getPhoneCallService().play(PlayType.PHRASE,
						voiceMessage.getPhrase(), "", voiceMessage.getDomain(),
						true);
			} else {
				getPhoneCallService().play(PlayType.MESSAGE,
						voiceMessage.getPhrase(), "", voiceMessage.getDomain(), true);
			}
		}
	}
     
	@Override
	@InterpreterAccessable
	public void clearVoiceMessage() {
		// Drops the reference only; unlike deleteVoiceMessage, the recording and the stored
		// message stay.
		setVoiceMessage(null);
	}
	
	@Override
	@InterpreterAccessable
	public void setCallerId(String callerId) {
	   this.callerId = callerId;
	}
	
	@Override
	@InterpreterAccessable
	@SuppressExceptionLogging
	public TransferResult blindTransfer(String numberToDial) {
		// Blind transfer is refused on PSTN lines with NOT_IMPLEMENT and, unlike the attended
		// methods, does not consult allowTransfer. It audits the attempt as in progress, then
		// success or failure with the result text; any Throwable from the service turns the result
		// into ERROR.
		PhoneCallService linewrapper = getPhoneCallService();
		if (linewrapper.isPSTN()) {
			logError(LogMessages.PHONE_NOT_SUPPORTED_BY_PSTN, STRINGS[6]);
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NOT_IMPLEMENT.toString());
			return TransferResult.NOT_IMPLEMENT;
		}
        
        logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_IN_PROGRESS);
        
		TransferResult transferResult = TransferResult.SUCCESS;
		try {
			transferResult = getPhoneCallService().transfer(numberToDial);
            if(transferResult == TransferResult.SUCCESS){
                logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_SUCCESS);              
            }else{
                logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, transferResult.toString());
            }            
		} catch (Throwable e) {
			logError(LogMessages.PHONE_TRANSFER_FAILED, e.getMessage());
            transferResult = TransferResult.ERROR;
            logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, transferResult.toString());
		}

		return transferResult;
	}
	
    @Override
    @InterpreterAccessable
    @SuppressExceptionLogging
    public PhoneTransferTargetObject startAttendedTransfer(String numberToDial, String type, String message, boolean allowBargeIn) {
       // On PSTN, or when checkAllowTransfer did not grant capacity, no call is made: a target
       // object marked as called by PSTN or as not allowed is returned and the failure audited,
       // without storing it as the current target.
       PhoneCallService tempLinewrapper = getPhoneCallService();
       if(tempLinewrapper.isPSTN()){
    	   PhoneTransferTargetObjectImpl transferTargetImpl = new PhoneTransferTargetObjectImpl(getCompanyName());  
    	   transferTargetImpl.setCalledByPSTN(true);
    	   logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NOT_IMPLEMENT.toString());
           return transferTargetImpl;
       }
              
       // make sure it is okay to transfer 
       if(!isAllowTransfer()) {
          logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, getCompanyName());
          PhoneTransferTargetObjectImpl transferTargetImpl = new PhoneTransferTargetObjectImpl(getCompanyName()); 
          transferTargetImpl.setAllowTransfer(false);
          logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NO_LINE.toString());
          return transferTargetImpl;
       }

       // The target leg is a separate PhoneCallService cloned from this call's settings; a null
       // clone is a usage error thrown outside the try, so it reaches the script without an audit
       // event.
       PhoneCallService targetLinewrapper = getPhoneCallService().cloneSettings();
       if(targetLinewrapper == null) {
          throw new TelviRoInvalidUsageException(logString(LogMessages.PHONE_NOT_USAGE_ERROR, STRINGS[14]));
       }
       
       try {
           logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_IN_PROGRESS);
           targetLinewrapper.initialize(lineNumber);
           // Records that the caller is kept on a message rather than on hold, which
           // endAttendedTransfer and cancelAttendedTransfer rely on.
           setPlayCustomerOnHoldMessage(true);
           
           // With barge-in the message goes through loopPlay, otherwise through asynchSpecialPlay;
           // both receive the eventDomain before the target is dialed.
           if(allowBargeIn) {
               getPhoneCallService().loopPlay(getPlayType(type), message, eventDomain);
           } else {
               getPhoneCallService().asynchSpecialPlay(getPlayType(type), message, eventDomain);
           }
           
           // Voice checking is turned off on the target leg before dialing; a dial that throws
           // counts as NO_DIAL_TONE and is audited as ERROR.
           targetLinewrapper.setCheckVoice(false);
           CallConnectResult callConnectResult = CallConnectResult.NO_ANSWER;
           try {
               callConnectResult = targetLinewrapper.call(numberToDial, getCallerId());
           } catch (Throwable e) {
               callConnectResult = CallConnectResult.NO_DIAL_TONE;
               logError(LogMessages.PHONE_TRANSFER_FAILED, e.getMessage());
               logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
          }
           
           // Release the target call unless someone answered it
           if(callConnectResult != CallConnectResult.MACHINE_DETECT && callConnectResult != CallConnectResult.VOICE_DETECT) {
               // Only a VOICE_DETECT or MACHINE_DETECT answer keeps the target leg; any other
               // result stops the caller's message and hangs up and releases the target, yet a
               // target object is still stored with that result so the script can inspect it.
               getPhoneCallService().stopPlay();
               targetLinewrapper.hangup();
               targetLinewrapper.releaseResource();
           }
           setPhoneTransferTarget(new PhoneTransferTargetObjectImpl(targetLinewrapper, getCompanyName(), callConnectResult));     
       } catch (Throwable e) {
          logError(LogMessages.PHONE_TRANSFER_FAILED, e.getMessage());
          logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
          // On an unexpected failure a new target with NO_DIAL_TONE is returned without replacing
          // the stored transfer target.
          return new PhoneTransferTargetObjectImpl(targetLinewrapper, getCompanyName(), CallConnectResult.NO_DIAL_TONE);
       }
       
       return getPhoneTransferTarget();
    }

    @Override
    @InterpreterAccessable
    public PhoneTransferTargetObject startAttendedTransfer(String numberToDial) {
       // Same guards as the four-argument form; this variant puts the caller on hold instead of
       // playing a message.
       PhoneCallService tempLinewrapper = getPhoneCallService();
       if(tempLinewrapper.isPSTN()){
    	  PhoneTransferTargetObjectImpl transferTargetImpl = new PhoneTransferTargetObjectImpl(getCompanyName()); 
    	  transferTargetImpl.setCalledByPSTN(true);
    	  logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NOT_IMPLEMENT.toString());
          return transferTargetImpl;
       }
                  
       // make sure it is okay to transfer 
       if(!isAllowTransfer()) {
          logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, getCompanyName());
          PhoneTransferTargetObjectImpl transferTargetImpl = new PhoneTransferTargetObjectImpl(getCompanyName()); 
          transferTargetImpl.setAllowTransfer(false);
          logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NO_LINE.toString());
          return transferTargetImpl;
       }

       PhoneCallService targetLinewrapper = getPhoneCallService().cloneSettings();
       if(targetLinewrapper == null) {
          throw new TelviRoInvalidUsageException(logString(LogMessages.PHONE_NOT_USAGE_ERROR, STRINGS[14]));
       }
       
       try {
           logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_IN_PROGRESS);
           targetLinewrapper.initialize(lineNumber);

           // False tells endAttendedTransfer and cancelAttendedTransfer that the main call is on
           // hold and must be resumed if the transfer does not complete.
           setPlayCustomerOnHoldMessage(false);
           
           CallConnectResult callConnectResult = CallConnectResult.NO_ANSWER;
           
           // If hold fails the target is not dialed and the stored target carries NO_ANSWER; a
           // dial that throws also leaves NO_ANSWER, where the message variant uses NO_DIAL_TONE.
           if(getPhoneCallService().hold()){
               targetLinewrapper.setCheckVoice(false);
               try{
                   callConnectResult = targetLinewrapper.call(numberToDial, getCallerId());
               } catch (Throwable e) {
                   logError(LogMessages.PHONE_TRANSFER_FAILED, e.getMessage());
                   logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
               }
               
               // Release the target call and resume the main call unless someone answered
               if(callConnectResult != CallConnectResult.MACHINE_DETECT && callConnectResult != CallConnectResult.VOICE_DETECT) {
                   // Without an answer the target is hung up and released and the caller taken off
                   // hold.
                   targetLinewrapper.hangup();
                   targetLinewrapper.releaseResource();
                   getPhoneCallService().unhold();
               }
           }
           setPhoneTransferTarget(new PhoneTransferTargetObjectImpl(targetLinewrapper, getCompanyName(), callConnectResult));      
       } catch (Throwable e) {
          logError(LogMessages.PHONE_TRANSFER_FAILED, e.getMessage());
          logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.ERROR.toString());
          // The fallback result here is NO_ANSWER, and as in the other variant the returned object
          // is not stored.
          return new PhoneTransferTargetObjectImpl(targetLinewrapper, getCompanyName(), CallConnectResult.NO_ANSWER);
       }
       
       return getPhoneTransferTarget();
    }
    
    @Override
    @InterpreterAccessable
    public TransferResult endAttendedTransfer() {
       // Joins the main call with the stored target leg; a PSTN line returns NOT_IMPLEMENT,
       // missing transfer capacity NO_LINE, and a missing target or target call service ERROR.
       PhoneCallService tempLinewrapper = getPhoneCallService();
       if(tempLinewrapper.isPSTN()){
          logError(LogMessages.PHONE_NOT_SUPPORTED_BY_PSTN, STRINGS[25]);
          logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NOT_IMPLEMENT.toString());
          return TransferResult.NOT_IMPLEMENT;
       }
              
       // make sure it is okay to transfer 
       if(!isAllowTransfer()) {
          logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, getCompanyName());
          logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NO_LINE.toString());
          return TransferResult.NO_LINE;
       }
       
       // ERROR remains the result unless transfer() reports otherwise, including on the early
       // returns for a missing target.
       TransferResult transferResult = TransferResult.ERROR;
       try {
          if(getPhoneTransferTarget() == null) {
              logError(LogMessages.PHONE_TRANSFER_NOT_START_ERROR, STRINGS[25]);
              return transferResult;
          }

          PhoneCallService targetLinewrapper = getPhoneTransferTarget().getPhoneCallService();
          if(targetLinewrapper == null) {
              logError(LogMessages.PHONE_TRANSFER_NOT_START_ERROR, STRINGS[25]);
              return transferResult;
          }

          boolean mainCallOnHold = false;
          // In message mode the main call was not held yet, so it is held now, but only once the
          // target is connected; mainCallOnHold records whether that hold happened, because the
          // assignment inside the condition is skipped when the target is not connected. Example:
          // an unconnected target gives ERROR and no unhold.
          if(isPlayCustomerOnHoldMessage()) {
              if(targetLinewrapper.isConnected() && (mainCallOnHold = getPhoneCallService().hold())) {
                  if(targetLinewrapper.hold()) {
                      transferResult = getPhoneCallService().transfer(targetLinewrapper);
                  }
              }
                             
              if(transferResult != TransferResult.SUCCESS) {
                  // The transfer fail, but the main call was put on hold; have to be removed
                  if(mainCallOnHold){
                      getPhoneCallService().unhold();
                  }
              }
          }
          else{

              // In hold mode the main call is already held from startAttendedTransfer, so only the
              // target is held before transferring, and any result other than SUCCESS resumes the
              // main call.
              if(targetLinewrapper.isConnected() && targetLinewrapper.hold()) {
                  transferResult = getPhoneCallService().transfer(targetLinewrapper);
              }

              if(transferResult != TransferResult.SUCCESS) {
                  getPhoneCallService().unhold();
              }
          }
          
          
          
          if(transferResult == TransferResult.SUCCESS){
              logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_SUCCESS);              
          }else{
              logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, transferResult.toString());
          }          
          
          // The target leg is hung up and released after success or failure; an exception before
          // this point skips that and is audited with the result reached so far.
          targetLinewrapper.hangup();
          targetLinewrapper.releaseResource();
       } catch (Throwable e) {
          logError(LogMessages.PHONE_TRANSFER_FAILED, e.getMessage());
          logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, transferResult.toString());
       }
       
       return transferResult;
    }
    
    @Override
    @InterpreterAccessable
    public boolean cancelAttendedTransfer() {
       // Refused on PSTN or without transfer capacity, returning false with an audit event.
       PhoneCallService tempLinewrapper = getPhoneCallService();
       if(tempLinewrapper.isPSTN()){
          logError(LogMessages.PHONE_NOT_SUPPORTED_BY_PSTN, STRINGS[23]);
          logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NOT_IMPLEMENT.toString());
          return false;
       }
       
       // make sure it is okay to transfer 
       if(!isAllowTransfer()) {
          logError(LogMessages.PHONE_NO_RESOUCE_TO_DO_TRANSFER, getCompanyName());
          logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_FAILED, TransferResult.NO_LINE.toString());
          return false;
       }
       // The cancel audit is written before checking that a transfer was started, so a cancel with
       // no target still records it and then returns false.
       logTransferAuditEvent(TelviRoAuditEventType.PHONE_TRANSFER_CANCEL);
       
       PhoneCallService targetLinewrapper = null;
       if(getPhoneTransferTarget() != null) {
          targetLinewrapper = getPhoneTransferTarget().getPhoneCallService();
       }
       if(targetLinewrapper == null) {
          logError(LogMessages.PHONE_TRANSFER_NOT_START_ERROR, STRINGS[23]);
          return false;
       }
       else {
          // clean up
          targetLinewrapper.hangup();
          targetLinewrapper.releaseResource();
           
          // The caller is restored according to how the transfer started: the message is stopped
          // in message mode, and the main call is taken off hold in hold mode.
          if(isPlayCustomerOnHoldMessage()) {
              getPhoneCallService().stopPlay();
          }
          else {
              getPhoneCallService().unhold();
          }          
       }

       return true;
    }
    
	@Override
	@InterpreterAccessable
	public boolean isSIP() {
		return getPhoneCallService().isSIP();
	}
	
	@Override
	@InterpreterAccessable
	public boolean isPSTN() {
		return getPhoneCallService().isPSTN();
	}

    /**
     * Replaces the attached voice message with a new one whose phrase is a random UUID. A previous
     * message with no dependency type is deleted first, recording included, while one with a
     * dependency type is only unreferenced. The message returned by attachVoiceMessage becomes the
     * field, and persistVoiceMessage is called with the locally built message.
     */
    private VoiceMessage attachDynamicVoiceMessage(String domain, String language) {
      if (getVoiceMessage() != null && getVoiceMessage().getDependecyType() == null) {
        deleteVoiceMessage();
      }
      String phrase = UUID.randomUUID().toString();
      VoiceMessageImpl newMessage = new VoiceMessageImpl(phrase, domain, language);
      setVoiceMessage(getVoiceMessageService().attachVoiceMessage(newMessage));
      getVoiceMessageService().persistVoiceMessage(newMessage);
      return getVoiceMessage();
    }

    /**
     * Removes the stored message record and clears the field; the phone recording itself is
     * deleted by deleteVoiceMessage before this runs.
     */
    private void deleteDynamicVoiceMessage() {
      if (getVoiceMessage() != null) {
        getVoiceMessageService().deleteVoiceMessage(getVoiceMessage());
        setVoiceMessage(null);
      }
    }

    // Setters and getters

    private void setVoiceMessage(VoiceMessage vmessage) {
      voiceMessage = vmessage;
    }
    
    @Override
    public VoiceMessage getVoiceMessage() {
      return voiceMessage;
    }
    
    public VoiceMessageService getVoiceMessageService() {
      return voiceMessageService;
    }

    public void setVoiceMessageService(VoiceMessageService voiceMessageService) {
      ensureValidParameter(voiceMessageService);
      
      this.voiceMessageService = voiceMessageService;
    }    
           
    /**
     * Like the voice message service getter, this returns the field without a check, so an unset
     * service surfaces as a NullPointerException where it is used.
     */
    public EventService getEventService() {
       return eventService;
     }

     public void setEventService(EventService eventService) {
       this.eventService = eventService;
     }
     
     private String getCallerId() {
        return callerId;
     }
     
    /**
     * The string id must parse as a long; a NumberFormatException propagates to the caller.
     */
    protected ResourceItemDetail getRecording(String id) {
        return getRecording(Long.parseLong(id));
    }

    protected ResourceItemDetail getRecording(long id) {
        return getResourceService().getResourceItemDetail(id);
    }
    
 	@Override
 	@InterpreterAccessable
	public boolean isValidRecording(String recordingID) {
    	// A non-numeric id throws NumberFormatException instead of returning false; otherwise the
    	// answer is whether the resource service finds an item detail.
    	return isValidRecording(Long.parseLong(recordingID));
    }

 	@Override
 	@InterpreterAccessable
	public boolean isValidRecording(long id) {
    	return getRecording(id) != null;
    }
    
    private PhoneTransferTargetObject getPhoneTransferTarget() {
       return phoneTransferTarget;
    }
    
    private void setPhoneTransferTarget(PhoneTransferTargetObject phoneTransferTarget) {
       this.phoneTransferTarget = phoneTransferTarget;
    }
    
    private boolean isAllowTransfer() {
       return allowTransfer;
    }

    private void setAllowTransfer(boolean allowTransfer) {
       this.allowTransfer = allowTransfer;
    }
    
     /**
      * Decides whether this organization may start attended transfers and stores the answer for
      * the transfer methods. PSTN lines are refused, transfers are allowed outright when
      * isMSPInstalled is false, and otherwise the decision comes from reserved-capacity arithmetic
      * over all organizations.
      */
     public void checkAllowTransfer(boolean outboundCallInProgress){      
         if(isPSTN()) {
            setAllowTransfer(false);
            return;
         }         
         if(!getOrganizationService().isMSPInstalled()){
            setAllowTransfer(true);
            return;            
         }        
         // Total capacity is the count of active SIP outbound threads, and each organization's
         // reservation comes from its inbound and outbound minimum line quotas.
         long totalProvisionedVoiceLines = getNotificationService().getCountOfActiveSIPOutboundThreads();   
         
         List<OrgReservedCapacity> orgReservedCapacityList = new ArrayList<OrgReservedCapacity>();
         List<OrgQuotas> orgQuotasList = getNotificationService().getAllOrgQuotaTotals();       
        
         for(OrgQuotas orgQuotas : orgQuotasList) {
            long minVoiceLinesInbound = orgQuotas.getMinVoiceLinesInbound().intValue();
            long minVoiceLinesOutbound = orgQuotas.getMinVoiceLinesOutbound().intValue();
            long orgId = orgQuotas.getOrganization().getId();

            OrgReservedCapacity reservedObj = new OrgReservedCapacity(orgId, minVoiceLinesInbound, minVoiceLinesOutbound);
            orgReservedCapacityList.add(reservedObj);
         }
                              
         ReservedCapacityCalculator reservedCapacityCalculator = new ReservedCapacityCalculator(totalProvisionedVoiceLines, orgReservedCapacityList);
            
         Map<Long, Long> outboundSessionsByOrg = getContactSessionService().getCountOfSessionsByOrg(SessionType.OUTBOUND);
         Map<Long, Long> inboundSessionsByOrg = getContactSessionService().getCountOfSessionsByOrg(SessionType.INBOUND);
         long myOrgId = getOrganizationService().getOrgIdByName(getCompanyName());

         // Count the outbound call in progress for this organization
         if(outboundCallInProgress) {
            // The call about to be placed is counted before the check: with 3 recorded outbound
            // sessions for this organization the calculator sees 4, and with none it sees 1. The
            // count is written into the map returned by the contact session service.
            Long activeCallsInMyOrg = outboundSessionsByOrg.get(myOrgId);
            if(activeCallsInMyOrg == null) {
               activeCallsInMyOrg = 1L;
            }
            else {
               activeCallsInMyOrg = activeCallsInMyOrg + 1;
            }
            outboundSessionsByOrg.put(myOrgId, activeCallsInMyOrg);
         }
         List<Long> orgList = null;
         if(reservedCapacityCalculator != null){
            orgList = reservedCapacityCalculator.calculateOrgsWithOutboundCapacity(outboundSessionsByOrg,inboundSessionsByOrg);
         }
         
         // Allowed only when the calculator lists this organization among those with outbound
         // capacity; a null or empty list means refused.
         if(orgList != null && !orgList.isEmpty()) {
            if(orgList.contains(myOrgId)) {
               setAllowTransfer(true);
               return;
            }
         }
            
         setAllowTransfer(false);
     }
            
	private void logTransferAuditEvent(TelviRoAuditEventType eventType) {
        logTransferAuditEvent(eventType, null);
    }
    
	/**
	 * Audit events are written only while a current notification is set; the message, null for the
	 * one-argument form, chooses the createEvent overload and is also set as the audit message
	 * before saving through the audit service.
	 */
	private void logTransferAuditEvent(TelviRoAuditEventType eventType, String message) {
        Notification notif = getCurrentNotification();
        if(notif != null){
            NotificationAuditEvent auditEvent;
            if(message == null){
                 auditEvent = NotificationAuditEvent.createEvent(notif.getEventId(), notif.getId(), eventType);
            }else{
                 auditEvent = NotificationAuditEvent.createEvent(notif.getEventId(), notif.getId(), eventType, message);
            }
            
            auditEvent.setAuditMessage(message);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
    }
	
	public OrganizationService getOrganizationService(){
      return organizationService;
  }

  public void setOrganizationService(OrganizationService organizationService){
      this.organizationService = organizationService;
  }

  public ContactSessionService getContactSessionService(){
      return contactSessionService;
  }

  public void setContactSessionService(ContactSessionService contactSessionService){
      this.contactSessionService = contactSessionService;
  }

  public NotificationService getNotificationService(){
      return notificationService;
  }

  public void setNotificationService(NotificationService notificationService){
      this.notificationService = notificationService;
  }

  public void setCompanyName(String companyName){
      this.companyName = companyName;
  }
  
  private String getCompanyName(){
      return companyName;
  }
  
  private boolean isPlayCustomerOnHoldMessage() {
    return playCustomerOnHoldMessage;
  }

  private void setPlayCustomerOnHoldMessage(boolean playCustomerOnHoldMessage) {
    this.playCustomerOnHoldMessage = playCustomerOnHoldMessage;
  }

  public Notification getCurrentNotification() {
    return currentNotification;
  }
  
  @InterpreterAccessable
  public void setCurrentNotificationId(long notificationId){
      // An id with no notification logs an error and clears the current notification, which stops
      // transfer auditing until a valid id is set; the notificationService field is read directly,
      // so it must be injected first.
      Notification notification = notificationService.getNotification(notificationId);
      if(notification == null){
          logError(LogMessages.PHONE_INVALID_NOTIFICATION, notificationId);
          currentNotification = null;
          return;
      }
      currentNotification = notification;
  }
  
  public AuditService getAuditService(){
      return auditService;
  }
  
  public void setAuditService(AuditService auditService){
      this.auditService = auditService;
  }

  /**
   * Turns an encoded text into characters, flipping the only character of one-character texts.
   */
  private static char[] toKeyedChars(String encoded) {
      // toCharArray returns a new array, so the in-place changes here and in decode leave the
      // input string untouched; for a single character the XOR with 2 combines with the position-0
      // key 116 into a net XOR of 118.
      char[] chars = encoded.toCharArray();
      if (chars.length == 1) {
          chars[0] ^= 2;
      }
      return chars;
  }

  /**
   * Decodes the characters with a repeating five-value XOR key.
   */
  private static String decode(char[] chars) {
      // The position modulo 5 picks the key, so positions 0, 5 and 10 share key 116 while position
      // 1 uses 31; XOR is its own inverse, so applying the same keys again restores the input.
      for (int index = 0; index < chars.length; index++) {
          int key;
          switch (index % 5) {
              case 0:
                  key = 116;
                  break;
              case 1:
                  key = 31;
                  break;
              case 2:
                  key = 102;
                  break;
              case 3:
                  key = 72;
                  break;
              default:
                  key = 2;
                  break;
          }
          chars[index] = (char) (chars[index] ^ key);
      }
      // The result is interned, so equal decoded texts share one String instance.
      return new String(chars).intern();
  }
      
  
}
