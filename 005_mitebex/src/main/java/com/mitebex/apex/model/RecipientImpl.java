package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.RecipientNotNotifiableResponseType;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implementation for data definition of communication recipient values model representation supported by the Apex
 * Alarm Point API.
 *
 */
public abstract class RecipientImpl extends TelviRoModelObject implements Recipient, AuditableModelObject,
		SynchronizableModelObject {

    public static class DefaultRecipientComparator implements Comparator<Recipient>{
        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Recipient o1, Recipient o2) {
            // Compares display names ignoring case; a null argument throws ClassCastException.
            if ( o1 ==null || o2 == null )
                throw new ClassCastException(new LogProxy(PersonImpl.DefaultPersonComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
            return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
        }        
    }
    
    /**
     * Null entries sort after all others, and two nulls compare as equal.
     */
    public static class NullableRecipientComparator implements Comparator<Recipient>{
        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Recipient o1, Recipient o2) {
            if (o1 ==null && o2 == null) {
                return 0;
            }
            
            if (o1 == null) {
                return 1;
            }
            
            if (o2 == null){
                return -1;
            }
            
            return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
        }        
    }

    // -1 when not deleted, otherwise the id of the deleted recipient
    private Long deletedId = -1l;

	private long id;
	private String targetName;
	private String lowerTargetName;
	private OrgDeviceName deviceName;
	private String subTargetName;
	private String lowerSubTargetName;
	private Organization organization;
	private RecipientCategory category;
	private String externalKey;
    private boolean externallyOwned;
	private Timestamp lastSyncDate;
	private Long webUpdated;
	private boolean lastCheckReachableResult;
	
	/**
	 * Constructor.
	 */
	public RecipientImpl() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getId()
	 */
	public long getId() {
		return this.id;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#setId(long)
	 */
	public void setId(long id) {
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getTargetName()
	 */
	public String getTargetName() {
		return this.targetName;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#setTargetName(java.lang.String)
	 */
	public void setTargetName(String targetName) {
		checkLength("Target Name", targetName, null, 100);
		// checkLength runs first, then any "|" in the name is rejected with
		// TelviRoIncompleteInitializationException before the field changes.
		if (targetName.indexOf("|") != -1) {
			throw new TelviRoIncompleteInitializationException(
					logString(LogMessages.INVALID_TARGET_ID));
		}
		this.targetName = targetName;
		// Keeps lowerTargetName in step with targetName. toLowerCase() with no argument uses the
		// default locale.
		this.setLowerTargetName(targetName);
	}
	
	public String getLowerTargetName() {
		return lowerTargetName;
	}

	public void setLowerTargetName(String lowerTargetName) {
	    this.lowerTargetName = lowerTargetName.toLowerCase();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getCategory()
	 */
	public RecipientCategory getCategory() {
		return this.category;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getCategoryName()
	 */
	public String getCategoryName() {
		// This method and the category checks below require a category to be set; otherwise they
		// throw NullPointerException.
		return getCategory().getFormattedName();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#setCategory(com.mitebex.apex.model.RecipientCategory)
	 */
	public void setCategory(RecipientCategory category) {
		this.category = category;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#isTeam()
	 */
	public boolean isTeam() {
		return getCategory().equals(RecipientCategory.TEAM);
	}

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#isDevice()
     */
    public boolean isDevice() {
        return getCategory().equals(RecipientCategory.DEVICE);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#isDynamicTeam()
     */
    public boolean isDynamicTeam() {
    	return getCategory().equals(RecipientCategory.DYNAMIC_TEAM);
    }

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#isGroup()
	 */
	public boolean isGroup() {
		return getCategory().equals(RecipientCategory.GROUP);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#isPerson()
	 */
	public boolean isPerson() {
		return getCategory().equals(RecipientCategory.PERSON);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getOrganization()
	 */
	public Organization getOrganization() {
		return this.organization;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#setOrganization(com.mitebex.apex.model.location.Organization)
	 */
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getDeviceName()
	 */
	public OrgDeviceName getDeviceName() {
		return deviceName;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#setDeviceName(com.mitebex.apex.model.devices.OrgDeviceName)
	 */
	public void setDeviceName(OrgDeviceName deviceName) {
		this.deviceName = deviceName;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getSubTargetName()
	 */
	public String getSubTargetName() {
		return this.subTargetName;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#setSubTargetName(java.lang.String)
	 */
	public void setSubTargetName(String subTargetName) {
		this.subTargetName = subTargetName;
		this.setLowerSubTargetName(subTargetName);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#getExternalKey()
	 */
	public String getExternalKey() {
		return externalKey;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#setExternalKey(java.lang.String)
	 */
	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#isExternallyOwned()
	 */
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#setExternallyOwned(boolean)
	 */
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#getLastSyncDate()
	 */
	public Timestamp getLastSyncDate() {
		return lastSyncDate;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#setLastSyncDate(java.sql.Timestamp)
	 */
	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#isNew()
	 */
	public boolean isNew() {
		// An id of 0 marks a recipient that has no database identity yet.
		if (this.getId() == 0) {
			return true;
		}

		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.AuditableStaticModelObject#registerMyEquates()
	 */
	public List<Object> registerMyEquates() {
		// Equates on organization name, target name and category. Without an organization only the
		// last two are added, so the list has two entries instead of three.
		List<Object> myEquates = new ArrayList<Object>();
		if (getOrganization() != null) {
			myEquates.add(getOrganization().getName());
		}
		myEquates.add(getTargetName());
		myEquates.add(getCategory());
		return myEquates;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getNotificationTargetName()
	 */
	public String getNotificationTargetName() {
		return getTargetName();
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getDisplayName()
	 */
	public String getDisplayName() {
		return getTargetName();
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Recipient o) {
		if (o == null) {
			throw new ClassCastException(
					logString(LogMessages.INVALID_COMPARE));
		}

		// Orders by organization, then target name (case-sensitive), then device name, then sub
		// target name. Device and sub target names are compared only when both sides are non-null,
		// so a null on either side counts as equal at that level. Casting to RecipientImpl throws
		// ClassCastException for other Recipient types.
		int retVal = getOrganization().compareTo(((RecipientImpl) o).getOrganization());
		if (retVal == 0) {
			retVal = getTargetName().compareTo(((RecipientImpl) o).getTargetName());
			if (retVal == 0) {
				if (getDeviceName() != null && ((RecipientImpl) o).getDeviceName() != null) {
					retVal = getDeviceName().compareTo(((RecipientImpl) o).getDeviceName());
				}
				if (retVal == 0) {
					if (getSubTargetName() != null && ((RecipientImpl) o).getSubTargetName() != null) {
						retVal = getSubTargetName().compareTo(((RecipientImpl) o).getSubTargetName());
					}
				}
			}
		}

		return retVal;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#isNotifiable()
	 */
	public boolean isNotifiable() {
		// By default a recipient is always notifiable and its failure reason is UNKOWN_ERROR.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#getNotificationFailedReason()
	 */
	public RecipientNotNotifiableResponseType getNotificationFailedReason() {
		return RecipientNotNotifiableResponseType.UNKOWN_ERROR;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.AuditableModelObject#getWebUpdated()
	 */
	public Long getWebUpdated() {
		return this.webUpdated;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.AuditableModelObject#setWebUpdated(java.lang.Long)
	 */
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#isNotificationReachable(java.lang.StringBuffer, java.util.Map)
	 */
	public boolean isNotificationReachable(StringBuffer reason, Map<String, Recipient> checkedRecipients) {
        boolean result = false;
        
        // Results are cached per unique name within one checkedRecipients map. The first recipient
        // checked under a name is stored, and later calls reuse its stored result without adding
        // anything to reason. The result is recorded before the put so the stored recipient
        // already carries it.
        Recipient recipient = checkedRecipients.get(getUniqueName());
        if (recipient == null) {
            result = doNotificationReachableCheck(reason, checkedRecipients);
            setLastCheckReachableResult(result);
            
            // add this recipient to the map
            checkedRecipients.put(getUniqueName(), this);
        }
        else {
            result = recipient.isLastCheckReachableResult();
        }
        
        return result;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#isNotificationReachable(java.lang.StringBuffer, java.util.Map, java.util.Date)
	 */
	public boolean isNotificationReachable(StringBuffer reason, Map<String, Recipient> checkedRecipients, Date notificationStartTime) {
	    boolean result = false;
	    
	    // The cache key ignores notificationStartTime, so a result found for one start time is
	    // reused for any other start time checked with the same map.
	    Recipient recipient = checkedRecipients.get(getUniqueName());
	    if (recipient == null) {
	        result = doNotificationReachableCheck(reason, checkedRecipients, notificationStartTime);
	        setLastCheckReachableResult(result);
	        
	        // add this recipient to the map
	        checkedRecipients.put(getUniqueName(), this);
	    }
	    else {
	        result = recipient.isLastCheckReachableResult();
	    }
	    
	    return result;
	}

	/**
	 * 
	 * @param reason buffer that contains any reason the recipient can't be reached.
	 * @param checkedRecipients recipients that were already checked.
	 * @return true if the recipient is reachable
	 */
	abstract protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients);

	/**
     * 
     * @param reason buffer that contains any reason the recipient can't be reached.
     * @param checkedRecipients recipients that were already checked.
     * @param notificationStartTime start time of the notification being checked
     * @return true if the recipient is reachable
     */
    abstract protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients, Date notificationStartTime);
	
	/**
	 * Example: organization "Ops", target and display name "oncall" give "Ops - oncall:oncall". A
	 * null organization name appears as "null", but a null organization throws
	 * NullPointerException.
	 */
	private String getUniqueName() {
	    // key under which this recipient is stored in the map of checked recipients
		return new StringBuilder(String.valueOf(getOrganization().getName())).append(" - ").append(getTargetName()).append(":").append(getDisplayName()).toString();
	}
	
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#isLastCheckReachableResult()
     */
	public boolean isLastCheckReachableResult() {
        return lastCheckReachableResult;
    }

    /**
     * Stores the result of the last reachability check.  This is intended to be set only within the implementation.
     * @param lastCheckReachableResult
     */
    private void setLastCheckReachableResult(boolean lastCheckReachableResult) {
        this.lastCheckReachableResult = lastCheckReachableResult;
    }

	public boolean getIsDeleted() {
    		// A recipient counts as deleted whenever deletedId differs from -1; the Long is
    		// unboxed and compared by value.
    		if (getDeletedId() != (-1))
    			return true;
    		else
    			return false;
	}

	public void setIsDeleted(boolean isDeleted) {
    	// Marking deleted stores the current id as deletedId. On a new recipient that id is 0,
    	// which still reads as deleted.
    	if (isDeleted == true)
	    	this.setDeletedId(id);
    	else
    		setDeletedId(-1l);
	}

	public Long getDeletedId() {
		return deletedId;
	}

	public void setDeletedId(Long deletedId) {
		this.deletedId = deletedId;
	}

    /**
     * Both factories return a new comparator instance on each call.
     */
    public static Comparator<Recipient> getDefaultRecipientComparator() {
        return new DefaultRecipientComparator();
    }
    public static Comparator<Recipient> getNullableRecipientComparator() {
        return new NullableRecipientComparator();
    }

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Recipient#isAllowedDuplicates()
	 */
	@Override
	public boolean isAllowedDuplicates() {
		// By default two recipients may not share a target name and sub target name.
		return false;
	}

    @Override
    public String getLowerSubTargetName() {
        return lowerSubTargetName;
    }

    @Override
    public void setLowerSubTargetName(String lowerSubTargetName) {
        // A null argument clears the lower-case value.
        this.lowerSubTargetName = lowerSubTargetName == null ? null : lowerSubTargetName.toLowerCase();
    }
}
