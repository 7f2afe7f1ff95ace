/*
 * Drives a script interpreter to produce notification content. Callers set an interpreter, a
 * presentation script and named script objects, optionally add sub scripts, then call
 * generateContent, which checks that setup, loads everything into the interpreter and runs it.
 * clear drops all of that state so the object can be set up again for another run.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NotificationContentGeneratorImpl extends TelviRoObject implements NotificationContentGenerator {

    private static final String EVENT_OBJ_NAME = "event";

    private ScriptInterpreter interpreter;
    private Script presentationScript;
    private Set<Script> subScripts;
    /**
     * Keyed by each object's name, so adding two objects with the same name keeps only the last
     * one.
     */
    private Map<String, ScriptObject> scriptObjects;

    public ScriptInterpreter getInterpreter() {
        return interpreter;
    }

    @Override
    public void setInterpreter(ScriptInterpreter interpreter) {
        this.interpreter = interpreter;
    }

    public Script getPresentationScript() {
        return presentationScript;
    }

    @Override
    public void setPresentationScript(Script presentationScript) {
        this.presentationScript = presentationScript;
    }

    public Map<String, ScriptObject> getScriptObjects() {
        if (scriptObjects == null) {
            scriptObjects = new HashMap<String, ScriptObject>();
        }
        return scriptObjects;
    }

    @Override
    public void setScriptObjects(Map<String, ScriptObject> scriptObjects) {
        this.scriptObjects = scriptObjects;
    }

    public Set<Script> getSubScripts() {
        if (subScripts == null) {
            subScripts = new HashSet<>();
        }
        return subScripts;
    }

    @Override
    public void setSubScripts(Set<Script> subScripts) {
        this.subScripts = subScripts;
    }

    @Override
    public void generateContent() throws TelviRoIncompleteInitializationException {

        if (getInterpreter() == null) {
            throw new TelviRoIncompleteInitializationException("Interpreter has not been set.");
        }

        if (getPresentationScript() == null) {
            throw new TelviRoIncompleteInitializationException("Presentation script has not been set.");
        }
        // Sub scripts are optional, but at least one script object is required.
        if (getScriptObjects().size() <= 0) {
            throw new TelviRoIncompleteInitializationException("No Input script objects have been set.");
        }

        // Set the presentation script
        getInterpreter().setScript(getPresentationScript().getInvoqScript());

        // Add script objects
        for (Map.Entry<String, ScriptObject> entry : getScriptObjects().entrySet()) {
            // Only the map values are handed over. Objects and sub scripts are loaded after
            // setScript, and interpret runs last.
            getInterpreter().addScriptObject((ScriptObject) entry.getValue());
        }

        // Add sub scripts
        for (Script subscript : getSubScripts()) {
            // A HashSet has no defined iteration order, so sub scripts may reach the interpreter
            // in any order.
            getInterpreter().addSubscript(subscript.getInvoqScript());
        }

        getInterpreter().interpret();
    }

    @Override
    public ScriptObject getScriptObject(String scriptObjectName) {
        return getScriptObjects().get(scriptObjectName);
    }

    @Override
    public void addScriptObject(ScriptObject scriptObject) {
        getScriptObjects().put(scriptObject.getName(), scriptObject);
    }

    @Override
    public void addSubScript(Script subScript) {
        getSubScripts().add(subScript);
    }

    @Override
    public boolean isEventScriptObjectValid() {
        // True only when an object named event exists and its variable container holds at least
        // one entry.
        ScriptObject obj = getScriptObjects().get(EVENT_OBJ_NAME);

        if (obj != null) {
            return !obj.getVariableContainer().isEmpty();
        }
        return false;
    }

    @Override
    public void clear() {
        // After clear, the collection getters return new empty collections, but generateContent
        // throws until an interpreter, a presentation script and a script object are set again.
        setInterpreter(null);
        setPresentationScript(null);
        setSubScripts(null);
        setScriptObjects(null);
    }

}
