/*
 * Accessors for a named constant of an EventDomain: name, value, description and owning domain,
 * with an id that can only be read.
 */
package com.mitebex.apex.model;

public interface EventDomainConstant {
    String getName();
    void setName(String name);
    String getValue();
    void setValue(String value);
    String getDescription();
    void setDescription(String description);
    EventDomain getEventDomain();
    void setEventDomain(EventDomain eventDomain);
    long getId();
}
