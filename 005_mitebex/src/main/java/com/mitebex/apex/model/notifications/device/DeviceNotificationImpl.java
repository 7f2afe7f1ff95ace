/*
 * Models one recipient device's part in a notification: it reacts to incoming events and builds
 * the live notifications that carry a message to the device. process hands each event to the
 * current DeviceNotificationState object, and publish produces the live notifications to send.
 * publish first applies any per-device provider and address override found in the event's script
 * objects. It then reuses lingering created live notifications for the last provider, or picks a
 * protocol provider and builds a new live notification for a voice, virtual or paging device. The
 * lastProviderAttempted field carries over between attempts: it is the cursor for stepping through
 * providers, and while it is null it marks the first attempt, the only one checked for duplicates.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.broker.process.scriptObjects.DeviceScriptObject;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.devices.VirtualType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.NotificationLockManager;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * A recipient notification whose recipient is a Device and whose children are live notifications;
 * every child is cast to LiveNotification without a check, so every child must be one.
 */
@Configurable("deviceNotification")
public class DeviceNotificationImpl extends RecipientNotificationImpl implements DeviceNotification {

	/**
	 * Filled by populateOverrides together with deviceAddressOverride; an override takes effect
	 * only when both are non-null, as isDeviceOverridden requires.
	 */
	private UserServiceProvider userServiceProviderOverride;
	private String deviceAddressOverride;
	/**
	 * Null until the first live notification is built; the create methods set it before building,
	 * and determineProtocolProvider asks for the provider after it.
	 */
	private ProtocolServiceProvider lastProviderAttempted;
	/**
	 * The state object that process delegates to; getState throws if it is null, while
	 * isActiveState and isCompleted read this field directly and do not throw.
	 */
	private DeviceNotificationState state;
	private boolean publishOnActivate = false;
	private Date startOfNextShift;
	/**
	 * Passed to the notification factory for each live notification built by
	 * createCommonLiveNotification.
	 */
	private long clusterId;
	private boolean requeued;

	/**
	 * A new device notification starts in CREATED, in the DEVICE category, active and not
	 * requeued.
	 */
	public DeviceNotificationImpl() {
		this.setState(DeviceNotificationState.CREATED);
		this.setCategory(NotificationCategory.DEVICE);
		this.setActive(true);
		this.setRequeued(false);
    }

	@Override
	public String getRecipientName() {
		// With no device there is no name, so callers must accept null.
		if (this.getDevice() == null) {
			return null;
		}
		return this.getDevice().getDisplayName();
	}

	@Override
	public SourceNotification getSourceNotification() {
		return super.getSourceNotification();
	}

	@Override
	public Date getLastAttemptedDate()
	{
		// Takes the date from the live child chosen by getLastAttemptedLiveNotification; null when
		// there are no children.
		LiveNotification lastNotification = this.getLastAttemptedLiveNotification();
		if (lastNotification != null)
			return lastNotification.getLastAttemptedDate();
		else
			return null;
	}
	
	@Override
	public String getLastAttemptedDate(String format)
	{
		Date lastDate = this.getLastAttemptedDate();
		
		if (lastDate != null)
		{
			// A new formatter is built on each call, so no SimpleDateFormat instance is shared
			// between threads; an invalid pattern throws IllegalArgumentException.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			
			return sdf.format(lastDate);
		}
		else
			return null;
	}
	
	@Override
	public String getFormattedLastAttemptedDate()
	{
		return this.getLastAttemptedDate("yyyy/MM/dd HH:mm");
	}
	
	@Override
	public String getLastAttemptedState()
	{
		// The formatted state name of the chosen live child, or null when there are no children.
		LiveNotification lastNotification = this.getLastAttemptedLiveNotification();
		if (lastNotification != null)
			return lastNotification.getState().getFormattedName();
		else
			return null;
	}
	
	/**
	 * Returns null only when there are no children. The first child is always taken, then replaced
	 * by any later child with a strictly later date, or with any date while the current one has
	 * none. With children A (no date), B (date d1) and C (date d1), the result is B: it replaces
	 * A, and C is not strictly later. If no child has a date, the first child in iteration order
	 * is returned.
	 */
	private LiveNotification getLastAttemptedLiveNotification()
	{
		LiveNotification lastNotification = null;
		
		for (Notification nextNotification : this.getChildren())
		{
			LiveNotification nextLiveNotification = (LiveNotification)nextNotification;
			Date liveNotificationLastAttemptedDate = nextLiveNotification.getLastAttemptedDate();
			
			// keep the current one unless this one was attempted later; unattempted ones have no date
			if (lastNotification != null
					&& (liveNotificationLastAttemptedDate == null
						|| (lastNotification.getLastAttemptedDate() != null
							&& !liveNotificationLastAttemptedDate.after(lastNotification.getLastAttemptedDate()))))
				continue;
			
			lastNotification = nextLiveNotification;
		}
		
		return lastNotification;
	}
	
	/**
	 * @return the device
	 */
	@Override
	public Device getDevice() {

		// Since we use lazy loading, we could have a proxy and not the actual
		// recipient.  In order to get the proper subclass we need to get
		// it manually and recast the recipient.
		if (this.getRecipient() instanceof HibernateProxy) {
			// The proxy is swapped for the real Device so that later calls skip the unwrapping and
			// the cast to Device succeeds.
			LazyInitializer initializer =((HibernateProxy) this.getRecipient()).getHibernateLazyInitializer();
			Device device = (Device)initializer.getImplementation();
			this.setRecipient(device);
		 }
		return (Device)this.getRecipient();
	}

	@Override
	public long getDeviceId() {
		// Returns -1 when there is no device; createCommonLiveNotification checks for this value
		// and then builds no live notification.
		if (this.getDevice() == null)
			return -1;
		return this.getDevice().getId();
	}

	/**
	 * @return the last provider attempted
	 */
	@Override
	public ProtocolServiceProvider getLastProviderAttempted() {
		return lastProviderAttempted;
	}

	/**
	 * @param lastProviderDelivered the last provider attempted to set
	 */
	@Override
	public void setLastProviderAttempted(
			ProtocolServiceProvider lastProviderDelivered) {
		this.lastProviderAttempted = lastProviderDelivered;
	}

	@Override
	public void setState(DeviceNotificationState state) {
		this.state = state;
	}

	@Override
	public DeviceNotificationState getState() {
		if (state == null) {
			// Reading the state before one is set is treated as an error, not as a default state.
			throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
		}
		return this.state;
	}

	@Override
	public String getStatus() {
		return this.getState().getFormattedName();
	}
	
	@Override
	public String getLiveStatus() {
		// With no live child this falls back to this notification's own status; a failed live
		// child reports its error message in place of its state name.
		LiveNotification ln = this.getLastAttemptedLiveNotification();
		if (ln == null)
			return this.getStatus();
		else if (ln.getState() == LiveNotificationState.FAILURE)
			return ln.getErrorMessage();
		else
			return ln.getState().getFormattedName();
	}
	
	@Override
	public int getAttemptedTries()
	{
		// Each child counts one if it has an attempted date, plus its retry attempts. Children A
		// (attempted, 2 retries) and B (not attempted, 0 retries) give 1 + 2 + 0 = 3.
		int count = 0;
		
		for (Notification nextLnNotification : this.getChildren())
		{
			LiveNotification nextLn = (LiveNotification)nextLnNotification;
			
			if (nextLn.getLastAttemptedDate() != null)
				++count;
			count = count + nextLn.getRetryAttempts();
		}
		
		return count;
	}
	
	
    /**
     * Synchronized so that events for one device notification are handled one at a time, with no
     * state transitions running in parallel on the same object.
     */
    @Override
    public synchronized void process(NotificationEvent event) {

    	// An event for a deleted device is replaced by a DELINKED event, whatever its own status;
    	// once the state is DELINKED, later events are dropped, so the delink runs only once.
    	if(this.getDevice().getIsDeleted()){

    		//if record is deleted, DeviceNotification can only be processed once
    		if (this.getState() == DeviceNotificationState.DELINKED)
    			return;

    	    logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, this.getId(), event.getStatus());
    		
    		// The replacement keeps the original event's context and targets this notification, so
    		// the state handler still has the services it needs.
    		NotificationEvent event2 = new NotificationEventImpl();
            event2.setContext(event.getContext());
            event2.setOriginNotificationID(this.getId());
            event2.setTargetNotification(this);
            event2.setStatus(NotificationEventStatus.DELINKED);
            event2.setCompanyName(this.getEvent().getDomain().getOrganization().getName());
            event = event2;
        } else {    	
            logDebug(LogMessages.PROCESS_EVENT, this.getId(), this.getState(), event.getStatus());
        }
    	
         // Each status is passed to the matching method of the current state object, which decides
         // what the event means in that state.
         switch(event.getStatus()) {
        	
        	case PROVIDER_DELIVERED:
        		this.getState().processProviderDelivered(this, event);
        		break;

        	case DEVICE_DELIVERED:
        		this.getState().processDeviceDelivered(this, event);
        		break;

        	case DEVICE_READ:
        		this.getState().processDeviceRead(this, event);
        		break;

            case DEVICE_ATTEMPT_FAILURE:
                this.getState().processDeviceAttemptFailure(this, event);
                break;

        	case DELIVERY_FAILURE:
        		this.getState().processDeliveryFailure(this, event);
        		break;

        	case RECEIVED_RESPONSE:
        		this.getState().processReceivedResponse(this, event);
        		break;

        	case DELINKED:
        		this.getState().processDelinked(this, event);
        		break;

        	case PUBLISH:
        		this.getState().processPublish(this, event);
        		// The attempt counter goes up only for PUBLISH, and only after the state's handler
        		// has returned.
        		this.increaseAttemptsMade();
        		break;

        	case DELIVERED:
        		this.getState().processDelivered(this, event);
        		break;

            case SUSPEND:
                this.getState().processSuspend(this, event);
             break;

            case RESUME:
                this.getState().processResume(this, event);
                break;

            case CHECK_COVERAGE:
                this.getState().processCheckCoverage(this, event);
                break;
                
            case REQUEUE:
                this.getState().processRequeue(this, event);
                break;
                
            // Any status not listed above goes to processDefault.
            default:
         		this.getState().processDefault(this, event);
         		break;

        }
        
        logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
    }

	@Override
	public Set<Notification> publish(NotificationEvent event) {
		
		logInfo(LogMessages.PUBLISH);
		// Collects the live notifications to send; an empty set means nothing is sent for this
		// publish.
		Set<Notification> notifications = new HashSet<Notification>();
		
		// see if device should be overridden...
		populateOverrides(event.getContext());

		// Logs the override as an audit event, "address:providerName"; address "abc" with provider
		// "P1" gives "abc:P1".
		if (this.isDeviceOverridden()) {
			StringBuilder sb = new StringBuilder(this.getDeviceAddressOverride());
			sb.append(":").append(this.getUserServiceProviderOverride().getName());
			getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent
					.createEvent(getEventId(), getId(), TelviRoAuditEventType.DEVICE_OVERRIDE_NOTIFICATION,
							sb.toString()));
		}

		ProtocolServiceProvider provider = null;

		//making sure there is not a created live notification lingering around
		Set<Notification> children = this.getChildren();
		// Looks for live children still in CREATED for the last provider tried, so that a retried
		// publish does not build a second one for the same provider.
		if (children.isEmpty() == false) {
			for (Notification nextChild : children) {

				LiveNotification nextLiveNotification = (LiveNotification)nextChild;

				ProtocolServiceProvider p = nextLiveNotification.getDeliveryProvider();

				// Providers are compared by reference; while lastProviderAttempted is null, only
				// children with a null delivery provider match.
				if ((p == this.getLastProviderAttempted())) {
					if (nextLiveNotification.getState() == LiveNotificationState.CREATED) {
						// a created live notification that has content is published again
						if(nextLiveNotification.hasContent()){
							notifications.add(nextLiveNotification);
						}else{
							//mark this live notification as delinked
							logWarn(LogMessages.LIVE_NTFN_MISSING_CONTENT, nextLiveNotification.getId());
							nextLiveNotification.setState(LiveNotificationState.DELINKED);
							// A created child with no content is delinked and its provider is
							// kept, so the provider search is skipped and a fresh live
							// notification is built for that same provider.
							provider = nextLiveNotification.getDeliveryProvider();
						}

					}
				}
			}

			// Lingering children that have content are returned as they are, and no new live
			// notification is built.
			if (notifications.isEmpty() == false) {
				return notifications;
			}

		}

		//if provider is still null...
		if(provider == null){
			//determine the protocol provider
			provider = this.determineProtocolProvider(event.getContext());
		}

		//if provider is not null
		if (provider != null) {
			
			// need to determine how we should deliver.  Voice and virtual devices are handled differently.
			DeviceType deviceType = this.getDeviceType();

			// The device type comes from the override provider when one applies, so an override
			// can change the delivery path.
			LiveNotification notification = null;
			if (deviceType == DeviceType.VOICE) {

				notification = createVoiceLiveNotifications(provider, event);

			} else if (deviceType == DeviceType.VIRTUAL) {

				notification = createVirtualLiveNotifications(provider, event);
				
			} else {

				notification = createPagingLiveNotifications(provider, event);

			}

			//if notification was build add to notifications
			if(notification != null){
				// A create method may return null, for example when there is no device or no
				// virtual content; nothing is added then.
				notifications.add(notification);
			}
			 
		} else {

			// No provider was found: with no earlier attempt the user service provider is audited
			// as empty or disabled, otherwise as exhausted.
			if (this.getLastProviderAttempted() == null) {
				
				NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(getEventId(),
						getId(), TelviRoAuditEventType.USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE, getUserServiceProvider().getName());
				getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
				
			} else {
				
				NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(getEventId(),
						getId(), TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED, getUserServiceProvider().getName());
				getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
				
			}
		}
		
		// Logs a delivery failure whenever nothing is to be sent, including after a provider was
		// found but no live notification was built.
		if(notifications.isEmpty()){
			logInfo(LogMessages.DELIVERY_FAILURE);
		}
		logInfo(LogMessages.PUBLISH_COMPLETE);
		return notifications;
	}	
	
	private LiveNotification createPagingLiveNotifications(ProtocolServiceProvider provider,  NotificationEvent event) {

		logDebug(LogMessages.PROVIDER_INFO, provider.getDescription());
        
        LiveNotification liveNotification = null;
        
		// The previous provider is read before it is overwritten, because its null value is what
		// turns on the duplicate check.
		ProtocolServiceProvider lastAttempted = this.getLastProviderAttempted();

		this.setLastProviderAttempted(provider);

		// Duplicates are checked only on the first attempt, when no provider had been tried
		// before.
		liveNotification = createCommonLiveNotification(event, provider, lastAttempted == null);

		// A duplicate gets no content, since it will not be delivered.
		if (liveNotification.getState() != LiveNotificationState.DUPLICATE) {
			NotificationCommodity deviceContent = createDeviceContent(event, this
					.getDevice());

			if (deviceContent != null) {
				liveNotification.setContent(deviceContent);
			} else {
				// Content is null only if generateDeviceContent returned null; the live
				// notification is then marked DELINKED instead of being sent empty.
				liveNotification.setState(LiveNotificationState.DELINKED);
			}
		}

		return liveNotification;
	}

	private LiveNotification createVoiceLiveNotifications(ProtocolServiceProvider provider, NotificationEvent event) {
		LiveNotification liveNotification = null;
		logDebug(LogMessages.PROVIDER_INFO, provider.getDescription());
		// Set the Last Provider Attempted
		ProtocolServiceProvider lastAttempted = getLastProviderAttempted();
		setLastProviderAttempted(provider);

		// Read from the source notification's event; this id is added to the voice content
		// together with the person and device ids.
		long scriptPackageVersionId = this.getSourceNotification().getEvent().getScriptPackageVersion().getId();

		// the person that is the parent of this device
		PersonNotification pnotification = event.getContext().getNotificationService()
				.castToPersonNotification(this.getParent());
		// The device's parent is cast to a person notification, whose person id is added to the
		// content below.
		liveNotification = this.createCommonLiveNotification(event, provider, lastAttempted == null);

		if (liveNotification.getState() != LiveNotificationState.DUPLICATE) {
			NotificationCommodity deviceContent = createDeviceContent(event, this.getDevice());

			if (deviceContent != null) {

				// Add the person id
				deviceContent.addData(
						"cspersonid",
						pnotification.getPerson().getId());
				// Add the device id
				deviceContent.addData(
						"csdeviceid",
						this.getDevice().getId());
				
				// Add the script package version id
				deviceContent.addData(
						"csverionid",
						scriptPackageVersionId);

				//set the content
				liveNotification.setContent(deviceContent);

			} else {
				// Same handling as paging: without content the live notification is delinked.
				liveNotification.setState(LiveNotificationState.DELINKED);
			}
		}
		return liveNotification;
	}

	private LiveNotification createVirtualLiveNotifications(ProtocolServiceProvider provider, NotificationEvent event) {
		logDebug(LogMessages.PROVIDER_INFO, provider.getDescription());
		// Set the Last Provider Attempted
		LiveNotification liveNotification = null;
		ProtocolServiceProvider lastAttempted = getLastProviderAttempted();
		setLastProviderAttempted(provider);

		// Unlike the paging and voice paths, the content is built first, and without content no
		// live notification is created at all, so null is returned.
		NotificationCommodity deviceContent = createDeviceContent(event, this.getDevice());
		if (deviceContent != null) {

			if (isDeviceOverridden()) {
				VirtualType virtualType = VirtualType.EMAIL;
				try {
					// isDeviceOverridden guarantees a non-null address. An address whose
					// upper-cased form equals a VirtualType constant name selects that constant;
					// any other address leaves EMAIL.
					virtualType = VirtualType.valueOf(getDeviceAddressOverride().toUpperCase());
				} catch (IllegalArgumentException e) {
					// unknown virtual type, keep EMAIL
				}
				deviceContent.addData(
						"vdtype",
						virtualType.toString());
				deviceContent.addData(
						"vdrecipient",
						this.getDevice().getNotificationTargetName());
			} else {
				// Without an override, the type and target come from the device itself, cast to a
				// VirtualDevice.
				VirtualDevice vdevice = event.getContext().getDeviceService()
						.castToVirtualDevice(this.getDevice());
				deviceContent.addData(
						"vdtype",
						vdevice.getVirtualType().toString());
				deviceContent.addData(
						"vdrecipient",
						vdevice.getNotificationTargetName());
			}

			// Built after the content data is filled in; the content itself is not attached on
			// this path.
			liveNotification = createCommonLiveNotification(event, provider, lastAttempted == null);

		}
		return liveNotification;
	}

	private LiveNotification createCommonLiveNotification(NotificationEvent event,
		ProtocolServiceProvider provider, boolean checkDuplicate) {

		NotificationFactory notificationFactory = event.getContext().getNotificationFactory();

		SourceNotification sn = getSourceNotification();

		NotificationLockManager lm = sn.getLockManager();

		long deviceId = getDeviceId();

		if(deviceId == -1){
			//there is no device for this recipient, so no live notification can be built
			return null;
		}

		
		// One lock per pair of source notification id and device id, taken from the source's lock
		// manager, so creation and the duplicate check for the same source and device run one at a
		// time.
		ReentrantLock theLock = lm.getLock(sn.getId(), deviceId);
		
		try {
	
			theLock.lock();
			
			// Allocate a live notification.
			LiveNotification ln = notificationFactory
					.createLiveNotification(this, this.getGlobalPIN(), this
					.getDevice().getType_2(), provider, sn.getPriority(), false, this.getDevice().getSequence(), this.getClusterId());
			ln.setDeviceId(this.getDevice().getId());
	
			// Save and flush the live notification before the duplicate check.
			event.getContext().getNotificationService().saveOrUpdateLiveNotification(ln);
			// The new live notification is saved and flushed before isDuplicate runs, while the
			// lock is still held.
			event.getContext().getNotificationService().flush();

			//checking duplicate always.
			boolean isDuplicate = event.getContext().getNotificationService()
					.isDuplicate(this, this.getSourceNotification());
		
			//set 2 way capability for this live notification
			if (this.getDevice().getType_2() == DeviceType.TEXT_PAGER) {
				
				TextPagerDevice tdevice = event.getContext().getDeviceService()
						.castToTextPagerDevice(this.getDevice());
				// Text pagers take their own two-way flag; every other device type is marked
				// two-way.
				ln.setDevice2WayCapability(tdevice.isTwoWay());
				
			} else {
			
				ln.setDevice2WayCapability(true);
				
			}

			boolean isAllowDuplicated = this.isAllowDuplicated();
			
			// get allow duplicate override from source notification
			if (sn.isAllowDuplicateOverride()) {
			
				// When the source notification sets an override, its allow-duplicates flag
				// replaces this notification's own.
				isAllowDuplicated = sn.isAllowDuplicated();
				
			}

			//if check duplicate and duplicate and not escalated and not allowing duplicates mark as duplicate
			if ((checkDuplicate && isDuplicate) && !(this.isEscalated()) && !(isAllowDuplicated)) {

				// Marked DUPLICATE only when the check is on, a duplicate exists, this
				// notification is not escalated and duplicates are not allowed; the live
				// notification is still returned.
				ln.setState(LiveNotificationState.DUPLICATE);
				getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent
						.createEvent(getEventId(), getId(), TelviRoAuditEventType.DEVICE_DUPLICATE_NOTIFICATION));
				
			}
			
			return ln;
		}
		finally {
			// Released in finally, so an exception while creating or saving still frees the lock
			// for the next caller.
			theLock.unlock();
		}

	}

	private NotificationCommodity createDeviceContent(NotificationEvent event, Device recipientDevice ) {
		NotificationCommodity deviceContent = null;
		
	    SourceNotification sn = this.getSourceNotification();

		// Content is generated only when the source notification has a presentation script for the
		// device type; otherwise a new empty commodity is used, so null can reach callers only
		// from generateDeviceContent.
		if (sn.retrievePresentationScript(recipientDevice.getType_2()) != null) {
			deviceContent = this.generateDeviceContent(event.getContext(), recipientDevice, recipientDevice.getType_2());
		} else {
			deviceContent = new NotificationCommodity();
		}
		return deviceContent;
	}

    @Override
    public boolean isActiveState() {
        // False for the six suspended or inactive states; a null state counts as active here,
        // because the field is read without getState.
        return (!((state == DeviceNotificationState.SUSPENDED) || (state == DeviceNotificationState.CREATED_SUSPEND) 
                || (state == DeviceNotificationState.CREATED_INACTIVE) || (state == DeviceNotificationState.CREATED_INACTIVE_SUSPEND)
                || (state == DeviceNotificationState.INACTIVE) || (state == DeviceNotificationState.INACTIVE_SUSPEND)));
    }
    
	@Override
	public boolean isCompleted() {
		// Only DELINKED counts as completed; a null state gives false here, while isTerminated
		// throws on it.
		if (this.state == DeviceNotificationState.DELINKED) {
			return true;
		}
		return false;
	}

	/**
	 * @return the publishOnActivate
	 */
	@Override
	public boolean isPublishOnActivate() {
		return publishOnActivate;
	}

	/**
	 * @param publishOnActivate the publishOnActivate to set
	 */
	@Override
	public void setPublishOnActivate(boolean publishOnActivate) {
		this.publishOnActivate = publishOnActivate;
	}

	/**
	 * @return the startOfNextShift
	 */
	@Override
	public Date getStartOfNextShift() {
		return startOfNextShift;
	}

	/**
	 * @param startOfNextShift the startOfNextShift to set
	 */
	@Override
	public void setStartOfNextShift(Date startOfNextShift) {
		this.startOfNextShift = startOfNextShift;
	}

	/**
	 * @return the clusterId
	 */
	@Override
	public long getClusterId() {
		return clusterId;
	}

	/**
	 * @param clusterId the clusterId to set
	 */
	@Override
	public void setClusterId(long clusterId) {
		this.clusterId = clusterId;
	}

	/**
	 * @return the requeued
	 */
	@Override
	public boolean isRequeued() {
		return requeued;
	}

	/**
	 * @param requeued the requeued to set
	 */
	@Override
	public void setRequeued(boolean requeued) {
		this.requeued = requeued;
	}

	@Override
	public String getDeviceAddressOverride() {
		return deviceAddressOverride;
	}

	@Override
	public void setDeviceAddressOverride(String deviceAddressOverride) {
		this.deviceAddressOverride = deviceAddressOverride;
	}

	@Override
	public UserServiceProvider getUserServiceProviderOverride() {
		return userServiceProviderOverride;
	}

	@Override
	public void setUserServiceProviderOverride(
			UserServiceProvider userServiceProviderOverride) {
		this.userServiceProviderOverride = userServiceProviderOverride;
	}

	private boolean isDeviceOverridden() {
		// A provider override without an address, or an address without a provider, is ignored.
		if (this.getUserServiceProviderOverride() != null && this.getDeviceAddressOverride() != null) {
			return true;
		}
		return false;
	}
	
	private DeviceType getDeviceType() {
		if (isDeviceOverridden()) {
			return getUserServiceProviderOverride().getDeviceType();
		}
		return getDevice().getType_2();
	}
	
	private UserServiceProvider getUserServiceProvider() {
		if (isDeviceOverridden()) {
			return getUserServiceProviderOverride();
		}
		return getDevice().getProvider();
	}
	
	private GlobalPIN getGlobalPIN() {
		if (isDeviceOverridden()) {
			// Under an override, the override address serves as both the address and the PIN.
			GlobalPIN globalPIN = new GlobalPIN();
			globalPIN.setAddress(this.getDeviceAddressOverride());
			globalPIN.setPin(this.getDeviceAddressOverride());
			return globalPIN;
		}
		return this.getDevice().getGlobalPIN();
	}
	
	private void populateOverrides(NotificationEventContext context) {
		// The event's recipient contexts map a device id to a script object key. With no entry the
		// override fields keep whatever values they held before.
		if (this.getEvent().getRecipientContexts().containsKey(getDevice().getId())) {
			String objectKey = (String) this.getEvent().getRecipientContexts().get(getDevice().getId());
			ScriptObject scriptObject = context.getScriptManualService().getScriptObject(objectKey);
			//make sure this is a DeviceScript Object that if it is not null
			if (scriptObject != null && scriptObject instanceof DeviceScriptObject) {
				DeviceScriptObject deviceScriptObject = (DeviceScriptObject)scriptObject;
				UserServiceProvider deviceProviderOverride = deviceScriptObject.getDeviceProviderOverride();
				String deviceAddressOverride = deviceScriptObject.getDeviceAddressOverride();
				// Both values are copied as they are, even if null, so a script object with only
				// one of them set leaves no usable override.
				setUserServiceProviderOverride(deviceProviderOverride);
				setDeviceAddressOverride(deviceAddressOverride);
			
			}
		}
	}
	
	//calculate the proper provider using the protocol providers from the user service provider
	private ProtocolServiceProvider determineProtocolProvider(NotificationEventContext context) {
		// Asks the protocol provider service for providers one by one, after
		// lastProviderAttempted. It stops at the first one that needs no device engine or has a
		// running engine of its type, auditing each provider it skips. If the list runs out, it
		// returns the first provider seen. Example: P1 (SMTP, no engine running) and then P2 (GSM,
		// engine running) gives an audit for P1 and returns P2; if P2 also had no engine, P1 is
		// returned.
		ProtocolServiceProvider result = null;
		ProtocolServiceProvider previousTry = this.getLastProviderAttempted();
		ProtocolServiceProvider firstValid = null;

		while (true) {
			result = context.getProtocolProviderService().nextProtocolProvider(getUserServiceProvider(), previousTry, getDevice());

			// No more providers.
			if (result == null)
				break;

			// Remember the first provider found.
			if (firstValid == null)
				firstValid = result;

			// if notification resolution engine, assume that there exists running a device engine or failover engine
			ComponentType ctype = this.getComponentType(result.getProtocolCategory());
			// Providers that map to the resolution engine are accepted without an engine count
			// check.
			if (ctype == ComponentType.NOTIFICATION_RESOLUTION_ENGINE)
				break;

			// If no device engine or failover engine for provider, skip it and try again
			if (context.getNodeComponentService().getSystemRunningComponentCount(ctype) > 0)
				break;
			NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(getEventId(),
					getId(), TelviRoAuditEventType.PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE, result.getName());
			getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);

			// The skipped provider becomes the cursor, so the next call returns the provider after
			// it.
			previousTry = result;
		}
		
		if (result != null) {
			return result;
		}
		// Falls back to the first provider found even though it had no running engine; null only
		// if the service returned no provider at all.
		return firstValid;
	}
	
	@Override
	public Recipient getIntendedRecipient() {
		
		return getRecipient();
		
	}
	
	private ComponentType getComponentType(MessageProtocol protocol) {
		// Any protocol not matched below, including null, maps to NOTIFICATION_RESOLUTION_ENGINE.
		ComponentType result = ComponentType.NOTIFICATION_RESOLUTION_ENGINE;

		if (protocol == MessageProtocol.BES) {
			
			result = ComponentType.BES_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.DTMF) {
			
			result = ComponentType.DTMF_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.GEN) {
			
			result = ComponentType.GENERIC_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.GSM) {
			
			result = ComponentType.GSM_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.JABBER) {
			
			result = ComponentType.JABBER_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.MAPI) {
			
			result = ComponentType.MAPI_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.NOTES) {
			
			result = ComponentType.NOTES_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.PSTN) {
			
			result = ComponentType.PHONE_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.PUCP) {
			
			result = ComponentType.PUCP_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.SIP) {
			
			result = ComponentType.SIP_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.SMPP) {
			
			result = ComponentType.SMPP_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.SMTP) {
			
			result = ComponentType.SMTP_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.SNPP) {
			
			result = ComponentType.SNPP_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.SUCP) {
			
			result = ComponentType.SUCP_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.TAP) {
			
			result = ComponentType.TAP_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.TAPL) {
			
			result = ComponentType.TAPL_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.VDEVICE) {
			
			result = ComponentType.VDEVICE_DEVICE_ENGINE;
			
		} else if (protocol == MessageProtocol.WCTP) {
			
			result = ComponentType.WCTP_DEVICE_ENGINE;
			
		}

		return result;
	}

	@Override
	public boolean isTerminated() {

		// Unlike isCompleted, this goes through getState and so throws when the state is null.
		if (this.getState() == DeviceNotificationState.DELINKED) {

			return true;
		}

		return false;
	}
	
	@Override
	public void terminate() {
		
		// Sets DELINKED directly, without passing through process or the state object.
		this.setState(DeviceNotificationState.DELINKED);
		
	}

}
