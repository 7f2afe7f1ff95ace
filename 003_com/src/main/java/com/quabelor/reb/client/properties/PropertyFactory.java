/*
 * Static factory that picks the concrete Property subclass for a base type. It then attaches the
 * property either to an application or to a person profile.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.io.Serializable;

public class PropertyFactory implements Serializable
{
    private PropertyFactory()
    {
        // Private so that the static methods are used.
    }

    public static Property createProperty(long appId, PropertyBaseType baseType, String name)
    {
        // The name-only constructors leave applicationId unset, so it is assigned here after
        // construction.
        Property property = initProperty(baseType, name);
        property.setApplicationId(appId);
        return property;
    }

    public static Property createPersonProfileProperty(GwtFriendlyUuid profileId, PropertyBaseType baseType, String name)
    {
        // The application id is not set on this path, so getApplicationId must not be called on
        // the result until one is assigned.
        Property property = initProperty(baseType, name);
        property.setPersonProfileId(profileId);
        return property;
    }

    private static Property initProperty(PropertyBaseType baseType, String name)
    {
        Property newProperty;
        switch (baseType)
        {
            case NUMBER:
                newProperty = new NumberProperty(name);
                break;
            case TEXT:
                newProperty = new TextProperty(name);
                break;
            case BOOLEAN:
                newProperty = new BooleanProperty(name);
                break;
            case LIST_TEXT_SINGLE_SELECT:
                newProperty = new SingleSelectListTextProperty(name);
                break;
            case LIST_TEXT_MULTI_SELECT:
                newProperty = new MultiSelectListTextProperty(name);
                break;
            // This case builds a HierarchyPropertyDTO, not a HierarchyProperty, so callers get the
            // raw-text form with no hierarchy text set.
            case HIERARCHY:
                newProperty = new HierarchyPropertyDTO(name);
                break;
            case DURATION:
                newProperty = new DurationProperty(name);
                break;
            // Reached for any base type without a case above. A null baseType fails earlier, with
            // NullPointerException from the switch.
            default:
                throw new IllegalArgumentException("invalid baseType");
        }
        return newProperty;

    }
}
