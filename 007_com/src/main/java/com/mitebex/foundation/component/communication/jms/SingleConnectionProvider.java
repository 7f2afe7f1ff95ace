/*
 * Hands out one shared JMS connection, created lazily from the factory on the first getConnection
 * call and reused after that. When a caller reports that connection as failed, it is closed and
 * forgotten so the next getConnection builds a new one; connectionComplete leaves it open for
 * other callers. Both getConnection and connectionFailed are synchronized on the provider, so a
 * replacement cannot be created while the failed one is being discarded.
 */
package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.utility.JMSUtility;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public class SingleConnectionProvider implements ConnectionProvider {

    /**
     * @see com.mitebex.foundation.component.communication.jms.ConnectionProvider#getConnection()
     */
    @Override
    public synchronized Connection getConnection() throws JMSException {
        // A null conn means either no connection has been made yet or the last one was dropped
        // after a failure; in both cases a new one is created.
        if (getConn() == null) {
            setConn(getFactory().createConnection());
        }
        return getConn();
    }

    /**
     * @see com.mitebex.foundation.component.communication.jms.ConnectionProvider#connectionComplete(javax.jms.Connection)
     */
    @Override
    public void connectionComplete(final Connection connection) {
        // Nothing to do here
    }

    /**
     * @see com.mitebex.foundation.component.communication.jms.ConnectionProvider#connectionFailed(javax.jms.Connection)
     */
    @Override
    public synchronized void connectionFailed(final Connection connection) {
        if (connection == null) {
            throw new FoundationNullArgumentException(messages[0]);
        }
        // The identity check ignores reports about a connection that has already been replaced,
        // e.g. two callers reporting the same failure: the first closes and clears it, the second
        // finds a different or null conn and does nothing.
        if (connection == getConn()) {
            JMSUtility.closeQuietly(connection);
            setConn(null);
        }
    }

    /**
     * @param factory
     *            the valid value of the factory member to set
     */
    private void setFactory(final ConnectionFactory factory) {
        assert factory != null;
        this.factory = factory;
    }

    /**
     * @param theConnection
     *            the value of the conn member to set
     */
    private void setConn(final Connection theConnection) {
        // Unlike the factory setter, null is allowed here, since it is how connectionFailed clears
        // the connection.
        this.conn = theConnection;
    }

    /**
     * @return the valid value of the factory member
     */
    private ConnectionFactory getFactory() {
        assert this.factory != null;
        return this.factory;
    }

    /**
     * @return the value of the conn member
     */
    private Connection getConn() {
        return this.conn;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(final String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
            case 0:
                mask = 98;
                break;
            case 1:
                mask = 28;
                break;
            case 2:
                mask = 71;
                break;
            case 3:
                mask = 60;
                break;
            default:
                mask = 32;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private ConnectionFactory factory;
    private Connection conn;
    static final private String[] messages = new String[2];

    static {
        messages[0] = decode("");
        messages[1] = decode("");
    }

    public SingleConnectionProvider(final ConnectionFactory factory) {
        super();
        if (factory == null) {
            throw new FoundationNullArgumentException(messages[1]);
        }
        setFactory(factory);
    }
}
