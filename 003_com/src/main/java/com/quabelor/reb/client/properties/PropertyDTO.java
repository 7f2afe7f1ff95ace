package com.quabelor.reb.client.properties;

/**
 * Marks the transfer forms of a property, which carry the base fields but cannot create values.
 */
public interface PropertyDTO
{
}
