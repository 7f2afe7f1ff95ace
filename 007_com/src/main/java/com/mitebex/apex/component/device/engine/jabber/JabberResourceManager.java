/*
 * Resource manager bound to the JABBER protocol; it only sets the protocol and keeps the rest of
 * ResourceManager's behaviour.
 */
package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

/**
 * Resource manager for the Jabber protocol.
 */
public class JabberResourceManager extends ResourceManager {

	public JabberResourceManager() {
		super();
		this.setProtocol(MessageProtocol.JABBER);
	}
}
