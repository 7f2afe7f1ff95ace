package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The MSSQLServer database requires a user to be associated with a login account to allow
 * access. This class will associate the specified account with the specified database in the
 * specified MSDE instance.
 */
public class MSDECreateAccount extends CustomCodeActionCommon
{
	@LoggedException
	public void install(InstallerProxy installerProxy) throws InstallException
	{
		propertyManager.clearError();
		try
		{
			// Loads the driver class so DriverManager can resolve jdbc:microsoft:sqlserver URLs.
			// If the jar is absent, this throws and is handled by the catch below.
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");

			String host = "localhost";
			String port = installerProxy.substitute("$USER_MSDE_INSTANCE_PORT$");
			String saPassword = installerProxy.substitute("$USER_MSDE_SA_PASSWORD$");
			String database = installerProxy.substitute("$USER_MSDE_DATABASE$");
			String account = installerProxy.substitute("$USER_MSDE_ACCOUNT$");
			String password = installerProxy.substitute("$USER_MSDE_PASSWORD$");
			String connectString = "jdbc:microsoft:sqlserver://" + host + ":" + port;

			// The host is fixed to localhost, so the instance must be local. The sa login is used
			// because creating logins needs it.
			Connection theConnection = DriverManager.getConnection(connectString, "sa", saPassword);
			Statement theStatement = theConnection.createStatement();
			// The batch runs in order, and USE must come first so that sp_grantdbaccess and
			// sp_addrolemember act on the chosen database.
			theStatement.addBatch("USE " + database);
			theStatement.addBatch("sp_addlogin '" + escapeQuotes(account) + "', '" + escapeQuotes(password)
				+ "', '" + escapeQuotes(database) + "'");
			theStatement.addBatch("sp_grantdbaccess '" + escapeQuotes(account) + "'");
			theStatement.addBatch("sp_addrolemember 'db_owner', '" + escapeQuotes(account) + "'");
			theStatement.executeBatch();
			
		}
		catch(Exception e)
		{
			System.out.println(FileUtils.formatError(e));
			// Errors are recorded through propertyManager instead of thrown, so the installer
			// keeps running.
			propertyManager.logAndSetError(e);
		}
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeQuotes(String value)
	{
		// For example O'Brien becomes O''Brien. A null value is passed through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
	{
	}

	public String getInstallStatusMessage()
	{
		return "MSDECreateAccount";
	}

	public String getUninstallStatusMessage()
	{
		return "MSDECreateAccount";
	}
}
