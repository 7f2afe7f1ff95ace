/*
 * Declares the session-level operations shared by entity DAOs; get takes the entity class
 * explicitly alongside the identifier.
 */
package com.mitebex.apex.dao;

import java.io.Serializable;

/**
 * Common data access operations of a persistent class T whose identifier has the type I.
 */
public interface GenericDAO<T, I extends Serializable> {

    void refresh(T object);

    void delete(T object);

    void flush();

    void clear();

    T get(I id, Class entityClass);

    void saveOrUpdate(T object);
}
