/*
 * Indexes a set of external data lock descriptions two ways: by name, one description per name,
 * and by object type, a set of descriptions per type. The constructor walks the given set once and
 * fills both maps through their lazy getters. Both maps are LinkedHashMaps, so iteration follows
 * the order of the given set. The protected setters replace a map without rebuilding it from the
 * descriptions.
 */
package com.mitebex.apex.model.datalock;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DataLockDescriptionRegistry {

    /**
     * Kept as passed in, not copied; getDescriptions returns this same set.
     */
    private Set<ExternalDataLockDescription> descriptions;

    // by name
    private Map<String, ExternalDataLockDescription> nameLookupDescriptions;

    // by object type
    private Map<String, Set<ExternalDataLockDescription>> objectTypeLookupDescriptions;

    /**
     * A null set fails with NullPointerException at the loop. If two descriptions share a name,
     * only the later one stays in the name map, while both stay in their object type sets.
     */
    public DataLockDescriptionRegistry(Set<ExternalDataLockDescription> descriptions) {
        this.descriptions = descriptions;
        nameLookupDescriptions = new LinkedHashMap<String, ExternalDataLockDescription>();
        for (ExternalDataLockDescription lock : this.descriptions) {
            getNameLookupDescriptions().put(lock.getName(), lock);

            String objectType = lock.getObjectType();
            // The first description of a type creates that type's set, and later ones of the same
            // type are added to it. For example, A then B of one type map to {A, B} in that order.
            Set<ExternalDataLockDescription> descriptionsByObjectType = getObjectTypeLookupDescriptions()
                    .get(objectType);
            if (descriptionsByObjectType == null) {
                descriptionsByObjectType = new LinkedHashSet<ExternalDataLockDescription>();
                getObjectTypeLookupDescriptions().put(objectType, descriptionsByObjectType);
            }
            descriptionsByObjectType.add(lock);
        }
    }

    public ExternalDataLockDescription getDescriptionByName(String name) {
        return getNameLookupDescriptions().get(name);
    }

    public Set<ExternalDataLockDescription> getDescriptionsByObjectType(String objectType) {
        Set<ExternalDataLockDescription> results = getObjectTypeLookupDescriptions().get(objectType);
        // An unknown type yields a fresh empty set, so callers never get null, and adding to it
        // leaves the registry unchanged. A known type returns the stored set itself.
        return results == null ? new LinkedHashSet<ExternalDataLockDescription>() : results;
    }

    public Collection<String> getAllObjectType() {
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

    protected void setLookupDescriptions(Map<String, ExternalDataLockDescription> nameLookupDescriptions) {
        this.nameLookupDescriptions = nameLookupDescriptions;
    }

    protected Map<String, Set<ExternalDataLockDescription>> getObjectTypeLookupDescriptions() {
        if (objectTypeLookupDescriptions == null) {
            objectTypeLookupDescriptions = new LinkedHashMap<String, Set<ExternalDataLockDescription>>();
        }
        return objectTypeLookupDescriptions;
    }

    protected void setObjectTypeLookupDescriptions(
            Map<String, Set<ExternalDataLockDescription>> objectTypeLookupDescriptions) {
        this.objectTypeLookupDescriptions = objectTypeLookupDescriptions;
    }
}
