package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScriptObjectDAO;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Query;

public class ScriptObjectDAOImpl extends ScriptDAO implements
		ScriptObjectDAO {
	
	public ScriptObjectDAOImpl() {
		super();
	}
	
	/* QueriesLib. */
	private static String HSQL_GET_OBJECT_BY_INT_ID;

	@Override
	public void saveOrUpdateScriptObject(ScriptObject scriptObject)
		throws ScriptPersistanceException {

		if ((scriptObject == null)) {
			throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO_PERSIST));
		} //end if
		
		List<ScriptObject> list = new ArrayList<ScriptObject>();
		list.add(scriptObject);
		saveOrUpdateScriptObject(list);
		
	} // end saveOrUpdateScriptObject

	@Override
	public void saveOrUpdateScriptObject(Collection<ScriptObject> scriptObjects)
		throws ScriptPersistanceException {
		doSaveScriptObjects(scriptObjects);
	} // end 


	@Override
	public void deleteScriptObject(ScriptObject scriptObject) throws ScriptPersistanceException {
		if ((scriptObject == null)) {
			throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO_DEL));
		} // end if
		
		ScriptObjectImpl scriptObjectImpl = (ScriptObjectImpl)scriptObject;
		boolean deleted = false;
		getLogProxy().logDebug(LogMessages.DEL_SCRIPTO, scriptObjectImpl.getObjectId().toString());
		List results = this.queryScriptObject(scriptObjectImpl.getObjectId());
		
		if ((results != null) && (results.size() > 0)) {
			deleted = true;
			ScriptObjectProxy scriptObjectProxy = (ScriptObjectProxy)results.get(0);
			getHibernateTemplate().delete(scriptObjectProxy);
			if (scriptObjectImpl.getObjectKey() != null) {
				getScriptObjectCache().remove(scriptObjectImpl.getObjectKey());
			} // end if
			
		} // end if
		
		if (!deleted) {
			throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.NO_SCRIPTO, scriptObjectImpl.getObjectId().toString()));
		} // end if
		
	} // end deleteScriptObject
	
	
	/**
	 * Deletes all the ScriptObjects associated with the passed Project id.  
	 * 
	 * @param projectId Project id.
	 * @throws ScriptPersistanceException on errors.
	 */
	@Override
	public void deleteScriptObjects(String projectId) 
		throws ScriptPersistanceException { 

		getLogProxy().logDebug(LogMessages.DEL_SCRIPTO_PRO, projectId);
		List results = this.queryScriptObjects(projectId);
		
		if ((results != null) && (results.size() > 0)) {
			
			Iterator i = results.iterator();
			while (i.hasNext()) {
				
				ScriptObjectProxy scriptObjectProxy = (ScriptObjectProxy)i.next();
				getLogProxy().logDebug(LogMessages.DEL_SCRIPTO_PRO_DONE, projectId, scriptObjectProxy.getObjectId().toString());
				getHibernateTemplate().delete(scriptObjectProxy);

			} // end while
			
		} // end if
		
		if (projectId != null) {
			getScriptObjectCache().remove(projectId);
		} // end if
		getLogProxy().logDebug(LogMessages.DEL_SCRIPTO_PRO_ADONE, projectId);

	} // end deleteScriptObjects
	
	
	@Override
	public ScriptObject getScriptObject(ScriptObjectId id)
		throws ScriptPersistanceException {
		
		ScriptObject scriptObject = null;
		
		List results = queryScriptObject(id);
		if (results.size() < 1) {
			throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO, id.toString()));
		} // end if
		
		ScriptObjectProxy proxy = (ScriptObjectProxy)results.get(0);
		scriptObject = proxy.createScriptObject();
		
		return scriptObject;
		
	} // end getScriptObject
	
	
	@Override
	@SuppressExceptionLogging
	public ScriptObject getScriptObject(String objectKey) {
		
		ScriptObject object = null;
		ScriptObjectProxy proxy = null;

		if (StringUtility.isEmptyString(objectKey)) {
			throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO_ID));
		} // end if
		
		Element cachedObj = getScriptObjectCache().get(objectKey);
		if ((cachedObj != null) && (cachedObj.getObjectValue() != null)) {
			Long id = (Long)cachedObj.getObjectValue();
			
			// Load by the id kept in the cache.
			getLogProxy().logDebug(LogMessages.REFRESH_SCTIP_CACHED_OBJ, cachedObj.getObjectKey().toString(), id);
			try {
				proxy = getHibernateTemplate().load(ScriptObjectProxy.class, id);	
			} // End try.
			catch (Exception ex) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, joinPoint);
				proxy = null;
			} // end catch
			
		} // end if
		
		if (proxy == null) {
			
			// Search in DB.
			getLogProxy().logDebug(LogMessages.GET_SCTIP_OBJ, objectKey);
			List results = getHibernateTemplate().find(HSQL_GET_OBJECT_BY_INT_ID, objectKey);
			if (results.isEmpty()) {
				
				getLogProxy().logWarn(LogMessages.CAN_NOT_FIND_OBJ, objectKey);
				if (flag) {
					proxy = (ScriptObjectProxy)results.get(0);	
				} // end if

			} // end if
			else {
				proxy = (ScriptObjectProxy)results.get(0);
			} // end else
			
		} // end if
		
		if (proxy != null) {
			
			Element newEntry = new Element(objectKey, proxy.getId());

			getLogProxy().logDebug(LogMessages.ADD_OBJ_2_CACHE, proxy.getId());
			getScriptObjectCache().put(newEntry);
			
			object = proxy.createScriptObject();
			
			
		} // end if
		else {
			Element newEntry = new Element(objectKey, null);
			getScriptObjectCache().put(newEntry);
			
		} // end else
		
		return object;
	} // end getScriptObject
	
	
	/**
	 * This will save a collection of ScriptObjects.
	 * 
	 * @param scriptObjects scriptObjects to persist.
	 */
	private void doSaveScriptObjects(Collection<ScriptObject> scriptObjects) throws ScriptPersistanceException {
		
		if ((scriptObjects == null)) {
			throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPTO_PERSIST));
		} // end if
		
		getLogProxy().logDebug(LogMessages.SAVE_NUM_SCRIPTO, scriptObjects.size());
		Iterator i = scriptObjects.iterator();
		while (i.hasNext()) {
			saveOneScriptObject((ScriptObject)i.next());	
		} // end while
		
	} // end doSaveScriptObjects
	
	
	/**
	 * Queries and returns the list of ScriptObject Proxies. 
	 * 
	 * @param projectId project id.
	 * 
	 * @return ScriptObject Proxies.
	 * 
	 */
	private List queryScriptObjects(String projectId) { 

		Query q = getSession().createQuery(HSQL_GET_OBJECT_BY_INT_ID);
		q.setString(0, projectId);
		return q.list();
		
	} // end queryScriptObjects
	
	/**
	 * This will save a single script object and update the object cache. 
	 */
	private void saveOneScriptObject(ScriptObject scriptObject) {

		ScriptObjectImpl impl = (ScriptObjectImpl)scriptObject;
		String xmlString = impl.save();
		if (xmlString != null) {
			impl.getProxy().setObjectXmlString(xmlString);	
		} // end if

		getLogProxy().logDebug(LogMessages.SAVE_SCRIPTO, impl.getObjectId().toString());
		ScriptObjectProxy proxy = impl.getProxy();
		getHibernateTemplate().saveOrUpdate(proxy);
		
		if ((scriptObject.getObjectKey() != null) && (proxy.getId() != 0)) {
			// Update cache.
			Element newEntry = new Element(scriptObject.getObjectKey(), proxy.getId());
			getLogProxy().logDebug(LogMessages.ADD_OBJ_2_CACHE, proxy.getId());

			getScriptObjectCache().put(newEntry);
		} // end if
		
	} // end saveOneScriptObject

	
	private LogProxy getLogProxy() {
		return logProxy;
	} // end 
	
	
	// Cache this script Objects.
	private static final String SCRIPT_OBJECT_CACHE_NAME;
	private static Object socLock = new Object();

	private static Cache scriptObjectCache = null;
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	static private Cache getScriptObjectCache() {
		if (scriptObjectCache == null) {
			synchronized (socLock) {
				if (scriptObjectCache == null) {
					CacheManager manager = CacheManager.create();

					// Create a cache with default parameters.
					manager.addCache(SCRIPT_OBJECT_CACHE_NAME);

					// Now get a reference to the newly added cache.
					scriptObjectCache = manager.getCache(SCRIPT_OBJECT_CACHE_NAME);
				} // end if
			} // end 
		} // end if
		
		return scriptObjectCache;
	} // end getScriptObjectCache

	public static boolean flag;
	private static final String[] strings = new String[3];
	private static final JoinPoint.EnclosingStaticPart joinPoint;

	// Decodes the string constants and prepares the join point used for exception logging.
	static {
		try {
			SCRIPT_OBJECT_CACHE_NAME = unmask(toChars(""));
			strings[0] = unmask(toChars(""));
			strings[1] = unmask(toChars(""));
			strings[2] = unmask(toChars(""));
			Factory factory = new Factory(strings[0], Class.forName(strings[2]));
			joinPoint = factory.makeESJP(unmask(toChars("")), factory.makeMethodSig("", unmask(toChars("")), strings[2], unmask(toChars("")), unmask(toChars("")), "", unmask(toChars(""))), 154);
			HSQL_GET_OBJECT_BY_INT_ID = new StringBuilder(strings[1]).append(ScriptDAO.SCRIPT_OBJ_CLASS).append(unmask(toChars(""))).toString();
		} // end try
		catch (Throwable throwable) {
			throw rethrow(throwable);
		} // end catch
	} // end static
	
	
	// Applies the single-character mask to strings shorter than two characters.
	private static char[] toChars(String string) {
		char[] cArray = string.toCharArray();
		char[] cArray2 = cArray;
		if (cArray2.length < 2) {
			cArray2 = cArray;
			if (cArray2.length != 0) {
				cArray2 = cArray;
				cArray2[0] = (char)(cArray2[0] ^ '(');
			} // end if
		} // end if
		return cArray2;
	} // end toChars
	
	
	// Removes the rotating XOR mask from an encoded string constant.
	private static String unmask(char[] cArray) {
		int n = 0;
		do {
			int key;
			switch (n % 5) {
				case 0: {
					key = 7;
					break;
				} // end case
				case 1: {
					key = 118;
					break;
				} // end case
				case 2: {
					key = 109;
					break;
				} // end case
				case 3: {
					key = 125;
					break;
				} // end case
				default: {
					key = 40;
				} // end default
			} // end switch
			cArray[n] = (char)(cArray[n] ^ key);
			n++;
		} while (cArray.length > n);
		return new String(cArray).intern();
	} // end unmask

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	} // end rethrow

}
