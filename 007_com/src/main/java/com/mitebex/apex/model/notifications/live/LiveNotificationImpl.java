package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationBase;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * A notification that is delivered to a device through a protocol service provider.
 * <p/>
 * Incoming notification events are handed to the current state object, which handles the event and updates the state.
 * A live notification starts in the CREATED state and is completed once it reaches the DELINKED state.
 */
@Configurable("liveNotification")
public class LiveNotificationImpl extends NotificationBase implements LiveNotification {

    /**
     * Obfuscated text fragments used by the debug string.
     */
    private static final String[] TEXT = {
            unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare(""))
    };

    /**
     * The source notification this notification belongs to
     */
    private transient SourceNotification root;

    /**
     * The notification priority
     */
    private NotificationPriority priority;

    /**
     * The device type the notification content is resolved against.
     */
    private DeviceType deviceType;

    /**
     * The device PIN associated with this notifier.
     */
    private GlobalPIN devicePIN;

    /**
     * The flag indicating that the device is 2-way.
     */
    private boolean device2WayCapability = true;

    /**
     * The delivery provider of this notification.
     */
    private ProtocolServiceProvider provider;

    /**
     * The retry attempts.
     */
    private int retryAttempts = 0;

    /**
     * Flag indicating whether the delivery, to the delivery provider, was successful.
     */
    private boolean delivered = false;

    /**
     * The sequence number of this notification.
     */
    private int sequenceNumber;

    /**
     * State of the notifier.
     */
    private LiveNotificationState state;

    /**
     * The id of the cluster this notification belongs to
     */
    private long clusterId = 0;

    /**
     * The encoding to use to deliver the message in.
     */
    @Deprecated
    private int messageCoding = 1;

    /**
     * The last attempted date. This is the last attempted delivery date and may never have been delivered.
     */
    private Date lastAttemptedDate;

    /**
     * The last date we queried the status for this notifier
     */
    private Date lastQueryDate;

    /**
     * Status indicating a reply was sent in response to this notifier
     */
    private boolean replyReceived;

    /**
     * The string containing an error message (if something goes bad).
     */
    private String errorMessage;

    /**
     * Reference to the delivery device id where this notification was processed.
     */
    private long deviceId;

    /**
     * The node id which owns the notification
     */
    private transient Long ownerNodeId;

    /**
     * Content generated for sending only (keys in lower case); never stored.
     */
    private transient Map<String, CommodityField> transientContent;

    /**
     * Returns the last query date, defaulting to the creation date when not yet set.
     */
    public Date getLastQueryDate() {
        if (lastQueryDate == null) {
            setLastQueryDate(getCreationDate());
        }
        return lastQueryDate;
    }

    @Override
    public void setLastQueryDate(Date lastQueryDate) {
        this.lastQueryDate = lastQueryDate;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return the root
     */
    @Override
    public SourceNotification getRoot() {
        return root;
    }

    /**
     * @param root the root to set
     */
    @Override
    public void setRoot(SourceNotification root) {
        this.root = root;
    }

    @Override
    public int getRetryAttempts() {
        return retryAttempts;
    }

    @Override
    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    /**
     * Returns the device delivery provider instance
     */
    @Override
    public ProtocolServiceProvider getDeliveryProvider() {
        if (provider == null) {
            throw new TelviRoUninitializedException(logString(LogMessages.UNINI_SP));
        }
        return provider;
    }

    @Override
    public void setDeliveryProvider(ProtocolServiceProvider deliveryProvider) {
        provider = deliveryProvider;
    }

    /*
     * Default Constructor
     */
    public LiveNotificationImpl() {
        setState(LiveNotificationState.CREATED);
        setCategory(NotificationCategory.LIVE);
        setReplyReceived(false);
    }

    /**
     * Returns the device content for the assigned device type.
     */
    @Override
    public NotificationCommodity getNotificationCommodity() {
        NotificationCommodity commodity = getDeviceContent().get(this.getDeviceType());

        return commodity;
    }

    @Override
    public void setNotificationCommodity(NotificationCommodity deviceContent) {
        getDeviceContent().put(this.getDeviceType(), deviceContent);
    }

    @Override
    public GlobalPIN getDevicePIN() {
        return devicePIN;
    }

    @Override
    public void setDevicePIN(GlobalPIN devicePIN) {
        this.devicePIN = devicePIN;
    }

    @Override
    public void setDevice2WayCapability(boolean value) {
        device2WayCapability = value;
    }

    @Override
    public boolean getDevice2WayCapability() {
        return device2WayCapability;
    }

    @Override
    public void setState(LiveNotificationState state) {
        logDebug(LogMessages.STATE_CHANGE, new Object[]{this.getId(), this.state, state});
        this.state = state;
    }

    @Override
    public LiveNotificationState getState() {
        return state;
    }

    @Override
    public boolean isDelivered() {
        return delivered;
    }

    @Override
    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Returns the last attempted date, defaulting to now when not yet set.
     */
    @Override
    public Date getLastAttemptedDate() {
        if (lastAttemptedDate == null) {
            setLastAttemptedDate(new Date());
        }
        return lastAttemptedDate;
    }

    @Override
    public void setLastAttemptedDate(Date lastAttemptedDate) {
        this.lastAttemptedDate = lastAttemptedDate;
    }

    /**
     * Live notifications cannot be published.
     *
     * @see com.mitebex.apex.model.notifications.Notification#publish(com.mitebex.apex.model.notifications.NotificationEvent)
     */
    @Override
    public Set<Notification> publish(NotificationEvent source) {
        throw new TelviRoInvalidStateException(logString(LogMessages.NO_PUBLISH));
    }

    /**
     * Hands the event to the current state object according to the event status and records the attempt date.
     */
    @Override
    public synchronized void process(NotificationEvent notifierEvent) {
        logDebug(LogMessages.PROCESS_EVENT_BEGIN_SAVE, new Object[]{this.getState(), notifierEvent.getStatus()});
        logDebug(LogMessages.PROCESS_EVENT, new Object[]{this.getId(), this.getState(), notifierEvent.getStatus()});
        switch (notifierEvent.getStatus()) {
            case PUBLISH:
                getState().processPublish(this, notifierEvent);
                break;
            case DISPATCHED:
                getState().processDispatched(this, notifierEvent);
                break;
            case DELINKED:
                getState().processDelinked(this, notifierEvent);
                break;
            case RECEIVED_RESPONSE:
                getState().processRecievedResponse(this, notifierEvent);
                break;
            case PROVIDER_TIMEOUT:
                getState().processProviderTimeout(this, notifierEvent);
                break;
            case PROVIDER_DELIVERED:
                getState().processProviderDelivered(this, notifierEvent);
                break;
            case DELIVERED:
                getState().processDelivered(this, notifierEvent);
                break;
            case DEVICE_DELIVERED:
                getState().processDeviceDelivered(this, notifierEvent);
                break;
            case DEVICE_READ:
                getState().processDeviceRead(this, notifierEvent);
                break;
            case PROVIDER_QUEUED:
                getState().processProviderQueued(this, notifierEvent);
                break;
            case SUSPEND:
                getState().processSuspend(this, notifierEvent);
                break;
            case RESUME:
                getState().processResume(this, notifierEvent);
                break;
            case CONNECTION_FAILURE:
                getState().processConnectionFailure(this, notifierEvent);
                break;
            case DELIVERY_FAILURE:
                getState().processDeliveryFailure(this, notifierEvent);
                break;
            case DEVICE_ATTEMPT_FAILURE:
                getState().processDeviceAttemptFailure(this, notifierEvent);
                break;
            case QUERY_PROVIDER:
                getState().processQueryProvider(this, notifierEvent);
                break;
            case QUERY_FAILURE:
                getState().processQueryFailure(this, notifierEvent);
                break;
            default:
                getState().processDefault(this, notifierEvent);
                break;
        }
        this.setLastAttemptedDate(new Date());
        logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
    }

    /**
     * Examines the data for this notification and will throw an exception if it's not good
     */
    @Override
    public void checkData() throws TelviRoInvalidDataException {
        GlobalPIN pin = getDevicePIN();
        if (getDeliveryProvider().getProtocolCategory() != MessageProtocol.VDEVICE) // virtual device does not need PIN
        {
            if (pin == null || StringUtility.isEmptyString(pin.toString()))
            {
                throw new TelviRoInvalidDataException(logString(LogMessages.EMPTY_PIN));
            }
        }
        if (this.getDeliveryProvider() == null) {
            throw new TelviRoInvalidDataException(logString(LogMessages.EMPTY_SP));
        }
        this.getDeliveryProvider().checkData();
    }

    /**
     * This sets the encoding for the message.
     *
     * @param messageEncoding
     */
    @Override
    @Deprecated
    public void setMessageEncoding(int messageEncoding) {
        messageCoding = messageEncoding;

    }

    /**
     * Gets the encoding for the message
     */
    @Override
    @Deprecated
    public int getMessageEncoding() {
        return messageCoding;
    }

    /**
     * @see com.mitebex.apex.model.notifications.NotificationBase#registerMyEquates()
     */
    @Override
    public List<Object> registerMyEquates() {
        List<Object> equates = super.registerMyEquates();

        Object[] equateArray = { Integer.valueOf(getSequenceNumber()), getNotificationCommodity() };

        equates.addAll(this.createEquatesList(equateArray));
        return equates;
    }

    @Override
    public NotificationPriority getPriority() {
        return priority;
    }

    @Override
    public void setPriority(NotificationPriority priority) {
        this.priority = priority;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public boolean isReplyReceived() {
        return replyReceived;
    }

    @Override
    public void setReplyReceived(boolean replyReceived) {
        this.replyReceived = replyReceived;
    }

    @Override
    public boolean isActiveState() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        if (state == LiveNotificationState.DELINKED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getClusterId() {
        return clusterId;
    }

    /**
     * Sets the id of the cluster this notification belongs to.
     */
    @Override
    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * Returns the debug string for specific detail
     */
    @Override
    public String getDebugString() {
        StringBuilder debugSB = new StringBuilder();
        debugSB.append(super.getDebugString());
        debugSB.append(TEXT[1]);
        debugSB.append(this.getClusterId());
        debugSB.append(TEXT[0]);
        debugSB.append(getSequenceNumber());
        debugSB.append(TEXT[5]);
        debugSB.append(getState());
        debugSB.append(TEXT[3]);
        ProtocolServiceProvider provider = this.provider;
        if (provider == null) {
            debugSB.append(TEXT[4]);
        } else {
            debugSB.append(provider.getName());
            debugSB.append(TEXT[2]);
            debugSB.append(provider.getProtocolCategory().getName());
        }
        return debugSB.toString();
    }

    /**
     * Get the identity of the delivery device.
     */
    @Override
    public Long getDeviceId() {
        return deviceId;
    }

    @Override
    public void setDeviceId(Long id) {
        if (id != null) {
            deviceId = id;
        }
    }

    /**
     * Returns whether the status was queried after the notification was created.
     */
    @Override
    public boolean hasNotificationQueriedStatus() {
        if (lastQueryDate != null && lastQueryDate.getTime() > this.getCreationDate().getTime()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isTerminated() {
        return this.getState() == LiveNotificationState.DELINKED;
    }

    @Override
    public void terminate() {
        setState(LiveNotificationState.DELINKED);
    }

    @Override
    public Long getOwnerNodeId() {
        return ownerNodeId;
    }

    @Override
    public void setOwnerNodeId(Long ownerNodeId) {
        this.ownerNodeId = ownerNodeId;
    }

    public List<String> getContentListField(String key) {
        // The transient content is looked at first, then this notification's own content.
        CommodityField field = transientContent != null ? transientContent.get(key.toLowerCase()) : null;
        if (field != null) {
            return field.getValues();
        }
        NotificationCommodity content = getNotificationCommodity();
        return content != null ? content.getStringListValue(key) : new ArrayList<String>();
    }

    public String getContentStringField(String key) {
        List<String> values = getContentListField(key);
        return (values != null && !values.isEmpty()) ? values.get(0) : "";
    }

    public String getContentBody() {
        NotificationCommodity content = getNotificationCommodity();
        return content != null ? content.getBody() : "";
    }

    public void setTransientContent(Map<String, CommodityField> transientContent) {
        this.transientContent = transientContent;
    }

    public Map<String, CommodityField> getTransientContent() {
        return transientContent;
    }

    /*
     * First decoding step: a single-character string has its character masked.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x21;
        }
        return chars;
    }

    /*
     * Second decoding step: each character is masked with a repeating five-value key.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 103;
                    break;
                case 2:
                    mask = 62;
                    break;
                case 3:
                    mask = 31;
                    break;
                default:
                    mask = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
