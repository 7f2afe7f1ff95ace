/*
 * Maps subtypes of NotificationState to a VARCHAR column for Hibernate. A subclass passes the
 * concrete state class to the protected constructor. On read, the stored string and that class are
 * handed to NotificationState.valueOf to rebuild the state. On write, the state's toString text is
 * stored, with a null state written as SQL NULL. Instances are treated as immutable, so copying,
 * merging and caching return the given object unchanged.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.notifications.NotificationState;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

@SuppressWarnings("rawtypes")
public class NotificationStateUserType<State extends NotificationState> implements UserType {
    /**
     * One variable-length text column per mapped property.
     */
    private static final int[] SQL_TYPES = { Types.VARCHAR };
    private Class<State> clazz = null;
    
    protected NotificationStateUserType(Class<State> clazz) {
        this.clazz = clazz;
    }

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class returnedClass() {
        return clazz;
    }

    @SuppressWarnings("unchecked")
    public Object assemble(Serializable cached, Object owner) 
        throws HibernateException {
        return cached;
    }
    
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) 
        throws HibernateException, SQLException {
        
        // The column is read as a string, and wasNull decides whether to resolve a state or return
        // null.
        String name = Hibernate.STRING.nullSafeGet(rs, names[0]);
        NotificationState result = null;
        if(! rs.wasNull()) {
            // Resolution is delegated to NotificationState.valueOf with the configured class, so
            // the text written by nullSafeSet must be accepted there.
            result = NotificationState.valueOf(clazz, name);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public void nullSafeSet(PreparedStatement st, Object value, int index) 
        throws HibernateException, SQLException {
        if(value == null) {
            // The null value goes through the string type so the parameter is bound as SQL NULL.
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
        // The cast throws ClassCastException unless the state object is Serializable, because the
        // cached form is the value itself.
        return (Serializable) value;
    }
    
    public boolean isMutable() {
        return false;
    }
    
    public int hashCode(Object obj) throws HibernateException {
        return obj.hashCode();
    }
    
    public boolean equals(Object obj1, Object obj2) throws HibernateException {
        // Identity first makes two nulls equal, then a single null is unequal, and otherwise the
        // state's own equals decides.
        if (obj1 == obj2) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }
        return obj1.equals(obj2);
    }
}
