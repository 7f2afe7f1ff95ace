package com.mitebex.apex.model;

import java.util.List;

/**
 * A contactable team is any recipient that can be contacted whether or not it has a contact device.
 * Specifically, this is anything that is either a Group or a Person
 *
 */
public interface ContactableTeam extends Recipient {

	/**
	 * Both sentinels are -1, so the value alone does not tell which parameter it was meant for.
	 * Compare each parameter against its own constant.
	 */
	public static final long INVALID_EVENT_ID = -1;
	public static final long INVALID_NOTIFICATION_ID = -1;

	/**
	 * Flattens any embedded groups based on the specified event and notification ids.
	 * 
	 * @param eventId
	 * @param notificationId
	 * @return list of <code>GroupableRecipients<code>
	 */
	public List<GroupableRecipient> getNotifiableMembers( long eventId, long notificationId );
	
	/**
	 * Returns true if this intends to use the site's emergency device. it must have a person
	 * assigned as the site's emergency contact for this to take affect and it must be contactable
	 * by phone or TTY for this to be considered enabled.
	 * 
	 * @return boolean : true if rcpt should get the emergency device, false otherwise.
	 */
	public boolean isUseEmergencyDevice();
	
	/**
	 * Sets on/off whether the recipient should get the emergency device assigned to their site. 
	 * 
	 * @param useEmergencyDevice
	 */
	public void setUseEmergencyDevice( boolean useEmergencyDevice );
	
}
