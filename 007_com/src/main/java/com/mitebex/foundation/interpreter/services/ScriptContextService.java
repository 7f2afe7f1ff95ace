/*
 * Persistence of interpreter contexts. It saves and updates contexts, removes them, looks them up
 * by id, selects runnable contexts of an engine, and wakes interpreters so that they are selected
 * again.
 */
package com.mitebex.foundation.interpreter.services;

import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Persistence of the interpreter contexts (the state of a running or waiting script).
 */
public interface ScriptContextService {

    /**
     * Creates the context or updates the one already stored.
     */
    void saveOrUpdateScriptContext(InterpreterContext scriptContext);

    /**
     * Saves a context that was not persisted before.
     */
    void saveNotPersistantedScriptContext(InterpreterContext scriptContext);

    /**
     * Returns the removed context.
     */
    InterpreterContext removeScriptContext(String scriptContextId);

    /**
     * Looks a context up by its interpreter id.
     */
    InterpreterContext getScriptContext(String scriptContextId);

    /**
     * @return at most max contexts of the engine that are ready to run
     */
    List<InterpreterContext> getRunableScriptContextList(String engineId, int max);

    /**
     * @return the interpreter ids of at most max contexts of the engine that are ready to run
     */
    List<String> getRunableScriptContextIdList(String engineId, int max);

    /**
     * Fetches the contexts for the given interpreter ids.
     */
    List<InterpreterContext> getInterpreterContexts(List<String> interpreterIds);

    /**
     * Ids of all persisted interpreters.
     */
    Collection<String> getAllPersistedInterpreterIDs();

    /**
     * Marks the contexts of the given interpreters as ready to run.
     */
    void wakeupInterpreters(Set<String> interpreterIds);

    /**
     * Removes the persisted data of an interpreter.
     */
    void deleteInterpreter(String interpreterId);
}
