/*
 * Handles status responses for notifications and applies them to this server node. start
 * subscribes to response messages routed to this node's id and registers the two message types it
 * may publish, while stop undoes both. update takes a per-notification lock, loads the target
 * notification and writes audit records for failures. For live notifications it can first check
 * the responding phone number against the device PIN. It then builds a notification event carrying
 * a script object, hands it to the event context and flushes before releasing the lock. After
 * unlocking it updates the person's low-use counters.
 */
package com.mitebex.apex.component.notification.response;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.component.NodeLogManager;
import com.mitebex.apex.component.communication.messages.ProcessEventResponseMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.invoqscript.TelviRoScriptObjectName;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationLockManager;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.LowUseUserService;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Consumes ProcessNotificationResponseMessages to update the server node with information about notifications.
 */
public class NotificationResponseProcessorImpl extends NodeComponentImpl implements NotificationResponseProcessor {

  /**
   * Used to load the target notification, cast parents to person or device notifications, and
   * flush changes while the lock is held.
   */
  private NotificationService notificationService;

  private AuditService auditService;

  /**
   * Receives each built notification event; what it does with the event is decided there, not
   * here.
   */
  private NotificationEventContext context;

  /**
   * Supplies one ReentrantLock per target notification id; update hands the lock back through
   * removeLock after every message.
   */
  private NotificationLockManager notificationLockManager;

  /**
   * Pattern, template and validation together drive checkAddress, and the check runs only when all
   * three are non-empty.
   */
  private String pattern;

  private String template;

  /**
   * Must equal a VALIDATION_TYPE constant name exactly (OFF, LOG or REJECT); any other value is
   * treated as OFF.
   */
  private String validation;

  private transient LowUseUserService lowUseUserService;

  /**
   * Logger name for the validation outcome lines, built by the same prepare-then-decode steps as
   * the TEXTS entries.
   */
  private static final String SMS_LOGGER = decode(prepare(""));

  // Obfuscated string literals, decoded at class load.
  private static final String[] TEXTS = {
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare(""))
  };

  /**
   * OFF skips the address check, LOG records a mismatch but keeps the update, and REJECT logs an
   * error, writes an audit record and drops the update.
   */
  private enum VALIDATION_TYPE {
    OFF, LOG, REJECT
  }

  @Override
  public void start() {
    logInfo(LogMessages.START);

    getNodeComponentContext().publish(ProcessEventResponseMessage.class);
    getNodeComponentContext().publish(ProcessNotificationEventMessage.class);
    
    RoutingCriteria routingCriteria = new RoutingCriteria();
    // Only messages whose node id routing property equals this node's id are consumed, so
    // responses routed to other nodes are not delivered here.
    routingCriteria.add(RoutingProperty.NODE_ID, getNodeComponentModel().getNodeId().toString());
    
    getNodeComponentContext().consume(ProcessNotificationResponseMessage.class, routingCriteria);
    // Marks the component started only after publishing and consuming are registered.
    started();
  }

  @Override
  public void stop() {
    // Reverses start: both publications are withdrawn and the response subscription is dropped
    // before the component is marked stopped.
    getNodeComponentContext().unpublish(ProcessEventResponseMessage.class);
    getNodeComponentContext().unpublish(ProcessNotificationEventMessage.class);
    getNodeComponentContext().unsubscribe(ProcessNotificationResponseMessage.class);
    stopped();
  }

  @Override
  public void update(ProcessNotificationResponseMessage message) {
    ensureValid();

    // Sets the event and notification ids as logging context; the reset calls at the end of this
    // method are not reached when the target notification is missing, because that path returns
    // early.
    NodeLogManager.configureEvent(message.getEventId());
    NodeLogManager.configureNotification(message.getTargetNotificationId());

    // Stays true for any notification that is not live, because only checkAddress can turn it off.
    boolean updateMetaData = true;

    Notification notification = null;
    // Responses for the same notification are processed one at a time.
    ReentrantLock lock = getNotificationLockManager().getLock(message.getTargetNotificationId());
    // The lock is taken before the try block, so the finally block only unlocks a lock this thread
    // actually holds.
    lock.lock();
    try {
      logWarn(LogMessages.RECEIVED_NOTIFICATION_RESPONSE, message.getStatus(), message.getTargetNotificationId());

      // Loading inside the lock means two responses for the same notification cannot interleave
      // their reads and updates.
      notification = getNotificationService().getNotification(message.getTargetNotificationId());
      
      if (notification == null) {
        logWarn(LogMessages.NOTIFICATION_EVENT_TARGET_INVALID, message.getTargetNotificationId());
        return;
      }

      // Both failure statuses enter this block, but only DELIVERY_FAILURE writes the notification
      // audit record; the provider audit record is written for either status when the notification
      // is live and the message flags a provider failure.
      if (message.getStatus() == NotificationEventStatus.DELIVERY_FAILURE
          || message.getStatus() == NotificationEventStatus.CONNECTION_FAILURE) {
        if (message.getStatus() == NotificationEventStatus.DELIVERY_FAILURE) {
          // Write an audit event for delivery error.
          NotificationAuditEvent deliveryErrorAuditRecord = NotificationAuditEvent.createEvent(notification.getEventId(),
              notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_ERROR, message.getMessage());
          getAuditService().saveOrUpdateAuditEvent(deliveryErrorAuditRecord);
        }

        // If this is a protocol provider failure, write an audit entry.
        if (notification instanceof LiveNotification) {
          if (message.isProtocolProviderFailure()) {
            LiveNotification liveNotification = (LiveNotification) notification;
            ProtocolServiceProviderAuditEvent protocolFailureEvent = new ProtocolServiceProviderAuditEvent();
            protocolFailureEvent.setProtocolProviderId(liveNotification.getDeliveryProvider().getId());
            protocolFailureEvent.setNodeId(message.getNodeId());
            protocolFailureEvent.setAuditMessage(message.getMessage());
            getAuditService().saveOrUpdateAuditEvent(protocolFailureEvent);
          }
        }
      }

      if (notification instanceof LiveNotification) {
        updateMetaData = checkAddress(message, notification);
      }

      if (updateMetaData && notification != null) {
        NotificationEvent notificationEvent = new NotificationEventImpl();
        notificationEvent.setTargetNotification(notification);
        notificationEvent.setOriginNotificationID(notification.getId());

        notificationEvent.setStatus(message.getStatus());
        notificationEvent.setCompanyName(message.getCompanyName());
        // Zero and positive serial numbers are stored as a custom field, while a negative value
        // leaves the field unset; for example, 0 is stored and -1 is skipped.
        if (message.getSerialNumber() >= 0) {
          notificationEvent.setCustomField(TEXTS[0], message.getSerialNumber());
        }
        // Populate the script object from the stored variables.
        ScriptObject scriptObject = new ScriptObjectImpl();
        scriptObject.setName(TelviRoScriptObjectName.interaction.toString());

        // Expected Response Time
        if (message.getResponseTime() != 0) {
          // Response time and node name are added to the message's commodity before its data is
          // turned into script variables below, so they end up in the variable container; note
          // this changes the message's own commodity.
          message.getNotificationCommodity().addData(TEXTS[3], Long.toString(message.getResponseTime()));
        }

        // Node Name
        if (message.getNodeName() != null && message.getNodeName().length() > 0) {
          message.getNotificationCommodity().addData(TEXTS[1], message.getNodeName());
        }

        scriptObject.setVariableContainer(message.getNotificationCommodity().extractAsScriptVariables(true));

        // The message text becomes an extra script variable only when it is non-empty.
        if (!StringUtility.isEmptyString(message.getMessage())) {
          scriptObject.addVariable(new ScriptVariable(TEXTS[2], message.getMessage()));
        }

        notificationEvent.setScriptObject(scriptObject);

        // The event carries the status, company name, optional serial number and script object
        // assembled above.
        getContext().handleNotificationEvent(notificationEvent);

        // Flush pending changes while still holding the lock.
        getNotificationService().flush();
      }
    } finally {
      // Unlocks first and then passes the same lock instance back, so the manager can match it
      // when deciding to remove the entry for this id.
      lock.unlock();
      getNotificationLockManager().removeLock(message.getTargetNotificationId(), lock);
    }

    // No need to be in the lock for this piece. If there is a flush required it has
    // already been done.
    if (notification != null) {
      // Runs for every found notification, including rejected and failed ones; the counters change
      // only for the statuses checked inside updateLowUseUserData.
      updateLowUseUserData(message, notification);
    }

    NodeLogManager.resetEvent();
    NodeLogManager.resetNotification();
  }

  /**
   * Helper method to check that the remote number that responded to the provider (only valid for certain protocols)
   * matched the notification it was expected to go to.
   * 
   * @return True if the update should be processed and false if it should be ignored.
   */
  private boolean checkAddress(ProcessNotificationResponseMessage message, Notification notification) {
    // Starts as true, so a missing phone number, an empty setting, OFF mode or a parent that is
    // not a device notification all let the update through.
    boolean updateMetaData = true;

    // Validate the remote caller address against the expected device PIN.
    String remotePhoneNumber = message.getStringValue(TEXTS[6]);
    // Any one of the four values being empty skips validation entirely.
    if (!StringUtility.isEmptyString(remotePhoneNumber) && !StringUtility.isEmptyString(getValidation())
        && !StringUtility.isEmptyString(getPattern()) && !StringUtility.isEmptyString(getTemplate())) {

      // Check the validation rules
      VALIDATION_TYPE validationType = getValidationType();

      if (validationType != VALIDATION_TYPE.OFF) {
        // Outcome lines go to the separately named logger, while the detailed mismatch line goes
        // through the component's own debug log.
        Logger logger = Logger.getLogger(SMS_LOGGER);
        LiveNotification liveNotification = (LiveNotification) notification;
        Notification parent = liveNotification.getParent();
        // Only a notification whose parent is a device notification can be traced back to a specific phone number.
        if (parent instanceof DeviceNotification) {
          String globalPIN = ((DeviceNotification) parent).getDevice().getGlobalPIN().toString();
          // Two match-value slots and one match-name slot are passed to stringMatch and printed in
          // the debug line when the match fails.
          String[] matchValues = new String[2];
          String[] matchNames = new String[1];
          matchNames[0] = TEXTS[7];
          boolean matched = StringUtility.stringMatch(getPattern(), getTemplate(), globalPIN, remotePhoneNumber, matchValues,
              matchNames);
          if (matched) {
            logger.info(logString(LogMessages.VALDATION_SUCCESS, globalPIN, remotePhoneNumber, liveNotification.getId()));
          } else {
            logDebug(LogMessages.VALDATION_LOGDETAILED, globalPIN, remotePhoneNumber, liveNotification.getId(), getPattern(),
                getTemplate(), matchValues[0], matchValues[1], matchNames[0]);

            // In LOG mode a mismatch is only reported and true is returned; otherwise the mode is
            // REJECT, since OFF never reaches this point.
            if (validationType == VALIDATION_TYPE.LOG) {
              logger.info(logString(LogMessages.VALDATION_FAILED, globalPIN, remotePhoneNumber, liveNotification.getId()));
            } else {
              logger.error(logString(LogMessages.VALDATION_REJECT, globalPIN, remotePhoneNumber, liveNotification.getId()));
              // Rejected -- save audit and skip the update
              updateMetaData = false;
              NotificationAuditEvent auditRecord = NotificationAuditEvent.createEvent(liveNotification.getEventId(),
                  liveNotification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_VALIDATION_REJECT,
                  logString(LogMessages.VALDATION_REJECT_AUDIT, globalPIN, remotePhoneNumber));
              getAuditService().saveOrUpdateAuditEvent(auditRecord);
            }
          }
        }
      }
    }

    return updateMetaData;
  }

  @SuppressExceptionLogging
  private VALIDATION_TYPE getValidationType() {
    // valueOf is case-sensitive and throws on an unknown or null name; for example "log" fails,
    // logs a warning and yields OFF.
    try {
      return VALIDATION_TYPE.valueOf(getValidation());
    } catch (Exception e) {
      logWarn(LogMessages.VALDATION_LEVEL_INVALID, getValidation(), VALIDATION_TYPE.OFF);
    }
    return VALIDATION_TYPE.OFF;
  }

  private boolean updateLowUseUserData(ProcessNotificationResponseMessage message, Notification notification) {
    // Returns true when at least one counter was increased.
    boolean result = false;

    boolean isVoice = message.getStatus().equals(NotificationEventStatus.PHONE_DELIVERY);
    boolean isDelivery = message.getStatus().equals(NotificationEventStatus.PROVIDER_DELIVERED);
    boolean isResponse = message.getStatus().equals(NotificationEventStatus.RECEIVED_RESPONSE);
    // Statuses are compared by equality, so at most one of the three status flags can be true, and
    // at most one counter update fires per message.
    boolean isNone = message.getSerialNumber() == 0;

    // A provider delivery is counted only when the serial number is 0; for example,
    // PROVIDER_DELIVERED with serial 3 changes nothing, while RECEIVED_RESPONSE and PHONE_DELIVERY
    // always pass this test.
    if ((isDelivery && isNone) || isResponse || isVoice) {
      PersonNotification personNotification = null;
      // BROWSER is the fallback when no device type can be found for the notification.
      DeviceType deviceType = DeviceType.BROWSER;
      if (notification.getCategory().equals(NotificationCategory.LIVE)) {
        // for live notifications the person notification is the grandparent and the device notification the parent
        Notification parent = notification.getParent().getParent();
        if (parent.isPersonNotification()) {
          personNotification = getNotificationService().castToPersonNotification(parent);
        }

        parent = notification.getParent();
        if (parent.isDeviceNotification()) {
          deviceType = getNotificationService().castToDeviceNotification(parent).getDevice().getType();
        }
      } else {
        // For a device notification, the person comes from its parent and the device type from its
        // own device.
        if (notification.isDeviceNotification()) {
          Notification parent = notification.getParent();
          if (parent.isPersonNotification()) {
            personNotification = getNotificationService().castToPersonNotification(parent);
          }

          deviceType = getNotificationService().castToDeviceNotification(notification).getDevice().getType();
        } else if (notification.isPersonNotification()) {
          personNotification = getNotificationService().castToPersonNotification(notification);

          // extract from devicetype variable
          String deviceTypeVar = message.getStringValue(NotificationVariable.DEVICECLASSIFICATION.toString());
          if (deviceTypeVar != null) {
            // The variable is upper-cased before lookup, so "sms" and "SMS" resolve alike; a value
            // that is not a DeviceType name throws IllegalArgumentException, which is not caught
            // here.
            deviceType = DeviceType.valueOf(deviceTypeVar.toUpperCase());
          } else if (!isVoice) {
            // Phone calls is expected to not have device class
            logWarn(LogMessages.UNKNOWN_DEVICE_TYPE, deviceType);
          }
        }
      }

      // Low Use user updates
      if (personNotification != null) {
        long personId = personNotification.getPersonId();
        // The company id comes from the person notification's event, not from the message.
        long personCompanyId = personNotification.getEvent().getCompanyId();
        if (isDelivery) {
          // notification sent
          if (isDebugLoggingEnabled()) {
            Logger.getLogger(getClass()).debug(TEXTS[4] + personNotification.getId());
          }
          // Provider deliveries are counted under the device type worked out above.
          getLowUseUserService().increaseNotificationCounter(personCompanyId, personId, deviceType, 1);
          result = true;
        }

        if (isResponse) {
          // response sent
          if (isDebugLoggingEnabled()) {
            Logger.getLogger(getClass()).debug(TEXTS[5] + personNotification.getId());
          }
          getLowUseUserService().increaseReplyCounter(personCompanyId, personId, deviceType, 1);
          result = true;
        }

        // Voice calls are always counted under VOICE rather than the resolved device type, and
        // only while the person notification is not yet marked delivered.
        if (isVoice && !personNotification.isDelivered()) {
          // voice call
          if (isDebugLoggingEnabled()) {
            Logger.getLogger(getClass()).debug(TEXTS[4] + personNotification.getId());
          }
          getLowUseUserService().increaseNotificationCounter(personCompanyId, personId, DeviceType.VOICE, 1);
          result = true;
        }
      }
    }

    return result;
  }

  public void setNotificationService(NotificationService notificationService) {
    this.notificationService = notificationService;
  }

  private NotificationService getNotificationService() {
    return notificationService;
  }

  public AuditService getAuditService() {
    return auditService;
  }

  public void setAuditService(AuditService auditService) {
    this.auditService = auditService;
  }

  public NotificationLockManager getNotificationLockManager() {
    return notificationLockManager;
  }

  public void setNotificationLockManager(NotificationLockManager notificationLockManager) {
    this.notificationLockManager = notificationLockManager;
  }

  public NotificationEventContext getContext() {
    return context;
  }

  public void setContext(NotificationEventContext context) {
    this.context = context;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public String getValidation() {
    return validation;
  }

  /**
   * Read again on every response, so a change here applies to the next message without restarting
   * the component.
   */
  public void setValidation(String validation) {
    this.validation = validation;
  }

  public LowUseUserService getLowUseUserService() {
    return lowUseUserService;
  }

  public void setLowUseUserService(LowUseUserService lowUseUserService) {
    this.lowUseUserService = lowUseUserService;
  }

  // First decoding step: a single-character literal has its character flipped.
  private static char[] prepare(String literal) {
    char[] chars = literal.toCharArray();
    // Only a one-character array is altered; empty or longer input passes through unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0x15;
    }
    return chars;
  }

  // Second decoding step: every character is flipped with a rotating mask.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask is chosen by position modulo 5; for example, index 7 gives 7 % 5 = 2 and mask
      // 123, while index 4 gives mask 21.
      switch (i % 5) {
        case 0:
          mask = 9;
          break;
        case 1:
          mask = 36;
          break;
        case 2:
          mask = 123;
          break;
        case 3:
          mask = 100;
          break;
        default:
          mask = 21;
          break;
      }
      // XOR with the same mask is its own inverse, so running the same step twice gives back the
      // starting characters.
      chars[i] = (char) (chars[i] ^ mask);
    }
    // intern returns the pooled instance, so equal decoded values share one String object.
    return new String(chars).intern();
  }

}
