/*
 * Abstract base for notification recipients: it keeps their naming fields, organization, category
 * and sync and audit values, and subclasses supply the real reachability test. Setting the target
 * or sub-target name also stores a lowercase copy. Before an object is saved, equality and hashing
 * use only the target, sub-target and device names. Reachability checks share a caller-owned map
 * keyed by organization, target and display name, so each recipient is tested once per map and
 * later lookups reuse the stored result. A deleted ID of -1 marks a live row, and many
 * type-specific accessors read and write the same deleted-ID, organization UUID and updated-by
 * UUID fields.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;
import com.quabelor.revisions.AuditServiceRevisionableChangeCaptureObject;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;

public abstract class RecipientImpl extends TelviRoModelObject implements Recipient, AuditableModelObject, SynchronizableModelObject, AuditServiceRevisionableChangeCaptureObject
{
    private static final long serialVersionUID = -7851033775284415034L;

    private String targetName;
    /**
     * Lowercase copy of targetName, refreshed by setTargetName; a null input leaves the previous
     * value in place.
     */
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
     * -1 marks a live recipient; any other value means deleted, and setIsDeleted(true) copies the
     * object's own ID here.
     */
    private Long deletedId = -1L;
    /**
     * Each new instance starts with a random UUID string; setUuid can replace it, and getUUID
     * parses it back.
     */
    private String uuid = UUID.randomUUID().toString();
    private UUID orgUuid;
    private UUID updatedByUuid;

    /**{@inheritDoc}*/
    public String getTargetName()
    {
        return targetName;
    }

    /**{@inheritDoc}*/
    public void setTargetName(String targetName)
    {
        checkLength("Target Name", targetName, null, 100);

        // A target name containing a pipe character is rejected before any field changes, so a
        // failed call leaves both targetName and lowerTargetName as they were.
        if (targetName.indexOf("|") != -1)
        {
            throw new TelviRoIncompleteInitializationException(logString(LogMessages.INVALID_TARGET_ID));
        }

        this.targetName = targetName;
        // The lowercase copy is refreshed on every successful set, e.g. "Pager1" stores "pager1".
        setLowerTargetName(targetName);
    }

    public String getLowerTargetName()
    {
        return lowerTargetName;
    }

    public void setLowerTargetName(String lowerTargetName)
    {
        // A null argument is ignored, leaving whatever lowercase value was stored before.
        if (lowerTargetName != null)
        {
            this.lowerTargetName = lowerTargetName.toLowerCase();
        }
    }

    /**{@inheritDoc}*/
    public RecipientCategory getCategory()
    {
        return category;
    }

    /**{@inheritDoc}*/
    public String getCategoryName()
    {
        // Needs a category to be set; with a null category this and the isTeam, isDevice,
        // isDynamicTeam, isGroup and isPerson checks throw NullPointerException.
        return getCategory().getFormattedName();
    }

    /**{@inheritDoc}*/
    public void setCategory(RecipientCategory category)
    {
        this.category = category;
    }

    /**{@inheritDoc}*/
    public boolean isTeam()
    {
        return getCategory().equals(RecipientCategory.TEAM);
    }

    /**{@inheritDoc}*/
    public boolean isDevice()
    {
        return getCategory().equals(RecipientCategory.DEVICE);
    }

    /**{@inheritDoc}*/
    public boolean isDynamicTeam()
    {
        return getCategory().equals(RecipientCategory.DYNAMIC_TEAM);
    }

    /**{@inheritDoc}*/
    public boolean isGroup()
    {
        return getCategory().equals(RecipientCategory.GROUP);
    }

    /**{@inheritDoc}*/
    public boolean isPerson()
    {
        return getCategory().equals(RecipientCategory.PERSON);
    }

    /**{@inheritDoc}*/
    public Organization getOrganization()
    {
        return organization;
    }

    /**{@inheritDoc}*/
    public void setOrganization(Organization org)
    {
        organization = org;
    }

    /**{@inheritDoc}*/
    public OrgDeviceName getDeviceName()
    {
        return deviceName;
    }

    /**{@inheritDoc}*/
    public void setDeviceName(OrgDeviceName deviceName)
    {
        this.deviceName = deviceName;
    }

    /**{@inheritDoc}*/
    public String getSubTargetName()
    {
        return subTargetName;
    }

    /**{@inheritDoc}*/
    public void setSubTargetName(String subTargetName)
    {
        this.subTargetName = subTargetName;
        setLowerSubTargetName(subTargetName);
    }

    /**{@inheritDoc}*/
    public String getExternalKey()
    {
        return externalKey;
    }

    /**{@inheritDoc}*/
    public void setExternalKey(String externalKey)
    {
        this.externalKey = externalKey;
    }

    /**{@inheritDoc}*/
    public boolean isExternallyOwned()
    {
        return externallyOwned;
    }

    /**{@inheritDoc}*/
    public void setExternallyOwned(boolean externallyOwned)
    {
        this.externallyOwned = externallyOwned;
    }

    /**{@inheritDoc}*/
    public String getUuid()
    {
        return uuid;
    }

    public UUID getUUID()
    {
        // Parses the stored string on each call; a string not in UUID form makes UUID.fromString
        // throw IllegalArgumentException.
        return getUuid() == null ? null : UUID.fromString(getUuid());
    }

    /**{@inheritDoc}*/
    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**{@inheritDoc}*/
    public UUID getOrgUuid()
    {
        return orgUuid;
    }

    /**{@inheritDoc}*/
    public void setOrgUuid(UUID orgUuid)
    {
        this.orgUuid = orgUuid;
    }

    /**{@inheritDoc}*/
    public UUID getUpdatedByUuid()
    {
        return updatedByUuid;
    }

    /**{@inheritDoc}*/
    public void setUpdatedByUuid(UUID updatedByUuid)
    {
        this.updatedByUuid = updatedByUuid;
    }

    /**{@inheritDoc}*/
    public Timestamp getLastSyncDate()
    {
        return lastSyncDate;
    }

    /**{@inheritDoc}*/
    public void setLastSyncDate(Timestamp lastSyncDate)
    {
        this.lastSyncDate = lastSyncDate;
    }

    /**{@inheritDoc}*/
    public boolean isNew()
    {
        // An ID of 0 is read as not yet saved.
        return getId() == 0L;
    }

    /**{@inheritDoc}*/
    protected Class<? extends TelviRoModelObject> getModelClass()
    {
        return RecipientImpl.class;
    }

    /**{@inheritDoc}*/
    protected boolean unsavedEquals(TelviRoModelObject that)
    {
        RecipientImpl other = (RecipientImpl) that;

        // Only the three name fields count here; organization, category and UUID play no part in
        // equality before save.
        return ObjectUtils.equals(targetName, other.targetName)
            && ObjectUtils.equals(subTargetName, other.subTargetName)
            && ObjectUtils.equals(deviceName, other.deviceName);
    }

    /**{@inheritDoc}*/
    protected int unsavedHashCode()
    {
        // Sums the hash codes of the same three fields that unsavedEquals compares, with null
        // counted as 0, so recipients equal before save get the same hash.
        int result = (targetName == null ? 0 : targetName.hashCode());
        result += (subTargetName == null ? 0 : subTargetName.hashCode());
        result += (deviceName == null ? 0 : deviceName.hashCode());
        return result;
    }

    /**{@inheritDoc}*/
    public String getNotificationTargetName()
    {
        return getTargetName();
    }

    /**{@inheritDoc}*/
    public String getDisplayName()
    {
        return getTargetName();
    }

    /**{@inheritDoc}*/
    public String getReplacementDisplayName()
    {
        return getDisplayName();
    }

    /**{@inheritDoc}*/
    public String getSearchableName()
    {
        return getTargetName();
    }

    /**{@inheritDoc}*/
    public int compareTo(Recipient o)
    {
        int retVal = 0;

        // A null argument throws NullPointerException with a logged message instead of returning
        // an order.
        if (o == null)
        {
            throw new NullPointerException(logString(LogMessages.INVALID_COMPARE));
        }


        // Orders by organization first, then target name; both must be non-null on this recipient,
        // or the call throws NullPointerException.
        retVal = getOrganization().compareTo(o.getOrganization());

        if (retVal == 0)
        {
            retVal = getTargetName().compareTo(o.getTargetName());

            if (retVal == 0)
            {
                // Device name and then sub-target name break ties, each compared only when both
                // sides have one, so a missing value on either side leaves the result at 0 for
                // that step.
                if (getDeviceName() != null && o.getDeviceName() != null)
                {
                    retVal = getDeviceName().compareTo(o.getDeviceName());
                }

                if (retVal == 0 && (getSubTargetName() != null && o.getSubTargetName() != null))
                {
                    retVal = getSubTargetName().compareTo(o.getSubTargetName());
                }
            }
        }

        return retVal;
    }

    /**{@inheritDoc}*/
    public Long getWebUpdated()
    {
        return webUpdated;
    }

    /**{@inheritDoc}*/
    public void setWebUpdated(Long webUpdated)
    {
        this.webUpdated = webUpdated;
    }

    /**{@inheritDoc}*/
    public boolean isNotificationReachable(StringBuffer reason, Map<String, Recipient> checkedRecipients)
    {
        // Looks up this recipient under its unique name in the caller's map; a hit means it was
        // already checked with this map.
        Recipient recipient = checkedRecipients.get(getUniqueName());

        boolean result;

        if (recipient == null)
        {
            // The real test is delegated to the subclass, its result is stored on this object, and
            // only then is this object put in the map, so later lookups read that stored result.
            result = doNotificationReachableCheck(reason, checkedRecipients);

            setLastCheckReachableResult(result);

            checkedRecipients.put(getUniqueName(), this);
        }
        else
        {
            // Reuses the earlier outcome without calling the subclass again, so nothing is added
            // to reason for a recipient already in the map.
            result = recipient.isLastCheckReachableResult();
        }

        return result;
    }

    /**
     * Same caching as the two-argument form, but the subclass check also receives checkTime; both
     * forms use the same map key and the same stored result, so an entry made by either form
     * answers the other.
     */
    public boolean isNotificationReachable(StringBuffer reason, Map<String, Recipient> checkedRecipients, Date checkTime)
    {
        Recipient recipient = checkedRecipients.get(getUniqueName());

        boolean result;

        if (recipient == null)
        {
            result = doNotificationReachableCheck(reason, checkedRecipients, checkTime);

            setLastCheckReachableResult(result);

            checkedRecipients.put(getUniqueName(), this);
        }
        else
        {
            result = recipient.isLastCheckReachableResult();
        }

        return result;
    }

    /**
     * Called when isNotificationReachable() is called on a recipient that has not been checked yet.
     * The checkedRecipients map caches the results so each recipient is only checked once.
     *
     * @param checkedRecipients map keyed on each recipient's unique name that contains already checked recipients
     * @return if the recipient can be notified or not
     */
    protected abstract boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients);
    /**
     * Time-aware form of the check above, called by the three-argument isNotificationReachable.
     */
    protected abstract boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients, Date checkTime);

    /**
     * Called by isNotificationReachable() to get a unique name for the Recipient.
     *
     * @return organizationName - targetName:displayName
     */
    private String getUniqueName()
    {
        // For organization "Ops", target "pager1" and the display name that getDisplayName gives
        // in this class (the target name), the key is "Ops - pager1:pager1"; organization must be
        // set or this throws NullPointerException.
        return getOrganization().getName() + " - " + getTargetName() + ":" + getDisplayName();
    }

    public boolean isLastCheckReachableResult()
    {
        return lastCheckReachableResult;
    }

    private void setLastCheckReachableResult(boolean lastCheckReachableResult)
    {
        this.lastCheckReachableResult = lastCheckReachableResult;
    }

    /**{@inheritDoc}*/
    public boolean getIsDeleted()
    {
        // Any deleted ID other than -1 counts as deleted, e.g. 42 reads as deleted and -1 as live.
        return getDeletedId() != -1L;
    }

    /**{@inheritDoc}*/
    public void setIsDeleted(boolean isDeleted)
    {
        if (isDeleted)
        {
            // Deletion is marked by storing the object's own ID; an unsaved object with ID 0 gets
            // 0, which still reads as deleted.
            setDeletedId(getId());
        }
        else
        {
            setDeletedId(-1L);
        }
    }

    public Long getDeletedId()
    {
        return deletedId;
    }

    public void setDeletedId(Long deletedId)
    {
        this.deletedId = deletedId;
    }

    /**
     * The person, team, group, dynamic team, web service user and service deleted-ID accessors
     * below all read and write the single deletedId field.
     */
    public Long getPersonDeletedId()
    {
        return getDeletedId();
    }

    public void setPersonDeletedId(Long personDeletedId)
    {
        setDeletedId(personDeletedId);
    }

    public Long getTeamDeletedId()
    {
        return getDeletedId();
    }

    public void setTeamDeletedId(Long teamDeletedId)
    {
        setDeletedId(teamDeletedId);
    }

    public Long getGroupDeletedId()
    {
        return getDeletedId();
    }

    public void setGroupDeletedId(Long groupDeletedId)
    {
        setDeletedId(groupDeletedId);
    }

    public Long getDynamicTeamDeletedId()
    {
        return getDeletedId();
    }

    public void setDynamicTeamDeletedId(Long dynamicTeamDeletedId)
    {
        setDeletedId(dynamicTeamDeletedId);
    }

    public Long getWebServiceUserDeletedId()
    {
        return getDeletedId();
    }

    public void setWebServiceUserDeletedId(Long webServiceUserDeletedId)
    {
        setDeletedId(webServiceUserDeletedId);
    }

    public Long getServiceDeletedId()
    {
        return getDeletedId();
    }

    public void setServiceDeletedId(Long serviceDeletedId)
    {
        setDeletedId(serviceDeletedId);
    }

    /**
     * The per-type organization UUID accessors share orgUuid, and the per-type updated-by
     * accessors further down share updatedByUuid.
     */
    public UUID getPersonOrgUuid()
    {
        return getOrgUuid();
    }

    public void setPersonOrgUuid(UUID personOrgUuid)
    {
        setOrgUuid(personOrgUuid);
    }

    public UUID getTeamOrgUuid()
    {
        return getOrgUuid();
    }

    public void setTeamOrgUuid(UUID teamOrgUuid)
    {
        setOrgUuid(teamOrgUuid);
    }

    public UUID getGroupOrgUuid()
    {
        return getOrgUuid();
    }

    public void setGroupOrgUuid(UUID groupOrgUuid)
    {
        setOrgUuid(groupOrgUuid);
    }

    public UUID getPersonUpdatedByUuid()
    {
        return getUpdatedByUuid();
    }

    public void setPersonUpdatedByUuid(UUID personUpdatedByUuid)
    {
        setUpdatedByUuid(personUpdatedByUuid);
    }

    public UUID getTeamUpdatedByUuid()
    {
        return getUpdatedByUuid();
    }

    public void setTeamUpdatedByUuid(UUID teamUpdatedByUuid)
    {
        setUpdatedByUuid(teamUpdatedByUuid);
    }

    public UUID getGroupUpdatedByUuid()
    {
        return getUpdatedByUuid();
    }

    public void setGroupUpdatedByUuid(UUID groupUpdatedByUuid)
    {
        setUpdatedByUuid(groupUpdatedByUuid);
    }

    public static Comparator<Recipient> getDefaultRecipientComparator()
    {
        return new DefaultRecipientComparator();
    }

    public static class DefaultRecipientComparator implements Comparator<Recipient>
    {
        public int compare(Recipient recipient1, Recipient recipient2)
        {
            // Null on either side throws ClassCastException rather than being ordered.
            if (recipient1 == null || recipient2 == null)
            {
                throw new ClassCastException(new LogProxy(PersonImpl.DefaultPersonComparator.class).format(LogMessages.INVALID_PER_NULL_COMPARE));
            }

            // Orders by display name ignoring case, so "alpha" sorts before "Beta".
            return recipient1.getDisplayName().compareToIgnoreCase(recipient2.getDisplayName());
        }
    }

    public static Comparator<Recipient> getNullableRecipientComparator()
    {
        return new NullableRecipientComparator();
    }

    public static class NullableRecipientComparator implements Comparator<Recipient>
    {
        public int compare(Recipient recipient1, Recipient recipient2)
        {
            // Nulls sort after every recipient: (null, r) gives 1, (r, null) gives -1, and two
            // nulls compare equal.
            if (recipient1 == null && recipient2 == null)
            {
                return 0;
            }
            else if (recipient1 == null)
            {
                return 1;
            }
            else if (recipient2 == null)
            {
                return -1;
            }

            // With both present, the same case-insensitive display name order as the default
            // comparator applies.
            return recipient1.getDisplayName().compareToIgnoreCase(recipient2.getDisplayName());
        }
    }

    public boolean isAllowedDuplicates()
    {
        // Fixed at false in this class.
        return false;
    }

    public String getLowerSubTargetName()
    {
        return lowerSubTargetName;
    }

    public void setLowerSubTargetName(String lowerSubTargetName)
    {
        // As with the target name, a null sub-target name leaves the earlier lowercase copy in
        // place.
        if (lowerSubTargetName != null)
        {
            this.lowerSubTargetName = lowerSubTargetName.toLowerCase();
        }
    }

    public String getTypeAheadDisplayName()
    {
        return getDisplayName();
    }
}
