package com.mitebex.apex.model.messaging;

import java.util.Collection;
import java.util.Set;

public interface EnhancedMessagePredicate {
    String getName();
    Set<EnhancedMessagePredicateValue> getActualValues();
    void setEnhancedMessage(EnhancedMessage enhancedMessage);
    EnhancedMessage getEnhancedMessage();
    Collection<String> getValues();
}
