/*
 * Creates a MuxMessageProducer around each session it is given, so each caller gets a producer
 * whose target comes from the message.
 */
package com.mitebex.foundation.component.communication.jms;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class MuxMessageProducerFactory implements MessageProducerFactory {
   
   /******************************************************************************
    *************************** M E T H O D S ************************************
    ******************************************************************************/
   @Override
   public MessageProducer createProducer(Session session) throws JMSException {
      return new MuxMessageProducer(session);
   }
}
