/*
 * Represents one device's share of a notification: it takes status events, passes each one to its
 * current state object, and on publish creates or reuses child live notifications for a protocol
 * provider. The field lastProviderAttempted links successive publishes, so each new publish asks
 * for the provider that follows the last one tried. Per-device overrides found in the event's
 * recipient contexts can replace the provider, the address and the device type. Every child is
 * treated as a LiveNotification. New live notifications are built under a lock keyed on the source
 * notification and the device, so creation and the duplicate check happen together.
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

@Configurable("deviceNotification")
public class DeviceNotificationImpl extends RecipientNotificationImpl implements DeviceNotification
{
	/**
	 * Only stored and returned here; the code shown never reads it for its own decisions.
	 */
	private boolean publishOnActivate = false;
	private Date startOfNextShift;
	/**
	 * Passed to the notification factory on every live notification this object creates.
	 */
	private long clusterId;
	private boolean requeued;
	/**
	 * The two override fields act as a pair: isDeviceOverridden needs both to be non-null, and
	 * populateOverrides sets them at the start of each publish.
	 */
	private UserServiceProvider userServiceProviderOverride;
	private String deviceAddressOverride;
	/**
	 * The constructor sets this to CREATED. getState throws if it is null, but isActiveState and
	 * isCompleted read the field directly.
	 */
	private DeviceNotificationState state;
	
	/**
	 * When published, this is set to the next provider in line.
	 * Only when the next protocol provider is null does this
	 * value remain unchanged.
	 */
	private ProtocolServiceProvider lastProviderAttempted;
	
	/**
	 * Default constructor. State is set to CREATED and the category is set
	 * to DEVICE.
	 * 
	 * @see DeviceNotificationState
	 */
	public DeviceNotificationImpl()
	{
		// process calls getState for every event, so the state has to be set before any event
		// arrives.
		setState(DeviceNotificationState.CREATED);
		setCategory(NotificationCategory.DEVICE);
		setActive(true);
		setRequeued(false);
	}
	
	@Override
	public String getRecipientName()
	{
		// With no device this returns null rather than throwing.
		if (getDevice() == null)
		{
			return null;
		}
		return getDevice().getDisplayName();
	}
	
	@Override
	public SourceNotification getSourceNotification()
	{
		return super.getSourceNotification();
	}
	
	@Override
	public Date getLastAttemptedDate()
	{
		// Takes the date from the child chosen by getLastAttemptedLiveNotification, so a
		// notification with no children gives null.
		LiveNotification lastNotification = getLastAttemptedLiveNotification();
		if (lastNotification != null)
			return lastNotification.getLastAttemptedDate();
		else
			return null;
	}
	
	@Override
	public String getLastAttemptedDate(String format)
	{
		Date lastDate = getLastAttemptedDate();
		if (lastDate != null)
		{
			// The caller supplies the pattern. A new SimpleDateFormat is built on every call, and
			// an invalid pattern throws IllegalArgumentException.
			return new SimpleDateFormat(format).format(lastDate);
		}
		return null;
	}
	
	@Override
	public String getFormattedLastAttemptedDate()
	{
		// Minute precision on a 24-hour clock, year first.
		return getLastAttemptedDate("yyyy/MM/dd HH:mm");
	}
	
	@Override
	public String getLastAttemptedState()
	{
		LiveNotification lastNotification = getLastAttemptedLiveNotification();
		if (lastNotification != null)
			return lastNotification.getState().getFormattedName();
		else
			return null;
	}
	
	/**
	 * Scans the children and keeps the one with the latest attempt date. The first child becomes
	 * the candidate even when its date is null. A later child replaces it if that child has a date
	 * and the candidate's date is null or earlier. For example, with children A (no date), B
	 * (10:00) and C (09:00) in that order, A is taken first, then B replaces it, and C stays out.
	 * If no child has a date, the first one the iteration returns is kept.
	 */
	private LiveNotification getLastAttemptedLiveNotification()
	{
		LiveNotification result = null;
		for (Notification n : getChildren())
		{
			LiveNotification nextLiveNotification = (LiveNotification)n;
			Date liveNotificationLastAttemptedDate = nextLiveNotification.getLastAttemptedDate();
			if (result == null || (liveNotificationLastAttemptedDate != null
				&& (result.getLastAttemptedDate() == null || liveNotificationLastAttemptedDate.after(result.getLastAttemptedDate()))))
			{
				result = nextLiveNotification;
			}
		}
		return result;
	}
	
	@Override
	public Device getDevice()
	{
		// Unwraps a Hibernate proxy, loading it if needed, and stores the real object back as the
		// recipient. The Device cast and later subclass casts then work, and later calls skip this
		// step.
		if (getRecipient() instanceof HibernateProxy)
		{
			LazyInitializer initializer = ((HibernateProxy)getRecipient()).getHibernateLazyInitializer();
			Device device = (Device)initializer.getImplementation();
			setRecipient(device);
		}
		return (Device)getRecipient();
	}
	
	@Override
	public long getDeviceId()
	{
		// The -1 sentinel makes createCommonLiveNotifications return without creating anything.
		if (getDevice() == null)
		{
			return -1;
		}
		return this.getDevice().getId();
	}
	
	@Override
	public ProtocolServiceProvider getLastProviderAttempted()
	{
		return lastProviderAttempted;
	}
	
	@Override
	public void setLastProviderAttempted(ProtocolServiceProvider lastProviderDelivered)
	{
		this.lastProviderAttempted = lastProviderDelivered;
	}
	
	@Override
	public void setState(DeviceNotificationState accepted)
	{
		state = accepted;
	}
	
	@Override
	public DeviceNotificationState getState()
	{
		// Every path through process, getStatus and isTerminated needs a non-null state.
		if (state == null)
			throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
		return state;
	}
	
	@Override
	public String getStatus()
	{
		return getState().getFormattedName();
	}
	
	@Override
	public String getLiveStatus()
	{
		// With no children this falls back to this notification's own state name. A failed child
		// gives its error message instead of its state name.
		LiveNotification ln = getLastAttemptedLiveNotification();
		if (ln == null)
		{
			return getStatus();
		}
		if (ln.getState() == LiveNotificationState.FAILURE)
		{
			return ln.getErrorMessage();
		}
		else
		{
			return ln.getState().getFormattedName();
		}
	}
	
	@Override
	public int getAttemptedTries()
	{
		// Each child adds 1 if it was ever attempted, plus its own retry count. For example, one
		// attempted child with 2 retries and one child never attempted with 0 retries give 1 + 2 +
		// 0 = 3.
		int retries = 0;
		for (Notification notification : getChildren())
		{
			LiveNotification ln = (LiveNotification)notification;
			if (ln.getLastAttemptedDate() != null)
			{
				retries++;
			}
			retries += ln.getRetryAttempts();
		}
		return retries;
	}
	
	/**
	 * Processes the notification. Synchronized method to ensure the notification is always in
	 * a consistent state.
	 * <br><br>
	 * The state processes the next step depending upon that state. This method acts as a
	 * dispatch mechanism.
	 */
	@Override
	public synchronized void process(NotificationEvent event)
	{
		/*
		 * If the user delete the device from the system,
		 * we need to ignore events that occur when the device was active
		 */
		if (getDevice().getIsDeleted())
		{
			// The device is deleted and this notification is already delinked, so the event is
			// dropped without dispatching it.
			if (this.getState() == DeviceNotificationState.DELINKED)
			{
				return;
			}
			else
			{
				logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, getId(), event.getStatus());
				// Replaces the incoming event with a DELINKED event that keeps the same context.
				// The switch therefore routes to processDelinked whatever the original status was.
				NotificationEvent delinkEvent = new NotificationEventImpl();
				delinkEvent.setContext(event.getContext());
				delinkEvent.setOriginNotificationID(getId());
				delinkEvent.setTargetNotification(this);
				delinkEvent.setStatus(NotificationEventStatus.DELINKED);
				// Needs the event's domain and organization to be present; a null anywhere in that
				// chain throws.
				delinkEvent.setCompanyName(this.getEvent().getDomain().getOrganization().getName());
				event = delinkEvent;
			}
		}
		else{
			logDebug(LogMessages.PROCESS_EVENT, getId(), getState(), event.getStatus());
		}
		
		// Each status goes to the matching handler of the current state, and that state object
		// decides what happens next. A null status makes the enum switch throw
		// NullPointerException.
		switch (event.getStatus())
		{
		case PROVIDER_DELIVERED:
			getState().processProviderDelivered(this, event);
			break;
		case DEVICE_DELIVERED:
			getState().processDeviceDelivered(this, event);
			break;
		case DEVICE_READ:
			getState().processDeviceRead(this, event);
			break;
		case DEVICE_ATTEMPT_FAILURE:
			getState().processDeviceAttemptFailure(this, event);
			break;
		case DELIVERY_FAILURE:
			getState().processDeliveryFailure(this, event);
			break;
		case RECEIVED_RESPONSE:
			getState().processReceivedResponse(this, event);
			break;
		case DELINKED:
			getState().processDelinked(this, event);
			break;
		case PUBLISH:
			getState().processPublish(this, event);
			// The attempt counter goes up after processPublish returns, whatever that handler did.
			this.increaseAttemptsMade();
			break;
		case DELIVERED:
			getState().processDelivered(this, event);
			break;
		case SUSPEND:
			getState().processSuspend(this, event);
			break;
		case RESUME:
			getState().processResume(this, event);
			break;
		case CHECK_COVERAGE:
			getState().processCheckCoverage(this, event);
			break;
		case REQUEUE:
			getState().processRequeue(this, event);
			break;
		default:
			// Any status without its own case, for example one added later, goes to the state's
			// default handler.
			getState().processDefault(this, event);
			break;
		}
		logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
	}
	
	@Override
	public Set<Notification> publish(NotificationEvent event)
	{
		logInfo(LogMessages.PUBLISH);
		Set<Notification> result = new HashSet<Notification>();
		
		// Must run first, because the override checks, getDeviceType, getUserServiceProvider and
		// getGlobalPIN below all read the fields it sets.
		populateOverrides(event.getContext());
		
		//	If device overridden, audit it
		if (isDeviceOverridden())
		{
			// The provider override cannot be null here, since isDeviceOverridden needs both
			// overrides to be set.
			String auditInfo = getDeviceAddressOverride() + ":" + getUserServiceProviderOverride().getName();
			getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(),
				getId(), TelviRoAuditEventType.DEVICE_OVERRIDE_NOTIFICATION, auditInfo));
		}
		
		//	Reuse live notifications of the last attempted provider
		//	that are still in the CREATED state
		Set<? extends Notification> children = getChildren();
		if (!children.isEmpty())
		{
			for (Notification notification : children)
			{
				LiveNotification liveNotification = (LiveNotification)notification;
				ProtocolServiceProvider protocolProvider = liveNotification.getDeliveryProvider();
				// Providers are compared by reference, not with equals. While
				// lastProviderAttempted is null, only children whose delivery provider is also
				// null match.
				if (protocolProvider == getLastProviderAttempted() && liveNotification.getState() == LiveNotificationState.CREATED)
				{
					//	Try again
					result.add(liveNotification);
				}
			}
			// Returns early only when at least one child still in CREATED matched. Otherwise a new
			// provider is chosen below.
			if (!result.isEmpty())
				return result;
		}
		
		//	Otherwise create live notifications for the next available provider
		ProtocolServiceProvider provider = determineProtocolProvider(event.getContext());
		if (provider != null)
		{
			DeviceType deviceType = getDeviceType();
			if (deviceType == DeviceType.VOICE)
			{
				result = createVoiceLiveNotifications(provider, event);
			}
			else if (deviceType == DeviceType.VIRTUAL)
			{
				result = createVirtualLiveNotifications(provider, event);
			}
			else
			{
				// Every device type other than VOICE and VIRTUAL, TEXT_PAGER included, takes the
				// paging path.
				result = createPagingLiveNotifications(provider, event);
			}
		}
		else
		{
			// No provider at all. A null last provider means none was ever found, which is audited
			// as empty or disabled. Otherwise the providers were used up, which is audited as
			// exhausted. In both cases result stays empty.
			if (getLastProviderAttempted() == null)
			{
				NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(getEventId(),
					getId(), TelviRoAuditEventType.USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE, getUserServiceProvider().getName());
				getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
			}
			else
			{
				NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(getEventId(),
					getId(), TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED, getUserServiceProvider().getName());
				getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
			}
		}
		// The caller receives an empty set in this case. Only a log line marks the failure.
		if (result.isEmpty())
		{
			logInfo(LogMessages.DELIVERY_FAILURE);
		}
		logInfo(LogMessages.PUBLISH_COMPLETE);
		return result;
	}
	
	private Set<Notification> createPagingLiveNotifications(ProtocolServiceProvider provider, NotificationEvent event)
	{
		Set<Notification> result = new HashSet<Notification>();
		
		logDebug(LogMessages.PROVIDER_INFO, provider.getDescription());
		// The previous provider is captured before it is overwritten, because a null previous
		// provider marks the first attempt, and only the first attempt checks for duplicates.
		ProtocolServiceProvider lastAttempted = getLastProviderAttempted();
		//	Set so that next time a protocol provider can be determined
		//	that is different than the last one attempted
		setLastProviderAttempted(provider);
		NotificationCommodity deviceContent = createDeviceContent(event, getDevice());
		
		// If there is no content, an empty set comes back, but the provider is already recorded as
		// attempted.
		if (deviceContent != null)
		{
			if (lastAttempted == null)
			{
				result = createCommonLiveNotifications(event, deviceContent, provider, true);
			}
			else
			{
				result = createCommonLiveNotifications(event, deviceContent, provider, false);
			}
		}
		return result;
	}
	
	private Set<Notification> createVoiceLiveNotifications(ProtocolServiceProvider provider, NotificationEvent event)
	{
		Set<Notification> result = new HashSet<Notification>();
		
		logDebug(LogMessages.PROVIDER_INFO, provider.getDescription());
		ProtocolServiceProvider lastAttempted = getLastProviderAttempted();
		//	Set so that next time a protocol provider can be determined
		//	that is different than the last one attempted
		setLastProviderAttempted(provider);
		// Read before the content null check, so the source event and its script package version
		// must exist even when no content is produced.
		long scriptPackageVersionId = this.getSourceNotification().getEvent().getScriptPackageVersion().getId();
		PersonNotification pnotification = event.getContext().getNotificationService().castToPersonNotification(this.getParent());
		
		NotificationCommodity deviceContent = createDeviceContent(event, getDevice());
		
		if (deviceContent != null)
		{
			// These three keys identify the person, device and script package version for the
			// voice call. The key names are used exactly as written.
			deviceContent.addData("cspersonid", pnotification.getPerson().getId());
			deviceContent.addData("csdeviceid", getDevice().getId());
			deviceContent.addData("csverionid", scriptPackageVersionId);
			if (lastAttempted == null)
			{
				result = createCommonLiveNotifications(event, deviceContent, provider, true);
			}
			else
			{
				result = createCommonLiveNotifications(event, deviceContent, provider, false);
			}
		}
		return result;
	}
	
	private Set<Notification> createVirtualLiveNotifications(ProtocolServiceProvider provider, NotificationEvent event)
	{
		Set<Notification> result = new HashSet<Notification>();
		
		logDebug(LogMessages.PROVIDER_INFO, provider.getDescription());
		ProtocolServiceProvider lastAttempted = getLastProviderAttempted();
		//	Set so that next time a protocol provider can be determined
		//	that is different than the last one attempted
		setLastProviderAttempted(provider);
		
		NotificationCommodity deviceContent = createDeviceContent(event, getDevice());
		
		if (deviceContent != null)
		{
			
			// With an override, the address override is read case-insensitively as a virtual type
			// name. For example, "email" becomes EMAIL, and a name VirtualType does not contain
			// throws inside valueOf, which leaves the EMAIL default in place.
			if(this.isDeviceOverridden())
			{
				VirtualType virtualType = VirtualType.EMAIL;
				try
				{
					virtualType = VirtualType.valueOf(getDeviceAddressOverride().toUpperCase());
				}
				catch(IllegalArgumentException e)
				{
					//	Unknown virtual type, keep the EMAIL default
				}
				deviceContent.addData("vdtype", virtualType.toString());
				// The recipient comes from the device's own target name, not from the address
				// override.
				deviceContent.addData("vdrecipient", getDevice().getNotificationTargetName());
				
			}
			else
			{
				VirtualDevice vdevice = event.getContext().getDeviceService().castToVirtualDevice(getDevice());
				deviceContent.addData("vdtype", vdevice.getVirtualType().toString());
				deviceContent.addData("vdrecipient", vdevice.getNotificationTargetName());
			}
			
			if (lastAttempted == null)
			{
				result = createCommonLiveNotifications(event, deviceContent, provider, true);
			}
			else
			{
				result = createCommonLiveNotifications(event, deviceContent, provider, false);
			}
		}
		return result;
	}
	
	private Set<Notification> createCommonLiveNotifications(NotificationEvent event, NotificationCommodity deviceContent,
			ProtocolServiceProvider provider, boolean checkDuplicate)
	{
		LiveNotification ln;
		Set<Notification> result = new HashSet<Notification>();
		NotificationFactory notificationFactory = event.getContext().getNotificationFactory();
		
		SourceNotification sn = getSourceNotification();
		NotificationLockManager lm = sn.getLockManager();
		// The -1 case returns an empty set before any lock is taken.
		long deviceId = getDeviceId();
		//If we ever support something other than Device (ie-User), this could be -1
		if(deviceId == -1)
			return result;
		// The lock is keyed on the source notification id and the device id. Concurrent publishes
		// for the same device under the same source therefore create a live notification and check
		// for duplicates one at a time.
		ReentrantLock theLock = lm.getLock(sn.getId(), deviceId);
		try
		{
			theLock.lock();
			
			// With an override, getGlobalPIN supplies the override address, and the device's type
			// and sequence still come from the device.
			ln = notificationFactory.createLiveNotification(this,
				getGlobalPIN(),
				getDevice().getType(), provider,
				sn.getPriority(),
				false,
				getDevice().getSequence(),
				deviceContent,
				getClusterId());
			
			ln.setDeviceId(getDevice().getId());
			
			event.getContext().getNotificationService().saveOrUpdateLiveNotification(ln);
			
			// Flushes before the duplicate check, so a check that queries the store sees the live
			// notification just saved.
			event.getContext().getNotificationService().flush();
			
			boolean isDuplicate = event.getContext().getNotificationService().isDuplicate(this, getSourceNotification());
			
			//	Update if the device is two-way
			if (getDevice().getType() == DeviceType.TEXT_PAGER)
			{
				TextPagerDevice tdevice = event.getContext().getDeviceService().castToTextPagerDevice(getDevice());
				ln.setDevice2WayCapability(tdevice.isTwoWay());
			}
			else
			{
				ln.setDevice2WayCapability(true);
			}
			
			// If the source notification sets the override flag, its duplicate setting replaces
			// this notification's own.
			boolean isAllowDuplicated = isAllowDuplicated();
			if (sn.isAllowDuplicateOverride())
			{
				isAllowDuplicated = sn.isAllowDuplicated();
			}
			
			// Marks the live notification DUPLICATE only on a first attempt, when a duplicate
			// exists, the notification is not escalated and duplicates are not allowed. The live
			// notification is still returned in the result.
			if (checkDuplicate && isDuplicate && !isEscalated() && !isAllowDuplicated)
			{
				ln.setState(LiveNotificationState.DUPLICATE);
				getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(),
					getId(), TelviRoAuditEventType.DEVICE_DUPLICATE_NOTIFICATION));
			}
		}
		finally
		{
			theLock.unlock();
		}
		// Added after the lock is released. It is always the live notification created above,
		// since a factory failure would have thrown instead.
		result.add(ln);
		
		return result;
	}
	
	private NotificationCommodity createDeviceContent(NotificationEvent event, Device recipientDevice)
	{
		NotificationCommodity deviceContent = null;
		SourceNotification sn = getSourceNotification();
		// Content is chosen in this order: content generated from the source's presentation
		// script, then stored content for this device type, then the generic content. Stored
		// content is cloned rather than handed out, so later addData calls work on the clone.
		if(sn.getPresentationScript() != null)
		{
			// use this source's presentation script, someone has overridden the default package script
			deviceContent = generateDeviceContent(event.getContext(), recipientDevice, recipientDevice.getType());
		}
		else if (sn.getDeviceContent().containsKey(recipientDevice.getType()))
		{
			NotificationCommodity deviceSpecificContent = (NotificationCommodity)sn.getDeviceContent().get(recipientDevice.getType());
			deviceContent = deviceSpecificContent.clone();
		}
		else		//	devices that do not have content for them will have generic content
		{
			deviceContent = sn.getGenericContent().clone();
		}
		return deviceContent;
	}
	
	@Override
	public boolean isActiveState()
	{
		// Six suspended or inactive states count as not active. Because the field is read
		// directly, a null state counts as active here instead of throwing.
		return (state != DeviceNotificationState.SUSPENDED && state != DeviceNotificationState.CREATED_SUSPEND
			&& state != DeviceNotificationState.CREATED_INACTIVE && state != DeviceNotificationState.CREATED_INACTIVE_SUSPEND
			&& state != DeviceNotificationState.INACTIVE && state != DeviceNotificationState.INACTIVE_SUSPEND);
	}
	
	@Override
	public boolean isCompleted()
	{
		// Like isTerminated, but a null state gives false here, while isTerminated throws.
		if(state == DeviceNotificationState.DELINKED)
		{
			return true;
		}
		return false;
	}
	
	
	@Override
	public boolean isPublishOnActivate()
	{
		return publishOnActivate;
	}
	
	@Override
	public void setPublishOnActivate(boolean publishOnActivate)
	{
		this.publishOnActivate = publishOnActivate;
	}
	
	@Override
	public Date getStartOfNextShift()
	{
		return startOfNextShift;
	}
	
	@Override
	public void setStartOfNextShift(Date startOfNextShift)
	{
		this.startOfNextShift = startOfNextShift;
	}
	
	@Override
	public long getClusterId()
	{
		return clusterId;
	}

	@Override
	public void setClusterId(long clusterId)
	{
		this.clusterId = clusterId;
	}

	@Override
	public boolean isRequeued()
	{
		return requeued;
	}

	@Override
	public void setRequeued(boolean requeued)
	{
		this.requeued = requeued;
	}

	@Override
	public String getDeviceAddressOverride()
	{
		return deviceAddressOverride;
	}
	
	@Override
	public void setDeviceAddressOverride(String deviceAddressOverride)
	{
		this.deviceAddressOverride = deviceAddressOverride;
	}
	
	@Override
	public UserServiceProvider getUserServiceProviderOverride()
	{
		return userServiceProviderOverride;
	}
	
	@Override
	public void setUserServiceProviderOverride(UserServiceProvider userServiceProviderOverride)
	{
		this.userServiceProviderOverride = userServiceProviderOverride;
	}
	
	private boolean isDeviceOverridden()
	{
		// A provider override on its own, or an address override on its own, does not count as an
		// override.
		if (getUserServiceProviderOverride() != null && getDeviceAddressOverride() != null)
		{
			return true;
		}
		return false;
	}
	
	private DeviceType getDeviceType()
	{
		if (isDeviceOverridden())
		{
			return getUserServiceProviderOverride().getDeviceType();
		}
		return getDevice().getType();
	}
	
	private UserServiceProvider getUserServiceProvider()
	{
		if (isDeviceOverridden())
		{
			return getUserServiceProviderOverride();
		}
		return getDevice().getProvider();
	}
	
	private GlobalPIN getGlobalPIN()
	{
		if (isDeviceOverridden())
		{
			// Both the address and the pin are set to the same override string.
			GlobalPIN globalPIN = new GlobalPIN();
			globalPIN.setAddress(getDeviceAddressOverride());
			globalPIN.setPin(getDeviceAddressOverride());
			return globalPIN;
		}
		return getDevice().getGlobalPIN();
	}
	
	private void populateOverrides(NotificationEventContext context)
	{
		//	Check if this device had any overrides
		if (getEvent().getRecipientContexts().containsKey(getDevice().getId()))
		{
			// The recipient contexts map a device id to a key, and that key looks up a script
			// object. Overrides are set only when that object is a DeviceScriptObject, and either
			// value it gives may be null. In any other case the fields keep the values from
			// earlier calls.
			String objectKey = (String)getEvent().getRecipientContexts().get(getDevice().getId());
			ScriptObject scriptObject = context.getScriptManualService().getScriptObject(objectKey);
			if (scriptObject != null)
			{
				if (scriptObject instanceof DeviceScriptObject)
				{
					DeviceScriptObject deviceScriptObject = (DeviceScriptObject)scriptObject;		
					UserServiceProvider deviceProviderOverride = deviceScriptObject.getDeviceProviderOverride();
					String deviceAddressOverride = deviceScriptObject.getDeviceAddressOverride();
					
					setUserServiceProviderOverride(deviceProviderOverride);
					setDeviceAddressOverride(deviceAddressOverride);
				}
			}
		}
	}
	
	/**
	 * Walks the provider sequence from the last one attempted and takes the first provider whose
	 * protocol needs no device engine or has a running engine of its type. Each provider without a
	 * running engine is audited. For example, with P1 on SMTP and no engine, and P2 on SMPP with
	 * an engine running, P1 is audited and P2 is returned. If both lacked engines, both would be
	 * audited and P1 returned.
	 */
	private ProtocolServiceProvider determineProtocolProvider(NotificationEventContext context)
	{
		ProtocolServiceProvider result = null;
		ProtocolServiceProvider firstValid = null;
		ProtocolServiceProvider previousTry = getLastProviderAttempted();
		
		do
		{
			result = context.getProtocolProviderService().nextProtocolProvider(getUserServiceProvider(), previousTry, getDevice());
			// The loop ends only when the service returns null or a provider is accepted.
			if (result == null)
				break;
			
			if (firstValid == null)
				firstValid = result;
			
			ComponentType ctype = getComponentType(result.getProtocolCategory());
			if (ctype == ComponentType.NOTIFICATION_RESOLUTION_ENGINE)
				break;
			if (context.getNodeComponentService().getSystemRunningComponentCount(ctype) > 0)
				break;
			else
			{
				NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(getEventId(),
					getId(), TelviRoAuditEventType.PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE, result.getName());
				getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
			}
			previousTry = result;
		}
		while (true);
		
		// When the providers run out, this falls back to the first provider found even without a
		// running engine, so null comes back only when the service returned no provider at all.
		if (result != null)
			return result;
		else
			return firstValid;
	}
	
	@Override
	public Recipient getIntendedRecipient()
	{
		return getRecipient();
	}
	
	private ComponentType getComponentType(MessageProtocol protocol)
	{
		// The default covers a null protocol and any protocol not listed below.
		// determineProtocolProvider accepts NOTIFICATION_RESOLUTION_ENGINE without checking for
		// running components.
		ComponentType result = ComponentType.NOTIFICATION_RESOLUTION_ENGINE;
		
		if (protocol == MessageProtocol.BES)
			result = ComponentType.BES_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.DTMF)
			result = ComponentType.DTMF_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.GEN)
			result = ComponentType.GENERIC_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.GSM)
			result = ComponentType.GSM_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.JABBER)
			result = ComponentType.JABBER_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.MAPI)
			result = ComponentType.MAPI_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.NOTES)
			result = ComponentType.NOTES_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.PSTN)
			result = ComponentType.PHONE_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.PUCP)
			result = ComponentType.PUCP_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.SIP)
			result = ComponentType.SIP_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.SMPP)
			result = ComponentType.SMPP_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.SMTP)
			result = ComponentType.SMTP_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.SNPP)
			result = ComponentType.SNPP_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.SUCP)
			result = ComponentType.SUCP_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.TAP)
			result = ComponentType.TAP_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.TAPL)
			result = ComponentType.TAPL_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.VDEVICE)
			result = ComponentType.VDEVICE_DEVICE_ENGINE;
		else if (protocol == MessageProtocol.WCTP)
			result = ComponentType.WCTP_DEVICE_ENGINE;
		
		return result;
	}
	
	@Override
	public boolean isTerminated()
	{
		// Goes through getState, so a null state throws here.
		if(getState() == DeviceNotificationState.DELINKED)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void terminate()
	{
		// Sets DELINKED directly rather than through process. After that, process drops events
		// once the device is deleted, and isCompleted and isTerminated report true.
		setState(DeviceNotificationState.DELINKED);
	}
}
