/*
 * Resource manager tied to the WCTP message protocol, which the constructor sets once.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

class WctpResourceManager extends ResourceManager {

	public WctpResourceManager() {
		setProtocol(MessageProtocol.WCTP);
	}

}
