/*
 * Error keys for properties; the three in-use keys say what holds the property.
 */
package com.quabelor.reb.client.properties;

/**
 * Message keys of the property errors; toString gives the key.
 */
public enum PropertyMessages
{
    OBJECT_CREATION_ERROR,
    PROPERTY_IN_USE_BY_PANEL,
    PROPERTY_IN_USE_BY_PERSON_PROFILE,
    PROPERTY_IN_USE_BY_PANEL_AND_PERSON_PROFILE
}
