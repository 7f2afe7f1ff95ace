package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.io.SecuredPersistentProperties;
import com.mitebex.installer.support.jdbc.DriverContext;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Properties;

/**
 * Set the database connection properties in the $common$/common.properties file and save it.
 * The following properties are set:<br>
 *	&nbsp;JDBC_DRIVER_CLASS_NAME -> the database driver class name<br>
 *	&nbsp;JDBC_URL -> the database connect string<br>
 *	&nbsp;JDBC_USERNAME -> the telviro database user id<br>
 *	&nbsp;JDBC_PASSWORD -> the telviro database password<br>
 */
public class WriteBootstrapProperties extends CustomCodeActionCommon
{
	@LoggedException
	public void install(InstallerProxy installerProxy) throws InstallException
	{
		propertyManager.clearError();
		try
		{
			// Must hold a DriverContext object. Anything else ends in a cast or null error, which
			// is reported through propertyManager.
			DriverContext bean = (DriverContext)installerProxy.getVariable("$USER_DATABASE_DRIVER$");

			SecuredPersistentProperties bootstrap = new SecuredPersistentProperties(
				installerProxy.substitute("$USER_INSTALL_DIR$$/$common$/$common.properties"));
			Properties p = bootstrap.getProperties();


			// set the database connection properties.
			p.setProperty("JDBC_DRIVER_CLASS_NAME", bean.getClassName());
			p.setProperty("JDBC_URL", bean.getConnectString());
			// The account and password come from install variables, not from the driver bean.
			p.setProperty("JDBC_USERNAME", installerProxy.substitute("$USER_DATABASE_TELVIRO_ACCOUNT$"));
			p.setProperty("JDBC_PASSWORD", installerProxy.substitute("$USER_DATABASE_TELVIRO_PASSWORD$"));

			// write out the changes.
			bootstrap.write();
			// Reached only after write succeeds, so the variable is set only when the file was
			// written.
			installerProxy.setVariable("$USER_INSTALLER_BOOTSTRAP$", bootstrap);
		}
		catch(Exception e)
		{
			System.out.println(FileUtils.formatError(e));
			propertyManager.logAndSetError(e);
		}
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
