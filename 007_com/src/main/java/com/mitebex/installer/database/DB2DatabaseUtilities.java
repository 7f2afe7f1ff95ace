/*
 * Answers the installed-state questions of DatabaseUtilities for a DB2 database by counting rows
 * in the SYSCAT catalog views and reading the RELEASE_HISTORY table. The base checkInstalledState
 * calls databaseExists and userExists with an admin statement, then contentExists,
 * nonStandardContentExists, installValid, upgradeInProgress and, through requiresUpgrade,
 * getCurrentDBVersion with a login statement; each answer decides whether the later checks run.
 * Filters that take a caller's value are bound through countRows or a PreparedStatement on the
 * statement's connection, while fixed filters go through the inherited getRowCount.
 */
package com.mitebex.installer.database;

import com.mitebex.installer.support.jdbc.DB2Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class DB2DatabaseUtilities extends DatabaseUtilities {

	protected static final String META_TABLE_TABLES = "SYSCAT.TABLES";
	protected static final String META_TABLE_TABLESPACES = "SYSCAT.TABLESPACES";
	protected static final String META_AUTHENTICATION = "SYSCAT.DBAUTH";
	
	protected static final String TABLE_RELEASE_HISTORY = "RELEASE_HISTORY";
	protected static final String COL_VERSION = "DB_VERSION";
	protected static final String COL_CURRENT_PACKAGE = "CURRENT_PKG";
	protected static final String COL_CURRENT_INDEX = "CURRENT_STMT";
	protected static final String COL_CURRENT_STATUS = "STATUS";
	
	
	public DB2DatabaseUtilities(DB2Context driver, String database, String adminUser, String adminPassword, String loginUser, String loginPassword)
    {
        super(driver, database, adminUser, adminPassword, loginUser, loginPassword);
    }

	/**
	 * Content exists once SYSCAT.TABLES lists a user-owned base table (OWNERTYPE 'U', TYPE 'T')
	 * named RELEASE_HISTORY.
	 */
	public boolean contentExists(Statement stmt) throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("TABNAME = '");
		query.append(TABLE_RELEASE_HISTORY);
		query.append("' AND OWNERTYPE = 'U' AND TYPE = 'T'");
		int result = getRowCount(stmt, META_TABLE_TABLES, query.toString());
		if(result > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The configured database name is matched as a user-owned tablespace name, bound as a
	 * parameter, so it must equal the catalog's spelling exactly.
	 */
	public boolean databaseExists(Statement stmt) throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("TBSPACE = ? AND OWNERTYPE = 'U'");
		int result = countRows(stmt, META_TABLE_TABLESPACES, query.toString(), getDatabase());
		if(result > 0) {
			return true;
		}
		return false;
	}
 

	public boolean dbfFileExists(Statement stmt, String dbfName) throws Exception {
		return false;
	}

	/**
	 * The where clause must hold exactly one ? placeholder, which is bound to value. Count(*)
	 * yields one row, so next() is not tested. The finally block closes the PreparedStatement even
	 * when the query throws.
	 */
	private int countRows(Statement stmt, String container, String where, String value) throws Exception {
		PreparedStatement ps = stmt.getConnection().prepareStatement("SELECT Count(*) AS resultSize FROM " + container + " WHERE " + where);
		try {
			ps.setString(1, value);
			ResultSet resultSet = ps.executeQuery();
			resultSet.next();
			return resultSet.getInt("resultSize");
		} finally {
			ps.close();
		}
	}

	
	/**
	 * Returns the first DB_VERSION in descending order among INSTALLED rows, or an empty string
	 * when there are none. The base requiresUpgrade then compares this value with the target
	 * version ignoring case, so an empty result counts as needing an upgrade for any non-empty
	 * target.
	 */
	public String getCurrentDBVersion(Statement statement) throws Exception {
 	
		String dbVersion = "";
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT * FROM ");
		sql.append(TABLE_RELEASE_HISTORY);
		sql.append(" WHERE STATUS = 'INSTALLED' ORDER BY ");
		sql.append(COL_VERSION);
		sql.append(" DESC");
		
		ResultSet resultSet = statement.executeQuery(sql.toString());
		if (resultSet.next())
		{
			dbVersion = resultSet.getString(COL_VERSION);
		}
		return dbVersion;
		
	}

	/**
	 * Yields CURRENT_PKG for the given version, or -1 when no row has that version.
	 */
	public int getPackageIndex(Statement stmt, String version) throws Exception {
		int index = -1;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(COL_CURRENT_PACKAGE);
		sql.append(" FROM RELEASE_HISTORY WHERE ");
		sql.append(COL_VERSION);
		sql.append(" = ?");
		PreparedStatement ps = stmt.getConnection().prepareStatement(sql.toString());
		try {
			ps.setString(1, version);
			ResultSet resultSet = ps.executeQuery();
			if (resultSet.next())
			{
				index = resultSet.getInt(COL_CURRENT_PACKAGE);
			}
		} finally {
			ps.close();
		}
		return index;
	}


	/**
	 * Returns the first IN-PROGRESS version in ascending order, or null when there is none. Once
	 * upgradeInProgress has passed, at most one row can match.
	 */
	public String getPartialDBVersion(Statement statement) throws Exception {
		String partialVersion = null;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(COL_VERSION);
		sql.append(" FROM RELEASE_HISTORY WHERE status = 'IN-PROGRESS' ORDER BY ");
		sql.append(COL_VERSION);
		ResultSet resultSet = statement.executeQuery(sql.toString());
		if (resultSet.next())
		{
			partialVersion = resultSet.getString(COL_VERSION);
		}
		return partialVersion;
	}

	/**
	 * Same lookup as getPackageIndex but reads CURRENT_STMT, again giving -1 when the version is
	 * absent.
	 */
	public int getStatementIndex(Statement stmt, String version) throws Exception {
		int index = -1;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(COL_CURRENT_INDEX);
		sql.append(" FROM RELEASE_HISTORY WHERE ");
		sql.append(COL_VERSION);
		sql.append(" = ?");
		PreparedStatement ps = stmt.getConnection().prepareStatement(sql.toString());
		try {
			ps.setString(1, version);
			ResultSet resultSet = ps.executeQuery();
			if (resultSet.next())
			{
				index = resultSet.getInt(COL_CURRENT_INDEX);
			}
		} finally {
			ps.close();
		}
		return index;
	}

	/**
	 * Returns an empty string rather than null when no row matches the version.
	 */
	public String getStatus(Statement stmt, String version) throws Exception
	{
		String status = "";
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(COL_CURRENT_STATUS);
		sql.append(" FROM RELEASE_HISTORY WHERE ");
		sql.append(COL_VERSION);
		sql.append(" = ?");
		PreparedStatement ps = stmt.getConnection().prepareStatement(sql.toString());
		try {
			ps.setString(1, version);
			ResultSet resultSet = ps.executeQuery();
			if (resultSet.next())
			{
				status = resultSet.getString(COL_CURRENT_STATUS);
			}
		} finally {
			ps.close();
		}
		return status;
	}

	/**
	 * Needs at least one INSTALLED row and no row with any other status except IN-PROGRESS. For
	 * example, INSTALLED plus IN-PROGRESS passes, while INSTALLED plus FAILED fails. Under SQL
	 * comparison rules, rows with a NULL STATUS match neither count.
	 */
	public boolean installValid(Statement stmt) throws Exception {
		int installed = getRowCount(stmt, TABLE_RELEASE_HISTORY, "STATUS = 'INSTALLED'");
		int invalid = getRowCount(stmt, TABLE_RELEASE_HISTORY, "STATUS != 'INSTALLED' AND STATUS != 'IN-PROGRESS'");

		return installed > 0 && invalid == 0;
	}

	/**
	 * checkInstalledState calls this only when contentExists is false. Any table owned by the
	 * upper-cased login user then marks content the installer did not create.
	 */
	public boolean nonStandardContentExists(Statement stmt) throws Exception {
		int result = countRows(stmt, META_TABLE_TABLES, "OWNER = ?", getLoginUser().toUpperCase());
		if(result > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Zero IN-PROGRESS rows gives false and one gives true. Two or more throw, so
	 * checkInstalledState rethrows instead of returning PartiallyUpgraded.
	 */
	public boolean upgradeInProgress(Statement stmt) throws Exception {
		int count = getRowCount(stmt, TABLE_RELEASE_HISTORY, "STATUS = 'IN-PROGRESS'");
		if(count > 1) {
			throw new Exception("The release history table contains more than one record with a status of 'IN-PROGRESS'.  This is invalid and renders the database unuseable until fixed.");
		}
		return count > 0;
	}

	/**
	 * The login user exists when SYSCAT.DBAUTH has a row whose grantee is the upper-cased login
	 * name.
	 */
	public boolean userExists(Statement stmt) throws Exception {
		int rowCount = countRows(stmt, META_AUTHENTICATION, "GRANTEE = ?", getLoginUser().toUpperCase());
		return rowCount > 0;
	}
}
