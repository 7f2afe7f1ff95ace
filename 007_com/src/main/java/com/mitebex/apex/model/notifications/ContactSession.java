package com.mitebex.apex.model.notifications;

import com.mitebex.apex.model.devices.PhoneNumber;

import java.util.Date;

/**
 * Tracks an active notification contact session so that fault tolerance can be
 * provided if the protocol node dies mid-notification.
 * 
 * When in PROCESS status, this entity should only be used within the cluster
 * that created it. The only exception is that some other cluster may update the
 * deliverystatus (although this has no meaning when validating tracking
 * numbers) and the session may be restored by some cluster for a failover (upon
 * which the currently uncommitted status is committed and reset upstream)
 * 
 * When in READY status, this entity may be used on any cluster. A session may
 * change clusters (provider nodes) if a failover was performed before it could
 * be exported to the desired node.
 */
public class ContactSession {

  /**
   * Timeout for a sessions stored in this table.
   * a session is considered to be timed out if the
   * current time minus the last active time of the 
   * contact session is more than the expiredTime
   */
  private static final int expriedTime = 3600000; // in millisecond

  /**
   * Primary key for record.
   */
  private long id = 0L;
  /**
   * Id of Person who orignated this communication session
   */
  private long personId;

  /**
   * Phone number that was added to the session
   */
  private PhoneNumber phoneNumber;

  /**
   * Used for re-creating of interaction script in case of a failover or a timed
   * out.
   */
  private String contactScript;
  
  /**
   * The script package version id used in this package. if this is tracking an external user
   * this will be 0
   */
  private long scriptPackageVersionId;
  
  /**
   * The name of the target that started the session. This is either an address
   * group name or a person name
   */
  private String targetName;
  /**
   * The device to call back at if failover occurs
   */
  private String deviceTargetName;

  /**
   * The time the entity was created
   */
  private long createTime;

  /**
   * The time the session was last active
   */
  private long lastActiveTime;

  /**
   * Current status of the tracking entity
   */
  private ContactSession$Status status;
  /**
   * Id of node that knows about this tracking
   */
  private long nodeId;
  /**
   * Id of provider cluster that owns this tracking.
   */
  private long providerId;
  /**
   * Id of organization entity details are tracking for.
   */
  private long orgId;

  /**
   * The type of session
   */
  private SessionType sessionType;

  /**
   * @return true if the session is expired
   */
  public boolean isExpired() {
    // expriedTime is 3600000 ms, one hour. A session last active at 10:00:00.000 is still live at
    // 11:00:00.000, where the difference equals the limit, and is expired one millisecond later.
    Date diff = new Date();
    // The Date holds elapsed milliseconds here, not a point in time. If lastActiveTime was never
    // set it is 0, so the difference covers the whole time since the epoch and the session reads
    // as expired.
    diff.setTime(diff.getTime()-getLastActiveTime().getTime());
    // The test is strictly greater, so a gap of exactly one hour does not count as expired.
    if(diff.getTime()>expriedTime) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * @return true if populated with data
   */
  public boolean isPopulated() {
    // Id 0 is the initial value, so a session whose id was never set reports as not populated.
    if (getId() == 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * @return the id
   */
  public long getId() {
    return id;
  }

  /**
   * @param id the id to set
   */
  public void setId(long id) {
    this.id = id;
  }

  /**
   * @return the createTime
   */
  public Date getCreateTime() {
    // Times are stored as long milliseconds. Each getter builds a new Date, so changing the
    // returned Date does not alter this session.
    return new Date(createTime);
  }

  /**
   * @param createTime the createTime to set
   */
  public void setCreateTime(Date createTime) {
    // A null date throws NullPointerException, and setLastActiveTime behaves the same way.
    this.createTime = createTime.getTime();
  }

  /**
   * @return the status
   */
  public ContactSession$Status getStatus() {
    return status;
  }

  /**
   * @param status the status to set
   */
  public void setStatus(ContactSession$Status status) {
    this.status = status;
  }

  /**
   * @return the status as a string
   */
  public String getStatusString() {
    // Throws NullPointerException if no status has been set.
    return status.toString();
  }

  /**
   * Anything other than READY is stored as PROCESS.
   * 
   * @param status the status to set
   */
  public void setStatusString(String status) {
    // The match ignores case, so "ready" maps to READY. Any other text, including unknown values,
    // becomes PROCESS. A null argument throws NullPointerException.
    if (status.equalsIgnoreCase(ContactSession$Status.READY.toString())) {
      this.status = ContactSession$Status.READY;
    } else {
      this.status = ContactSession$Status.PROCESS;
    }
  }

  /**
   * @return the contactScript
   */
  public String getContactScript() {
    return contactScript;
  }

  /**
   * @param contactScript the contactScript to set
   */
  public void setContactScript(String contactScript) {
    this.contactScript = contactScript;
  }

  /**
   * @return the phoneNumber
   */
  public PhoneNumber getPhoneNumber() {
    return phoneNumber;
  }

  /**
   * @param phoneNumber the phoneNumber to set
   */
  public void setPhoneNumber(PhoneNumber phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  /**
   * @return the scriptPackageVersionId
   */
  public long getScriptPackageVersionId() {
    return scriptPackageVersionId;
  }

  /**
   * @param scriptPackageVersionId the scriptPackageVersionId to set
   */
  public void setScriptPackageVersionId(long scriptPackageVersionId) {
    this.scriptPackageVersionId = scriptPackageVersionId;
  }

  /**
   * @return the personId
   */
  public long getPersonId() {
    return personId;
  }

  /**
   * @param staffId the personId to set
   */
  public void setPersonId(long staffId) {
    this.personId = staffId;
  }

  /**
   * @return the targetName
   */
  public String getTargetName() {
    return targetName;
  }

  /**
   * @param targetName the targetName to set
   */
  public void setTargetName(String targetName) {
    this.targetName = targetName;
  }

  /**
   * @return the deviceTargetName
   */
  public String getDeviceTargetName() {
    return deviceTargetName;
  }

  /**
   * @param deviceTargetName the deviceTargetName to set
   */
  public void setDeviceTargetName(String deviceTargetName) {
    this.deviceTargetName = deviceTargetName;
  }

  /**
   * @return the lastActiveTime
   */
  public Date getLastActiveTime() {
    // Follows the same copy rule as getCreateTime, and this is the value isExpired measures from.
    return new Date(lastActiveTime);
  }

  /**
   * @param startTime the lastActiveTime to set
   */
  public void setLastActiveTime(Date startTime) {
    this.lastActiveTime = startTime.getTime();
  }
  /**
   * @return the nodeId
   */
  public long getNodeId() {
    return nodeId;
  }

  /**
   * @param nodeId the nodeId to set
   */
  public void setNodeId(long nodeId) {
    this.nodeId = nodeId;
  }

  /**
   * @return the providerId
   */
  public long getProviderId() {
    return providerId;
  }

  /**
   * @param providerId the providerId to set
   */
  public void setProviderId(long providerId) {
    this.providerId = providerId;
  }

  /**
   * @return the orgId
   */
  public long getOrgId() {
    return orgId;
  }

  /**
   * @param orgId the orgId to set
   */
  public void setOrgId(long orgId) {
    this.orgId = orgId;
  }

  /**
   * @return the sessionType
   */
  public SessionType getSessionType() {
    return sessionType;
  }

  /**
   * @param sessionType the sessionType to set
   */
  public void setSessionType(SessionType sessionType) {
    this.sessionType = sessionType;
  }

}
