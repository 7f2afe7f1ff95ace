package com.mitebex.installer.database;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.licensing.MessageCipher;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.mitebex.installer.support.jdbc.DriverContext;
import com.mitebex.installer.support.jdbc.SQLConnection;
import com.mitebex.installer.support.jdbc.SQLStatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This abstract class defines the contract we will use for handling database
 * specific details associated with the installer/uninstaller and database
 * component of the upgrader.
 * <p>
 * Implementations report the last fully installed version of the PRODUCT
 * database as well as the package and statement indexes used to locate
 * the last installed step of an upgrade set.
 * 
 */
public abstract class DatabaseUtilities {
   /**
    * DBMS families recognised by getCurrentDBMS. The driver keyword is the substring sought in the
    * JDBC product name and the key into the support matrix.
    */
   public enum TelviRoSupportedDBMS
   {
      ORACLE
      {
         public String getDriverKeyword()
         {
            return "Oracle";
         }
         public String getPrefix()
         {
            return "oracle";
         }
      }, SQLSERVER
      {
         public String getDriverKeyword()
         {
            return "SQL Server";
         }
         public String getPrefix()
         {
            return "sqlserver";
         }
      }, DB2
      {
         public String getDriverKeyword()
         {
            return "DB2";
         }
         public String getPrefix()
         {
            return "db2";
         }
      }, UNSUPPORTED
      {
         // UNSUPPORTED keeps the default empty driver keyword, and its prefix is null.
         public String getPrefix()
         {
            return null;
         }
      };      
      /**
       * Default keyword, used only by UNSUPPORTED. An empty string is contained in every name, so
       * getCurrentDBMS never matches on it.
       */
      public String getDriverKeyword()
      {
         return "";
      }
      public abstract String getPrefix();
   }
   
	
	
	
	/**
	 * Numeric DBMS codes, in the same order as the enum constants above.
	 */
	public static final int ORACLE_DB = 0;
	public static final int MSSQLSRV_DB = 1;
	public static final int DB2_DB = 2;
	// install option definitions
	public static final String CREATE_AUTO = "auto";
	public static final String CREATE_SCRIPT = "script";
	public static final String CREATE_SKIP = "skip";
	
	/**
	 * Enumerated type offering the current installed state of the database
	 * against a specific version of the associated PRODUCT installer.
	 *
	 */
	public enum InstalledState {
		/**
		 * The database has not been created yet.
		 */
		NoDatabase,
		/**
		 * The database exists but the login user has not been created yet.
		 */
		NoUser,
		/**
		 * The database and user exist but no content has been installed yet.
		 */
		NoContent,
		/**
		 * There is existing content in the database that the installer does not
		 * have oversight for and must rely on manual intervention to upgrade.
		 */
		NonStandardContent,
		/**
		 * Something is wrong with the database and requires manual intervention
		 * to repair.
		 */
		InvalidInstall,
		/**
		 * If something goes wrong in the middle of an existing upgrade or an
		 * upgrade is already in process, we might find an installation that
		 * has a half-completed or unknown/undetectable upgrade status
		 */
		PartiallyUpgraded,
		/**
		 * The database is fully installed and ready to upgrade.
		 */
		RequiresUpgrade,
		/**
		 * The database is fully installed and up to date with the currently
		 * available upgrades.
		 */
		FullyInstalled,
	}

	/**
	 * Specifies what driver type we will be connecting with
	 */
	private DriverContext driver = null;

	/**
	 * Indicates the last exception raised if an operation produces an error.
	 * This is necessary so that users can access to fields within the
	 * exception directly that would be otherwise lost converting it to
	 * an installer specific exception.
	 */
	private Exception lastException = null;

	/**
	 * Specifies what version of the database we are currently working on
	 */
	private String version = null;

	/**
	 * Name of the database we are going to be working with
	 */
	private String database = null;
	/**
	 * Master user of the database with privileges to create database containers
	 */
	private String adminUser = null;
	/**
	 * Password of the admin user
	 */
	private String adminPassword = null;
	/**
	 * User that the installer will use for regular login, with limited
	 * permissions on the database.
	 */
	private String loginUser = null;
	/**
	 * Password of the login user
	 */
	private String loginPassword = null;

	/**
	 * Default constructor
	 * 
	 * @param driver define which driver we're working with
	 * @param database define the dbName
	 * @param adminUser define the use we'll run management queries with
	 * @param adminPassword define the password for the adminUser
	 * @param loginUser define the user we'll use to run regular queries with
	 * @param loginPassword define the password for the loginUser
	 */
	public DatabaseUtilities(DriverContext driver, String database, String adminUser, String adminPassword, String loginUser, String loginPassword) {
		this.driver = driver;
		this.database = database;
		this.adminUser = adminUser;
		this.adminPassword = adminPassword;
		this.loginUser = loginUser;
		this.loginPassword = loginPassword;
	}

	/**
	 * Getter for the lastException
	 * @return the lastException raised during the execute method
	 */
	public Exception getLastException() {
		return lastException;
	}

	/**
	 * Administrative users are for procedural use only and should be used
	 * to create database containers and schemes.
	 * @return the connection object for the adminUser
	 * @throws an Exception on error
	 */
	protected Connection getAdminConnection() throws Exception {
		return getConnection(adminUser, adminPassword);
	}

	/**
	 * Login users are limited to specific permissions for the database
	 * scheme.  This user will allow the application to communicate with
	 * the database.
	 * @return the connection object for the loginUser
	 * @throws an Exception on error
	 */
	protected Connection getLoginConnection() throws Exception {
		return getConnection(loginUser, loginPassword);
	}

	private Connection getConnection(String username, String password) throws Exception {
		// Admin and login connections share the connect string; only the credentials differ.
		driver.load();
		return DriverManager.getConnection(driver.getConnectString(), username, password);
	}
	
	/**
	 * Performs a basic connectivity test to see if the database exists and
	 * the user has access.
	 * @return true if the connection is successful or false otherwise
	 */
	public boolean testConnection() {
		// Defaults to testing with the admin user.
		return testConnection(true);
	}

	/**
	 * Performs a basic connectivity test to see if the database exists and
	 * the user has access.
	 * @param adminTest indicates if we should use the admin user for the
	 * test.  If it is false, then the login user will be used instead.
	 * @return true if the connection is successful or false otherwise
	 */
	public boolean testConnection(boolean adminTest) {
		boolean result = true;
		Connection test = null;
		try {
			// The connection is only opened and closed. Any failure, such as wrong credentials,
			// yields false with the cause kept in lastException.
			test = adminTest ? getAdminConnection() : getLoginConnection();
			test.close();
		} catch (Exception e) {
			// assume the exception is sufficient to notify the caller of the problem
			lastException = e;
			Logger.getLogger("global").log(Level.ALL, e.getMessage());
			result = false;
		}
		return result;
	}
	
	/**
	 * Getter for the version
	 * @return the last upgrade version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Setter for the version
	 * @param v the new version string which defines the target of the
	 * database upgrade
	 */
	protected void setVersion(String v) {
		version = v;
	}
	
	/**
	 * Getter for the database name
	 * @return the database name
	 */
	protected String getDatabase() {
		return database;
	}

	/**
	 * Getter for the admin user
	 * @return the admin user
	 */
	protected String getAdminUser() {
		return adminUser;
	}

	/**
	 * Getter for the admin password
	 * @return the admin password
	 */
	protected String getAdminPassword() {
		return adminPassword;
	}

	/**
	 * Getter for the login user
	 * @return the login user
	 */
	protected String getLoginUser() {
		return loginUser;
	}

	/**
	 * Getter for the login password
	 * @return the login password
	 */
	protected String getLoginPassword() {
		return loginPassword;
	}
	
	protected DriverContext getDriver() {
		return driver;
	}
	
	/**
	 * All inheriting classes should call this method to check what the
	 * specific state of the installation is prior to calling any install
	 * or upgrade operations.
	 * @param currentVersion indicates what version of the database we
	 * are planning to install or upgrade to.
	 * @return an indication of the current state of the installation
	 * for the container, user, and content management
	 */
	public InstalledState checkInstalledState(String currentVersion) throws Exception {
		return checkInstalledState(false, currentVersion);
	}

	/**
	 * All inheriting classes should call this method to check what the
	 * specific state of the installation is prior to calling any install
	 * or upgrade operations.
	 * @param skipAdmin indicates that the checks which use the admin user
	 * login should be skipped.  This is necessary if the provided admin user
	 * does not have access to the database.
	 * @param currentVersion indicates what version of the database we
	 * are planning to install or upgrade to.
	 * @return an indication of the current state of the installation
	 * for the container, user, and content management
	 */
	public InstalledState checkInstalledState(boolean skipAdmin, String currentVersion) throws Exception {
		/**
		 * This whole method is designed to be set up so that as step of the
		 * installation is executed, the next call to it should return the
		 * next step that should be accomplished.
		 */
		InstalledState installedState = InstalledState.FullyInstalled;
		Connection adminConnection = null;
		Connection loginConnection = null;
		Statement adminStatement = null;
		Statement loginStatement = null;
		try {
			// With skipAdmin, no admin connection is opened and the database and user checks are
			// bypassed, so the login user is assumed to exist.
			if(!skipAdmin) {
				adminConnection = getAdminConnection();
				adminStatement = adminConnection.createStatement();
			}
			// Each check runs only if every earlier one passed. An invalid history is reported
			// before an in-progress upgrade, and that before a version mismatch, so
			// requiresUpgrade runs only on a consistent history.
			if(!skipAdmin && !databaseExists(adminStatement)) {
				installedState = InstalledState.NoDatabase;
			} else if(!skipAdmin && !userExists(adminStatement)) {
				installedState = InstalledState.NoUser;
			} else {
				loginConnection = getLoginConnection();
				loginStatement = loginConnection.createStatement();
				// Without RELEASE_HISTORY, other tables owned by the login user make this
				// NonStandardContent rather than NoContent.
				if(!contentExists(loginStatement)) {
					if(nonStandardContentExists(loginStatement)) {
						installedState = InstalledState.NonStandardContent;
					} else {
						installedState = InstalledState.NoContent;
					}
				} else if(!installValid(loginStatement)) {
					installedState = InstalledState.InvalidInstall;
				} else if(upgradeInProgress(loginStatement)) {
					installedState = InstalledState.PartiallyUpgraded;
				} else if(requiresUpgrade(loginStatement, currentVersion)) {
					installedState = InstalledState.RequiresUpgrade;
				}
			}
		} catch (Exception e) {
			Logger.getLogger("global").log(Level.ALL, e.getMessage());
			// re-throw the exception so the installer can handle it
			throw e;
		} finally {
		    // Resources are closed in reverse order of opening. Each may be null because skipAdmin
		    // is set or an earlier step ended the try.
		    if (loginStatement != null)
		    {
		        loginStatement.close();
		    }
		    if (loginConnection != null)
		    {
		        loginConnection.close();
		    }
		    if (adminStatement != null)
		    {
		        adminStatement.close();
		    }
		    if (adminConnection != null)
		    {
		        adminConnection.close();
		    }
		}
		// FullyInstalled is returned only when every check passed and the versions match.
		return installedState;
	}

	/**
	 * Wrapper for getRowCount() that will inject null as the where string
	 * @param stmt specifies which statement our connection is currently executing
	 * @param object specifies which table we're going to query.
	 * @return the number of rows found in the table
	 */
	public int getRowCount(Statement stmt, String object) throws Exception {
		return getRowCount(stmt, object, null);
	}

	/**
	 * Performs a very generic count statement for determining if there is
	 * content available anywhere in this database.
	 * @param stmt used to execute the query for determining the status
	 * @param container this is a string defining the table(s)/view(s) that
	 * will be queried.  A join is an acceptable value for this.
	 * @param where a where clause for the entire query, or null/empty for none
	 * @return the number of rows found in the table
	 */
	protected int getRowCount(Statement stmt, String container, String where) throws Exception {		
	        // container and where are inserted verbatim, and a null or empty where drops the
	        // clause. Example: ("T", "A = 1") gives SELECT Count(*) AS resultSize FROM T WHERE A =
	        // 1.
	        String sql = "SELECT Count(*) AS resultSize FROM " + container + (where != null && where.length() > 0 ? " WHERE " + where : "");
		ResultSet resultSet = stmt.executeQuery(sql);
		// COUNT(*) always yields exactly one row.
		resultSet.next();
		return resultSet.getInt("resultSize");
	}
	
	public abstract String getCurrentDBVersion(Statement statement) throws Exception;
	
	public abstract String getPartialDBVersion(Statement statement) throws Exception;
	
    
	public abstract String getStatus(Statement stmt, String version) throws Exception;

	public abstract int getPackageIndex(Statement stmt, String version) throws Exception;

	public abstract int getStatementIndex(Statement stmt, String version) throws Exception;
	
	public abstract boolean contentExists(Statement stmt) throws Exception;

	public abstract boolean nonStandardContentExists(Statement stmt) throws Exception;

	public boolean requiresUpgrade(Statement stmt, String currentVersion) throws Exception {
		// Any difference, not only an older database, counts as needing an upgrade; case is
		// ignored. An empty current version, meaning nothing is INSTALLED, also differs.
		if(getCurrentDBVersion(stmt).equalsIgnoreCase(currentVersion)) {
			return false;
		}
		return true;
	}

	public abstract boolean databaseExists(Statement stmt) throws Exception;

	public boolean dbfFileExists(String dbfFile) throws Exception {
		Connection adminConnection = getAdminConnection();
		try {
			Statement adminStatement = adminConnection.createStatement();
			return dbfFileExists(adminStatement, dbfFile);
		} finally {
			adminConnection.close();
		}
	}

	public abstract boolean dbfFileExists(Statement stmt, String dbfFile) throws Exception;
	
	public boolean userExists() throws Exception {
		Connection adminConnection = getAdminConnection();
		try {
			Statement adminStatement = adminConnection.createStatement();
			return userExists(adminStatement);
		} finally {
			adminConnection.close();
		}
	}

	public abstract boolean userExists(Statement stmt) throws Exception;

	public abstract boolean installValid(Statement stmt) throws Exception;

	public abstract boolean upgradeInProgress(Statement stmt) throws Exception;
	
	/**
	 * Issues an update to the <b>encoded_licenses</b> table with a message with
	 * the polling type identified as <b>VALIDATOR</b>.
	 * 
	 * @param <code>conn</code> A <code>SQLConnection</code> with an TelviRo server / database.
	 */
	public static void updateValidator(SQLConnection conn) throws Exception	{
		// A closed or invalid connection makes this a silent no-op.
		if(!conn.isOpenAndValid())
			return;
		
		ResultSet rs = null;
		int active = 0, inactive = 0;
		String encodedMessage = null;
		
		rs = conn.executeWithResults(new SQLStatement("select COUNT(*) as resultSize from ENCODED_LICENSES where STATUS = 'VALIDATOR' ", false), SQLConnection.ConnectionType.CONNECTION_TELVIRO);
			rs.next();
		
		if( rs.getInt("resultSize") != 1)
			return; // no single validator record, so nothing to update
		
		// Counts are taken only after exactly one VALIDATOR row has been found.
		rs = conn.executeWithResults(new SQLStatement("select COUNT(*) as resultSize from ENCODED_LICENSES where STATUS = 'ACTIVE' ", false), SQLConnection.ConnectionType.CONNECTION_TELVIRO);
		rs.next();
		active = rs.getInt("resultSize");
		
		rs = conn.executeWithResults(new SQLStatement("select COUNT(*) as resultSize from ENCODED_LICENSES where STATUS = 'INACTIVE' ", false), SQLConnection.ConnectionType.CONNECTION_TELVIRO);
		rs.next();
		inactive = rs.getInt("resultSize");
		
		try
		{
			MessageCipher mc = new MessageCipher();
            UniversalTripleDES tdes = new UniversalTripleDES();
            tdes.initialize();
			mc.setCipher(tdes);
			// Example: 3 ACTIVE and 1 INACTIVE rows encode the text "ACTIVE 3 INACTIVE 1".
			encodedMessage = mc.encode("ACTIVE "+ active +" INACTIVE "+ inactive);
			// Only the VALIDATOR row is overwritten. Any cipher or update failure is swallowed
			// below.
			conn.execute( new SQLStatement("UPDATE ENCODED_LICENSES set ENCODED_LICENSE_CODE = '" + encodedMessage + "' "
				+ "where STATUS = 'VALIDATOR'", false), SQLConnection.ConnectionType.CONNECTION_TELVIRO);
		}
		catch (Exception e)
		{
			// a failed validator update is ignored
		}
	}
	
   /**
    * Connects to the TelviRo database (using the admin credentials, or the login credentials if the
    * admin connection fails) and queries it for its DBMS name and major version.  The supported version
    * for that DBMS is looked up in the supportMatrix and compared to the version reported by the database.
    * 
    * @param supportMatrix a Map of supported major versions keyed on the DBMS driver keyword
    *                      (e.g. an entry for Oracle 10g would have the key 'Oracle' and the value 10)
    * @return true if the supported version for the current DBMS matches the version reported by the database,
    *         false if it doesn't or if there was a problem querying the database
    */
   public boolean assertSupportedDBMSVersion(Map<String, Integer> supportMatrix)
	{
      // Cleared first, because each stage below judges failure by whether lastException became
      // set.
      lastException = null;
      
      Connection conn = null;
      
      try
      {
         conn = getAdminConnection();
      }
      catch (Exception e)
      {
         // The login user is the fallback. The admin failure is not recorded; only a login failure
         // ends the check.
         try
         {
            conn = getLoginConnection(); // try using login credentials
         }
         catch (Exception loginException)
         {
            lastException = loginException;
         }
         
      }
      
      if (lastException != null) // if problems getting TelviRo connection...
      {
         return false;
      }
      
      try
      {
         return checkSupportedDBMSVersion(conn, supportMatrix);
      }
      finally
      {
         try
         {
            conn.close();
         }
         catch (Exception closeException)
         {
            // a failure to close the connection does not change the result
         }
      }
	}

   private boolean checkSupportedDBMSVersion(Connection conn, Map<String, Integer> supportMatrix)
   {
      
      int supportedVersion;
            
      try
      {
         TelviRoSupportedDBMS currentDBMS = getCurrentDBMS(conn);
         // getCurrentDBMS returns null and sets lastException for an unrecognised product or a
         // metadata failure.
         if(lastException != null)
         {
            return false;
         }
         
         // A DBMS missing from supportMatrix gives null. Unboxing it to int throws, which is
         // caught below and yields false.
         supportedVersion = supportMatrix.get(currentDBMS.getDriverKeyword());         
         // pick up the supported version entry based on the current DBMS driver keyword
         
         int currentVersion = getDBMSMajorVersion(conn);
         
         // Only an exact major-version match passes, so a newer version is rejected too. A failed
         // lookup gives -1, which fails unless the matrix holds -1.
         if (supportedVersion == currentVersion)
            return true;
      }
      catch (Exception e)
      {        
         lastException = e;
      }
      
      return false;
	}

	/**
	 * @param conn an open connection.  On failure, will return null and set the
	 * lastException to the raised exception.
	 * @return the TelviRoSupportedDBMS if we support the DBMS type, or null if we don't
	 * (in which case lastException is set to a FoundationRuntimeException)
	 */
   public TelviRoSupportedDBMS getCurrentDBMS(Connection conn)
   {
      lastException = null;
	   try
      {
		   // Matched by substring in the order Oracle, SQL Server, DB2; the first keyword found in
		   // the product name wins.
		   String productName = conn.getMetaData().getDatabaseProductName();
		   
		   if (productName.contains(TelviRoSupportedDBMS.ORACLE.getDriverKeyword()))
		   {
		      return TelviRoSupportedDBMS.ORACLE;
		   }
		   if (productName.contains(TelviRoSupportedDBMS.SQLSERVER.getDriverKeyword()))
		   {
		      return TelviRoSupportedDBMS.SQLSERVER;
		   }
		   if (productName.contains(TelviRoSupportedDBMS.DB2.getDriverKeyword()))
		   {
		      return TelviRoSupportedDBMS.DB2;
		   }
		   // if we fell through, we have a DBMS that is not supported
		   lastException = new FoundationRuntimeException("Unsupported Database Server: " + productName);
	   }
		catch (Exception e)
		{
			lastException = e;
		}
		
		// Null both for an unsupported product and for a metadata failure; lastException tells
		// them apart.
		return null;
   }
   
   /**
    * @param conn an open connection.  On failure, will return -1 and set lastException to the raised exception
    * @return the integral part of the DBMS version (e.g. 10)
    */
   public int getDBMSMajorVersion(Connection conn)
   {
      lastException = null;
      // -1 marks failure to read the version.
      int version = -1;
      
      try
      {
         version = conn.getMetaData().getDatabaseMajorVersion();
      }
      catch(Exception e)
      {
         lastException = e;
      }
      
      return version;
   }
   
   /**
	 * Determine if a given change log id exists in the database.
    * @param changeLogId the changeLog id we know to exist in the upstream 
    * version of the database that will prove that upgrade has been applied. 
    * @return true if the change log is present or false if it isn't
	 * @throws an Exception on error
	 */
    public boolean changeLogIsPresent(String changeLogId) throws Exception 
    {
        int result;
        // Runs on a new login connection and counts DATABASECHANGELOG rows whose ID equals
        // changeLogId.
        Connection loginConnection = getLoginConnection();
        PreparedStatement ps = null;
        try
        {
            ps = loginConnection.prepareStatement("SELECT Count(*) AS resultSize FROM DATABASECHANGELOG WHERE ID = ?");
            ps.setString(1, changeLogId);
            ResultSet resultSet = ps.executeQuery();
            resultSet.next();
            result = resultSet.getInt("resultSize");
        }
        finally
        {
            try
            {
                if (ps != null)
                {
                    ps.close();
                }
            }
            finally
            {
                loginConnection.close();
            }
        }
        if(result > 0) 
        {
            return true;
        }
        return false;
    }
   
}
