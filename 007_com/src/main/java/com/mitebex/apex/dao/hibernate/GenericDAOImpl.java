/*
 * Abstract base for Hibernate data access objects built on Spring's HibernateDaoSupport. Some
 * operations go through the HibernateTemplate, while others use the current Session directly, so
 * they act on whatever session the surrounding transaction has bound. Subclasses fix the entity
 * type and id type, and several generic helpers accept any entity type.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GenericDAO;

import java.io.Serializable;

import org.hibernate.Cache;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Common DAO class for those classes that amount to doing nothing more than calling saveOrUpdate on Hibernate
 * 
 */
public abstract class GenericDAOImpl<T, I extends Serializable>
    extends HibernateDaoSupport
    implements GenericDAO<T, I>
{
    // ----------------------------------------------------
    // Public
    // ----------------------------------------------------

    public void refresh( T object )
    {
        // Reloads the object's state from the database, overwriting any changes in it that have
        // not been flushed.
        getSession().refresh( object );
    }

    public void delete( T object )
    {
        getHibernateTemplate().delete( object );
    }

    public void flush()
    {
        try
        {
            // Passing false asks for an existing session only; when none is bound an
            // IllegalStateException is thrown and the flush is skipped.
            Session session = getSession( false );
            session.flush();
        }
        catch ( IllegalStateException e )
        {
            // logged by the ExceptionLogging aspect
        }
    }

    public void clear()
    {
        try
        {
            // As in flush, no new session is opened. Clearing detaches every loaded object, so
            // unflushed changes to them are dropped.
            Session session = getSession( false );
            session.clear();
        }
        catch ( IllegalStateException e )
        {
            // logged by the ExceptionLogging aspect
        }
    }

    public T get( I id, Class entityClass )
    {
        // Hibernate's get returns null when no row has this id, so callers must handle null.
        return (T) getHibernateTemplate().get( entityClass, id );
    }

    public void saveOrUpdate( T object )
    {
        getHibernateTemplate().saveOrUpdate( object );
    }

    public void save( Object object )
    {
        getSession().save( object );
    }

    // returns the managed copy of the object
    @SuppressWarnings( "unchecked" )
    public <E> E merge( E object )
    {
        return (E) getSession().merge( object );
    }

    @SuppressWarnings( "unchecked" )
    public <E> E get( Class<? extends E> entityClass, Serializable id )
    {
        return (E) getSession().get( entityClass, id );
    }

    public <E> void deleteAll( Iterable<E> objects )
    {
        for ( E object : objects )
        {
            // Each delete is only scheduled in the session; the statements run at the next flush
            // or commit.
            getSession().delete( object );
        }
    }

    public <E> void saveOrUpdateAll( Iterable<E> objects )
    {
        for ( E object : objects )
        {
            getSession().saveOrUpdate( object );
        }
    }

    public Cache getCache()
    {
        // Returns the session factory's second-level cache, which is shared across sessions rather
        // than tied to this one.
        return getSessionFactory().getCache();
    }
}
