/*
 * Wraps another selector filter and, for every message that filter accepts, restarts its
 * expiration from the current time and removes one named property before accepting it. Messages
 * the inner filter rejects come back false and are not modified. An IOException raised while
 * changing a message is rethrown as a JMSException.
 */
package com.mitebex.foundation.utility;

import java.io.IOException;

import javax.jms.JMSException;

import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.region.MessageReference;
import org.apache.activemq.broker.region.MessageReferenceFilter;

/**
 * Selector filter that restarts the TTL of each matching message and clears a property on it
 */

final class TtlMessageReferenceFilter implements MessageReferenceFilter {
    /**
     * Computed once in the static block, interned, and shared by every instance.
     */
    private static final String propertyName;
    final MessageReferenceFilter selectorFilter;
    /**
     * Time to live in milliseconds; zero or a negative value gives the message an expiration of 0.
     */
    final long                   ttl;

    static {
        // the property name is stored XOR-masked with a five-step repeating key
        char[] chars = "".toCharArray();
        int    index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:  key = 27;  break;
                case 1:  key = 80;  break;
                case 2:  key = 112; break;
                case 3:  key = 127; break;
                default: key = 11;  break;
            }
            // Each char is XORed in place with the key picked by its position, so index 5 reuses
            // the key of index 0.
            chars[index] ^= key;
            index++;
        } while (index < chars.length);

        propertyName = new String(chars).intern();
    }
    TtlMessageReferenceFilter(MessageReferenceFilter selectorFilter, long ttl                              ) {
        this.selectorFilter = selectorFilter;
        this.ttl            = ttl;
    }
    @Override
    public boolean            evaluate                              (ConnectionContext context                  ,
                                                                     MessageReference  messageReference        ) throws JMSException {
        // For example, ttl 60000 at current time T sets expiration to T + 60000, while ttl 0 sets
        // it to 0.
        try {
            // The inner filter decides first, so only matching messages get the reset and the
            // property removal.
            if (!selectorFilter.evaluate(context, messageReference)                            ) {
                return false;
            }
            // makes sure that TTL begins from now
            messageReference.getMessage(                                                       )
                            .setExpiration(
                                    ttl > 0 ? System.currentTimeMillis() + ttl : 0             );
            // clear the property on the moved message
            messageReference.getMessage(                                                       )
                            .setProperty(propertyName, null                                    );
            return true;
        } catch (IOException e                                                                 ) {
            // Only the message text of the IOException is carried over, not the exception as a
            // cause.
            throw new JMSException  (e.getMessage(                                             ));
        }
    }
}
