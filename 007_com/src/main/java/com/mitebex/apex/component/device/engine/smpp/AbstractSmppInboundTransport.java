/*
 * Base for inbound SMPP transports: disconnecting removes the held connection from the engine's
 * connection manager before closing it, and being connected means holding a connection.
 */
package com.mitebex.apex.component.device.engine.smpp;

abstract public class AbstractSmppInboundTransport extends AbstractSmppTransport {

	@Override
	public synchronized void disconnect() {		
        SmppConnection connection = getConnection();
        if (connection!=null) {
    		((SmppDeviceEngine)getDeviceEngine()).getConnectionManager().removeConnection(connection);
        }
        doSmppDisconnect();
	}

	public boolean isConnected() {
		if(getConnection()!=null) {
		    return true;
		}
		return false;
	}
	   
}
