/*
 * Runs a scripted process tied to an event and holds its parent, children, scripts and
 * script-object keys. Each setup variant prepares an interpreter in the same order: the script is
 * loaded first through setupScript, then script objects are fetched from the factory's object
 * manual service and added. The process-level interpreter is created as a persistent interpreter
 * under getInterpreterId, so repeated setups on one process use the same id. start should only be
 * given an interpreter prepared this way; it marks the process RUNNING and interprets.
 * saveScriptObjects persists objects and records any key the process does not yet know as owned.
 */
package com.mitebex.apex.model.process;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.StateEvent;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TelviRoProcessImpl extends TelviRoObject implements
        TelviRoProcess
{

    private long id;

    private ProcessType type;

    private ProcessStatus status;

    private Event event;

    /**
     * Left null until first read; getInterpreterId then assigns a random UUID and keeps it.
     */
    private String interpreterId;

    private Set<TelviRoProcess> children;

    private TelviRoProcess parent;

    private Script responseScript;

    /**
     * Owned and shared key sets may be null here, for example after a setter is passed null; their
     * getters replace a null with a new empty set, so other methods always go through the getters.
     */
    private Set<String> ownedScriptObjectKeys;

    private Set<String> sharedScriptObjectKeys;

    /**
     * Transient, so Java serialization does not keep it; when set, setupScript loads it instead of
     * the main script and the package's other scripts.
     */
    private transient InvoqScript invoqScript;

    private Script mainScript;

    private ScriptPackageVersion scriptPackageVersion;

    public TelviRoProcessImpl()
    {
        // Every new process starts in CREATED.
        setStatus(ProcessStatus.CREATED);
    }

    @Override
    public ScriptPackageVersion getScriptPackageVersion()
    {
        return scriptPackageVersion;
    }

    @Override
    public void setScriptPackageVersion(ScriptPackageVersion scriptPackageVersion)
    {
        this.scriptPackageVersion = scriptPackageVersion;
    }

    @Override
    public Script getResponseScript()
    {
        return responseScript;
    }

    @Override
    public void setResponseScript(Script responseScript)
    {
        this.responseScript = responseScript;
    }

    @Override
    public Set<TelviRoProcess> getChildren()
    {
        return children;
    }

    @Override
    public void setChildren(Set<TelviRoProcess> children)
    {
        this.children = children;
    }

    @Override
    public Event getEvent()
    {
        return event;
    }

    @Override
    public long getEventId()
    {
        // With no event the id reads as 0 rather than throwing.
        if (getEvent() == null)
        {
            return 0;
        }
        return getEvent().getId();
    }

    @Override
    public void setEvent(Event event)
    {
        this.event = event;
    }

    @Override
    public void setInterpreterId(String interpreterId)
    {
        this.interpreterId = interpreterId;
    }

    @Override
    public String getInterpreterId()
    {
        // Generated once and cached, so later calls and later persistent-interpreter lookups see
        // the same value.
        if (interpreterId == null)
        {
            interpreterId = UUID.randomUUID().toString();
        }
        return interpreterId;
    }

    @Override
    public TelviRoProcess getParent()
    {
        return parent;
    }

    @Override
    public void setParent(TelviRoProcess parent)
    {
        this.parent = parent;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public ProcessStatus getStatus()
    {
        return status;
    }

    @Override
    public void setStatus(ProcessStatus status)
    {
        this.status = status;
    }

    /**
     * This creates the script interpreter in the factory object then runs a
     * setupEnvironment.
     * 
     * @see com.mitebex.apex.model.process.TelviRoProcess#setup(String, com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory)
     */
    @Override
    public ScriptInterpreter setup(
            String generatorId,
            ScriptInterpreterFactory interpreterFactory)
    {
        ScriptInterpreter interpreter = interpreterFactory
                .createPersistentInterpreter(getInterpreterId());

        setupEnvrionment(interpreterFactory, interpreter);

        return interpreter;
    }

    @Override
    public ScriptInterpreter setup(
            ScriptInterpreterFactory interpreterFactory,
            ScriptInterpreter interpreter)
    {
        // Uses the caller's interpreter instead of creating one; it still receives the script and
        // objects.
        setupEnvrionment(interpreterFactory, interpreter);
        return interpreter;
    }

    @Override
    public ScriptInterpreter setup(
            ScriptInterpreterFactory interpreterFactory,
            Collection<ScriptObject> objects)
    {
        ScriptInterpreter interpreter = interpreterFactory
                .createPersistentInterpreter(getInterpreterId());

        // The script is set before any objects are added.
        setupScript(interpreter);
        // Owned and shared keys are merged into one set, so a key in both is fetched at most once;
        // the capacity is their combined size.
        Set<String> objKeys = new HashSet<String>(getOwnedScriptObjectKeys()
                .size()
                + getSharedScriptObjectKeys().size());
        objKeys.addAll(getOwnedScriptObjectKeys());
        objKeys.addAll(getSharedScriptObjectKeys());

        // Supplied objects win over stored ones: each is added and its key is struck from the
        // pending set. Example: owned {a, b}, shared {c}, objects holding key b; b comes from the
        // collection and only a and c are fetched.
        for (ScriptObject object : objects)
        {
            interpreter.addScriptObject(object);
            objKeys.remove(object.getObjectKey());
        }
        for (String objKey : objKeys)
        {
            // Keys not covered by the supplied objects are looked up; a missing object is logged
            // and skipped rather than failing setup.
            ScriptObject object = interpreterFactory.getObjectManualService().getScriptObject(
                    objKey);
            if (object != null)
            {
                interpreter.addScriptObject(object);
            }
            else
            {
                logError(LogMessages.NO_OWN_SCRIPT_OBJECT, objKey);
            }
        }
        return interpreter;
    }

    /**
     * Marks the process as running and runs the interpreter.
     * 
     * @see com.mitebex.apex.model.process.TelviRoProcess#start(com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter)
     */
    @Override
    public StateEvent start(ScriptInterpreter interpreter)
    {
        // Status is set before interpreting and is left RUNNING when interpret returns.
        setStatus(ProcessStatus.RUNNING);
        return interpreter.interpret();
    }

    @Override
    public ScriptInterpreter setup(ScriptInterpreterFactory interpreterFactory)
    {
        // Passes the event's incident id as the generator id; with no event set this throws
        // NullPointerException.
        return setup(getEvent().getIncidentId(), interpreterFactory);
    }

    @Override
    public ProcessType getType_2()
    {
        return type;
    }

    @Override
    public void setType(ProcessType type)
    {
        this.type = type;
    }

    @Override
    public void addOwnedScriptObjectKey(String scriptObjectKey)
    {
        getOwnedScriptObjectKeys().add(scriptObjectKey);
    }

    @Override
    public Set<String> getOwnedScriptObjectKeys()
    {
        if (ownedScriptObjectKeys == null)
        {
            ownedScriptObjectKeys = new HashSet<String>();
        }
        return ownedScriptObjectKeys;
    }

    @Override
    public void setOwnedScriptObjectKeys(Set<String> scriptObjectIds)
    {
        this.ownedScriptObjectKeys = scriptObjectIds;
    }

    @Override
    public void addSharedScriptObjectKey(String scriptObjectKey)
    {
        getSharedScriptObjectKeys().add(scriptObjectKey);
    }

    @Override
    public Set<String> getSharedScriptObjectKeys()
    {
        if (sharedScriptObjectKeys == null)
        {
            sharedScriptObjectKeys = new HashSet<String>();
        }
        return sharedScriptObjectKeys;
    }

    @Override
    public void setSharedScriptObjectKeys(Set<String> scriptObjectIds)
    {
        this.sharedScriptObjectKeys = scriptObjectIds;
    }

    @Override
    public void saveScriptObjects(
            ScriptInterpreterFactory interpreterFactory,
            Collection<ScriptObject> objects)
    {
        for (ScriptObject object : objects)
        {
            // Keys already owned or shared are left as they are, and any other key becomes owned;
            // every object is saved either way. Example: owned {a}, shared {b}, objects a, b, c:
            // only c is added to owned and all three are saved.
            if (!getOwnedScriptObjectKeys().contains(object.getObjectKey()) && !getSharedScriptObjectKeys().contains(object.getObjectKey()))
            {
                getOwnedScriptObjectKeys().add(object.getObjectKey());
            }
            interpreterFactory.getObjectManualService().saveScriptObject(object);
        }
    }

    @SuppressExceptionLogging
    private void setupEnvrionment(
            ScriptInterpreterFactory interpreterFactory,
            ScriptInterpreter interpreter)
    {
        setupScript(interpreter);

        // These keys come from the interpreter itself, not from this process's owned or shared
        // sets.
        Set<String> ownedKeys = interpreter.getObjectKeys();
        Set<String> names = new HashSet<String>();

        for (String scriptObjectKey : ownedKeys)
        {
            try
            {
                ScriptObject object = interpreterFactory.getObjectManualService().getScriptObject(
                        scriptObjectKey);
                if (object != null)
                {
                    interpreter.addScriptObject(object);
                    names.add(object.getName());
                }
                else
                {
                    logError(LogMessages.NO_OWN_SCRIPT_OBJECT, scriptObjectKey);
                }
            }
            catch (Exception e)
            {
                logError(LogMessages.NO_SHARE_SCRIPT_OBJECT, scriptObjectKey);
            }
        }

        // Matching below is by object name, not key, so a process object sharing a name with one
        // loaded above is skipped even when its key differs.
        Set<ScriptObject> scriptObjects = getScriptObjects(interpreterFactory);
        for (ScriptObject object : scriptObjects)
        {
            // Don't replace objects already loaded from the interpreter's
            // own object keys.
            if (!names.contains(object.getName()))
            {
                interpreter.addScriptObject(object);
            }
        }
    }

    private void setupScript(ScriptInterpreter interpreter)
    {
        // Without an explicit InvoqScript, mainScript and scriptPackageVersion must be set. The
        // main script becomes the interpreter's script and every other script in the package is
        // added as a restored subscript, recognised by a differing id.
        if (getInvoqScript() == null)
        {
            interpreter.setScript(getMainScript().getInvoqScript());
            for (Script script : getScriptPackageVersion().getScripts())
            {
                if (script.getId() != getMainScript().getId())
                {
                    interpreter.addRestoredSubscript(script.getInvoqScript());
                }
            }
        }
        else
        {
            // An explicitly set InvoqScript replaces the main script and no subscripts are added.
            interpreter.setScript(getInvoqScript());
        }
    }

    private Set<ScriptObject> getScriptObjects(
            ScriptInterpreterFactory interpreterFactory)
    {
        // Collected in a HashSet, so equal objects collapse and the order in which callers add
        // them is unspecified.
        Set<ScriptObject> scriptObjects = new HashSet<ScriptObject>();

        for (String scriptObjectKey : getOwnedScriptObjectKeys())
        {

            ScriptObject object = interpreterFactory.getObjectManualService().getScriptObject(
                    scriptObjectKey);
            if (object != null)
            {
                scriptObjects.add(object);
            }
            else
            {
                logError(LogMessages.NO_OWN_SCRIPT_OBJECT, scriptObjectKey);
            }
        }

        for (String scriptObjectKey : getSharedScriptObjectKeys())
        {
            ScriptObject object = interpreterFactory.getObjectManualService().getScriptObject(
                    scriptObjectKey);
            if (object != null)
            {
                scriptObjects.add(object);
            }
            else
            {
                // Missing shared objects log a different message from missing owned ones, so the
                // log shows which set held the key.
                logError(LogMessages.NO_SHARE_SCRIPT_OBJECT, scriptObjectKey);
            }
        }

        return scriptObjects;
    }

    private InvoqScript getInvoqScript()
    {
        return invoqScript;
    }

    @Override
    public void setInvoqScript(InvoqScript invoqScript)
    {
        this.invoqScript = invoqScript;
    }

    @Override
    public Script getMainScript()
    {
        return mainScript;
    }

    @Override
    public void setMainScript(Script mainScript)
    {
        this.mainScript = mainScript;
    }

}
