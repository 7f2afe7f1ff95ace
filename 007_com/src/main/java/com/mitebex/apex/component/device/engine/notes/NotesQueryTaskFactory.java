/*
 * Builds NotesQueryTask instances and gives each one the admin email generator and user strings
 * this factory holds. Both values are injected through setters before tasks are requested.
 */
package com.mitebex.apex.component.device.engine.notes;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.AdminEmailGenerator;
import com.mitebex.apex.component.device.engine.EngineTask;

import java.util.PropertyResourceBundle;

public final class NotesQueryTaskFactory extends AbstractTaskFactory {
	/**
	 * Add needed injections to make a new query task
	 */
	@Override
	public EngineTask getInstanceOfTask() {
		// Fields are passed as they are currently held, so they stay null if their setters were
		// never called.
		NotesQueryTask task = new NotesQueryTask();
		task.setAdminEmailGenerator(getAdminEmailGenerator());
		task.setUserStrings(getUserStrings());
		return task;
	}

	private AdminEmailGenerator adminEmailGenerator;

	public AdminEmailGenerator getAdminEmailGenerator() {
		return adminEmailGenerator;
	}

	public void setAdminEmailGenerator(AdminEmailGenerator adminEmailGenerator) {
		this.adminEmailGenerator = adminEmailGenerator;
	}
	
	private PropertyResourceBundle userStrings;
	public PropertyResourceBundle getUserStrings() {
		return userStrings;
	}

	public void setUserStrings(PropertyResourceBundle userStrings) {
		this.userStrings = userStrings;
	}

    /**
     * When flag is false, NotesConfigurationAgent creates tasks only for two-way elements.
     */
    public static boolean flag;
}
