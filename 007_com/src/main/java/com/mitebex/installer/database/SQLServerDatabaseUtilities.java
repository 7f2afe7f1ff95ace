package com.mitebex.installer.database;

import com.mitebex.installer.support.jdbc.SQLServerContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 *  Support class for interacting with SQL-Server databases
 */
public class SQLServerDatabaseUtilities extends DatabaseUtilities {

	/**
	 *  Constructor
	 *  @param aDriver Type of driver
	 *  @param aDBName Database name
	 *  @param aAdminName Database admin name
	 *  @param aAdminPassword Database admin password
	 *  @param aUserName Database user name
	 *  @param aUserPassword Database user password
	 */
	public SQLServerDatabaseUtilities(SQLServerContext aDriver, String aDBName, String aAdminName, 
			String aAdminPassword, String aUserName, String aUserPassword) {
		super(aDriver, aDBName, aAdminName, aAdminPassword, aUserName, aUserPassword);
	}
	
	/**
	 *  Check if database exists
	 *  @param aStatement Database statement
	 *  @return true if database exists
	 */	
	public boolean databaseExists(Statement aStatement) throws Exception {
		// Looks the database up by name in the server's sysdatabases catalogue; any matching row
		// counts as existing. The name is upper-cased before it is compared.
		return getRowCount(aStatement, "sysdatabases", "name = '" + getDatabase().toUpperCase() + "'") > 0;
	}

	/**
	 *  Check if a database file exists; not applicable to SQL-Server
	 *  @param statement Database statement
	 *  @param nonStandardIndicator Name of the database file
	 *  @return always false
	 */
	public boolean dbfFileExists(Statement statement, String nonStandardIndicator) throws Exception {
		// This check does not apply to SQL-Server, so callers always get false and take the
		// no-file path.
		return false;
	}
	/**
	 *  Check if database user exists
	 *  @param aStatement Database statement
	 *  @return true if database user exists
	 */	
	public boolean userExists(Statement aStatement) throws Exception {
		// Logins are server-level entries in syslogins, so this checks the login name, not a user
		// inside the database.
		return getRowCount(aStatement, "syslogins", "name = '" + getLoginUser().toUpperCase() + "'") > 0;
	}	
	
	/**
	 *  Check if database content exists
	 *  @param aStatement Database statement
	 *  @return true if database content exists.
	 */	
	public boolean contentExists(Statement aStatement) throws Exception {
		// The install is marked by a base table named RELEASE_HISTORY, so a view with that name
		// does not count. The database name is bracket-quoted so names with spaces still resolve.
		return getRowCount(aStatement, "[" + getDatabase() + "].information_schema.tables", 
				"TABLE_TYPE = 'BASE TABLE' AND TABLE_NAME = 'RELEASE_HISTORY'") > 0;
	}	
	
	/**
	 *  Check if non-standard database content exists
	 *  @param aStatement Database statement
	 *  @return true if non-standard database content exists.
	 */	
	public boolean nonStandardContentExists(Statement aStatement) throws Exception {
		// Any base table counts. This is true whenever contentExists is true, and also for
		// databases holding unrelated tables.
		return getRowCount(aStatement, "[" + getDatabase() + "].information_schema.tables", 
				"TABLE_TYPE = 'BASE TABLE'") > 0;
	}		
	
	/**
	 *  Check if a valid install of the database exists
	 *  @param aStatement Database statement
	 *  @return true if a valid install of the database exists
	 */	
	public boolean installValid(Statement aStatement) throws Exception {
		// The table is addressed as database.schema.table, with the login user as the schema.
		int installedCnt = getRowCount(aStatement, "[" + getDatabase() + "].[" + getLoginUser() + "]." + "RELEASE_HISTORY", 
				"STATUS = 'INSTALLED'");
		// Any status other than INSTALLED or IN-PROGRESS marks the install invalid. An IN-PROGRESS
		// row is tolerated here.
		int invalidCnt = getRowCount(aStatement, "[" + getDatabase() + "].[" + getLoginUser() + "]." + "RELEASE_HISTORY", 
				"STATUS != 'INSTALLED' AND STATUS != 'IN-PROGRESS'");
		// Example: 3 INSTALLED and 1 IN-PROGRESS is valid. 3 INSTALLED and 1 of any other status
		// is invalid. No INSTALLED rows is invalid.
		return installedCnt > 0 && invalidCnt == 0;
	}		
	
	/**
	 *  Check if an upgrade is in progress
	 *  @param aStatement Database statement
	 *  @return true if an upgrade is in progress
	 */	
	public boolean upgradeInProgress(Statement aStatement) throws Exception {
		int cnt = getRowCount(aStatement, "[" + getDatabase() + "].[" + getLoginUser() + "]." + "RELEASE_HISTORY", 
				"STATUS = 'IN-PROGRESS'");
		// At most one IN-PROGRESS row may exist. With two or more, the upgrade to resume is
		// ambiguous, so this throws.
		if (cnt > 1)
			throw new Exception("The release history table contains more than one record with a status of 'IN-PROGRESS'.  " 
					+ "This is invalid and renders the database unuseable until fixed.");
		// Exactly one IN-PROGRESS row means an upgrade is in progress.
		return cnt > 0;
	}	
	
	/**
	 *  Get current database version
	 *  @param statement Database statement
	 *  @return Database version
	 */	
	public String getCurrentDBVersion(Statement statement) throws Exception {
		// Stays null when there is no INSTALLED row.
		String answer = null;
		String sql = "SELECT * FROM [" + getDatabase() + "].[" + getLoginUser() + "].RELEASE_HISTORY "
			+ "WHERE status = 'INSTALLED' "
			+ "ORDER BY DB_VERSION";
		// Rows come back in ascending DB_VERSION order, so the loop below ends on the highest
		// version in the column's sort order.
		ResultSet resultSet = statement.executeQuery(sql);
		while (resultSet.next())
			answer = resultSet.getString("DB_VERSION");
		return answer;
	}		
	
	/**
	 *  Get version for release that has not completed an upgrade
	 *  @param statement Database statement
	 *  @return Database version
	 */	
	public String getPartialDBVersion(Statement statement) throws Exception {
		// Stays null when no IN-PROGRESS row exists.
		String answer = null;
		String sql = "SELECT * FROM [" + getDatabase() + "].[" + getLoginUser() + "].RELEASE_HISTORY "
		+ "WHERE status = 'IN-PROGRESS'";
		ResultSet resultSet = statement.executeQuery(sql);
		// With more than one row, the last one returned wins. upgradeInProgress rejects that case
		// beforehand.
		while (resultSet.next())
			answer = resultSet.getString("DB_VERSION");
		return answer;
	}		
	
	/**
	 *  Get database release status
	 *  @param aStatement Database statement
	 *  @param aDBVersion Database version
	 *  @return Release status
	 */	
	public String getStatus(Statement aStatement, String aDBVersion) throws Exception {		
		// Only the version is bound as a parameter, because database and schema names cannot be
		// bound and are concatenated instead.
		String sql = "SELECT STATUS FROM [" + getDatabase() + "].[" + getLoginUser() + "].RELEASE_HISTORY "
			+ "WHERE DB_VERSION = ?";
		PreparedStatement preparedStatement = aStatement.getConnection().prepareStatement(sql);
		preparedStatement.setString(1, aDBVersion);
		ResultSet resultSet = preparedStatement.executeQuery();	
		// A row is assumed to exist for the version. With no row, reading the column throws an
		// SQLException. With several rows, only the first is read.
		resultSet.next();
		return resultSet.getString("STATUS");
	}	
	
	/**
	 *  Get the package index for a release
	 *  @param aStatement Database statement
	 *  @param aDBVersion Database version
	 *  @return Package index
	 */	
	public int getPackageIndex(Statement aStatement, String aDBVersion) throws Exception {
		String sql = "SELECT CURRENT_PKG FROM [" + getDatabase() + "].[" + getLoginUser() + "].RELEASE_HISTORY "
			+ "WHERE DB_VERSION = ?";
		PreparedStatement preparedStatement = aStatement.getConnection().prepareStatement(sql);
		preparedStatement.setString(1, aDBVersion);
		ResultSet resultSet = preparedStatement.executeQuery();
		resultSet.next();
		// JDBC getInt returns 0 for an SQL NULL, so an unset index reads as 0.
		return resultSet.getInt("CURRENT_PKG");
	}
	
	/**
	 *  Get the statement index for a release
	 *  @param aStatement Database statement
	 *  @param aDBVersion Database version
	 *  @return Statement index
	 */
	public int getStatementIndex(Statement aStatement, String aDBVersion) throws Exception {
		String sql = "SELECT CURRENT_STMT FROM [" + getDatabase() + "].[" + getLoginUser() + "].RELEASE_HISTORY "
			+ "WHERE DB_VERSION = ?";
		PreparedStatement preparedStatement = aStatement.getConnection().prepareStatement(sql);
		preparedStatement.setString(1, aDBVersion);
		ResultSet resultSet = preparedStatement.executeQuery();
		resultSet.next();
		// As with CURRENT_PKG, an SQL NULL is returned as 0.
		return resultSet.getInt("CURRENT_STMT");
	}	
}
