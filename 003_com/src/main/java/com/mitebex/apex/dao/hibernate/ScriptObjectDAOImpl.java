/*
 * Stores script objects as ScriptObjectProxy rows through Hibernate and keeps an Ehcache map from
 * an object's key to its proxy's numeric id, so key lookups can load by id instead of querying.
 * Saving serialises each object, copies the result into its proxy, saves the proxy and records the
 * key-to-id pair. Deleting by object or by key removes the rows and evicts the key.
 * getScriptObject(String) reads the cache first, falls back to the key's highest-id row, and
 * writes the outcome back. The cache is created lazily and is static, so every instance shares it.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScriptObjectDAO;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.hibernate.Query;

public class ScriptObjectDAOImpl extends ScriptDAO implements ScriptObjectDAO
{
    private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * Rows are filtered on the object key and sorted by descending id, so index 0 of a result is
     * the key's row with the highest id. SCRIPT_OBJ_CLASS is inherited from ScriptDAO.
     */
    private static String HSQL_GET_OBJECT_BY_INT_ID = "FROM " + SCRIPT_OBJ_CLASS + " WHERE OBJ_KEY = ? ORDER BY OBJ_ID DESC";

    //maps script object keys to the ids of their persisted proxies
    private static Cache scriptObjectCache;
    
    public void saveOrUpdateScriptObject(ScriptObject object) throws ScriptPersistanceException
    {
        if (object == null)
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO_PERSIST));
        // The single object is wrapped in a list so that single and bulk saves share one path.
        ArrayList<ScriptObject> objs = new ArrayList<ScriptObject>();
        objs.add(object);
        saveOrUpdateScriptObject(objs);
    }

    public  void saveOrUpdateScriptObject(Collection<ScriptObject> objects) throws ScriptPersistanceException
    {
        doSaveScriptObjects(objects);
    }

    public void deleteScriptObject(ScriptObject object) throws ScriptPersistanceException
    {
        if (object == null)
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO_DEL));
        // The object is cast to ScriptObjectImpl, so any other ScriptObject implementation throws
        // ClassCastException here.
        ScriptObjectImpl objectImpl = (ScriptObjectImpl)object;
        boolean found = false;
        getLogProxy().logDebug(LogMessages.DEL_SCRIPTO, objectImpl.getObjectId().toString());
        // The lookup is by object id, and only the first proxy returned is deleted.
        List result = queryScriptObject(objectImpl.getObjectId());
        if(result != null && result.size() > 0)
        {
            found = true;
            ScriptObjectProxy first = (ScriptObjectProxy)result.get(0);
            getHibernateTemplate().delete(first);
            // The key is evicted so that a later key lookup cannot reach the deleted row through
            // the cache.
            if (objectImpl.getObjectKey() != null)
                getScriptObjectCache().remove(objectImpl.getObjectKey());
        }
        // found is true only when a row was deleted; otherwise the missing object is reported as
        // an exception.
        if(found == false)
        {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.NO_SCRIPTO, objectImpl.getObjectId().toString()));
        }
    }

    public void deleteScriptObjects(String scritpObjectKey) throws ScriptPersistanceException
    {
        getLogProxy().logDebug(LogMessages.DEL_SCRIPTO_PRO, scritpObjectKey);
        // Every proxy stored under the key is deleted, not only the one with the highest id. The
        // cache entry is evicted even when no rows matched.
        List<ScriptObjectProxy> objs = queryScriptObjects(scritpObjectKey);
        if (objs != null && objs.size() > 0)
        {
            for(ScriptObjectProxy obj : objs)
            {
                getLogProxy().logDebug(LogMessages.DEL_SCRIPTO_PRO_DONE, scritpObjectKey, obj.getObjectId().toString());
                getHibernateTemplate().delete(obj);
            }
        }
        if (scritpObjectKey != null)
            getScriptObjectCache().remove(scritpObjectKey);
        getLogProxy().logDebug(LogMessages.DEL_SCRIPTO_PRO_ADONE, scritpObjectKey);
    }

    public ScriptObject getScriptObject(ScriptObjectId id) throws ScriptPersistanceException
    {
        List result = queryScriptObject(id);
        // Unlike the key lookup, a missing id throws here instead of returning null.
        if(result.size() < 1)
        {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO, id.toString()));
        }
        ScriptObjectProxy oproxy = (ScriptObjectProxy)result.get(0);
        // Builds a fresh ScriptObject from the stored proxy, whereas getScriptObjectProxy returns
        // the proxy itself.
        return oproxy.createScriptObject();
    }

    public ScriptObjectProxy getScriptObjectProxy(ScriptObjectId id) throws ScriptPersistanceException
    {
        List result = queryScriptObject(id);
        if(result.size() < 1)
        {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO, id.toString()));
        }
        return ((ScriptObjectProxy)result.get(0));
    }


    @SuppressWarnings({"unchecked"})
    public ScriptObject getScriptObject(String scriptObjectKey)
    {
        ScriptObjectProxy scriptObjectProxy = null;
        // Null or empty keys are rejected before the cache is touched.
        if (StringUtility.isEmptyString(scriptObjectKey))
        {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO_ID));
        }
        
        // A hit holds the proxy id as a Long. An entry stored with a null value counts as a miss
        // and falls through to the query below.
        Element element = getScriptObjectCache().get(scriptObjectKey);
        if (element != null && element.getObjectValue() != null)
        {
            Long scriptObjectId = (Long)element.getObjectValue();
            getLogProxy().logDebug(LogMessages.REFRESH_SCTIP_CACHED_OBJ, element.getObjectKey().toString(), scriptObjectId);
            try
            {
                // Any exception from load is swallowed, which leaves the proxy null so that the
                // key query below runs.
                scriptObjectProxy =(ScriptObjectProxy)getHibernateTemplate().load(ScriptObjectProxy.class, scriptObjectId);
            }
            catch (Exception ex)
            {
                //ignore
                scriptObjectProxy = null;
            }
        }

        if (scriptObjectProxy == null)
        {
            getLogProxy().logDebug(LogMessages.GET_SCTIP_OBJ, scriptObjectKey);

            // find binds the key to the single positional parameter. When several rows match, the
            // first one, which has the highest id, wins.
            List result = getHibernateTemplate().find(HSQL_GET_OBJECT_BY_INT_ID, scriptObjectKey);
            if(result.isEmpty())
            {
                getLogProxy().logWarn(LogMessages.CAN_NOT_FIND_OBJ, scriptObjectKey);
            }
            else
            {
               scriptObjectProxy = (ScriptObjectProxy)result.get(0);
            }
        }
        if (scriptObjectProxy != null)
        {
            // Refreshes the cache with the resolved id. For example, key "k" found with id 42
            // stores k to 42, so the next call loads id 42 directly.
            Element valueElement = new Element(scriptObjectKey, scriptObjectProxy.getId());
            getLogProxy().logDebug(LogMessages.ADD_OBJ_2_CACHE, scriptObjectProxy.getId());
            getScriptObjectCache().put(valueElement);
            return scriptObjectProxy.createScriptObject(); 
        }
        else
        {
            //put the null into the cache to avoid the excessive uncessary db calls
            Element nullElement = new Element(scriptObjectKey, null);
            getScriptObjectCache().put(nullElement);
            return null;
        }
    }

    private void doSaveScriptObjects(Collection<ScriptObject> objects) throws ScriptPersistanceException
    {
        // A null collection is an error, but an empty one is accepted and saves nothing.
        if(objects == null)
        {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO_PERSIST));
        }
        else
        {
            getLogProxy().logDebug(LogMessages.SAVE_NUM_SCRIPTO, objects.size());
            // Objects are saved one at a time in iteration order. If one fails part-way, the
            // earlier ones have already been passed to saveOrUpdate.
            for(ScriptObject object : objects)
            {
               saveOneScriptObject(object);
            }
        }
    }
    private List queryScriptObjects(String processId)
    {
        // Binds the key as the single positional parameter, so the results come back highest id
        // first.
        Query query = getSession().createQuery(HSQL_GET_OBJECT_BY_INT_ID);
        query.setString(0, processId);
        return query.list();
    }
    private void saveOneScriptObject(ScriptObject object)
    {
        ScriptObjectImpl objImpl = (ScriptObjectImpl)object;
        // save() produces the object's XML form. A null result leaves the proxy's previous XML
        // untouched.
        String xmlString = objImpl.save();
        if(xmlString != null)
            objImpl.getProxy().setObjectXmlString(xmlString);
        getLogProxy().logDebug(LogMessages.SAVE_SCRIPTO, objImpl.getObjectId().toString());
        ScriptObjectProxy proxy = objImpl.getProxy();

        getHibernateTemplate().saveOrUpdate(proxy);
        // The id is read after saveOrUpdate, so a new proxy already has its assigned id here. A
        // null key or an id still at 0 skips caching.
        if (object.getObjectKey() != null && proxy.getId() != 0)
        {
            //add to cache
            Element valueElement = new Element(object.getObjectKey(), proxy.getId());
            getLogProxy().logDebug(LogMessages.ADD_OBJ_2_CACHE, proxy.getId());
            getScriptObjectCache().put(valueElement);
            
        }
    }

    private LogProxy getLogProxy()
    {
        return logProxy;
    }

    /**
     * Guards the one-time creation of the shared cache.
     */
    private static Object socLock = new Object();

    private static final String SCRIPT_OBJECT_CACHE_NAME = "scriptObjectCache";
    private static Cache getScriptObjectCache()
    {
        // The check outside the lock skips locking once the cache exists. The second check inside
        // the lock stops two threads from both calling addCache.
        if (scriptObjectCache == null)
        {
            synchronized (socLock)
            {
                if (scriptObjectCache == null)
                {
                  // CacheManager.create() returns Ehcache's process-wide singleton manager.
                  // addCache with a name builds the cache from that manager's default settings and
                  // throws if a cache of that name already exists there.
                  CacheManager singletonManager = CacheManager.create();
                  singletonManager.addCache(SCRIPT_OBJECT_CACHE_NAME);
                  scriptObjectCache = singletonManager.getCache(SCRIPT_OBJECT_CACHE_NAME);
                }
            }
        }
        return scriptObjectCache;
    }

}
