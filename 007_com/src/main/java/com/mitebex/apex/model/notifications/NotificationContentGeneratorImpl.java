/*
 * Runs a presentation script through a ScriptInterpreter to produce notification content. Callers
 * first set the interpreter and presentation script and register named script objects and
 * sub-scripts. They then call generateContent, which checks that the interpreter, the script and
 * at least one object are present, loads everything into the interpreter and calls interpret.
 * clear drops that state so the instance can be configured again. isDatabaseError is a separate
 * static helper that classifies exceptions by their cause chain.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is an implementation for the NotificationContentGenerator
 * interface.
 */
public class NotificationContentGeneratorImpl extends TelviRoObject implements NotificationContentGenerator
{
    private ScriptInterpreter interpreter;
    private Script presentationScript;
    private Set<Script> subScripts;

    /**
     * Name of the script object that carries the event variables.
     */
    private static final String EVENT_OBJ_NAME;

    /**
     * Keyed by each ScriptObject's own name; created empty on first access.
     */
    private Map<String, ScriptObject> scriptObjects;

    /* Error messages used by generateContent(), kept in scrambled form */
    private static final String[] TEXT;

    static
    {
        // Key under which isEventScriptObjectValid looks up the event object.
        EVENT_OBJ_NAME = decode("");
        TEXT = new String[] { decode(""), decode(""), decode("") };
    }

    /** Restores a string that is stored in scrambled form. */
    private static String decode(String text)
    {
        // Each character is XORed with one of five fixed keys chosen by its position modulo 5; the
        // result is interned.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public NotificationContentGeneratorImpl()
    {
    }

    public ScriptInterpreter getInterpreter()
    {
        return interpreter;
    }

    public void setInterpreter(ScriptInterpreter interpreter)
    {
        this.interpreter = interpreter;
    }

    public Script getPresentationScript()
    {
        return presentationScript;
    }

    public void setPresentationScript(Script presentationScript)
    {
        this.presentationScript = presentationScript;
    }

    public Map<String, ScriptObject> getScriptObjects()
    {
        if (scriptObjects == null)
        {
            scriptObjects = new HashMap<String, ScriptObject>();
        }
        return scriptObjects;
    }

    public void setScriptObjects(Map<String, ScriptObject> scriptObjects)
    {
        this.scriptObjects = scriptObjects;
    }

    public Set<Script> getSubScripts()
    {
        if (subScripts == null)
        {
            subScripts = new HashSet<Script>();
        }
        return subScripts;
    }

    public void setSubScripts(Set<Script> subScripts)
    {
        this.subScripts = subScripts;
    }

    /**
     * Checks whether the event script object is present and holds at least
     * one variable.
     *
     * @return true if the event script object exists and is not empty.
     */
    public boolean isEventScriptObjectValid()
    {
        ScriptObject eventObj = (ScriptObject) getScriptObjects().get(EVENT_OBJ_NAME);
        // False both when nothing is stored under EVENT_OBJ_NAME and when the stored object has an
        // empty variable container.
        return (eventObj != null ? !eventObj.getVariableContainer().isEmpty() : false);
    }

    public ScriptObject getScriptObject(String scriptObjectName)
    {
        return getScriptObjects().get(scriptObjectName);
    }

    public void addScriptObject(ScriptObject scriptObject)
    {
        // An object whose name is already present replaces the earlier one.
        getScriptObjects().put(scriptObject.getName(), scriptObject);
    }

    public void addSubScript(Script subScript)
    {
        // Duplicates, by Script equality, are stored once.
        getSubScripts().add(subScript);
    }

    /**
     * Tells whether an exception was caused by the database: a JDBC or data access error anywhere
     * in its cause chain.
     */
    public static boolean isDatabaseError(Throwable exception)
    {
        // Follows getCause links until null; a throwable that names itself as its cause ends the
        // walk instead of looping. Example: a RuntimeException wrapping a DataAccessException
        // returns true on the second step.
        for (Throwable t = exception; t != null; t = (t.getCause() == t ? null : t.getCause()))
        {
            if (t instanceof java.sql.SQLException
                    || t instanceof org.hibernate.JDBCException
                    || t instanceof org.springframework.dao.DataAccessException)
            {
                return true;
            }
        }
        return false;
    }
    public void generateContent() throws TelviRoIncompleteInitializationException
    {
        // The checks run in a fixed order and stop at the first missing piece; an empty script
        // object map counts as missing.
        if (getInterpreter() == null)
        {
            throw new TelviRoIncompleteInitializationException(TEXT[0]);
        }

        if (getPresentationScript() == null)
        {
            throw new TelviRoIncompleteInitializationException(TEXT[2]);
        }

        if (getScriptObjects().size() <= 0)
        {
            throw new TelviRoIncompleteInitializationException(
                    TEXT[1]);
        }

        // Set the PS on the interpreter
        getInterpreter().setScript(getPresentationScript().getInvoqScript());

        // Set all of the objects on the interpreter prior to interpreting
        for (Iterator iter = getScriptObjects().entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            // Objects come from a HashMap and sub-scripts from a HashSet, so the interpreter
            // receives them in no defined order.
            getInterpreter().addScriptObject((ScriptObject) entry.getValue());
        }

        for (Iterator iter = getSubScripts().iterator(); iter.hasNext();)
        {
            Script element = (Script) iter.next();
            getInterpreter().addSubscript(element.getInvoqScript());
        }

        // Setup the generated content
        getInterpreter().interpret();
    }
    
    public void clear()
    {
        // Afterwards the lazy getters return new empty collections, so generateContent throws
        // until interpreter, script and objects are set again.
        setInterpreter(null);
        setPresentationScript(null);
        setSubScripts(null);
        setScriptObjects(null);
    }
}
