/*
 * Declares persistence for ScriptObject instances: save or update one object or a collection, look
 * one up by ScriptObjectId or by persist name, and delete a loaded object or go by a persist name.
 * Every operation reports failure with ScriptPersistanceException.
 */
package com.mitebex.apex.dao;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;

import java.util.Collection;

public abstract interface ScriptObjectDAO {
	public abstract void saveOrUpdateScriptObject(
			ScriptObject scriptObject) throws ScriptPersistanceException;
	
	public abstract void saveOrUpdateScriptObject(
			Collection<ScriptObject> scriptObjectList) throws ScriptPersistanceException;
	
	public abstract ScriptObject getScriptObject(ScriptObjectId id)
			throws ScriptPersistanceException;

	public ScriptObject getScriptObject(String persistName) throws ScriptPersistanceException;
	
	public abstract void deleteScriptObject(ScriptObject scriptObject)
			throws ScriptPersistanceException;

	public void deleteScriptObjects(String persistName) throws ScriptPersistanceException;
}
