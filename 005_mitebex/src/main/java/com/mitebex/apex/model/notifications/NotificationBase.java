/*
 * Implements the shared state of a notification: an in-memory parent/child tree, identity by a
 * random UUID, a lazily stamped creation date, category tests, and a delivery status that only
 * moves along allowed transitions. addChild and removeChild keep both sides of a link in step,
 * while setChildren and setParent change one side only. Subclasses supply process and publish.
 * Equality, hashing and therefore membership in the children set all rest on internalUUID, and
 * compareTo orders by creation date with the newest first.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.services.view.AuditService;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * Provides functionality common to all Notification implementations
 * specifically, the bidirectional tree structure required to implement the
 * Primary, Owner-Provide, and Secondary relationships.
 * 
 */
public abstract class NotificationBase extends TelviRoObject implements Notification {

    /**
     * Transient, like parent, event, deviceContent and auditService, so Java serialization skips
     * it; it is created lazily as a LinkedHashSet so iteration follows insertion order.
     */
    private transient Set<Notification> children;

    private transient Notification parent;

    private Date creationDate;

    @Override
    public long getVersion() {
        return version;
    }

    private long id;

    /**
     * Sole basis of equals and hashCode; the constructor assigns a fresh random UUID, so two
     * separately built notifications with the same id are unequal unless setInternalUUID gives
     * them the same value.
     */
    private String internalUUID;

    private NotificationCategory category;

    private transient Event event;

    private transient Map<DeviceType, NotificationCommodity> deviceContent;

    private DeliveryStatus deliveryStatus;

    private long version;

    private transient AuditService auditService;

    private UserSessionStatus failureType;

    private String companyName;

    @Override
    public String getCompanyName() {
        return companyName;
    }

    @Override
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public NotificationBase() {
        super();
        setInternalUUID(UUID.randomUUID().toString());
        // The status starts out null, so setDeliveryStatus accepts NOTIFYING here.
        setDeliveryStatus(DeliveryStatus.NOTIFYING);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public Date getCreationDate() {
        // The first read stamps the current time when no date was set, so compareTo,
        // registerMyEquates and getDebugString can fix the creation date as a side effect.
        if (creationDate == null) {
            setCreationDate(new Date());
        }
        return creationDate;
    }

    @Override
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public Iterator<Notification> getChildrenIterator() {
        if (children == null) {
            children = new LinkedHashSet<Notification>();
        }
        return children.iterator();
    }

    @Override
    public Set<Notification> getChildren() {
        if (children == null) {
            children = new LinkedHashSet<Notification>();
        }
        return children;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.mitebex.apex.component.notification.resolution.engine.Node#
     * getChildrenRecursive()
     */
    @Override
    public Set<Notification> getChildrenRecursive() {
        // Collects every descendant but not this node, depth first in pre-order: for a root with
        // children B (which has child D) and C, the result is B, D, C. A node met twice is kept
        // once, by equals.
        Set<Notification> result = new LinkedHashSet<Notification>();
        Iterator<Notification> rootLevelChildren = this.getChildrenIterator();

        while (rootLevelChildren.hasNext()) {
            this.fillChildrenRecursive(result, rootLevelChildren.next());
        }

        return result;
    }

    /**
     * Adds the given root and all of its descendants, depth first, to the
     * result set.
     * 
     * @param result
     * @param root
     */
    private void fillChildrenRecursive(Set<Notification> result, Notification root)
    {
        Iterator<Notification> childIter = root.getChildrenIterator();
        // The parent is added before its own children, which gives the pre-order.
        result.add(root);

        while (childIter.hasNext()) {
            fillChildrenRecursive(result, childIter.next());
        }

        return;
    }

    @Override
    public void setChildren(Set<Notification> children) {
        // Null is refused so the lazy getters never see a cleared set; the parent links of the new
        // children are not changed.
        if (children == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.NULL_CHILD));
        }
        this.children = children;
    }

    @Override
    public void setParent(Notification newParent) {
        // Only a direct self-link is refused; the children sets of the old and new parent are left
        // as they are.
        if (newParent == this) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.PARENT_SELF));
        }
        parent = newParent;
    }

    @Override
    public Notification getParent() {
        return parent;
    }

    @Override
    public Notification removeChild(Notification child) {
        this.getChildren().remove(child);
        // The parent link is cleared even when the child was not in this set, and the child is
        // returned to the caller.
        child.setParent(null);

        return child;
    }

    @Override
    public boolean addChild(Notification child) {
        boolean retVal = true;
        // Membership is tested by equals, so a child with the same internalUUID counts as present
        // and false is returned without touching its parent link.
        if (!getChildren().contains(child)) {
            // children is non-null here because getChildren has just initialized it.
            retVal = children.add(child);
            child.setParent(this);
        } else {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public void addChildrenToIndex(ConcurrentHashMap<Long, Notification> notificationIndex) {
        Iterator<Notification> children = getChildrenIterator();
        Notification child;
        while (children.hasNext()) {
            child = children.next();
            if (notificationIndex.put(child.getId(), child) != null) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.DUPL_ADD_NOTIF));
            }
            child.addChildrenToIndex(notificationIndex);
        }
    }

    @Override
    public boolean equals(Object o) {
        // True for the same instance, or for another NotificationBase whose internalUUID is equal;
        // any other object, including a Notification that is not a NotificationBase, is unequal.
        if (o != this
                && !((o instanceof NotificationBase) && this.internalUUID.equals(((NotificationBase) o).internalUUID))) {
            return false;
        }
        return true;
    }

    @Override
    public NotificationCategory getCategory() {
        return category;
    }

    public void setCategory(NotificationCategory category) {
        this.category = category;
    }

    @Override
    public boolean isRecipientNotification() {
        // These category tests need a category to be set first; a null category throws
        // NullPointerException.
        return getCategory().isRecipientCategory();
    }

    @Override
    public boolean isGroupNotification() {
        return getCategory().equals(NotificationCategory.GROUP);
    }

    @Override
    public boolean isTeamNotification() {

        return getCategory().equals(NotificationCategory.TEAM);

    }

    @Override
    public boolean isDeviceNotification() {

        return getCategory().equals(NotificationCategory.DEVICE);

    }

    @Override
    public boolean isPersonNotification() {

        return getCategory().equals(NotificationCategory.PERSON);

    }

    public abstract void process(NotificationEvent notifEvent);

    public abstract Set<Notification> publish(NotificationEvent event);

    @Override
    public Event getEvent() {
        return event;
    }

    @Override
    public void setEvent(Event event) {
        this.event = event;
    }

    @Override
    public long getEventId() {
        if (getEvent() == null) {
            return 0;
        }
        return getEvent().getId();
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(getCreationDate(), getCategory());
    }

    @Override
    public int compareTo(Object obj) {
        // Compares the argument's date with this one, reversing natural order: a notification
        // created at 10:00 sorts before one created at 09:00. An argument that is not a
        // NotificationBase throws ClassCastException.
        return ((NotificationBase) obj).getCreationDate().compareTo(this.getCreationDate());
    }

    @Override
    public Map<DeviceType, NotificationCommodity> getDeviceContent() {
        if (deviceContent == null) {
            deviceContent = new HashMap<>();
        }
        return deviceContent;
    }

    @Override
    public void setDeviceContent(Map<DeviceType, NotificationCommodity> deviceContent) {
        this.deviceContent = deviceContent;
    }

    @Override
    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    @Override
    public void overrideDeliveryStatus(DeliveryStatus ds) {
        // Skips the transition checks of setDeliveryStatus, so it can, for example, move a
        // DELIVERED notification back to NOTIFYING.
        this.deliveryStatus = ds;
    }

    @Override
    public void setDeliveryStatus(DeliveryStatus ds) {
        // Accepted moves: anything from null, NOT_DELIVERED or NOTIFYING; DELIVERED to RESPONDED,
        // DEVICE_DELIVERED or DEVICE_READ; DEVICE_DELIVERED to DEVICE_READ or RESPONDED;
        // DEVICE_READ to RESPONDED; CANCELLED to DELIVERED. Every other request is silently
        // ignored, so a DEVICE_READ notification asked for DELIVERED stays DEVICE_READ.
        if (deliveryStatus == null || deliveryStatus == DeliveryStatus.NOT_DELIVERED) {
            deliveryStatus = ds;
        } else if (deliveryStatus == DeliveryStatus.NOTIFYING) {
            deliveryStatus = ds;
        } else if (deliveryStatus == DeliveryStatus.DELIVERED
                && (ds == DeliveryStatus.RESPONDED || ds == DeliveryStatus.DEVICE_DELIVERED || ds == DeliveryStatus.DEVICE_READ)) {
            deliveryStatus = ds;
        } else if (deliveryStatus == DeliveryStatus.DEVICE_DELIVERED
                && (ds == DeliveryStatus.DEVICE_READ || ds == DeliveryStatus.RESPONDED)) {
            deliveryStatus = ds;
        } else if (deliveryStatus == DeliveryStatus.DEVICE_READ && ds == DeliveryStatus.RESPONDED) {
            deliveryStatus = ds;
        } else if (deliveryStatus == DeliveryStatus.CANCELLED && ds == DeliveryStatus.DELIVERED) {
            deliveryStatus = ds;
        }
    }

    public String getInternalUUID() {
        return internalUUID;
    }

    public void setInternalUUID(String internalUUID) {
        this.internalUUID = internalUUID;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals; internalUUID must stay fixed while the notification sits in
        // a hash-based set or map.
        return internalUUID.hashCode();
    }

    public AuditService getAuditService() {
        return auditService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    public void setFailureType(UserSessionStatus failureType) {
        this.failureType = failureType;
    }

    @Override
    public UserSessionStatus getFailureType() {
        return this.failureType;
    }

    @Override
    public String getDebugString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Notification Id=");
        sb.append(this.getId());
        sb.append(", Event Id=");
        sb.append(this.getEventId());
        sb.append(", Creation Date=");
        sb.append(this.getCreationDate());
        sb.append(", Category=");
        sb.append(this.getCategory());
        sb.append(", Parent Id=");
        Notification parent = this.getParent();
        // A notification without a parent prints its parent id as null.
        sb.append(parent == null ? null : parent.getId());

        return sb.toString();
    }

    public static Notification getImplementation(Notification notification) {

        // A Hibernate proxy is swapped for the object behind it, which the lazy initializer loads
        // if needed; any other value, including null, is returned unchanged.
        if (notification instanceof HibernateProxy) {
            LazyInitializer initializer = ((HibernateProxy) notification).getHibernateLazyInitializer();
            return (Notification) initializer.getImplementation();
        } else {
            return notification;
        }

    }
}
