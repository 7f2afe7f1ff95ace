/*
 * Maps a java.time.LocalDate property to a DATE column through java.sql.Date. Reads convert the
 * fetched Date with toLocalDate, writes convert back with Date.valueOf, and a SQL null and a Java
 * null stand for each other.
 */
package com.quabelor.reb.services.hibernate.types;

import com.mitebex.apex.dao.hibernate.types.AbstractBaseImmutableUserType;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;

import org.hibernate.HibernateException;

public class LocalDateUserType extends AbstractBaseImmutableUserType {

    private final static int FIELD_TYPE = Types.DATE;

    @Override
    public int[] sqlTypes() {
        return new int[] { FIELD_TYPE };
    }

    public LocalDateUserType() {
        super(LocalDate.class);
    }

    public Object nullSafeGet(java.sql.ResultSet rs, String[] names, Object owner)
            throws HibernateException, SQLException {
        // getDate returns a date-only value, so any time part stored in the column is dropped
        // before the conversion below.
        Date dbValue = rs.getDate(names[0]);

        LocalDate returnValue = null;
        // wasNull is checked after the read because a column that is null in SQL must become a
        // null LocalDate, not a converted value.
        if (!rs.wasNull() && dbValue != null) {
            returnValue = dbValue.toLocalDate();
        }

        return returnValue;
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index)
            throws HibernateException, SQLException {

        if (value != null && !(value instanceof LocalDate)) {
            throw new IllegalArgumentException("value must be LocalDate");
        }

        // Null is bound with setNull and the DATE type so the driver knows the parameter type even
        // though it has no value.
        if (value == null) {
            st.setNull(index, FIELD_TYPE);
        } else {
            // Date.valueOf keeps the year, month and day unchanged, for example 2020-02-29 stays
            // 2020-02-29.
            st.setObject(index, Date.valueOf(((LocalDate) value)));
        }
    }
}
