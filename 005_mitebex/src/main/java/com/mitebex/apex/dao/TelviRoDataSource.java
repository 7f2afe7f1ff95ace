/*
 * Wraps a c3p0 ComboPooledDataSource as a javax.sql DataSource, and initialize fills the pool's
 * user, password, URL and driver from a DatabaseConnection. Most methods pass straight to the
 * pool. With usage tracking on, getConnection records the calling thread's stack trace per
 * connection and returns a cglib proxy whose close removes that entry, so connectionUsage holds
 * connections opened and not yet closed.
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

public class TelviRoDataSource extends TelviRoObject implements
		DataSource {
	
	private DatabaseConnection connectionInfo;
	private ComboPooledDataSource comboPooledDataSource;
	private boolean trackConnectionUsage;
	private Map<Connection, StackTraceElement[]> connectionUsage;

	/**
	 * The settings are read from connectionInfo only at this moment; setDriverClass is the call
	 * that can throw PropertyVetoException.
	 */
	public void initialize() throws PropertyVetoException {
		this.getComboPooledDataSource().setUser(this.getConnectionInfo().getUser());
		this.getComboPooledDataSource().setPassword(this.getConnectionInfo().getPassword());
		this.getComboPooledDataSource().setJdbcUrl(this.getConnectionInfo().getJdbcUrl());
		this.getComboPooledDataSource().setDriverClass(this.getConnectionInfo().getDriverClass());
	}

	public void close() throws SQLException{
		this.getComboPooledDataSource().close();
	}

	public Connection getConnection() throws SQLException {
		Connection c = this.getComboPooledDataSource().getConnection();
		if (!this.isTrackConnectionUsage()) {
			return c;
		} else {
			logDebug(ModelLogMessages.OPENED_CONNECTION, Thread.currentThread().getName());
			// The entry is keyed by the real pooled connection and stays until close is called
			// through the proxy, so a connection never closed keeps the stack trace of where it
			// was opened.
			this.getConnectionUsage().put(c, Thread.currentThread().getStackTrace());
			CloseConnectionInterceptor interceptor = new CloseConnectionInterceptor(c);
			// The proxy implements only the Connection interface, so callers cannot cast it to the
			// pool's own connection class.
			return (Connection) Enhancer.create(null, new Class[] { Connection.class }, interceptor);
		}
	}

	/**
	 * Connections fetched with explicit credentials bypass tracking and are never recorded in
	 * connectionUsage.
	 */
	public Connection getConnection(String username, String password)
			throws SQLException {
		return this.getComboPooledDataSource().getConnection(username, password);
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

	public ComboPooledDataSource getComboPooledDataSource() {
		return comboPooledDataSource;
	}

	public void setComboPooledDataSource(
			ComboPooledDataSource comboPooledDataSource) {
		this.comboPooledDataSource = comboPooledDataSource;
	}

	public String getUsername() {
		return this.getComboPooledDataSource().getUser();
	}
	
	public String getPassword() {
		return this.getComboPooledDataSource().getPassword();
	}
	
	public String getUrl() {
		return this.getComboPooledDataSource().getJdbcUrl();
	}
	
	public String getDriverClassName() {
		return this.getComboPooledDataSource().getDriverClass();
	}
	
	public Map<Connection, StackTraceElement[]> getConnectionUsage(){
		if (this.connectionUsage == null) {
			// Created on first use as a synchronized map, since entries are added and removed by
			// whichever thread opens or closes a connection.
			this.connectionUsage = Collections.synchronizedMap(new HashMap<Connection, StackTraceElement[]>());
		}
		return this.connectionUsage;
 	}
	
	public boolean isTrackConnectionUsage() {
		return trackConnectionUsage;
	}

	public void setTrackConnectionUsage(boolean trackConnectionUsage) {
		this.trackConnectionUsage = trackConnectionUsage;
	}				
	
	/**
	 * Inner, non-static class, so intercept can reach the outer data source's logging and
	 * connectionUsage map; one instance serves each proxied connection.
	 */
	public class CloseConnectionInterceptor implements MethodInterceptor
    {	   
	    private Connection connection;
	    
	    public CloseConnectionInterceptor(Connection connection){
	    	setConnection(connection);
	    }
	    
	    public Object intercept(Object object, Method method, Object[] params, MethodProxy methodProxy) throws Throwable {				
			
			// Matches any method named close, and the entry is removed before the real close runs,
			// so it is gone even if close then throws.
			if (method.getName().equals("close")){
				logDebug(ModelLogMessages.CLOSED_CONNECTION, Thread.currentThread().getName());
				getConnectionUsage().remove(this.getConnection());
			}  
			try {
				return method.invoke(this.getConnection(), params);
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers see the driver's own SQLException or
				// runtime exception rather than InvocationTargetException.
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

	public DatabaseConnection getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(DatabaseConnection connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	/**
	 * Reports no wrapping at all, matching unwrap below, which returns null for any class.
	 */
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return null;
	}

	
}
