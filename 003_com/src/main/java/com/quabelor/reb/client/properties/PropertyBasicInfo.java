/*
 * Gives read access to a property's base type and name, and lets callers change the name.
 */
package com.quabelor.reb.client.properties;

/**
 * What a voice script step needs to know of a property: its name and base type.
 */
public interface PropertyBasicInfo
{
    PropertyBaseType getBaseType();

    String getName();

    void setName(String name);
}
