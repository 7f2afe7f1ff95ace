/*
 * Handles delivery-status responses for notifications that arrive at this node, and turns each one
 * into a notification event. start subscribes only to response messages routed to this node's id.
 * update locks the target notification's id for the whole of its processing. Inside that lock it
 * loads the notification, writes audit records for failures, and for live notifications may check
 * the reported address against the configured pattern and template. It then builds the event,
 * hands it to the event context and flushes the notification service. After the lock is released,
 * updateLowUseUserData adds delivery and reply counts for the person behind the notification.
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

public class NotificationResponseProcessorImpl extends NodeComponentImpl implements NotificationResponseProcessor
{
	
	//***************************************************************************//
	//							private static String constants					 //
	//***************************************************************************//

	private static final String SMS_LOGGER = decode(toChars(""));

	// Encoded string table
	private static final String[] CONSTANTS = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};
	
	//***************************************************************************//
	//							enums											 //
	//***************************************************************************//

	/**
	 * Validation Levels
	 */
	enum VALIDATION_TYPE {
		/**
		 * The check is skipped and every address passes.
		 */
		OFF,
		/**
		 * A mismatch is written to the validation logger, but the address still passes.
		 */
		LOG,
		/**
		 * A mismatch is logged and audited, and checkAddress returns false, so no event is built.
		 */
		REJECT
	}

	//***************************************************************************//
	//								instance variables							 //
	//***************************************************************************//
	
	private NotificationService notificationService;	
	private AuditService auditService;
	/**
	 * Receives each NotificationEvent that update builds.
	 */
	private NotificationEventContext context;
	private NotificationLockManager notificationLockManager;
	/**
	 * pattern, template and validation are used together in checkAddress, and the check runs only
	 * when all three are non-empty.
	 */
	private String pattern;
	private String template;
	private String validation;
	/**
	 * Marked transient, so Java serialization skips this reference and it must be set again
	 * afterwards.
	 */
	private transient LowUseUserService lowUseUserService;

	//***************************************************************************//
	//							public instance methods							 //
	//***************************************************************************//

	/**
	 * Initializes the instance by publishing the event messages and
	 * consuming the notification response messages for this node
	 */
	@Override
	public void start()
	{
		logInfo(LogMessages.START);
		// The event message types are published here so that they match the unpublish calls in
		// stop.
		this.getNodeComponentContext().publish(ProcessEventResponseMessage.class);
		this.getNodeComponentContext().publish(ProcessNotificationEventMessage.class);
		
		// restricted to current node
		RoutingCriteria nodeCriteria = new RoutingCriteria();
		// The routing criterion on this node's id means that responses for other nodes never reach
		// update.
		nodeCriteria.add(RoutingProperty.NODE_ID, this.getNodeComponentModel().getNodeId().toString());		
		this.getNodeComponentContext().consume(ProcessNotificationResponseMessage.class, nodeCriteria);
		started();
	}

	/**
	 * Prepares the system for being shutdown
	 * 
	 * Unpublish Alarm Point Response Processing messages
	 * Unsubscribe from Alarm Point Response Processing messages
	 * Signal System Shutdown
	 */
	@Override
	public void stop()
	{
		// Undoes start: both publications are withdrawn and the response subscription is dropped
		// before stopped() is signalled.
		this.getNodeComponentContext().unpublish(ProcessEventResponseMessage.class);
		this.getNodeComponentContext().unpublish(ProcessNotificationEventMessage.class);
		this.getNodeComponentContext().unsubscribe(ProcessNotificationResponseMessage.class);
		stopped();
	}

	/**
	 * Update the TelviRo Delivery status based on a received response message
	 */
	@Override
	public void update(ProcessNotificationResponseMessage processNotificationResponseMessage)
	{
		ensureValid();

		NodeLogManager.configureEvent(processNotificationResponseMessage.getEventId());
		NodeLogManager.configureNotification(processNotificationResponseMessage.getTargetNotificationId());
		boolean addressValid = true;
		Notification targetNotification = null;
		// The lock is keyed by the target notification id, so responses for the same notification
		// are handled one at a time while responses for other notifications can run in parallel.
		ReentrantLock lock = getNotificationLockManager().getLock(processNotificationResponseMessage.getTargetNotificationId());
		// The lock is taken before the try block, so the finally block unlocks only a lock that is
		// actually held.
		lock.lock();
		try
		{
			logWarn(LogMessages.RECEIVED_NOTIFICATION_RESPONSE, processNotificationResponseMessage.getStatus(), processNotificationResponseMessage.getTargetNotificationId());

			// The notification is loaded while the lock is held, so no other response for the same
			// id can change it at the same time.
			targetNotification = getNotificationService().getNotification(processNotificationResponseMessage.getTargetNotificationId());

			if (targetNotification == null)
			{
				logWarn(LogMessages.NOTIFICATION_EVENT_TARGET_INVALID, processNotificationResponseMessage.getTargetNotificationId());
				// can't do anything
				return;
			}
			else
			{
				// Both failure statuses lead to a provider audit for live notifications, but only
				// DELIVERY_FAILURE also writes the notification-level audit. A CONNECTION_FAILURE
				// for a non-live notification writes no audit at all.
				if (processNotificationResponseMessage.getStatus() == NotificationEventStatus.DELIVERY_FAILURE
						|| processNotificationResponseMessage.getStatus() == NotificationEventStatus.CONNECTION_FAILURE)
				{
					if (processNotificationResponseMessage.getStatus() == NotificationEventStatus.DELIVERY_FAILURE)
					{
						NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(targetNotification.getEventId(), targetNotification.getId(),
								TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_ERROR,
								processNotificationResponseMessage.getMessage());
						getAuditService().saveOrUpdateAuditEvent(auditEvent);
					}

					if (targetNotification instanceof LiveNotification)
					{
						LiveNotification liveNotification = (LiveNotification) targetNotification;
						// Audit the delivery error
						ProtocolServiceProviderAuditEvent providerAuditEvent = new ProtocolServiceProviderAuditEvent();
						// The provider audit is tied to the live notification's delivery provider
						// and to the node that reported the failure.
						providerAuditEvent.setProtocolProviderId(liveNotification.getDeliveryProvider().getId());
						providerAuditEvent.setNodeId(processNotificationResponseMessage.getNodeId());
						providerAuditEvent.setAuditMessage(processNotificationResponseMessage.getMessage());
						getAuditService().saveOrUpdateAuditEvent(providerAuditEvent);
					}
				}
			}
			// Only live notifications go through address validation; every other kind keeps
			// addressValid true.
			if (targetNotification instanceof LiveNotification)
			{
				addressValid = checkAddress(processNotificationResponseMessage, targetNotification);
			}

			if (addressValid && targetNotification != null)
			{
				NotificationEvent eventCallBack = new NotificationEventImpl();
				eventCallBack.setTargetNotification(targetNotification);
				eventCallBack.setOriginNotificationID(targetNotification.getId());
				eventCallBack.setStatus(processNotificationResponseMessage.getStatus());
				eventCallBack.setCompanyName(processNotificationResponseMessage.getCompanyName());
				// A negative serial number leaves the custom field unset; a serial of 0 is set.
				if (processNotificationResponseMessage.getSerialNumber() >= 0)
				{
					eventCallBack.setCustomField(CONSTANTS[3], processNotificationResponseMessage.getSerialNumber());
				}

				// Create the interaction object
				ScriptObject interactionObject = new ScriptObjectImpl();
				interactionObject.setName(TelviRoScriptObjectName.interaction.toString());

				// A response time of 0 is treated as absent and is not added.
				if (processNotificationResponseMessage.getResponseTime() != 0 )
				{
					processNotificationResponseMessage.getNotificationCommodity().addData(CONSTANTS[2], Long.toString(processNotificationResponseMessage.getResponseTime()));
				}
				// Add the node name
				if (processNotificationResponseMessage.getNodeName() != null && processNotificationResponseMessage.getNodeName().length() > 0)
				{
					processNotificationResponseMessage.getNotificationCommodity().addData(CONSTANTS[0], processNotificationResponseMessage.getNodeName());
				}
				interactionObject.setVariableContainer(processNotificationResponseMessage.getNotificationCommodity().extractAsScriptVariables(true));
				if (!StringUtility.isEmptyString(processNotificationResponseMessage.getMessage()))
				{
					// The message is added straight to the interaction object, after extraction,
					// and only when it is non-empty.
					interactionObject.addVariable(new ScriptVariable(CONSTANTS[1], processNotificationResponseMessage.getMessage()));
				}
				eventCallBack.setScriptObject(interactionObject);

				// The context processes the event first, and the notification service is flushed
				// afterwards to persist what it changed.
				this.getContext().handleNotificationEvent(eventCallBack);
				this.getNotificationService().flush();
			}
		}
		finally
		{
			lock.unlock();
			// The lock is given back to the manager under the same notification id that was used
			// to get it.
			getNotificationLockManager().removeLock(processNotificationResponseMessage.getTargetNotificationId(), lock);
		}
		// check LowUsersdata for updates
		if (targetNotification != null)
		{
			// Low-use counters are updated after the lock is released, and only when the
			// notification was found.
			this.updateLowUseUserData(processNotificationResponseMessage, targetNotification);
		}

		NodeLogManager.resetEvent();
		NodeLogManager.resetNotification();
	}

	/**
	 * Returns false only when validation is REJECT, all four inputs are present, the parent is a
	 * device notification, and the PIN does not match the address. Every other path returns true.
	 */
	private boolean checkAddress(ProcessNotificationResponseMessage processNotificationResponseMessage, Notification targetNotification)
	{
		boolean addressPassed = true;
		// The address is read from the response message under key 5. If it is empty, the check is
		// skipped and the address passes.
		String address = processNotificationResponseMessage.getStringValue(CONSTANTS[5]);
		if (!StringUtility.isEmptyString(address) && !StringUtility.isEmptyString(getValidation()) && !StringUtility.isEmptyString(getPattern()) && !StringUtility.isEmptyString(getTemplate()))
		{
			VALIDATION_TYPE levelType = getValidationType();
			if (levelType != VALIDATION_TYPE.OFF)
			{
				// This cast is safe because update calls checkAddress only for LiveNotification
				// targets.
				LiveNotification liveNotification = (LiveNotification) targetNotification;
				Logger smsLogger = Logger.getLogger(SMS_LOGGER);
				Notification parentNotification = liveNotification.getParent();
				// If the live notification's parent is not a device notification, there is no PIN
				// to compare and the address passes.
				if (parentNotification instanceof DeviceNotification)
				{
					String pin = ((DeviceNotification) parentNotification).getDevice().getGlobalPIN().toString();

					// matchValues and regValues are passed to stringMatch and then included in the
					// detailed debug log when the match fails.
					String[] matchValues = new String[2];
					String[] regValues = new String[1];
					regValues[0] = CONSTANTS[4];
					if (StringUtility.stringMatch(this.getPattern(), this.getTemplate(), pin, address, matchValues, regValues))
					{
						smsLogger.info(logString(LogMessages.VALDATION_SUCCESS, pin, address, liveNotification.getId()));
						// passed
					}
					else
					{
						logDebug(LogMessages.VALDATION_LOGDETAILED, pin, address, liveNotification.getId(), this.getPattern(), this.getTemplate(),  matchValues[0], matchValues[1] ,regValues[0]);
						if (levelType == VALIDATION_TYPE.LOG)
						{
							// LOG only
							smsLogger.info(logString(LogMessages.VALDATION_FAILED, pin, address, liveNotification.getId()));
							// passed
						}
						else
						{
							// In REJECT mode the failure is logged as an error and audited on the
							// live notification before addressPassed is cleared.
							smsLogger.error(logString(LogMessages.VALDATION_REJECT, pin, address, liveNotification.getId()));
							// Audit the validation reject
							NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(liveNotification.getEventId(), liveNotification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_VALIDATION_REJECT,
									logString(LogMessages.VALDATION_REJECT_AUDIT, pin, address));

							getAuditService().saveOrUpdateAuditEvent(auditEvent);

							addressPassed = false;
						}
					}
				}
			}
		}

		return addressPassed;
	}

	/**
	 * Determine if the validation is enabled and return the type
	 */
	@SuppressExceptionLogging
	private VALIDATION_TYPE getValidationType()
	{
		// Defaults to OFF, which is also the value returned when parsing fails.
		VALIDATION_TYPE levelType = VALIDATION_TYPE.OFF;
		try
		{
			// Enum valueOf is case-sensitive: "LOG" gives LOG, but "log" throws. That exception is
			// caught below, a warning is logged and OFF is returned.
			levelType = VALIDATION_TYPE.valueOf(getValidation());
		}
		catch (Exception e)
		{
			logWarn(LogMessages.VALDATION_LEVEL_INVALID, getValidation(), levelType);
		}
		return levelType;
	}

	/**
	 * Returns whether any counter was increased; update does not use the return value.
	 */
	@SuppressWarnings("unused")
	private boolean updateLowUseUserData(ProcessNotificationResponseMessage processNotificationResponseMessage, Notification targetNotification)
	{
		// Note -- Keep tracked of low used user data of when they receive a response
		boolean updatedLowUseUserData = false;
		boolean status=processNotificationResponseMessage.getStatus().equals(NotificationEventStatus.PHONE_DELIVERY);

		boolean deliveredStatus = processNotificationResponseMessage.getStatus().equals(NotificationEventStatus.PROVIDER_DELIVERED);
		boolean response = processNotificationResponseMessage.getStatus().equals(NotificationEventStatus.RECEIVED_RESPONSE);
		boolean firstMessage = processNotificationResponseMessage.getSerialNumber() == 0;
		// && binds tighter than ||. So PROVIDER_DELIVERED counts only for serial number 0, while
		// RECEIVED_RESPONSE and PHONE_DELIVERY count for any serial. For example,
		// PROVIDER_DELIVERED with serial 2 changes nothing.
		if (deliveredStatus && firstMessage || response || status)
		{
			PersonNotification person = null;
			DeviceNotification device = null;
			// BROWSER is the device type used when none can be found from the notification tree or
			// the message.
			DeviceType deviceType = DeviceType.BROWSER;
			
			
			
			// For a live notification, the device is its parent and the person is the parent of
			// that parent.
			if (targetNotification.getCategory().equals(NotificationCategory.LIVE))
			{
				//We do not know if the live notification is  with a device or not.  So find its parent
				Notification parentNotification=targetNotification.getParent();
				if (parentNotification.isDeviceNotification())
				{
					device = this.getNotificationService().castToDeviceNotification(parentNotification);
					deviceType = device.getDevice().getType();
				}
				//We should be able to get a person
				parentNotification=parentNotification.getParent();
				if (parentNotification.isPersonNotification())
				{
					person = this.getNotificationService().castToPersonNotification(parentNotification);
				}
			}
			else if (targetNotification.isDeviceNotification())
			{
				Notification parentNotification = targetNotification.getParent();
				if (parentNotification.isPersonNotification())
				{
					person = this.getNotificationService().castToPersonNotification(parentNotification);
				}
				device = this.getNotificationService().castToDeviceNotification(targetNotification);				
				deviceType = device.getDevice().getType();
			}
			else if (targetNotification.isPersonNotification())
			{
				person = this.getNotificationService().castToPersonNotification(targetNotification);
				// For a person notification, the device type comes from the message's device
				// classification. The text is upper-cased and must name a DeviceType constant, so
				// "voice" becomes VOICE.
				String deviceClassification = processNotificationResponseMessage.getStringValue(NotificationVariable.DEVICECLASSIFICATION.toString());
				if (deviceClassification != null)
				{
					deviceType = DeviceType.valueOf(deviceClassification.toUpperCase());
				}
				else
				{
					// The missing-classification warning is skipped for PHONE_DELIVERY, since that
					// branch always counts against VOICE.
					if( ! status )
					{
						logWarn(LogMessages.UNKNOWN_DEVICE_TYPE, deviceType);
					}
				}
			}
			if (person != null)
			{
				// Counters are keyed by the company of the person's event, the person id and the
				// device type.
				long personId = person.getPersonId();
				long companyId = person.getEvent().getCompanyId();

				// The checks below are independent, but the statuses are mutually exclusive, so at
				// most one of them applies to a given message.
				if (deliveredStatus)
				{
					if(isDebugLoggingEnabled())
						{
							Logger.getLogger(this.getClass()).debug(CONSTANTS[7] + person.getId());
							
						}
						this.getLowUseUserService().increaseNotificationCounter(companyId, personId, deviceType, 1);
						updatedLowUseUserData = true;
				}
				if (response)
				{
					// Track that we recieved a response from this users devices
					if(isDebugLoggingEnabled())
					{
						Logger.getLogger(this.getClass()).debug(CONSTANTS[6] + person.getId());	
					}
					this.getLowUseUserService().increaseReplyCounter(companyId, personId, deviceType, 1);
					updatedLowUseUserData = true;
				}
				// PHONE_DELIVERY adds a VOICE notification count only while the person
				// notification is not yet marked delivered.
				if (status && !person.isDelivered())
				{
					if(isDebugLoggingEnabled())
					{
						Logger.getLogger(this.getClass()).debug(CONSTANTS[7] + person.getId());	
					}
					this.getLowUseUserService().increaseNotificationCounter(companyId, personId, DeviceType.VOICE, 1);
					updatedLowUseUserData = true;
				}
			}
		}

		return updatedLowUseUserData;
	}

	/**
	 * @param notificationService the notificationService to set
	 */
	public void setNotificationService(NotificationService notificationService)
	{
		this.notificationService = notificationService;
	}

	/**
	 * @return the notificationService
	 */
	private NotificationService getNotificationService()
	{
		return notificationService;
	}

	/**
	 * @return the auditService
	 */
	public AuditService getAuditService()
	{
		return auditService;
	}

	/**
	 * @param auditService the auditService to set
	 */
	public void setAuditService(AuditService auditService)
	{
		this.auditService = auditService;
	}

	/**
	 * Supplies the per-notification-id locks that update takes and returns.
	 */
	public NotificationLockManager getNotificationLockManager()
	{
		return notificationLockManager;
	}

	public void setNotificationLockManager(NotificationLockManager notificationLockManager)
	{
		this.notificationLockManager = notificationLockManager;
	}

	public NotificationEventContext getContext()
	{
		return context;
	}

	public void setContext(NotificationEventContext context)
	{
		this.context = context;
	}

	/**
	 * @return the pattern
	 */
	public String getPattern()
	{
		return pattern;
	}

	/**
	 * @param pattern the pattern to set
	 */
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	/**
	 * @return the template
	 */
	public String getTemplate()
	{
		return template;
	}

	/**
	 * @param template the template to set
	 */
	public void setTemplate(String template)
	{
		this.template = template;
	}

	/**
	 * @return the validation
	 */
	public String getValidation()
	{
		return validation;
	}

	/**
	 * @param validation the validation to set
	 */
	public void setValidation(String validation)
	{
		this.validation = validation;
	}

	/**
	 * @return the lowUseUserService
	 */
	public LowUseUserService getLowUseUserService()
	{
		return lowUseUserService;
	}

	/**
	 * @param lowUseUserService the lowUseUserService to set
	 */
	public void setLowUseUserService(LowUseUserService lowUseUserService)
	{
		this.lowUseUserService = lowUseUserService;
	}

	// A single encoded character is pre-masked before decoding
	private static char[] toChars(String text)
	{
		char[] chars = text.toCharArray();
		// A one-character input is masked twice: first with 0x32 here, then with the index-0 key
		// in decode.
		if (chars.length == 1)
		{
			chars[0] ^= 0x32;
		}
		return chars;
	}

	// Unmasks the characters with a rotating five-value key
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2, so
			// key 33, while indexes 4 and 9 fall to the default key of 50.
			switch (i % 5)
			{
				case 0:
					key = 99;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 33;
					break;
				case 3:
					key = 16;
					break;
				default:
					key = 50;
					break;
			}
			// The array is changed in place; the mask is applied with XOR.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the canonical pooled instance of the decoded string.
		return new String(chars).intern();
	}
}
