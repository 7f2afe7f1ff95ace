/*
 * Provides a JDBC local store whose connection URLs are built from a storage name. setRuntimeDir
 * must come before initialize, because initialize builds a home path from the runtime dir.
 * initialize records the name and, once per JVM, sets a system property and loads the driver
 * class. openConnection and shutdown then both go through DriverManager with that name, and the
 * string constants come from the two XOR helpers at the bottom.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceEngineLocalDerbyStorage extends TelviRoObject implements DeviceEngineLocalStorage {
    private static final String DERBY_DRIVER = xorToString(xorToChars(""));
    protected static final String DERBY_DIR = xorToString(xorToChars(""));
    /**
     * Shared by all instances and set only after the driver class loads, so a failed load is
     * retried by the next initialize call.
     */
    private static final AtomicBoolean DRIVER_LOADED = new AtomicBoolean(false);
    private static final String SQL_SHUTDOWN_OK_1 = xorToString(xorToChars(""));
    private static final String SQL_SHUTDOWN_OK_2 = xorToString(xorToChars(""));

    private static final String DERBY_HOME_KEY = xorToString(xorToChars(""));
    private String storageName;
    private String runtimeDir;


    public DeviceEngineLocalDerbyStorage() {
	super();
    }

    @Override
    @SuppressExceptionLogging
    public void initialize(String storageName) {
	this.setStorageName(storageName);

	// load driver
	try {
	    // The lock and the flag together make the property-and-load step run once, even when
	    // several instances initialize at the same time.
	    synchronized (DERBY_DRIVER) {
		if (!DRIVER_LOADED.get()) {
		    // A null runtime dir is concatenated as the text null here.
		    String derbyHome = this.getRuntimeDir() + File.separator + DERBY_DIR;
		    System.getProperties().setProperty(DERBY_HOME_KEY, derbyHome);

		    Class.forName(DERBY_DRIVER);
		    DRIVER_LOADED.set(true);
		}
	    }
	} catch (Exception e) {
	    // cannot load driver, just log error and continue
	    logError(LogMessages.LOCAL_CANNOT_LOAD_DERBY, new Object[] { DERBY_DRIVER, e.getMessage() });
	}
    }

    @Override
    @SuppressExceptionLogging
    public void shutdown() throws SQLException {
	try {
            // A connection request on this URL is expected to end in an SQLException whose state
            // matches one of the two OK constants; those are swallowed and any other state is
            // rethrown.
            DriverManager.getConnection(xorToString(xorToChars(""))
	    				+ this.getStorageName()
	    				+ xorToString(xorToChars("")));
	} catch (SQLException e) {
	    if (!(e.getSQLState().equals(SQL_SHUTDOWN_OK_1) || e.getSQLState().equals(SQL_SHUTDOWN_OK_2))) {
		// not one of the expected shutdown states,
		// just rethrow this exception
		throw e;
	    }
	}
    }

    public Connection openConnection() throws SQLException {
	return DriverManager.getConnection(xorToString(xorToChars(""))
						 + this.getStorageName() 
						 + xorToString(xorToChars("")));
    }

    /**
     * These close helpers accept null, so callers can pass whatever they managed to open.
     */
    public void closeConnection(Connection connection) throws SQLException {
	if (connection != null) {
	    connection.close();
	}
    }

    protected void closeStatement(Statement statement) throws SQLException {
	if (statement != null) {
	    statement.close();
	}
    }

    protected void closeResultSet(ResultSet resultSet) throws SQLException {
	if (resultSet != null) {
	    resultSet.close();
	}
    }

    @Override
    public String getStorageName() {
	return this.storageName;
    }

    private void setStorageName(String storageName) {
	this.storageName = storageName;
    }

    protected String getRuntimeDir() {
        return this.runtimeDir;
    }

    @Override
    public void setRuntimeDir(String runtimeDir) {
        this.runtimeDir = runtimeDir;
    }

    // strings of this class are stored XOR-encoded, these two helpers decode them
    private static char[] xorToChars(String value) {
	char[] chars = value.toCharArray();
	// Only a one-character input has its char flipped with 0x5e here; longer input passes on to
	// xorToString unchanged.
	if (chars.length == 1) {
	    chars[0] ^= 0x5e;
	}
	return chars;
    }

    private static String xorToString(char[] chars) {
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    // The key cycles through five values by index mod 5, so index 7 gives 7 % 5 = 2 and key
	    // 58; the array passed in is changed in place.
	    switch (i % 5) {
	    case 0:
		key = 58;
		break;
	    case 1:
		key = 105;
		break;
	    case 2:
		key = 58;
		break;
	    case 3:
		key = 77;
		break;
	    default:
		key = 94;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	// The result is interned, so the DERBY_DRIVER lock is the JVM-wide canonical instance of that
	// text.
	return new String(chars).intern();
    }
}
