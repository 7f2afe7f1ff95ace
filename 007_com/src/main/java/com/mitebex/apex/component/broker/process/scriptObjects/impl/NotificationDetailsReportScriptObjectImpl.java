/*
 * Wraps one NotificationDetailsReportRow so that scripts can read its columns. Each
 * interpreter-accessible getter delegates straight to the row, which is fixed when the object is
 * constructed.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.NotificationDetailsReportScriptObject;
import com.mitebex.apex.model.reports.NotificationDetailsReportRow;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;

import java.util.List;

public class NotificationDetailsReportScriptObjectImpl extends TelviRoScriptObjectImpl implements NotificationDetailsReportScriptObject
{
	private NotificationDetailsReportRow notificationDetails;
	
	/**
	 * The row is not checked, so a null row makes every getter throw a NullPointerException.
	 */
	public NotificationDetailsReportScriptObjectImpl( NotificationDetailsReportRow row )
	{
		notificationDetails = row;
	}
	
	@InterpreterAccessable
	public String getCompletedTime() 
	{
		return notificationDetails.getCompletedTime();
	}
	
	@InterpreterAccessable
	public String getCreatedTime() 
	{
		return notificationDetails.getCreatedTime();
	}
	
	@InterpreterAccessable
	public String getEventId() {
		return notificationDetails.getEventId();
	}
	
	@InterpreterAccessable
	public String getRecipient() 
	{
		return notificationDetails.getRecipient();
	}
	
	@InterpreterAccessable
	public String getPersonName() 
	{
		return notificationDetails.getPersonName();
	}
	
	@InterpreterAccessable
	public String getSender() 
	{
		return notificationDetails.getSender();
	}
	
	@InterpreterAccessable
	public String getStatus() 
	{
		return notificationDetails.getStatus();
	}
	
	@InterpreterAccessable
	public String getResponse() 
	{
		return notificationDetails.getResponse();
	}
	
	@InterpreterAccessable
	public String getParentId() 
	{
		return notificationDetails.getParentId();
	}
	
	@InterpreterAccessable
	public String getId() 
	{
		return notificationDetails.getId();
	}
	
	@InterpreterAccessable
	public String getGroupName() 
	{
		return notificationDetails.getGroupName();
	}
	
	@InterpreterAccessable
	public String getDynamicTeamName() 
	{
		return notificationDetails.getDynamicTeamName();
	}
	
	@InterpreterAccessable
	public String getDisplayName() 
	{
		return notificationDetails.getDisplayName();
	}
	
		
	/**
	 * createRequiredList is called without an id, because this object gets its data from the
	 * constructor rather than by looking it up during hydration.
	 */
	@Override
	public List<Object> registerRequired()
	{
		return createRequiredList();
	}
}
//EOF
