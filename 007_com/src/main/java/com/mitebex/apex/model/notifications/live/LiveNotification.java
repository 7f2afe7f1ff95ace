/*
 * Contract for a notification addressed to one device and tied to a root SourceNotification. It
 * exposes the device's id, PIN, type and two-way capability, plus its delivery provider and state.
 * It also keeps delivery bookkeeping: retry count, last attempt date, delivered and reply flags,
 * error message, cluster id and owner node id. Content is read by field key, from stored content
 * and from a transient map used only for sending.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.source.SourceNotification;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface LiveNotification extends Notification {

	/**
	 * Encoding codes kept as ints, the same type that getMessageEncoding returns and
	 * setMessageEncoding takes.
	 */
	@Deprecated
	int MESSAGE_ENCODING_7BIT = 1;
	@Deprecated
	int MESSAGE_ENCODING_8BIT = 2;
	@Deprecated
	int MESSAGE_ENCODING_UNICODE = 3;

	/**
	 * Links back to the SourceNotification this one belongs to, the interface that holds
	 * recipients and event data.
	 */
	public SourceNotification getRoot();

	public void setRoot(final SourceNotification source);

	public void setNotificationCommodity(final NotificationCommodity communication);

	public NotificationCommodity getNotificationCommodity();

	public void setDevicePIN(final GlobalPIN devicePIN);

	public GlobalPIN getDevicePIN();

	public Long getDeviceId();

	public void setDeviceId(final Long notificationEndPointPENId);

	public void setDevice2WayCapability(final boolean supports2WayMessaging);

	public boolean getDevice2WayCapability();

	/**
	 * The state type is LiveNotificationState, separate from the SourceNotificationState used by
	 * SourceNotification.
	 */
	public void setState(final LiveNotificationState s);

	public LiveNotificationState getState();

	public int getSequenceNumber();

	public void setSequenceNumber(final int sequenceNumber);

	public void setDeliveryProvider(final ProtocolServiceProvider prov);

	public ProtocolServiceProvider getDeliveryProvider();

	public int getRetryAttempts();

	public void setRetryAttempts(final int retryAttempts);

	public boolean isDelivered();

	public void setDelivered(final boolean delivered);

	/**
	 * Reports invalid data by throwing TelviRoInvalidDataException.
	 */
	public void checkData() throws TelviRoInvalidDataException;

	public int getMessageEncoding();

	public void setMessageEncoding(final int messageEncoding);

	public DeviceType getDeviceType();

	public void setDeviceType(final DeviceType type);

	public Date getLastAttemptedDate();

	public void setLastAttemptedDate(final Date lastAttemptedDate);

	public void setPriority(final NotificationPriority p);

	public NotificationPriority getPriority();

	public String getErrorMessage();

	public void setErrorMessage(final String errorMessage);

	public boolean isReplyReceived();

	public void setReplyReceived(final boolean replyReceived);

	/**
	 * The cluster id is a primitive long, unlike the nullable Long device and owner node ids.
	 */
	public long getClusterId();

	public void setClusterId(final long clusterId);

	public void setLastQueryDate(final Date lastQueryDate);

	public boolean hasNotificationQueriedStatus();

	public Long getOwnerNodeId();

	public void setOwnerNodeId(final Long ownerNodeId);

	/**
	 * @return the values of a content field, the transient content first; an empty list when the
	 *         field is absent
	 */
	public List<String> getContentListField(String key);

	/**
	 * @return the first value of a content field, "" when the field is absent
	 */
	public String getContentStringField(String key);

	/**
	 * @return the message body of this notification's content, "" when there is none
	 */
	public String getContentBody();

	/**
	 * Content generated for sending only; it is not stored with the notification.
	 */
	public void setTransientContent(Map<String, CommodityField> transientContent);

	/**
	 * Returns the map set by setTransientContent, which getContentListField consults before stored
	 * content.
	 */
	public Map<String, CommodityField> getTransientContent();
}
