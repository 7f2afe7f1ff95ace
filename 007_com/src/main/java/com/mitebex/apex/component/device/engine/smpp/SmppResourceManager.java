/*
 * Resource manager whose only behaviour is tagging itself with MessageProtocol.SMPP once the
 * parent constructor has run.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

public class SmppResourceManager extends ResourceManager {
	
	public SmppResourceManager() {
		super();
		setProtocol(MessageProtocol.SMPP);
	}

}
