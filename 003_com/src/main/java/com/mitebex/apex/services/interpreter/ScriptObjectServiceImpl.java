/*
 * Forwards script object save, lookup and delete requests to a ScriptObjectDAO set through
 * setScriptObjectDAO. Every method except the accessors reads the DAO through getScriptObjectDAO,
 * so the setter must run first. Only deleteObject does work of its own, building an object that
 * carries the key for the DAO.
 */
package com.mitebex.apex.services.interpreter;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.ScriptObjectDAO;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.interpreter.services.ScriptObjectService;

import java.util.Collection;

/**********************************************************************
 * The ScriptObjectService handles persistence of ScriptObject objects.
 */
public class ScriptObjectServiceImpl
    extends TelviRoObject
    implements ScriptObjectService
{

    private ScriptObjectDAO scriptObjectDAO;

    public void saveOrUpdateObject( ScriptObject object )
    {
        getScriptObjectDAO().saveOrUpdateScriptObject( object );
    }

    /**
     * Overload for many objects; the whole collection goes to the DAO in one call rather than one
     * call per object.
     */
    public void saveOrUpdateObject( Collection<ScriptObject> objects )
    {
        getScriptObjectDAO().saveOrUpdateScriptObject(objects);
    }

    public ScriptObject getObject( ScriptObjectId id )
    {
        return getScriptObjectDAO().getScriptObject( id );
    }
    
    public ScriptObject getScriptObject(String processId)
    {
    	return getScriptObjectDAO().getScriptObject(processId);
    }

    /**
     * Builds a transient ScriptObjectImpl with only its object key and name set. For example,
     * deleteObject("p1", "total") hands the DAO an object keyed p1 and named total.
     */
    public void deleteObject( String processId, String objectName )
    {
        ScriptObjectImpl object = new ScriptObjectImpl();
        object.setObjectKey(processId);
        object.setName(objectName);
       getScriptObjectDAO().deleteScriptObject(object);
    }
    
    /**
     * Takes only the process id, so the DAO decides which objects under that key are removed.
     */
    public void deleteObjects(String processId)
    {
    	getScriptObjectDAO().deleteScriptObjects(processId);
    }

    public ScriptObjectDAO getScriptObjectDAO()
    {
        return scriptObjectDAO;
    }

    public void setScriptObjectDAO( ScriptObjectDAO scriptObjectDAO )
    {
        this.scriptObjectDAO = scriptObjectDAO;
    }

}
