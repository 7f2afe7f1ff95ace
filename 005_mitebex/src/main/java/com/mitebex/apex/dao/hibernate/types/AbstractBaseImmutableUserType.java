/*
 * Fixes the Hibernate UserType contract for immutable values, so subclasses only add the SQL types
 * and the column reads and writes. The class is abstract, so those methods stay unimplemented
 * here.
 */
package com.mitebex.apex.dao.hibernate.types;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Base of the user types whose values are immutable: a value is its own copy, its own cached
 * form and its own replacement. Subclasses give the SQL types and read and write the values.
 */
public abstract class AbstractBaseImmutableUserType implements UserType {

    private final Class<?> returnedClass;

    protected AbstractBaseImmutableUserType(Class<?> returnedClass) {
        this.returnedClass = returnedClass;
    }

    @SuppressWarnings("rawtypes")
    public Class returnedClass() {
        return returnedClass;
    }

    /**
     * Identity is checked first, so two nulls compare equal. A single null is unequal, and
     * otherwise the value's own equals decides.
     */
    public boolean equals(Object x, Object y) throws HibernateException {
        if (x == y) {
            return true;
        }
        if (x == null || y == null) {
            return false;
        }
        return x.equals(y);
    }

    /**
     * x must be non-null, because hashCode is called on it directly.
     */
    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    /**
     * The cast requires every value to be Serializable; any other value throws ClassCastException
     * here.
     */
    public Serializable disassemble(Object value) throws HibernateException {
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    /**
     * During a merge the original can be handed back as is, because an immutable value can be
     * shared between entities.
     */
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }
}
