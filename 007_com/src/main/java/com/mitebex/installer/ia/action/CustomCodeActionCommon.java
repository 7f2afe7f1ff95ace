package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.PropertyManager;
import com.zerog.ia.api.pub.CustomCodeAction;

/**
 *  This is the base class for any custom code actions.  It is 
 *  a helpful class that simplifies some of the plumbing.  
 *  See InstallAnywhere custom code developers guide for details
 */
public abstract class CustomCodeActionCommon extends CustomCodeAction {
		
	/**
	 *  The property manager drastically simplifies support for getting error messages
	 *  from installer.properties or property files in the installer
	 */
	protected PropertyManager propertyManager = PropertyManager.getPropertyManager(installerProxy, installerProxy);
	
	/**
	 *  Is this running on the console
	 *  @return true if we are running on the console
	 */
	protected boolean isInstallerConsole() {
        // Any value other than CONSOLE, in any letter case, gives false.
        return installerProxy.substitute("$INSTALLER_UI$").equalsIgnoreCase("CONSOLE");
    }	
}
