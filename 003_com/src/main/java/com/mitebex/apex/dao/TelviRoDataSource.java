package com.mitebex.apex.dao;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.ModelLogMessages;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class TelviRoDataSource extends TelviRoObject implements DataSource
{
	private DatabaseConnection connectionInfo;
	private ComboPooledDataSource comboPooledDataSource;

	private boolean trackConnectionUsage;
	/**
	 * Synchronized because connections are checked out and closed from many threads. Keys are the
	 * pooled connections, not the proxies handed out.
	 */
	private final Map<Connection, Record> connectionUsage = Collections.synchronizedMap(new HashMap<Connection, Record>());

	private Integer isolation; // If null, we won't mess with isolation level
	private boolean autocommit = true; // Whether connections from this connection pool should be autocommit

	public static class Record
	{
		private final StackTraceElement[] stack;
		private final long checkoutTimestamp;

		private Record(StackTraceElement[] stack)
		{
			this.checkoutTimestamp = System.currentTimeMillis();
			this.stack = stack;
		}

		public StackTraceElement[] getStack()
		{
			return stack;
		}

		public long getCheckoutTimestamp()
		{
			return checkoutTimestamp;
		}
	}

	private class CloseConnectionInterceptor implements InvocationHandler
	{
		private final Connection connection;

		public CloseConnectionInterceptor(Connection connection)
		{
			this.connection = connection;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// Only close is intercepted; every other call passes straight through to the pooled
			// connection.
			if (method.getName().equals("close"))
			{
				Record record = getConnectionUsage().get(connection);
				if (record == null)
				{
					logInfo(ModelLogMessages.CLOSED_CONNECTION_NOT_CHECKEDOUT, Thread.currentThread().getName());
					return method.invoke(connection, args);
				}

				if (isDebugLoggingEnabled())
				{
					// getSession runs an extra query on the connection, so it only runs when debug
					// logging is on.
					logDebug(ModelLogMessages.CLOSED_CONNECTION, Thread.currentThread().getName(), getSession(connection));
				}

				long time = System.currentTimeMillis() - record.checkoutTimestamp;

				// Minus one leaves out the connection being closed. Example: max pool size 20
				// gives a threshold of 18, so the message appears when 19 or more remain checked
				// out.
				int size = getConnectionUsage().size() - 1;
				if (size > comboPooledDataSource.getMaxPoolSize() * 0.9)
				{
					logInfo(ModelLogMessages.CLOSED_CONNECTION_LARGE_POOL, Thread.currentThread().getName(), size);
				}

				// Logs connections held longer than 60000 ms, one minute.
				if (time > 60000)
				{
					logInfo(ModelLogMessages.CLOSED_LONG_CONNECTION, Thread.currentThread().getName(), time);
				}

				// The record is removed before the real close is delegated.
				getConnectionUsage().remove(connection);
			}
			try
			{
				return method.invoke(connection, args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		}
	}

	/**
	 * connectionInfo and the pooled data source must be set first. setDriverClass may throw
	 * PropertyVetoException.
	 */
	public void initialize() throws PropertyVetoException
	{
		// set the username, password, url and driver class
		getComboPooledDataSource().setUser(getConnectionInfo().getUser());
		getComboPooledDataSource().setPassword(getConnectionInfo().getPassword());
		getComboPooledDataSource().setJdbcUrl(getConnectionInfo().getJdbcUrl());
		getComboPooledDataSource().setDriverClass(getConnectionInfo().getDriverClass());
	}

	public void close() throws SQLException
	{
		getComboPooledDataSource().close();
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		Connection connection = getComboPooledDataSource().getConnection();
		// Applied on every checkout, since a pooled connection may keep the settings of its
		// previous user.
		configure(connection);
		// If we're not tracking connections then we're done here.
		if (!isTrackConnectionUsage())
		{
			return connection;
		}

		if (isDebugLoggingEnabled())
		{
			logDebug(ModelLogMessages.OPENED_CONNECTION, Thread.currentThread().getName(), getSession(connection));
		}

		getConnectionUsage().put(connection, new Record(Thread.currentThread().getStackTrace()));
		// The proxy implements only Connection, so callers cannot cast it to a driver-specific
		// type.
		return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ Connection.class }, new CloseConnectionInterceptor(connection));
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException
	{
		// This overload is never tracked or proxied, whatever trackConnectionUsage says.
		Connection connection = getComboPooledDataSource().getConnection(username, password);
		configure(connection);
		return connection;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException
	{
		return getComboPooledDataSource().getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException
	{
		getComboPooledDataSource().setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException
	{
		getComboPooledDataSource().setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException
	{
		return getComboPooledDataSource().getLoginTimeout();
	}

	public ComboPooledDataSource getComboPooledDataSource()
	{
		return comboPooledDataSource;
	}

	public void setComboPooledDataSource(ComboPooledDataSource comboPooledDataSource)
	{
		this.comboPooledDataSource = comboPooledDataSource;
	}

	public String getUsername()
	{
		return getComboPooledDataSource().getUser();
	}

	public String getPassword()
	{
		return getComboPooledDataSource().getPassword();
	}

	public String getUrl()
	{
		return getComboPooledDataSource().getJdbcUrl();
	}

	public String getDriverClassName()
	{
		return getComboPooledDataSource().getDriverClass();
	}

	public Map<Connection, Record> getConnectionUsage()
	{
		return connectionUsage;
	}

	public boolean isTrackConnectionUsage()
	{
		return trackConnectionUsage;
	}

	public void setTrackConnectionUsage(boolean trackConnectionUsage)
	{
		this.trackConnectionUsage = trackConnectionUsage;
	}

	public DatabaseConnection getConnectionInfo()
	{
		return connectionInfo;
	}

	public void setConnectionInfo(DatabaseConnection connectionInfo)
	{
		this.connectionInfo = connectionInfo;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return null;
	}

	/**
	 * Returns -1 on any failure, including an empty result, so logging never fails a checkout or
	 * close.
	 */
	private int getSession(Connection conn)
	{
		try
		{
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(TelviRoSupportedDBMS.getDBType(conn).getSessionIdQuery());
			rs.next();
			int sessionId = rs.getInt(1);
			rs.close();
			stmt.close();
			return sessionId;
		}
		catch (Exception ex)
		{
			return -1;
		}
	}

	/**
	 * Gets the autocommit flag for this connection pool.
	 * 
	 * @return true if connections from this pool should be autocommit.
	 */
	private boolean isAutocommit()
	{
		return autocommit;
	}

	/**
	 * Sets whether connections from this pool should be autocommit.
	 * 
	 * @param autocommit
	 *            true if connections from this pool should be autocommit.
	 */
	public void setAutocommit(boolean autocommit)
	{
		this.autocommit = autocommit;
	}

	/**
	 * Gets the isolation level for connections from this pool. Uses one of the
	 * TRANSACTION_* isolation level on Connection.
	 * 
	 * @return the isolation level, or null to leave the isolation level of
	 *         each connection unchanged.
	 */
	private Integer getIsolation()
	{
		return isolation;
	}

	/**
	 * Sets the isolation level for connections from this pool. Uses one of the
	 * TRANSACTION_* isolation level on Connection.
	 * 
	 * @param isolation
	 *            the isolation level
	 */
	public void setIsolation(Integer isolation)
	{
		this.isolation = isolation;
	}

	/**
	 * Configures the connection according the settings on this connection pool.
	 * 
	 * @param conn
	 *            the connection to configure
	 * @throws SQLException
	 *             if an error occurs
	 */
	private void configure(Connection conn) throws SQLException
	{
		// Per JDBC, changing autocommit while a transaction is open commits it, so the setter is
		// only called when the mode differs.
		if (conn.getAutoCommit() != isAutocommit())
		{
			conn.setAutoCommit(isAutocommit());
		}
		// Null leaves the isolation level the pool handed out.
		if (getIsolation() != null)
		{
			conn.setTransactionIsolation(getIsolation());
		}
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("We use log4j, not java's logger");
	}
}
