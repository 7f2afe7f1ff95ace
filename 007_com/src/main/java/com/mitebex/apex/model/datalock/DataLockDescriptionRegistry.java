/*
 * Indexes a set of ExternalDataLockDescription objects by name and by object type, both built once
 * in the constructor from the set it is given. The name map holds one description per name, and
 * the object-type map groups descriptions into insertion-ordered sets, so lookups return them in
 * the order the input set iterates. Both maps are created lazily by their protected getters, which
 * the constructor itself calls, and the protected setters can swap either map without touching the
 * description set.
 */
package com.mitebex.apex.model.datalock;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registry for the Data Lock Descriptions. Provides the collection
 * of Descriptions and the applicable lookup functions (by name and Object type).
 */
public class DataLockDescriptionRegistry {

    /**
     * The set passed to the constructor, kept as given; getDescriptions returns this same object.
     */
    private Set<ExternalDataLockDescription> descriptions;

    private Map<String, ExternalDataLockDescription> nameLookupDescriptions;

    private Map<String, Set<ExternalDataLockDescription>> objectTypeLookupDescriptions;

    /**
     * descriptions must not be null, since the loop iterates it directly.
     */
    public DataLockDescriptionRegistry(Set<ExternalDataLockDescription> descriptions) {
        this.descriptions = descriptions;
        this.nameLookupDescriptions = new LinkedHashMap<String, ExternalDataLockDescription>();

        for (ExternalDataLockDescription description : this.descriptions) {
            // If two descriptions share a name, the later one replaces the earlier while the entry
            // keeps its first position in the map.
            getNameLookupDescriptions().put(description.getName(), description);

            String objectType = description.getObjectType();
            Set<ExternalDataLockDescription> appliedDescriptionsForObject = getObjectTypeLookupDescriptions().get(
                    objectType);
            // The first description of a given object type creates that type's set, which later
            // ones of the same type join.
            if (appliedDescriptionsForObject == null) {
                appliedDescriptionsForObject = new LinkedHashSet<ExternalDataLockDescription>();
                getObjectTypeLookupDescriptions().put(objectType, appliedDescriptionsForObject);
            }
            appliedDescriptionsForObject.add(description);
        }
    }

    public ExternalDataLockDescription getDescriptionByName(String name) {
        return getNameLookupDescriptions().get(name);
    }

    public Set<ExternalDataLockDescription> getDescriptionsByObjectType(String objectType) {
        // A known type returns the registry's own set, so changes made to it show in later
        // lookups; an unknown type gets a fresh empty set that is not stored.
        Set<ExternalDataLockDescription> descriptions = getObjectTypeLookupDescriptions().get(objectType);
        if (descriptions == null) {
            descriptions = new LinkedHashSet<ExternalDataLockDescription>();
        }
        return descriptions;
    }

    public Collection<String> getAllObjectType() {
        // A live key view of the object-type map, in the order each type was first seen.
        return getObjectTypeLookupDescriptions().keySet();
    }

    public Set<ExternalDataLockDescription> getDescriptions() {
        return descriptions;
    }

    protected Map<String, ExternalDataLockDescription> getNameLookupDescriptions() {
        if (nameLookupDescriptions == null) {
            nameLookupDescriptions = new LinkedHashMap<String, ExternalDataLockDescription>();
        }
        return nameLookupDescriptions;
    }

    protected void setLookupDescriptions(Map<String, ExternalDataLockDescription> lookupDescriptions) {
        this.nameLookupDescriptions = lookupDescriptions;
    }

    protected Map<String, Set<ExternalDataLockDescription>> getObjectTypeLookupDescriptions() {
        if (objectTypeLookupDescriptions == null) {
            objectTypeLookupDescriptions = new LinkedHashMap<String, Set<ExternalDataLockDescription>>();
        }
        return objectTypeLookupDescriptions;
    }

    protected void setObjectTypeLookupDescriptions(Map<String, Set<ExternalDataLockDescription>> lookupDescriptions) {
        this.objectTypeLookupDescriptions = lookupDescriptions;
    }

}
