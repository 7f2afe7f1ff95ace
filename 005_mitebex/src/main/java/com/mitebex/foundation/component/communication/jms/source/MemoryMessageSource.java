/*
 * Serves items from a caller-supplied BlockingQueue one at a time, with the same pending-message
 * rules as the JMS source but without any transaction. getMessage takes an item off the queue and
 * keeps it pending. commitMessage forgets the item, while rollbackMessage leaves it pending, so
 * the next getMessage returns it again. Nothing is held that needs releasing.
 */
package com.mitebex.foundation.component.communication.jms.source;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;

public class MemoryMessageSource<T> implements MessageSource<T> {
  // Private Instance Fields
  private BlockingQueue<T> queue;
  /**
   * The item has already left the queue, so this field is its only reference here until commit.
   */
  private T previousMessage;
  
  // Constructors
  public MemoryMessageSource(BlockingQueue<T> queue) {
    if(queue == null) {
      throw new FoundationNullArgumentException(strings[0]);
    }
    
    setQueue(queue);
  }
  
  // Public Methods
  
  /**
   * {@inheritDoc}
   */
  @Override
  public T getMessage(long timeoutMS) throws TimeoutException, InterruptedException {
    // Unlike JMS receive, a zero timeout makes poll return at once when the queue is empty.
    if(timeoutMS < 0) {
      throw new FoundationInvalidArgumentException(strings[3]);
    }
    
    if(getPreviousMessage() != null) {
      return getPreviousMessage();
    }
    
    // BlockingQueue rejects null elements, so a null result can only mean the wait expired; an
    // interrupt surfaces as InterruptedException.
    T result = getQueue().poll(timeoutMS, TimeUnit.MILLISECONDS);
    
    if(result == null) {
      throw new TimeoutException();
    }
    
    setPreviousMessage(result);
    
    return result; 
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void commitMessage(T message) {
    if(message == null) {
      throw new FoundationNullArgumentException(strings[2]);
    }
    
    // Identity check: only the item last returned by getMessage is accepted, and nothing is
    // accepted when no item is pending.
    if(message != getPreviousMessage()) {
      throw new FoundationInvalidArgumentException(strings[1]);
    }
    
    setPreviousMessage(null);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void rollbackMessage(T message) throws JMSException {
    if(message == null) {
      throw new FoundationNullArgumentException(strings[2]);
    }
    
    // Rollback only validates: the item stays pending and is not put back on the queue, so
    // getMessage hands it out again.
    if(message != getPreviousMessage()) {
      throw new FoundationInvalidArgumentException(strings[4]);
    }
    
  }

  /**
   * The queue belongs to the caller and there are no other resources, so there is nothing to
   * close.
   */
  @Override
  public void cleanup() {
  }
  
  // Getter/ Setters
  private void setQueue(BlockingQueue<T> queue) {
    assert(queue != null);
    
    this.queue = queue;
  }
  
  private BlockingQueue<T> getQueue() {
    assert (queue != null);
    return queue;
  }

  private T getPreviousMessage() {
    return previousMessage;
  }
  
  private void setPreviousMessage(T previousMessage) {
    this.previousMessage = previousMessage;
  }
  
  // Messages are kept XOR-encoded and decoded once when the class loads
  private static final String[] strings = {
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode("")
  };

  /**
   * Same scheme as the JMS source but with its own five masks and no extra step for one-character
   * input.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 65;
          break;
        case 1:
          mask = 75;
          break;
        case 2:
          mask = 51;
          break;
        case 3:
          mask = 114;
          break;
        default:
          mask = 71;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
