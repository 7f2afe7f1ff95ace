package com.mitebex.apex.dao.hibernate;

import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * 
 * Script Data Access Object Base class
 * 
 * The engine portion of script is  not allowed to access
 * anything from outside of it.  This includes: JDBC, TelviRo 
 * entities, etc.... 
 * 
 * A script is allowed to persist its own data. 
 * 
 */
public class ScriptDAO extends HibernateDaoSupport {
   
    /* A class of object that wraps script variables */
    protected static String SCRIPT_VAR_CLASS = ScriptVariable.class.getName();
    
    /* Wrapper for script objects */
    protected static String SCRIPT_OBJ_CLASS = ScriptObjectProxy.class.getName();
      
    /* Query string to retrieve an object from a script              */
    protected static String HSQL_GET_OBJECT_BY_NAME = 
        "FROM " +
         SCRIPT_OBJ_CLASS + 
        " WHERE OBJ_KEY = :objkey" +
        " AND OBJ_NAME = :objname" +
        " ORDER BY OBJ_ID DESC" ;
    
    /**
     * Retrieves a persistent object based on lookup key
     * 
     * @param id - Lookup key
     */
    protected List queryScriptObject(ScriptObjectId id) {
        /* Get the current session */
        Session hs = this.getSession();
        
        /* Get the object */
        Query q = hs.createQuery(HSQL_GET_OBJECT_BY_NAME);
        
        // Both values are bound as strings. A null key or name matches nothing, since "= null"
        // never holds in SQL.
        q.setString("objkey", id.getObjectKey());
        q.setString("objname", id.getName());
        
        // Every matching row is returned, highest OBJ_ID first, so index 0 is the most recently
        // assigned id. The list may be empty.
        return q.list();
    }
}
