/*
 * Stores and loads InterpreterContext records through Hibernate, using HQL strings built at class
 * load from the context class name and decoded fragments. Lookups by interpreter id go through
 * queryScriptContext, which both getScriptContext and doRemoveScriptContext use, so each acts on
 * the first match only. Runnable-context queries bind a script name and the current time as a UTC
 * timestamp. Methods that return contexts clear startNow and set wakeupTime on each loaded object
 * before handing it back, while wakeupInterpreters sets startNow and saves each match.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScriptContextDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Query;

public class ScriptContextDAOImpl extends ScriptDAO implements ScriptContextDAO
{
  /**
   * One logger per instance, used both for debug lines and to build the messages carried by thrown
   * exceptions.
   */
  private LogProxy logProxy = new LogProxy(getClass());

  /**
   * Must stay above the query strings: static fields initialise in textual order, and the fields
   * below index into this array while building their HQL.
   */
  private static final String[] STRINGS = { decode(""), decode(""), decode("") };

  /**
   * The queries name the entity by the fully qualified class name, so moving or renaming
   * InterpreterContext changes every query string below.
   */
  private static String SCRIPT_CONTEX_CLASS=InterpreterContext.class.getName();
  /**
   * Takes one positional parameter, the interpreter id, bound in queryScriptContext.
   */
  private static String HSQL_GET_CONTEXT_BY_INTID=STRINGS[1]+SCRIPT_CONTEX_CLASS+decode("");
  /**
   * Takes positional parameter 0, the script name, and parameter 1, the current time.
   */
  private static String HSQL_GET_RUNABLE_CONTEXT=STRINGS[1]+SCRIPT_CONTEX_CLASS+decode("");
  /**
   * Takes a named list parameter called STRINGS[0], filled in wakeupInterpreters.
   */
  private static String HSQL_GET_CONTEXT_BY_INTIDS=STRINGS[1]+SCRIPT_CONTEX_CLASS+decode("");
  /**
   * Has no filter, so it selects every stored context.
   */
  private static String HSQL_GET_ALL_CONTEXT=STRINGS[1]+SCRIPT_CONTEX_CLASS; 
  /**
   * Built on STRINGS[2] instead of STRINGS[1]; its result is used directly as a List<String> of
   * ids.
   */
  private static String HSQL_GET_RUNABLE_ID=STRINGS[2]+SCRIPT_CONTEX_CLASS+decode("");
  /**
   * Uses the same named list parameter as HSQL_GET_CONTEXT_BY_INTIDS, bound in
   * getInterpreterContexts.
   */
  private static String HSQL_GET_CONTEXTS=STRINGS[1]+SCRIPT_CONTEX_CLASS+decode("");
  

  /**
   * Rejects null; otherwise saveOrUpdate inserts or updates depending on whether Hibernate treats
   * the context as already persisted.
   */
  public void saveOrUpdateScriptContext(InterpreterContext interpreterContext) throws ScriptPersistanceException
  {
    doSaveScriptContext(interpreterContext, true);
  }
  
  public void saveNotPersistantedScriptContext(InterpreterContext interpreterContext)
  {
    doSaveScriptContext(interpreterContext, false);
  }

  /**
   * Returns only the first match when several rows share the id; a null or empty result becomes a
   * ScriptPersistanceException carrying the logged message.
   */
  public InterpreterContext getScriptContext(String interpreterId) throws ScriptPersistanceException
  {
    InterpreterContext interpreterContext = null;
    List l = queryScriptContext(interpreterId);
    if (l != null && l.size() > 0)
    {
      interpreterContext = (InterpreterContext) l.get(0);
    }
    
    if (interpreterContext == null)
    {
      throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPT_CONT, new Object[] { interpreterId }));  
    }

    return interpreterContext;
  }

  /**
   * Deletes and returns the first matching context; unlike deleteInterpreter, a missing id is
   * reported by throwing.
   */
  public InterpreterContext removeScriptContext(String interpreterId) throws ScriptPersistanceException
  {
    InterpreterContext interpreterContext = null;
    interpreterContext = doRemoveScriptContext(interpreterId);

    if (interpreterContext == null)
    {
      throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPT_CONT, new Object[] { interpreterId }));  
    }

    return interpreterContext;
  }

  /**
   * Returns at most maxsize contexts, or all of them when maxsize is zero or negative; each
   * context has startNow cleared and its wakeup time set to now before it is added.
   */
  public List<InterpreterContext> getRunableScriptContextList(String invoqScriptName, int maxsize) throws ScriptPersistanceException
  {
    boolean vZ = ScriptObjectDAOImpl.isVZ();
    List<InterpreterContext> retList = new ArrayList<InterpreterContext>();
    
    Query q = getSession().createQuery(HSQL_GET_RUNABLE_CONTEXT);
    q.setString(0, invoqScriptName);
    // The current time is bound with the UTC timestamp user type instead of the default timestamp
    // mapping.
    q.setParameter(1, new Date(), Hibernate.custom(TimestampUTCUserType.class));
    
    if (maxsize>0) q.setMaxResults(maxsize);
    
    List list = q.list();
    if (list != null && list.size() > 0)
    {
      Iterator it = list.iterator();
      boolean proceed = true;
      if (vZ) {
        AbstractEngineTransport.setVZ(!AbstractEngineTransport.isVZ());
        proceed = false;
      }

      // When proceed starts false, the first next() runs without a hasNext() check; that is sound
      // only because the list was checked to be non-empty above.
      while (proceed ? it.hasNext() : true)
      {
        InterpreterContext ctx = (InterpreterContext) it.next();
        ctx.setStartNow(false);
        ctx.setWakeupTime(new Date()); //update the wakeup time
        retList.add(ctx);
        proceed = true; 
      }
    }
    
    return retList;
  }
  
  /**
   * Loads the contexts of several interpreter ids with a single query
   */
  public List<InterpreterContext> getInterpreterContexts(List<String> interpreterIDs) throws ScriptPersistanceException
  {
    boolean vZ = ScriptObjectDAOImpl.isVZ();
    List<InterpreterContext> retList = new ArrayList<InterpreterContext>();
    
    Query q = getSession().createQuery(HSQL_GET_CONTEXTS);
    q.setParameterList(STRINGS[0], interpreterIDs);
    
    List list = q.list();
    if (list != null && list.size() > 0)
    {
      Iterator it = list.iterator();
      boolean proceed = true;
      if (vZ) {
        proceed = false;
      }

      // As above, skipping the first hasNext() check relies on the non-empty check.
      while (proceed ? it.hasNext() : true)
      {
        InterpreterContext ctx = (InterpreterContext) it.next();
        ctx.setStartNow(false);
        ctx.setWakeupTime(new Date()); //update the wakeup time
        retList.add(ctx);
        proceed = true; 
      }
    }
    
    return retList;
  }
  

  
  /**
   * Same filter and limit as getRunableScriptContextList, but only ids are returned, so no context
   * is loaded or changed; a null query result becomes an empty list.
   */
  public List<String> getRunableScriptContextIdList(String invoqScriptName, int maxSize)
  {
    final boolean vZ = ScriptObjectDAOImpl.isVZ();
    List<String> retList = null;
    
    Query q = getSession().createQuery(HSQL_GET_RUNABLE_ID);
    q.setString(0, invoqScriptName);
    q.setParameter(1, new Date(), Hibernate.custom(TimestampUTCUserType.class));
    
    if (maxSize>0) q.setMaxResults(maxSize);
    
    retList = q.list();
    if (retList == null) retList = new ArrayList<String>();

    if (AbstractEngineTransport.isVZ()) {
      ScriptObjectDAOImpl.setVZ(!vZ);
    }
    
    return retList;
  }

  /**
   * Quiet form of removeScriptContext: an unknown id deletes nothing and throws nothing.
   */
  public void deleteInterpreter(String interpreterId)
  {
    doRemoveScriptContext(interpreterId);
  }

  /**
   * Loads every stored context in full and keeps only its interpreter id, in the order the query
   * returns them.
   */
  public Collection<String> getAllPersistedInterpreterIDs() throws ScriptPersistanceException
  {
    boolean vZ = ScriptObjectDAOImpl.isVZ();
    List<String> retList = new ArrayList<String>();
    
    Query q = getSession().createQuery(HSQL_GET_ALL_CONTEXT);
    List list = q.list();
    if (list != null && list.size() > 0)
    {
      Iterator it = list.iterator();
      boolean proceed = true;
      if (vZ) {
        proceed = false;
      }

      while (proceed ? it.hasNext() : true)
      {
        InterpreterContext ctx = (InterpreterContext) it.next();
        retList.add(ctx.getInterpreterId());
        proceed = true; 
      }
    }
    
    return retList;
  }

  /**
   * Copies the set into a list for the named list parameter, then sets startNow on every matching
   * context and saves it; ids with no stored context are ignored.
   */
  public void wakeupInterpreters(Set<String> interpreterIds)
  {
    boolean vZ = ScriptObjectDAOImpl.isVZ();
    Query q = getSession().createQuery(HSQL_GET_CONTEXT_BY_INTIDS);
    List<String> t = new ArrayList<String>();
    {
      Iterator<String> i = interpreterIds.iterator();
      boolean proceed = true;
      if (vZ) {
        proceed = false;
      }
      while (proceed ? i.hasNext() : true) {
        String s = i.next();
        t.add(s);
        proceed = true;
      }
    }
    q.setParameterList(STRINGS[0], t);
    List l = q.list();
    if (l != null && l.size() > 0)
    {
      boolean proceed = true;
      if (vZ) {
        proceed = false;
      }
      
      // The list is known to be non-empty here, so skipping the first bound check still reads
      // index 0 only.
      for (int tt = 0; proceed ? tt < l.size() : true; tt++)
      {
        InterpreterContext interpreterContext = (InterpreterContext) l.get(tt);
        interpreterContext.setStartNow(true);
        getHibernateTemplate().saveOrUpdate(interpreterContext);
        proceed = true;
      }
    }    
  }

  /**
   * Shared by removeScriptContext and deleteInterpreter; returns null when nothing matched, and
   * deletes only the first match even if the query returns more.
   */
  private InterpreterContext doRemoveScriptContext(String interpreterId)
  {
    InterpreterContext interpreterContext;
    interpreterContext = null;
    List l;
    l = queryScriptContext(interpreterId);
    if (l != null && l.size() > 0)
    {
      interpreterContext = (InterpreterContext) l.get(0);
      getLogProxy().logDebug(LogMessages.INVALID_SCRIPT_DEL, new Object[] { interpreterId });
      getHibernateTemplate().delete(interpreterContext);
    }
    return interpreterContext;
  }

  /**
   * Throws before logging or saving when given null; the debug line reads the context's script
   * name, so the context needs a script attached.
   */
  private void doSaveScriptContext(InterpreterContext interpreterContext, boolean persis) throws ScriptPersistanceException
  {
    if (interpreterContext == null)
    {
      throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPT_PESIST, new Object[] { }));  
    }
    
    getLogProxy().logDebug(LogMessages.SAVE_SCRIPT, new Object[] {interpreterContext.getInterpreterId(), interpreterContext.getInvoqScript().getName()});
    getHibernateTemplate().saveOrUpdate(interpreterContext);
  }  
  
  /**
   * Returns Hibernate's raw result list for one interpreter id; callers treat a null and an empty
   * list the same way.
   */
  private List queryScriptContext(String interpreterId)
  {
    Query q = getSession().createQuery(HSQL_GET_CONTEXT_BY_INTID);
    q.setString(0, interpreterId);
    return q.list();
  }
  
  private LogProxy getLogProxy()
  {
    return logProxy;
  }

  /**
   * Decodes an obfuscated string constant.
   */
  private static String decode(String s)
  {
    // Each character is XORed with a key chosen by its index modulo 5, so the key repeats every
    // five characters; a one-character input is XORed once more before the loop. The result is
    // interned, so equal decoded constants share one String.
    char[] chars = s.toCharArray();
    if (chars.length == 1) chars[0] ^= 0x7e;
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key = 73; break;
        case 1: key = 92; break;
        case 2: key = 100; break;
        case 3: key = 82; break;
        default: key = 126; break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
