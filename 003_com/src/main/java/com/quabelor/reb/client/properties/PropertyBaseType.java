/*
 * Maps each property kind to the fixed integer it is stored under, and maps that integer back to
 * the kind. The lookup only works while no two kinds share a db value.
 */
package com.quabelor.reb.client.properties;

/**
 * The kinds of property. Each is stored as its integer db value.
 */
public enum PropertyBaseType
{
    NUMBER(1),
    TEXT(2),
    BOOLEAN(3),
    LIST_TEXT_SINGLE_SELECT(4),
    LIST_TEXT_MULTI_SELECT(5),
    HIERARCHY(6),
    DURATION(7);

    private final int dbValue;

    private PropertyBaseType(int dbValue)
    {
        this.dbValue = dbValue;
    }

    public int getDbValue()
    {
        return dbValue;
    }

    /**
     * @throws IllegalArgumentException when no type has the given db value
     */
    public static PropertyBaseType createFromDbValue(int dbValue)
    {
        // Scans the seven constants in declaration order, so if two ever shared a value the first
        // declared would always win. For example, 4 gives LIST_TEXT_SINGLE_SELECT.
        for (PropertyBaseType type : values())
        {
            if (type.dbValue == dbValue)
            {
                return type;
            }
        }
        throw new IllegalArgumentException("invalid dbValue " + dbValue);
    }
}
