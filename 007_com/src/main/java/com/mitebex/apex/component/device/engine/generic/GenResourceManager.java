/*
 * Resource manager for the generic engine; it only tags itself with the GEN protocol on
 * construction.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

public class GenResourceManager extends ResourceManager{

    public GenResourceManager(){
        super();
        setProtocol(MessageProtocol.GEN);
    }
}
