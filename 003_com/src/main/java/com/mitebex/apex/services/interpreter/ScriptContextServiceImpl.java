/*
 * Exposes the ScriptContextService operations by forwarding each call unchanged to a
 * ScriptContextDAO held in a field, with no logic, caching or checks of its own. Every operation
 * reads the DAO through getScriptContextDAO, so setScriptContextDAO must run before any other
 * call, or the call fails with a NullPointerException.
 */
package com.mitebex.apex.services.interpreter;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.ScriptContextDAO;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.services.ScriptContextService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**********************************************************************
 * The ScriptContextService handles persistence of InterpreterContext objects.
 */
public class ScriptContextServiceImpl
  extends TelviRoObject
  implements ScriptContextService
{

  /**
   * The only dependency; it stays null until setScriptContextDAO is called.
   */
  private ScriptContextDAO scriptContextDAO;

  public void saveOrUpdateScriptContext( InterpreterContext context )
  {
    getScriptContextDAO().saveOrUpdateScriptContext( context );
  }

  public void saveNotPersistantedScriptContext( InterpreterContext context )
  {
    getScriptContextDAO().saveNotPersistantedScriptContext( context );
  }

  public InterpreterContext removeScriptContext( String interpreterId )
  {
    return getScriptContextDAO().removeScriptContext( interpreterId );
  }

  public InterpreterContext getScriptContext( String interpreterId )
  {
    return getScriptContextDAO().getScriptContext( interpreterId );
  }

  /**
   * The generator id and limit pass straight to the DAO, so which contexts count as runnable and
   * how many come back are decided there.
   */
  public List<InterpreterContext> getRunableScriptContextList(
    String generatorId,
    int maxNumContexts )
  {
    return getScriptContextDAO().getRunableScriptContextList( generatorId,
      maxNumContexts );
  }

  /**
   * Same query shape as getRunableScriptContextList but yields only interpreter ids, a List of
   * String that getInterpreterContexts accepts.
   */
  public List<String> getRunableScriptContextIdList(
    String generatorId,
    int maxNumberReturned )
  {
    return getScriptContextDAO().getRunableScriptContextIdList( generatorId,
      maxNumberReturned );
  }

  public List<InterpreterContext> getInterpreterContexts(
    List<String> interpreterIds )
  {
    return getScriptContextDAO().getInterpreterContexts( interpreterIds );
  }

  public Collection<String> getAllPersistedInterpreterIDs()
  {
    return getScriptContextDAO().getAllPersistedInterpreterIDs();
  }

  public ScriptContextDAO getScriptContextDAO()
  {
    return scriptContextDAO;
  }

  public void setScriptContextDAO( ScriptContextDAO scriptContextDAO )
  {
    this.scriptContextDAO = scriptContextDAO;
  }

  /**
   * The whole id set goes to the DAO in a single call; nothing is looped over here.
   */
  public void wakeupInterpreters( Set<String> ids )
  {
    getScriptContextDAO().wakeupInterpreters( ids );
  }

  public void deleteInterpreter( String id )
  {
    getScriptContextDAO().deleteInterpreter( id );
  }
}
