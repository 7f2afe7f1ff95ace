/*
 * Keeps send records in a local embedded database, using connection handling inherited from
 * DeviceEngineLocalDerbyStorage. isStorageCreated checks the store by running a version query, and
 * createDataStore builds it by running a SQL script found under the runtime directory. save,
 * delete and get each fill one SQL format constant with their arguments, keyed by a Camel URL
 * string. cleanStorage fills a cleanup constant with a cutoff time, and cleanAll runs a fixed
 * statement. Every public operation opens its own connection and closes it in a finally block, so
 * no connection is held between calls.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.DeviceEngineLocalDerbyStorage;
import com.mitebex.foundation.log.ExceptionLogging;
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

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SmppDeviceEngineLocalStorage extends DeviceEngineLocalDerbyStorage {
	
	/**
	 * All SQL and name constants are built once, at class load, by passing them through prepare
	 * and then reveal.
	 */
	private static final String DATABASE_NAME = reveal(prepare(""));
	
	private static final String SQL_FILE_NAME = reveal(prepare(""));
	
	private static final String GET_DATABASE_VERSION = reveal(prepare(""));
	
	private static final String GET_LIVE_NTF_ID = reveal(prepare(""));
	
	private static final String SAVE_LIVE_NTF = reveal(prepare(""));
	
	private static final String DELETE_LIVE_NTF = reveal(prepare(""));
	
	private static final String CLEAN_LIVE_NTF = reveal(prepare(""));
	
	private static final String CLEAN_ALL = reveal(prepare(""));
	
	/**
	 * Age in milliseconds that getTrashhodTime subtracts from the current time to get the cleanup
	 * cutoff; setCleanTrashhold replaces it.
	 */
	private long cleanTrashhold = 889032704L;
	/**
	 * Static join point passed to the ExceptionLogging aspect along with each SQLException that
	 * isStorageCreated catches.
	 */
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final String[] strings;

	static {
		// Index 0 is the logging tag, 1 and 4 are result column names, 2 is a system property
		// name, 3 is a path segment, and 5 and 6 describe the join point.
		strings = new String[7];
		
		strings[0] = reveal(prepare(""));
		strings[1] = reveal(prepare(""));
		strings[2] = reveal(prepare(""));
		strings[3] = reveal(prepare(""));
		strings[4] = reveal(prepare(""));
		strings[5] = reveal(prepare(""));
		strings[6] = reveal(prepare(""));
		try {
			// If the class named by strings[5] cannot be loaded, the error is rethrown as
			// ExceptionInInitializerError, so this class fails to initialise.
			Factory factory = new Factory(strings[6], Class.forName(strings[5]));
			ajc$tjp_0 = factory.makeESJP(reveal(prepare("")), factory.makeMethodSig("", reveal(prepare("")), strings[5], "", "", "", reveal(prepare(""))), 72);
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	public void initialize() {
	    super.initialize(DATABASE_NAME);
    }
	
	/**
	 * Check to see if the table in the embedded database is existing.
	 * It does a check by executing a select statement. If it fails, then
	 * it is considered that the table is not created.
	 * 
	 * @return returns true if it exists, otherwise false
	 */
	@SuppressExceptionLogging
	public boolean isStorageCreated() {
		Connection connection = null;
		boolean storageCreated = true;
		// Any SQLException, from opening the connection or from the version query, means the store
		// is reported as not created.
		try {
			connection = openConnection();

			String version = getDatabaseVersion(connection);
			logWarn(LogMessages.LOCAL_VERSION, strings[0], version);
		} catch (SQLException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			storageCreated = false;
		} finally {
			// A failure while closing is only logged and does not change the result.
			try {
				closeConnection(connection);
			} catch (SQLException e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			}
		}
		return storageCreated;
	}

	/**
	 * Create the local data store by executing the statements of the SQL file.
	 * @throws SQLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void createDataStore() throws SQLException, FileNotFoundException, IOException {
		Connection connection = null;
		String statement = "";
		FileInputStream inputStream = null;

			// The path is the runtime directory, then the system property value, then a folder
			// segment, then the property value again, then the script name.
			String path = getRuntimeDir() +
			System.getProperty(strings[2]) +
			strings[3] +
			System.getProperty(strings[2]) +
			SQL_FILE_NAME;
			
		    // The file is opened before the try block, so a missing script throws
		    // FileNotFoundException before any connection is opened.
		    inputStream = new FileInputStream(path);
		    DataInputStream in = new DataInputStream(inputStream);
		    BufferedReader reader = new BufferedReader (new InputStreamReader(in));
		    try {
		    	connection = openConnection();
		    	StringBuffer sb = new StringBuffer();
	        	while (true) {
	        		statement = reader.readLine();
	        		if (statement == null)
	        			break;
	        		statement = statement.trim();
	        		// Trimmed lines are added to the buffer with no separator, so a statement can
	        		// span several lines.
	        		sb.append(statement);
	        		// When a line ends with the suffix, the buffer's last character is dropped,
	        		// the remaining text runs as one statement, and the buffer is cleared. Text
	        		// after the last match never runs.
	        		if (statement.endsWith("")) {
	        			sb.setLength(sb.length()-1);
	        			statement = sb.toString();
	        			Statement stmt = null;
	        			stmt = connection.createStatement();	
	        			logInfo(LogMessages.LOCAL_RUN_SQL, strings[0], statement);	        			
	        			// Execute	
	        			stmt.execute(statement);
	        			stmt.close();
	        			sb.setLength(0);
	        		}                       
	        	}
	        } 
		    finally {
		        // dispose all the resources after using them.
		        closeConnection(connection);
		        // Closing the outer stream also closes the FileInputStream it wraps.
		        if(in != null) {
		        	in.close();
		        }
		    }
		}

	public void save(String camelUrl, Long sequenceNumber) throws SQLException {
		Connection connection = null;		
		Statement stmt = null;
		try {
			connection = openConnection();
			stmt = connection.createStatement();			
						
			//Save current time
			String currentTimeString = getCurrentTime();
			
			// The format arguments are, in order, the sequence number, the URL and the current
			// timestamp text.
			String statement = String.format(SAVE_LIVE_NTF, sequenceNumber, camelUrl, currentTimeString);
			logInfo(LogMessages.LOCAL_RUN_SQL, strings[0], statement);
			stmt.execute(statement);
		} 
		finally {
			closeStatement(stmt);
			closeConnection(connection);
		}
	}
	
	
	public void delete(String camelURL) throws SQLException {
		Connection connection = null;		
		Statement stmt = null;
		try {
			connection = openConnection();
			stmt = connection.createStatement();			

			String statement = String.format(DELETE_LIVE_NTF, camelURL);
			logInfo(LogMessages.LOCAL_RUN_SQL, strings[0], statement);
			stmt.execute(statement);
		} 
		finally {
			closeStatement(stmt);
			closeConnection(connection);
		}
	}
	
	public Long get(String camelURl) throws SQLException {
		Long messageId = null;
		Connection connection = null;		
		Statement stmt = null;
		ResultSet rs = null;
		try {
			connection = openConnection();
			stmt = connection.createStatement();			
						
			String statement = String.format(GET_LIVE_NTF_ID, camelURl);
			logInfo(LogMessages.LOCAL_RUN_SQL, strings[0], statement);
			rs = stmt.executeQuery(statement);
			// If no row matches, null is returned; if the column holds SQL NULL, JDBC getLong
			// gives 0 instead.
			if (rs.next()) {
				messageId = rs.getLong(strings[4]);
			}
		} 		
		finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(connection);
		}
		return messageId;
	}
	
	public void cleanStorage() throws SQLException {
		Connection connection = null;		
		Statement stmt = null;
		try {
			connection = openConnection();
			stmt = connection.createStatement();			
						
			String trashhodTimeString = getTrashhodTime();
			
			// If the threshold is set to 60000, the cutoff is the timestamp text for one minute
			// before now.
			String statement = String.format(CLEAN_LIVE_NTF, trashhodTimeString);
			logInfo(LogMessages.LOCAL_RUN_SQL, strings[0], statement);
			stmt.execute(statement);
		} 
		finally {
			closeStatement(stmt);
			closeConnection(connection);
		}
	}
	
	public void cleanAll() throws SQLException {
		Connection connection = null;		
		Statement stmt = null;
		try {
			connection = openConnection();
			stmt = connection.createStatement();			

			String statement = CLEAN_ALL;
			logInfo(LogMessages.LOCAL_RUN_SQL, strings[0], statement);
			stmt.execute(statement);
		} 
		finally {
			closeStatement(stmt);
			closeConnection(connection);
		}
	}
	
    private String getDatabaseVersion(Connection connection) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(GET_DATABASE_VERSION);

			// The query is logged only after it has run successfully.
			logInfo(LogMessages.LOCAL_RUN_SQL, strings[0], GET_DATABASE_VERSION);
			if (rs.next()) {
				String version = rs.getString(strings[1]);
				return version;
			  }
			// Returns an empty string when the query gives no row. Only the statement and result
			// set are closed here, because the caller owns the connection.
			return "";
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}

	private String getCurrentTime() {
	    Timestamp currentTimeString = new Timestamp(new java.util.Date().getTime());
	    String currentTime = null;
	    // Timestamp.toString gives text in the form yyyy-mm-dd hh:mm:ss.fffffffff, which is what
	    // gets written into the SQL.
	    currentTime = currentTimeString.toString();
	    return currentTime;
    }
	
	private String 	getTrashhodTime() {
	    // For example, with a threshold of 1000 and a current time of 5000 ms, the cutoff is the
	    // timestamp for 4000 ms.
	    Timestamp trashhodTimeString = new Timestamp(new java.util.Date().getTime() - getCleanTrashhold());
	    return trashhodTimeString.toString();
	}
	
	private long getCleanTrashhold() {
		return cleanTrashhold;
	}
	public void setCleanTrashhold(long cleanTrashhold) {
		this.cleanTrashhold = cleanTrashhold;
	}

	// First decoding step of the string constants: a single character is flipped with a fixed key.
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		// Longer inputs pass through unchanged, so for them reveal is the only transform.
		if (chars.length < 2) {
			chars[0] ^= 0x29;
		}
		return chars;
	}

	// Second decoding step of the string constants: every character is flipped with a repeating five-value key.
	private static String reveal(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key is chosen by position modulo 5, so position 7 uses the third key, 85.
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 6;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 84;
					break;
				default:
					key = 41;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes each constant share one canonical String instance.
		return new String(chars).intern();
	}
}
