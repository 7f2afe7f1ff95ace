package com.mitebex.apex.model.notifications;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

public interface NotificationContentGenerator {
    void setPresentationScript(Script presentationScript);
    void addSubScript(Script subScript);
    void clear();
    void addScriptObject(ScriptObject scriptObject);
    boolean isEventScriptObjectValid();
    void generateContent() throws TelviRoIncompleteInitializationException;
}
