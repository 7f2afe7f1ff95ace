/*
 * Stores a GwtFriendlyUuid as a BIGINT number, delegating the UUID-to-number conversion in both
 * directions to GwtFriendlyUuidServerSideHelper. Reads fetch the column as BigDecimal, truncate it
 * to a BigInteger and convert that to a GwtFriendlyUuid. Writes do the reverse and bind a
 * BigDecimal. Through the EnhancedUserType methods it also renders SQL literals as that number,
 * renders strings as the UUID text, and parses strings in either form.
 */
package com.quabelor.reb.services.hibernate.types;

import com.mitebex.apex.dao.hibernate.types.AbstractBaseImmutableUserType;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.hibernate.GwtFriendlyUuidServerSideHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.EnhancedUserType;

public class UuidAsNumberUserType extends AbstractBaseImmutableUserType implements EnhancedUserType {

    private final static int FIELD_TYPE = Types.BIGINT;

    public UuidAsNumberUserType() {
        super(GwtFriendlyUuid.class);
    }

    @Override
    public int getSqlType() {
        return FIELD_TYPE;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner)
            throws HibernateException, SQLException {
        // The column is read as BigDecimal rather than long, so values outside the long range
        // still arrive without overflow.
        BigDecimal dbValue = rs.getBigDecimal(position);

        GwtFriendlyUuid returnValue = null;
        if (!rs.wasNull() && dbValue != null) {
            // toBigInteger drops any fractional part, so a stored 42.9 is converted as 42.
            returnValue = GwtFriendlyUuidServerSideHelper.convertToGwtFriendlyUuid(dbValue.toBigInteger());
        }

        return returnValue;
    }

     @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws HibernateException, SQLException {
        // Null is accepted and becomes a SQL null; any other non-GwtFriendlyUuid type is an
        // IllegalArgumentException.
        if (value != null && !(value instanceof GwtFriendlyUuid)) {
            throw new IllegalArgumentException("value must be GwtFriendlyUuid");
        }

        if (value == null) {
            st.setNull(index, FIELD_TYPE);
        } else {
            GwtFriendlyUuid castedValue = (GwtFriendlyUuid) value;
            BigDecimal bigDecimalValue = new BigDecimal(GwtFriendlyUuidServerSideHelper.convertToBigInteger(castedValue));
            st.setBigDecimal(index, bigDecimalValue);
        }
    }

    @Override
    public String toSqlLiteral(Object value) {
        // A SQL literal is the decimal number itself, or the bare keyword null, so it can be
        // placed into SQL text unquoted.
        return value == null ? "null" : toBigInteger(requireGwtFriendlyUuid(value)).toString();
    }

    @Override
    public String toString(Object value) throws HibernateException {
        // toString gives the UUID text, not the number, so fromStringValue has to accept both
        // forms.
        return value == null ? null : requireGwtFriendlyUuid(value).getUuid();
    }

    @Override
    public Object fromStringValue(CharSequence sequence) throws HibernateException {
        if (sequence == null) {
            return null;
        }

        // Surrounding whitespace is trimmed first, and an empty or all-blank input yields null
        // instead of an error.
        String value = sequence.toString().trim();
        if (value.isEmpty()) {
            return null;
        }

        // The UUID text form is tried first; only when tryParseUuid yields null is the text read
        // as a base-10 integer.
        GwtFriendlyUuid uuid = GwtFriendlyUuid.tryParseUuid(value);
        if (uuid != null) {
            return uuid;
        }

        try {
            // new BigInteger throws NumberFormatException for text such as "12ab", and that or any
            // runtime failure from the helper is rethrown as a HibernateException naming the
            // value.
            return GwtFriendlyUuidServerSideHelper.convertToGwtFriendlyUuid(new BigInteger(value));
        } catch (RuntimeException e) {
            throw new HibernateException("Invalid GwtFriendlyUuid value: " + value, e);
        }
    }

    /**
     * Shared type check for toSqlLiteral and toString, which only reach it with a non-null value.
     */
    private GwtFriendlyUuid requireGwtFriendlyUuid(Object value) {
        if (!(value instanceof GwtFriendlyUuid)) {
            throw new IllegalArgumentException("value must be GwtFriendlyUuid");
        }

        return (GwtFriendlyUuid) value;
    }

    private BigInteger toBigInteger(GwtFriendlyUuid value) {
        return GwtFriendlyUuidServerSideHelper.convertToBigInteger(value);
    }
}
