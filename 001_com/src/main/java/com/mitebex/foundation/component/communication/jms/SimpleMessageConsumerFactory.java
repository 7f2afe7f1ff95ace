/*
 * Holds a fixed destination, message selector and no-local flag, validated and stored once by the
 * constructor, and uses them to create a consumer on whatever session is passed to createConsumer.
 * The factory carries no per-session state, so the same instance can produce consumers for many
 * sessions, and each call returns a new consumer.
 */
package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.utility.StringUtility;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

public class SimpleMessageConsumerFactory implements MessageConsumerFactory {
   
   /******************************************************************************
    ********************* C O N S T R U C T O R S ********************************
    ******************************************************************************/
   public SimpleMessageConsumerFactory(Destination destination,
                                       String messageSelector,
                                       boolean noLocal) {
   
      // Only the destination is required; a null selector is allowed and reaches the session as no
      // selector at all.
      if (destination == null)
         throw new FoundationNullArgumentException("destination");
      
      this.setDestination(destination);
      // The setter's assertion requires the normalized selector to be null or a non-empty string
      // with no leading or trailing whitespace.
      this.setMessageSelector(StringUtility.normalize(messageSelector));
      this.setNoLocal(noLocal);
   }
   
   /******************************************************************************
    *************************** M E T H O D S ************************************
    ******************************************************************************/
   @Override
   public MessageConsumer createConsumer(Session session) throws JMSException {
      // A null selector makes the consumer receive every message on the destination. When noLocal
      // is true, messages sent on the session's own connection are not delivered to it.
      return session.createConsumer(this.getDestination(), this.getMessageSelector(), this.getNoLocal());
   }
   
   /******************************************************************************
    *********************** H E L P E R   M E T H O D S **************************
    ******************************************************************************/
   private void setDestination(Destination destination) {
      assert(destination != null);
      this.destination = destination;
   }
   
   private void setMessageSelector(String messageSelector) {
      assert(messageSelector == null || (messageSelector.length() > 0 && messageSelector.trim().length() == messageSelector.length()));
      this.messageSelector = messageSelector;
   }
   
   private void setNoLocal(boolean noLocal) {
      this.noLocal = noLocal;
   }
   
   private Destination getDestination() {
      assert(this.destination != null);
      return this.destination;
   }
   
   private String getMessageSelector() {
      assert(this.messageSelector == null || (this.messageSelector.length() > 0 && this.messageSelector.trim().length() == this.messageSelector.length()));
      return this.messageSelector;
   }
   
   private boolean getNoLocal() {
      return this.noLocal;
   }
   
   /******************************************************************************
    *********************** I N S T A N C E   F I E L D S ************************
    ******************************************************************************/
   private Destination destination;
   private String messageSelector;
   private boolean noLocal;
}
