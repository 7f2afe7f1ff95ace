/*
 * Defines the contract for a notification being delivered to a single device, as a child of a root
 * SourceNotification. Beyond the base Notification, it declares what delivery needs: the target
 * device, the protocol provider, a lifecycle state, retry and attempt tracking, and the cluster or
 * owning node. Message content is read and written through string-keyed fields.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.interpreter.invoqscript.Variable;

import java.util.Date;
import java.util.List;

public interface LiveNotification extends Notification {
    /**
     * Deprecated int codes 1 to 3, in the same int form that getMessageEncoding and
     * setMessageEncoding use.
     */
    @Deprecated public static final int MESSAGE_ENCODING_7BIT = 1;
    @Deprecated public static final int MESSAGE_ENCODING_8BIT = 2;
    @Deprecated public static final int MESSAGE_ENCODING_UNICODE = 3;

    SourceNotification getRoot();

    void setRoot(SourceNotification root);

    void setDevicePIN(GlobalPIN devicePIN);

    GlobalPIN getDevicePIN();

    /**
     * Boxed Long, so the type admits null, unlike the primitive long of getClusterId.
     */
    Long getDeviceId();

    void setDeviceId(Long deviceId);

    void setDevice2WayCapability(boolean device2WayCapability);

    boolean getDevice2WayCapability();

    void setState(LiveNotificationState state);

    LiveNotificationState getState();

    int getSequenceNumber();

    void setSequenceNumber(int sequenceNumber);

    void setDeliveryProvider(ProtocolServiceProvider deliveryProvider);

    ProtocolServiceProvider getDeliveryProvider();

    int getRetryAttempts();

    void setRetryAttempts(int retryAttempts);

    boolean isDelivered();

    void setDelivered(boolean delivered);

    /**
     * Validation hook whose failures surface as TelviRoInvalidDataException rather than a return
     * value.
     */
    void checkData() throws TelviRoInvalidDataException;

    int getMessageEncoding();

    void setMessageEncoding(int messageEncoding);

    DeviceType getDeviceType();

    void setDeviceType(DeviceType deviceType);

    Date getLastAttemptedDate();

    void setLastAttemptedDate(Date lastAttemptedDate);

    void setPriority(NotificationPriority priority);

    NotificationPriority getPriority();

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

    boolean isReplyReceived();

    void setReplyReceived(boolean replyReceived);

    long getClusterId();

    void setClusterId(long clusterId);

    /**
     * No getter for this date is declared here; hasNotificationQueriedStatus is the only
     * query-related read in this interface.
     */
    void setLastQueryDate(Date lastQueryDate);

    boolean hasNotificationQueriedStatus();

    Long getOwnerNodeId();

    void setOwnerNodeId(Long ownerNodeId);

    List<String> getContentListField(String key);

    String getContentStringField(String key);

    long getContentLongField(String key);

    /**
     * Writes take an interpreter Variable, while reads come back typed as a list, a string or a
     * primitive long.
     */
    void putContentField(String key, Variable value);

    String getContentBody();

    String getHtmlContentBody();

    void setContent(NotificationCommodity content);

    boolean isContentField(String key);

    boolean hasContent();
}
