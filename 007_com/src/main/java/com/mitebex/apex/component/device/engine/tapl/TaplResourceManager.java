/*
 * Resource manager whose only addition is setting its protocol to TAPL when constructed.
 */
package com.mitebex.apex.component.device.engine.tapl;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

public class TaplResourceManager
    extends ResourceManager
{
    public TaplResourceManager()
    {
        this.setProtocol(MessageProtocol.TAPL);
    }

}
