package com.mitebex.installer.support.jdbc;

import com.mitebex.installer.support.xml.DataApplicationContextXML;
import com.mitebex.installer.support.xml.SchedulerUtilityContextXML;

/**
 * This class locates  dataApplicationContext.xml file and update
 * the Hibernate dialect
 ***/

public class SQLSetter {

	public final static String ORACLE_DIALECT = "org.hibernate.dialect.Oracle9Dialect";
	public final static String SQLSERVER_DIALECT = "org.hibernate.dialect.SQLServerDialect";
	
	/**
	 * Quartz replaces {0} with the table prefix. UPDLOCK is a SQL Server hint that holds an update
	 * lock on the lock row.
	 */
	private final static String SQLSERVER_JOBSTORE_SQL = "SELECT * FROM {0}LOCKS WITH (UPDLOCK) WHERE LOCK_NAME = ?";
	private final static String SQLSERVER_DRIVER_DELEGATE = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
	
	/**
	 * print usage message
	 */
	protected static void usage()
	{
		System.out.println("\n");
		System.out.println("USAGE: SQLSetter -Duse.db=<value> -Dnode.home=<path> -Dinstaller.home=<path>");
		System.out.println("WHERE property=value is as follows:");
		System.out.println("    use.db           : [oracle|sqlserver] : sets config files to work with ORACLE database");
		System.out.println("    node.home        : path to node home\n");
		System.out.println("    installer..home  : path to node home\n");
	}	
	
	/**
	 * verify that the parameter was supplied
	 * 
	 * @param propName : property to verify
	 * @return parameter : parameter value
	 */
	protected static String verifyParameter(String propName) throws Exception
	{
		// GET REQUIRED PARAMETER FROM COMMAND LINE
		String parameter = System.getProperty(propName);
		// An empty value is rejected the same way as a missing one.
		if((parameter == null) || (parameter.length() == 0))
			throw new Exception(propName + " parameter required.");		
		return parameter;
	}
	
	/**
	 * main entry point
	 */
	public static void main(String[] args)
	{
		boolean usage = true;
		
		int rc = 0; // DEFAULT RETURN CODE
		System.out.println("SQLSetter v1.0 - Copyright 2006 - Sample Vendor Corp.\n");
		
		try
		{
			// CREATE SQLSETTER OBJECT
			SQLSetter sqlsetter = new SQLSetter();
			
			// RETRIEVE & VALIDATE COMMAND PARAMETERS
			String dbselect    = verifyParameter("use.db");
			// Values come from -D system properties, not from args.
			String node_home  = verifyParameter("node.home");
			String installer_home  = verifyParameter("installer.home");
			usage = false;
			
			// PERSIST SELECTION TO XML CONTEXT FILE
			sqlsetter.updateDialect(dbselect, installer_home, 
					node_home + "/assets/resources/spring/integration/" + "dataApplicationContext.xml");
			// This runs after the data context has been written, so a failure here leaves the
			// dialect change saved.
			sqlsetter.updateUtilityContext(dbselect, installer_home, 
					node_home + "/assets/resources/spring/integration/" + "schUtilityContext.xml");
			System.out.println("Default database set to " + dbselect + "\n");
		}
		catch(Exception e)
		{
			if(usage)
			{
				usage();
				System.out.println(e);
			}
			else
			{
				System.out.println("\n\n");
				System.out.println(e);
				e.printStackTrace();
				rc = 1;
			}
		}
		System.exit(rc);
	}
	
	/**
	 * update the the Hibernate dialect in the dataApplicationContext.xml file
	 * 
	 * @param dialect : new dialect, supported values are oracle or sqlserver
	 * @param contextFilename : context file name, usually dataApplicationContext.xml
	 */
	protected void updateDialect(String dialect, String installerHome, String contextFilename) throws Exception
	{
		DataApplicationContextXML.emptyDTD = installerHome + "/common/packages/" + "empty.dtd";
		DataApplicationContextXML contextFile = new DataApplicationContextXML(contextFilename);

		// Matching ignores case. Any value other than oracle or sqlserver leaves the dialect as it
		// is, but the file is still written.
		if(dialect.compareToIgnoreCase("oracle") == 0) {
			contextFile.setDialect(ORACLE_DIALECT);
		}
		else if(dialect.compareToIgnoreCase("sqlserver") == 0) {
			contextFile.setDialect(SQLSERVER_DIALECT);
		}
		contextFile.write();
	}

	/**
	 * for sql server, insert the jobstore SQL and delegate properties into the quartz property tag
	 * for oracle, delete the quartz property tag
	 * 
	 * @param dbType
	 * @param contextFilename
	 * @throws Exception
	 */
	protected void updateUtilityContext(String dbType, String installerHome, String contextFilename) throws Exception
	{
		// emptyDTD is a static field of DataApplicationContextXML, so this assignment applies to
		// every instance and replaces the value set in updateDialect.
		DataApplicationContextXML.emptyDTD = installerHome + "/common/packages/" + "empty.dtd";
		SchedulerUtilityContextXML contextFile = new SchedulerUtilityContextXML(contextFilename);

		// Matching ignores case. Any other value neither deletes nor sets the Quartz properties,
		// yet the file is still written.
		if(dbType.compareToIgnoreCase("oracle") == 0) {
			contextFile.deleteQuartzProperties();
		}
		else if(dbType.compareToIgnoreCase("sqlserver") == 0) {
			contextFile.setJobstoreSQL(SQLSERVER_JOBSTORE_SQL, SQLSERVER_DRIVER_DELEGATE);
		}
		contextFile.write();
	}
}
