/*
 * Forwards script-object storage calls to the ScriptObjectDAO set through setScriptObjectDAO,
 * which must be set before any other method is called. Only deleteObject does work of its own: it
 * builds a ScriptObjectImpl as a delete key rather than taking an existing object.
 */
package com.mitebex.apex.services.interpreter;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.ScriptObjectDAO;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.interpreter.services.ScriptObjectService;

import java.util.Collection;

public class ScriptObjectServiceImpl extends TelviRoObject implements ScriptObjectService {

    private ScriptObjectDAO scriptObjectDAO;

    public void saveOrUpdateObject(ScriptObject scriptObject) {
        getScriptObjectDAO().saveOrUpdateScriptObject(scriptObject);
    }

    /**
     * This overload passes the whole collection to the DAO in a single call.
     */
    public void saveOrUpdateObject(Collection<ScriptObject> scriptObjects) {
        getScriptObjectDAO().saveOrUpdateScriptObject(scriptObjects);
    }

    /**
     * Looks up by a ScriptObjectId, whereas getScriptObject below looks up by a plain string id.
     */
    public ScriptObject getObject(ScriptObjectId scriptObject) {
        return getScriptObjectDAO().getScriptObject(scriptObject);
    }

    public ScriptObject getScriptObject(String scriptObjectId) {
        return getScriptObjectDAO().getScriptObject(scriptObjectId);
    }

    public void deleteObject(String containerName, String variableName) {
        // Only the object key and name are set on this fresh object; every other field keeps its
        // default.
        ScriptObjectImpl scriptObject = new ScriptObjectImpl();
        scriptObject.setObjectKey(containerName);
        scriptObject.setName(variableName);
        getScriptObjectDAO().deleteScriptObject(scriptObject);
    }

    /**
     * The name is passed straight through, and this class does not decide which objects it
     * matches.
     */
    public void deleteObjects(String name) {
        getScriptObjectDAO().deleteScriptObjects(name);
    }

    public ScriptObjectDAO getScriptObjectDAO() { return scriptObjectDAO; }
    public void setScriptObjectDAO(ScriptObjectDAO scriptObjectDAO) { this.scriptObjectDAO = scriptObjectDAO; }
}
