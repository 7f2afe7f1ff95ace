/*
 * Holds one audit record of a web service call: the calling user name, method name, return status,
 * the client's own time, IP address and OS user, the organization id, and when the record was
 * made. Values come in through one of the two full constructors or through setters after the
 * no-arg one. Nothing here checks or derives them except the audit time stamp.
 */
package com.mitebex.apex.model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WebServiceAuditImpl extends TelviRoModelObject implements WebServiceAudit
{
	/**
	 * Package-private and primitive, so it reads 0 until setId is called, unlike orgId, which can
	 * stay null.
	 */
	long id;
	
	private Long orgId;
	
	private Date auditTime;
	private String webServiceUserName;
	private String methodName;
	private String returnStatus;
	private Date clientTime;
	private String clientIP;
	private String clientOSUser;
	
	public long getId() 
	{
		return this.id;
	}
	
	public void setId(long id) 
	{
		this.id = id;
	}

	public Long getOrgId()
        {
                return orgId;
        }
	
	public void setOrgId(Long orgId)
        {
                this.orgId = orgId;
        }

	/**
	 * Takes the audit time from the caller instead of stamping it; orgId may be null because it is
	 * a boxed Long.
	 */
	public WebServiceAuditImpl(Date auditTime,
							   String webServiceUserName,
							   String methodName,
							   String returnStatus,
							   Date clientTime,
							   String clientIP,
							   String clientOSUser,
                                                           Long orgId)
	{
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
	 * Stamps the audit time at construction. The UTC zone does not change the Date value, since a
	 * Date is an instant, so this equals the current time as new Date() would give it.
	 */
	public WebServiceAuditImpl(String webServiceUserName,
			   String methodName,
			   String returnStatus,
			   Date clientTime,
			   String clientIP,
			   String clientOSUser,
                           Long orgId)
	{
		this.auditTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
		this.webServiceUserName = webServiceUserName;
		this.methodName = methodName;
		this.returnStatus = returnStatus;
		this.clientTime = clientTime;
		this.clientIP = clientIP;
		this.clientOSUser = clientOSUser;
                this.orgId = orgId;
	}
	
	/**
	 * Leaves every field null and id at 0, so all values must then come through the setters.
	 */
	public WebServiceAuditImpl()
	{
		
	}


	public Date getAuditTime() 
	{
		return auditTime;		
	}

	public void setAuditTime(Date auditTime) 
	{		
		this.auditTime = auditTime;
	}

	public String getClientOSUser() 
	{
		return clientOSUser;
	}

	public void setClientOSUser(String clientOSUser) 
	{
		this.clientOSUser = clientOSUser;
	}

	public Date getClientTime() 
	{
		return clientTime;
	}

	public void setClientTime(Date clientTime) 
	{
		this.clientTime = clientTime;
	}

	public String getMethodName() 
	{
		return methodName;
	}

	public void setMethodName(String methodName) 
	{
		this.methodName = methodName;
	}

	public String getReturnStatus() 
	{
		return returnStatus;
	}

	public void setReturnStatus(String soapReturnStatus)
	{
		this.returnStatus = soapReturnStatus;
	}

	public String getWebServiceUserName() 
	{
		return webServiceUserName;
	}
	
	public void setWebServiceUserName(String webServiceUserName) 
	{
		this.webServiceUserName = webServiceUserName;
	}

	public String getClientIP() 
	{
		return clientIP;
	}

	public void setClientIP(String clientIP) 
	{
		this.clientIP = clientIP;
	}

}
