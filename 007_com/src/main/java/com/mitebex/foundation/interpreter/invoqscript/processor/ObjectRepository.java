package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.utility.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class is the root repository for all Script Objects.  Each ScriptObject 
 * that is added into the system will place a copy in the repository so that they 
 * can be resolved dynamically when they are needed at runtime.
 */
public class ObjectRepository extends FoundationObject {
	private Map<String, ScriptObject> localScriptObject = new HashMap<String, ScriptObject>();
	// This is used to signify the default object that is where all global variables are stored.
	private static final String DEFAULT_OBJECT_NAME = decode("");

	/**
	 * Reverses the XOR encoding of a stored string.
	 */
	private static String decode(String pstrEncoded) {
		char[] lcharValues = pstrEncoded.toCharArray();

		for (int i = 0; i < lcharValues.length; i++) {
			int lintKey;
			switch (i % 5) {
				case 0:
					lintKey = 78;
					break;
				case 1:
					lintKey = 13;
					break;
				case 2:
					lintKey = 29;
					break;
				case 3:
					lintKey = 6;
					break;
				default:
					lintKey = 115;
					break;
			}
			lcharValues[i] = (char) (lcharValues[i] ^ lintKey);
		}

		return new String(lcharValues).intern();
	}

	ScriptObject getObject(String pstrName) throws InvalidScriptVariableException {
		StringUtility.checkEmptyString(pstrName, new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));

		return getObjectWithoutLock(pstrName);
	}

	/**
	 * Renames a script object that already exists, allows for a conversion from the old name to the new name
	 * 
	 * @param pstrOldName
	 * @param pstrNewName
	 * @return true if the rename was successful and false otherwise
	 */
	boolean changeObjectName(String pstrOldName, String pstrNewName) {
		StringUtility.checkEmptyString(pstrNewName, new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));
		StringUtility.checkEmptyString(pstrOldName, new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));
		ScriptObject lobjScriptObject = getLocalScriptObject().get(pstrOldName.toLowerCase());
		
		if (lobjScriptObject != null) {
			getLocalScriptObject().remove(pstrOldName.toLowerCase());
			lobjScriptObject.setName(pstrNewName.toLowerCase());
			getLocalScriptObject().put(pstrNewName.toLowerCase(), lobjScriptObject);
			return true;
		}
		
		return false;
	}


	ScriptObject addObject(String pstrName, Object pobjObject) throws InvalidScriptVariableException {
		if (pobjObject == null) {
			throw new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_CAN_NOT_USE_ERROR));
		}

		StringUtility.checkEmptyString(pstrName, new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));

		return addObjectWithoutLock(pstrName, pobjObject);
	}

	/**
	 * Determines whether a object is a script object or is only a variable
	 * @param pstrObjectName the object to check
	 * @return true if the object is within the repository, false otherwise
	 */
	boolean isObject(String pstrObjectName) {
		StringUtility.checkEmptyString(pstrObjectName, new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));
		return isObjectWithoutLock(pstrObjectName);
	}

	/**
	 * This will allow a variable to be saved into the repository under the object.  If the object name is empty then it will be placed in the global variable repository.
	 * 
	 * @param pstrObjectName - the name of the object or null for a global variable
	 * @param pobjVariable - the variable to use
	 */
	void setScriptVariable(String pstrObjectName, ScriptVariable pobjVariable) {
		if (StringUtility.isEmptyString(pstrObjectName)) {
			getObject(ObjectRepository.DEFAULT_OBJECT_NAME).saveVariable(pobjVariable);
			logDebug(LogMessages.SCRIPT_VAR_ADD_2_REPOSITORY, ObjectRepository.DEFAULT_OBJECT_NAME, pobjVariable.toPrintString());
		} else {
			if (isObjectWithoutLock(pstrObjectName)) {
				ScriptObject lobjScriptObject = getObject(pstrObjectName);
				lobjScriptObject.saveVariable(pobjVariable);
				logDebug(LogMessages.SCRIPT_VAR_ADD_2_REPOSITORY, lobjScriptObject.getName(), pobjVariable.toPrintString());
			} else {
				throw new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_NOT_FOUND_ERROR, pstrObjectName));
			}
		}
	}

	/**
	 * This will allow a variable to be retrieved from the repository under the object.  If the object name is empty then it will be retrieved from the global variable repository.
	 * 
	 * @param pstrObjectName - the name of the object or null for a global variable
	 * @param pstrVariableName - the variable to retrieve
	 */
	ScriptVariable getScriptVariable(String pstrObjectName, String pstrVariableName) throws InvalidScriptVariableException {
		ScriptVariable lobjResult = new ScriptVariable(pstrVariableName);
		
		if (StringUtility.isEmptyString(pstrObjectName)) {
			lobjResult = (ScriptVariable) getObjectWithoutLock(ObjectRepository.DEFAULT_OBJECT_NAME).getVariable(pstrVariableName);
		} else {
			if (isObjectWithoutLock(pstrObjectName)) {
				lobjResult = (ScriptVariable) getObjectWithoutLock(pstrObjectName).getVariable(pstrVariableName);
			} else {
				throw new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_NOT_FOUND_ERROR, pstrObjectName));
			}
		}
		
		return lobjResult;
	}
	
	void removeScriptVariable(String pstrObjectName, String pstrVariableName) throws InvalidScriptVariableException {
		if (StringUtility.isEmptyString(pstrObjectName)) {
			ScriptObject lobjScriptObject = getObjectWithoutLock(ObjectRepository.DEFAULT_OBJECT_NAME);
			lobjScriptObject.removeVariable(pstrVariableName);
			logDebug(LogMessages.SCRIPT_VAR_REMOVE_FROM_REPOSITORY, lobjScriptObject.getName(), pstrVariableName);
		} else {
			if (isObjectWithoutLock(pstrObjectName)) {
				ScriptObject lobjScriptObject = getObjectWithoutLock(pstrObjectName);
				lobjScriptObject.removeVariable(pstrVariableName);
				logDebug(LogMessages.SCRIPT_VAR_REMOVE_FROM_REPOSITORY, lobjScriptObject.getName(), pstrVariableName);
			} else {
				// The variable cannot be found since the object does not exist so just leave it like this.
			}
		}
	}	

	boolean isScriptVariable(String pstrObjectName, String pstrVariableName) {
		boolean lboolRet = false;
		
		if (StringUtility.isEmptyString(pstrObjectName)) {
			lboolRet = getObjectWithoutLock(ObjectRepository.DEFAULT_OBJECT_NAME).variableExists(pstrVariableName);
		} else {
			if (isObjectWithoutLock(pstrObjectName)) {
				if (StringUtility.isEmptyString(pstrVariableName)) {
					lboolRet = getObjectWithoutLock(pstrObjectName) != null;
				} else {
					lboolRet = getObjectWithoutLock(pstrObjectName).variableExists(pstrVariableName);
				}
			}
		}
	
		return lboolRet;
	}

	/**
	 * Creates the generic object to be used by the system.
	 * This will also add a default ID onto the object.
	 * 
	 * @param pstrName - the name of the object
	 * @param pobjObject - the object to use
	 * @return - the script object with its ID set.
	 */
	private ScriptObjectImpl createObject(String pstrName, Object pobjObject) throws InvalidScriptVariableException {
		ScriptObjectImpl lobjReturn = null;

		ScriptObjectId lobjScriptId = new ScriptObjectId();
		lobjScriptId.setName(pstrName.toLowerCase());
		lobjScriptId.setObjectKey(UUID.randomUUID().toString());

		if (pobjObject instanceof ScriptObjectImpl) {
			lobjReturn = (ScriptObjectImpl) pobjObject;
			
			// If the object already has a key then reuse it, otherwise the newly generated UUID is kept
			if (!StringUtility.isEmptyString(lobjReturn.getObjectKey())) {
				lobjScriptId.setObjectKey(lobjReturn.getObjectKey());
			}
		} else {
			StringUtility.checkEmptyString(pstrName, new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));
			lobjReturn = new ScriptObjectImpl();
			lobjReturn.setObject(pobjObject);
		}
		
		lobjReturn.setObjectId(lobjScriptId);

		return lobjReturn;
	}

	/**
	 * This will remove an object from the object repository so that it is no longer found
	 * 
	 * @param pstrObjectName
	 * @return the object removed otherwise null if not removed
	 */
	public ScriptObject removeObject(String pstrObjectName) {
		logDebug(LogMessages.SCRIPT_OBJECT_REMOVE_FROM_REPOSITORY, pstrObjectName);

		return getLocalScriptObject().remove(pstrObjectName);
	}

	/**
	 * Returns true if the object is in the repository or not
	 *
	 * @param pstrObjectName - the name of the object to check
	 * @return true if the object is in the repository or not otherwise false
	 */
	public boolean isScriptObject(String pstrObjectName) {
		boolean lboolReturn = false;

		if (!StringUtility.isEmptyString(pstrObjectName)) {
			lboolReturn = getObjectWithoutLock(pstrObjectName) != null;
		}

		return lboolReturn;
	}

	private ScriptObject addObjectWithoutLock(String pstrName, Object pobjObject) {
		ScriptObjectImpl lobjScriptObject = createObject(pstrName, pobjObject);

		logDebug(LogMessages.SCRIPT_OBJECT_ADD_2_REPOSITORY, lobjScriptObject.getObjectId().toString());

		return getLocalScriptObject().put(lobjScriptObject.getName(), lobjScriptObject);
	}

	private ScriptObject getObjectWithoutLock(String pstrName) {
		pstrName = pstrName.toLowerCase();

		return getLocalScriptObject().get(pstrName);
	}

	private boolean isObjectWithoutLock(String pstrName) {
		pstrName = pstrName.toLowerCase();

		return getLocalScriptObject().get(pstrName) != null;
	}

	private Map<String, ScriptObject> getLocalScriptObject() {
		return localScriptObject;
	}
	
	String toPrintString() {
		StringBuffer buffer = new StringBuffer();
		
		for (ScriptObject object : this.getLocalScriptObject().values()) {
			buffer.append(object.toPrintString());
		}
		
		return buffer.toString();
	}
	
	public Map<String,ScriptObject> getAllScriptObjects() {
		return getLocalScriptObject();
	}
}
