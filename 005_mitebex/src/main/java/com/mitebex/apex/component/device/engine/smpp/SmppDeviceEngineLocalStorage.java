/*
 * Keeps a small local SQL store that maps a notification id to a transaction id together with the
 * time it was saved, reached through connection helpers inherited from
 * DeviceEngineLocalDerbyStorage. isStorageCreated probes the store by reading its version, and
 * createDataStore builds it by running statements from a script file under the runtime directory.
 * save, get and delete work on single entries, while cleanStorage removes entries older than a
 * configurable age and cleanAll runs one fixed clean-up statement. Each data operation opens its
 * own connection and closes it in a finally block.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.DeviceEngineLocalDerbyStorage;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public class SmppDeviceEngineLocalStorage extends DeviceEngineLocalDerbyStorage {

	/**
	 * These values are built when the class loads, by passing each literal through scrambleChars
	 * and then unscrambleString; the statement templates are filled later by String.format, so
	 * their placeholders must match the arguments given in save, delete, get and cleanStorage.
	 */
	private static final String DATABASE_NAME = unscrambleString(scrambleChars(""));
	private static final String SQL_FILE_NAME = unscrambleString(scrambleChars(""));
	private static final String GET_DATABASE_VERSION = unscrambleString(scrambleChars(""));
	private static final String GET_LIVE_NTF_ID = unscrambleString(scrambleChars(""));
	private static final String SAVE_LIVE_NTF = unscrambleString(scrambleChars(""));
	private static final String DELETE_LIVE_NTF = unscrambleString(scrambleChars(""));
	private static final String CLEAN_LIVE_NTF = unscrambleString(scrambleChars(""));
	private static final String CLEAN_ALL		= unscrambleString(scrambleChars(""));

	/**
	 * Age limit in milliseconds, because getTrashhodTime subtracts it from Date.getTime();
	 * setCleanTrashhold replaces it.
	 */
	private long cleanTrashhold = 889032704L;

	public void initialize() {
		super.initialize(DATABASE_NAME);
	}
	
	@SuppressExceptionLogging
	public boolean isStorageCreated() {
		Connection connection = null;
		try {
			connection = openConnection();
			String version = getDatabaseVersion(connection);
			logWarn(LogMessages.LOCAL_VERSION, unscrambleString(scrambleChars("")), version);

			return true;

		} catch (SQLException e) {
			return false;

		} finally {
			try {
				closeConnection(connection);

			} catch (SQLException e) {
			}
		}
	}

	public void createDataStore() throws SQLException, FileNotFoundException, IOException {
		Connection connection = null;

		String file = getRuntimeDir()
				+ System.getProperty(unscrambleString(scrambleChars("")))
				+ unscrambleString(scrambleChars(""))
				+ System.getProperty(unscrambleString(scrambleChars("")))
				+ SQL_FILE_NAME;

		DataInputStream in = null;

		// The file is opened before the try block, so a missing script throws
		// FileNotFoundException before any connection is opened.
		FileInputStream fis = new FileInputStream(file);
		in = new DataInputStream(fis);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String sql = "";
		StringBuffer command = new StringBuffer();
		try {
			connection = openConnection();

			// Trimmed lines are appended with no separator, so a statement spread over several
			// lines must break where joining the pieces directly keeps its tokens apart; text
			// after the last terminator is never run.
			while ((sql = br.readLine()) != null) {
				sql = sql.trim();
				command.append(sql);

				if (sql.endsWith(unscrambleString(scrambleChars("")))) {
					// Exactly one trailing character is dropped before the buffered statement is
					// executed.
					command.setLength(command.length() - 1);

					String normalized = command.toString();
					Statement statement = connection.createStatement();

					logInfo(LogMessages.LOCAL_RUN_SQL, unscrambleString(scrambleChars("")), normalized);
					// A failing statement throws out of the loop, so later statements in the
					// script are not run.
					statement.execute(normalized);

					statement.close();
					command.setLength(0);
				}
			}

		} finally {
			closeConnection(connection);
			if (in != null) {
				// Closing the DataInputStream also closes the FileInputStream it wraps.
				in.close();
			}

		}
	}
	
	public void save(String ntfId, Long transactionId) throws SQLException {
		Connection connection = null;
		Statement statement = null;
		
		try {
			connection = openConnection();
			statement = connection.createStatement();
			
			String currentTime = getCurrentTime();
			// Arguments go in the order transaction id, notification id, save time, and the time
			// is the text from Timestamp.toString.
			String sql = String.format(SAVE_LIVE_NTF, transactionId, ntfId, currentTime);
			
			logInfo(LogMessages.LOCAL_RUN_SQL, unscrambleString(scrambleChars("")), sql);
			statement.execute(sql);
			
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		
	}
	
	public void delete(String ntfId) throws SQLException {
		Connection connection = null;
		Statement statement = null;
		
		try {
			connection = openConnection();
			statement = connection.createStatement();

			String sql = String.format(DELETE_LIVE_NTF, ntfId);
			logInfo(LogMessages.LOCAL_RUN_SQL, unscrambleString(scrambleChars("")), sql);
			statement.execute(sql);

		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
	}
	
	public Long get(String ntfId) throws SQLException {
		Long transactionId = null;

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try {
			connection = openConnection();
			statement = connection.createStatement();
			
			String sql = String.format(GET_LIVE_NTF_ID, ntfId);
			
			logInfo(LogMessages.LOCAL_RUN_SQL, unscrambleString(scrambleChars("")), sql);
			resultSet = statement.executeQuery(sql);
			// Only the first matching row is read, and null comes back when there is none; per
			// JDBC, a SQL NULL column yields 0 from getLong rather than null.
			if (resultSet.next()) {
				transactionId = resultSet.getLong(unscrambleString(scrambleChars("")));
			}

		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
			closeConnection(connection);
		}

		return transactionId;
	}
	
	public void cleanStorage() throws SQLException {
		Connection connection = null;
		Statement statement = null;
		
		try {
			connection = openConnection();
			statement = connection.createStatement();
			
			// Cutoff is the current time minus the age limit; with a limit of 60000 and a clock at
			// 12:00:00.000 it is 11:59:00.0.
			String trashhodTime = getTrashhodTime();
			String sql = String.format(CLEAN_LIVE_NTF, trashhodTime);
			
			logInfo(LogMessages.LOCAL_RUN_SQL, unscrambleString(scrambleChars("")), sql);
			statement.execute(sql);
			
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
	}
	
	public void cleanAll() throws SQLException {
		Connection connection = null;
		Statement statement = null;
		
		try {
			connection = openConnection();
			statement = connection.createStatement();
			
			logInfo(LogMessages.LOCAL_RUN_SQL, unscrambleString(scrambleChars("")), CLEAN_ALL);			
			statement.execute(CLEAN_ALL);
			
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
	}	

	/**
	 * Uses the caller's connection and leaves it open for the caller to close.
	 */
	private String getDatabaseVersion(Connection connection) throws SQLException {
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.createStatement();

			// The query runs before it is logged, so a query that fails is never logged here.
			resultSet = statement.executeQuery(GET_DATABASE_VERSION);
			logInfo(LogMessages.LOCAL_RUN_SQL, unscrambleString(scrambleChars("")), GET_DATABASE_VERSION);
			
			if (resultSet.next()) {
				return resultSet.getString(unscrambleString(scrambleChars("")));
			} else {
				// An empty version string means the query returned no row.
				return "";
			}

		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
		}
	}
	
	private String getCurrentTime() {
		// Timestamp.toString gives the local time in the form yyyy-mm-dd hh:mm:ss.fffffffff.
		return new Timestamp((new Date()).getTime()).toString();
	}
	
	private String getTrashhodTime() {
		return new Timestamp((new Date()).getTime() - getCleanTrashhold()).toString();
	}
	
	private long getCleanTrashhold() {
		return cleanTrashhold;
	}
	
	public void setCleanTrashhold(long cleanTrashhold) {
		this.cleanTrashhold = cleanTrashhold;
	}

	// First decoding step: a single-character string gets its only char XORed with 0x78
	private final static char[] scrambleChars (String s) {
		char[] chars = s.toCharArray();
		char[] tmp = chars;
		// Strings of two or more characters skip the loop and come back as the unchanged array
		// from toCharArray.
		while (tmp.length < 2) {
			tmp = (chars = tmp = s.toCharArray());
			if (tmp.length == 0)
				continue;
			tmp[0] = (char) (0x78 ^ tmp[0]);
			break;
		}

		return chars;
	}

	// Second decoding step: XORs every char with a repeating five-value key
	private final static String unscrambleString (char[] schars)
	{
		// tmp aliases the argument, so the array passed in is changed in place before the String
		// is built from it.
		char[] tmp = schars;

		for (int i = 0, len = schars.length; i < len;)
		{
			// The key position is the index modulo 5; for example index 7 gives 7 % 5 = 2 and is
			// XORed with 0x60.
			switch (i % 5)
			{
			case 0: 
				tmp[i] = (char) (0x3b ^ tmp[i]);
				break;
			case 1: 
				tmp[i] = (char) (0x1e ^ tmp[i]);
				break;
			case 2: 
				tmp[i] = (char) (0x60 ^ tmp[i]);
				break;
			case 3: 
				tmp[i] = (char) (0x3a ^ tmp[i]);
				break;
			default: 
				tmp[i] = (char) (0x78 ^ tmp[i]);
			}
			i++;
		}
		// Interning makes equal results share one String instance.
		return new String(schars).intern();
	}
}
