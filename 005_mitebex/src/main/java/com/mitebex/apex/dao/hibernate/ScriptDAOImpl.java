/*
 * Loads and stores Script entities through the HibernateTemplate inherited from
 * HibernateDaoSupport.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * 
 * Hibernate Data Access Object.
 * 
 * 
 * Script object DAO
 * 
 */

public class ScriptDAOImpl extends HibernateDaoSupport implements com.mitebex.apex.dao.ScriptDAO {
	public Script getScript(long id) {

		// Returns null when no ScriptImpl row has this id.
		return (Script) this.getHibernateTemplate().get(ScriptImpl.class, id);
	}
	
  
    public void saveOrUpdate(Script script) {
        // Inserts a transient script or updates a detached one.
        this.getHibernateTemplate().saveOrUpdate(script);
    }

	
};
