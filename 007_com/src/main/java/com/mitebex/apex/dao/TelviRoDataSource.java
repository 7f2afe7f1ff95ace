/*
 * Exposes a c3p0 pooled data source as a JDBC DataSource, configured from a DatabaseConnection by
 * initialize(), which needs the pool and connection info set first. Most DataSource methods pass
 * straight to the pool. With usage tracking on, the no-argument getConnection records each
 * connection with the caller's stack trace in a shared synchronized map and returns a cglib proxy.
 * The proxy's interceptor removes that entry when the tracked method is called, so entries still
 * present point to the code that opened them.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.ModelLogMessages;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class TelviRoDataSource extends TelviRoObject implements DataSource {
	private DatabaseConnection connectionInfo;
	private ComboPooledDataSource comboPooledDataSource;
	/**
	 * Read on each getConnection call, so changing it affects only later connections; connections
	 * already proxied keep removing their entries.
	 */
	private boolean trackConnectionUsage;
	/**
	 * Keyed by the real pool connection, not the proxy handed to callers, and created lazily by
	 * getConnectionUsage.
	 */
	private Map<Connection, StackTraceElement[]> connectionUsage;

	public void initialize() throws PropertyVetoException {
		// This local shadows the field; if the pool or the connection info is unset, the calls
		// below throw NullPointerException.
		ComboPooledDataSource comboPooledDataSource = getComboPooledDataSource();
		comboPooledDataSource.setUser(getConnectionInfo().getUser());
		comboPooledDataSource.setPassword(getConnectionInfo().getPassword());
		comboPooledDataSource.setJdbcUrl(getConnectionInfo().getJdbcUrl());
		// setDriverClass can throw PropertyVetoException, which propagates out of initialize.
		comboPooledDataSource.setDriverClass(getConnectionInfo()
				.getDriverClass());

	}

	public void close() throws SQLException {
		this.getComboPooledDataSource().close();
	}

	public Connection getConnection() throws SQLException {
		Connection connection = getComboPooledDataSource().getConnection();
		// With tracking off, the raw pool connection is returned and nothing is logged or
		// recorded.
		if (!isTrackConnectionUsage()) {
			return connection;
		}

		this.logDebug(ModelLogMessages.OPENED_CONNECTION, Thread
				.currentThread().getName());

		// The trace is captured at checkout, so its top frames are getStackTrace and this method,
		// followed by the caller.
		getConnectionUsage().put(connection, Thread.currentThread()
				.getStackTrace());
		CloseConnectionInterceptor closeConnectionInterceptor = new CloseConnectionInterceptor(
				connection);
		// A null superclass plus the Connection interface gives a proxy that implements only
		// Connection, and every call on it goes through the interceptor.
		return (Connection) Enhancer.create(null,
				new Class[] { Connection.class }, closeConnectionInterceptor);
	}

	public Connection getConnection(String username, String password)
			throws SQLException {
		// This overload returns the pool connection directly and is never tracked, even when
		// tracking is on.
		return this.getComboPooledDataSource().getConnection(username,
				password);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	public PrintWriter getLogWriter() throws SQLException {
		return this.getComboPooledDataSource().getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		this.getComboPooledDataSource().setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		this.getComboPooledDataSource().setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return this.getComboPooledDataSource().getLoginTimeout();
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		return getComboPooledDataSource().getParentLogger();
	}

	public ComboPooledDataSource getComboPooledDataSource() {
		return comboPooledDataSource;
	}

	public void setComboPooledDataSource(
			ComboPooledDataSource comboPooledDataSource) {
		this.comboPooledDataSource = comboPooledDataSource;
	}

	public String getUsername() {
		return getComboPooledDataSource().getUser();
	}

	public String getPassword() {
		return getComboPooledDataSource().getPassword();
	}

	public String getUrl() {
		return getComboPooledDataSource().getJdbcUrl();
	}

	public String getDriverClassName() {
		return getComboPooledDataSource().getDriverClass();
	}

	public Map<Connection, StackTraceElement[]> getConnectionUsage() {
		if (connectionUsage == null) {
			// The synchronized wrapper lets many threads add and remove entries at once, as
			// checkout and the tracked call may happen on different threads.
			connectionUsage = Collections
					.synchronizedMap(new HashMap<Connection, StackTraceElement[]>());
		}
		return connectionUsage;
	}

	public boolean isTrackConnectionUsage() {
		return trackConnectionUsage;
	}

	public void setTrackConnectionUsage(boolean trackConnectionUsage) {
		this.trackConnectionUsage = trackConnectionUsage;
	}

	public DatabaseConnection getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(DatabaseConnection connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	/**
	 * Delegates all calls to the wrapped connection and stops tracking it when
	 * the matching method is invoked.
	 */
	public class CloseConnectionInterceptor implements MethodInterceptor {
		private Connection connection;

		private static final String TRACKED_METHOD = "";

		public CloseConnectionInterceptor(Connection connection) {
			this.setConnection(connection);
		}

		@Override
		public Object intercept(Object obj, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			// Matching is by method name only, so any overload with that name removes the entry,
			// and removal happens before delegation, so it holds even if the delegated call fails.
			if (method.getName().equals(TRACKED_METHOD)) {
				logDebug(ModelLogMessages.CLOSED_CONNECTION, Thread
						.currentThread().getName());
				getConnectionUsage().remove(this.getConnection());
			}
			try {
				// The call goes reflectively to the real connection, since the proxy has no
				// concrete superclass for the MethodProxy to invoke.
				return method.invoke(this.getConnection(), args);
			} catch (InvocationTargetException e) {
				// Unwrapping the reflection wrapper lets callers see the connection's own
				// SQLException or runtime exception.
				throw e.getCause();
			}
		}

		private Connection getConnection() {
			return connection;
		}

		private void setConnection(Connection connection) {
			this.connection = connection;
		}

	}
}
