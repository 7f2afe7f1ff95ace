/*
 * Carries one contact session as a Contact-type job, together with a single optional notification
 * id and a cluster id; checkData rejects the job when no session is set, and the single id is also
 * offered as a one-element list for callers that work with lists of ids.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.ContactSession;

import java.util.ArrayList;
import java.util.List;

public class ContactJob extends TelviRoObject implements Job
{
    private ContactSession contactSession;
    private Long notificationId;
	private long clusterId ;
    

    public ContactJob()
    {
        super();
    }

    public ContactSession getContactSession()
    {
        return contactSession;
    }

    public void setContactSession(ContactSession contactSession)
    {
        this.contactSession = contactSession;
    }

    public Long getNotificationId() 
    {
        return notificationId;
    }

    public void setNotificationId(Long notificationId) 
    {
        this.notificationId = notificationId;
    }

    public JobType getType()
    {
        return JobType.Contact;
    }

    /**
     * Only the session is required; a null notification id or a zero cluster id still passes.
     */
    public void checkData() throws TelviRoInvalidDataException
    {
        if (getContactSession() == null)
        {
            throw new TelviRoInvalidDataException(
                    logString(LogMessages.INVALID_CONTACT));
        }
    }


	public long getClusterId() 
	{
			return clusterId;
	}


	public void setClusterId(long clusterId) 
	{
			this.clusterId = clusterId;
	}


	/**
	 * Builds a fresh list on each call, so when the id is unset the list holds one null.
	 */
	public List<Long> getNotificationIds() 
	{
			List<Long> notificationIDs = new ArrayList<Long>();
			notificationIDs.add(getNotificationId());
			return notificationIDs;
	}

	


}
