/*
 * Transport used by the keep-alive task. It connects with the server address, port and credentials
 * held by the device engine rather than those of the service provider. On disconnect it only hands
 * its connection back to the connection manager and leaves the connected flag alone.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.model.engines.settings.UcpSocketEngineSetting;

public class UcpSocketTimerTransport extends UcpSocketTransport {

	@Override
	public void connect() {

		// Connect
		UcpSocketEngineSetting settings = (UcpSocketEngineSetting) getEngineSettings();
		UcpSocketDeviceEngine deviceEngine = (UcpSocketDeviceEngine) getDeviceEngine();

		super.connect(settings, deviceEngine, deviceEngine.getServerAddress(), deviceEngine.getServerPort(),
				deviceEngine.getConnectUserName(), deviceEngine.getConnectPassword());
	}

	@Override
	public void disconnect() {
		UcpSocketDeviceEngine deviceEngine = (UcpSocketDeviceEngine) getDeviceEngine();
		deviceEngine.getConnectionManager().close(getConnection());
	}
}
