/*
 * Holds the shared state of a notification: identity, creation time, category, delivery status,
 * per-device content and a tree of parent and child notifications. Equality and hashing rest on a
 * random UUID string set in the constructor, so distinct instances are equal only if they share
 * that string. setDeliveryStatus lets the status move only along a fixed set of transitions, while
 * overrideDeliveryStatus stores any value. addChild and removeChild keep the child's parent link
 * in step with the children set, and getChildrenRecursive and addChildrenToIndex walk that tree
 * depth first. Subclasses supply process and publish.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.TelviRoObject;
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
 * Base class for all specific notifications
 */
public abstract class NotificationBase extends TelviRoObject implements Notification
{
    private long id;
    private long version;

    private Date creationDate;
    /**
     * Transient fields are skipped by Java serialization, so they are null after deserialization;
     * the getters for children and device content then create empty collections, while parent,
     * event and audit service stay null.
     */
    private transient Set<Notification> children;
    private transient Notification parent;
    private NotificationCategory category;

    private DeliveryStatus deliveryStatus;
    private transient Map<DeviceType, NotificationCommodity> deviceContent;

    private transient Event event;

    private FailureType failureType;
    private String internalUUID;

    private String companyName;
    
    /* non-persistent */
    private transient AuditService auditService;

    /* Labels used by getDebugString(), kept in scrambled form */
    private static final String[] TEXT;

    /**
     * Fills TEXT once at class load; getDebugString reads its five entries by index.
     */
    static
    {
        TEXT = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
    }

    /** Restores a string that is stored in scrambled form. */
    private static String decode(String text)
    {
        // Each character is XORed with one of five fixed keys chosen by its position modulo 5, so
        // running the routine twice returns the input; the result is interned.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public NotificationBase()
    {
        // Use UUID to ensure unique ID for each notification for equals, hashcode
        setInternalUUID(UUID.randomUUID().toString());

        // The status is still null here, and setDeliveryStatus accepts any value from null, so
        // every new notification starts as NOTIFYING.
        setDeliveryStatus(DeliveryStatus.NOTIFYING);
    }
	public Date getCreationDate()
	{
		// The first read stamps the current time and keeps it, so compareTo, registerMyEquates or
		// getDebugString can fix the creation date of a notification that never had one set.
		if (creationDate == null)
		{
			setCreationDate(new Date());
		}
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}
    
    public int compareTo(Object other)
    {
        // The operands are reversed so later notifications sort first: if this was created earlier
        // than other, the result is positive and other comes before this. An argument that is not
        // a NotificationBase throws ClassCastException.
        return ((NotificationBase)other).getCreationDate().compareTo(this.getCreationDate());
    }

    /** {@inheritDoc} */
    public Iterator<Notification> getChildrenIterator()
    {
        // Creating the set here means the iterator is never null; LinkedHashSet yields children in
        // the order they were added.
        if (children == null)
            children = new LinkedHashSet<Notification>();
        return children.iterator();
    }
    
    /** {@inheritDoc} */
    public List<Object> registerMyEquates()
    {
        return createEquatesList(new Object[]{getCreationDate(), getCategory()});
    }
    
    public Set<Notification> getChildren()
    {
        if (children == null){
            children = new LinkedHashSet<Notification>();
        }
        return children;
    }
    
    public Set<Notification> getChildrenRecursive()
    {
        // Preorder depth first: each direct child is added before its own descendants, and the
        // LinkedHashSet keeps that visiting order while dropping repeats.
        Set<Notification> childs = new LinkedHashSet<Notification>();
        for (Iterator<Notification> iter = getChildrenIterator(); iter.hasNext();)
        {
            fillChildrenRecursive(childs, iter.next());
        }
        return childs;
    }
    
    private void fillChildrenRecursive(Set<Notification> childs, Notification child)
    {
        childs.add(child);
        for (Iterator iter = child.getChildrenIterator(); iter.hasNext();)
        {
            Notification grand = (Notification) iter.next();
            fillChildrenRecursive(childs, grand);
        }
    }

    public void setChildren(Set<Notification> children)
    {
        if(children == null)
            throw new TelviRoInvalidArgumentException(logString(LogMessages.NULL_CHILD));
        this.children = children;
    }

    public void setParent(Notification parent)
    {
        // Only the notification itself is refused as its own parent; null is accepted and clears
        // the link, which removeChild relies on.
        if(parent == this)
            throw new TelviRoInvalidArgumentException(logString(LogMessages.PARENT_SELF));
        this.parent = parent;        
    }
    
    public Notification getParent()
    {
        return parent;
    }

    public Notification removeChild(Notification child)
    {
        // The child's parent link is cleared even when the child was not in this set.
        getChildren().remove(child);
        child.setParent(null);
        return child;
    }

    public boolean addChild(Notification child)
    {    	
        // The getChildren call also guarantees children is non-null before the direct field access
        // below; a duplicate returns false and leaves the child's parent unchanged.
        if(getChildren().contains(child))
        	return false;
    	boolean added = children.add(child);
        child.setParent(this);
        return added;
    }

    public void addChildrenToIndex(ConcurrentHashMap<Long, Notification> index)
    {
        for (Iterator<Notification> iter = getChildrenIterator(); iter.hasNext();)
        {
            Notification next = iter.next();
            // Each child is indexed by id and then its own subtree is indexed. When an id is
            // already present, put has already replaced the old entry before the exception is
            // thrown, and entries added so far stay in the map.
            if(index.put(next.getId(), next) != null)
                throw new TelviRoInvalidArgumentException(logString(LogMessages.DUPL_ADD_NOTIF));

            next.addChildrenToIndex(index);
        }
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public boolean equals(Object obj)
    {
        // Only identity or a matching internalUUID counts; id, category and dates are ignored,
        // which matches hashCode.
        if (!(obj == this || (obj instanceof NotificationBase && this.internalUUID.equals(((NotificationBase)obj).internalUUID))))
            return false;
        
        return true;
    }

    public NotificationCategory getCategory()
    {
        return category;
    }

    public void setCategory(NotificationCategory category)
    {
        this.category = category;
    }

    public abstract void process(NotificationEvent notificationEvent);

    public abstract Set<Notification> publish(NotificationEvent notificationEvent);

    /** {@inheritDoc} */
    public boolean isRecipientNotification()
    {
        // A null category makes this and the following category checks throw NullPointerException.
        return (getCategory().isRecipientCategory());
    }

    /** {@inheritDoc} */
    public boolean isGroupNotification()
    {
        return (getCategory().equals(NotificationCategory.GROUP));
    }

    /** {@inheritDoc} */
    public boolean isTeamNotification()
    {
        return (getCategory().equals(NotificationCategory.TEAM));
    }

    /** {@inheritDoc} */
    public boolean isDeviceNotification()
    {
        return (getCategory().equals(NotificationCategory.DEVICE));
    }

    /** {@inheritDoc} */
    public boolean isPersonNotification()
    {
        return (getCategory().equals(NotificationCategory.PERSON));
    }

    public Event getEvent()
    {
        return event;
    }

    public void setEvent(Event event)
    {
        this.event = event;
    }

    /** {@inheritDoc} */
    public long getEventId()
    {
        // Yields 0 when no event is attached.
        return (getEvent() == null ? 0 : getEvent().getId());
    }

    public Map<DeviceType, NotificationCommodity> getDeviceContent()
    {
        if (deviceContent == null)
        {
            deviceContent = new HashMap<DeviceType, NotificationCommodity>();
        }
        return deviceContent;
    }

    public void setDeviceContent(Map<DeviceType, NotificationCommodity> contentMap)
    {
        deviceContent = contentMap;
    }

    public DeliveryStatus getDeliveryStatus()
    {
        return deliveryStatus;
    }

    /**
     * Override the DeliveryStatus explictly.
     *
     * @param deliveryStatus - the new DeliveryStatus of the Notification
     */
    public void overrideDeliveryStatus(DeliveryStatus deliveryStatus)
    {
        // Bypasses the transition rules in setDeliveryStatus, so any status, null included, is
        // stored.
        this.deliveryStatus = deliveryStatus;
    }

    /**
     * From null, NOT_DELIVERED or NOTIFYING any status is accepted; after that only forward moves
     * are kept. For example DELIVERED, then DEVICE_READ, then RESPONDED is accepted, but
     * DEVICE_READ followed by DEVICE_DELIVERED is dropped silently. A current status with no
     * branch below, such as RESPONDED, never changes here.
     */
    public void setDeliveryStatus(DeliveryStatus deliveryStatus)
    {
        /*
         * The logic below throws away status changes that are "out of order".
         */
        if (this.deliveryStatus == null || 
            this.deliveryStatus == DeliveryStatus.NOT_DELIVERED)
        {
            this.deliveryStatus = deliveryStatus;
        }
        else if (this.deliveryStatus == DeliveryStatus.NOTIFYING)
        {
            this.deliveryStatus = deliveryStatus;
        }
        else if (this.deliveryStatus == DeliveryStatus.DELIVERED &&
                 (deliveryStatus == DeliveryStatus.RESPONDED ||
                  deliveryStatus == DeliveryStatus.DEVICE_DELIVERED ||
                  deliveryStatus == DeliveryStatus.DEVICE_READ))
        {
            this.deliveryStatus = deliveryStatus;
        }
        else if (this.deliveryStatus == DeliveryStatus.DEVICE_DELIVERED &&
                 (deliveryStatus == DeliveryStatus.DEVICE_READ || 
                  deliveryStatus == DeliveryStatus.RESPONDED))
        {
            this.deliveryStatus = deliveryStatus;
        }
        else if (this.deliveryStatus == DeliveryStatus.DEVICE_READ &&
                (deliveryStatus == DeliveryStatus.RESPONDED))
        {
            this.deliveryStatus = deliveryStatus;
        }
        else if (this.deliveryStatus == DeliveryStatus.CANCELLED &&
                 deliveryStatus == DeliveryStatus.DELIVERED)
        {
            // CANCELLED can still become DELIVERED, but no other status replaces it.
            this.deliveryStatus = deliveryStatus;
        }
    }
    
    public String getInternalUUID()
    {
        return internalUUID;
    }
    
    public void setInternalUUID(String internalUUID)
    {
        this.internalUUID = internalUUID;
    }
    
    public int hashCode()
    {
        // Throws NullPointerException if setInternalUUID was given null.
        return internalUUID.hashCode();
    }
    
    public AuditService getAuditService()
    {
        return auditService;
    }

    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    public void setFailureType(FailureType failureType)
    {
        this.failureType = failureType;
    }

    public FailureType getFailureType()
    {
        return failureType;
    }

   /**
     * Get a debug-style String that represents this notification's id, event id, creation date,
     * category and parent id.
     *
     * @return The debug-style String that represents this notification.
     */
    public String getDebugString()
    {
        // Appends label and value pairs, taking TEXT entries in the order 1, 3, 0, 4, 2; with no
        // parent the word null is appended as the parent id.
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(TEXT[1]);
        stringBuilder.append(getId());

        stringBuilder.append(TEXT[3]);
        stringBuilder.append(getEventId());

        stringBuilder.append(TEXT[0]);
        // May stamp the creation date if none was set yet.
        stringBuilder.append(getCreationDate());

        stringBuilder.append(TEXT[4]);
        stringBuilder.append(getCategory());

        stringBuilder.append(TEXT[2]);
        final Notification parent = getParent();
        stringBuilder.append(parent == null ? null : parent.getId());
        return stringBuilder.toString();
    }

    public static Notification getImplementation(Notification notification)
    {
        // Unwraps a Hibernate proxy to the real entity, initializing it if still lazy, so subclass
        // type checks work on the result; any other value, null included, is returned unchanged.
        if (notification instanceof HibernateProxy)
        {
            LazyInitializer initializer =
                    ((HibernateProxy) notification).getHibernateLazyInitializer();
            notification = (Notification) initializer.getImplementation();
        }
        return notification;
    }

	public String getCompanyName() 
	{
		return companyName;
	}

	public void setCompanyName(String companyName) 
	{
		this.companyName = companyName;
	}

    public long getVersion()
    {
        return version;
    }

    public void setVersion(long version)
    {
        this.version = version;
    }
}
