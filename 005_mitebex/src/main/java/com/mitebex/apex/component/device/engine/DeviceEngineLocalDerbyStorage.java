/*
 * Manages access to a named embedded JDBC database. On the first initialize in the JVM, it sets a
 * system property to a directory under the runtime directory and then loads the driver class.
 * openConnection and shutdown build connection URLs from the storage name set in initialize.
 * setRuntimeDir must be called before that first initialize, because the directory is only read
 * there.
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

public class DeviceEngineLocalDerbyStorage extends TelviRoObject implements
		DeviceEngineLocalStorage {
	private static final String DERBY_DRIVER = decode("");
	protected static final String DERBY_DIR = decode("");
	private static final AtomicBoolean DRIVER_LOADED = new AtomicBoolean(false);
	private static final String SQL_SHUTDOWN_OK_1 = decode("");
	private static final String SQL_SHUTDOWN_OK_2 = decode("");


	private static final String DERBY_HOME_KEY = decode("");
	private String storageName;
	private String runtimeDir;

	@Override
	@SuppressExceptionLogging
	public void initialize(String storageName) {
		setStorageName(storageName);

		try {
			// The lock and the static flag are shared by every instance, so the property is set
			// and the driver loaded at most once per JVM, even if several threads initialize
			// concurrently.
			synchronized (DERBY_DRIVER) {
				if (!DRIVER_LOADED.get()) {
					String deviceEngineDir = getRuntimeDir() + File.separator + DERBY_DIR;
					// The property is set before Class.forName so it is already in place when the
					// driver class initializes.
					System.getProperties().setProperty(DERBY_HOME_KEY, deviceEngineDir);

					Class.forName(DERBY_DRIVER);
					// The flag is set only after a successful load; if loading throws, it stays
					// false and the next initialize tries again.
					DRIVER_LOADED.set(true);
				}
			}
		}
		catch (Exception e) {
			// The failure is logged rather than thrown, so initialize returns normally and any
			// later connection attempt fails with its own SQLException.
			logError(LogMessages.LOCAL_CANNOT_LOAD_DERBY,
					new Object[] { DERBY_DRIVER, e.getMessage() });
		}
	}

	@Override
	@SuppressExceptionLogging
	public void shutdown() throws SQLException {
		try {
			DriverManager.getConnection(decode("") +
					getStorageName() + decode(""));
		}
		catch (SQLException e) {
			String sqlState = e.getSQLState();

			// if Derby is actually shutdown(this is taken as expected),
			// should not treat as exception
			if (sqlState.equals(SQL_SHUTDOWN_OK_1) || sqlState.equals(SQL_SHUTDOWN_OK_2))
			{
				;
			}
			else
			{
				throw e;
			}
		}
	}

	public Connection openConnection() throws SQLException {
		// Each call opens a new connection that the caller owns and should release through
		// closeConnection.
		return DriverManager.getConnection(
				decode("") + getStorageName() + decode(""));
	}

	public void closeConnection(Connection conn) throws SQLException {
		if (conn != null) {
			conn.close();
		}
	}	

	protected void closeStatement(Statement stat) throws SQLException {
		if (stat != null) {
			stat.close();
		}
	}	

	protected void closeResultSet(ResultSet result) throws SQLException{
		if (result != null) {
			result.close();
		}
	}

	@Override
	public String getStorageName() {
		return storageName;
	}

	private void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	protected String getRuntimeDir() {
		return runtimeDir;
	}

	@Override
	public void setRuntimeDir(String runtimeDir) {
		this.runtimeDir = runtimeDir;
	}
	
	/**
	 * Decodes the XOR-obfuscated string constants.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with a mask chosen by its position mod 5, e.g. index 7 uses mask
		// 126; a one-character input is first XORed with 0x66 and then with 39.
		char[] data = encoded.toCharArray();
		if (data.length == 1) {
			data[0] ^= 0x66;
		}
		for (int index = 0; index < data.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 39;
					break;
				case 1:
					mask = 79;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 25;
					break;
				default:
					mask = 102;
					break;
			}
			data[index] = (char) (data[index] ^ mask);
		}
		return new String(data).intern();
	}
}
