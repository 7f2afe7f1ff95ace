package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

/**
 * A <code>MessageProducerFactory</code> object that takes a destination
 * and message time to live and creates a <code>MessageProducer</code> that is 
 * associated with that destination and has the specified message time to live.
 * 
 */
public class SimpleMessageProducerFactory implements MessageProducerFactory {
   
   /******************************************************************************
    ********************* C O N S T R U C T O R S ********************************
    ******************************************************************************/
   public SimpleMessageProducerFactory(Destination destination) {
      // A time to live of 0 means messages sent by the created producers never expire.
      this(destination, 0);
   }
   
   public SimpleMessageProducerFactory(Destination destination, long ttl) {
      if (destination == null)
         throw new FoundationNullArgumentException("destination");
      // Negative values are rejected here, so the getter's non-negative assertion always holds.
      if (ttl < 0)
         throw new FoundationInvalidArgumentException("negative ttl");
      
      this.setDestination(destination);
      this.setTtl(ttl);
   }
   
   /******************************************************************************
    *************************** M E T H O D S ************************************
    ******************************************************************************/
   @Override
   public MessageProducer createProducer(Session session) throws JMSException {
      MessageProducer producer = session.createProducer(this.getDestination());
      // Each call creates a new producer bound to the factory's destination; this sets only its
      // default time to live, and a send with an explicit time to live still overrides it.
      producer.setTimeToLive(this.getTtl());
      return producer;
   }
   
   /******************************************************************************
    *********************** H E L P E R   M E T H O D S **************************
    ******************************************************************************/
   private void setDestination(Destination destination) {
      assert(destination != null);
      this.destination = destination;
   }
   
   private void setTtl(long ttl) {
      assert(ttl >= 0);
      this.ttl = ttl;
   }
   
   private Destination getDestination() {
      assert(this.destination != null);
      return this.destination;
   }
   
   /**
    * Returned boxed and unboxed again by setTimeToLive; it is never null because it comes from a
    * primitive field.
    */
   private Long getTtl() {
      assert(this.ttl >= 0);
      return this.ttl;
   }

   /******************************************************************************
    *********************** I N S T A N C E   F I E L D S ************************
    ******************************************************************************/
   private Destination destination;
   private long ttl;
}
