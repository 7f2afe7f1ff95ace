package com.mitebex.foundation.interpreter.invoqscript;

import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;

import java.util.Collection;

/**
 * Manual administration of the persisted script interpreters.
 */
public interface ScriptInterpreterManualService {

    /**
     * @return the ids of the persisted interpreters
     */
    Collection<String> getAllPersistedInterpreterIDs() throws ScriptPersistanceException;

    /**
     * Deletes the persisted interpreter with the given id.
     */
    void deleteInterpreter(String interpreterId);
}
