package com.mitebex.apex.model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WebServiceAuditImpl extends TelviRoModelObject implements
		WebServiceAudit
{

	/**
	 * A unique id to identify this log entry.
	 */
	long id = 0;

	@Override
	public long getId()
	{
		return this.id;
	}

	@Override
	public void setId(long id)
	{
		this.id = id;
	}
	
	private Long orgId;

	@Override
	public Long getOrgId()
	{
		return this.orgId;
	}

	@Override
	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	/**
	 *  When the log entry was created, which is the auditTime.
	 */
	private Date auditTime;

	public Date getAuditTime()
	{
		return this.auditTime;
	}
	public void setAuditTime(Date auditTime)
	{
		this.auditTime = auditTime;
	}

	/**
	 * The name of the web service username
	 */
	private String webServiceUserName;

	/**
	 * The Web Service method Name
	 */
	private String methodName;

	/**
	 * The status returned by the Web Service method call
	 */
	private String returnStatus;

	/**
	 * The timing reported by the client
	 */
	private Date clientTime;


	/**
	 * The client's IP Address
	 */
	private String clientIP;

	/**
	 * The client's O/S User
	 */
	private String clientOSUser;

	/**
	 * The time zone identifier
	 */
	private static final String timeZoneId = "";

	
	/**
	* Construct a new WebServiceAudit object
	*/
   public WebServiceAuditImpl(Date auditTime, String webServiceUserName,
	   									String methodName, String returnStatus, Date clientTime,
	   									String clientIP, String clientOSUser, Long orgId) {
	
	   super();
	
	   this.auditTime = auditTime;
	   this.webServiceUserName = webServiceUserName;
	   this.methodName = methodName;
	   this.returnStatus = returnStatus;
	   this.clientTime = clientTime;
	   this.clientIP = clientIP;
	   this.clientOSUser = clientOSUser;
	   this.orgId = orgId;
	   
   }
   
   /**
    * Constructs a new WebServiceAudit objects and automatically sets the audittime
    * to the current time.
 
    * @param webServiceUserName
    * @param methodName
    * @param returnStatus
    * @param clientTime
    * @param clientIP
    * @param clientOSUser
    * @param orgId
    */
	public WebServiceAuditImpl (String webServiceUserName,
			String methodName, String returnStatus, Date clientTime,
			String clientIP, String clientOSUser, Long orgId)
	{

		super();

		// Set the auditTime to the current date.
		TimeZone tz = TimeZone.getTimeZone(timeZoneId);

		Calendar cal = Calendar.getInstance(tz);
		
		this.auditTime = cal.getTime();
		this.webServiceUserName = webServiceUserName;
		this.methodName = methodName;
		this.returnStatus = returnStatus;
		this.clientTime = clientTime;
		this.clientIP = clientIP;
		this.clientOSUser = clientOSUser;
		this.orgId = orgId;
	}

	public WebServiceAuditImpl() {
		super();
	}

	public String getClientOSUser() {
		return clientOSUser;
	}
	public void setClientOSUser(String clientOSUser) {
		this.clientOSUser = clientOSUser;
	}

	public Date getClientTime() {
		return clientTime;
	}
	public void setClientTime(Date clientTime) {
		this.clientTime = clientTime;
	}

	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getReturnStatus() {
		return returnStatus;
	}
	public void setReturnStatus(String returnStatus) {
		this.returnStatus = returnStatus;
	}

	public String getWebServiceUserName() {
		return webServiceUserName;
	}
	public void setWebServiceUserName(String webServiceUserName) {
		this.webServiceUserName = webServiceUserName;
	}
	
	public String getClientIP() {
		return clientIP;
	}
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}


}
