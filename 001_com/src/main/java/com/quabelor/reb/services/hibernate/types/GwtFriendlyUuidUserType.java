/*
 * Maps a GwtFriendlyUuid property to a column of JDBC type OTHER that the driver reads and writes
 * as java.util.UUID. Reading asks the driver for a UUID and wraps its canonical string form.
 * Writing parses the wrapped string back into a UUID before binding it, and a SQL null maps to a
 * Java null in both directions.
 */
package com.quabelor.reb.services.hibernate.types;

import com.mitebex.apex.dao.hibernate.types.AbstractBaseImmutableUserType;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

import org.hibernate.HibernateException;

public class GwtFriendlyUuidUserType extends AbstractBaseImmutableUserType {

    private final static int FIELD_TYPE = Types.OTHER;

    public GwtFriendlyUuidUserType() {
        super(GwtFriendlyUuid.class);
    }

    @Override
    public int[] sqlTypes() {
        return new int[] { FIELD_TYPE };
    }

    @Override
    public Object nullSafeGet(java.sql.ResultSet rs, String[] names, Object owner)
            throws HibernateException, SQLException {
        // Asks the driver to convert the column to UUID itself, so only the first column name is
        // used and the driver must support UUID conversion.
        Object dbValue = rs.getObject(names[0], UUID.class);

        if (rs.wasNull() || dbValue == null) {
            return null;
        }

        return new GwtFriendlyUuid(dbValue.toString());
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index)
            throws HibernateException, SQLException {
        // A null value is allowed and is bound as a SQL null; any other type is rejected before a
        // statement is touched.
        if (value != null && !(value instanceof GwtFriendlyUuid)) {
            throw new IllegalArgumentException("value must be GwtFriendlyUuid");
        }
        
        // UUID.fromString throws IllegalArgumentException when getUuid() is not a valid UUID
        // string, so bad values fail here rather than in the database.
        st.setObject(index, value == null ? null : UUID.fromString(((GwtFriendlyUuid)value).getUuid()), FIELD_TYPE);
    }
}
