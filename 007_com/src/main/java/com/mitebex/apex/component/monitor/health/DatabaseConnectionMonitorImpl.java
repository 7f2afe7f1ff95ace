/*
 * Checks database reachability by opening a direct JDBC connection with the data source's URL,
 * username and password, reading its metadata and then closing it. Each result is compared with
 * the stored status, which starts as true and is overwritten only when the result differs, so
 * checkDatabaseConnection reports transitions while isConnected reports the current state. A
 * successful check also stamps the connection time, and a static initializer prepares the
 * join-point data handed to ExceptionLogging when a check fails.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.foundation.log.ExceptionLogging;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

public class DatabaseConnectionMonitorImpl extends NodeSubcomponentImpl implements
		DatabaseConnectionMonitor {

	/** Defaults to true assuming that we start with the db connection intact. */
	private boolean	lastDatabaseConnectionStatus	= true;

	/**
	 * Set at construction, so until a check succeeds this holds the object's creation time.
	 */
	private Date	lastDatabaseConnectionTime		= new Date();

	private TelviRoDataSource	telviRoDataSource;

	/**
	 * @see com.mitebex.apex.component.monitor.health.DatabaseConnectionMonitor#checkDatabaseConnection()
	 */
	public boolean checkDatabaseConnection() {
		boolean newConnectionStatus;
		Connection myConnection = null;

		try {
			myConnection = DriverManager.getConnection(getTelviRoDataSource().getUrl(),
					getTelviRoDataSource().getUsername(),
					getTelviRoDataSource().getPassword());

			// Reading metadata uses the opened connection; an SQLException here also counts as
			// disconnected.
			myConnection.getMetaData();

			newConnectionStatus = true;

			// Stamped only on success, so after failures it keeps the last successful time.
			setLastDatabaseConnectionTime(new Date());
		}
		catch (SQLException e) {
			// Hands the exception and the static join-point data to the exception logging aspect
			// before the component logs its own error message.
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			logError(LogMessages.DATABASE_MONITOR_ERROR, new Object[] { e.getMessage() });

			newConnectionStatus = false;
		}
		finally {
			// Release the test connection
			if (myConnection != null) {
				// Runs after both success and failure, so the test connection is released either
				// way.
				try {
					myConnection.close();
				}
				catch (SQLException e) {
					// Closing failures do not affect the connection status
				}
			}
		}

		// Example: stored true and this check fails, so the status becomes false and true is
		// returned; a second failing check returns false because nothing changed.
		if (getLastDatabaseConnectionStatus() != newConnectionStatus) {
			setLastDatabaseConnectionStatus(newConnectionStatus);

			// Return true if the status changed
			return true;
		}

		// Status did not change!
		return false;
	}

	/**
	 * @see com.mitebex.apex.component.monitor.health.DatabaseConnectionMonitor#isConnected()
	 */
	public boolean isConnected() {
		return getLastDatabaseConnectionStatus();
	}

	/**
	 * Synchronized so a status written by the checking thread is seen by threads calling
	 * isConnected.
	 */
	public synchronized boolean getLastDatabaseConnectionStatus() {
		return this.lastDatabaseConnectionStatus;
	}

	public synchronized void setLastDatabaseConnectionStatus(boolean lastDatabaseConnectionStatus) {
		this.lastDatabaseConnectionStatus = lastDatabaseConnectionStatus;
	}

	/**
	 * @see com.mitebex.apex.component.monitor.health.DatabaseConnectionMonitor#getLastDatabaseConnectionTime()
	 */
	public Date getLastDatabaseConnectionTime() {
		return lastDatabaseConnectionTime;
	}

	public void setLastDatabaseConnectionTime(Date lastDatabaseConnectionTime) {
		this.lastDatabaseConnectionTime = lastDatabaseConnectionTime;
	}

	/**
	 * @return Returns the telviRoDataSource.
	 */
	public TelviRoDataSource getTelviRoDataSource() {
		return telviRoDataSource;
	}

	/**
	 * @param telviRoDataSource The telviRoDataSource to set.
	 */
	public void setTelviRoDataSource(TelviRoDataSource telviRoDataSource) {
		this.telviRoDataSource = telviRoDataSource;
	}

	private static final EnclosingStaticPart ajc$tjp_0;

	private static final String[] strings;

	// First step of decoding an encoded string constant
	private static char[] toKeyChars(String encoded) {
		// Only a one-character array is XORed with the key; empty and longer input passes through
		// unchanged.
		char key = (char) 0x21;
		char[] out = encoded.toCharArray();
		if (out.length < 2 && out.length != 0)
			out[0] ^= key;
		return out;
	}

	// Second step of decoding an encoded string constant
	private static String fromKeyChars(char[] in) {
		// Each character is XORed with one of five values chosen by its index modulo 5, so the
		// pattern repeats every five characters.
		for (int j = 0; j < in.length; j++) {
			int x = (int) in[j];
			int diff;
			switch (j % 5) {
			case 0:
				diff = 15;
				break;
			case 1:
				diff = 93;
				break;
			case 2:
				diff = 49;
				break;
			case 3:
				diff = 30;
				break;
			default:
				diff = 33;
				break;
			}
			x ^= diff;
			in[j] = (char) x;
		}
		return new String(in).intern();
	}

	/**
	 * Erasure makes the cast unchecked, letting any Throwable, checked or not, leave the static
	 * initializer undeclared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	static {
		try {
			String[] ss = new String[2];
			int i = 0;
			String str2 = "";
			while (true) {
				String decoded;
				switch (i) {
				case 0:
					decoded = fromKeyChars(toKeyChars(str2));
					str2 = decoded;
					ss[i] = str2;
					str2 = "";
					i = 1;
					continue;
				case 1:
					decoded = fromKeyChars(toKeyChars(str2));
					str2 = decoded;
					ss[i] = str2;
					break;
				}
				break;
			}
			strings = ss;
			// Class.forName can fail here; that error is rethrown and aborts class initialization.
			Factory factory = new Factory(strings[0],
					Class.forName(strings[1]));
			ajc$tjp_0 = factory
					.makeESJP(
							fromKeyChars(toKeyChars("")),
							factory.makeMethodSig(
									"",
									fromKeyChars(toKeyChars("")),
									strings[1],
									"",
									"",
									"",
									fromKeyChars(toKeyChars(""))),
							26);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}
}
