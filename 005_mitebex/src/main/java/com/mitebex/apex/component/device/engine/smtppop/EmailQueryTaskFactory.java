package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.AdminEmailGenerator;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;
import java.util.PropertyResourceBundle;

/**
 * Description: This class creates the tasks getting the email objects from
 * server.
 */

public final class EmailQueryTaskFactory extends AbstractTaskFactory {
    private AdminEmailGenerator adminEmailGenerator;
    private PropertyResourceBundle userStrings;

    /**
     * Returns a new EmailQueryTask.
     * 
     * @param engine
     *            the Engine.
     * @param resource
     *            the Resource being queried.
     * @param env
     *            the environment for this execution.
     * @return the new Task.
     */
    @Override
    public EngineTask getInstanceOfTask(DeviceEngine engine, Resource resource, Properties env) {
        EmailQueryTask task = new EmailQueryTask();

        // Remember the email generator used to report a known error back to the
        // administrator.
        task.setAdminEmailGenerator(this.getAdminEmailGenerator());

        // Remember the user strings.
        task.setUserStrings(this.getUserStrings());

        return task;
    }

    /**
     * Returns the admin email generator.
     * 
     * @return the admin email generator.
     */
    public AdminEmailGenerator getAdminEmailGenerator() {
        return adminEmailGenerator;
    }

    /**
     * Set the admin email generator.
     * 
     * @param service
     *            the AdminEmailGenerator
     */
    public void setAdminEmailGenerator(final AdminEmailGenerator service) {
        this.adminEmailGenerator = service;
    }

    /**
     * Returns the user strings for this Engine.
     * 
     * @return the user string bundle.
     */
    public PropertyResourceBundle getUserStrings() {
        return userStrings;
    }

    /**
     * Set the user strings for this Engine.
     * 
     * @param strings
     *            the set of user strings.
     */
    public void setUserStrings(PropertyResourceBundle strings) {
        this.userStrings = strings;
    }
}
