// Stand-in for CustomCodeAction of the InstallAnywhere custom-code API (com.zerog.ia.api.pub), the
// base class of an installer step written in Java. The installer host that would run it is absent;
// each action gets the proxy of the process's installer session.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction
{
	/** the installer session this action runs in */
	protected InstallerProxy installerProxy;

	protected CustomCodeAction()
	{
		this.installerProxy = InstallerProxy.session();
	}

	public abstract void install(InstallerProxy proxy) throws InstallException;

	public abstract void uninstall(UninstallerProxy proxy) throws InstallException;

	/** the text shown on the console while the action installs */
	public abstract String getInstallStatusMessage();

	/** the text shown on the console while the action uninstalls */
	public abstract String getUninstallStatusMessage();
}
