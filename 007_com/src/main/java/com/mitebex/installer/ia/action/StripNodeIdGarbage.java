/*
 * Removes every line-feed character from the node ID, so "node7\n" becomes "node7", and stores the
 * result back through the installer proxy; carriage returns are left in place.
 */
package com.mitebex.installer.ia.action;

import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Remove newline characters from the Node ID.
 */
public class StripNodeIdGarbage extends CustomCodeActionCommon
{

	public void install(InstallerProxy installerProxy) throws InstallException
	{
			String original = installerProxy.substitute("$USER_NODE_ID$");
			String stripped = original.replaceAll("\\n", "");
			installerProxy.setVariable
				("$USER_NODE_ID$",stripped);
	}

	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
	{
	}

	public String getInstallStatusMessage()
	{
		return null;
	}

	public String getUninstallStatusMessage()
	{
		return null;
	}
}
