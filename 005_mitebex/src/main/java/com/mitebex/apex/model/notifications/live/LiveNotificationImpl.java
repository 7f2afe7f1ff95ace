/*
 * Models one delivery of a notification to a single device. It holds the delivery state, service
 * provider, device PIN, retry count and timing data for that delivery. process hands each incoming
 * event, chosen by its status, to the matching handler on the current LiveNotificationState,
 * passing this notification in, and then stamps the last attempted date. Content reads come from
 * the device content map keyed by device type, falling back to the root SourceNotification's
 * device-specific content and then its generic content. Completion and termination both mean the
 * DELINKED state, and publish always throws.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.MessageProtocol;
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
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.interpreter.invoqscript.Variable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Represents the LiveNotification object instance.
 * Implements the state machine and processes all events
 * against states.
 */
@Configurable("liveNotification")
public class LiveNotificationImpl extends NotificationBase implements
        LiveNotification {

    // ////////////////////////////////////////////////////////////////////////
    // Specification of Fields
    // ////////////////////////////////////////////////////////////////////////

    private transient SourceNotification root;

    /**
     * Starts as true and stays so until a caller uses setDevice2WayCapability; this class only
     * stores and returns it.
     */
    private boolean device2WayCapability = true;

    private GlobalPIN devicePIN;
    /**
     * The current state object, to which process forwards every event. The constructor sets it to
     * CREATED, so it is non-null from construction on unless a caller sets null.
     */
    private LiveNotificationState state;
    private ProtocolServiceProvider provider;
    /**
     * Starts at 0 and changes only through setRetryAttempts; nothing in this class counts attempts
     * itself.
     */
    private int retryAttempts = 0;

    private boolean delivered = false;

    private int sequenceNumber;

    /**
     * Defaults to 1 and is exposed only through the deprecated get/setMessageEncoding pair.
     */
    @Deprecated
    private int messageCoding = 1;

    private DeviceType deviceType;
    /** The priority of this LiveNotification. */
    private NotificationPriority priority;

    private String errorMessage;

    /**
     * Filled lazily with the current time on first read, and restamped after every processed
     * event.
     */
    private Date lastAttemptedDate;

    private boolean replyReceived;

    /**
     * This is the cluster id of this notification.
     */
    private long clusterId = 0;

    /**
     * This is the date&time the last status query was issued to a provider.
     */
    private Date lastQueryDate;

    /**
     * A primitive, so getDeviceId never returns null; it reads 0 until a non-null id is set.
     */
    private long deviceId;

    /**
     * Transient, so Java serialization leaves it out and it reads null after deserialization until
     * set again.
     */
    private transient Long ownerNodeId;


    
    /**
     * This is the date&time the last status query was issued to a provider.
     * 
     * @return Last date&time the status of this Live Notification was queried.
     */
    public Date getLastQueryDate() {
        // When unset, the creation date is stored, so later reads return the same value. Because
        // the two dates are then equal, hasNotificationQueriedStatus still reports false.
        if (lastQueryDate == null) {
            setLastQueryDate(getCreationDate());
        }
        return lastQueryDate;
    }

    /**
     * {@inheritDoc}
     */
    public void setLastQueryDate(Date lastQueryDate) {
      this.lastQueryDate = lastQueryDate;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#getDeviceType()
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#setDeviceType(com.mitebex.apex.model.devices.DeviceType)
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public SourceNotification getRoot() {
        return root;
    }

    public void setRoot(SourceNotification root) {
        this.root = root;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    /**
     * Throws TelviRoUninitializedException while no provider is set, so every caller that goes
     * through this getter fails that way rather than seeing null.
     */
    public ProtocolServiceProvider getDeliveryProvider() {
        if (provider == null) {
            throw new TelviRoUninitializedException(
                    logString(LogMessages.UNINI_SP, new Object[] {}));
        }

        return provider;
    }

    public void setDeliveryProvider(ProtocolServiceProvider provider) {
        this.provider = provider;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Specification of Constructors
    // ////////////////////////////////////////////////////////////////////////
    public LiveNotificationImpl() {
        // state has no value yet, so the first setState logs a transition from null to CREATED.
        this.setState(LiveNotificationState.CREATED);
        this.setCategory(NotificationCategory.LIVE);
        this.setReplyReceived(false);
    }

    private NotificationCommodity getNotificationCommodity() {
        // Looks up this notification's own content by its current device type, so the device type
        // must be set before content is read or written. hasContent treats a null result as no
        // content, while the other callers here call methods on it directly.
        return (NotificationCommodity) getDeviceContent().get(getDeviceType());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#getDevicePIN()
     */
    public GlobalPIN getDevicePIN() {
        return devicePIN;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#setDevicePIN(com.mitebex.apex.component.GlobalPIN)
     */
    public void setDevicePIN(GlobalPIN devicePIN) {
        this.devicePIN = devicePIN;
    }

    public void setDevice2WayCapability(boolean device2WayCapability) {
        this.device2WayCapability = device2WayCapability;
    }

    public boolean getDevice2WayCapability() {
        return this.device2WayCapability;
    }

    /**
     * Sets new state.
     * 
     * @param newState
     *            new LiveNotification state
     */
    public void setState(LiveNotificationState newState) {
        // Logs the old and new state before assigning, so the log shows the transition even when
        // both are the same.
        this.logDebug(LogMessages.STATE_CHANGE, new Object[] { getId(), state,
                newState });

        this.state = newState;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#getState()
     */
    public LiveNotificationState getState() {
        return state;
    }

    /**
     * Is This notification delivered.
     * 
     * @return if the delivered is complete
     */
    public boolean isDelivered() {
        return delivered;
    }

    /**
     * Sets the delivered flag of the notification.
     * 
     * @param isDelivered
     *            the delivered flag
     */
    public void setDelivered(boolean isDelivered) {
        this.delivered = isDelivered;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Date getLastAttemptedDate() {
        if (null == lastAttemptedDate) {
            // The fallback to now is stored, so repeated reads before any event return the first
            // time read rather than a new time.
            setLastAttemptedDate(new Date());
        }
        return lastAttemptedDate;
    }

    public void setLastAttemptedDate(Date lastAttemptedDate) {
        this.lastAttemptedDate = lastAttemptedDate;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Specification of Operations
    // ////////////////////////////////////////////////////////////////////////
    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#publish(com.mitebex.apex.model.notifications.NotificationEvent)
     */
    public Set<Notification> publish(NotificationEvent event) {
        // Live notifications cannot be published. Every call throws, whatever the event.
        throw new TelviRoInvalidStateException(
                logString(LogMessages.NO_PUBLISH, new Object[] {}));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#process(com.mitebex.apex.model.notifications.NotificationEvent)
     */
    public synchronized void process(NotificationEvent event) {
        // synchronized makes events for one instance run one at a time, so two handlers never see
        // or change this notification's state at once.
        this.logDebug(LogMessages.PROCESS_EVENT_BEGIN_SAVE, new Object[] {
                this.getState(), event.getStatus() });
        this.logDebug(LogMessages.PROCESS_EVENT, new Object[] { this.getId(),
                this.getState(), event.getStatus() });

        // Now process the event
        switch (event.getStatus()) {
            case PROVIDER_DELIVERED:
                getState().processProviderDelivered(this, event);
                break;

            case PROVIDER_QUEUED:
                getState().processProviderQueued(this, event);
                break;

            case DEVICE_DELIVERED:
                getState().processDeviceDelivered(this, event);
                break;

            case DEVICE_READ:
                getState().processDeviceRead(this, event);
                break;

            case QUERY_PROVIDER:
                getState().processQueryProvider(this, event);
                break;

            case CONNECTION_FAILURE:
                getState().processConnectionFailure(this, event);
                break;

            case PROVIDER_TIMEOUT:
                getState().processProviderTimeout(this, event);
                break;

            case DEVICE_ATTEMPT_FAILURE:
                getState().processDeviceAttemptFailure(this, event);
                break;

            case DELIVERY_FAILURE:
                getState().processDeliveryFailure(this, event);
                break;

            case QUERY_FAILURE:
                getState().processQueryFailure(this, event);
                break;

            case RECEIVED_RESPONSE:
                getState().processRecievedResponse(this, event);
                break;

            case DELINKED:
                getState().processDelinked(this, event);
                break;

            case PUBLISH:
                getState().processPublish(this, event);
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
            case DISPATCHED:
                getState().processDispatched(this, event);
                break;

            default:
                getState().processDefault(this, event);
                break;
        }

        // Set the last processed date
        setLastAttemptedDate(new Date());
        // This point is reached only when the handler returns normally; if it throws, neither the
        // last attempted date nor this log entry is written.
        this.logDebug(LogMessages.PROCESS_EVENT_COMPLETE, new Object[] {});
    }

    /**
     * Checks on invalid data for this Notification.
     * 
     * @throws TelviRoInvalidDataException
     */
    public void checkData() throws TelviRoInvalidDataException {
        // A PIN is required unless the provider's protocol category is VDEVICE. For example, a
        // provider of any other category with a null PIN, or a PIN whose toString is empty, fails
        // with EMPTY_PIN.
        final GlobalPIN globalPIN = getDevicePIN();

        /** Check for null/empty PIN/Protocol combinations. */
        if ((getDeliveryProvider().getProtocolCategory() != MessageProtocol.VDEVICE)
                && ((globalPIN == null) || StringUtility.isEmptyString(globalPIN
                        .toString()))) {
            throw new TelviRoInvalidDataException(logString(
                    LogMessages.EMPTY_PIN, new Object[] {}));
        }
        if (getDeliveryProvider() == null) {
            throw new TelviRoInvalidDataException(logString(
                    LogMessages.EMPTY_SP, new Object[] {}));
        }
        // After the local checks pass, validation specific to the provider is delegated to the
        // provider itself.
        getDeliveryProvider().checkData();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.Notification#getMessageEncoding()
     */
    @Deprecated
    public int getMessageEncoding() {
        return messageCoding;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.Notification#setMessageEncoding(int)
     */
    @Deprecated
    public void setMessageEncoding(int messageCoding) {
        this.messageCoding = messageCoding;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Specification of Equates
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public List<Object> registerMyEquates() {
        // Appends the sequence number and the content for the current device type to the base
        // class's equates list, so those two values count alongside the base fields.
        List myEquates = super.registerMyEquates();
        myEquates.addAll(createEquatesList(new Object[] {
                Integer.valueOf(getSequenceNumber()), getNotificationCommodity() }));
        return myEquates;
    }

    public NotificationPriority getPriority() {
        return this.priority;
    }

    public void setPriority(NotificationPriority priority) {
        this.priority = priority;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isReplyReceived() {
        return this.replyReceived;
    }

    public void setReplyReceived(boolean replyReceived) {
        this.replyReceived = replyReceived;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isActiveState() {
        // LiveNotifications are always active.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCompleted() {
        // Only DELINKED counts as completed; this is the same test isTerminated uses.
        if (state == LiveNotificationState.DELINKED) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public long getClusterId() {
        return clusterId;
    }

    /**
     * {@inheritDoc}
     */
    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * {@inheritDoc}
     */
    public String getDebugString() {
        // Reads the provider field directly instead of calling getDeliveryProvider, so an unset
        // provider prints as "null" rather than throwing.
        final StringBuilder sb = new StringBuilder();
        sb.append(super.getDebugString());
        sb.append(", Cluster Id=").append(this.getClusterId());
        sb.append(", Sequence=").append(this.getSequenceNumber());
        sb.append(", State=").append(this.getState());
        final ProtocolServiceProvider psp = this.provider;
        sb.append(", Provider=");
        if (psp == null) {
            sb.append("null");
        } else {
            sb.append(psp.getName());
            sb.append(", Provider Category=").append(
                    psp.getProtocolCategory().getName());
        }
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#getDeviceId()
     */
    public Long getDeviceId() {
        // The primitive field is boxed on return, giving 0 rather than null when no id was set.
        return this.deviceId;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#setDeviceId(java.lang.Long)
     */
    public void setDeviceId(Long deviceId) {
        // A null argument is ignored and the previous value, initially 0, is kept.
        if (deviceId != null)   this.deviceId  = deviceId;
    }

    /**{@inheritDoc}
     * @see com.mitebex.apex.model.notifications.live.LiveNotification#hasNotificationQueriedStatus()
     */
    public boolean hasNotificationQueriedStatus() {
        // True only when a query date was explicitly set to a time later than creation. For
        // example, a creation time of 1000 ms and a query time of 1000 ms gives false, while 1500
        // ms gives true.
        if ((lastQueryDate != null) && (lastQueryDate.getTime() > this.getCreationDate().getTime())) {
            return true;
        }
        return false;
    }

    /**{@inheritDoc}
     * @see com.mitebex.apex.model.notifications.TerminableBase#isTerminated()
     */
    @Override
    public boolean isTerminated() {
        if(getState() == LiveNotificationState.DELINKED) {
            return true;
        }
        return false;
    }
    
    /**{@inheritDoc}
     * @see com.mitebex.apex.model.notifications.TerminableBase#terminate()
     */
    @Override
    public void terminate() {
        // Moves to DELINKED through setState, so the change is logged and both isCompleted and
        // isTerminated then return true.
        this.setState(LiveNotificationState.DELINKED);
    }

    public Long getOwnerNodeId() {
        return ownerNodeId;
    }

    public void setOwnerNodeId(Long ownerNodeId) {
        this.ownerNodeId = ownerNodeId;
    }

    public boolean isContentField(String key) {
        // Checks only this notification's own device content, not the root's, and needs that
        // content to be present for the current device type.
        return getNotificationCommodity().fieldExists(key);
    }

    @SuppressWarnings("unchecked")
    public List<String> getContentListField(String key) {
        // Defaults to an empty list. retrieveContent picks the holder that has a "message" field,
        // and the requested key is then read only from that holder, even if another holder has it.
        List<String> returnVal = new ArrayList<String>();
        NotificationCommodity content = retrieveContent();
        
        //if null, content not found; if the field does not exist, the default is returned
        if (null != content && content.fieldExists(key)) {
           returnVal = content.getStringListValue(key);
        }
        
        return returnVal;
    }

    public String getContentStringField(String key) {
        // Returns an empty string when no holder has a "message" field or when the chosen holder
        // lacks the key.
        String returnString = "";
        
        NotificationCommodity content = retrieveContent();
        
        //if null, content not found; if the field does not exist, the default is returned
        if (null != content && content.fieldExists(key)) {
            returnString = content.getStringValue(key);
        }
        
        return returnString;
    }

    public long getContentLongField(String key) {
        // Returns 0 when no holder has a "message" field or when the chosen holder lacks the key,
        // so 0 cannot be told apart from a stored zero.
        long returnValue = 0L;
        
        NotificationCommodity content = retrieveContent();
        
        //if null, content not found; if the field does not exist, the default is returned
        if (null != content && content.fieldExists(key)) {
            returnValue = content.getLongValue(key);
        }
        
        return returnValue;
    }

    public void putContentField(String key, Variable value) {
        // Writes only into this notification's own device content, never into the root's, and
        // needs content to be present for the current device type.
        getNotificationCommodity().addData(key, value);
    }

    @SuppressWarnings("unchecked")
    public String getContentBody() {
        StringBuffer body = new StringBuffer();
        // Joins the "message" list entries with no separator. For example, ["Hel", "lo"] gives
        // "Hello", and a missing field gives "".
        List values = getContentListField("message");
        if ((null != values) && (!values.isEmpty())) {
          Iterator<String> iterator = values.iterator();
          while(iterator.hasNext()) {
            body.append(iterator.next());
          }
        }
        return body.toString();
    }

    @SuppressWarnings("unchecked")
    public String getHtmlContentBody() {
        StringBuffer body = new StringBuffer();
        // Same joining for "htmlmessage". The holder is still chosen by its "message" field, so an
        // HTML body stored only in a holder without "message" is not found.
        List values = getContentListField("htmlmessage");
        if ((null != values) && (!values.isEmpty())) {
          Iterator<String> iterator = values.iterator();
          while(iterator.hasNext()) {
            body.append(iterator.next());
          }
        }
        return body.toString();
    }

    public void setContent(NotificationCommodity content) {
        // Stores under the current device type, replacing any entry already there. A device type
        // set later would point lookups at a different entry.
        getDeviceContent().put(getDeviceType(), content);
    }

    public boolean hasContent() {
        // True whenever an entry exists for the current device type, even if it holds no "message"
        // field.
        if (null != getNotificationCommodity()) {
            return true;
        }
        else {
            return false;
        }
    }
     
    /**
     * Gets the content holding a message, looking at this notification first,
     * then the root notification's device content, then its generic content.
     * @return the content, or null if none holds a message
     */
    private NotificationCommodity retrieveContent() {
      // Needs content for the current device type and a root notification to be set. Because root
      // is transient, it must be set again after deserialization before the fallback branches can
      // run.
      NotificationCommodity retVal = null;
      
      //live notification on top
      if (getNotificationCommodity().fieldExists("message")) {
          // This notification's own content wins whenever it carries a "message" field, even if
          // the root also has one.
          retVal = getNotificationCommodity();
          
      //then parent notification device
      } else if (getRoot().getDeviceContent().containsKey(getDeviceType()) && 
          ((NotificationCommodity) getRoot().getDeviceContent().get(getDeviceType())).fieldExists("message")) {
          
          // The second choice is the root's content for this same device type, used only when that
          // entry exists and has a "message" field.
          retVal = (NotificationCommodity) getRoot().getDeviceContent().get(getDeviceType());
        
      //then parent generic         
      } else if (getRoot().getGenericContent().fieldExists("message")) {
        // The last choice is the root's generic content. If it also lacks "message", null is
        // returned and the callers fall back to their default values.
        retVal = getRoot().getGenericContent();
      }
      
      // last will be null
      return retVal;
    }

}
