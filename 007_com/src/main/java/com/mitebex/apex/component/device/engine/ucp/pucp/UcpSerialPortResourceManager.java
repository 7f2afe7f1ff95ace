/*
 * Resource manager for serial-port UCP that differs from the base ResourceManager only by setting
 * the PUCP protocol when constructed.
 */
package com.mitebex.apex.component.device.engine.ucp.pucp;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

/**
 * The resource manager of the UCP engine on serial ports, after UcpSocketResourceManager.
 */
public class UcpSerialPortResourceManager extends ResourceManager{
	public UcpSerialPortResourceManager(){
		super();
		setProtocol(MessageProtocol.PUCP);
	}
}
