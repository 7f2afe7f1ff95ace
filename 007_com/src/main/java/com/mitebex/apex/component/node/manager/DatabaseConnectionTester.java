package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.dao.DatabaseConnection;
import com.mitebex.apex.dao.NodeBootstrapConfiguration;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.text.MessageFormat;

import org.apache.commons.dbcp.BasicDataSource;

public class DatabaseConnectionTester {

	// Time to attempt connecting to database
	private static final long DB_CONNECT_TIMEOUT = 1000 * 60 * 2;

	// Time to wait between connection attempts
	private static final long DB_CONNECT_WAIT = 5000;

	// db connection information
	private DatabaseConnection connectionInfo;

	// node information
	private NodeBootstrapConfiguration nodeInfo;

	/**
	 * Method used to start checking database connection
	 * 
	 * @return True if connection is successful, False if not
	 */
	@SuppressExceptionLogging
	public boolean attemptConnection() {
		BasicDataSource ds = new BasicDataSource();

		ds.setUsername(getConnectionInfo().getUser());
		ds.setPassword(getConnectionInfo().getPassword());
		ds.setUrl(getConnectionInfo().getJdbcUrl());
		ds.setDriverClassName(getConnectionInfo().getDriverClass());

		long startTime = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - startTime >= DB_CONNECT_TIMEOUT) {
				System.out.println(LogMessages.FAILED_DB_CONNECTION.toString());
				return false;
			}

			try {
				ds.getConnection();
				ds.close();
				return true;
			} catch (Exception e) {
				System.out
						.println(MessageFormat.format(
								LogMessages.FAILED_DB_CONNECTION_ATTEMPT
										.toString(), DB_CONNECT_WAIT));
				try {
					// Keep attempting
					Thread.sleep(DB_CONNECT_WAIT);
				} catch (InterruptedException e1) {

				}

				e.printStackTrace();
			}
		}
	}

	/**
	 * @return connection information
	 */
	public DatabaseConnection getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * @param e
	 *            the connection information
	 */
	public void setConnectionInfo(DatabaseConnection e) {
		this.connectionInfo = e;
	}

	/**
	 * @return the node information
	 */
	public NodeBootstrapConfiguration getNodeInfo() {
		return nodeInfo;
	}

	/**
	 * @param nodeInfo
	 *            the node information
	 */
	public void setNodeInfo(NodeBootstrapConfiguration nodeInfo) {
		this.nodeInfo = nodeInfo;
	}

}
