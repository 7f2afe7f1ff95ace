/*
 * Contract of one script run. Callers register named script objects, set the main script once, add
 * the subscripts it may call, and then drive it with interpret, which returns the state the script
 * stopped in. Interpreters created as persistent can save their script and objects with persist,
 * and the factory restores them later. Objects are kept and looked up by name, which is the name
 * scripts use to reach them.
 */
package com.mitebex.foundation.interpreter.invoqscript;

import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterException;
import com.mitebex.foundation.interpreter.invoqscript.processor.StateEvent;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;

import java.util.Map;
import java.util.Set;

/**
 * Runs an InvoqScript with the script objects handed to it. Created by the
 * {@link ScriptInterpreterFactory}.
 */
public interface ScriptInterpreter {

    /**
     * The id that identifies this interpreter, such as the one passed to
     * createPersistentInterpreter(String).
     */
    String getScriptInterpreterId();

    /**
     * Adds an object the script can use under the object's name.
     */
    void addScriptObject(ScriptObject scriptObject) throws ScriptInterpreterException;

    /**
     * Looks an object up by the name it was added or renamed under.
     */
    ScriptObject getScriptObject(String objectName);

    /**
     * Lets callers test a name before they look it up, add an object or rename one.
     */
    boolean scriptObjectExist(String objectName);

    /**
     * Renames an object of the interpreter.
     * 
     * @return true if the object was renamed
     */
    boolean changeObjectName(String oldObjectName, String newObjectName);

    /**
     * Sets the script to run; it can be set only once.
     */
    void setScript(InvoqScript script) throws ScriptInterpreterException;

    /**
     * Adds a script the running script can call.
     */
    InvoqScript addSubscript(InvoqScript subScript) throws ScriptInterpreterException;

    /**
     * Counterpart of addSubscript for a subscript that comes from a restored state.
     */
    InvoqScript addRestoredSubscript(InvoqScript subScript) throws ScriptInterpreterException;

    /**
     * Runs the script until it ends, fails or has to wait.
     * 
     * @return the state the script stopped in
     */
    StateEvent interpret();

    /**
     * Ends the run of the script.
     */
    void terminate();

    /**
     * Tells whether persist saves this interpreter, as it does for interpreters created by
     * createPersistentInterpreter.
     */
    boolean isSessionPersistent();

    /**
     * Saves the state of the script and its objects.
     */
    void persist();

    /**
     * The objects of this interpreter, keyed by object name.
     */
    Map<String, ScriptObject> getScriptObjects();

    void setGeneratorId(String generatorId);

    /**
     * Returns a set, so each key appears only once.
     */
    Set<String> getObjectKeys();
}
