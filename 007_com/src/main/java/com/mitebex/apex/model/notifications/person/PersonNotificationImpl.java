/*
 * Represents the notification of one person and fans it out into device notifications for the
 * devices that person owns. publish picks the devices, builds ordered device notifications, writes
 * an audit event for each decision and can fall back to emergency devices. Devices that come after
 * the first positive delay are held in two index-aligned lists, escalationDeviceNotifications and
 * escalationDelays. An ESCALATE event queued through the context later drains these lists through
 * escalateMemberNotifications. Every incoming event goes through process, which hands its status
 * to the current PersonNotificationState object.
 */
package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotificationState;
import com.mitebex.apex.model.notifications.device.OrderedDeviceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Represents a message to be sent to an Alarm Point person.
 */
@Configurable("personNotification")
public class PersonNotificationImpl extends RecipientNotificationImpl implements PersonNotification {

	/**
	 * Current state object; process hands every event to it, and getState throws rather than
	 * return null.
	 */
	private PersonNotificationState state;

	/**
	 * Both activation flags default to false and are only read or written through their accessors
	 * in this class.
	 */
	private boolean publishOnActivate = false;
	private boolean escalateOnActivate = false;

	/**
	 * Parallel to escalationDeviceNotifications: entry i is the delay of held notification i, so
	 * both lists must always be added to and removed from at the same index. Created lazily by its
	 * getter.
	 */
	private List<Integer> escalationDelays;
	private List<DeviceNotification> escalationDeviceNotifications;
	/**
	 * Local default only; isUseEmergencyDevice prefers the source notification's setting when its
	 * override flag is on.
	 */
	private boolean useEmergencyDevice = false;
	/**
	 * When set, publish targets just this device (and only if the person still owns it), its
	 * timeframe is ignored, and getIntendedRecipient returns it instead of the person.
	 */
	private Device deviceOnlyDevice = null;
	private Person replacement;
	private boolean replyReceived;
	
	/**
	 * Constructs a new (empty) PersonNotification.
	 */
	public PersonNotificationImpl() {
		// A new notification starts in CREATED, active, in the PERSON category, with no emergency
		// fallback and no reply.
		setState(PersonNotificationState.CREATED);
		setCategory(NotificationCategory.PERSON);
		setUseEmergencyDevice(false);
		setActive(true);
		setReplyReceived(false);
	}

	
	/**
	 * Returns the full name of the notified person.
	 * @return recipient name, or null if there is no person
	 */
	public String getRecipientName() {
    	// Returns null instead of throwing when there is no person.
    	if(getPerson() == null)
    		return null;
    
    	return getPerson().getFullName();
    }
	
	
	@Override
	public SourceNotification getSourceNotification() {
		return super.getSourceNotification();
	}

	@Override
	public Person getPerson() {
		// A lazily loaded recipient may be a Hibernate proxy whose class is not Person. The real
		// object is unwrapped and stored back as the recipient, so the cast below succeeds and
		// later calls skip the unwrap.
		if (getRecipient() instanceof HibernateProxy) {
			setRecipient((Person) ((HibernateProxy) getRecipient()).getHibernateLazyInitializer().getImplementation());
		}
		return (Person) getRecipient();
	}

	@Override
	public long getPersonId() {
	    // Uses 0 as the id when no person is attached.
	    if (getPerson()==null) {
	        return 0;
	    }
		return getPerson().getId();
	}

	@Override
	public void setState(PersonNotificationState state) {
		this.state = state;
	}

	/**
	 * Returns the state configuration for <code>this</code> notification.
	 * 
	 * @return the state configuration for <code>this</code> notification.
	 */
	public PersonNotificationState getState() {
		if ( null == state ) {
			throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
		}
		return this.state;
	}

	@Override
	public String getStatus() {
		return getState().getFormattedName();
	}

	@Override
	public synchronized void process(NotificationEvent event) {
		NotificationEvent mod_event = event;
		
		// events for a deleted recipient are replaced by a delink event
		if(getPerson().getIsDeleted() ) {
			if(!(getState() == PersonNotificationState.DELINKED)) {
				logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, getId(), event.getStatus());
				
				mod_event = new NotificationEventImpl();
				mod_event.setContext(event.getContext());
				mod_event.setOriginNotificationID(getId());
				mod_event.setTargetNotification(this);
				mod_event.setStatus(NotificationEventStatus.DELINKED);
				mod_event.setCompanyName(event.getCompanyName());
			} else {
				return;
			}
		} else {
			logDebug(LogMessages.PROCESS_EVENT, getRecipient().getTargetName(), getId(), getState(), mod_event.getStatus());
		}
		// Each status maps to one handler on the current state. A status not listed here goes to
		// processDefault.
		switch (mod_event.getStatus()) {
		case DELIVERY_FAILURE:
			getState().processDeliveryFailure(this, mod_event);
			break;
		case SUCCESSFUL_DELIVERY:
			getState().processSuccessfulDelivery(this, mod_event);
			break;
		case RECEIVED_RESPONSE:
			getState().processReceivedResponse(this, mod_event);
			break;
		case PUBLISH:
			getState().processPublish(this, mod_event);
			// The attempt counter is bumped after the state has handled the PUBLISH, whatever that
			// handler did.
			increaseAttemptsMade();
			break;
		case DELIVERED:
			getState().processDelivered(this, mod_event);
			break;
		case SUSPEND:
			getState().processSuspend(this, mod_event);
			break;
		case RESUME:
			getState().processResume(this, mod_event);
			break;
		case ESCALATE:
			getState().processEscalate(this, mod_event);
			break;
		case PHONE_DELIVERY:
			getState().processPhoneDelivery(this, mod_event);
			break;
		case DELINKED:
			getState().processDelinked(this, mod_event);
			break;
		case REQUEUE:
			getState().processRequeue(this, mod_event);
			break;
		default:
			getState().processDefault(this, mod_event);
		}
		logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
	}

	@Override
	public Set<Notification> publish(NotificationEvent event) {
		// Records the time of the first scheduling before any device content or device
		// notification is built.
		setFirstScheduled(new Date());
		Set<Notification> notifications = new HashSet<Notification>();
		// Voice and browser content is generated once per publish, before any device notification
		// exists.
		populateDeviceContent(event.getContext());
		
		List<Device> filteredDevices = new ArrayList<Device>();
		// With no device-only device, the full filtering pipeline runs. Otherwise the list holds
		// at most that one device, or none if the person no longer owns it.
		if(getDeviceOnlyDevice() == null) {
			filteredDevices = processPersonDevices(event);
		} else {
			Device dod = processDeviceOnlyDevices();
			if(dod != null) {
				filteredDevices.add(dod);
			}
		}

		// The set is a TreeSet, so iteration follows OrderedDeviceNotification's natural ordering.
		// processDeviceDelays depends on that order to decide which devices are held back.
		Set<OrderedDeviceNotification> orderedDeviceNotifications = createDeviceNotifications(filteredDevices, event.getContext());
		processDeviceDelays(orderedDeviceNotifications, event.getContext());
		// count the notifications that are currently active
		int numberActiveNotifications = 0;
		// Counts only device notifications active at this moment; a device outside its timeframe
		// is not counted.
		for (OrderedDeviceNotification devNot : orderedDeviceNotifications) {
			//do nothing if the notification is inactive
			if(!devNot.isActive(new Date())) {
				continue;
			}
			numberActiveNotifications++;
		}
		
		// The emergency fallback runs only when no device is active now and emergency usage is
		// enabled. For example, two devices that are both outside their timeframes trigger it, but
		// one active device does not.
		if(numberActiveNotifications == 0 && isUseEmergencyDevice()) {
			createAndSetEmergencyNotifications(orderedDeviceNotifications,event.getContext());
			logInfo(LogMessages.USE_DEFAULT_DEVICES, getRecipient().getNotificationTargetName());
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
																				   getId(), 
																				   TelviRoAuditEventType.PERSON_USE_DEFAULT_DEVICES);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
		
		// Callers receive the underlying device notifications, not their ordering wrappers.
		for (OrderedDeviceNotification orderedNotification : orderedDeviceNotifications) {
			notifications.add(orderedNotification.getDeviceNotification());
		}
		return notifications;
	}

	/**
	 * Returns the device-only device only if it is among the person's owned devices; otherwise
	 * publish creates no device notification at all.
	 */
	private Device processDeviceOnlyDevices() {
		Person person = getPerson();
		Device dod = null;
		if(person.getOwnedDevices().contains(getDeviceOnlyDevice())) {
			dod = getDeviceOnlyDevice();
		}
		return dod;
	}

	/**
	 * Runs in two stages: availability (priority and notifiable checks), then classification
	 * filters. Each stage that leaves nothing writes its own audit event.
	 */
	private List<Device> processPersonDevices(NotificationEvent event) {
		Person person = getPerson();
		List<Device> filteredDevices = new ArrayList<Device>();
		List<Device> activeDevices = calculateAvailableDevices(person.getOrderedOwnedDevices());
		// With no available devices, the method returns the empty list and the filter stage is
		// skipped.
		if (activeDevices.size() == 0) {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
																				   getId(),
																				   TelviRoAuditEventType.PERSON_NO_NOTIFIABLE_DEVICES);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			logWarn(LogMessages.NO_NOTIFIABLE_DEVICES_FOR_PERSON, getPerson().getNotificationTargetName());
			return filteredDevices;
		} else {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
				   																   getId(),
                                                                                   TelviRoAuditEventType.PERSON_HAS_NOTIFIABLE_DEVICES,String.valueOf(activeDevices.size()));
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
		filteredDevices = calculateFilteredDevices(activeDevices);

		// all devices were filtered out -- write an audit event
		if (filteredDevices.size() == 0) {
		    NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
                                                                                   getId(), 
                                                                                   TelviRoAuditEventType.PERSON_NO_DEVICES_AFTER_FILTERING);
		    auditEvent.setRecipientId(getPerson().getId());
		    StringBuilder sb = new StringBuilder();
			// The audit message is rewritten on each pass, so after the loop it holds every filter
			// name concatenated in iteration order.
			for (Iterator<String> iterator = getDeviceClassificationFilters().iterator(); iterator.hasNext();) {
				String filter = iterator.next();
				sb.append(filter);
				if (iterator.hasNext()) {
					sb.append("");
				}
				auditEvent.setAuditMessage(sb.toString());
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			logWarn(LogMessages.NO_FILTERED_DEVICES, getPerson().getNotificationTargetName(),
					getDeviceClassificationFilters());
		}
		return filteredDevices;
	}

	/**
	 * Null entries are skipped without an audit. A device is kept only if the source
	 * notification's priority passes the device threshold and the device is notifiable. The
	 * priority check runs first, so a low-priority device is audited as INACTIVE_PRIORITY_TOO_LOW
	 * even if it is also not notifiable.
	 */
	private List<Device> calculateAvailableDevices(List<Device> ownedDevices) {
		List<Device> activeDevices = new ArrayList<Device>();
		SourceNotification srcNotification = getSourceNotification();
		for (Device device : ownedDevices) {
			if (device == null) {
				continue;
			}
			if (srcNotification
					.canProcessWithCurrentPriority(device.getPriorityThreshhold())) {
				if(device.isNotifiable()) {
					activeDevices.add(device);
					continue;
				}
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(),
																					   getId(),
																					   TelviRoAuditEventType.INACTIVE_RECIPIENT);
				auditEvent.setRecipientId(device.getId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
				logWarn(LogMessages.INACTIVE_RECIPIENT, device.getNotificationTargetName());
				continue;
			}
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(),
																				   getId(),
																				   TelviRoAuditEventType.INACTIVE_PRIORITY_TOO_LOW);
			auditEvent.setRecipientId(device.getId());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			logWarn(LogMessages.INACTIVE_PRIORITY_TOO_LOW, device.getNotificationTargetName());
		}
		return activeDevices;
	}

	/**
	 * Filters match the device name exactly. An empty filter set keeps every available device,
	 * while a set such as {"Work Email"} keeps only a device named exactly that.
	 */
	private List<Device> calculateFilteredDevices(List<Device> availableDevices) {
		List<Device> filteredDevices = new ArrayList<Device>();
		Set<String> filters = getDeviceClassificationFilters();
		if (filters.isEmpty()) {
			filteredDevices.addAll(availableDevices);
			return filteredDevices;
		}
		for (Device device : availableDevices) {
			if (filters.contains(device.getName())) {
				filteredDevices.add(device);
			} else {
				logDebug(LogMessages.DEVICE_FILTERED, device.getNotificationTargetName());
			}
		}
		return filteredDevices;
	}

	@Override
	public void populateDeviceContent(NotificationEventContext context) {
		// The map from getDeviceContent is updated in place.
		Map<DeviceType, NotificationCommodity> deviceContent = getDeviceContent();
		Script presentationScript = getSourceNotification().getPresentationScript();
		// Without a presentation script, no content is generated and the map is left as it was.
		if ( null == presentationScript ) {
			return;
		}
		// Only VOICE and BROWSER content is generated here; a null result leaves any existing
		// entry for that type in place.
		NotificationCommodity contentXML = generateDeviceContent(context, getRecipient(), DeviceType.VOICE);
		if (contentXML != null) {
			deviceContent.put(DeviceType.VOICE, contentXML);
		}
		contentXML = generateDeviceContent(context, getRecipient(), DeviceType.BROWSER);
		if (contentXML != null) {
			deviceContent.put(DeviceType.BROWSER, contentXML);
		}
	}

	private Set<OrderedDeviceNotification> createDeviceNotifications(List<Device> filteredDevices,
			NotificationEventContext context) {
		Set<OrderedDeviceNotification> notifications = new TreeSet<OrderedDeviceNotification>();
		for (Device device : filteredDevices) {
			    Device dod = getDeviceOnlyDevice();
				// Timeframes are skipped when the source notification requests an override, or
				// when this device is the device-only device (matched by id).
				OrderedDeviceNotification devN = createDeviceNotification(device, context, isUseDeviceTimeframeOverride() || (dod != null && dod.getId() == device.getId()));
				notifications.add(devN);
		}
		return notifications;
	}

	/**
	 * delay is the running sum of delays before the current device. Devices up to and including
	 * the first one with a positive delay are sent now; every later device is held for escalation.
	 * Example with delays 0, 5, 3: the first two are not held and firstDelay becomes 5. The third
	 * is held with escalation level 5 and recorded delay 3. An ESCALATE event is then queued 5
	 * minutes ahead.
	 */
	private void processDeviceDelays(Set<OrderedDeviceNotification> orderedDeviceNotifications, NotificationEventContext context) {
		int delay = 0;
		boolean foundDelay = false;
		int firstDelay = 0;
		// go through the delayed notifications looking for the first delay
		for (OrderedDeviceNotification devNot : orderedDeviceNotifications) {
			// An inactive device with a scheduled coverage time is audited as notified later.
			// Otherwise the audit depends on whether its delay applies.
			if((devNot.getDeviceNotification().getState() == DeviceNotificationState.CREATED_INACTIVE) && devNot.getTime() != null) {
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
             			   devNot.getDeviceNotification().getId(), 
              			   TelviRoAuditEventType.DEVICE_WILL_BE_NOTIFIED_LATER,
              			   String.valueOf(devNot.getTime().getTime()));
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
			} else if(devNot.getDelay() == 0 || getSourceNotification().isIgnoreDeviceDelays()) {
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
																					   devNot.getDeviceNotification().getId(), 
																					   TelviRoAuditEventType.DEVICE_WILL_BE_NOTIFIED);
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
			} else {
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
                        devNot.getDeviceNotification().getId(), 
                        TelviRoAuditEventType.DEVICE_WILL_BE_NOTIFIED_WITH_DELAY,
                        String.valueOf(devNot.getDelay()));
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
			}
			if (foundDelay) {
				devNot.getDeviceNotification().setEscalationLevel(delay);// determines the order of the escalatedNotifications
				getEscalationDeviceNotifications().add(devNot.getDeviceNotification());
				// The held device's own delay is stored. escalateMemberNotifications uses it to
				// decide when to stop releasing devices in one pass.
				getEscalationDelays().add(Integer.valueOf(devNot.getDelay()));
			}
			// Added after the held check, so a device's escalation level excludes its own delay.
			delay += devNot.getDelay();
			if (!foundDelay && devNot.getDelay() > 0) {
				foundDelay = true;
				firstDelay = devNot.getDelay();
			}
		}
		if (!getEscalationDeviceNotifications().isEmpty()) {
			// When device delays are ignored, nothing stays held and no ESCALATE event is queued.
			// The formerly held devices remain in the set that publish returns.
			if(getSourceNotification().isIgnoreDeviceDelays()) {
				getEscalationDeviceNotifications().clear();
				getEscalationDelays().clear();
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
						   																   getId(), 
						   																   TelviRoAuditEventType.PERSON_NOTIFICATION_IGNORE_DEVICE_DELAYS);
				auditEvent.setRecipientId(getRecipient().getId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
				return;
			}
			
			// The first escalation fires firstDelay minutes from now.
			addEscalatedEvent(firstDelay, context);
		}
	}

	private void createAndSetEmergencyNotifications(Set<OrderedDeviceNotification> notifications,
			NotificationEventContext context) {
		// Emergency devices are taken from all owned devices, bypassing the priority, notifiable
		// and classification-filter checks.
		List<Device> devices = getPerson().getOrderedOwnedDevices();
		List<Device> emergencyDevices = new ArrayList<Device>();
		for(Device d: devices) {
			if(d.isEmergencyDevice()) {
				emergencyDevices.add(d);
			}
		}
		for(Device d: emergencyDevices) {
			//check if the notification has already been created
			DeviceNotification deviceNotification = getNotificationForDevice(notifications, d);
			// An emergency device that already has a notification is reset to CREATED. It is also
			// removed from the held lists, so it is not escalated a second time.
			if(deviceNotification != null) {
				//reset the delivery state and clear all completion status
				deviceNotification.setState(DeviceNotificationState.CREATED);
				// Removing by the same index from both lists keeps them aligned.
				int i = getEscalationDeviceNotifications().indexOf(deviceNotification);
				if( i != -1) {
					getEscalationDeviceNotifications().remove(i);
					getEscalationDelays().remove(i);
				}
				// Every stored event for that device notification is deleted, such as a pending
				// coverage check that could otherwise act on the reset notification.
				List<Long> eventsToDelete = context.getNotificationService().getAllNotificationsEvents(deviceNotification.getId());
				for(Long event: eventsToDelete) {
					NotificationEvent notificationEvent = context.getNotificationService().getNotificationEvent(event);
					context.getNotificationService().deleteNotificationEvent(notificationEvent);
				}
				continue;//already in the set, no need to add it again
			}
			// at this point there is no notification so create one
			OrderedDeviceNotification 	orderedNotification = createDeviceNotification(d, context, true);
			notifications.add(orderedNotification);
		}
	}
	
	/**
	 * Returns the first notification whose recipient id equals the device id, or null if none
	 * matches.
	 */
	private DeviceNotification getNotificationForDevice(Set<OrderedDeviceNotification> notifications, Device device) {
		for(OrderedDeviceNotification o: notifications) {
			DeviceNotification notification = o.getDeviceNotification();
			if(notification.getRecipient().getId() == device.getId()) {
				return notification;
			}
		}
		return null;
	}

	private OrderedDeviceNotification createDeviceNotification(Device device,
															   NotificationEventContext context,
															   boolean overrideTimeframe) {
		Date now = new Date();
		
		final OrderedDeviceNotification deviceNotification = new OrderedDeviceNotification();
		NotificationFactory factory = context.getNotificationFactory();
		// Stays 0 when the person has no current site, the site has no primary cluster, or that
		// cluster entry has no cluster.
		long siteClusterId = 0;
		if(getPerson().getCurrentSite() != null && getPerson().getCurrentSite().getPrimaryCluster() != null) {
			Cluster cluster = getPerson().getCurrentSite().getPrimaryCluster().getCluster();
			if(cluster != null) {
				siteClusterId = cluster.getId();
			}
		}
		DeviceNotification actualNotification = factory.createDeviceNotification(device, this,getSourceNotification(), isEscalated(), isAllowDuplicated(),siteClusterId);
		deviceNotification.setDeviceNotification(actualNotification);

		// Sequence and delay are copied from the device; the set ordering and the escalation logic
		// in processDeviceDelays use them.
		deviceNotification.setSequence(device.getSequence());
		deviceNotification.setDelay(device.getDelay());
		// With an override, the notification is returned without any timeframe check, after an
		// audit.
		if(overrideTimeframe) {
			logInfo(LogMessages.DEVICE_TIMEFRAME_OVERRIDE, device.getNotificationTargetName());
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
																				   actualNotification.getId(), 
																				   TelviRoAuditEventType.DEVICE_IGNORE_TIMEFRAMES);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			return deviceNotification;
		}
		DeviceTimeframe deviceTimeframeToUse = device.getDeviceTimeframe();
		// A device without a timeframe is treated as always in coverage.
		if(deviceTimeframeToUse == null) {
			return deviceNotification;
		}
		// they have a timeframe - are we in a timeframe?
		if(deviceTimeframeToUse.isActive(now)) {
			// we're active ensure that we will receive this notification at
			// some point
			Date messageEndDate = getSourceNotification().getNotificationEndDate();
		
			// The device is in coverage now. A CHECK_COVERAGE event is queued one second after
			// coverage ends, carrying the next active time. For example, coverage ending at 17:00
			// with the message ending at 18:00 queues the check for 17:00:01. If coverage ends at
			// or after the message end, or the end time is null, nothing is queued.
			Date coverageEndTime = deviceTimeframeToUse.getOutOfCoverageTime(now, messageEndDate);
			Date activeTime = deviceTimeframeToUse.getNextActiveTimeframe(new Date());
			// schedule a coverage check only if coverage ends before the notification does
			if(coverageEndTime != null && coverageEndTime.before(messageEndDate)) {
				NotificationEvent deliveryEvent = new NotificationEventImpl();
				deliveryEvent.setOriginNotificationID(getId());
				deliveryEvent.setTargetNotification(actualNotification);
				deliveryEvent.setContext(context);
				deliveryEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
				deliveryEvent.setInCoverageDate(activeTime);
				deliveryEvent.setCompanyName(getEvent().getDomain().getOrganization().getName());
				// One second is 1000 ms, added so the check runs just after coverage has ended.
				deliveryEvent.setTargetDate(new Date(coverageEndTime.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
				context.offer(deliveryEvent);
			}
			return deviceNotification;
		}
		    // not in a timeframe so set a coverage event
			Date notificationEndDate = getSourceNotification().getNotificationEndDate();
		
			// Outside coverage, the notification starts as CREATED_INACTIVE instead of being
			// delivered now.
			actualNotification.setState(DeviceNotificationState.CREATED_INACTIVE);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
																				   actualNotification.getId(), 
																				   TelviRoAuditEventType.DEVICE_NOT_ACTIVE_AT_THIS_TIME);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			Date nextCoverageTime = deviceTimeframeToUse.getInCoverageTime(now, notificationEndDate);
			// schedule only if coverage starts again before the notification ends
			if(nextCoverageTime != null && nextCoverageTime.before(notificationEndDate)) {
				NotificationEvent coverageEvent = new NotificationEventImpl();
				// Unlike the in-coverage branch, this event's origin id is the device
				// notification's own id.
				coverageEvent.setOriginNotificationID(actualNotification.getId());
				coverageEvent.setTargetNotification(actualNotification);
				coverageEvent.setContext(context);
				coverageEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
				coverageEvent.setCompanyName(getEvent().getDomain().getOrganization().getName());
			
				coverageEvent.setTargetDate(new Date(nextCoverageTime.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
				context.offer(coverageEvent);
				// The time is set only when a check is queued. processDeviceDelays uses a non-null
				// time to audit the device as notified later.
				deviceNotification.setTime(nextCoverageTime);
			}
		return deviceNotification;
	}

	@SuppressWarnings("unchecked")
	public Set<String> getDeviceClassificationFilters() {
		return getSourceNotification().getDeviceFilters();
	}

	public boolean isUseDeviceTimeframeOverride() {
		return getSourceNotification().isTimeframeOverride();
	}

	public boolean isUseEmergencyDevice() {
		// When the source notification's override flag is on, its emergency setting wins. For
		// example, override on with usage false returns false even if the local field is true.
		if(getSourceNotification() != null && getSourceNotification().isEmergencyDeviceUsageOverride()) {
			return getSourceNotification().isEmergencyDeviceUsage();
		}
		return useEmergencyDevice;
	}

	public void setUseEmergencyDevice(boolean useEmergencyDevice) {
		this.useEmergencyDevice = useEmergencyDevice;
	}
	
	public Device getDeviceOnlyDevice() {
		return deviceOnlyDevice;
	}
	
	public void setDeviceOnlyDevice(Device deviceOnlyDevice) {
		this.deviceOnlyDevice = deviceOnlyDevice;
	}


	public List<Object> registerMyEquates() {
		return createEquatesList();
	}

	public boolean isReplyReceived() {
		return replyReceived;
	}


	public void setReplyReceived(boolean replyReceived) {
		this.replyReceived = replyReceived;
	}


	/**
	 * Reads the field directly, so a null state counts as active instead of throwing. Only
	 * SUSPENDED and CREATED_SUSPEND are inactive.
	 */
	public boolean isActiveState() {
		if((state == PersonNotificationState.SUSPENDED) ||
				(state == PersonNotificationState.CREATED_SUSPEND)) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the field directly; only DELINKED counts as completed.
	 */
	public boolean isCompleted() {
		if(state == PersonNotificationState.DELINKED) {
			return true;
		}
		return false;
	}

	/**
	 * Created on first access, so callers never get null.
	 */
	public List<Integer> getEscalationDelays() {
		if ( null == escalationDelays ) {
			escalationDelays = new ArrayList<Integer>();
		}
		return escalationDelays;
	}

	public void setEscalationDelays(List<Integer> escalationDelays) {
		this.escalationDelays = escalationDelays;
	}

	/**
	 * Created on first access; must stay index-aligned with getEscalationDelays.
	 */
	public List<DeviceNotification> getEscalationDeviceNotifications() {
		if ( null == escalationDeviceNotifications ) {
			escalationDeviceNotifications = new ArrayList<DeviceNotification>();
		}
		return escalationDeviceNotifications;
	}

	public void setEscalationDeviceNotifications(List<DeviceNotification> escalationDeviceNotifications) {
		this.escalationDeviceNotifications = escalationDeviceNotifications;
	}

	public boolean isEscalateOnActivate() {
		return this.escalateOnActivate;
	}

	public void setEscalateOnActivate(boolean escalateOnActivate) {
		this.escalateOnActivate = escalateOnActivate;
	}

	public boolean isPublishOnActivate() {
		return this.publishOnActivate;
	}

	public void setPublishOnActivate(boolean publishOnActivate) {
		this.publishOnActivate = publishOnActivate;
	}

	@Override
	public void escalateMemberNotifications(NotificationEvent event) {
		boolean hasDelays = false;
		int delay = 0;
		while (getEscalationDeviceNotifications().size() > 0 && getEscalationDelays().size() > 0 && !hasDelays) {
			DeviceNotification escalatedNotif = null;
			int i = 0;
			for (Iterator<DeviceNotification> iterator = getEscalationDeviceNotifications().iterator(); iterator.hasNext();) {
				DeviceNotification devNote = iterator.next();
				if (devNote.getState() == DeviceNotificationState.CREATED) {
					// Removing by index and breaking at once avoids touching the iterator after
					// the list has changed.
					escalatedNotif = getEscalationDeviceNotifications().remove(i);
					delay = getEscalationDelays().remove(i).intValue();
					break;
				}
				i++;
			}
			if (escalatedNotif == null) {
				// pick the notification whose next shift starts first
				int j = 0;
				i = 0;
				Date date = null;
				for (Iterator<DeviceNotification> iterator = getEscalationDeviceNotifications().iterator(); iterator.hasNext();) {
					DeviceNotification devNote = iterator.next();
					Date nextShiftStart = devNote.getStartOfNextShift();
					if (date == null) {
						date = devNote.getStartOfNextShift();
					} else if (date.compareTo(nextShiftStart) > 0) {
						j = i;
						date = nextShiftStart;
					}
					i++;
				}
				escalatedNotif = getEscalationDeviceNotifications().remove(j);
				delay = getEscalationDelays().remove(j).intValue();
			}

			NotificationEvent deliveryEvent = new NotificationEventImpl();
			deliveryEvent.setOriginNotificationID(getId());
			deliveryEvent.setTargetNotification(escalatedNotif);
			deliveryEvent.setContext(event.getContext());
			deliveryEvent.setStatus(NotificationEventStatus.PUBLISH);
			deliveryEvent.setTargetDate(new Date(System.currentTimeMillis()));
			deliveryEvent.setCompanyName(getEvent().getDomain().getOrganization().getName());
			// The PUBLISH is handed straight to the device notification rather than queued.
			escalatedNotif.process(deliveryEvent);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
					   															   escalatedNotif.getId(), 
					   															   TelviRoAuditEventType.PERSON_NOTIFICATION_ESCALATED);
			auditEvent.setRecipientId(getRecipientId());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			if (delay > 0) {
				hasDelays = true;
			}
		}
		// schedule the next escalation
		if (getEscalationDeviceNotifications().size() > 0 && getEscalationDelays().size() > 0) {
			addEscalatedEvent(delay, event.getContext());
		}
	}

	private void addEscalatedEvent(int delay, NotificationEventContext context) {
		NotificationEvent deliveryEvent = new NotificationEventImpl();
		deliveryEvent.setOriginNotificationID(getId());
		deliveryEvent.setTargetNotification(this);
		deliveryEvent.setContext(context);
		deliveryEvent.setStatus(NotificationEventStatus.ESCALATE);
		deliveryEvent.setCompanyName(getEvent().getDomain().getOrganization().getName());
		// delay is in minutes. For example, 5 gives a target of now plus 300000 ms.
		long delayMillis = System.currentTimeMillis() + (delay * 60000);
		deliveryEvent.setTargetDate(new Date(delayMillis));

		context.offer(deliveryEvent);
	}
	
	public Date getLastAttemptedDate() {
		// Returns the latest of the creation date and every device child's last attempted date.
		// Non-device children and null dates are ignored.
		Date currentDate = getCreationDate();
		for(Notification n : getChildren()) {
			if(n.isDeviceNotification()) {
				DeviceNotification childN = (DeviceNotification)n;
				if((childN.getLastAttemptedDate() != null) && (childN.getLastAttemptedDate().after(currentDate))) {
					currentDate = childN.getLastAttemptedDate();
				}
			}
		}
		return currentDate;
	}
	
	/*
	 * Returns a comparator that orders notifications by their creation dates.
	 */
	public static Comparator<PersonNotification> getDefaultComparator() {
		return new DefaultCreationTimeComparator();
	}

	public static class DefaultCreationTimeComparator implements Comparator<PersonNotification> {
		/**
		 * Throws a ClassCastException with a logged message when either argument is null.
		 * Otherwise orders by ascending creation date.
		 */
		static LogProxy proxy = new LogProxy(DefaultCreationTimeComparator.class);
		public int compare(PersonNotification a, PersonNotification b) {
			if ((a == null) || (b == null )) {
				throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP));
			}
			return a.getCreationDate().compareTo(b.getCreationDate());
		}
	}
	
	@Override
	public Recipient getIntendedRecipient() {
		// A device-only notification reports that device as its intended recipient instead of the
		// person.
		if(getDeviceOnlyDevice() != null) {
			return getDeviceOnlyDevice();
		}
		return getRecipient();
	}
	
	@Override
	public Collection<RecipientNotification> getWorkerNotifications() {
		// Every child is cast, so a child that is not a RecipientNotification throws
		// ClassCastException. Children equal to each other collapse in the set.
		Collection<RecipientNotification> workerSet = new HashSet<RecipientNotification>();
		for(Notification n : getChildren()) {
			workerSet.add(RecipientNotification.class.cast(n));
		}
		return workerSet;
	}
	
	public Person getReplacement() {
		return replacement;
	}
	public void setReplacement(Person replacement) {
		this.replacement = replacement;
	}
	
	@Override
	public boolean isTerminated() {
		// Goes through getState, so unlike isCompleted it throws when no state is set.
		if(getState() == PersonNotificationState.DELINKED) {
			return true;
		}
		return false;
	}
	
	@Override
	public void terminate() {
		// Sets DELINKED directly, without running any state handler.
		setState(PersonNotificationState.DELINKED);
	}
}
