package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.utility.JMSUtility;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * A ConnectionProvider implementation that provides and reuses a single
 * Connection.
 * 
 */
public class SingleConnectionProvider implements ConnectionProvider {

	/**
	 * Instantiates a new single connection provider, using
	 * <code>factory</code> to generate the Connection.
	 * 
	 * @param factory
	 *            the factory to use
	 * 
	 * @throws FoundationNullArgumentException
	 *             if factory is null
	 */
	public SingleConnectionProvider(ConnectionFactory factory) {
		if (factory == null) {
			throw new FoundationNullArgumentException(strings[1]);
		}
		setFactory(factory);
	}

	/**
	 * Returns the single connection, creating it if necessary.
	 */
	@Override
	synchronized public Connection getConnection() throws JMSException {
		if (getConn() == null) {
			Connection conn = getFactory().createConnection();
			setConn(conn);
		}

		return getConn();
	}

	/**
	 * Handle a connection failure. The connection is closed and then freed.
	 * 
	 * @throws FoundationNullArgumentException
	 *             if <code>connection</code> is <code>null</code>
	 */
	@Override
	synchronized public void connectionFailed(Connection connection) {
		if (connection == null) {
			throw new FoundationNullArgumentException(strings[0]);
		}
		if (connection == getConn()) {
			JMSUtility.closeQuietly(connection);
			setConn(null);
		}
	}

	/**
	 * Free a connection. Does nothing as no per-job resources are captured.
	 */
	@Override
	public void connectionComplete(Connection connection) {
		// no global or job specific work to do here for a single connection
	}

	/**
	 * Packaging method. Set the connectionFactory.
	 * 
	 * @param factory
	 *            the factory used to generate the Connection.
	 */
	private void setFactory(ConnectionFactory factory) {
		assert factory != null;
		this.factory = factory;
	}

	/**
	 * Packaging method. Set the connection.
	 * 
	 * @param conn
	 *            the connection to set.
	 */
	private void setConn(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Packaging method. Get the connectionFactory.
	 * 
	 * @return the connection factory.
	 */
	private ConnectionFactory getFactory() {
		assert factory != null;
		return factory;
	}

	/**
	 * Packaging method. Get the connection.
	 * 
	 * @return the connection
	 */
	private Connection getConn() {
		return conn;
	}

	/**
	 * Decodes an obscured string literal.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 26;
				break;
			case 1:
				mask = 65;
				break;
			case 2:
				mask = 104;
				break;
			case 3:
				mask = 117;
				break;
			default:
				mask = 21;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * The factory used to generate the connection.
	 */
	private ConnectionFactory factory;

	/**
	 * The Connection that is always return by getConnection().
	 */
	private Connection conn;

	private final static String[] strings = {
			decode(""), // 0 - FoundationNullArgumentException
			decode("") // 1 - FoundationNullArgumentException
	};

}
