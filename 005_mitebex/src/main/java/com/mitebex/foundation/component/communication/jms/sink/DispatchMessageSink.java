package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.component.communication.jms.ConnectionProvider;
import com.mitebex.foundation.component.communication.jms.MessageProducerFactory;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.JMSUtility;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * A MessageSink that dispatches messages to the JMS provider.
 *  
 */
public class DispatchMessageSink implements MessageSink<Message> {

	/**
	 * Instantiates a DispatchMessageSink with the specified ConnectionProvider and MessageProducerFactory.
	 * These arguments ensure a concrete DispatchMessageSink is instantiated, ready to dispatch messages to 
	 * its configured destination on process() invocation.
	 * 
	 * @param connectionProvider the provider of connections to use
	 * @param producerFactory the producer factory to use
	 * 
	 * @throws FoundationNullArgumentException if <code>connectionProvider</code> is null
	 * @throws FoundationNullArgumentException if <code>producerFactory</code> is null
	 */
	public DispatchMessageSink(ConnectionProvider connectionProvider, MessageProducerFactory producerFactory) {
		if (connectionProvider == null) {
			throw new FoundationNullArgumentException(strings[0]);
		}
		if (producerFactory == null) {
			throw new FoundationNullArgumentException(strings[1]);
		}
	    setConnectionProvider(connectionProvider);
	    setProducerFactory(producerFactory);
	}

	/**
     * Method finalize. Attempts to cleanup any open resources. If the sink was successfully 
     * closed, this method will have no side effect.
     * 
     * @see java.lang.Object#finalize()
     */
	@Override
	public void finalize() {
		cleanup();
	}

	/**
     * Method cleanup. Frees any open JMS resources associated with this MessageSink. If the 
     * DisptachMessageSink was previously closed or closed due to error, this method will have 
     * no side effect.
     *  
     */
	@Override
	public void cleanup() {
		freeJMSResources(false);
	}

	/**
     * Method process. Send the given JMS message to a destination associated with the current
     * MessageProducer.
     * 
     * @param message the JMS message to forward
     * @throws JMSException if any errors to occur during the send/commit using the MessageProducer.
     * @throws FoundationNullArgumentException if <code>message</code> is null
     * 
     */
	@Override
    @SuppressExceptionLogging
	public void process(Message message) throws JMSException {
		if (message == null) {
			throw new FoundationNullArgumentException(strings[2]);
		}
		try {
			acquireJMSResources();
    		MessageProducer producer = getMessageProducer();
			producer.send(message);
			Session session = getSession();
			session.commit();
		} catch (JMSException jmsE) {
			freeJMSResources(true);
			throw jmsE;
		}
	}

	/**
     * Acquire the necessary JMS resources.
     * @throws JMSException if connection or session cannot be opened. 
     */
	private void acquireJMSResources() throws JMSException {
		if (getConnection() == null) {
			setConnection(getConnectionProvider().getConnection());
		}
		if (getSession() == null) {
			Session session = getConnection().createSession(true, Session.SESSION_TRANSACTED);
			setSession(session);
		}
		if (getMessageProducer() == null) {
			setMessageProducer(getProducerFactory().createProducer(getSession()));
		}
	}

	/**
     * Safely close the given the given resources.
     * 
     * @param error have we encountered and error
     */
	private void freeJMSResources(boolean error) {
		if (getMessageProducer() != null) {
			JMSUtility.closeQuietly(getMessageProducer());
			setMessageProducer(null);
		}
		if (getSession() != null) {
			JMSUtility.closeQuietly(getSession());
			setSession(null);
		}
		if (getConnection() != null)  {
			if (error) {
				getConnectionProvider().connectionFailed(getConnection());
			} else {
				getConnectionProvider().connectionComplete(getConnection());
			}	
			setConnection(null);
		}
	}

	/**
	 * Package method. Sets the ConnectionProvider dependency
	 * @param cp ConnectionProvider that will be injected.
	 */
	private void setConnectionProvider(ConnectionProvider cp) {
		assert (cp != null);
		_connectionProvider = cp;
	}

	/**
	 * Package method. Sets the MessageProducerFactory dependency
	 * @param mpf MessageProducerFactory that will be injected.
	 */
	private void setProducerFactory(MessageProducerFactory mpf) {
		assert (mpf != null);
		_producerFactory = mpf;
	}

	private void setConnection(Connection connection) {
		_connection = connection;
	}

	private void setSession(Session session) {
		this.session = session;
	}

	private void setMessageProducer(MessageProducer messageProducer) {
		this.messageProducer = messageProducer;
	}

	private ConnectionProvider getConnectionProvider() {
		assert (_connectionProvider != null);
		return _connectionProvider;
	}

	private MessageProducerFactory getProducerFactory() {
		assert (_producerFactory != null);
		return _producerFactory;
	}

	private Connection getConnection() {
		return _connection;
	}

	private Session getSession() {
		return session;
	}

	private MessageProducer getMessageProducer() {
		return messageProducer;
	}

	/**
	 * Decodes an obscured string literal.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// single-character literals carry an extra mask on their only character
		if (chars.length == 1) {
			chars[0] ^= 0x32;
		}
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 16;
				break;
			case 1:
				mask = 39;
				break;
			case 2:
				mask = 20;
				break;
			case 3:
				mask = 34;
				break;
			default:
				mask = 50;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * The current connection.
	 */
	@SuppressWarnings("unused")
	private Connection _connection;

	/** 
	 * The current session
	 */
	@SuppressWarnings("unused")
	private Session session;
	
	/**
	 * The current MessageProducer.
	 */
	@SuppressWarnings("unused")
	private MessageProducer messageProducer;

	/**
	 * The ConnectionProvider used to acquire connections.
	 */
	private ConnectionProvider _connectionProvider;

	/**
	 * The MessageProducerFactory used to acquire MessageProducers.
	 */
	private MessageProducerFactory _producerFactory;
	
	private final static String[] strings = {
		    decode(""), // 0 -  FoundationNullArgumentException
		    decode(""), // 1 -  FoundationNullArgumentException
		    decode("") // 2 - FoundationNullArgumentException
		};
}
