package com.mitebex.apex.component;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.ContactSession;

import java.util.List;
import java.util.Map;

/**
 * Job that ties a contact session, a person and a cluster to its notifications.
 */
public class ContactJob extends AbstractJob
{
    /**
     * Null until set. checkData rejects a job without a contact session.
     */
    private     ContactSession  contactSession;
    private long personId;
    private long clusterId;

    public ContactJob()
    {
        super(JobType.Contact);
    }
    
    
    //---------------------------------------------------- GETTERS

    
    public long getPersonId() { return personId; }
    
    /**
     * @param personId
     */
    public void setPersonId(long personId) { this.personId = personId; }

    
   /**
    * @return the contact session associated with this object or <code>null</code> if none is set
    */
    public ContactSession getContactSession() { return this.contactSession; }
    
    
    /**
     * @param contactSession
     */
    public void setContactSession(ContactSession contactSession) { this.contactSession = contactSession; }


    /**
     * This method returns the notification ID of the first notification associated with this job. Should be used only when
     * the job contains only one notification.
     * 
     * @return the notification ID or NULL if there are no notifications.
     */
    public Long getNotificationId() {
        // Ids come from a HashMap key set. With several notifications, "first" is not insertion
        // order. An empty job returns null.
        List<Long> ids = super.getNotificationIds();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * @param notificationID
     * @param transientContent
     */
    public void addNotification(long notificationID, Map<String, CommodityField> transientContent)
    {
        // Makes the protected add public. Adding an existing id replaces its transient content.
        super.addNotification(notificationID, transientContent);
    }

    
    /**
     * Checks that a contact session is set.
     */
    public void checkData() throws TelviRoInvalidDataException
    {
        // Only the contact session is checked. personId and clusterId stay 0 if never set.
        if (getContactSession() == null) {
            throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_CONTACT));
        }
    }
	
    /**
     * @return the clusterId
     */
    public long getClusterId()
    {
        return clusterId;
    }

    /**
     * @param clusterId the clusterId to set
     */
    public void setClusterId(long clusterId)
    {
        this.clusterId = clusterId;
    }

}
