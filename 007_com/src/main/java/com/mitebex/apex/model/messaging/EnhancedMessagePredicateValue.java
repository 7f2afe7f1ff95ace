/*
 * Wraps one value of an enhanced message predicate as a string.
 */
package com.mitebex.apex.model.messaging;

public interface EnhancedMessagePredicateValue {
    String getValue();
}
