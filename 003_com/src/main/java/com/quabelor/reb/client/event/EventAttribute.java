package com.quabelor.reb.client.event;

/**
 * An attribute of an event that reports can filter and sort on, by the name of its stored field.
 */
public interface EventAttribute
{
    /**
     * The name of the field that holds the attribute (document key or column name).
     */
    String getFieldName();
}
