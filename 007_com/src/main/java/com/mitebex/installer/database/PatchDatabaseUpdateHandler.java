package com.mitebex.installer.database;

import static com.mitebex.installer.database.LogMessages.*;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.mitebex.installer.support.jdbc.DB2Context;
import com.mitebex.installer.support.jdbc.OracleContext;
import com.mitebex.installer.support.jdbc.SQLBuilder;
import com.mitebex.installer.support.jdbc.SQLBuilder.DBType;
import com.mitebex.installer.support.jdbc.SQLConnection;
import com.mitebex.installer.support.jdbc.SQLPackage;
import com.mitebex.installer.support.jdbc.SQLPackager;
import com.mitebex.installer.support.jdbc.SQLServerContext;
import com.mitebex.installer.support.jdbc.helper.DatabaseReader;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class is used to update the database.
 */
public class PatchDatabaseUpdateHandler extends FoundationObject {
    private static final String DATABSE_UPDATE_DIR_NAME = "database_update";

    private static final String USER_DIR = "user.dir";

    private static final String PATCH_DB_UPDATE_BASE_DIR = "patch.db.update.base.dir";

    private static final String FILE_SEPARATOR = "file.separator";

    /**
     * Default mutex table. A non-empty "mutex.table" system property replaces it in acquireMutex.
     */
    private static final String MUTEX_TABLE = "PATCH_UPDATE_MUTEX";
    
    /**
     * This version.path is used only when the "version.path" system property is unset or empty.
     */
    private static final String UPDATE_PATH = "4.1.x";
    
    private DBType dbType;
    private Connection connection;
    private Logger logger = Logger.getLogger(getClass());
    private Properties properties;
    private DatabaseReader dbReader;

    /**
     * Creates the handler from the connection settings of the given data source.
     * 
     * @param dataSource Data source Spring object.
     */
    public PatchDatabaseUpdateHandler(TelviRoDataSource dataSource) {
        super();
        try {
            connection = dataSource.getConnection();
            // With auto-commit off, the mutex statement runs in a transaction this class never
            // commits. It lasts until updateDatabase closes the connection.
            connection.setAutoCommit(false);
            
            // dbType must be set before the property helpers run, because they choose parser and
            // key prefix from it.
            dbType = getDBType(connection);
            
            // Setup properties
            Properties properties = new Properties();

            addConnectionSpecificProperties(dataSource, properties);
            addPatchSpecificProperties(properties);
            
            this.properties = properties;
            dbReader = new DatabaseReader(dbType, properties, true);
        }
        catch (Exception e) {
            // On any failure the connection is closed and the error is rethrown unchecked, so no
            // half-built handler is returned.
            logWarn(DATABASE_UPDATE_FAILED, e);

            // Close the connection. Ignore any errors as we are already in an error state.
            if (connection != null) {
                try {
                    // Close the database.
                    connection.close();
                }
                catch (SQLException sqlException) {
                    // Ignore.
                }
            }

            throw new TelviRoDatabaseException(e);
        }
    }

    /**
     * Creates the handler from explicit connection settings and an open connection.
     * 
     * @param url Database connect string.
     * @param username Login user.
     * @param password Login password.
     * @param connection Open database connection.
     */
    public PatchDatabaseUpdateHandler(String url, String username, String password, Connection connection) {
        super();

        try {
            this.connection = connection;
            // The caller's connection is taken over. Its auto-commit is changed, and it is closed
            // here on failure or by updateDatabase later.
            this.connection.setAutoCommit(false);
            dbType = getDBType(connection);

            Properties properties = new Properties();

            addConnectionSpecificProperties(url, username, password, properties);
            addPatchSpecificProperties(properties);
            this.properties = properties;
            dbReader = new DatabaseReader(dbType, properties, false);
        }
        catch (Exception e) {
            logWarn(DATABASE_UPDATE_FAILED, e);

            // Close the connection. Ignore any errors as we are already in an error state.
            if (this.connection != null) {
                try {
                    // Close the database.
                    this.connection.close();
                }
                catch (SQLException sqlException) {
                    // Ignore.
                }
            }

            throw new TelviRoDatabaseException(e);
        }
    }

    public List<SQLPackage> buildPackages() throws Exception {
        DatabaseReader dbReader = new DatabaseReader(dbType, properties);
        SQLPackager packager = new SQLPackager(dbType, properties, dbReader);
        SQLPackage[] packages = packager.buildPackages();
        // The fixed-size array view is copied into an ArrayList so callers can add or remove
        // packages.
        return new ArrayList<SQLPackage>(Arrays.asList(packages));
    }

    public Properties addConnectionSpecificProperties(TelviRoDataSource dataSource, Properties properties) {
        final String url = dataSource.getUrl();
        final String username = dataSource.getUsername();
        final String password = dataSource.getPassword();

        return addConnectionSpecificProperties(url, username, password, properties);
    }

    /**
     * Each parser's array supplies host at index 1 and port at index 2, plus the Oracle SID at
     * index 3. Index 0 is not used. The login user name doubles as the database name.
     */
    public Properties addConnectionSpecificProperties(final String url, final String username, final String password, Properties properties) {
        if (dbType == DBType.ORACLE) {
            String[] values = OracleContext.parseConnectString(url);

            properties.setProperty("oracle.database.name", username);
            properties.setProperty("oracle.database.host", values[1]);
            properties.setProperty("oracle.database.port", values[2]);
            properties.setProperty("oracle.database.sid", values[3]);

        }
        else if (dbType == DBType.SQLSERVER) {
            dbType = DBType.SQLSERVER;

            String[] values = SQLServerContext.parseConnectString(url);

            properties.setProperty("sqlserver.database.name", username);
            properties.setProperty("sqlserver.database.host", values[1]);
            properties.setProperty("sqlserver.database.port", values[2]);
        }
        else if (dbType == DBType.DB2) {

            String[] values = DB2Context.parseConnectString(url);

            properties.setProperty("db2.database.name", username);
            properties.setProperty("db2.database.host", values[1]);
            properties.setProperty("db2.database.port", values[2]);
        }
        else if (dbType == DBType.POSTGRESQL) {
            // jdbc:postgresql://host[:port]/database[?options]
            Matcher m = Pattern.compile("jdbc:postgresql://([^:/]*):?([^/]*)/([^?]*).*").matcher(url);
            if (!m.matches()) {
                throw new TelviRoDatabaseException(UNKNOWN_DBMS.getLogMessage());
            }
            properties.setProperty("postgresql.database.name", m.group(3));
            properties.setProperty("postgresql.database.host", m.group(1));
            properties.setProperty("postgresql.database.port", m.group(2));
        }
        else {
            throw new TelviRoDatabaseException(UNKNOWN_DBMS.getLogMessage());
        }

        // updateDatabase reads these same "<prefix>.…" keys back to open the patch connection.
        final String prefix = dbType.getPrefix();

        // The dba credentials are left empty; only the login user is set.
        properties.setProperty(prefix + ".dba.user", "");
        properties.setProperty(prefix + ".dba.password", "");
        properties.setProperty(prefix + ".login.user", username);
        properties.setProperty(prefix + ".login.password", password);

        return properties;
    }

    /**
     * This method is used to set specific properties for upgrading the database.
     * 
     * @param properties Table of properties.
     * @return The same hash table passed in with additional properties.
     */
    public Properties addPatchSpecificProperties(Properties properties) {
        properties.setProperty("database.patch", "true");
        properties.setProperty("database.upgrade", "false");
        properties.setProperty("accepted.extensions", "sql,xml");
        
        // Check for version path property...default to current set.
        final String versionPath = System.getProperty("version.path");
        // A non-empty system property wins. Otherwise "4.1.x" is used.
        if (!StringUtility.isEmptyString(versionPath))
        {
            properties.setProperty("version.path", versionPath);
        }
        else
        {
            properties.setProperty("version.path", UPDATE_PATH);
        }
        
        // Set up empty.
        properties.setProperty("conditional.updates", "");

        // Location for finding patch update scripts.
        properties.setProperty("installer.sql.path", getDatabaseUpdateDirectory());
        return properties;
    }

    /**
     * Runs the patch scripts found in the database update directory and deletes them afterwards.
     */
    @SuppressExceptionLogging
    public void updateDatabase() {
        // Build the packages.
        try {
            // Get the database update directory name.
            final String folderName = getDatabaseUpdateDirectory();

            // Make sure patches exist.
            final File updateFolder = new File(folderName);
            // A missing or empty folder returns before the mutex is taken and nothing is deleted.
            // The finally block still closes the connection.
            if (!updateFolder.isDirectory() || updateFolder.list().length < 1) {
                return;
            }

            // Get the mutex to lock around the patch update.  This prevents simultaneous
            // patch updates.
            acquireMutex(dbType, connection);
            
            // Get the packages.
            java.util.List<SQLPackage> packageList = buildPackages();

            // Create an array to hold the packages.
            SQLPackage[] pkgArray = new SQLPackage[packageList.size()];

            // Populate the package array.
            packageList.toArray(pkgArray);

            // Create the patch connection.
            String prefix = dbType.getPrefix();
            SQLConnection.ConnectionType connectionType = SQLConnection.ConnectionType.CONNECTION_TELVIRO;
            // The scripts run over a new SQLConnection built from the driver and the stored
            // properties, not over the connection holding the mutex. The dba user and password are
            // the empty strings set earlier.
            SQLConnection sqlConnection = new SQLConnection(
            		dbReader.getDriver(),
                    properties.getProperty(prefix + ".dba.user"),
                    properties.getProperty(prefix + ".dba.password"),
                    properties.getProperty(prefix + ".login.user"),
                    properties.getProperty(prefix + ".login.password"),
                    connectionType);

            // Perform the patch upgrade.
            SQLBuilder sb = new SQLBuilder();
            // The folder is deleted only after processPackages returns. If the scripts throw, the
            // files stay in place for another run.
            sb.processPackages(sqlConnection, pkgArray, logger, true);

            // delete returns false only when the folder has already gone. A file or folder that
            // cannot be removed throws IOException, which the catch below reports as a failed
            // update.
            if (delete(updateFolder)) {
                logWarn(DATABASE_UPDATE_FILE_DELETED);
                
            } else {
                logWarn(DATABASE_UPDATE_FILE_DELETE_FAILED);
            }

        }
        catch (Exception e) {
            // Script failures and delete failures alike are logged and rethrown unchecked.
            logWarn(DATABASE_UPDATE_FAILED, e);
            throw new TelviRoDatabaseException(e);
        }
        finally {
            // Close the connection.
            if (connection != null) {
                // Closing the connection is what the release message refers to. It runs on every
                // exit, including the early return where no mutex was taken.
                try {
                    // Close the database.
                    connection.close();
                }
                catch (SQLException sqlException) {
                    // Ignore.
                }
                logWarn(MUTEX_RELEASED);
            }
        }
    }

    /**
     * This method acquires a lock on the mutex table so that only one patch update runs at a time.
     * @throws SQLException 
     */
    private void acquireMutex(DBType dbType, Connection connection) throws SQLException
    {
        logWarn(MUTEX_ACQUIRING);
        
        // Setup the table name for the mutex
        String mutexTable = MUTEX_TABLE;
        // A non-empty "mutex.table" system property overrides the default table name.
        String property = System.getProperties().getProperty("mutex.table");
        if (property != null && property.length() > 0) { // Handle exceptions to default table
            mutexTable = property;
            logWarn(MUTEX_OVERRIDE, mutexTable);
        }
        
        // The lock statement comes from dbType and runs on the handler's own connection, whose
        // auto-commit was switched off in the constructor.
        connection.createStatement().execute(dbType.getMutexQuery(mutexTable));
        logWarn(MUTEX_ACQUIRED);
    }

    /**
     * Retrieves database type based on product name.
     * 
     * @param connection Database connection.
     * @return Database type
     * @throws SQLException Problem getting database product information.
     */
    private DBType getDBType(Connection connection) throws SQLException {
        // Product names are matched by substring in the order DB2, Oracle, SQL Server, PostgreSQL, and the
        // first match wins. No match throws.
        String dbProductName = connection.getMetaData().getDatabaseProductName();

        if (dbProductName.contains(SQLBuilder.DBType.DB2.getProductName())) {
            return SQLBuilder.DBType.DB2;
        }

        if (dbProductName.contains(SQLBuilder.DBType.ORACLE.getProductName())) {
            return SQLBuilder.DBType.ORACLE;
        }

        if (dbProductName.contains(SQLBuilder.DBType.SQLSERVER.getProductName())) {
            return SQLBuilder.DBType.SQLSERVER;
        }

        if (dbProductName.contains(SQLBuilder.DBType.POSTGRESQL.getProductName())) {
            return SQLBuilder.DBType.POSTGRESQL;
        }

        throw new RuntimeException(UNKNOWN_DBMS.getLogMessage());
    }

    /**
     * 
     * Retrieves the database_update folder string
     * @return The database_update folder string
     */
    private String getDatabaseUpdateDirectory() {
        // Builds "<base><fs>database_update<fs>", with base from patch.db.update.base.dir or else
        // user.dir. One trailing slash or backslash is dropped first, so "/opt/app/" with "/"
        // gives "/opt/app/database_update/".
        StringBuffer dirPath = new StringBuffer();

        // Get the directory to get all of the update patches from.
        String fs = System.getProperty(FILE_SEPARATOR);
        String patchInstallDir = System.getProperty(PATCH_DB_UPDATE_BASE_DIR);
        String userDirName = new String();

        // Use the explicit base directory if set, otherwise the working directory.
        if (!StringUtility.isEmptyString(patchInstallDir)) {
            userDirName = patchInstallDir;
        }
        else {
            userDirName = System.getProperty(USER_DIR);
        }

        if (userDirName.endsWith("\\") || userDirName.endsWith("/")) {
            dirPath.append(userDirName.substring(0, userDirName.length() - 1));
        }
        else {
            dirPath.append(userDirName);
        }
        dirPath.append(fs);
        dirPath.append(DATABSE_UPDATE_DIR_NAME);
        dirPath.append(fs);

        return dirPath.toString();
    }
    
    /**
     * Recursive delete of directories and sub directories and files.
     * 
     * @param path The file object.
     * @return true = delete successful.
     * @throws IOException Unable to delete the file.
     */
    public boolean delete(File path) throws IOException
    {
        // A missing path returns false without error. Any file or directory that cannot be removed
        // throws IOException.
        if (!path.exists()) {
            return false;
        }
        if (path.isFile())
        {
            if (!path.delete())
            {
                logWarn(CANNOT_DELETE_FOLDER, path.getAbsolutePath());
                throw new IOException(MessageFormat.format(CANNOT_DELETE_FOLDER.getLogMessage(), path.getAbsolutePath()));
            } else {
                return true;
            }
        }
        // Children go first, because File.delete fails on a non-empty directory. A child that
        // fails throws before its parent is tried.
        for (File file : path.listFiles())
        {
            // Delete the file/folder by passing it to this method.
            delete(file);
        }
        // At this point, path is always a directory and all of its files have been deleted.  Delete it.
        if (!path.delete())
        {
            logWarn(CANNOT_DELETE_FOLDER, path.getAbsolutePath());
            throw new IOException(MessageFormat.format(CANNOT_DELETE_FOLDER.getLogMessage(), path.getAbsolutePath()));
        } else {
            return true;
        }
    }
}
