package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;

/**
 * 
 * Abstract VDevice transport
 *
 */
public abstract class AbstractVDeviceTransport extends AbstractEngineTransport {

}
