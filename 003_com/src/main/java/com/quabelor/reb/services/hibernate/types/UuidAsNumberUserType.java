/*
 * Hibernate immutable user type that stores a GwtFriendlyUuid as one numeric column. On reads it
 * takes the column as a BigDecimal and turns it into a UUID through
 * GwtFriendlyUuidServerSideHelper. On writes it does the reverse.
 */
package com.quabelor.reb.services.hibernate.types;

import com.mitebex.apex.dao.hibernate.types.AbstractBaseImmutableUserType;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.hibernate.GwtFriendlyUuidServerSideHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;

public class UuidAsNumberUserType extends AbstractBaseImmutableUserType {

	/**
	 * Used both as the declared column type and as the SQL type for NULL writes.
	 */
	private static final int FIELD_TYPE = Types.BIGINT;

	public UuidAsNumberUserType() {
		super(GwtFriendlyUuid.class);
	}

	public int[] sqlTypes() {
		return new int[] { FIELD_TYPE };
	}

	@Override
	public GwtFriendlyUuid nullSafeGet(ResultSet resultSet, String[] names, Object owner) throws HibernateException, SQLException {
		BigDecimal dbValue = resultSet.getBigDecimal(names[0]);
		GwtFriendlyUuid returnValue = null;
		// wasNull() reports on the last column read, so it must follow the getBigDecimal call.
		if (!resultSet.wasNull() && (dbValue != null)) {
			returnValue = GwtFriendlyUuidServerSideHelper.convertToGwtFriendlyUuid(dbValue.toBigInteger());
		}
		return returnValue;
	}

    public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index) throws HibernateException, SQLException {
        // Any non-null value that is not a GwtFriendlyUuid is rejected before anything is bound.
        if ((value != null) && !(value instanceof GwtFriendlyUuid)) {
            throw new IllegalArgumentException("value must be GwtFriendlyUuid");
        }

        if (value == null) {
            preparedStatement.setNull(index, FIELD_TYPE);
        } else {
            GwtFriendlyUuid castedValue = (GwtFriendlyUuid)value;
            // The helper yields a BigInteger, which is wrapped in a BigDecimal because the value
            // is bound with setBigDecimal.
            BigDecimal bigDecimalValue = new BigDecimal(GwtFriendlyUuidServerSideHelper.convertToBigInteger(castedValue));
            preparedStatement.setBigDecimal(index, bigDecimalValue);
        }
    }
}
