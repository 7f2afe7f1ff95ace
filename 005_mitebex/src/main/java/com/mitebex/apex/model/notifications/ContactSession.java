package com.mitebex.apex.model.notifications;

import com.mitebex.apex.model.devices.PhoneNumber;

import java.util.Date;

/**
 * 
 * This object represents a new ContactSession. That is, a request to contact a
 * user.
 * 
 */
public class ContactSession
{

	/**
	 * This holds the value for how long the Contact Session is expired in
	 * milliseconds.
	 * 
	 */
	private static final int expriedTime = 3600 * 1000;

	/**
	 * Determines if the Contact Session Expired. This is determined if the last
	 * active time is past 1 hour.
	 * 
	 * @return
	 * 
	 */
	public boolean isExpired() {
		// The check is strictly greater than. Last active at 10:00:00.000 is still live at exactly
		// 11:00:00.000 and expired from 11:00:00.001. If setLastActiveTime was never called,
		// lastActiveTime is 0 (the epoch), so the session always reports expired.
		Date now = new Date();

		if (now.getTime() - getLastActiveTime().getTime() > expriedTime)
			return true;

		return false;
	}

	/**
	 * Determines if the Contact Session has been populated yet.
	 * 
	 * @return
	 */
	public boolean isPopulated() {
		// An id of 0 is the "not yet populated" marker, so a session stored under id 0 would also
		// count as unpopulated.
		if (getId() != 0)
			return true;

		return false;
	}

	private long id = 0;
	private long personId;
	private PhoneNumber phoneNumber;
	private String contactScript;
	private long scriptPackageVersionId;
	private String targetName;
	private String deviceTargetName;
	/**
	 * Times are held as epoch milliseconds. The getters build a new Date on each call, so changing
	 * a returned Date does not change the session. The setters read getTime() and throw
	 * NullPointerException on a null Date.
	 */
	private long createTime;
	private long lastActiveTime;
	private Status status;
	private long nodeId;
	private long providerId;
	private long orgId;
	private SessionType sessionType;

	/**
	 * Gets the session id of this session.
	 * 
	 * @return
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the session id of this session.
	 * 
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}

	public Date getCreateTime() {
		return new Date(createTime);
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime.getTime();
	}

	/**
	 * Gets the status of this session.
	 * 
	 * @return
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Sets the status of this session.
	 * 
	 * @param status
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Gets the String representation of this Contact Sessions Status.
	 * 
	 * @return Returns a String of Ready or Process
	 * 
	 */
	public String getStatusString() {
		// A null status throws NullPointerException here. Otherwise this returns the enum constant
		// name, "READY" or "PROCESS".
		return this.status.toString();
	}

	/**
	 * Takes a String value and sets the Contact Session's status. If the String
	 * is "Ready" it will set it to Ready otherwise is will set it to Process.
	 * 
	 * @param statusString
	 */
	public void setStatusString(String statusString) {

		// The comparison is case-insensitive against "READY". Any other text, including an empty
		// or misspelled string, becomes PROCESS. A null argument throws NullPointerException.
		if (statusString.equalsIgnoreCase(Status.READY.toString()))
			this.status = Status.READY;
		else
			this.status = Status.PROCESS;

	}

	/**
	 * Gets the Apex contact script name for this session.
	 * 
	 * @return
	 */
	public String getContactScript() {
		return contactScript;
	}

	/**
	 * Sets the Apex contact script name for this session.
	 * 
	 * @param contactScript
	 */
	public void setContactScript(String contactScript) {
		this.contactScript = contactScript;
	}

	/**
	 * The phone number associated with this session.
	 * 
	 * @return
	 */
	public PhoneNumber getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * The phone number associated with this session.
	 * 
	 * @param phoneNumber
	 */
	public void setPhoneNumber(PhoneNumber phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * The script package version id associated with this scrip package.
	 * 
	 * @return
	 */
	public long getScriptPackageVersionId() {
		return scriptPackageVersionId;
	}

	/**
	 * The script package version id associated with this scrip package.
	 * 
	 * @param scriptPackageVersionId
	 */
	public void setScriptPackageVersionId(long scriptPackageVersionId) {
		this.scriptPackageVersionId = scriptPackageVersionId;
	}

	/**
	 * The person's associated with this session.
	 * 
	 * @return
	 */
	public long getPersonId() {
		return personId;
	}

	/**
	 * The person's associated with this session.
	 * 
	 * @param personId
	 */
	public void setPersonId(long personId) {
		this.personId = personId;
	}

	/**
	 * The name of the target who is contacting the user.
	 * 
	 * @return
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * Sets the name of the target who is contacting the user.
	 * 
	 * @param targetName
	 */
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	/**
	 * The name of the device being used by the target who is contacting the
	 * user.
	 * 
	 * @return
	 */
	public String getDeviceTargetName() {
		return deviceTargetName;
	}

	/**
	 * Sets the name of the device being used by the target who is contacting the
	 * user.
	 * 
	 * @param deviceTargetName
	 */
	public void setDeviceTargetName(String deviceTargetName) {
		this.deviceTargetName = deviceTargetName;
	}

	/**
	 * The last date and time the Contact Session was active.
	 * 
	 * @return Returns a Date.
	 */
	public Date getLastActiveTime() {
		return new Date(lastActiveTime);
	}

	/**
	 * Sets the last date and time the Contact Session was active.
	 * 
	 * @param lastActiveTime
	 *            Sets the date in milliseconds of the last active time.
	 */
	public void setLastActiveTime(Date lastActiveTime) {
		this.lastActiveTime = lastActiveTime.getTime();
	}

	/**
	 * The node id of the contact session.
	 * 
	 * @return
	 */
	public long getNodeId() {
		return nodeId;
	}

	/**
	 * The node id of the contact session.
	 * 
	 * @param nodeId
	 */
	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * The provider id of the contact session.
	 * 
	 * @return
	 */
	public long getProviderId() {
		return providerId;
	}

	/**
	 * Sets the provider id of the contact session.
	 * 
	 * @param providerId
	 */
	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}

	/**
	 * The organization id of the contact session.
	 * 
	 * @return
	 */
	public long getOrgId() {
		return orgId;
	}

	/**
	 * The organization id of the contact session.
	 * 
	 * @param orgId
	 */
	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	/**
	 * The type of session for this Contact Session.
	 * 
	 * @return
	 */
	public SessionType getSessionType() {
		return sessionType;
	}

	/**
	 * The type of session for this Contact Session.
	 * 
	 * @param type
	 */
	public void setSessionType(SessionType type) {
		sessionType = type;
	}

	/**
	 * The different Contact Session Statues.
	 * 
	 * READY NEW Records must be Ready for a Client Voice Server to have
	 * anything to do PROCESS Specifies that the Client Voice Server is
	 * currently processing the record
	 * 
	 * 
	 */
	public enum Status {
		READY, PROCESS
	}

}
