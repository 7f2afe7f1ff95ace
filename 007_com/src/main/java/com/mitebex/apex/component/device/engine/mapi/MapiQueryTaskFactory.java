package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.AdminEmailGenerator;
import com.mitebex.apex.component.device.engine.EngineTask;

import java.util.PropertyResourceBundle;

/**
 * Creates MAPI query tasks.
 */
final class MapiQueryTaskFactory extends AbstractTaskFactory
{
    /** Admin email generator. */
    private AdminEmailGenerator adminEmailGenerator;

    /** User strings. */
    private PropertyResourceBundle userStrings;
    
    /**
     * @see com.mitebex.apex.component.device.engine.AbstractTaskFactory#getInstanceOfTask()
     */
    @Override
    public EngineTask getInstanceOfTask()
    {
        MapiQueryTask task = new MapiQueryTask();
        
        task.setAdminEmailGenerator(getAdminEmailGenerator());
        task.setUserStrings(getUserStrings());
        
        return task;
    }
    
    /**
     * getter: adminEmailGenerator.
     * 
     * @return the adminEmailGenerator
     */
    public AdminEmailGenerator getAdminEmailGenerator()
    {
        return adminEmailGenerator;
    }

    /**
     * setter: adminEmailGenerator.
     * 
     * @param adminEmailGenerator
     *            the adminEmailGenerator to set
     */
    public void setAdminEmailGenerator(AdminEmailGenerator adminEmailGenerator)
    {
        this.adminEmailGenerator = adminEmailGenerator;
    }

    /**
     * getter: userStrings.
     * 
     * @return the userStrings
     */
    public PropertyResourceBundle getUserStrings()
    {
        return userStrings;
    }

    /**
     * setter: userStrings.
     * 
     * @param userStrings
     *            the userStrings to set
     */
    public void setUserStrings(PropertyResourceBundle userStrings)
    {
        this.userStrings = userStrings;
    }
}
