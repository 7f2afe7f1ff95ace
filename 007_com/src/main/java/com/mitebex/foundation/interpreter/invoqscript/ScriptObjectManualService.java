/*
 * Administrative access to persisted script objects, by key or by object.
 */
package com.mitebex.foundation.interpreter.invoqscript;

/**
 * Manual access to the persisted script objects.
 */
public interface ScriptObjectManualService {

    /**
     * Removes the script objects with the given object key.
     */
    void deleteScriptObjects(String objectKey);

    /**
     * Loads the persisted object stored under the key.
     */
    ScriptObject getScriptObject(String key);

    /**
     * Persists the object.
     */
    void saveScriptObject(ScriptObject scriptObj);

    /**
     * Removes this one persisted object.
     */
    void deleteScriptObject(ScriptObject scriptObj);
}
