/*
 * Runs pending database patch scripts from a database_update folder against the database behind
 * one JDBC connection. A constructor detects the database type from the connection metadata,
 * builds the installer Properties (connection, credential and patch settings) and a
 * DatabaseReader. updateDatabase then takes a table-based mutex on that connection, has
 * SQLPackager turn the folder into SQLPackages, runs them through SQLBuilder and deletes the
 * folder. The connection, dbType and properties set in the constructor are shared by every later
 * step, and updateDatabase closes the connection, so each instance serves one update.
 */
package com.mitebex.installer.database;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.mitebex.installer.support.jdbc.DB2Context;
import com.mitebex.installer.support.jdbc.SQLBuilder;
import com.mitebex.installer.support.jdbc.SQLBuilder.DBType;
import com.mitebex.installer.support.jdbc.SQLConnection;
import com.mitebex.installer.support.jdbc.SQLConnection.ConnectionType;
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

import org.apache.log4j.Logger;

/**
 * The <code>PatchDatabaseUpdateHandler</code> class drives the Java based installer packaging
 * and deployment api.
 * 
 */
public class PatchDatabaseUpdateHandler extends FoundationObject {
    private static final String DATABSE_UPDATE_DIR_NAME = "database_update";
    private static final String USER_DIR = "user.dir";
    private static final String PATCH_DB_UPDATE_BASE_DIR = "patch.db.update.base.dir";
    private static final String FILE_SEPARATOR = "file.separator";
    private static final String MUTEX_TABLE = "PATCH_UPDATE_MUTEX";
    private static final String UPDATE_PATH = "4.1.x";
    /**
     * Set from the connection metadata before any properties are built, because the property keys
     * and parsing depend on it.
     */
    private DBType dbType;

    private Logger logger = Logger.getLogger(getClass());
    /**
     * Auto-commit is turned off on it; it is closed by updateDatabase or by a failing constructor.
     */
    private Connection connection;
    /**
     * Built once in the constructor and read by buildPackages and updateDatabase for the packager
     * settings and credentials.
     */
    private Properties properties;
    private DatabaseReader dbReader;

    public PatchDatabaseUpdateHandler(TelviRoDataSource telviRoDataSource) {
	try {
	    connection = telviRoDataSource.getConnection();
	    connection.setAutoCommit(false);
	    // Must run before addConnectionSpecificProperties, which branches on dbType and throws for
	    // an unrecognised type.
	    dbType = getDBType(connection);

	    Properties props = new Properties();
	    addConnectionSpecificProperties(telviRoDataSource, props);
	    addPatchSpecificProperties(props);
	    properties = props;

	    // create djar. set isRuntime to true as we are in runtime environment.
	    dbReader = new DatabaseReader(dbType, props, true);
	} catch (Exception e) {
	    logWarn(LogMessages.DATABASE_UPDATE_FAILED, e);
	    // Any failure closes the connection, ignoring close errors, and is rethrown wrapped in
	    // TelviRoDatabaseException.
	    try {
		if (connection != null) {
		    connection.close();
		}
	    } catch (SQLException exception) {
	    }
	    throw new TelviRoDatabaseException(e);
	}
    }

    /**
     * Use this constructor for installer integrated database patch
     */
    public PatchDatabaseUpdateHandler(String url, String username, String password, Connection connection) {
	try {
	    this.connection = connection;
	    this.connection.setAutoCommit(false);
	    dbType = getDBType(connection);

	    Properties props = new Properties();
	    addConnectionSpecificProperties(url, username, password, props);
	    addPatchSpecificProperties(props);
	    properties = props;
	    // Same setup as the data-source constructor, but the caller's connection is used as given
	    // and the reader is created with the runtime flag false.
	    dbReader = new DatabaseReader(dbType, props, false);
	} catch (Exception e) {
	    logWarn(LogMessages.DATABASE_UPDATE_FAILED, e);
	    try {
		// The caller's connection is closed here too when setup fails.
		if (this.connection != null) {
		    this.connection.close();
		}
	    } catch (SQLException exception) {
	    }
	    throw new TelviRoDatabaseException(e);
	}
    }

    public List<SQLPackage> buildPackages() throws Exception {
	SQLPackager packager = new SQLPackager(dbType, properties, getDatabaseReader());
	SQLPackage[] tmp = packager.buildPackages();
	// Copies the packager's array into a modifiable list.
	return new ArrayList<SQLPackage>(Arrays.asList(tmp));
    }

    public Properties addConnectionSpecificProperties(TelviRoDataSource telviRoDataSource, Properties props) {
	String url = telviRoDataSource.getUrl();
	String username = telviRoDataSource.getUsername();
	String password = telviRoDataSource.getPassword();
	return addConnectionSpecificProperties(url, username, password, props);
    }

    /**
     * Maps the connection into per-database keys; for SQL Server and DB2 the host and port are
     * taken from elements 1 and 2 of the parsed connect string. The user name is stored as the
     * database name for all three types.
     */
    public Properties addConnectionSpecificProperties(String url, String username, String password, Properties props) {
	if (dbType == DBType.ORACLE) {
	    props.setProperty("oracle.database.name", username);
	    props.setProperty("jdbc.url", url);
	} else if (dbType == DBType.SQLSERVER) {
	    dbType = DBType.SQLSERVER;
	    String[] tmp = SQLServerContext.parseConnectString(url);
	    props.setProperty("sqlserver.database.name", username);
	    props.setProperty("sqlserver.database.host", tmp[1]);
	    props.setProperty("sqlserver.database.port", tmp[2]);
	} else if (dbType == DBType.DB2) {
	    String[] tmp = DB2Context.parseConnectString(url);
	    props.setProperty("db2.database.name", username);
	    props.setProperty("db2.database.host", tmp[1]);
	    props.setProperty("db2.database.port", tmp[2]);
	} else {
	    throw new TelviRoDatabaseException(LogMessages.UNKNOWN_DBMS.getLogMessage());
	}

	/*
	 * The dba credentials are left empty; the login credentials are the
	 * ones of the connection.
	 */
	String prefix = dbType.getPrefix();
	props.setProperty(prefix + ".dba.user", "");
	props.setProperty(prefix + ".dba.password", "");
	props.setProperty(prefix + ".login.user", username);
	props.setProperty(prefix + ".login.password", password);

	return props;
    }

    public Properties addPatchSpecificProperties(Properties props) {
	props.setProperty("database.patch", "true");
	props.setProperty("database.upgrade", "false");
	props.setProperty("accepted.extensions", "sql,xml");

	// A non-empty version.path system property overrides the default, for example an unset
	// property gives version.path=4.1.x.
	String s = System.getProperty("version.path");
	if (!StringUtility.isEmptyString(s)) {
	    props.setProperty("version.path", s);
	} else {
	    props.setProperty("version.path", UPDATE_PATH);
	}
	props.setProperty("conditional.updates", "");
	// Points the packager at the same folder that updateDatabase checks and later deletes.
	props.setProperty("installer.sql.path", getDatabaseUpdateDirectory());
	return props;
    }

    @SuppressExceptionLogging
    public void updateDatabase() {
	try {
	    try {
		String folderName = getDatabaseUpdateDirectory();
		File updateFolder = new File(folderName);
		// isDirectory is tested first, so list() is only called on an existing directory; an empty
		// folder also counts as nothing to do.
		if (!updateFolder.isDirectory() || updateFolder.list().length < 1) {
		    // If there is no folder, there is nothing to do.
		    return;
		}

		// The mutex is taken before packages are built, on the same connection that the finally
		// block closes.
		acquireMutex(dbType, connection);
		List<SQLPackage> packageList = buildPackages();
		SQLPackage[] tmp = new SQLPackage[packageList.size()];
		packageList.toArray(tmp);

		String prefix = dbType.getPrefix();
		// The dba user and password read here are the empty strings set in
		// addConnectionSpecificProperties, so only the login credentials carry real values.
		SQLConnection sqlConnection = new SQLConnection(dbReader.getDriver(),
			properties.getProperty(prefix + ".dba.user"), properties.getProperty(prefix + ".dba.password"),
			properties.getProperty(prefix + ".login.user"),
			properties.getProperty(prefix + ".login.password"), ConnectionType.CONNECTION_TELVIRO);

		SQLBuilder builder = new SQLBuilder();
		builder.processPackages(sqlConnection, tmp, logger, true);

		// delete throws IOException when a file cannot be removed, so the failure branch is only
		// reached when the folder no longer exists; a thrown error goes to the catch below.
		if (delete(updateFolder)) {
		    logWarn(LogMessages.DATABASE_UPDATE_FILE_DELETED);
		} else {
		    logWarn(LogMessages.DATABASE_UPDATE_FILE_DELETE_FAILED);
		}
	    } catch (Exception e) {
		logWarn(LogMessages.DATABASE_UPDATE_FAILED, e);
		throw new TelviRoDatabaseException(e);
	    }
	} finally {
	    // Runs on the early return as well, so the connection is closed after any call; this close
	    // is the step logged as releasing the mutex.
	    if (connection != null) {
		try {
		    connection.close();
		} catch (SQLException sqlException) {
		}
		logWarn(LogMessages.MUTEX_RELEASED);
	    }
	}
    }

    // create the updateMutex;
    private void acquireMutex(DBType dbType, Connection connection) throws SQLException {
	logWarn(LogMessages.MUTEX_ACQUIRING);
	String tname = MUTEX_TABLE;
	// A non-empty mutex.table system property replaces the default PATCH_UPDATE_MUTEX table name.
	String s = System.getProperties().getProperty("mutex.table");
	if (s != null && s.length() > 0) {
	    tname = s;
	    logWarn(LogMessages.MUTEX_OVERRIDE, tname);
	}

	String mutexQuery = dbType.getMutexQuery(tname);
	// The statement text comes from the database type; with auto-commit off it stays within the
	// open transaction until the connection is closed.
	connection.createStatement().execute(mutexQuery);
	logWarn(LogMessages.MUTEX_ACQUIRED);
    }

    /**
     * returns type of database
     * 
     * @return the database type
     * @throws SQLException
     */
    private DBType getDBType(Connection connection) throws SQLException {
	final String dbProductName = connection.getMetaData().getDatabaseProductName();

	// Checks run DB2, then Oracle, then SQL Server, and the first product-name match wins.
	if (dbProductName.contains(DBType.DB2.getProductName())) {
	    return DBType.DB2;
	}

	if (dbProductName.contains(DBType.ORACLE.getProductName())) {
	    return DBType.ORACLE;
	}

	if (dbProductName.contains(DBType.SQLSERVER.getProductName())) {
	    return DBType.SQLSERVER;
	}

	// In the constructors this RuntimeException is caught and rethrown as
	// TelviRoDatabaseException.
	throw new RuntimeException(LogMessages.UNKNOWN_DBMS.getLogMessage());
    }

    private String getDatabaseUpdateDirectory() {
	StringBuffer dbUpdateDirectory = new StringBuffer();
	String fileSeparator = System.getProperty(FILE_SEPARATOR);
	String baseDir = System.getProperty(PATCH_DB_UPDATE_BASE_DIR);
	String dbUpdateBaseDirectory = new String();

	if (!StringUtility.isEmptyString(baseDir)) {
	    // If a base dir is passed as a system property, use it
	    dbUpdateBaseDirectory = baseDir;
	} else {
	    // else, use current user directory as base directory.
	    dbUpdateBaseDirectory = System.getProperty(USER_DIR);
	}

	// take care of a trailing slash.
	if (dbUpdateBaseDirectory.endsWith("\\") || dbUpdateBaseDirectory.endsWith("/")) {
	    // Only one trailing slash or backslash is stripped; for example a base of /opt/app/ with
	    // separator / yields /opt/app/database_update/.
	    dbUpdateDirectory.append(dbUpdateBaseDirectory.substring(0, dbUpdateBaseDirectory.length() - 1));
	} else {
	    dbUpdateDirectory.append(dbUpdateBaseDirectory);
	}

	// append separator if needed
	dbUpdateDirectory.append(fileSeparator);
	// DB update folder name.
	dbUpdateDirectory.append(DATABSE_UPDATE_DIR_NAME);
	// append separator if needed
	dbUpdateDirectory.append(fileSeparator);

	// The result always ends with the platform separator.
	return dbUpdateDirectory.toString();
    }

    /**
     * Deletes a folder and all its contents
     * 
     * @param path
     * @return true if the delete was successful, or false if the path did not
     *         exist.
     * @throws IOException
     *             if an IO error occurs
     */
    public boolean delete(File path) throws IOException {
	boolean b = true;
	// Recurses depth first so a directory is emptied before its own delete; a missing path returns
	// false and any failed delete throws instead of returning.
	if (path.exists()) {
	    if (path.isFile()) {
		b = path.delete();
		if (!b) {
		    logWarn(LogMessages.CANNOT_DELETE_FOLDER, path.getAbsolutePath());
		    throw new IOException(MessageFormat.format(LogMessages.CANNOT_DELETE_FOLDER.getLogMessage(),
			    path.getAbsolutePath()));
		}
	    } else {
		// Children are deleted through the recursive call, whose failures propagate as
		// IOException.
		File[] files = path.listFiles();
		for (File file : files) {
		    delete(file);
		}

		b = path.delete();
		if (!b) {
		    logWarn(LogMessages.CANNOT_DELETE_FOLDER, path.getAbsolutePath());
		    throw new IOException(MessageFormat.format(LogMessages.CANNOT_DELETE_FOLDER.getLogMessage(),
			    path.getAbsolutePath()));
		}
	    }
	} else {
	    // path does not exist
	    return false;
	}
	return b;
    }

    private DatabaseReader getDatabaseReader() throws Exception {

	// Both constructors already set dbReader, so this fallback only runs if it is null, and then
	// it uses the two-argument reader constructor.
	if (dbReader == null) {
	    dbReader = new DatabaseReader(dbType, properties);
	}

	return dbReader;
    }
}
