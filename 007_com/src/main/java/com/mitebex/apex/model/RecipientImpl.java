/*
 * Base for notification recipients told apart by a category field: person, team, dynamic team,
 * group or device. It carries names, organization, sync data and soft-delete state. The target and
 * sub-target setters each keep a lower-case copy of the name in step. Ordering comes from
 * compareTo (organization, then names) and from two nested comparators on display name. Subclasses
 * answer reachability through doNotificationReachableCheck. isNotificationReachable wraps that
 * check with a caller-supplied map, which caches each recipient's last result under a key built
 * from organization name, target name and display name.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.RecipientNotNotifiableResponseType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.mitebex.foundation.log.LogProxy;

public abstract class RecipientImpl extends TelviRoModelObject implements Recipient,
        AuditableModelObject, SynchronizableModelObject {
    private long id;
    private String targetName;
    /**
     * setTargetName keeps this in step with targetName; if it is set directly it can drift from
     * the target name.
     */
    private String lowerTargetName;
    private OrgDeviceName deviceName;
    /**
     * Maintained by setSubTargetName; null when the sub-target name is null.
     */
    private String lowerSubTargetName;
    private String subTargetName;
    private Organization organization;
    private RecipientCategory category;
    private Timestamp lastSyncDate;
    private String externalKey;
    private boolean externallyOwned;
    private Long webUpdated;
    /**
     * Outcome of the last doNotificationReachableCheck run through isNotificationReachable. It is
     * read back from cached map entries.
     */
    private boolean lastCheckReachableResult;

    /**
     * -1 means not deleted. Any other value, including 0, makes getIsDeleted return true.
     */
    private Long deletedId = -1L; // Defaults to not deleted
    // Every new instance starts with its own random UUID string; setUuid replaces it.
    private String uuid = UUID.randomUUID().toString();

    /**
     * Built once at class load. Entry 0 is the field label handed to checkLength, and entry 1 is
     * joined into getUniqueName between organization name and target name.
     */
    private static final String[] STRINGS = {decode(""), decode("")};

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks picked by its position modulo 5, so a
        // seven-character input uses the masks for positions 0 to 4 and then those for 0 and 1
        // again. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 26; break;
                case 1: mask = 30; break;
                case 2: mask = 96; break;
                case 3: mask = 120; break;
                default: mask = 68; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#getId()
     */
    @Override
    public long getId() {
        return id;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#setId(long)
     */
    @Override
    public void setId(final long id) {
        this.id = id;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#getTargetName()
     */
    public String getTargetName() {
        return targetName;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#setTargetName(java.lang.String)
     */
    public void setTargetName(final String targetName) {
        // The length is checked against a limit of 100 before anything is assigned.
        checkLength(STRINGS[0], targetName, null, 100);
        if (targetName.indexOf("") != -1) {
            throw new TelviRoIncompleteInitializationException(
                    logString(LogMessages.INVALID_TARGET_ID));
        }
        this.targetName = targetName;
        // The lower-case copy is refreshed right away, so lookups on lowerTargetName match the new
        // name.
        setLowerTargetName(targetName);
    }

    public String getLowerTargetName() {
        return lowerTargetName;
    }
    
    public void setLowerTargetName(String targetName) {
        // Lower-cases with the default locale; a null name throws NullPointerException.
        lowerTargetName = targetName.toLowerCase();
    }

    public RecipientCategory getCategory() {
        return category;
    }

    public String getCategoryName() {
        // Needs a category. The is... category checks below also throw NullPointerException when
        // none is set.
        return getCategory().getFormattedName();
    }

    public void setCategory(RecipientCategory category) {
        this.category = category;
    }

    public boolean isTeam() {
        return getCategory().equals(RecipientCategory.TEAM);
    }
   
    public boolean isDevice() {
        return getCategory().equals(RecipientCategory.DEVICE);
    }
    
    public boolean isDynamicTeam() {
        return getCategory().equals(RecipientCategory.DYNAMIC_TEAM);
    }

    public boolean isGroup() {
        return getCategory().equals(RecipientCategory.GROUP);
    }

    public boolean isPerson() {
        return getCategory().equals(RecipientCategory.PERSON);
    }
   
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#getDeviceName()
     */
    @Override
    public OrgDeviceName getDeviceName() {
    	return deviceName;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#setDeviceName(com.mitebex.apex.model.devices.OrgDeviceName)
     */
    @Override
    public void setDeviceName(OrgDeviceName deviceName) {
    	this.deviceName = deviceName;
    }

    
    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#getSubTargetName()
     */
    @Override
    public String getSubTargetName() {
        return subTargetName;
    }

    @Override
    public void setSubTargetName(String subTargetName) {
        this.subTargetName = subTargetName;
        this.setLowerSubTargetName(subTargetName);
    }
    
    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#getExternalKey()
     */
    @Override
    public String getExternalKey() {
        return externalKey;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#setExternalKey(java.lang.String)
     */
    @Override
    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#isExternallyOwned()
     */
    @Override
    public boolean isExternallyOwned() {
        return externallyOwned;
    }

    @Override
    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#getLastSyncDate()
     */
    @Override
    public Timestamp getLastSyncDate() {
        return lastSyncDate;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#setLastSyncDate(java.sql.Timestamp)
     */
    @Override
    public void setLastSyncDate(Timestamp lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#isNew()
     */
    @Override
    public boolean isNew() {
        // An id of 0, the field's default until setId is called, counts as new. Any other id,
        // negative ones included, does not.
        if (getId() == 0L) {
            return true;
        }
        
        return false;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.TelviRoModelObject#registerMyEquates()
     */
    @Override
    public List<Object> registerMyEquates() {
        // The organization name is added only when an organization is set, so the list holds two
        // or three entries: the optional organization name, then target name, then category.
        List<Object> orderedEquatableObjectList = new ArrayList<Object>();
        if (getOrganization() != null) orderedEquatableObjectList.add(getOrganization().getName());
        orderedEquatableObjectList.add(getTargetName());
        orderedEquatableObjectList.add(getCategory());
        
        return orderedEquatableObjectList;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#getNotificationTargetName()
     */
    @Override
    public String getNotificationTargetName() {
        return getTargetName();
    }

    public String getUuid() {
        return uuid;
    }

    public UUID getUUID() {
        // Parsed on every call; a value set through setUuid that is no UUID text throws here.
        return getUuid() == null ? null : UUID.fromString(getUuid());
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return getTargetName();
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#compareTo(com.mitebex.apex.model.Recipient)
     */
    @Override
    public int compareTo(Recipient ro) {
        // Rejects null with ClassCastException. The argument is then cast to RecipientImpl, so any
        // other Recipient implementation also throws ClassCastException, and both organizations
        // must be non-null.
        if (ro == null) {
            throw new ClassCastException(logString(LogMessages.INVALID_COMPARE));
        }
        
        // Organization decides first and target name breaks ties. Example: same organization and
        // target, with a device name missing on one side: the device step is skipped and
        // sub-target names decide, or the result is 0 if either sub-target name is null.
        int returnint = getOrganization().compareTo(((RecipientImpl)ro).getOrganization());
        if (returnint == 0) {
            returnint = getTargetName().compareTo(((RecipientImpl)ro).getTargetName()); 
            if (returnint == 0) {
            	if ((getDeviceName() != null) && (((RecipientImpl)ro).getDeviceName() != null)) {
            		returnint = getDeviceName().compareTo(((RecipientImpl)ro).getDeviceName()); 
            	}
                // Runs only while still tied, so a difference in device name is never overridden
                // by the sub-target name.
                if ((returnint == 0) && (getSubTargetName() != null) && (((RecipientImpl)ro).getSubTargetName() != null)) {
                    returnint = getSubTargetName().compareTo(((RecipientImpl)ro).getSubTargetName()); 
                }
            }
        }

        return returnint;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#isNotifiable()
     */
    @Override
    public boolean isNotifiable() {
        // Every recipient counts as notifiable here unless a subclass overrides this.
        return true;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#getNotificationFailedReason()
     */
    @Override
    public RecipientNotNotifiableResponseType getNotificationFailedReason() {
        return RecipientNotNotifiableResponseType.UNKOWN_ERROR;
    }
    
    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    @Override
    public void setWebUpdated(Long webUpdated) {
        this.webUpdated = webUpdated;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#isNotificationReachable(java.lang.StringBuffer, java.util.Map)
     */
    @Override
    public boolean isNotificationReachable(StringBuffer explanation, Map<String, Recipient> recipients) {
        // Looks up the caller's map by getUniqueName. On a miss, the subclass check runs, its
        // result is stored on this object, and this object is put in the map. On a hit, the stored
        // recipient's last result is returned and explanation is not passed anywhere.
        boolean result = false;
        
        // First check to see if there is a last check reachability cache
        Recipient recipientCheck = recipients.get(getUniqueName());
        if (recipientCheck == null) {
            // The map entry is added only after the check returns, so a nested lookup of this
            // recipient during its own check still misses.
            result = doNotificationReachableCheck(explanation, recipients);
            setLastCheckReachableResult(result);
            
            // Add the recipient to the recipients list (and cache results)
            recipients.put(getUniqueName(), this);
            return result;
        }
        
        // The answer comes from the recipient already in the map, which may be a different
        // instance that has the same unique name.
        result = recipientCheck.isLastCheckReachableResult();
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#isNotificationReachable(java.lang.StringBuffer, java.util.Map, java.util.Date)
     */
    @Override
    public boolean isNotificationReachable(StringBuffer explanation, Map<String, Recipient> recipients, Date date) {
        // Caches the same way as the two-argument form. The date is not part of the key, so an
        // entry cached for one date, or by the dateless form, answers later calls on the same map
        // for any date.
        boolean result = false;
        
        // First check to see if there is a last check reachability cache
        Recipient recipientCheck = recipients.get(getUniqueName());
        if (recipientCheck == null) {
            result = doNotificationReachableCheck(explanation, recipients, date);
            setLastCheckReachableResult(result);
            
            // Add the recipient to the recipients list (and cache results)
            recipients.put(getUniqueName(), this);
            return result;
        }
        
        result = recipientCheck.isLastCheckReachableResult();
        
        return result;
    }
    
    /**
     * Subclasses supply the actual reachability test. They receive the same map, so any lookups
     * they make through it share the cache.
     */
    protected abstract boolean doNotificationReachableCheck(StringBuffer explanation, Map<String, Recipient> recipients);

    protected abstract boolean doNotificationReachableCheck(StringBuffer explanation, Map<String, Recipient> recipients, Date date);
    
    private String getUniqueName() {
        // Needs an organization. getDisplayName returns the target name here, so the key repeats
        // that name unless a subclass overrides getDisplayName.
        return getOrganization().getName() + STRINGS[1] + getTargetName() + "" + getDisplayName();
    }

    @Override
    public boolean isLastCheckReachableResult() {
        return lastCheckReachableResult;
    }

    private void setLastCheckReachableResult(boolean lastCheckReachableResult) {
        this.lastCheckReachableResult = lastCheckReachableResult;
    }

    @Override
    public boolean getIsDeleted() {
        if (getDeletedId() != -1L) return true;
        else return false;
    }

    @Override
    public void setIsDeleted(boolean isDeleted) {
        // Marks deletion by storing the recipient's own id, e.g. id 42 gives deletedId 42. A new
        // recipient with id 0 still reads as deleted, since 0 differs from -1.
        if (isDeleted) {
            setDeletedId(id);
        } else {
            setDeletedId(-1L);
        }
    }

    public Long getDeletedId() {
        return deletedId;
    }

    public void setDeletedId(Long deletedId) {
        this.deletedId = deletedId;
    }
    
    public static Comparator<Recipient> getDefaultRecipientComparator() {
        return new DefaultRecipientComparator();
    }

    public static Comparator<Recipient> getNullableRecipientComparator() {
        return new NullableRecipientComparator();
    }
    
    @Override
    public boolean isAllowedDuplicates() {
        return false;
    }

    @Override
    public String getLowerSubTargetName() {
        return this.lowerSubTargetName;
    }
    
    @Override
    public void setLowerSubTargetName(String subTargetName) {
        // Null-safe, unlike setLowerTargetName, so a sub-target name can be cleared.
        this.lowerSubTargetName = subTargetName == null ? null : subTargetName.toLowerCase();
    }
   

/**
 * Default Comparator for sorting.
 *
 */
public static class DefaultRecipientComparator implements Comparator<Recipient> {
    /**
     * Orders by display name ignoring case. Either argument being null raises ClassCastException
     * instead of being sorted.
     */
    public int compare(Recipient r1, Recipient r2) {
        if (r1 == null || r2 == null) {
            throw new ClassCastException(new LogProxy(PersonImpl.DefaultPersonComparator.class).logString(
                    LogMessages.INVALID_PER_NULL_COMPARE));
        }

        return r1.getDisplayName().compareToIgnoreCase(r2.getDisplayName());
    }
}

/**
 * This Comparator will allow null objects - null objects, however, will be sorted at the
 * end of a sorted list.
 *
 */
public static class NullableRecipientComparator implements Comparator<Recipient> {
    /**
     * Uses the same case-insensitive display-name order; e.g. sorting [null, "b", "A"] gives ["A",
     * "b", null].
     */
    public int compare(Recipient r1, Recipient r2) {
        if (r1 == null && r2 == null) {
            return 0;
        }

        if (r1 == null) {
            return 1;
        }

        if (r2 == null) {
            return -1;
        }

        return r1.getDisplayName().compareToIgnoreCase(r2.getDisplayName());
    }
}
}
