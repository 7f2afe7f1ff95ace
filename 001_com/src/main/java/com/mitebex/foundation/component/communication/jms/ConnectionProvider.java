package com.mitebex.foundation.component.communication.jms;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * A JMS connection provider.
 */
public interface ConnectionProvider {

    /**
     * Get a specific JMS connection implementation.
     *
     * @return A JMS connection.
     * @throws JMSException
     */
    Connection getConnection() throws JMSException;

    /**
     * Called when a connection failure occurs.  This allows the
     * implementor to clean any related resource.
     *
     * @param connection
     */
    void connectionFailed(Connection connection);

    /**
     * Called when a message has been processed and the connection can be
     * cleaned up.
     *
     * @param connection
     */
    void connectionComplete(Connection connection);
}
