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
import org.hibernate.Session;

public class ScriptContextDAOImpl extends ScriptDAO implements ScriptContextDAO {

    /**
    * log proxy instance
    */
	private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * Encoded string constants used to build the HQL queries
     */
    private static final String[] STRINGS = {
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars(""))
    };

    /**
     * HQL query string fragment for the ScriptContext POJO class
     */ 
    private static String SCRIPT_CONTEX_CLASS = InterpreterContext.class.getName();

    /**
     * HQL query string to query for a ScriptContext by interpreter id
     */
    private static String HSQL_GET_CONTEXT_BY_INTID = STRINGS[2] + SCRIPT_CONTEX_CLASS
    + decode(prepareChars(""));

    /**
     * HQL to query for all Runable ScriptContext for a specific group
     */
    private static String HSQL_GET_RUNABLE_CONTEXT = STRINGS[2]
        + SCRIPT_CONTEX_CLASS
        + decode(prepareChars(""));	

    /**
     * HQL to query for the ScriptContexts of a list of interpreter ids
     */
    private static String HSQL_GET_CONTEXT_BY_INTIDS = STRINGS[2]
        + SCRIPT_CONTEX_CLASS
        + decode(prepareChars(""));

    /**
	 * HQL to query for all Runable ScriptContext Id for a specific group
	 */
	private static String HSQL_GET_RUNABLE_ID = STRINGS[1]
		+ SCRIPT_CONTEX_CLASS
		+ decode(prepareChars(""));

    /**
     * @see com.mitebex.apex.dao.ScriptContextDAO#saveOrUpdateScriptContext(InterpreterContext)
     * 
     * @param context is the interpreter fired by the script and pesisisted.
     * @throws ScriptPersistanceException is throwed if the context parameter is null
     */
    public void saveOrUpdateScriptContext(InterpreterContext context) throws ScriptPersistanceException {
        this.doSaveScriptContext(context, true);
    } //saveOrUpdateScriptContext(InterpreterContext)

    /**
     * @see ScriptContextDAO#saveNotPersistantedScriptContext(InterpreterContext)
     */
    public void saveNotPersistantedScriptContext(InterpreterContext context) {
        this.doSaveScriptContext(context, false);
    } //saveNotPersistantedScriptContext

    /**
     * @throws ScriptPersistanceException is the interpreter is not persisted
     */
    public InterpreterContext getScriptContext(String interpreterId) throws ScriptPersistanceException {
        List list = queryScriptContext(interpreterId);

        InterpreterContext script = null;
        if (list != null && list.size() > 0)
            script = (InterpreterContext) list.get(0);

        if (script == null) {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPT_CONT,
                    new Object[]{interpreterId}));
        } //if( script == null )

        return script;
    } //getScriptContext(String interpreterId) 
    
    
    /**
     * @see com.mitebex.apex.dao.ScriptContextDAO#removeScriptContext(String)
     */
    public InterpreterContext removeScriptContext(String interpreterId) throws ScriptPersistanceException {
        InterpreterContext context = this.doRemoveScriptContext(interpreterId);

        if (context == null) {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPT_CONT,
                    new Object[]{interpreterId}));
        } //if( context== null ) 
        return context;
    } //removeScriptContext

    public List<InterpreterContext> getRunableScriptContextList(final String serverid, final int maxresults) throws ScriptPersistanceException {
    	//look for the runable contexts of the server and reset their startnow and wakeup time
	    List<InterpreterContext> wakeupcontexts = null;
    	List<InterpreterContext> contexts = new ArrayList<InterpreterContext>() ;
        Session session = getSession();
        Query query = session.createQuery(HSQL_GET_RUNABLE_CONTEXT);
        query.setString(0, serverid);
        query.setParameter(1, new Date(), Hibernate.custom(TimestampUTCUserType.class));
        if(maxresults>0)
        	query.setMaxResults(maxresults);
        wakeupcontexts = query.list();
        if(wakeupcontexts!=null && wakeupcontexts.size()>0){
        	for (InterpreterContext ctx : wakeupcontexts) {
        		ctx.setStartNow(false);
        		ctx.setWakeupTime(new Date());
				contexts.add(ctx);
			}
        }
        return contexts;
    }
    
    /**
     * This method returns the interpeter context list filtered by the parameter IDs
     * @param interpreterIds is the list of interpreters ID
     * @return the list of interpreter context
     */
    public List<InterpreterContext> getInterpreterContexts(List<String> interpreterIds) throws ScriptPersistanceException{
    	List<InterpreterContext> contexts = new ArrayList<InterpreterContext>() ;
        Query query = getSession().createQuery(HSQL_GET_CONTEXTS);
        query.setParameterList(STRINGS[0], interpreterIds);
        List list = query.list();
        if (list!=null && list.size() > 0) {
        	for (Object object : list) {
        		InterpreterContext interpreterContext = (InterpreterContext) object;
        		interpreterContext.setStartNow(false);
        		interpreterContext.setWakeupTime(new Date());
				contexts.add(interpreterContext);
			}
        }        	
		return contexts;
    	
    }
    
    /**
     * HQL to query for the InterpreterContexts of a list of interpreter ids
     */
    private static String HSQL_GET_CONTEXTS = STRINGS[2]
         + SCRIPT_CONTEX_CLASS
         + decode(prepareChars(""));

    /**
     * @see com.mitebex.apex.dao.ScriptContextDAO#getRunableScriptContextIdList(String, int)
     */
    public List<String> getRunableScriptContextIdList(final String serverid,final int maxresults) {
        Session session = getSession();
        List result = null;
        Query query = session.createQuery(HSQL_GET_RUNABLE_ID);
        query.setString(0, serverid);
        query.setParameter(1, new Date(), Hibernate.custom(TimestampUTCUserType.class));
        if(maxresults>0)
        	query.setMaxResults(maxresults);    	
        result = query.list();
        if (result == null){
        	result = new ArrayList<String>(); 
        }
        return result;
    }

    /**
     * @param interpreterId is the nique id associated to the interpreter to remove
     * @see com.mitebex.apex.dao.ScriptContextDAO#deleteInterpreter(java.lang.String)
     */
    public void deleteInterpreter(String interpreterId) {
        doRemoveScriptContext(interpreterId);
    }

    /**
     * @return a collection of interpreter ID
     * @throws ScriptPersistanceException
     */
    public Collection<String> getAllPersistedInterpreterIDs() throws ScriptPersistanceException {
    	List<String> interpreters = new ArrayList<String>();
        Session session = getSession();
        Query query = session.createQuery(HSQL_GET_ALL_CONTEXT);
        List<InterpreterContext> wakeupcontexts = query.list();
        if(wakeupcontexts!=null && wakeupcontexts.size()>0){
        	for (InterpreterContext ctx : wakeupcontexts) {
				interpreters.add(ctx.getInterpreterId());
			}
        }
    	return interpreters;
    }

    /**
     * HQL to query for all ScriptContext
     */
    private static String HSQL_GET_ALL_CONTEXT = STRINGS[2]
         + SCRIPT_CONTEX_CLASS;
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ScriptContextDAO#wakeupInterpreters(java.util.Set)
     */
    public void wakeupInterpreters(Set<String> interpreterIDs) {
    	Query query = getSession().createQuery(HSQL_GET_CONTEXT_BY_INTIDS);
    	List<String> intIDs = new ArrayList<String>();
    	for (String intid : interpreterIDs) {
    		intIDs.add(intid);
    	}
        query.setParameterList(STRINGS[0], intIDs);
        List list = query.list();
        if (list!=null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                InterpreterContext context = (InterpreterContext)list.get(i);
                context.setStartNow(true);
                getHibernateTemplate().saveOrUpdate(context);
            }                
        }        	
    }

    //try to retrieve the context for the passed interpreterID and removes it from Hibernate DB if there
    private InterpreterContext doRemoveScriptContext(String interpreterId) {
        List list = queryScriptContext(interpreterId);

        InterpreterContext context = null;
        if (list != null && list.size() > 0) {
            context = (InterpreterContext) list.get(0);
            
        	getLogProxy().logDebug(LogMessages.INVALID_SCRIPT_DEL, new Object[]{interpreterId});
            getHibernateTemplate().delete(context);
        }
        return context;
    }
    
    /*
     * Does the saving of the ScriptContext. A null context is always rejected,
     * whatever the value of the userOutside flag.
     */
    private void doSaveScriptContext(InterpreterContext context, boolean userOutside) throws ScriptPersistanceException {
        if (context == null) {
            throw new ScriptPersistanceException(getLogProxy().logString(LogMessages.INVALID_SCRIPT_PESIST,
                            new Object[0]));
        } //if( context==null )

        getLogProxy().logDebug(LogMessages.SAVE_SCRIPT,
                new Object[]{context.getInterpreterId(), context.getInvoqScript().getName()});
        
        getHibernateTemplate().saveOrUpdate(context);
    }//doSaveScriptContext(InterpreterContext, boolean) 
	
	
    //Returns a list containig all Script associated to the interpreterID or null
    private List queryScriptContext(String interpreterId) {
        Session session = getSession();
        Query query = session.createQuery(HSQL_GET_CONTEXT_BY_INTID);
        query.setString(0, interpreterId);
        return query.list();
    } //List queryScriptContext(String) 
    
    
    /**
     * @return the logProxy
     */
    private LogProxy getLogProxy() {
		return logProxy;
	}

    //first step of the decoding of an encoded string constant
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x40;
        }
        return chars;
    }

    //second step of the decoding of an encoded string constant
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
