/*
 * Creates EmailQueryTask instances and gives each one the admin email generator and user strings
 * the factory holds at that moment. The setters must be called before getInstanceOfTask, because a
 * task keeps the references it received and later setter calls do not reach tasks already created.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.AdminEmailGenerator;
import com.mitebex.apex.component.device.engine.EngineTask;

import java.util.PropertyResourceBundle;

public final class EmailQueryTaskFactory extends AbstractTaskFactory
{
	/**
	 * Stays null until setAdminEmailGenerator is called, and a task created before that gets null.
	 */
	private AdminEmailGenerator adminEmailGenerator;
	private PropertyResourceBundle userStrings;

	public EmailQueryTaskFactory()
	{
		super();
	}

	public EngineTask getInstanceOfTask()
	{
		// Each call builds a new task, so tasks share only the generator and bundle references
		// passed to them.
		final EmailQueryTask task = new EmailQueryTask();
		task.setAdminEmailGenerator(getAdminEmailGenerator());
		task.setUserStrings(getUserStrings());
		return task;
	}

	/**
	 * @return Returns the adminEmailGenerator.
	 */
	public AdminEmailGenerator getAdminEmailGenerator()
	{
		return adminEmailGenerator;
	}
	/**
	 * @param adminEmailGenerator The adminEmailGenerator to set.
	 */
	public void setAdminEmailGenerator(AdminEmailGenerator adminEmailGenerator)
	{
		this.adminEmailGenerator = adminEmailGenerator;
	}

	/**
	 * @return Returns the userStrings.
	 */
	public PropertyResourceBundle getUserStrings()
	{
		return userStrings;
	}
	/**
	 * @param userStrings The userStrings to set.
	 */
	public void setUserStrings(PropertyResourceBundle userStrings)
	{
		this.userStrings = userStrings;
	}
}
