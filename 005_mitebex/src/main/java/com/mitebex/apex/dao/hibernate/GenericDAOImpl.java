/*
 * Base class for typed DAOs that supplies get, saveOrUpdate and delete through Spring's Hibernate
 * template, and flush, clear and refresh on the session. Subclasses fix the entity type T and the
 * id type I.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GenericDAO;

import java.io.Serializable;

import org.hibernate.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public abstract class GenericDAOImpl<T, I extends Serializable> extends
		HibernateDaoSupport implements GenericDAO<T, I> {
	
	public void flush() 
	{ 
		try {
			// getSession(false) does not open a new session; when none is bound it throws
			// IllegalStateException, and the catch turns flush into a no-op.
			Session session = getSession(false); 
			session.flush(); 
		} catch (IllegalStateException e) {
			// logged by the ExceptionLogging aspect
		}
	}
	
	public void clear() 
	{ 
		try {
			Session session = getSession(false); 
			session.clear(); 
		} catch (IllegalStateException e) {
			// logged by the ExceptionLogging aspect
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.GenericDAO#get(I, java.lang.Class)
	 */
	public T get(I id, Class theClass) {
		// Returns null when no row has the id, and the cast to T is unchecked.
		return (T) getHibernateTemplate().get(theClass, id);
	}

	public void saveOrUpdate(T object) {
		getHibernateTemplate().saveOrUpdate(object);
	}
	
	public void delete(T object){
		getHibernateTemplate().delete(object);		
	}

	public void refresh(T object){
		// Re-reads the entity's state from the database, overwriting changes in memory that have
		// not been flushed.
		getSession().refresh(object);
	}
}
