/*
 * Plain holder for one audit report row: a message, a time stamp kept both as a string and as a
 * Date, an indent level and a recipient type. The string and Date time stamps are set
 * independently, so neither setter updates the other.
 */
package com.mitebex.apex.model.reports;

import java.util.Date;

public class EventAuditReportRowImpl implements EventAuditReportRow 
{
	private String message;
	private String timeStamp;
	private Date date;
	private int indentLevel;
	private String recipientType;
	
	// static strings
	private static final String indentPrefix = "";

	@Override
	public String getMessage() 
	{
		return message;
	}

	@Override
	public void setMessage(String message) 
	{
		this.message = message;
		
	}

	@Override
	public String getTimeStamp() 
	{
		return timeStamp;
	}

	@Override
	public void setTimeStamp(String timestamp) 
	{
		this.timeStamp = timestamp;		
	}

	/**
	 * Returns the indent level as text by appending the int to an empty prefix, so level 2 gives
	 * "2".
	 */
	@Override
	public String getIndentLevel() 
	{
		return indentPrefix + indentLevel;
	}
	
	@Override
	public int getIndentLevelInt()
	{
		return indentLevel;
	}

	@Override
	public void setIndentLevel(int indentLevel) 
	{
		this.indentLevel = indentLevel;		
	}
	
	@Override
	public void setRecipientType(String type)
	{
		this.recipientType = type;
	}
	
	@Override
	public String getRecipientType()
	{
		return recipientType;
	}

	@Override
	public Date getTimeStampAsDate() {
		return date;
	}

	@Override
	public void setTimeStampAsDate(Date date) {
		this.date = date;	
	}
}
