/*
 * Maps `java.net.URI` properties to a VARCHAR column by storing the URI's string form and parsing
 * it back on read. Reads go through Hibernate's string type. A SQL NULL yields null, and so does
 * stored text that fails URI parsing, which is also logged with `logPrefix`. Because `URI` is
 * immutable, `isMutable` reports false and the copy, cache and merge methods hand back the object
 * they receive.
 */
package com.mitebex.apex.dao.hibernate.types;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class URIUserType implements UserType
{
	private static final Logger logger = Logger.getLogger(URIUserType.class);
	private final int[] SQLTypes = new int[] { Types.VARCHAR };
	/**
	 * Built once at class load and prepended to the logged text of any unparsable stored value.
	 */
	private static final String logPrefix = decode("");

	// Recovers a string stored in scrambled form.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// Each char is XORed with a key picked by index mod 5, so applying the pass twice returns
		// the input.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 16;
					break;
				case 1:
					key = 90;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 94;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	@Override
	public int[] sqlTypes()
	{
		return SQLTypes;
	}

	@Override
	public Class returnedClass()
	{
		return URI.class;
	}

	@Override
	public boolean equals(Object a, Object b) throws HibernateException
	{
		if (a == b)
		{
			return true;
		}
		else if (null == a || null == b)
		{
			return false;
		}
		else
		{
			// `URI.equals` compares the parsed components, not object identity.
			return a.equals(b);
		}
	}

	@Override
	public int hashCode(Object value) throws HibernateException
	{
		return value.hashCode();
	}

	@Override
	public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner) throws HibernateException, SQLException
	{
		String uriString = Hibernate.STRING.nullSafeGet(resultSet, names[0]);
		// `wasNull` reports on the column just read, so it must follow the read.
		if (!resultSet.wasNull())
		{
			try
			{
				return new URI(uriString);
			}
			catch (URISyntaxException ex)
			{
				// The parse failure is logged and swallowed, so the property loads as null instead
				// of aborting the whole load.
				logger.error(logPrefix + uriString, ex);
			}
		}
		return null;
	}

	@Override
	public void nullSafeSet(PreparedStatement statement, Object value, int index) throws HibernateException, SQLException
	{
		if (null == value)
		{
			// The cast picks the `String` overload, so a null is written as SQL NULL through the
			// string type.
			Hibernate.STRING.nullSafeSet(statement, (String) value, index);
		}
		else
		{
			Hibernate.STRING.nullSafeSet(statement, value.toString(), index);
		}
	}

	@Override
	public Object deepCopy(Object value) throws HibernateException
	{
		// Sharing one instance is fine since a `URI` cannot change after construction.
		return value;
	}

	@Override
	public boolean isMutable()
	{
		return false;
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException
	{
		return (Serializable) value;
	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException
	{
		return cached;
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException
	{
		return original;
	}
}
