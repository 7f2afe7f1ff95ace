/*
 * Wraps a Hibernate SessionFactory in generic persistence and HQL query helpers that subclasses
 * inherit. Every helper fetches the context-bound session through getSession, so setSessionFactory
 * must be called before any other method. Write operations go straight to the session, except
 * saveOrUpdate, which falls back to merge when the object cannot be attached. Query helpers bind
 * parameters from a map, from a single name and value, or from an alternating name/value array,
 * and turn results into lists through HibernateCastUtil.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GenericDAO;
import com.mitebex.apex.database.HibernateCastUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.Cache;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.dao.DataAccessException;

/**
 * Implementation of various functions of data access using Hibernate.
 */
@SuppressWarnings("unchecked")
public abstract class GenericDAOImpl implements GenericDAO {
	
	/**
	 * The maximum limit of number of elements that can be addressed in a single database query. 
	 */
	public static final int MAX_BUFFER_SIZE = 1000;
	
	/**
	 * Injected through setSessionFactory; getSession and getCache dereference it, so they throw
	 * NullPointerException until it is set.
	 */
	private SessionFactory sessionFactory;
	
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	public Session getSession() {
		// getCurrentSession returns the session bound to the current context, so every helper
		// shares the caller's session instead of opening its own.
		return this.sessionFactory.getCurrentSession();
	}
	
	public Cache getCache() {
		return sessionFactory.getCache();
	}

	public void refresh(Object object) {
		getSession().refresh(object);
	}
	
	//return saved object to ensure it is managed
	public <T> T merge(T object) {
		T merge = (T)getSession().merge(object);
		return merge;
	}
	
	public void delete(Object object) {
		getSession().delete(object);
	}
	
	public void update(Object object) {
		getSession().update(object);
	}
	
	public void save(Object object) {
		getSession().save(object);
	}
	
	public void flush() {
		Session session = getSession();
		session.flush();
	}
	
	public void clear() {
		Session session = getSession();
		session.clear();
	}

	public void clearSession() {
		clear();
	}
	
	public <T>  T get(Serializable id, Class<? extends T> theClass) {	
		// Session.get returns null when no row has this id; both argument orders behave the same.
		T t = (T)getSession().get(theClass, id);
		return t;
	}
	
	public <T>  T get(Class<? extends T> theClass, Serializable id) {
		T t = (T)getSession().get(theClass, id);
		return t;
	}

	public void saveOrUpdate(Object object) {
		try {
			getSession().saveOrUpdate(object);
		}
		// fall back to merge when the object cannot be attached to the session
		catch(DataAccessException | NonUniqueObjectException e) {
			// The managed copy returned by merge is discarded, so the object the caller passed
			// stays detached.
			getSession().merge(object);
		}
	}

	public <T> void saveOrUpdateAll(Iterable<T> object){
		for(T t : object) {
			// Each element goes through saveOrUpdate, so the merge fallback applies to each
			// element separately.
			saveOrUpdate(t);
		}
	}
	
	public <T> void deleteAll(Iterable<T> object) {
		for(T t : object) {
			// Deletes go directly to the session, with no fallback like the one in saveOrUpdate.
			getSession().delete(t);
		}
	}
	
	public <T> List<T> find(final String hql) {
		return HibernateCastUtil.list(getSession().createQuery(hql));
	}
	
	public <U> U findFirstBy(String hql, Object... params) {
		Query<U> q = getSession().createQuery(hql);
		setQueryParameters(q, params);
		// Fetch size and max results of 1 limit the query to its first row; an empty result gives
		// null.
		Query<U> query = q.setFetchSize(1).setMaxResults(1);
		List<U> iterator = HibernateCastUtil.list(query);
		return  iterator.isEmpty() ? null : iterator.get(0);
	}


	public <T> List<T> findByNamedParams(String hql, Map<String,Object> params) {
		Query<T> q = getSession().createQuery(hql);

		// Each map key must match a named parameter in the HQL.
		for (Map.Entry<String,Object> param : params.entrySet()) {
			q.setParameter(param.getKey(), param.getValue());
		}

		return HibernateCastUtil.list(q);
	}

	public <T> List<T> findBy(String hql, Object... params) {
		Query<T> q = getSession().createQuery(hql);
		setQueryParameters(q, params);
		return HibernateCastUtil.list(q);
	}


	private void setQueryParameters(Query<?> q, Object... params){
		// Parameters must alternate name and value, so an odd count is rejected. For example,
		// ("id", 5, "code", "x") binds :id=5 and :code="x". An empty array binds nothing, and a
		// null name throws NullPointerException at toString.
		if ((params.length % 2) != 0) {
			throw new IllegalArgumentException("Incorrect number of parameters passed");
		}
		// The length is always even here, so the bound length - 1 visits every pair.
		for (int i = 0 ; i < params.length  - 1; i=i+2) {
			q.setParameter(params[i].toString(), params[i+1]);
		}
	}

	public <T> List<T> findByNamedParam(final String hql, String paramName, Object param) {
		Query<T> q = getSession().createQuery(hql).setParameter(paramName, param);
		return HibernateCastUtil.list(q);
	}
}
