/*
 * Declares reading a person's property values as a map keyed by String, for all profiles or for
 * one profile. It also declares two saves, both of which can throw ValidationException.
 */
package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.properties.value.PersonPropertyValue;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import java.util.List;
import java.util.Map;

/**
 * The values persons have for the properties of the person profiles.
 */
public interface PersonPropertyValueService
{
    Map<String, PersonPropertyValue> retrieveValues(long personId);

    Map<String, PersonPropertyValue> retrieveValues(long personId, GwtFriendlyUuid personProfileUuid);

    void saveValues(List<PersonPropertyValue> propertyValues) throws ValidationException;

    /**
     * Takes the new values to save and the UUIDs of old values in a single call.
     */
    void saveValuesAndCleanup(List<PersonPropertyValue> newValues, List<GwtFriendlyUuid> oldValues) throws ValidationException;
}
