/*
 * Builds a JDBC connection setup for one of four database types from installer properties and uses
 * it to report the installation state and the scripts already recorded in the change log. The
 * constructor stores the properties and type, then initDriver creates, loads and configures the
 * type's DriverContext, then buildUtility wraps that context in the matching DatabaseUtilities;
 * both later steps read the stored fields, so that order is required. Connections use the per-type
 * login credentials, and readCurrentUpdateFiles feeds the no-argument parseUpdateFiles, which
 * groups recorded script names by folder.
 */
package com.mitebex.installer.support.jdbc.helper;

import com.mitebex.installer.database.DB2DatabaseUtilities;
import com.mitebex.installer.database.DatabaseUtilities;
import com.mitebex.installer.database.OracleDatabaseUtilities;
import com.mitebex.installer.database.PostgreSQLDatabaseUtilities;
import com.mitebex.installer.database.SQLServerDatabaseUtilities;
import com.mitebex.installer.support.jdbc.DB2Context;
import com.mitebex.installer.support.jdbc.DriverContext;
import com.mitebex.installer.support.jdbc.OracleContext;
import com.mitebex.installer.support.jdbc.PostgreSQLContext;
import com.mitebex.installer.support.jdbc.SQLBuilder;
import com.mitebex.installer.support.jdbc.SQLServerContext;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * This class is used to create a Db connection, gather information about the précised installation state, and read the database change log.
 * 
 *
 */
public class DatabaseReader {
	/**
	 * Holds every setting read here, under keys prefixed per database type (for example
	 * oracle.login.user) plus the shared database.upgrade, database.patch and database.version
	 * keys.
	 */
	private Properties properties;
	private SQLBuilder.DBType dbType;
	/**
	 * Set only by initDriver after the driver loads and its connect string is built; buildUtility
	 * and createDBConnection read it.
	 */
	private DriverContext driver;
	private DatabaseUtilities util;
	
	public DatabaseReader(SQLBuilder.DBType dbType, Properties properties) throws Exception{
		this(dbType,properties,false);
	}
    
	/**
	 * useClassLoader true loads the driver class through this class's own class loader; false uses
	 * the jar location from the <type>.driver property.
	 */
	public DatabaseReader(SQLBuilder.DBType dbType, Properties properties, boolean useClassLoader) throws Exception{
		this.setProperties(properties);
		this.setDBType(dbType);
		//Initializes the driver
		initDriver(useClassLoader);
		DatabaseUtilities util = buildUtility();
		// Fails fast when no utility matches the type, so every constructed reader has a non-null
		// util.
		if(util != null){
			this.setUtil(util);
		}else{
			throw new Exception("Failed to build utility for type: " + dbType);
		}
	}
	
    /**
     * Each branch casts the stored driver to the context subtype that initDriver built for the
     * same type, so the two type checks must stay in step or a ClassCastException follows; it
     * returns null for any other type.
     */
    protected DatabaseUtilities buildUtility(){
        if(this.getDBType() == SQLBuilder.DBType.ORACLE){	
			return new OracleDatabaseUtilities((OracleContext)this.getDriver(), 
					getProperties().getProperty("oracle.database.name"), 
					getProperties().getProperty("oracle.dba.user"), 
					getProperties().getProperty("oracle.dba.password"), 
					getProperties().getProperty("oracle.login.user"), 
					getProperties().getProperty("oracle.login.password"));
		}else if(this.getDBType() == SQLBuilder.DBType.SQLSERVER){
			SQLServerDatabaseUtilities util = new SQLServerDatabaseUtilities( 
					(SQLServerContext)this.driver,
					getProperties().getProperty("sqlserver.database.name"), 
					getProperties().getProperty("sqlserver.dba.user"), 
					getProperties().getProperty("sqlserver.dba.password"), 
					getProperties().getProperty("sqlserver.login.user"), 
					getProperties().getProperty("sqlserver.login.password"));
			return util;
		} else if(this.getDBType() == SQLBuilder.DBType.DB2){
			DB2DatabaseUtilities util = new DB2DatabaseUtilities(
					(DB2Context)this.driver,
					getProperties().getProperty("db2.database.name"), 
					getProperties().getProperty("db2.dba.user"), 
					getProperties().getProperty("db2.dba.password"), 
					getProperties().getProperty("db2.login.user"), 
					getProperties().getProperty("db2.login.password"));
			return util;
		} else if(this.getDBType() == SQLBuilder.DBType.POSTGRESQL){
			return new PostgreSQLDatabaseUtilities(
					(PostgreSQLContext)this.driver,
					getProperties().getProperty("postgresql.database.name"), 
					getProperties().getProperty("postgresql.dba.user"), 
					getProperties().getProperty("postgresql.dba.password"), 
					getProperties().getProperty("postgresql.login.user"), 
					getProperties().getProperty("postgresql.login.password"));
		}
		return null;
	}

    /**
     * Reads the credentials from <prefix>.login.user and <prefix>.login.password, using the type's
     * getPrefix value, rather than the DBA account.
     */
    public Connection createDBConnection() throws Exception{
        String dbPrefix = getDBType().getPrefix();
        
        String username = getProperties().getProperty(dbPrefix+".login.user");
        String password = getProperties().getProperty(dbPrefix+".login.password");
        return createDBConnection(username, password);
    }

	/**
	 * Both values must be non-null, since Properties, as a Hashtable, rejects null values with a
	 * NullPointerException; the URL is the connect string initDriver built.
	 */
	public Connection createDBConnection(String username, String password) throws Exception{
		DriverContext driver = getDriver();

		Properties connectionProperties = new Properties();

		connectionProperties.put("user", username);
		connectionProperties.put("password", password);
		return DriverManager.getConnection(driver.getConnectString(), connectionProperties);
	}

	public DatabaseUtilities.InstalledState getDBInstallationState() throws Exception{
	    String updateMode = getProperties().getProperty("database.upgrade");
        String patchMode = getProperties().getProperty("database.patch");
        
        // parseBoolean is true only for "true" in any letter case, so a missing or other value
        // counts as false; either flag being true selects update or patch mode.
        boolean isUpdateOrPatch = Boolean.parseBoolean(updateMode);
        isUpdateOrPatch = isUpdateOrPatch || Boolean.parseBoolean(patchMode);
        
        return getUtil().checkInstalledState(isUpdateOrPatch, properties.getProperty("database.version"));
	}

	/**
	 * Example DB2 Connect string: jdbc:db2://localhost:50000/mydb
	 * @param useClassLoader
	 * @throws Exception
	 */
	protected void initDriver(boolean useClassLoader) throws Exception{
		DriverContext driver = null;

		// Picks the context class, driver class name and URL prefix by type and collects the
		// type-specific extra connect-string parameters: the SID for Oracle, the database name for
		// DB2 and PostgreSQL, and none (null) for SQL Server.
		String[] extraParams = null;
		if(getDBType() == SQLBuilder.DBType.ORACLE){
			String driverLocation  = getProperties().getProperty("oracle.driver");
			if(useClassLoader){
				driver = new OracleContext(0, "ORACLE Database", 
						this.getClass().getClassLoader() ,
						"oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@");
			}else{
				driver = new OracleContext(0, "ORACLE Database", 
						driverLocation,
						"oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@");
			}
			String sid = getProperties().getProperty("oracle.database.sid");
			extraParams = new String[] { sid };
		}else if(getDBType() == SQLBuilder.DBType.SQLSERVER){
			String driverLocation  = getProperties().getProperty("sqlserver.driver");
			if(useClassLoader){
				driver = new SQLServerContext(0, "Microsoft SQL Server", 
						this.getClass().getClassLoader() ,
						"net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://");
			}else{
				driver = new SQLServerContext(0, "Microsoft SQL Server", 
						driverLocation,
						"net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://");
			}
		}else if(getDBType() == SQLBuilder.DBType.DB2){
			String driverLocation  = getProperties().getProperty("db2.driver");
			if(useClassLoader){
				driver = new DB2Context(0, "DB2 Database", 
						this.getClass().getClassLoader() ,
						"com.ibm.db2.jcc.DB2Driver", "jdbc:db2://");
			}else{
				driver = new DB2Context(0, "DB2 Database", 
						driverLocation,
						"com.ibm.db2.jcc.DB2Driver", "jdbc:db2://");
			}
			String dbName = getProperties().getProperty("db2.database.name");
			extraParams = new String[] { dbName };
		}else if(getDBType() == SQLBuilder.DBType.POSTGRESQL){
			if(useClassLoader){
				driver = new PostgreSQLContext(0, "PostgreSQL Database", this.getClass().getClassLoader(),
						"org.postgresql.Driver", "jdbc:postgresql://");
			}else{
				driver = new PostgreSQLContext(0, "PostgreSQL Database", getProperties().getProperty("postgresql.driver"),
						"org.postgresql.Driver", "jdbc:postgresql://");
			}
			extraParams = new String[] { getProperties().getProperty("postgresql.database.name") };
		}else{
		    throw new Exception("Unknown DB type.");
		}
	
		// Host and port come from <prefix>.database.host and <prefix>.database.port for every
		// type.
		String dbPrefix = getDBType().getPrefix();
		String host = getProperties().getProperty(dbPrefix+".database.host");
		String port = getProperties().getProperty(dbPrefix+".database.port");
		
		// The driver is loaded before the connect string is built, and the field is set last, so
		// it is only assigned once both succeed.
		driver.load();
		driver.buildConnectString(host, port, extraParams);
		this.setDriver(driver);
	}
	
	/**
	 * Groups file names by the path of each file's grandparent directory, in first-seen order; for
	 * example sql/01.04.02/oracle/0001.sql goes under key sql/01.04.02 with value 0001.sql. Each
	 * path needs a parent directory, since getParentFile returns null otherwise.
	 */
	public LinkedHashMap<String, List<String>> parseUpdateFiles(List<String> filePaths){
		LinkedHashMap<String, List<String>> appliedMap = new LinkedHashMap<String, List<String>>();
		for (String path : filePaths) {
			File pathFile = new File(path);
			String scriptFilename = pathFile.getName();
			String tagName = pathFile.getParentFile().getParent();
			List<String> tagFiles = appliedMap.get(tagName);

			if(tagFiles == null){
				tagFiles = new ArrayList<String>();
			}
			tagFiles.add(scriptFilename);
			// Putting an existing key again keeps its original position in the LinkedHashMap.
			appliedMap.put(tagName, tagFiles);
		}
		
		return appliedMap;
	}
	
	/**
	 * Unlike the overload, this keys by the immediate parent folder's name only, so
	 * x/01.04.02/0001.sql goes under 01.04.02; an empty change log yields an empty map.
	 */
	public LinkedHashMap<String, List<String>> parseUpdateFiles() throws Exception {
		LinkedHashMap<String, List<String>> appliedMap = new LinkedHashMap<String, List<String>>();
		List<String> filePaths = readCurrentUpdateFiles();
		if(filePaths.size() > 0){
			for (String path : filePaths) {
				File pathFile = new File(path);
				String scriptFilename = pathFile.getName();
				List<String> tagFiles = appliedMap.get(pathFile.getParentFile().getName());

				if(tagFiles == null){
					tagFiles = new ArrayList<String>();
				}
				tagFiles.add(scriptFilename);
				appliedMap.put(pathFile.getParentFile().getName(), tagFiles);
			}
		}
		return appliedMap;
	}

	public List<String> readCurrentUpdateFiles() throws Exception {
		final String TABLE_DATABASE_CHANGE_LOG = "DATABASECHANGELOG";
		final String SQL_QUERY_DISTINCT_FILENAMES = "SELECT DISTINCT filename FROM " + TABLE_DATABASE_CHANGE_LOG;
		List<String> descriptions = new ArrayList<String>();
        try {
            Connection conn = createDBConnection();
            DatabaseMetaData meta = conn.getMetaData();
            // Checking the metadata first makes a database without the change-log table return an
            // empty list instead of failing the query.
            ResultSet resultSet = meta.getTables(null, null, TABLE_DATABASE_CHANGE_LOG, new String[] { "TABLE" });
            if (resultSet.next()) {
                Statement stmt = conn.createStatement();
                // DISTINCT returns each recorded file once; with no ORDER BY, the order is
                // whatever the database returns.
                ResultSet rs = stmt.executeQuery(SQL_QUERY_DISTINCT_FILENAMES);
                while (rs.next()) {
                    descriptions.add(rs.getString(1));
                }
            }
            conn.close();
            return descriptions;
        } catch (Exception exception) {
            throw exception;
        }
	}
	
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public SQLBuilder.DBType getDBType() {
		return dbType;
	}

	public void setDBType(SQLBuilder.DBType dbType) {
		this.dbType = dbType;
	}

	public DriverContext getDriver() {
		return driver;
	}
	
	protected void setDriver(DriverContext driver) {
		this.driver = driver;
	}
	
	public DatabaseUtilities getUtil() {
		return util;
	}

	public void setUtil(DatabaseUtilities util) {
		this.util = util;
	}
}
