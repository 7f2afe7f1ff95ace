package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

/**
 * Resource manager for the MAPI protocol.
 */
final class MapiResourceManager extends ResourceManager
{
    /**
     * Creates a resource manager for the MAPI protocol.
     */
    public MapiResourceManager() 
    {
        super();
        
        setProtocol(MessageProtocol.MAPI);
    }
}
