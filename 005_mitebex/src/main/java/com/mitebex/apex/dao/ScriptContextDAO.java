/*
 * Declares storage for script interpreter contexts keyed by interpreter id: save or update, a save
 * variant that declares no ScriptPersistanceException, get, remove (which returns the context),
 * and delete. Runnable contexts, or only their ids, are listed per server id with a cap on
 * results. wakeupInterpreters takes a set of ids, and every persisted interpreter id can be
 * listed. Most methods declare ScriptPersistanceException.
 */
package com.mitebex.apex.dao;

import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ScriptContextDAO {

    void saveOrUpdateScriptContext(InterpreterContext context) throws ScriptPersistanceException;

    void saveNotPersistantedScriptContext(InterpreterContext context);

    InterpreterContext getScriptContext(String interpreterId) throws ScriptPersistanceException;

    InterpreterContext removeScriptContext(String interpreterId) throws ScriptPersistanceException;

    List<InterpreterContext> getRunableScriptContextList(String serverid, int maxresults) throws ScriptPersistanceException;

    List<InterpreterContext> getInterpreterContexts(List<String> interpreterIds) throws ScriptPersistanceException;

    List<String> getRunableScriptContextIdList(String serverid, int maxresults);

    void deleteInterpreter(String interpreterId);

    Collection<String> getAllPersistedInterpreterIDs() throws ScriptPersistanceException;

    void wakeupInterpreters(Set<String> interpreterIDs);
}
