/*
 * Creates a MapiQueryTask for each request and hands it the admin email generator and user strings
 * that this factory holds. The container, resource and environment arguments are not used here.
 * Both fields must be set through the setters before getInstanceOfTask is called, or tasks receive
 * null for them.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.AdminEmailGenerator;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;
import java.util.PropertyResourceBundle;

final class MapiQueryTaskFactory extends AbstractTaskFactory
{

	/**
	 * Given to every task created afterwards; null until setAdminEmailGenerator is called.
	 */
	private AdminEmailGenerator adminEmailGenerator;

	private PropertyResourceBundle userStrings;

	@Override
	public EngineTask getInstanceOfTask(DeviceEngine container, Resource resource, Properties environment)
	{
		MapiQueryTask task = new MapiQueryTask();
		// The current field values are copied into the task, so setting a field later does not
		// change tasks already created.
		task.setAdminEmailGenerator(this.getAdminEmailGenerator());
		task.setUserStrings(this.getUserStrings());
		return task;
	}

	/**
	 * 
	 * @return adminEmailGenerator
	 */
	public AdminEmailGenerator getAdminEmailGenerator()
	{
		return adminEmailGenerator;
	}

	/**
	 * 
	 * @param adminEmailGenerator
	 *            the adminEmailGenerator to set
	 */
	public void setAdminEmailGenerator(AdminEmailGenerator adminEmailGenerator)
	{
		this.adminEmailGenerator = adminEmailGenerator;
	}

	/**
	 * 
	 * @return userStrings
	 */
	public PropertyResourceBundle getUserStrings()
	{
		return userStrings;
	}

	/**
	 * 
	 * @param userStrings
	 *            the userStrings to set
	 */
	public void setUserStrings(PropertyResourceBundle userStrings)
	{
		this.userStrings = userStrings;
	}
}
