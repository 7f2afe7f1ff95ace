/*
 * Builds notification content by running a presentation script through a ScriptInterpreter.
 * Callers set the interpreter and the script, and add sub-scripts and script objects, before
 * calling generateContent, which declares TelviRoIncompleteInitializationException. clear and
 * isEventScriptObjectValid act on the state gathered by those calls.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

/**
 * Generates the content of a notification by running its presentation script with the script
 * objects of the notification.
 */
public interface NotificationContentGenerator {
    void setInterpreter(ScriptInterpreter interpreter);
    void setPresentationScript(Script presentationScript);
    void addSubScript(Script subScript);
    void clear();
    void addScriptObject(ScriptObject scriptObject);
    boolean isEventScriptObjectValid();
    void generateContent() throws TelviRoIncompleteInitializationException;
}
