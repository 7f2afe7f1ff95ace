/*
 * Answers the installer's questions about a PostgreSQL target: whether the database and login role
 * exist, whether the current schema holds base tables or the release history, and where an install
 * or upgrade stands. Catalog checks either count rows through getRowCount or read one value
 * through first, which binds its single argument on the caller's connection. Only INSTALLED and
 * IN-PROGRESS are valid release statuses, and at most one IN-PROGRESS row may exist.
 */
package com.mitebex.installer.database;

import com.mitebex.installer.support.jdbc.PostgreSQLContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * PostgreSQL implementation, written from its DB2 sibling: the installed-state checks read the
 * catalog (information_schema, pg_database, pg_roles) and the RELEASE_HISTORY table of the login
 * user's current schema.
 */
public class PostgreSQLDatabaseUtilities extends DatabaseUtilities {

	protected static final String TABLES = "information_schema.tables";
	/**
	 * A WHERE fragment rather than a full clause, so callers can append further conditions with
	 * AND.
	 */
	protected static final String IN_SCHEMA = "TABLE_SCHEMA = current_schema() AND TABLE_TYPE = 'BASE TABLE'";
	protected static final String TABLE_RELEASE_HISTORY = "RELEASE_HISTORY";
	/**
	 * Goes after a "SELECT <column>" prefix and gives a query with one placeholder for the
	 * version.
	 */
	private static final String RELEASE_ROW = " FROM RELEASE_HISTORY WHERE DB_VERSION = ?";

	public PostgreSQLDatabaseUtilities(PostgreSQLContext driver, String database, String adminUser, String adminPassword, String loginUser, String loginPassword)
	{
		super(driver, database, adminUser, adminPassword, loginUser, loginPassword);
	}

	public boolean contentExists(Statement stmt) throws Exception {
		// Unquoted names are folded to lower case by PostgreSQL.
		return getRowCount(stmt, TABLES, IN_SCHEMA + " AND TABLE_NAME = 'release_history'") > 0;
	}

	public boolean nonStandardContentExists(Statement stmt) throws Exception {
		return getRowCount(stmt, TABLES, IN_SCHEMA) > 0;
	}

	public boolean databaseExists(Statement stmt) throws Exception {
		// True only when the count text is exactly "1"; a missing database gives "0".
		return first(stmt, "SELECT Count(*) FROM pg_database WHERE datname = ?", getDatabase()).equals("1");
	}

	public boolean userExists(Statement stmt) throws Exception {
		return first(stmt, "SELECT Count(*) FROM pg_roles WHERE rolname = ?", getLoginUser()).equals("1");
	}

	public boolean dbfFileExists(Statement stmt, String dbfName) throws Exception {
		// Always false for PostgreSQL, whatever dbfName is.
		return false;
	}

	public boolean installValid(Statement stmt) throws Exception {
		int installed = getRowCount(stmt, TABLE_RELEASE_HISTORY, "STATUS = 'INSTALLED'");
		// Rows whose STATUS is SQL NULL fail both comparisons, so they are not counted here.
		int invalid = getRowCount(stmt, TABLE_RELEASE_HISTORY, "STATUS != 'INSTALLED' AND STATUS != 'IN-PROGRESS'");
		return installed > 0 && invalid == 0;
	}

	public boolean upgradeInProgress(Statement stmt) throws Exception {
		int count = getRowCount(stmt, TABLE_RELEASE_HISTORY, "STATUS = 'IN-PROGRESS'");
		// Two or more IN-PROGRESS rows throw instead of returning, so callers never get an
		// ambiguous answer.
		if(count > 1) {
			throw new Exception("The release history table contains more than one record with a status of 'IN-PROGRESS'.  This is invalid and renders the database unuseable until fixed.");
		}
		return count > 0;
	}

	public String getCurrentDBVersion(Statement statement) throws Exception {
		// Only the first row is read, which is the greatest DB_VERSION under the column's
		// ordering; with no installed row the result is an empty string.
		ResultSet resultSet = statement.executeQuery("SELECT DB_VERSION FROM RELEASE_HISTORY WHERE STATUS = 'INSTALLED' ORDER BY DB_VERSION DESC");
		return resultSet.next() ? resultSet.getString(1) : "";
	}

	public String getPartialDBVersion(Statement statement) throws Exception {
		ResultSet resultSet = statement.executeQuery("SELECT DB_VERSION FROM RELEASE_HISTORY WHERE STATUS = 'IN-PROGRESS' ORDER BY DB_VERSION");
		// Returns null, not an empty string, when no upgrade has started.
		return resultSet.next() ? resultSet.getString(1) : null;
	}

	public String getStatus(Statement stmt, String version) throws Exception {
		String status = first(stmt, "SELECT STATUS" + RELEASE_ROW, version);
		return status == null ? "" : status;
	}

	public int getPackageIndex(Statement stmt, String version) throws Exception {
		String index = first(stmt, "SELECT CURRENT_PKG" + RELEASE_ROW, version);
		// -1 covers both a missing row and a NULL value; a non-numeric value throws
		// NumberFormatException.
		return index == null ? -1 : Integer.parseInt(index);
	}

	public int getStatementIndex(Statement stmt, String version) throws Exception {
		String index = first(stmt, "SELECT CURRENT_STMT" + RELEASE_ROW, version);
		return index == null ? -1 : Integer.parseInt(index);
	}

	/** The first column of the first row, with value bound to the query's one placeholder; null with no row. */
	private String first(Statement stmt, String sql, String value) throws Exception {
		// A new statement on the same connection for each call, closed in finally even when
		// binding or the query fails; closing it also closes its result set.
		PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
		try {
			ps.setString(1, value);
			ResultSet resultSet = ps.executeQuery();
			return resultSet.next() ? resultSet.getString(1) : null;
		} finally {
			ps.close();
		}
	}
}
