/*
 * Answers Oracle-specific questions about the installer's target database by querying dictionary
 * views and the RELEASE_HISTORY table through a Statement the caller supplies. Most checks pass a
 * table name and a WHERE condition to the base class's getRowCount and treat a positive count as
 * true. The RELEASE_HISTORY methods treat the STATUS values 'INSTALLED' and 'IN-PROGRESS' as the
 * normal states, and they read the version, package and statement columns by DB_VERSION.
 */
package com.mitebex.installer.database;

import com.mitebex.installer.support.jdbc.OracleContext;

import java.sql.ResultSet;
import java.sql.Statement;

public class OracleDatabaseUtilities extends DatabaseUtilities
{
    public OracleDatabaseUtilities(OracleContext driver, String dbName, String dbaUser,
        String dbaPassword, String loginUser, String loginPassword)
    {
        super(driver, dbName, dbaUser, dbaPassword, loginUser, loginPassword);
    }

    @Override
    public boolean databaseExists(Statement stmt) throws Exception
    {
        int rowCount;
        // Oracle stores unquoted object names in upper case, so the database name is upper-cased
        // before it is compared with tablespace_name.
        rowCount = getRowCount(stmt,
            "dba_tablespaces",
            "tablespace_name = '" + getDatabase().toUpperCase() + "'");

        if (rowCount > 0)
        {
            return true;
        }
        return false;
    }

/*
 * (non-Javadoc)
 *
 * @see com.mitebex.installer.database.DatabaseUtilities#dbfFileExists(java.sql.Statement,
 *      java.lang.String)
 */
    @Override
    public boolean dbfFileExists(Statement stmt, String dbfName) throws Exception
    {
        dbfName = dbfName.toUpperCase();

        int rowCount;
        // Matches the file name at the end of a path after either a backslash or a slash, so
        // Windows and Unix paths both match; for example "app.dbf" becomes "APP.DBF" and matches
        // "C:\ORADATA\APP.DBF" or "/u01/oradata/APP.DBF".
        rowCount = getRowCount(stmt,
            "DBA_DATA_FILES",
            "UPPER(file_name) like '%\\" + dbfName + "' or UPPER(file_name) like '%/" + dbfName + "'");

        if (rowCount > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean userExists(Statement stmt) throws Exception
    {
        // Checks for the login user, not the DBA user.
        int rowCount = getRowCount(stmt,
            "dba_users",
            "username = '" + getLoginUser().toUpperCase() + "'");

        if (rowCount > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean contentExists(Statement stmt) throws Exception
    {
        // Content counts as present when RELEASE_HISTORY exists in the connected user's schema.
        int rowCount = getRowCount(stmt,
            "user_tables",
            "table_name = 'RELEASE_HISTORY'");

        if (rowCount > 0)
        {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean nonStandardContentExists(Statement stmt) throws Exception
    {
        // Called without a condition, so any table in the schema, whatever its name, makes this
        // true.
        int count = getRowCount(stmt, "user_tables");

        if (count > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean installValid(Statement stmt) throws Exception
    {
        int rowCountInstalled = getRowCount(stmt,
            "RELEASE_HISTORY",
            "STATUS = 'INSTALLED'");
        
        int rowCountInvalid = getRowCount(stmt,
            "RELEASE_HISTORY",
            "STATUS != 'INSTALLED' AND STATUS != 'IN-PROGRESS'");

        // Valid only with at least one INSTALLED row and no row in any state other than INSTALLED
        // or IN-PROGRESS. For example, INSTALLED plus IN-PROGRESS gives true, INSTALLED plus
        // FAILED gives false, and an empty table gives false.
        if ((rowCountInstalled > 0) && (rowCountInvalid == 0))
        {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean upgradeInProgress(Statement stmt) throws Exception
    {
        int rowCount = getRowCount(stmt,
            "RELEASE_HISTORY",
            "STATUS = 'IN-PROGRESS'");
        
        // Two or more IN-PROGRESS rows count as a broken history and throw. Exactly one row
        // returns true.
        if (rowCount > 1)
        {
            throw new Exception("The release history table contains more than one record with a status of 'IN-PROGRESS'.  This is invalid and renders the database unuseable until fixed.");
        }

        if (rowCount > 0)
        {
            return true;
        }
        return false;
    }
    
    @Override
    public String getCurrentDBVersion(Statement statement) throws Exception
    {
        String version = "";
        String sql = "SELECT * FROM RELEASE_HISTORY WHERE status = 'INSTALLED' ORDER BY DB_VERSION";
        ResultSet resultSet = statement.executeQuery(sql);
        
        // Each row overwrites the last, so the result is the version that sorts last by
        // DB_VERSION. With no INSTALLED rows the result stays the empty string.
        while (resultSet.next())
        {
            version = resultSet.getString("DB_VERSION");
        }
        
        return version;
    }
    
    @Override
    public String getPartialDBVersion(Statement statement) throws Exception
    {
        // Stays null when nothing is in progress, unlike the empty string from
        // getCurrentDBVersion.
        String version = null;
        String sql = "SELECT * FROM RELEASE_HISTORY WHERE status = 'IN-PROGRESS'";
        ResultSet resultSet = statement.executeQuery(sql);
        
        while (resultSet.next())
        {
            version = resultSet.getString("DB_VERSION");
        }
        
        return version;
    }
    
    @Override
    public String getStatus(Statement stmt, String dbVersion) throws Exception
    {
        String sql = "SELECT STATUS FROM RELEASE_HISTORY WHERE DB_VERSION = '" + dbVersion + "'";
        ResultSet resultSet = stmt.executeQuery(sql);
        // The result of next() is not checked, so the first matching row is read. If no row
        // matches, the JDBC getter throws SQLException.
        resultSet.next();
        return resultSet.getString("STATUS");
    }
    
    @Override
    public int getPackageIndex(Statement stmt, String version) throws Exception
    {
        String sql = "SELECT CURRENT_PKG FROM RELEASE_HISTORY WHERE DB_VERSION = '" + version + "'";
        ResultSet resultSet = stmt.executeQuery(sql);
        // Reads CURRENT_PKG from the first row that matches the version.
        resultSet.next();
        return resultSet.getInt("CURRENT_PKG");
    }
    
    @Override
    public int getStatementIndex(Statement stmt, String version) throws Exception
    {
        String sql = "SELECT CURRENT_STMT FROM RELEASE_HISTORY WHERE DB_VERSION = '" + version + "'";
        ResultSet resultSet = stmt.executeQuery(sql);
        // Reads CURRENT_STMT from the first row that matches the version.
        resultSet.next();
        return resultSet.getInt("CURRENT_STMT");
    }
}
