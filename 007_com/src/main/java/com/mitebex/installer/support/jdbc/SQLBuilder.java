/*
 * Builds or upgrades a database from the command line. main reads system properties and picks a
 * vendor with whichDB. The vendor context fills the shared Properties, and loadFileProperties adds
 * the indexed extra script pairs. The vendor build method then checks the installed state, builds
 * token substitutions, assembles an ordered SQLPackage array with buildPackages and runs it
 * through processPackages on one SQLConnection before closing it. Every step reads or writes the
 * one Properties instance, so both load steps must finish before a build method reads from it.
 * DBType supplies each vendor's prefix, product name and table-lock statement.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.foundation.licensing.encryption.LicenseSecurity;
import com.mitebex.installer.database.DB2DatabaseUtilities;
import com.mitebex.installer.database.DatabaseUtilities;
import com.mitebex.installer.database.OracleDatabaseUtilities;
import com.mitebex.installer.database.SQLServerDatabaseUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
* SQLBuilder provides a command-line interface into the JDBC functionality that 
* builds or upgrades the database as part of the installer. 
* 
*/
public class SQLBuilder {  	
	/**
	 * Each constant overrides the three abstract methods, so callers pick vendor behaviour by
	 * constant and never switch on strings. whichDB returns only ORACLE, SQLSERVER, DB2 or
	 * UNRECOGNIZED.
	 */
	public static enum DBType {
		ORACLE {
			public String getPrefix() {
				return "oracle";
			}		
			
			public String getProductName() {
				return "Oracle";
			}

			// Builds a statement that takes an exclusive table lock. For table T it yields "LOCK
			// TABLE T IN EXCLUSIVE MODE", and DB2 and POSTGRESQL build the same text.
			public String getMutexQuery(String tblName) {
				return new StringBuilder("LOCK TABLE ").append(tblName).append(" IN EXCLUSIVE MODE").toString();
			}
		},
		SQLSERVER {
			public String getPrefix() {
				return "sqlserver";
			}
			
			public String getProductName() {
				return "SQL Server";
			}

			// SQL Server locks through a table hint on a SELECT instead of a LOCK TABLE statement,
			// so table T gives "SELECT * FROM T (UPDLOCK)".
			public String getMutexQuery(String tblName) {
				return new StringBuilder("SELECT * FROM ").append(tblName).append(" (UPDLOCK)").toString();
			}
		},
		DB2 {
			public String getPrefix() {
				return "db2";
			}
			
			public String getProductName() {
				return "DB2";
			}

			public String getMutexQuery(String tblName) {
				return new StringBuilder("LOCK TABLE ").append(tblName).append(" IN EXCLUSIVE MODE").toString();
			}
		},		
		POSTGRESQL {
			public String getPrefix() {
				return "postgresql";
			}

			public String getProductName() {
				return "PostgreSQL";
			}

			public String getMutexQuery(String tblName) {
				return new StringBuilder("LOCK TABLE ").append(tblName).append(" IN EXCLUSIVE MODE").toString();
			}
		},
		/**
		 * Returns null from all three methods, so callers must test for this constant before using
		 * a prefix, name or lock query.
		 */
		UNRECOGNIZED {
			public String getPrefix() {
				return null;
			}

			public String getProductName() {
				return null;
			}

			public String getMutexQuery(String tblName) {
				return null;
			}
		};
		
		public abstract String getPrefix();
		public abstract String getProductName();
		public abstract String getMutexQuery(String tblName);
	};
	
	/**
	 * Shared configuration for one run. The vendor context's setProperties and loadFileProperties
	 * write to it, and buildPackages, buildTokens and the vendor build methods read from it.
	 */
	private Properties properties = new Properties();
	
	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * Prints the common options and then the usage of each of the three vendor contexts. main
	 * calls this when a parameter error occurs before the build starts.
	 */
	protected static void usage() {
		System.out.println("\n");
		System.out.println("USAGE: SQLBuilder [-Doptions=value]");
		System.out.println("WHERE options=values are the following:");
		
		System.out.println("    database.version             : database version");
		System.out.println("    database.upgrade             : if set (default=false), SQLBuilder will NOT execute drop, create or finalize scripts\n");
		System.out.println("    database.description         : database description");
		System.out.println("    installer.sql.path           : path to installer/common/jdbc/sql directory\n");
		System.out.println("    finalize.file                : name of finalize file to use\n");
		OracleContext.printUsage();
		SQLServerContext.printUsage();
		DB2Context.printUsage();
	}
	
	/**
	 * Get the file optional paths for the given prefix and store them in properties.
	 */
	protected void loadFileProperties(String prefix) throws Exception {
		// Index 0 is the first pair read. Numbering must be contiguous, because a gap ends the
		// scan: with pairs at 0 and 2, only pair 0 is stored.
		int index = 0;

		while (true) {
			String oracleFilePath = new StringBuilder().append(prefix).append(".path.").append(String.valueOf(index)).toString();
			String oracleFilePathValue = null;
			String oracleFile = new StringBuilder().append(prefix).append(".file.").append(String.valueOf(index)).toString();
			String oracleFileValue = null;

			oracleFilePathValue = System.getProperty(oracleFilePath);
			oracleFileValue = System.getProperty(oracleFile);

			// This test is true when exactly one of the pair is missing or empty. A path given
			// without its file, or a file without its path, is rejected instead of silently ending
			// the list.
			if ((oracleFilePathValue == null || oracleFilePathValue.length() == 0) != (oracleFileValue == null || oracleFileValue.length() ==0)) {
				throw new Exception(new StringBuilder().append("Both ").append(oracleFilePath).append(" and ").append(oracleFile).append(" must be present if either one is.").toString());
			}

			// Because of the check above, reaching this point means both values are absent, which
			// marks the end of the list.
			if (oracleFilePathValue == null || oracleFilePathValue.length() == 0 
					|| oracleFileValue == null || oracleFileValue.length() == 0) {
				break;
			}

			// The keys are copied into properties so that buildPackages can read them later
			// without touching system properties again.
			properties.put(oracleFilePath, oracleFilePathValue);
			properties.put(oracleFile, oracleFileValue);
			index++;
		}
	}	
	
	/**
	 * Returns the system property only when it is non-empty. Otherwise the exception names the
	 * parameter, and main prints that message below the usage text.
	 */
	public static String verifyParameter(String name) throws Exception {
		String value = System.getProperty(name);
		
		if (value == null || value.length() == 0)
			throw new Exception(new StringBuilder().append(name).append(" parameter required.").toString());
			
		return value;
	}
	
	public static void main(String[] args) {
		String dbVersion;
		boolean dbUpgrade;
		String dbDesc;
		String packagePath;
		String finalize;
		// Set to true while parameters are read and validated, and false only for the duration of
		// a build call. The catch block uses it to tell a bad command line from a failure during
		// the build.
		boolean paramError = true;
		int rc = 0;
		SQLBuilder builder = null;
		
		System.out.println("SQLBuilder v1.0 - Copyright 2006 - Acme Corp.");

		try {			
			builder = new SQLBuilder();
			
			dbVersion = SQLBuilder.verifyParameter("database.version");
			// Boolean.parseBoolean returns false for null or any text other than "true" in any
			// case, so leaving database.upgrade out means a fresh install.
			dbUpgrade = Boolean.parseBoolean(System.getProperty("database.upgrade"));
			dbDesc = SQLBuilder.verifyParameter("database.description");
			packagePath = SQLBuilder.verifyParameter("installer.sql.path");
			finalize = System.getProperty("finalize.file");

			// An empty string stands in for null so that the context's setProperties receives a
			// non-null value. buildPackages skips a finalize file that is empty.
			if (finalize == null)
				finalize = "";

			DBType db = SQLBuilder.whichDB();
			
			if (db == DBType.ORACLE) {
				Properties props = builder.getProperties();
				OracleContext.setProperties(props, dbVersion, dbUpgrade, dbDesc, packagePath, finalize);
				// Must run after setProperties and before the build, because buildPackages reads
				// the indexed path and file pairs from properties.
				builder.loadFileProperties("oracle");
				System.out.println("\n");
				paramError = false;
				// paramError is false only while this call runs, so any exception thrown from it
				// is reported with a stack trace and exit status 1.
				builder.buildOracleDB(dbUpgrade);
				paramError = true;
			}
			if (db == DBType.SQLSERVER) {
				Properties props = builder.getProperties();
				SQLServerContext.setProperties(props, dbVersion, dbUpgrade, dbDesc, packagePath, finalize);
				builder.loadFileProperties("sqlserver");
				System.out.println("\n");
				paramError = false;
				builder.buildSQLServerDB(dbUpgrade);
				paramError = true;
			}
			if (db == DBType.DB2) {
				Properties props = builder.getProperties();
				DB2Context.setProperties(props, dbVersion, dbUpgrade, dbDesc, packagePath, finalize);
				builder.loadFileProperties("db2");
				System.out.println("\n");
				paramError = false;
				builder.buildDB2DB(dbUpgrade);
				paramError = true;
			}			
			// No vendor flag was set to "true", so this is reported as a parameter error and the
			// usage text is printed.
			if (db == DBType.UNRECOGNIZED) {
				throw(new Exception("Invalid arguments."));
			}
	    }
		catch (Exception e) {
			if (paramError == true) {  // Parameter exception, show the usage list
				usage();
				System.out.println(e);				
			} else {
				System.out.println("\n\n");
				System.out.println(e);				
				e.printStackTrace();
				rc = 1;
			}
		}
		// rc is set to 1 only in the build-failure branch.
		System.exit(rc);
	}	
	
	/**
	 * This method will load all the database commands based on whether they are upgrade
	 * commands or normal commands.
	 */
	protected SQLPackage[] buildPackages(boolean upgrade, DatabaseUtilities.InstalledState databaseState, String prefix, SQLToken[] tokens,
			String vendorPackageName) throws Exception {
		// The drop, create and user scripts are looked up under this path joined to the vendor
		// folder. The prep and finalize scripts are looked up directly under it.
		String packagePath = properties.getProperty("installer.sql.path");

		ArrayList packages = new ArrayList();

		// If we are dealing with an upgrade, then verify that the database is in a proper state
		// to attempt an upgrade and do so.  If not, then produce an error stating that the upgrade will not work.
		if (upgrade) {
			// An upgrade is allowed only from FullyInstalled or RequiresUpgrade. It adds none of
			// the drop, create, user or prep packages, so only the indexed extras and the finalize
			// file run.
			if (databaseState == DatabaseUtilities.InstalledState.FullyInstalled || databaseState == DatabaseUtilities.InstalledState.RequiresUpgrade) {		
			} else {
				throw new Exception("Database is NOT properly installed,  can not perform upgrade against invalid database.");				
			}
		}
		// For a fresh install, drop the database and recreate user permissions as well.
		else {
			// dropall.sql is added only for the four states listed; any other state goes straight
			// to createdb.sql. Packages marked "admin" later run on the DBA connection.
			if (databaseState == DatabaseUtilities.InstalledState.FullyInstalled ||
				    databaseState == DatabaseUtilities.InstalledState.InvalidInstall ||
				    databaseState == DatabaseUtilities.InstalledState.PartiallyUpgraded ||
				    databaseState == DatabaseUtilities.InstalledState.RequiresUpgrade) {
				packages.add(new SQLPackage(new StringBuilder().append(packagePath).append(File.separator).append(vendorPackageName).toString(), 
										"dropall.sql", "admin", "sql", upgrade, tokens));						
			}

			packages.add(new SQLPackage(new StringBuilder().append(packagePath).append(File.separator).append(vendorPackageName).toString(), 
									"createdb.sql", "admin", "sql", upgrade, tokens));
			packages.add(new SQLPackage(new StringBuilder().append(packagePath).append(File.separator).append(vendorPackageName).toString(), 
									"createuser.sql", "admin", "sql", upgrade, tokens));			

			// This is read from system properties, not from the shared properties, and it replaces
			// the default prepdb.sql. PREDB_FILE names the same key.
			String prepDbFile = System.getProperty("prepdb.file");
			
			if (prepDbFile != null && prepDbFile.length() > 0) {
				packages.add(new SQLPackage(packagePath, prepDbFile, "telviro", "sql", upgrade, tokens));
			} else {
				packages.add(new SQLPackage(packagePath, "prepdb.sql", "telviro", "sql", upgrade, tokens));
			}
		}	

		// Example: a fresh install over a FullyInstalled database, with pair 0 set to a.xml and
		// finalize.file set to fin.sql, yields six packages in this order: dropall, createdb,
		// createuser, prepdb.sql, a.xml, fin.sql. processPackages runs them in array order.
		int index = 0;
		String oracleFilePath, oracleFile, oracleFileValue;

		while(true) {
			String extension = "sql";
			oracleFilePath = new StringBuilder().append(prefix).append(".path.").append(String.valueOf(index)).toString();
			String oracleFilePathValue = properties.getProperty(oracleFilePath);
			oracleFile = new StringBuilder().append(prefix).append(".file.").append(String.valueOf(index)).toString();
			oracleFileValue = properties.getProperty(oracleFile);

			if (oracleFilePathValue == null || oracleFilePathValue.length() == 0
					|| oracleFileValue == null || oracleFileValue.length() == 0) { // No or unpaired values, so quit.
				break;
			}

			// The match is case-sensitive, so "A.XML" is still treated as sql. Every extra file
			// runs as the "telviro" user.
			if (oracleFileValue.endsWith(".xml" ))	{
				extension = "xml";
			}

			packages.add(new SQLPackage(oracleFilePathValue, oracleFileValue, "telviro", extension, upgrade, tokens));
			index++;
		}

		// The value is read from the shared properties, not from system properties, so it is only
		// present if setProperties stored it there.
		oracleFileValue = getProperties().getProperty("finalize.file");

		if (oracleFileValue != null && oracleFileValue.length() > 0 ) {
			packages.add(new SQLPackage(packagePath, oracleFileValue, "telviro", "sql", upgrade, tokens));
		}					 

		return((SQLPackage[])packages.toArray(new SQLPackage[0]));
	}
	
	/**
	 * This method is used to go through the extracted packages and call the connection class to execute
	 * these commands.
	 */
	public void processPackages(SQLConnection connection, SQLPackage[] packages, Logger log, boolean hashCheckOnly) throws Exception {
		// Now, lets walk through the list of packages and execute them.
		for (int i = 0; i < packages.length; i++) { 
			String pathOutput;

			// Since we have file paths expressed in non Windows, pull out the last 2 bits.
			pathOutput = getPackageDisplayPath(packages[i].getFilePath());

			// And log what we are entering
			log(log, new StringBuilder().append("Package ").append(i + 1).append(" of ").append(packages.length).append(" (").append(pathOutput).append("/").append(packages[i].getFileName()).append(")").toString());

			for (int j = 0; j < packages[i].getStatementCount(); j++) {
				log(log, new StringBuilder().append("Statement ").append(j + 1).append(" of ").append(packages[i].getStatementCount()).append(": ").append(packages[i].getStatement(j).getAction()).toString());	
				// The connection type is chosen per package: DBA when the package user equals
				// "admin" ignoring case, otherwise CONNECTION_TELVIRO. An exception here stops the
				// remaining statements and packages and skips the validator update.
				connection.execute(packages[i].getStatement(j), packages[i].getUser().compareToIgnoreCase("admin") == 0 ? SQLConnection.ConnectionType.CONNECTION_DBA : SQLConnection.ConnectionType.CONNECTION_TELVIRO);
			} // Done processing statements
		} // Done processing packages

		// Update the validator to match what is in the SQL packages.
		if (!hashCheckOnly) {
			// This runs only after every statement has succeeded, so a failed run leaves the
			// validator unchanged.
			DatabaseUtilities.updateValidator(connection); 
		}
	}
	
	/**
	 * If a log file is not passed in, we will direct these messages to the console.  If we have a logger, then
	 * we will place them in the log.
	 */
	protected void log(Logger log, String message) {
		if (log == null) {
			System.out.println(message);
		}
		else {
			// Messages are written at warn level rather than info.
			log.warn(message);
		}
	}
	
	/**
	 * Wrapper for logging which we do to the console only.
	 */
	public void processPackages(SQLConnection connection, SQLPackage[] packages) throws Exception {
		processPackages(connection, packages, null, false);
	}
	
	protected String getPackageDisplayPath(String path) {
		String linuxSeparator = "/";
		String windowsSeparator = "\\";
		String []splitValues = (String [])null;

		// Start by splitting the file path by the linux value since that is what we use
		// to define the files.  If this does not work, try the windows value.
		if (path.contains(linuxSeparator)) {
			splitValues = path.split(linuxSeparator);
		} else if (path.contains(windowsSeparator)) {
			// The builder produces two backslash characters, which String.split reads as a regex
			// matching one literal backslash.
			splitValues = path.split(new StringBuilder().append(windowsSeparator).append(windowsSeparator).toString());
		}
		
		String pathOutput = "";
		// At least three segments are needed. "/opt/sql/oracle" splits into "", "opt", "sql",
		// "oracle" and gives "sql/oracle", while "sql/oracle" splits into two segments and gives
		// "". A path without either separator also gives "".
		if (splitValues != null && splitValues.length > 2) {
			pathOutput = new StringBuilder().append(splitValues[splitValues.length - 2]).append(linuxSeparator).append(splitValues[splitValues.length - 1]).toString();
		}
		
		return pathOutput;
	}	
	
	protected void buildOracleDB(boolean upgrade) throws Exception {
		// The first string argument is the driver taken from properties. The literals that follow
		// are the driver class name and the JDBC URL prefix that the context receives for this
		// vendor.
		OracleContext oracleContext = new OracleContext(0, "ORACLE Database", 
                properties.getProperty("oracle.driver"), 
                "oracle.jdbc.driver.OracleDriver",
                "jdbc:oracle:thin:@");
		// For Oracle, the extra connect-string argument is the SID. The SQL Server call below
		// passes null, and the DB2 call passes the database name.
		oracleContext.buildConnectString(properties.getProperty("oracle.database.host"), 
										 properties.getProperty("oracle.database.port"), 
										 new String[] { properties.getProperty("oracle.database.sid") });

		OracleDatabaseUtilities databaseUtilities = new OracleDatabaseUtilities(oracleContext,
       			properties.getProperty("oracle.database.name"), 
       			properties.getProperty("oracle.dba.user"), 
       			properties.getProperty("oracle.dba.password"), 
       			properties.getProperty("oracle.login.user"), 
       			properties.getProperty("oracle.login.password"));

		// Specify the tags that will be replaced in the packages by the values in properties.			
		SQLToken[] tokens = buildTokens("oracle");

		// The installed state is checked against database.version before any package is built, so
		// an upgrade request against an invalid database throws before a connection is opened.
		SQLPackage[] packages = buildPackages(upgrade, databaseUtilities.checkInstalledState(properties.getProperty("database.version")), "oracle", tokens, "oracle");
		// The connection opens as DBA but also receives the login credentials, which
		// processPackages needs when it switches to CONNECTION_TELVIRO.
		SQLConnection connection = new SQLConnection(oracleContext, properties.getProperty("oracle.dba.user"), properties.getProperty("oracle.dba.password"), properties.getProperty("oracle.login.user"), properties.getProperty("oracle.login.password"), SQLConnection.ConnectionType.CONNECTION_DBA);
		
		processPackages(connection, packages);
		connection.close();
	}	
	
	protected void buildSQLServerDB(boolean upgrade) throws Exception {
		SQLServerContext sqlserverContext = new SQLServerContext(0, "Microsoft SQL Server", 
                properties.getProperty("sqlserver.driver"), 
                "net.sourceforge.jtds.jdbc.Driver",
                "jdbc:jtds:sqlserver://");

		sqlserverContext.buildConnectString(properties.getProperty("sqlserver.database.host"), 
										 properties.getProperty("sqlserver.database.port"), 
										 null);		

		SQLServerDatabaseUtilities databaseUtilities = new SQLServerDatabaseUtilities(sqlserverContext,
       			properties.getProperty("sqlserver.database.name"), 
       			properties.getProperty("sqlserver.dba.user"), 
       			properties.getProperty("sqlserver.dba.password"), 
       			properties.getProperty("sqlserver.login.user"), 
       			properties.getProperty("sqlserver.login.password"));

		// Specify the tags that will be replaced in the packages by the values in properties.			
		SQLToken[] tokens = buildTokens("sqlserver");
		// The vendor folder is "mssqlsrv", which differs from the "sqlserver" prefix used for
		// property keys.
		SQLPackage[] packages = buildPackages(upgrade, databaseUtilities.checkInstalledState(properties.getProperty("database.version")), "sqlserver", tokens, "mssqlsrv");
		SQLConnection connection = new SQLConnection(sqlserverContext, properties.getProperty("sqlserver.dba.user"), properties.getProperty("sqlserver.dba.password"), properties.getProperty("sqlserver.login.user"), properties.getProperty("sqlserver.login.password"), SQLConnection.ConnectionType.CONNECTION_DBA);

		processPackages(connection, packages);
		connection.close();		
	}	
	
	protected void buildDB2DB(boolean upgrade) throws Exception {
		DB2Context db2Context = new DB2Context(0, "DB2 Database", 
                properties.getProperty("db2.driver"), 
                "com.ibm.db2.jcc.DB2Driver",
                "jdbc:db2://");
		db2Context.buildConnectString(properties.getProperty("db2.database.host"), 
										properties.getProperty("db2.database.port"), 
										new String[] { properties.getProperty("db2.database.name") });

		DB2DatabaseUtilities databaseUtilities = new DB2DatabaseUtilities (db2Context,
				properties.getProperty("db2.database.name"), 
       			properties.getProperty("db2.dba.user"), 
       			properties.getProperty("db2.dba.password"), 
       			properties.getProperty("db2.login.user"), 
       			properties.getProperty("db2.login.password"));

		// Specify the tags that will be replaced in the packages by the values in properties.			
		SQLToken[] tokens = buildTokens("db2");
		// The DB2 prefix and the vendor folder are the same name, "db2".
		SQLPackage[] packages = buildPackages(upgrade, databaseUtilities.checkInstalledState(properties.getProperty("database.version")), "db2", tokens, "db2");
		SQLConnection connection = new SQLConnection(db2Context, properties.getProperty("db2.dba.user"), properties.getProperty("db2.dba.password"), properties.getProperty("db2.login.user"), properties.getProperty("db2.login.password"), SQLConnection.ConnectionType.CONNECTION_DBA);
		
		processPackages(connection, packages);
		connection.close();		
	}
	
	protected SQLToken[] buildTokens(String prefix) {
		return(buildTokens(properties, prefix));
	}

	/**
	 * This method is static so that callers can supply their own Properties. Keys are built from
	 * the prefix, so "db2" reads db2.database.name, db2.database.file, db2.login.user and
	 * db2.login.password. Missing values become empty strings through newToken. The DB size is a
	 * fixed literal, and the install-date value is encoded from the current time on each call.
	 */
	public static SQLToken[] buildTokens(Properties properties, String prefix) {
		SQLToken[] tokens;
		tokens = new SQLToken[] {
			newToken("\\x24USER_CURRENT_DATABASE_VERSION\\x24", properties.getProperty("database.version")),  
			newToken("\\x24USER_CURRENT_DATABASE_VERSION_DESCRIPTION\\x24", properties.getProperty("database.description")),  
			newToken("\\x24USER_DATABASE_DB_NAME\\x24", properties.getProperty(new StringBuilder().append(prefix).append(".database.name").toString())),  
			newToken("\\x24USER_DATABASE_DB_FILE\\x24", properties.getProperty(new StringBuilder().append(prefix).append(".database.file").toString())),
			newToken("\\x24USER_DATABASE_DB_SIZE\\x24", "10"),
			newToken("\\x24USER_DATABASE_TELVIRO_ACCOUNT\\x24", properties.getProperty(new StringBuilder().append(prefix).append(".login.user").toString())),
			newToken("\\x24USER_DATABASE_TELVIRO_PASSWORD\\x24", properties.getProperty(new StringBuilder().append(prefix).append(".login.password").toString())),
			newToken("\\x24USER_LICENSE_INSTALL_DATE\\x24", new LicenseSecurity().encodeInstall(new Date().getTime()))
		};
		
		return(tokens);
	}	
	
	/**
	 * The checks run in a fixed order. If both oracle.build and db2.build are "true" in any case,
	 * ORACLE is returned. A value other than "true" counts as unset.
	 */
	public static DBType whichDB() {
	    String oracle = System.getProperty(ORACLE_BUILD);
	    String sqlserver = System.getProperty(SQLSERVER_BUILD);
	    String db2 = System.getProperty(DB2_BUILD);
	    
		if (oracle != null && oracle.equalsIgnoreCase("true")) { 
			return(DBType.ORACLE);
		}
		
		if (sqlserver != null && sqlserver.equalsIgnoreCase("true")) {
			return(DBType.SQLSERVER);
		}
		
		if (db2 != null && db2.equalsIgnoreCase("true")) {
			return(DBType.DB2);
		}		

		return(DBType.UNRECOGNIZED);
	}

	public static SQLToken newToken(String token, String value) {
		// Maps a null value to an empty string, so a missing property replaces its token with
		// nothing.
		return(new SQLToken(token, value == null ? "" : value));
	}

	/**
	 * These property keys are read by whichDB. Each one selects a vendor when it is set to "true".
	 */
	public static final String ORACLE_BUILD = "oracle.build";
	public static final String SQLSERVER_BUILD = "sqlserver.build";
	public static final String DB2_BUILD = "db2.build";
	public static final String PREDB_FILE = "prepdb.file";

}
