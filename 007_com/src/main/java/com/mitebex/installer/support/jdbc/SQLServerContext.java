/*
 * Supplies the SQL Server-specific pieces used by the installer's JDBC support: building and
 * parsing a jTDS connection URL of the form prefix + server + ":" + port, printing the sqlserver.*
 * usage text, and copying validated sqlserver.* system properties into the build Properties that
 * SQLPackager and SQLConnection later read. setProperties must run before SQLPackager is built,
 * because the packager and its connection look up these keys. getDialect names the Hibernate
 * dialect class to use for this database.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.apex.dao.hibernate.dialect.TelviRoSQLServerDialect;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerContext extends DriverContext 
{
	public SQLServerContext(int id, String driverTitle, String jarFile, String className, String driverType)
	{
		super(id, driverTitle, jarFile, className, driverType);
	}
	
	public SQLServerContext(int id, String driverTitle, ClassLoader classLoader, String className, String driverType)
	{
		super(id, driverTitle, classLoader, className, driverType);
	}

	/**
	 * buildConnectString for SQLServer drivers: type + server + ":" + port
	 */
	@Override
	public String buildConnectString(String server, String port, String[] dbNames)
	{
		setConnectString(getType() + server + ":" + port);
		return getConnectString();
	}

	/**
	 * parses connection string into its three components.
	 * returns an array of 3 strings:
	 * 	parsedstring[0] - driver prefix
	 * 	parsedstring[1] - server
	 * 	parsedstring[2] - port
	 * 
	 * @return String[3] array representing the three parts
	 */
	public static String[] parseConnectString(String url)
	{
		Pattern p = Pattern.compile("(jdbc:jtds:sqlserver://)([^:]*):([^:]*)"); 

		Matcher m = p.matcher(url);
		if (m.matches())
		{
			String strings[] = new String[3];
			// Group 0 is the whole match, so the three parts are groups 1 to 3.
			for(int ii=0; ii < 3; ii++)
				strings[ii] = m.group(ii+1);
			return strings;
		}

		// Any URL with another prefix or an extra colon falls through to this unchecked exception.
		throw new RuntimeException("Cannot parse connection string (URL): " + url);
	}

	public static void printJDBCUsage()
	{
		System.out.println( "    sqlserver.build              : " + "if true, SQL Server database will be created/re-created using:" );

		System.out.println( "        sqlserver.driver         : " + "full path/filename to SQLServer jdbc driver" );
		System.out.println( "        sqlserver.database.name  : " + "name of database, database file and schema" );
		System.out.println( "        sqlserver.database.file  : " + "<drive:>\\path\\filename" );
		System.out.println( "        sqlserver.database.host  : " + "name/ip of host" );
		System.out.println( "        sqlserver.database.port  : " + "oracle port" );

		System.out.println( "        sqlserver.dba.user       : " + "dba user" );
		System.out.println( "        sqlserver.dba.password   : " + "dba password" );
		System.out.println( "        sqlserver.login.user     : " + "login user" );
		System.out.println( "        sqlserver.login.password : " + "login password" );
	}

	public static void printUsage()
	{
		// Adds the numbered path/file options to the shared JDBC usage that SQLPackager.usage
		// prints on its own.
		printJDBCUsage();
		System.out.println( "        sqlserver.path.N         : " + "from 0..N, one for each full path to ddl/dml file to use with database (in order)" );
		System.out.println( "        sqlserver.file.N         : " + "from 0..N, one for ddl/dml filename to use with database (in order)\n" );
	}

	/**
	 * Set up the Properties structure for this build.
	 * 
	 * @param properties - (Properties) - Properties structure to put results in
	 * @param database_version - (String)
	 * @param isUpgrade - (boolean)
	 * @param database_description - (String)
	 * @param sql_path - (String) - The path to the installer directory
	 * @param finalize_file - (String) - The name of the "finalize" file
	 */
	public static void setProperties(Properties properties, String database_version,
									boolean isUpgrade, String database_description,
									String sql_path, String finalize_file)
		throws Exception
	{
		//parameter checking:
		String driver 		= SQLBuilder.verifyParameter( "sqlserver.driver" );
		// verifyParameter handles each required sqlserver.* system property; the DBA user and
		// password below are optional and default to "".
		String sz_name 		= SQLBuilder.verifyParameter( "sqlserver.database.name" );
		String sz_file 		= SQLBuilder.verifyParameter( "sqlserver.database.file" );
		String host 		= SQLBuilder.verifyParameter( "sqlserver.database.host" );
		String port 		= SQLBuilder.verifyParameter( "sqlserver.database.port" );
		String dba_user		= System.getProperty( "sqlserver.dba.user");
		String dba_password	= System.getProperty( "sqlserver.dba.password" );
		if (dba_user == null) dba_user = "";
		if (dba_password == null) dba_password = "";
		String login_user	= SQLBuilder.verifyParameter( "sqlserver.login.user" );
		String login_password=SQLBuilder.verifyParameter( "sqlserver.login.password" );

		System.out.println("\nCreating SQL Server database with:");
		System.out.println("    " + SQLPackager.PROPERTY_DB_VERSION + '=' + database_version);
		System.out.println("    " + SQLPackager.PROPERTY_IS_UPGRADE + '=' + isUpgrade);
		System.out.println("    " + SQLPackager.PROPERTY_DB_DESCRIPTION + '=' + database_description);
		System.out.println("    " + SQLPackager.PROPERTY_SQL_PATH + '=' + sql_path);
		System.out.println("    " + SQLPackager.PROPERTY_FINALIZE_FILE + '=' + finalize_file);

		//original properties
		System.out.println( "    sqlserver.driver" + '=' + driver );
		System.out.println( "    sqlserver.database.name" + '=' + sz_name );
		System.out.println( "    sqlserver.database.file" + '=' + sz_file );
		System.out.println( "    sqlserver.database.host" + '=' + host );
		System.out.println( "    sqlserver.database.port" + '=' + port );
		System.out.println( "    sqlserver.dba.user" + '=' + dba_user );
		// Passwords are masked in the echo, but stored unmasked in properties below.
		System.out.println( "    sqlserver.dba.password" + '=' + "********" );
		System.out.println( "    sqlserver.login.user" + '=' + login_user );
		System.out.println( "    sqlserver.login.password" + '=' + "********" );

		//save to be used later
		properties.put( SQLPackager.PROPERTY_DB_VERSION, database_version );
		properties.put( SQLPackager.PROPERTY_DB_DESCRIPTION, database_description );
		properties.put( SQLPackager.PROPERTY_SQL_PATH, sql_path );
		properties.put( SQLPackager.PROPERTY_FINALIZE_FILE, finalize_file );

		properties.put( "sqlserver.driver", driver );
		// Database name, DBA user and login user are stored uppercased, so "admin" is saved as
		// "ADMIN"; passwords, file, host and port are kept as given.
		properties.put( "sqlserver.database.name", sz_name.toUpperCase() );
		properties.put( "sqlserver.database.file", sz_file );
		properties.put( "sqlserver.database.host", host );
		properties.put( "sqlserver.database.port", port );
		properties.put( "sqlserver.dba.user", dba_user.toUpperCase() );
		properties.put( "sqlserver.dba.password", dba_password );
		properties.put( "sqlserver.login.user", login_user.toUpperCase() );
		properties.put( "sqlserver.login.password", login_password );
	}


	/**
	 * Returns the dialect's class name as a string rather than an instance.
	 */
	public String getDialect(){
		return TelviRoSQLServerDialect.class.getName();
	}


}
