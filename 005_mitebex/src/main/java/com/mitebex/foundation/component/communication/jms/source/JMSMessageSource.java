/*
 * Receives JMS messages one at a time inside a transacted session and hands each out wrapped
 * together with the session, consumer and producer. The connection, session, consumer and producer
 * are opened lazily on the first getMessage and then reused. A JMSException in getMessage,
 * commitMessage or rollbackMessage closes them all and returns the connection to the
 * ConnectionProvider as failed, so the next call builds fresh ones. A received message stays
 * pending until commitMessage or rollbackMessage is given that same wrapper, and until then
 * getMessage keeps returning it. cleanup, also run from finalize, closes everything and hands the
 * connection back as complete.
 */
package com.mitebex.foundation.component.communication.jms.source;

import com.mitebex.foundation.component.communication.jms.ConnectionProvider;
import com.mitebex.foundation.component.communication.jms.MessageConsumerFactory;
import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.MessageWrapperImpl;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.JMSUtility;

import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class JMSMessageSource implements MessageSource<MessageWrapper> {
  // Private Instance Fields
  private ConnectionProvider connectionProvider;
  private MessageConsumerFactory consumerFactory;
  /**
   * Borrowed from the ConnectionProvider and given back to it rather than closed, see
   * freeJMSResources.
   */
  private Connection connection;
  private Session session;
  private MessageConsumer messageConsumer;
  private MessageProducer messageProducer;
  /**
   * The wrapper handed out but not yet committed or rolled back, or null when none is pending;
   * commit and rollback act on its session transaction.
   */
  private MessageWrapper previousWrapper;
  
  // Constructors
  public JMSMessageSource(ConnectionProvider connProvider, MessageConsumerFactory consumerFactory) {
    if (connProvider == null) {
      throw new FoundationNullArgumentException(strings[5]);
    }
    if (consumerFactory == null) {
      throw new FoundationNullArgumentException(strings[4]);
    }

    setConnectionProvider(connProvider);
    setConsumerFactory(consumerFactory);
  }
  
  // Life-Cycle Methods
    
  @Override
  public void finalize() {
    // Runs when the object is collected, so resources still held are released and the connection
    // is reported complete even if cleanup was never called.
    cleanup();
  }
  
  @Override
  public void cleanup() {
    freeJMSResources(false);
  }
  
  // Public Methods
  
  /**
   * {@inheritDoc}
   */
  @SuppressExceptionLogging
  @Override
  public MessageWrapper getMessage(long timeoutMS) throws JMSException, TimeoutException {
    // Zero passes this check and goes on to receive, where JMS treats it as waiting with no time
    // limit.
    if (timeoutMS < 0) {
      throw new FoundationInvalidArgumentException(strings[2]);
    }
        
    // A pending message is returned again without touching JMS, so two calls without a commit or
    // rollback in between yield the same wrapper.
    if (getPreviousWrapper() != null) {
      return getPreviousWrapper();
    }
    
    try {
      acquireJMSResources();
      // The consumer delivers nothing until the connection is started; JMS ignores start on a
      // connection that is already started, so calling it on every receive is harmless.
      getConnection().start();
      
      Message msg = getMessageConsumer().receive(timeoutMS);
      
      // A null from receive means the wait ran out; the resources stay open for the next attempt.
      if (msg == null) {
        throw new TimeoutException();
      }
      
      MessageWrapperImpl msgWrapper = new MessageWrapperImpl(msg, getSession(), 
          getMessageConsumer(), getMessageProducer());
      
      // Recorded so commit and rollback can check that they are given this exact instance.
      setPreviousWrapper(msgWrapper);
      
      return msgWrapper;
    } catch(JMSException e) {
      // Any JMS failure discards every resource and reports the connection as failed, so the next
      // getMessage rebuilds them from scratch.
      freeJMSResources(true);
      throw e;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @SuppressExceptionLogging
  @Override
  public void commitMessage(MessageWrapper message) throws JMSException {
    if (message == null) {
      throw new FoundationNullArgumentException(strings[1]);
    }
    
    // Compared by identity, not equals: only the wrapper last returned by getMessage is accepted,
    // and nothing is accepted while no message is pending.
    if (message != getPreviousWrapper()) {
      throw new FoundationInvalidArgumentException(strings[0]);
    }
    
    try {
      // Cleared before commit, so even if commit throws the message is no longer pending; closing
      // the transacted session in freeJMSResources then rolls back the open transaction.
      setPreviousWrapper(null);
      getSession().commit();
    } catch(JMSException e) {
      freeJMSResources(true);
      throw e;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @SuppressExceptionLogging
  @Override
  public void rollbackMessage(MessageWrapper message) throws JMSException {
    if (message == null) {
      throw new FoundationNullArgumentException(strings[1]);
    }
    
    if (message != getPreviousWrapper()) {
      throw new FoundationInvalidArgumentException(strings[3]);
    }
    
    try {
      // After rollback the session redelivers the message to a later receive, so the next
      // getMessage fetches it from JMS rather than from the pending field.
      setPreviousWrapper(null);
      getSession().rollback();
    } catch(JMSException e) {
      freeJMSResources(true);
      throw e;
    }
  }

  // Private Methods
  
  // Lazily creates whichever JMS resources are not yet open
  private void acquireJMSResources() throws JMSException {
    // Each resource is built from the one above it, so the order here is fixed; resources that are
    // already open are kept.
    if (getConnection() == null) {
      setConnection(getConnectionProvider().getConnection());
    }

    if (getSession() == null) {
      // With a transacted session the acknowledge mode is ignored, and received messages are
      // acknowledged only by commit.
      setSession(getConnection().createSession(true, Session.SESSION_TRANSACTED));
    }
    
    if (getMessageConsumer() == null) {
      setMessageConsumer(getConsumerFactory().createConsumer(getSession()));
    }
    
    if (getMessageProducer() == null) {
      // A null destination gives an unidentified producer, which must be told the destination on
      // each send.
      setMessageProducer(getSession().createProducer(null));
    }
  }
  
  /**
   * Closes in reverse order of creation and nulls each field so that acquireJMSResources recreates
   * it. The connection itself is not closed but handed back to the provider, as failed or complete
   * according to the flag.
   */
  private void freeJMSResources(boolean connectionFailed) {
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
        if(connectionFailed) {
            getConnectionProvider().connectionFailed(getConnection());
        } else {
            getConnectionProvider().connectionComplete(getConnection());
        }
      setConnection(null);
    }
  }
  
  // Setter/ Getters
  private void setConnectionProvider(ConnectionProvider connectionProvider) {
    assert (connectionProvider != null);
    this.connectionProvider = connectionProvider;
  }

  private void setConsumerFactory(MessageConsumerFactory consumerFactory) {
    assert (consumerFactory != null);
    this.consumerFactory = consumerFactory;
  }

  private void setConnection(Connection connection) {
    this.connection = connection;
  }

  private void setSession(Session session) {
    this.session = session;
  }
  
  private void setMessageConsumer(MessageConsumer messageConsumer) {
    this.messageConsumer = messageConsumer;
  }

  private void setMessageProducer(MessageProducer messageProducer) {
    this.messageProducer = messageProducer;
  }

  private void setPreviousWrapper(MessageWrapper previousWrapper) {
    this.previousWrapper = previousWrapper;
  }

  private ConnectionProvider getConnectionProvider() {
    assert (connectionProvider != null);
    return connectionProvider;
  }

  private MessageConsumerFactory getConsumerFactory() {
    assert (consumerFactory != null);
    return consumerFactory;
  }

  private Connection getConnection() {
    return connection;
  }

  private Session getSession() {
    return session;
  }

  private MessageConsumer getMessageConsumer() {
    return messageConsumer;
  }

  private MessageProducer getMessageProducer() {
    return messageProducer;
  }

  private MessageWrapper getPreviousWrapper() {
    return previousWrapper;
  }
  
  // Messages are kept XOR-encoded and decoded once when the class loads
  private static final String[] strings = {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
  };  
  
  /**
   * XORs each character with a mask that cycles through five values by position; a one-character
   * input is XORed with one extra constant first. The result is interned, so equal texts share one
   * instance.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x57;
    }
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 115;
          break;
        case 1:
          mask = 116;
          break;
        case 2:
          mask = 30;
          break;
        case 3:
          mask = 68;
          break;
        default:
          mask = 87;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
