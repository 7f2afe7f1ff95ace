package com.mitebex.apex;

import com.mitebex.foundation.application.Application;
import com.mitebex.foundation.application.ApplicationFactory;

/**
 * The Application Factory that creates the Node Manager for this application
 */
public class TelviRoNodeFactory implements ApplicationFactory
{

    public static boolean flag = false;

    private TelviRoNode telviRoNode;

    /**
     * Returns the Node Manager application
     */
    public Application getApplication()
    {
        return getTelviRoNode();
    }

    public TelviRoNode getTelviRoNode()
    {
        return telviRoNode;
    }

    public void setTelviRoNode(TelviRoNode telviRoNode)
    {
        this.telviRoNode = telviRoNode;
    }
}
