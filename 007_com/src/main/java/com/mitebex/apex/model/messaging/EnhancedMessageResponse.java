/*
 * A response option of an enhanced message, with a phone menu choice, a name and a description;
 * implementations define their own ordering.
 */
package com.mitebex.apex.model.messaging;

public interface EnhancedMessageResponse extends Comparable<EnhancedMessageResponse> {
    int getPhoneMenuChoice();
    String getName();
    boolean isAffectsFill();
    String getDescription();
    void setEnhancedMessage(EnhancedMessage enhancedMessage);
    EnhancedMessage getEnhancedMessage();
}
