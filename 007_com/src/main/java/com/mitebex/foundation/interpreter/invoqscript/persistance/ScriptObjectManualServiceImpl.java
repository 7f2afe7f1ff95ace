/*
 * Exposes manual script-object operations (fetch by key, save, delete one object, delete every
 * object under a key) by forwarding each call to an injected ScriptPersistanceService, which
 * setPersistance must supply before use.
 */
package com.mitebex.foundation.interpreter.invoqscript.persistance;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectManualService;
import com.mitebex.foundation.utility.StringUtility;

public class ScriptObjectManualServiceImpl extends FoundationObject implements ScriptObjectManualService {

	private ScriptPersistanceService persistance;

	/**
	 * removes the script objects with the given key
	 */
	public void deleteScriptObjects(String objectKey) {
		// The key is checked with checkEmptyString here because
		// ScriptPersistanceService.deleteScriptObjects hands it straight to the object service
		// with no check of its own.
		StringUtility.checkEmptyString(objectKey, logString(LogMessages.SCRIPT_OBJECT_EMPTY_ID_ERROR));
		getPersistance().deleteScriptObjects(objectKey);
	}

	
	/**
	 * returns the script object with the given key
	 */
	public ScriptObject getScriptObject(String key) {
		// The empty-key check for this path runs inside ScriptPersistanceService.getScriptObject.
		return getPersistance().getScriptObject(key);
	}

	/**
	 * saves the script object
	 */
	public void saveScriptObject(ScriptObject scriptObj) {
		// The persistence service runs ensureValidParameter on the object before storing it.
		getPersistance().saveOrUpdateObject(scriptObj);
	}

	public ScriptPersistanceService getPersistance() {
		return persistance;
	}

	public void deleteScriptObject(ScriptObject scriptObj) {
		// The object is deleted by its key and name, so scriptObj must not be null.
		getPersistance().deleteScriptObject(scriptObj);
	}


	public void setPersistance(ScriptPersistanceService persistance) {
		this.persistance = persistance;
	}	
}
