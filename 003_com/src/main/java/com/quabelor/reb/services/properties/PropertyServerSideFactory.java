/*
 * Creates new, unsaved property objects on the server side. Both methods build HIERARCHY
 * properties directly and pass every other base type to PropertyFactory; one method makes
 * application properties, the other person-profile properties.
 */
package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.properties.HierarchyProperty;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.PropertyBaseType;
import com.quabelor.reb.client.properties.PropertyFactory;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.io.Serializable;

public class PropertyServerSideFactory implements Serializable {

	private PropertyServerSideFactory() {
		// No instances
	}

	public static Property createProperty(final long appId, final PropertyBaseType baseType, final String name) {
		final Property newProperty;
		switch (baseType) {
		case HIERARCHY:
			// Hierarchy properties are built here rather than by PropertyFactory, and the
			// application id is passed to the constructor.
			newProperty = new HierarchyProperty(appId, name);
			break;
		default:
			newProperty = PropertyFactory.createProperty(appId, baseType, name);
			break;
		}
		return newProperty;
	}

	public static Property createPersonProfileProperty(final GwtFriendlyUuid profileId, final PropertyBaseType baseType, final String name) {
		final Property newProperty;
		switch (baseType) {
		case HIERARCHY:
			newProperty = new HierarchyProperty( name);
			// This constructor takes only the name, so the profile id has to be set afterwards.
			newProperty.setPersonProfileId(profileId);
			break;
		default:
			newProperty = PropertyFactory.createPersonProfileProperty(profileId, baseType, name);
			break;
		}
		return newProperty;
	}
}
