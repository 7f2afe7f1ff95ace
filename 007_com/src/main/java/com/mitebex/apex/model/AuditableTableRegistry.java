/*
 * Holds a map from display name to table name, replaced as a whole through the setter and read as
 * a view or through isAuditable.
 */
package com.mitebex.apex.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The registry of the auditable tables: the tables whose rows carry the time they were last
 * changed through the web interface, by display name. Filled from the application configuration.
 */
public class AuditableTableRegistry
{
    private Map<String, String> displayNameTableNameMap = new HashMap<String, String>();

    /**
     * @return the table names of the auditable tables, keyed by their display names
     */
    public Map<String, String> getDisplayNameTableNameMap()
    {
        // Read-only view of the current map; a view taken before a later
        // setDisplayNameTableNameMap call keeps showing the old map, because the setter swaps in a
        // new one.
        return Collections.unmodifiableMap(displayNameTableNameMap);
    }

    public void setDisplayNameTableNameMap(Map<String, String> displayNameTableNameMap)
    {
        // Copies the given map so later changes by the caller do not reach the registry; null
        // gives an empty registry where isAuditable is false for every name.
        this.displayNameTableNameMap = displayNameTableNameMap == null ? new HashMap<String, String>()
            : new HashMap<String, String>(displayNameTableNameMap);
    }

    public boolean isAuditable(String tableName)
    {
        // Matches on table names, the map values, not on display names, scanning every entry.
        return displayNameTableNameMap.containsValue(tableName);
    }
}
