package com.mitebex.foundation.component.communication.jms.source;

import com.mitebex.foundation.component.communication.jms.ConnectionProvider;
import com.mitebex.foundation.component.communication.jms.MessageConsumerFactory;
import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.MessageWrapperImpl;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.utility.JMSUtility;

import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Message source that reads messages from JMS and manages the JMS resources
 * it needs, so the consumer logic doesn't have to deal with JMS and its lifecycle.
 */
public class JMSMessageSource implements MessageSource<MessageWrapper> {
	public JMSMessageSource(ConnectionProvider connectionProvider, MessageConsumerFactory consumerFactory) {
		if (connectionProvider == null) {
			throw new FoundationNullArgumentException(MESSAGES[4]);
		}
		if (consumerFactory == null) {
			throw new FoundationNullArgumentException(MESSAGES[3]);
		}

		setConnectionProvider(connectionProvider);
		setConsumerFactory(consumerFactory);
	}

	@Override
	public void finalize() {
		cleanup();
	}

	@Override
	public void cleanup() {
		freeJMSResources(false);
	}

	/**
	 * Gets a message from JMS. If a JMS error occurs, will return this source
	 * to a clean state. In other words, if a JMS exception occurs here, cleanup()
	 * does not need to be called.
	 */
	@Override
	public MessageWrapper getMessage(final long timeout) throws JMSException, TimeoutException {
		if (timeout < 0) {
			throw new FoundationInvalidArgumentException(MESSAGES[2]);
		}

		// keep returning the previous message until it is committed or rolled back
		if (getPreviousWrapper() != null) {
			return getPreviousWrapper();
		}

		try {
			// required for JMS calls
			acquireJMSResources();
			getConnection().start();

			final Message message = getMessageConsumer().receive(timeout);

			if (message == null) {
				throw new TimeoutException();
			}

			// the wrapper will contain of the necessary resources for interacting with
			// the message
			final MessageWrapper wrapper = new MessageWrapperImpl(message, getSession(), getMessageConsumer(), getMessageProducer());

			setPreviousWrapper(wrapper);
			return wrapper;
		} catch (final JMSException e) {
			// ensure a clean state
			freeJMSResources(true);

			throw e;
		}
	}

	/**
	 * Commits a message. If a JMS error occurs, will return this source
	 * to a clean state. In other words, if a JMS exception occurs here, cleanup()
	 * does not need to be called.
	 * <p/>
	 * This method MUST be called with the message returned by {@link #getMessage}
	 * only, and this method must be called before {@link #getMessage} returns
	 * a new message.
	 */
	@Override
	public void commitMessage(final MessageWrapper wrapper) throws JMSException {
		if (wrapper == null) {
			throw new FoundationNullArgumentException(MESSAGES[1]);
		}

		if (wrapper != getPreviousWrapper()) {
			throw new FoundationInvalidArgumentException(MESSAGES[0]);
		}

		try {
			setPreviousWrapper(null);
			getSession().commit();
		} catch (final JMSException e) {
			// ensure a clean state
			freeJMSResources(true);

			throw e;
		}
	}

	/**
	 * Rolls back a message. If a JMS error occurs, will return this source
	 * to a clean state. In other words, if a JMS exception occurs here, cleanup()
	 * does not need to be called.
	 * <p/>
	 * This method MUST be called with the message returned by {@link #getMessage}
	 * only, and this method must be called before {@link #getMessage} returns
	 * a new message.
	 */
	@Override
	public void rollbackMessage(final MessageWrapper wrapper) throws JMSException {
		if (wrapper == null) {
			throw new FoundationNullArgumentException(MESSAGES[1]);
		}

		if (wrapper != getPreviousWrapper()) {
			throw new FoundationInvalidArgumentException(MESSAGES[5]);
		}

		try {
			setPreviousWrapper(null);
			getSession().rollback();
		} catch (final JMSException e) {
			// ensure a clean state
			freeJMSResources(true);

			throw e;
		}
	}

	// never throws JMS exceptions because it is called from exception handling
	private void freeJMSResources(boolean failed) {
		// reverse load order
		if (getMessageProducer() != null) {
			JMSUtility.closeQuietly(getMessageProducer());
			setMessageProducer(null);
		}
		if (getMessageConsumer() != null) {
			JMSUtility.closeQuietly(getMessageConsumer());
			setMessageConsumer(null);
		}
		if (getSession() != null) {
			JMSUtility.closeQuietly(getSession());
			setSession(null);
		}
		if (getConnection() != null) {
			if (failed) {
				getConnectionProvider().connectionFailed(getConnection());
			} else {
				getConnectionProvider().connectionComplete(getConnection());
			}
			setConnection(null);
		}
	}

	private void acquireJMSResources() throws JMSException {
		// set up JMS so that messages can be read
		if (getConnection() == null) {
			setConnection(getConnectionProvider().getConnection());
		}
		if (getSession() == null) {
			setSession(getConnection().createSession(true, Session.SESSION_TRANSACTED));
		}
		if (getMessageConsumer() == null) {
			setMessageConsumer(getConsumerFactory().createConsumer(getSession()));
		}
		if (getMessageProducer() == null) {
			setMessageProducer(getSession().createProducer(null));
		}
	}

	private void setConnectionProvider(ConnectionProvider connectionProvider) {
		assert connectionProvider != null;
		this.connectionProvider = connectionProvider;
	}

	private ConnectionProvider getConnectionProvider() {
		assert connectionProvider != null;
		return this.connectionProvider;
	}

	private void setConsumerFactory(MessageConsumerFactory consumerFactory) {
		assert consumerFactory != null;
		this.consumerFactory = consumerFactory;
	}

	private MessageConsumerFactory getConsumerFactory() {
		assert consumerFactory != null;
		return this.consumerFactory;
	}

	private void setConnection(Connection connection) {
		this.connection = connection;
	}

	private Connection getConnection() {
		return this.connection;
	}

	private void setSession(Session session) {
		this.session = session;
	}

	private Session getSession() {
		return this.session;
	}

	private void setMessageConsumer(MessageConsumer messageConsumer) {
		this.messageConsumer = messageConsumer;
	}

	private MessageConsumer getMessageConsumer() {
		return this.messageConsumer;
	}

	private void setMessageProducer(MessageProducer messageProducer) {
		this.messageProducer = messageProducer;
	}

	private MessageProducer getMessageProducer() {
		return this.messageProducer;
	}

	private void setPreviousWrapper(MessageWrapper previousWrapper) {
		this.previousWrapper = previousWrapper;
	}

	private MessageWrapper getPreviousWrapper() {
		return this.previousWrapper;
	}

	// messages are stored XOR-encoded and decoded once when the class is loaded
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5c;
		}
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 101;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 40;
					break;
				case 3:
					mask = 94;
					break;
				default:
					mask = 92;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static final String[] MESSAGES = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	private ConnectionProvider connectionProvider;

	private MessageConsumerFactory consumerFactory;

	private Connection connection;

	private Session session;

	private MessageConsumer messageConsumer;

	private MessageProducer messageProducer;

	private MessageWrapper previousWrapper;
}
