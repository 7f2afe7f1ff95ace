package com.mitebex.apex.model.process;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.StateEvent;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;

import java.util.Collection;
import java.util.Set;

/**
 * Base process object.
 */
public interface TelviRoProcess
{

    long getId();

    void setId(long id);

    Event getEvent();

    void setEvent(Event event);

    /**
     * Identifier of the attached event; the implementation returns 0 when no event is set.
     */
    long getEventId();

    /**
     * The implementation generates a random UUID on the first read when none was set and keeps it,
     * so later reads and persistent interpreters use the same id.
     */
    String getInterpreterId();

    void setInterpreterId(String interpreterId);

    TelviRoProcess getParent();

    void setParent(TelviRoProcess parent);

    Set<TelviRoProcess> getChildren();

    void setChildren(Set<TelviRoProcess> children);

    Script getResponseScript();

    void setResponseScript(Script responseScript);

    /**
     * The main script of the process.
     */
    Script getMainScript();

    void setMainScript(Script mainScript);

    /**
     * All script objects that are owned by this process.
     * 
     * @return A set of object keys, potentially empty if the process doesn't
     *         own any script objects.
     */
    Set<String> getOwnedScriptObjectKeys();

    void setOwnedScriptObjectKeys(Set<String> scriptObjectIds);

    void addOwnedScriptObjectKey(String scriptObjectKey);

    void addSharedScriptObjectKey(String scriptObjectKey);

    /**
     * All script objects that are owned by another process that this process
     * has access to.
     * 
     * @return A set of object keys, potentially empty if the process doesn't
     *         access any script objects.
     */
    Set<String> getSharedScriptObjectKeys();

    void setSharedScriptObjectKeys(Set<String> scriptObjectIds);

    /**
     * Returns the value stored by setType.
     */
    ProcessType getType();

    void setType(ProcessType type);

    ProcessStatus getStatus();

    void setStatus(ProcessStatus status);

    /**
     * This sets up a script interpreter to run the process.
     * <p>
     * Setting up the interpreter does the following: <br />
     * 1. set the script in the interpreter. <br />
     * 2. add the process's script objects to the interpreter.
     * 
     * @param interpreterFactory The factory that creates the interpreter.
     */
    ScriptInterpreter setup(ScriptInterpreterFactory interpreterFactory);

    /**
     * Creates a persistent interpreter keyed by the interpreter id, then loads its script and
     * script objects.
     */
    ScriptInterpreter setup(
            String generatorId,
            ScriptInterpreterFactory interpreterFactory);

    /**
     * The given objects are added first; owned and shared keys not covered by them are then loaded
     * from the object service.
     */
    ScriptInterpreter setup(
            ScriptInterpreterFactory interpreterFactory,
            Collection<ScriptObject> objects);

    /**
     * Prepares an interpreter the caller already holds instead of creating one.
     */
    ScriptInterpreter setup(
            ScriptInterpreterFactory interpreterFactory,
            ScriptInterpreter interpreter);

    /**
     * This should start the process running.
     * 
     * @param interpreter An interpreter that was configured with one of the
     *        setup methods.
     * @return The StateEvent when the interpreter returned.
     */
    StateEvent start(ScriptInterpreter interpreter);

    void setInvoqScript(InvoqScript invoqScript);

    /**
     * The script package version holding the scripts of this process.
     */
    ScriptPackageVersion getScriptPackageVersion();

    void setScriptPackageVersion(ScriptPackageVersion scriptPackageVersion);

    /**
     * Saves every object; keys that are neither owned nor shared become owned by this process.
     */
    void saveScriptObjects(ScriptInterpreterFactory interpreterFactory, Collection<ScriptObject> objects);

}
