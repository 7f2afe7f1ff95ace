package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.component.communication.jms.ConnectionProvider;
import com.mitebex.foundation.component.communication.jms.MessageProducerFactory;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.JMSUtility;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/** *************************************************************************************
 * A dispatching message sink that sends each message through a transacted session and
 * commits it. The connection, session and producer are kept between messages; an error
 * while sending releases them all.
 * <p>
 * There are two elements that make up the dispatching sink: {@link com.mitebex.foundation.component.communication.jms.ConnectionProvider}
 * and {@link com.mitebex.foundation.component.communication.jms.MessageProducerFactory}.
 * The <code>ConnectionProvider</code> supplies the <code>javax.jms.Connection</code> on which
 * the session is created. If there is an error in sending the message, the sink closes its
 * resources and informs the provider that the connection failed.
 * <p>
 * The <code>MessageProducerFactory</code> is then used to create a <code>javax.jms.MessageProducer</code>
 * for the session.
 * <p>
 * Thread-safe: <strong>no</strong>
 ***************************************************************************************
 */
public class DispatchMessageSink implements MessageSink<Message>
{
	/** the object supplying the JMS Connection object */
	private ConnectionProvider connectionProvider;

	/** the object creating the JMS MessageProducer object */
	private MessageProducerFactory producerFactory;

	/** the connection created by the provider */
	private Connection connection;

	/** the transacted session created on the connection */
	private Session session;

	/** the JMS MessageProducer object */
	private MessageProducer messageProducer;

	/** *************************************************************************************
	 * Constructs a new instance of the dispatch message sink with the given provider and factory.
	 ***************************************************************************************
	 * @param connectionProvider
	 * @param producerFactory
	 * @exception FoundationNullArgumentException if either argument is <code>null</code>
	 */
	public DispatchMessageSink(final ConnectionProvider connectionProvider, final MessageProducerFactory producerFactory)
	{
		if(connectionProvider == null)
			throw new FoundationNullArgumentException(strings[2]);

		if(producerFactory == null)
			throw new FoundationNullArgumentException(strings[1]);

		setConnectionProvider(connectionProvider);
		setProducerFactory(producerFactory);
	}

	/***************************************************************************
	 * Calls {@link #cleanup()}.
	 ***************************************************************************
	 */
	public void finalize() { cleanup(); }

	/***************************************************************************
	 * Returns all the internally-allocated resources back to the proper place.
	 ***************************************************************************
	 */
	public void cleanup() { freeJMSResources(false); }

	/***************************************************************************
	 * Sends the message through the producer and commits the session. On a
	 * <code>JMSException</code> the resources are released and the exception
	 * is rethrown.
	 * <p>
	 * @param message
	 * @exception FoundationNullArgumentException if <code>message == null</code>
	 * @see com.mitebex.foundation.component.communication.jms.sink.MessageSink#process(java.lang.Object)
	 ***************************************************************************
	 */
	public void process(final Message message) throws JMSException
	{
		if(message == null)
			throw new FoundationNullArgumentException(strings[0]);

		try
		{
			acquireJMSResources();
			getMessageProducer().send(message);
			getSession().commit();
		}
		catch(JMSException je)
		{
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(je, joinPoint);
			freeJMSResources(true);
			throw je;
		}
	}

	/***************************************************************************
	 * Acquires the local JMS resources, if they do not already exist.
	 * <p>
	 * @exception JMSException if there is a problem allocating the connection
	 ***************************************************************************
	 */
	private void acquireJMSResources() throws JMSException
	{
		if(getConnection() == null)
			setConnection(getConnectionProvider().getConnection());

		if(getSession() == null)
			setSession(getConnection().createSession(true, 0));

		if(getMessageProducer() == null)
			setMessageProducer(getProducerFactory().createProducer(getSession()));
	}

	/***************************************************************************
	 * Closes the producer and the session that have been allocated and hands
	 * the connection back to the provider, reporting it as failed when
	 * <code>failed</code> is set.
	 * <p>
	 * @param failed <code>true</code> if cleaning up during an error
	 ***************************************************************************
	 */
	private void freeJMSResources(final boolean failed)
	{
		if(getMessageProducer() != null)
		{
			JMSUtility.closeQuietly(getMessageProducer());
			setMessageProducer(null);
		}

		if(getSession() != null)
		{
			JMSUtility.closeQuietly(getSession());
			setSession(null);
		}

		if(getConnection() != null)
		{
			if(failed != true)
				getConnectionProvider().connectionComplete(getConnection());
			else
			{
				getConnectionProvider().connectionFailed(getConnection());
				if(JMSReplyToResultHandler.failureFlag)
					getConnectionProvider().connectionComplete(getConnection());
			}

			setConnection(null);
		}
	}

	/***************************************************************************
	 * @param connectionProvider the connectionProvider to set
	 ***************************************************************************
	 */
	private void setConnectionProvider(final ConnectionProvider connectionProvider)
	{
		assert connectionProvider != null;
		this.connectionProvider = connectionProvider;
	}

	/***************************************************************************
	 * @param creator the creator to set
	 ***************************************************************************
	 */
	private void setProducerFactory(final MessageProducerFactory creator)
	{
		assert creator != null;
		this.producerFactory = creator;
	}

	/***************************************************************************
	 * @param connection the connection to set
	 ***************************************************************************
	 */
	private void setConnection(final Connection connection)
	{
		this.connection = connection;
	}

	/***************************************************************************
	 * @param session the session to set
	 ***************************************************************************
	 */
	private void setSession(final Session session)
	{
		this.session = session;
	}

	/***************************************************************************
	 * @param messageProducer the messageProducer to set
	 ***************************************************************************
	 */
	private void setMessageProducer(final MessageProducer messageProducer)
	{
		this.messageProducer = messageProducer;
	}

	/***************************************************************************
	 * @return the connectionProvider
	 ***************************************************************************
	 */
	private ConnectionProvider getConnectionProvider()
	{
		assert connectionProvider != null;
		return connectionProvider;
	}

	/***************************************************************************
	 * @return the creator
	 ***************************************************************************
	 */
	private MessageProducerFactory getProducerFactory()
	{
		assert producerFactory != null;
		return producerFactory;
	}

	/***************************************************************************
	 * @return the connection
	 ***************************************************************************
	 */
	private Connection getConnection()
	{
		return connection;
	}

	/***************************************************************************
	 * @return the session
	 ***************************************************************************
	 */
	private Session getSession()
	{
		return session;
	}

	/***************************************************************************
	 * @return the messageProducer
	 ***************************************************************************
	 */
	private MessageProducer getMessageProducer()
	{
		return messageProducer;
	}

	/** encoded string constants */
	private static final String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};

	/** the join point handed to the exception logging aspect */
	private static final JoinPoint.EnclosingStaticPart joinPoint;

	/** first decoding step: a single-character string has its character flipped */
	private static char[] decodeChars(final String s)
	{
		final char[] chars = s.toCharArray();
		if (chars.length < 2)
			if (chars.length == 0)
				return chars;
			else
				chars[0] ^= 0x1B;
		return chars;
	}

	/** second decoding step: each character is flipped with a key repeating every five positions */
	private static String decodeString(final char[] buf)
	{
		for(int i = 0; i < buf.length; ++i)
		{
			final int key;
			switch(i % 5)
			{
				case 0: key = 15; break;
				case 1: key = 125; break;
				case 2: key = 60; break;
				case 3: key = 100; break;
				default: key = 27; break;
			}
			buf[i] ^= key;
		}

		return new String(buf).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow (Throwable th) throws T{ throw (T)th; }

	static
	{
		try
		{
			final Factory factory = new Factory(strings[4], Class.forName(strings[3]));
			joinPoint = factory.makeESJP(decodeString(decodeChars("")), factory.makeMethodSig("", decodeString(decodeChars("")), strings[3], decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))), 96);
		}
		catch (final Throwable th)
		{
			throw rethrow(th);
		}
	}
}
