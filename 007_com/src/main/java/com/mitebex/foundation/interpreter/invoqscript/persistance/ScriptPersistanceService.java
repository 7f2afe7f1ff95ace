package com.mitebex.foundation.interpreter.invoqscript.persistance;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.services.ScriptContextService;
import com.mitebex.foundation.interpreter.services.ScriptObjectService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * ScriptPersistanceService is the one stop shop for ScriptContext and ScriptObject
 * persistance.
 * @see InterpreterContext
 * @see ScriptObjectService
 * @see ScriptContextService
 */
public class ScriptPersistanceService extends FoundationObject {
	
	

    private ScriptObjectService objectService;
    private ScriptContextService contextService;

    /**
     * Saves the persistable ScriptObject.
     * 
     */
    public void saveOrUpdateObject(ScriptObject obj) {
        ensureValidParameter(obj);
        getObjectService().saveOrUpdateObject(obj);
    }


    /**
     * Removes the objects based on the specified object key.
     * @param objectKey
     */
    public void deleteScriptObjects(String objectKey) {
        getObjectService().deleteObjects(objectKey);
    }


    /**
     * @return ScriptObject based on the object key.
     */
    public ScriptObject getScriptObject(String objectKey) {
		StringUtility.checkEmptyString(objectKey, logString(LogMessages.SCRIPT_OBJECT_EMPTY_ID_ERROR));
        return getObjectService().getScriptObject(objectKey);
    }

    /**
     * Saves or updates the script context of a ScriptInterpreter. A null context is ignored.
     * 
     * @param context to be persisted.
     */
    public void saveScriptContext(InterpreterContext context) {
        if (context != null) {
        	getContextService().saveOrUpdateScriptContext(context);
        }
    }

    /**
     * 
     * Return a collection of the persisted Interpreter IDs.
     */
    public Collection<String> getAllPersistedInterpreterIDs() throws ScriptPersistanceException {
        return getContextService().getAllPersistedInterpreterIDs();
    }

    /**
     * 
     * @return the persisted InterpreterContext with the given id.
     */
    public InterpreterContext getScriptContext(String Id) {
        return getContextService().getScriptContext(Id);
    }

    /**
     * Returns a list of script contexts that are ready to run.
     * @param zclassFilter
     * @param pageSize - the number of objects to retrieve
     * @return - a List of InterpreterContext
     */
    public List<InterpreterContext> getRunableScriptContextList(String zclassFilter, int pageSize) {
        return getContextService().getRunableScriptContextList(zclassFilter, pageSize);
    }

    /**
     * @return Returns the objectService.
     */
    public ScriptObjectService getObjectService() {
        return objectService;
    }

    /**
     * @param objectService The objectService to set.
     */
    public void setObjectService(ScriptObjectService objectService) {
        this.objectService = objectService;
    }

    /**
     * @return Returns the contextService.
     */
    public ScriptContextService getContextService() {
        return contextService;
    }

    /**
     * @param contextService The contextService to set.
     */
    public void setContextService(ScriptContextService contextService) {
        this.contextService = contextService;
    }

    /**
     * Wakes up the interpreters with the given ids.
     */
    public void wakeupInterpreters(Set<String> ids) {
        getContextService().wakeupInterpreters(ids);
    }

    /**
     * 
     * Remove the persisted Script Interpreter
     */
    public void deleteInterpreter(String id) {
        getContextService().deleteInterpreter(id);
    }

    /**
     * Remove the persisted ScriptObject
     * @param object A ScriptObject
     */
	public void deleteScriptObject(ScriptObject object) {
		getObjectService().deleteObject(object.getObjectKey(), object.getName());
		
	}
	/** Control flag shared by the classes of this package; zero in a normal run. */
	public static  int flag;
}
