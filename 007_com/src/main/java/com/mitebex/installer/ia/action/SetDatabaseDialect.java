/*
 * Rewrites Spring context files under the install directory to match the chosen database type.
 * install checks whether the webserver and node components were selected, where any non-empty
 * value counts as selected. For each selected component it hands file paths to updateDialect, and
 * for the node also to updateUtilityContext. Both helpers read $USER_DATABASE_TYPE$, load the XML,
 * change it and write it back. Exceptions inside install's try are printed and passed to
 * propertyManager, so a failed file edit does not stop the installer.
 */
package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.xml.DataApplicationContextXML;
import com.mitebex.installer.support.xml.SchedulerUtilityContextXML;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SetDatabaseDialect extends CustomCodeActionCommon
{
	public static final String ORACLE_DIALECT="org.hibernate.dialect.Oracle9Dialect";
	public static final String SQLSERVER_DIALECT="org.hibernate.dialect.SQLServerDialect";
	/**
	 * SQL Server row-lock query for the Quartz job store; updateUtilityContext writes it together
	 * with the matching delegate class below.
	 */
	private static final String SQLSERVER_JOBSTORE_SQL = "SELECT * FROM {0}LOCKS WITH (UPDLOCK) WHERE LOCK_NAME = ?";
	private static final String SQLSERVER_DRIVER_DELEGATE = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";

	@LoggedException
	public void install(InstallerProxy proxy) throws InstallException
	{
		propertyManager.clearError();
		try
		{	
			Logger logger = Logger.getLogger("global");
			logger.log(Level.ALL, "Setting Database Dialect.");
			
			// An empty substitution means the component was not chosen; any text, such as "1",
			// selects it.
			boolean webserver = 
				installerProxy.substitute("$USER_INSTALL_WEBSERVER$").length()>0;
			
			boolean node = 
				installerProxy.substitute("$USER_INSTALL_NODE$").length()>0;
			
			if ( webserver == true )
			{
				updateDialect( installerProxy.substitute("$USER_INSTALL_DIR$")
						+ "/webserver/webapps/cocoon/WEB-INF/classes/resources/" 
						+"spring/integration/dataApplicationContext.xml");
			}
			
			if ( node == true )	
			{
				updateDialect( installerProxy.substitute("$USER_INSTALL_DIR$")
						+ "/node/assets/resources/spring/integration/"
						+"dataApplicationContext.xml");
				
				updateUtilityContext( installerProxy.substitute("$USER_INSTALL_DIR$")
						+ "/node/assets/resources/spring/integration/"
						+ "schUtilityContext.xml" );
			}
		}
		catch(Exception e)
		{
			System.out.println(FileUtils.formatError(e));
			propertyManager.logAndSetError(e);
		}
	}

	public void uninstall(UninstallerProxy proxy) throws InstallException
	{
	}
	
	public String getInstallStatusMessage()
	{
		return "SetDatabaseDialect";
	}

	public String getUninstallStatusMessage()
	{
		return "SetDatabaseDialect";
	}
	
	protected void updateDialect(String filePath) throws Exception
	{
		String databaseType = installerProxy.substitute("$USER_DATABASE_TYPE$");

		// A class-qualified assignment to a static field, made before the XML object is built; the
		// path joins the installer temp directory with empty.dtd.
		DataApplicationContextXML.emptyDTD = 
			installerProxy.substitute("$INSTALLER_TEMP_DIR$$/$empty.dtd");
		
		DataApplicationContextXML contextConfig = new DataApplicationContextXML(filePath);


		// Matching ignores case, so "Oracle" or "ORACLE" selects Oracle9Dialect. Any other type
		// leaves the dialect as it is, but the file is still written.
		if (databaseType.compareToIgnoreCase("oracle")==0)
		{
			contextConfig.setDialect(SetDatabaseDialect.ORACLE_DIALECT);
		}
		else if (databaseType.compareToIgnoreCase("sqlserver")==0)
		{
			contextConfig.setDialect(SetDatabaseDialect.SQLSERVER_DIALECT);
		}

		contextConfig.write();
	}
	
	protected void updateUtilityContext( String filePath ) throws Exception
	{
		String databaseType = installerProxy.substitute("$USER_DATABASE_TYPE$");
		SchedulerUtilityContextXML.emptyDTD =
						installerProxy.substitute("$INSTALLER_TEMP_DIR$$/$empty.dtd");
		
		SchedulerUtilityContextXML utilityContent = new SchedulerUtilityContextXML( filePath );
		
		// For Oracle the Quartz properties are removed instead of set, while SQL Server gets the
		// UPDLOCK query and MSSQLDelegate.
		if ( databaseType.compareToIgnoreCase("oracle")==0 )
		{
			utilityContent.deleteQuartzProperties();
		}
		else if ( databaseType.compareToIgnoreCase( "sqlserver" )==0 )
		{
			utilityContent.setJobstoreSQL( SQLSERVER_JOBSTORE_SQL
							, SQLSERVER_DRIVER_DELEGATE );
		}
		
		utilityContent.write();
	}
}
