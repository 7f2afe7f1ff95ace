package com.mitebex.apex.model;

import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.RecipientNotNotifiableResponseType;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * Definition for communication recipient values model representation supported by the Apex Alarm Point API.
 *
 */
public interface Recipient extends Comparable<Recipient>, DurableModelObject {

	/**
	 * @return unique database identity
	 */
	public long getId();

	/**
	 * @param id
	 *            unique database identity
	 */
	public void setId(long id);

	/**
	 * @return the target name property
	 */
	public String getTargetName();

	/**
	 * @param targetName
	 *            - name of target person/group/team/device
	 */
	public void setTargetName(String targetName);

	/**
	 * @return the category property
	 */
	public RecipientCategory getCategory();

	/**
	 * @return the formatted recipient category String
	 */
	public String getCategoryName();

	/**
	 * @param category
	 *            - category the recipient belongs to
	 */
	public void setCategory(RecipientCategory category);

	/**
	 * @return true if the recipient is a team
	 */
	public boolean isTeam();

	/**
	 * @return true if the recipient is a device
	 */
	public boolean isDevice();

	/**
	 * @return true if the recipient is a dynamic team
	 */
	public boolean isDynamicTeam();

	/**
	 * @return true if the recipient is a group
	 */
	public boolean isGroup();

	/**
	 * @return true if the recipient is a person
	 */
	public boolean isPerson();

	/**
	 * @return the organization property
	 */
	public Organization getOrganization();

	/**
	 * @param organization
	 *            - organization the recipient belongs to
	 */
	public void setOrganization(Organization organization);

	/**
	 * @return the deviceName property
	 */
	public OrgDeviceName getDeviceName();

	/**
	 * @param deviceName
	 *            - device name for the recipient
	 */
	public void setDeviceName(OrgDeviceName deviceName);

	/**
	 * @return the external key representing the instance of the object in an external source.
	 */
	public String getExternalKey();

	/**
	 * @param externalKey
	 *            - the external key representing the instance of the object in an external source.
	 */
	public void setExternalKey(String externalKey);

	/**
	 * 
	 * @return true if the recipient object is owned by an external source
	 */
	public boolean isExternallyOwned();

	/**
	 * 
	 * @param externallyOwned
	 *            indicates if the recipient object is owned by an external source
	 */
	public void setExternallyOwned(boolean externallyOwned);

	/**
	 * @return timestamp representing the date of the last synchronization.
	 */
	public Timestamp getLastSyncDate();

	/**
	 * 
	 * @param lastSyncDate
	 *            - timestamp representing the date of the last synchronization.
	 */
	public void setLastSyncDate(Timestamp lastSyncDate);

	/**
	 * @return the subTargetName property
	 */
	public String getSubTargetName();

	/**
	 * @param subTargetName
	 *            - sub target name of the recipient
	 */
	public void setSubTargetName(String subTargetName);

	/**
	 * @return if this recipient is new
	 */
	public boolean isNew();

	/**
	 * @return user friendly display name of the recipient
	 */
	public String getDisplayName();

	/**
	 * @return the globally unique id of the recipient
	 */
	public java.util.UUID getUUID();

	/**
	 * The name shown in type-ahead lists; the display name.
	 */
	public default String getTypeAheadDisplayName() {
		return getDisplayName();
	}

	/**
	 * @return the target name of the recipient used for notification
	 */
	public String getNotificationTargetName();

	/**
	 * @param recipientVisitor
	 *            the visitor to accept
	 */
	public void accept(RecipientVisitor recipientVisitor);

	/**
	 * 
	 * @return boolean returns true if the recipient can be notified as is.
	 */
	public boolean isNotifiable();

	/**
	 * 
	 * @return a type that identifies the reason the recipient can't be notified
	 */
	public RecipientNotNotifiableResponseType getNotificationFailedReason();

	/**
	 * true if the recipient is reachable from the point it can be notified
	 * 
	 * @param reason
	 *            buffer that contains any reason the recipient isn't reachable.
	 * @param checkedRecipients
	 *            recipients that were already checked.
	 * @return true if notification is reachable.
	 */
	public boolean isNotificationReachable(StringBuffer reason, Map<String, Recipient> checkedRecipients);

	/**
	 * true if the recipient is reachable from the point it can be notified
	 * 
	 * @param reason
	 *            buffer that contains any reason the recipient isn't reachable.
	 * @param checkedRecipients
	 *            recipients that were already checked.
	 * @param notificationStartTime
	 *            The start time of the notification you are checking if it is a reachable recipient or not
	 * @return true if notification is reachable.
	 */
	public boolean isNotificationReachable(StringBuffer reason, Map<String, Recipient> checkedRecipients,
			Date notificationStartTime);

	/**
	 * 
	 * @return true if the last check of isNotificationReachable was successful; false otherwise.
	 */
	public boolean isLastCheckReachableResult();

	/**
	 * 
	 * @return true if multiple recipients can be created with the same target name and sub target name
	 */
	public boolean isAllowedDuplicates();

	/**
	 * Lower-case copy of the sub target name. RecipientImpl fills it from setSubTargetName, so it
	 * stays null while no sub target name has been set.
	 */
	public String getLowerSubTargetName();

	/**
	 * RecipientImpl lower-cases the argument and ignores null, so a null call leaves the previous
	 * value in place.
	 */
	public void setLowerSubTargetName(String subTargetName);

}
