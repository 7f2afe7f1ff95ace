/*
 * Wraps a JMS producer that has no fixed destination so that one producer can send to many
 * destinations. The constructor asks the session for that producer, and every method then
 * delegates to it through the asserting getter. Only the two sends that take just a message, with
 * or without a completion listener, add their own logic: they read the target and expiry from the
 * message itself and force persistent delivery at default priority. All other overloads and the
 * property accessors pass straight through, so their behaviour is that of the wrapped producer.
 */
package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import jakarta.jms.CompletionListener;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

/**
 * A <code>MessageProducer</code> that wraps a producer without a fixed
 * destination and sends each <code>Message</code> to the destination set on it,
 * using fixed delivery mode and priority.
 *
 */

public class MuxMessageProducer implements MessageProducer {
   
   /******************************************************************************
    ********************* C O N S T R U C T O R S ********************************
    ******************************************************************************/
   public MuxMessageProducer(Session session) throws JMSException {
      // A null session is rejected up front rather than failing later with a less descriptive
      // error on the createProducer call.
      if (session == null)
         throw new FoundationNullArgumentException("session");
      
      // Passing null asks the session for a producer not bound to any destination, which is what
      // lets each send name its own target.
      this.setWrappedProducer(session.createProducer(null));
   }
   
   /******************************************************************************
    *************************** M E T H O D S ************************************
    ******************************************************************************/
   @Override
   public void close() throws JMSException {
      // Closing the wrapper closes the wrapped producer, so the wrapper must not be used
      // afterwards.
      this.getWrappedProducer().close();
   }

   @Override
   public int getDeliveryMode() throws JMSException {
      return this.getWrappedProducer().getDeliveryMode();
   }

   @Override
   public Destination getDestination() throws JMSException {
      // This reports the wrapped producer's destination, which is the null it was created with
      // rather than the destination of any message sent.
      return this.getWrappedProducer().getDestination();
   }

   @Override
   public boolean getDisableMessageID() throws JMSException {
      return this.getWrappedProducer().getDisableMessageID();
   }

   @Override
   public boolean getDisableMessageTimestamp() throws JMSException {
      return this.getWrappedProducer().getDisableMessageTimestamp();
   }

   @Override
   public int getPriority() throws JMSException {
      return this.getWrappedProducer().getPriority();
   }

   @Override
   public long getTimeToLive() throws JMSException {
      return this.getWrappedProducer().getTimeToLive();
   }

   @Override
   public void setDeliveryDelay(long deliveryDelay) throws JMSException {
      this.getWrappedProducer().setDeliveryDelay(deliveryDelay);
   }

   @Override
   public long getDeliveryDelay() throws JMSException {
      return this.getWrappedProducer().getDeliveryDelay();
   }

   @Override
   public void send(Message message) throws JMSException {
      // If message destination set, we will send directly to it, though broker may be limited
      // by its destination settings.
      Destination destination =  message.getJMSDestination();
      // The message's absolute expiration is turned back into a relative time to live: 0 means
      // never expires and stays 0; otherwise it is the remaining milliseconds, clamped to at least
      // 1 so that a message already past expiry does not become 0 and live forever. For example,
      // an expiration of now + 5000 gives 5000, and one of now - 200 gives 1.
      long ttl = message.getJMSExpiration() == 0 ? 0 : Math.max(1L, message.getJMSExpiration() - System.currentTimeMillis());
      
      // The explicit-destination overload is used when the message carries a destination. Delivery
      // mode and priority are fixed here, so values set through setDeliveryMode and setPriority do
      // not apply to this send.
      if (destination != null)
         this.getWrappedProducer().send(destination, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, ttl);
      else
         this.getWrappedProducer().send(message,  DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, ttl);
   }

   /**
    * Unlike send(Message), this and the other explicit overloads use the caller's values or the
    * wrapped producer's own defaults, without reading the message's destination or expiration.
    */
   @Override
   public void send(Destination destination, Message message) throws JMSException {
      this.getWrappedProducer().send(destination, message);
   }

   @Override
   public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
      this.getWrappedProducer().send(message, deliveryMode, priority, timeToLive);
   }

   @Override
   public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
      this.getWrappedProducer().send(destination, message, deliveryMode, priority, timeToLive);
   }

   @Override
   public void send(Message message, CompletionListener completionListener) throws JMSException {
      // If message destination set, we will send directly to it, though broker may be limited
      // by its destination settings.
      Destination destination =  message.getJMSDestination();
      // Same time-to-live derivation as the synchronous send, so 0 stays 0 and an overdue message
      // still gets 1 ms; the listener is then handed to the wrapped producer unchanged.
      long ttl = message.getJMSExpiration() == 0 ? 0 : Math.max(1L, message.getJMSExpiration() - System.currentTimeMillis());
      
      if (destination != null)
         this.getWrappedProducer().send(destination, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, ttl, completionListener);
      else
         this.getWrappedProducer().send(message,  DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, ttl, completionListener);
   }

   @Override
   public void send(Message message, int deliveryMode, int priority, long timeToLive, CompletionListener completionListener) throws JMSException {
      this.getWrappedProducer().send(message, deliveryMode, priority, timeToLive, completionListener);
   }

   @Override
   public void send(Destination destination, Message message, CompletionListener completionListener) throws JMSException {
      this.getWrappedProducer().send(destination, message, completionListener);
   }

   @Override
   public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive, CompletionListener completionListener) throws JMSException {
      this.getWrappedProducer().send(destination, message, deliveryMode, priority, timeToLive, completionListener);
   }

   /**
    * These setters change the wrapped producer's defaults, which only the overloads that do not
    * pass mode, priority or time to live explicitly will use.
    */
   @Override
   public void setDeliveryMode(int deliveryMode) throws JMSException {
      this.getWrappedProducer().setDeliveryMode(deliveryMode);
   }

   @Override
   public void setDisableMessageID(boolean value) throws JMSException {
      this.getWrappedProducer().setDisableMessageID(value);
   }

   @Override
   public void setDisableMessageTimestamp(boolean value) throws JMSException {
      this.getWrappedProducer().setDisableMessageTimestamp(value);
   }

   @Override
   public void setPriority(int priority) throws JMSException {
      this.getWrappedProducer().setPriority(priority);
   }

   @Override
   public void setTimeToLive(long timeToLive) throws JMSException {
      this.getWrappedProducer().setTimeToLive(timeToLive);
   }

   /******************************************************************************
    *********************** H E L P E R   M E T H O D S **************************
    ******************************************************************************/
   private void setWrappedProducer(MessageProducer wrappedProducer) {
      // The assertions are checked only when assertions are enabled; the constructor's null check
      // on the session is what runs in every case.
      assert(wrappedProducer != null);
      this.wrappedProducer = wrappedProducer;
   }
   
   private MessageProducer getWrappedProducer() {
      assert(this.wrappedProducer != null);
      return this.wrappedProducer;
   }
   
   /******************************************************************************
    *********************** I N S T A N C E   F I E L D S ************************
    ******************************************************************************/
   private MessageProducer wrappedProducer;
}
