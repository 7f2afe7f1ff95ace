/*
 * A Predicate tied to an EnhancedMessage through a setter and getter pair, exposing its name and
 * its values both as plain strings and as value objects.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.Predicate;

import java.util.Collection;
import java.util.Set;

public interface EnhancedMessagePredicate extends Predicate {
    String getName();
    Set<EnhancedMessagePredicateValue> getActualValues();
    void setEnhancedMessage(EnhancedMessage enhancedMessage);
    EnhancedMessage getEnhancedMessage();
    Collection<String> getValues();
}
