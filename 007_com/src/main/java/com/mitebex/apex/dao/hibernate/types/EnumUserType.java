/*
 * Maps a Java enum of one class to a single CHAR column for Hibernate. Subclasses pass the enum
 * class to the protected constructor, and that class is used both as the returned type and to
 * resolve constants on read. Writing stores the constant's toString text and reading resolves the
 * text with Enum.valueOf. Values are treated as immutable, so the copy, merge and cache methods
 * hand the same object back.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.TelviRoObject;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class EnumUserType<E extends Enum<E>> implements UserType {
    private Class<E> clazz = null;
    
    protected EnumUserType(Class<E> clazz) {
        this.clazz = clazz;
    }
    
    /**
     * One CHAR column per mapped property; the returned array is shared, not copied.
     */
    private static final int[] SQL_TYPES = {Types.CHAR};
    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class returnedClass() {
        return clazz;
    }

    public Object assemble(Serializable cached, Object owner) 
        throws HibernateException {
        return cached;
    }
    
    @SuppressWarnings("unchecked")
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) 
        throws HibernateException, SQLException {
        
        // The column is read as a string first, and wasNull then tells an SQL NULL apart from a
        // stored value.
        String name = Hibernate.STRING.nullSafeGet(rs, names[0]);
        E result = null;
        if(! rs.wasNull()) {
            // Enum.valueOf matches on the constant's declared name and throws
            // IllegalArgumentException when none matches, so stored text must equal a constant
            // name.
            result = Enum.valueOf(clazz, name);
        }
        if (TelviRoObject.z) {
            z = !z;
        }
        return result;
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) 
        throws HibernateException, SQLException {
        if(value == null) {
            // A null value goes through the string type so the column is set to SQL NULL.
            Hibernate.STRING.nullSafeSet(st, (String) value, index);
        
            return;
        }
        Hibernate.STRING.nullSafeSet(st, value.toString(), index);
    }

    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public Object replace(Object original, Object target, Object owner) 
        throws HibernateException {
        return original;
    } 
    
    public Serializable disassemble(Object value) throws HibernateException {
        // The cast relies on enum constants being Serializable, which every Java enum is.
        return (Serializable) value;
    }
    
    public boolean isMutable() {
        return false;
    }
    
    public int hashCode(Object obj) throws HibernateException {
        return obj.hashCode();
    }
    
    public boolean equals(Object obj1, Object obj2) throws HibernateException {
        // Identity comes first so two nulls compare equal before the null check rejects one-sided
        // nulls.
        if (obj1 == obj2) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }
        return obj1.equals(obj2);
    }

    public static boolean z;
}
