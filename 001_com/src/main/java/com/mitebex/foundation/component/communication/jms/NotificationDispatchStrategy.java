package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.MessageContainerMessage;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.thoughtworks.xstream.XStream;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * Notification dispatch strategy for bundling MessageBusMessage
 * messages into MessageContainerMessage messages.
 * 
 * The strategy assumes that the first message to be consumed has various selector 
 * properties, such as protocol provider and message class, that need to be consistent 
 * across all aggregated messages, and builds a message selector string from them
 * for the current consume operation.
 * 
 * The bundled message is marked with targeted_component_type CONSUMER.
 *
 */
public class NotificationDispatchStrategy extends FoundationObject implements AggregationStrategy {
   /**
    * Batch size used when the initial message carries no job size; it counts the initial message,
    * so up to nine more are received.
    */
   private static final int DEFAULT_AGGREGATION_SIZE = 10;
   
   /******************************************************************************
    *********************** M E T H O D S ****************************************
    ******************************************************************************/
   @Override
   public ActiveMQTextMessage aggregate(Session session,
                                        Destination destination, 
                                        String selector, 
                                        boolean noLocal,
                                        Message initialMessage, 
                                        AggregateMessageConsumer.ReceiveWait type, 
                                        long timeout) throws JMSException {
      MessageConsumer batchConsumer = null;
      ActiveMQTextMessage aggregateMessage = null;
      List<MessageBusMessage> mbMessages = new ArrayList<MessageBusMessage>();
      long aggregationSize = NotificationDispatchStrategy.DEFAULT_AGGREGATION_SIZE;
      
      // The finally block closes the batch consumer even when parsing or a receive throws, so no
      // selector-bound consumer is left on the destination.
      try {
         // create the first mb message
         MessageBusMessage mbFirstMessage = (MessageBusMessage) this.getXStream().fromXML(((ActiveMQTextMessage)initialMessage).getText());
         mbMessages.add(mbFirstMessage);
         // A job size of 5 means up to 4 further receives; 1 or less wraps only the initial
         // message, and a non-numeric value throws NumberFormatException.
         String jobSize = initialMessage.getStringProperty(RoutingProperty.JOB_SIZE.toString());
         if ( jobSize != null ) {
            aggregationSize = Integer.parseInt(jobSize);
         }

         // consume remaining messages within current message selection
         if ( aggregationSize > 1 ) {
            // create selection string for this consume operation
            String protocolProvider = initialMessage.getStringProperty(RoutingProperty.PROVIDER_ID.toString());
            // Without a provider id no batch consumer is created and the container holds only the
            // initial message.
            if ( protocolProvider != null ) {
               // quotes inside selector string literals are escaped by doubling them
               String providerSelector = RoutingProperty.PROVIDER_ID.toString()+"='"+protocolProvider.replace("'", "''")+"'";
               // The caller's selector is narrowed, not replaced, so batched messages match both
               // it and the initial message's provider; a provider p'x is written as 'p''x'.
               String batchSelector = (selector == null ? providerSelector : "(" + selector + ") AND " + providerSelector);
               String messageClass = initialMessage.getStringProperty("message_class");
               if ( messageClass != null ) {
                  String messageClassSelector = "message_class='"+messageClass.replace("'", "''")+"'";
                  batchSelector = (batchSelector.isEmpty() ? messageClassSelector : batchSelector + " AND " + messageClassSelector);
               }
   
               // Setup selector and consumer with the first message. Use for the duration of the request.
               batchConsumer = session.createConsumer(destination, batchSelector, noLocal);
   
               // along with the first message, the total number of messages to consume per job as indicated
               for ( int i = 0; i < ( aggregationSize-1 ); i++ ) {
                  Message message = null;
                  // INDEFINITE blocks until a message arrives or the consumer is closed, IMMEDIATE
                  // never waits, and any other value waits up to timeout milliseconds.
                  if ( type == AggregateMessageConsumer.ReceiveWait.INDEFINITE ) {
                     message = batchConsumer.receive();
                  }
                  else if ( type == AggregateMessageConsumer.ReceiveWait.IMMEDIATE ) {
                     message = batchConsumer.receiveNoWait();
                  }
                  else {
                     message = batchConsumer.receive(timeout);
                  }
   
                  // A null receive ends the batch early, so the container may hold fewer messages
                  // than the job size.
                  if ( message != null ) {
                     // Each batched message must be an ActiveMQTextMessage holding XML for a
                     // MessageBusMessage; otherwise a cast or XStream exception propagates.
                     MessageBusMessage mbMessage = (MessageBusMessage) this.getXStream().fromXML(((ActiveMQTextMessage)message).getText());
                     mbMessages.add(mbMessage);
                  }
                  else {
                     break;
                  }
               }
            }
         }
         
         if ( mbMessages.size() > 0 ) {
            aggregateMessage = new ActiveMQTextMessage();
            
            // get out of here with a MessageContainerMessage
            MessageContainerMessage<MessageBusMessage> messageContainer = new MessageContainerMessage<MessageBusMessage>(mbMessages);
            aggregateMessage.setText(this.getXStream().toXML(messageContainer));
            aggregateMessage.setStringProperty("targeted_component_type", "CONSUMER");
            aggregateMessage.setBooleanProperty("message_transient", true); // mark as transient
         }
      }
      finally {
         if ( batchConsumer != null ) {
            batchConsumer.close();
         }
      }

      return aggregateMessage;
   }
   
   /******************************************************************************
    *********************** H E L P E R   M E T H O D S **************************
    ******************************************************************************/
   private XStream getXStream() {
      assert(xstream != null);
      return xstream;
   }
   
   /**
    * Default security admits only known types, so fromXML rejects any class outside the
    * MessageBusMessage hierarchy and the com.mitebex.foundation packages.
    */
   private static XStream createXStream() {
      XStream xstream = new XStream();
      XStream.setupDefaultSecurity(xstream);
      xstream.allowTypeHierarchy(MessageBusMessage.class);
      xstream.allowTypesByWildcard(new String[] { "com.mitebex.foundation.**" });
      return xstream;
   }
      
   /******************************************************************************
    *********************** I N S T A N C E   F I E L D S ************************
    ******************************************************************************/
   private XStream xstream = createXStream();

}
