/*
 * Sharable resource manager tagged with the DTMF protocol when it is constructed; the rest of its
 * behaviour is inherited.
 */
package com.mitebex.apex.component.device.engine.dtmf;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.AbstractSharableResourceManager;

public class DtmfResourceManager extends AbstractSharableResourceManager {
	
	/**
	 * Constructor for DtmfResourceManager
	 */
	public DtmfResourceManager() {
		setProtocol(MessageProtocol.DTMF);
	}
}
