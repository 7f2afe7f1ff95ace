/*
 * Resource manager whose only addition to ResourceManager is tagging itself with the SUCP protocol
 * when constructed.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

public class UcpSocketResourceManager extends ResourceManager{
	public UcpSocketResourceManager(){
		super();
		setProtocol(MessageProtocol.SUCP);	
	}
}
