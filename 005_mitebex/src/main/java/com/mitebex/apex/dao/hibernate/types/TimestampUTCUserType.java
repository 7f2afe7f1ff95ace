/*
 * Maps `java.util.Date` entity properties to a SQL TIMESTAMP column. Reads and writes go through a
 * `Calendar` in the zone named by `timeZoneId`, so the JDBC driver converts instants in that zone
 * rather than the JVM default. On writes, `nullSafeSet` turns a plain `Date` into a `Timestamp`
 * via `deepCopy`, and `nullSafeGet` reads it back. Caching, merging and dirty-check snapshots also
 * go through `deepCopy`, so each copy is a new `Timestamp` of the same millisecond instant.
 */
package com.mitebex.apex.dao.hibernate.types;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.hibernate.HibernateException;
import org.hibernate.type.CustomType;
import org.hibernate.usertype.UserType;

public class TimestampUTCUserType implements UserType
{
	private Class objectClass = Date.class;
	protected static int[] SQL_TYPES_UTC = new int[] { Types.TIMESTAMP };
	/**
	 * Resolved once at class load; every read and write builds a fresh `Calendar` from it, so no
	 * `Calendar` is shared between calls.
	 */
	private static final String timeZoneId = decode("");

	/** The Hibernate type of this user type, for query parameters and scalar results. */
	public static final CustomType INSTANCE = new CustomType(new TimestampUTCUserType());

	// Recovers a string stored in scrambled form.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// Each char is XORed with a key chosen by its index mod 5; XOR undoes itself, so the same
		// pass both scrambles and restores.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 72;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 29;
					break;
				case 3:
					key = 88;
					break;
				default:
					key = 105;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	@Override
	public int[] sqlTypes()
	{
		return SQL_TYPES_UTC;
	}

	@Override
	public boolean equals(Object objectA, Object objectB) 
	{
		if (objectA == objectB) 
		{
			return true;
		}
		if (objectA == null || objectB == null) 
		{
			return false;
		}
		// Only the millisecond instants are compared, so two `Timestamp`s differing only below the
		// millisecond count as equal, and a non-`Date` is never equal to another object.
		if (objectA instanceof Date && objectB instanceof Date) 
		{
			Date dateA = (Date) objectA;
			Date dateB = (Date) objectB;

			long millisA = dateA.getTime();
			long millisB = dateB.getTime();

			return millisA == millisB;
		}

		return false;
	}

	@Override
	public int hashCode(Object value) throws HibernateException
	{
		return value == null ? System.identityHashCode(null) : value.hashCode();
	}

	@Override
	public boolean isMutable()
	{
		// `Date` has setters, so Hibernate must keep a `deepCopy` snapshot to detect in-place
		// changes during dirty checking.
		return true;
	}

	@Override
	public Class returnedClass()
	{
		return objectClass;
	}

	@Override
	public Object deepCopy(Object value)
	{
		// Rebuilding from `getTime()` keeps only milliseconds: a `Timestamp` with 123456789 nanos
		// copies as one with 123000000.
		return value == null ? null : new Timestamp(((Date) value).getTime());
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, Object context) throws SQLException
	{		
		return rs.getTimestamp(names[0], Calendar.getInstance(TimeZone.getTimeZone(timeZoneId)));
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException
	{
		Object toInsert = value;
		// A `Timestamp` is bound as is; a plain `Date` becomes a `Timestamp` copy, and null stays
		// null through `deepCopy`, so the cast below holds.
		if(!(toInsert instanceof Timestamp))
			toInsert = deepCopy(value);

		st.setTimestamp(index, (Timestamp) toInsert, Calendar.getInstance(TimeZone.getTimeZone(timeZoneId)));		
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException
	{
		// The cast holds because `deepCopy` yields a `Timestamp` or null.
		return (Serializable) deepCopy(value);
	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException
	{
		return deepCopy(cached);
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException 
	{

		return deepCopy(original);
	}
}
