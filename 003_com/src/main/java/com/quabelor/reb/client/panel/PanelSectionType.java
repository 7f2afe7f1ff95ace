/*
 * Maps each kind of panel section to the short id it is stored as, and maps a stored id back to
 * its kind when a section is read.
 */
package com.quabelor.reb.client.panel;

/**
 * The kinds of panel section, stored as their short type id.
 */
public enum PanelSectionType
{
    CUSTOM_SECTION((short) 0),
    RECIPIENTS((short) 1),
    HANDLING_OPTIONS((short) 2),
    CONFERENCE_BRIDGE((short) 3),
    DEVICE_FILTER((short) 4),
    EXTERNAL_PROPERTY_SET((short) 5);

    /**
     * The ids run from 0 to 5 and must stay unique, because createFromDbValue returns the first
     * constant whose id matches.
     */
    private final short dbTypeId;

    private PanelSectionType(short dbTypeId)
    {
        this.dbTypeId = dbTypeId;
    }

    public short getDBTypeId()
    {
        return dbTypeId;
    }

    /**
     * @throws IllegalArgumentException when no section type has the given id
     */
    public static PanelSectionType createFromDbValue(short dbTypeId)
    {
        for (PanelSectionType type : values())
        {
            if (type.dbTypeId == dbTypeId)
            {
                return type;
            }
        }
        // Reached for any id outside 0 to 5, for example 6 or -1, rather than returning null.
        throw new IllegalArgumentException("invalid section type " + dbTypeId);
    }
}
