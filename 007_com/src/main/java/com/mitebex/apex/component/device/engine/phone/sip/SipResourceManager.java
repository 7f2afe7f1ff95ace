package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.ResourceManager;

public class SipResourceManager extends ResourceManager {
    
    public SipResourceManager() {
        setProtocol(MessageProtocol.SIP);
    }
    
    @Override
    public Resource getAndRemoveResource(Object keyObject) {
        // The keyObject is ignored here; no carrier params are passed on.
        return checkOutProtocolDependedResource(null);
    }
}
