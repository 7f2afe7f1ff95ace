/*
 * Single entry point of the script engine. It creates scripts and persistent or transient
 * interpreters, restores persisted interpreters of a resource that are ready to run, and hands out
 * the manual administration services. Hydration controllers registered here are the objects
 * allowed to hydrate script objects.
 */
package com.mitebex.foundation.interpreter.invoqscript;

import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;

import java.util.List;

/**
 * Creates scripts and the interpreters that run them, and restores persisted interpreters.
 */
public interface ScriptInterpreterFactory {

    /**
     * @return a new interpreter whose state is persisted, with a new id
     */
    ScriptInterpreter createPersistentInterpreter();

    /**
     * Like the form without arguments, but uses the given id instead of creating a new one.
     */
    ScriptInterpreter createPersistentInterpreter(String interpreterId);

    /**
     * @return a new interpreter whose state is not persisted
     */
    ScriptInterpreter createTransientInterpreter();

    /**
     * @return at most numberToGet restored interpreters of the resource that are ready to run
     */
    List<ScriptInterpreter> getRunnableInterpreters(String resourceId, int numberToGet);

    /**
     * Returns the interpreters for the given context ids.
     */
    List<ScriptInterpreter> getInterpreters(List<String> contextIds);

    /**
     * Returns only the ids of at most numberToGet runnable interpreters of the resource, without
     * building the interpreters.
     */
    List<String> getRunableInterpreterIds(String resourceId, int numberToGet);

    /**
     * Creates an empty script to fill and then hand to setScript or addSubscript.
     */
    InvoqScript createScript();

    /**
     * Manual access to persisted script objects.
     */
    ScriptObjectManualService getObjectManualService();

    /**
     * Manual administration of persisted interpreters.
     */
    ScriptInterpreterManualService getInterpreterManualService();

    /**
     * Registers an object allowed to hydrate script objects.
     */
    void registerHydrationController(Object controller);

    /**
     * Reverses registerHydrationController for the same controller object.
     */
    void unregisterHydrationController(Object controller);
}
