/*
 * Persistence of script objects: it saves them one at a time or in bulk, loads them by composite
 * id or by string id, and deletes one object by key and name or all objects under a key.
 */
package com.mitebex.foundation.interpreter.services;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;

import java.util.Collection;

/**
 * Persistence of the script objects.
 */
public interface ScriptObjectService {

    /**
     * Inserts the object or updates the stored one.
     */
    void saveOrUpdateObject(ScriptObject scriptObject);

    /**
     * The same as the single form, for a batch of objects.
     */
    void saveOrUpdateObject(Collection<ScriptObject> scriptObjects);

    /**
     * Looks an object up by its composite id.
     */
    ScriptObject getObject(ScriptObjectId scriptObject);

    /**
     * Looks an object up by its string id.
     */
    ScriptObject getScriptObject(String scriptObjectId);

    /**
     * Deletes the object of the given container (object key) and name.
     */
    void deleteObject(String containerName, String variableName);

    /**
     * Deletes all the objects of the given object key.
     */
    void deleteObjects(String name);
}
