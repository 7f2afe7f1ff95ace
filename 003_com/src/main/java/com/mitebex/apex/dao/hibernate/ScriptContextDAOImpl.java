/*
 * Persists and looks up interpreter contexts through Hibernate queries built on the
 * InterpreterContext entity name, using a session and template from the ScriptDAO base. Single-id
 * lookups and removals share queryScriptContext and take its first row, raising
 * ScriptPersistanceException when nothing matches. The runnable queries key on a generator id and
 * pick contexts whose wakeup time is before the current instant (bound as a UTC timestamp) or
 * whose startNow flag is 'Y', earliest wakeup first. wakeupInterpreters sets that flag and saves,
 * so those contexts match the runnable queries whatever their wakeup time.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScriptContextDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Query;

public class ScriptContextDAOImpl extends ScriptDAO implements ScriptContextDAO
{
    private LogProxy logProxy = new LogProxy(this.getClass());
    /**
     * Queries name the entity by its fully qualified class name, so moving or renaming
     * InterpreterContext changes every HQL string below in step.
     */
    private static String SCRIPT_CONTEX_CLASS = InterpreterContext.class.getName();
    private static String HSQL_GET_CONTEXT_BY_INTID = "FROM " + SCRIPT_CONTEX_CLASS + " WHERE interpreterId = ?";
    /**
     * Parameter 0 is the generator id and parameter 1 is the current time. A row qualifies if it
     * is due or flagged to start now. Ordering by wakeupTime returns the longest-waiting contexts
     * first, which decides who is kept once a result cap is applied.
     */
    private static String HSQL_GET_RUNABLE_CONTEXT = "FROM " + SCRIPT_CONTEX_CLASS
            + " WHERE generatorId = ? AND (wakeupTime < ? OR startNow = 'Y') ORDER BY wakeupTime";
    private static String HSQL_GET_CONTEXT_BY_INTIDS = "FROM " + SCRIPT_CONTEX_CLASS
            + " WHERE interpreterId in (:interpreterIds)";
    private static String HSQL_GET_ALL_CONTEXT = "FROM " + SCRIPT_CONTEX_CLASS;
    /**
     * Same filter and order as the runnable context query, but only interpreterId is selected, so
     * the rows come back as Strings rather than entities.
     */
    private static String HSQL_GET_RUNABLE_ID = " select interpreterId FROM " + SCRIPT_CONTEX_CLASS
            + " WHERE generatorId = ? AND (wakeupTime < ? OR startNow = 'Y') ORDER BY wakeupTime";
    private static String HSQL_GET_CONTEXTS = "FROM " + SCRIPT_CONTEX_CLASS
            + " WHERE interpreterId in (:interpreterIds)";

    public void saveOrUpdateScriptContext(InterpreterContext context) throws ScriptPersistanceException
    {
        // Both save entry points go through doSaveScriptContext, which rejects a null context
        // before saving.
        doSaveScriptContext(context, true);
    }

    public void saveNotPersistantedScriptContext(InterpreterContext context)
    {
        doSaveScriptContext(context, false);
    }

    public InterpreterContext getScriptContext(String interpreterId) throws ScriptPersistanceException
    {
        InterpreterContext context = null;
        // If several rows share the id, only the first one returned is used. The query has no
        // ORDER BY, so which row that is is not fixed.
        List result = queryScriptContext(interpreterId);
        if(result != null && result.size() > 0)
        {
            context = (InterpreterContext) result.get(0);
        }
        // An empty or null result leaves context null, so a missing id surfaces as an exception
        // rather than as a null return.
        if(context == null)
        {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPT_CONT, interpreterId));
        }
        return context;
    }


    public InterpreterContext removeScriptContext(String interpreterId) throws ScriptPersistanceException
    {
        InterpreterContext context = null;
        // doRemoveScriptContext deletes the row when one is found and returns it, or null when
        // nothing matched. This method turns null into an exception, while deleteInterpreter
        // ignores it.
        context = doRemoveScriptContext(interpreterId);
        if(context == null)
        {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPT_CONT, interpreterId));
        }
        return context;
    }

    public List<InterpreterContext> getRunableScriptContextList(String generatorId, int maxNumberContext) throws ScriptPersistanceException
    {
        List<InterpreterContext> resultOut = new ArrayList<InterpreterContext>();
        Query query = getSession().createQuery(HSQL_GET_RUNABLE_CONTEXT);
        query.setString(0, generatorId);
        // The current time is bound through TimestampUTCUserType, so it is written with that
        // type's UTC conversion rather than the default timestamp mapping.
        query.setParameter(1, new Date(),  Hibernate.custom(TimestampUTCUserType.class));
        // Zero or a negative value means no cap. For example, 5 returns at most the five
        // earliest-waking matches.
        if (maxNumberContext > 0) query.setMaxResults(maxNumberContext);
        List<InterpreterContext> result = query.list();
        if(result != null && result.size() > 0)
        {
            for(InterpreterContext context : result)
            {
                // Clearing startNow and moving wakeupTime to now marks the loaded entities as
                // picked up. This method does not save them itself.
                context.setStartNow(false);
                context.setWakeupTime(new Date());
                resultOut.add(context);
            }
        }
        return resultOut;
    }


    public List<InterpreterContext> getInterpreterContexts(List<String> interpreterIds) throws ScriptPersistanceException {
        List<InterpreterContext> resultOut = new ArrayList<InterpreterContext>();
        Query query = getSession().createQuery(HSQL_GET_CONTEXTS);
        // setParameterList expands the id list into the IN clause. Each matching context gets the
        // same reset as in getRunableScriptContextList.
        query.setParameterList("interpreterIds", interpreterIds);
        List<InterpreterContext> result = query.list();
        if(result != null && result.size() > 0)
        {
            for(InterpreterContext context : result)
            {
                context.setStartNow(false);
                context.setWakeupTime(new Date());
                resultOut.add(context);
            }
        }
        return resultOut;
    }
    
    public List<String> getRunableScriptContextIdList(String generatorId, int maxNumberReturned)
    {
        List<String> result = null;
        Query query = getSession().createQuery(HSQL_GET_RUNABLE_ID);
        query.setString(0, generatorId);
        query.setParameter(1, new Date(),  Hibernate.custom(TimestampUTCUserType.class));
        if (maxNumberReturned > 0) query.setMaxResults(maxNumberReturned);
        result = query.list();
        // Guarantees a non-null list, so callers can iterate without a null check.
        if(result == null)
        {
            result = new ArrayList<String>();
        }
        return result;
    }

    public void deleteInterpreter(String id)
    {
        // Unlike removeScriptContext, an unknown id is passed over silently here.
        doRemoveScriptContext(id);
    }

    public Collection<String> getAllPersistedInterpreterIDs() throws ScriptPersistanceException
    {
        List<String> resultOut = new ArrayList<String>();
        // Every context entity is loaded only to read its id, so the cost grows with the whole
        // table.
        Query query = getSession().createQuery(HSQL_GET_ALL_CONTEXT);
        List<InterpreterContext> result = query.list();
        if(result != null && result.size() > 0)
        {
            for(InterpreterContext context : result)
            {
                resultOut.add(context.getInterpreterId());
            }
        }
        return resultOut;
    }

    public void wakeupInterpreters(Set<String> ids)
    {
        Query query = getSession().createQuery(HSQL_GET_CONTEXT_BY_INTIDS);
        // The ids are copied from the Set into a List, which is then passed to setParameterList.
        List<String> lids = new ArrayList<String>();
        for(String id : ids)
        {
            lids.add(id);
        }
        query.setParameterList("interpreterIds", lids);
        List result = query.list();
        if(result != null && result.size() > 0)
        {
            for(int index = 0; index < result.size(); index++)
            {
                InterpreterContext context = (InterpreterContext) result.get(index);
                // Setting startNow makes the context match the runnable queries on the next poll,
                // even when its wakeup time is still in the future.
                context.setStartNow(true);
                getHibernateTemplate().saveOrUpdate(context);
            }
        }
    }

    private InterpreterContext doRemoveScriptContext(String interpreterId)
    {
        InterpreterContext context = null;
        List result = queryScriptContext(interpreterId);
        if(result != null && result.size() > 0)
        {
            context = (InterpreterContext) result.get(0);
            // Only the first matching row is deleted, even when more rows share the id.
            getLogProxy().logDebug(LogMessages.INVALID_SCRIPT_DEL, interpreterId);
            getHibernateTemplate().delete(context);
        }
        return context;
    }
    private void doSaveScriptContext(InterpreterContext context, boolean overWriteDatabase) throws ScriptPersistanceException
    {
        if(context == null)
        {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPT_PESIST));
        }
        else
        {
            // The context must carry a script, because the script's name is read for this debug
            // line before saving.
            getLogProxy().logDebug(LogMessages.SAVE_SCRIPT, context.getInterpreterId(), context.getInvoqScript().getName());
            // saveOrUpdate inserts a new context or updates an existing one, depending on
            // Hibernate's view of its identifier.
            getHibernateTemplate().saveOrUpdate(context);
        }
    }

    private List queryScriptContext(String interpreterId)
    {
        Query query = getSession().createQuery(HSQL_GET_CONTEXT_BY_INTID);
        query.setString(0, interpreterId);
        return query.list();
    }
    private LogProxy getLogProxy()
    {
        return logProxy;
    }

}
