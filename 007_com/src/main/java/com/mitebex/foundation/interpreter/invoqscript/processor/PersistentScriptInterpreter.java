/*
 * Exposes a ScriptTask and its InterpreterContext through the ScriptInterpreter interface, handing
 * object storage, script setup and interpretation on to that context. At construction the
 * interpreter id, the persistence flag and the class-wide ScriptPersistanceService are copied into
 * the context. Because the service is static, setPersistance must run before persistent
 * interpreters are built, or they receive null. The restored flag is passed to setScript and
 * interpret. Methods that reach the context need a non-null task; interpret, terminate, persist,
 * getScriptObjects and getObjectKeys check for a null task first.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterException;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptPersistanceService;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.utility.StringUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PersistentScriptInterpreter extends FoundationObject implements ScriptInterpreter {

	private String scriptInterpreterId = "";
    private ScriptTask task;
    /**
     * Static, so one service is shared by every instance and is read only when the first
     * constructor runs.
     */
    private static ScriptPersistanceService persistance;
    /**
     * Read only when interpret has to build a new task; the first constructor writes its argument
     * into the context, not into this field.
     */
    private boolean persistatentInterpreter;
    private boolean restored = false;


    /**
     * The context stores the service held at this moment, so a later setPersistance does not reach
     * interpreters built earlier. A non-persistent interpreter always gets a null service.
     */
    public PersistentScriptInterpreter(String interpreterId, boolean persistatentInterpreter) {
    	setScriptInterpreterId(interpreterId);
    	setTask(new ScriptTask());
    	InterpreterContext context = getTask().getInterpreterContext();
    	context.setInterpreterId(getScriptInterpreterId());
    	context.setPersistent(persistatentInterpreter);
        if (context.isPersistent()){
        	context.setPersistantService(getPersistance());
        } else {
        	context.setPersistantService(null);
        }
    }

    /**
     * Reuses an existing task as it is, so its context keeps its own persistence flag and service;
     * only the id is copied out.
     */
    public  PersistentScriptInterpreter(ScriptTask task) {
    	setScriptInterpreterId(task.getInterpreterContext().getInterpreterId());
    	setTask(task);
    }

    /**
     * This method adds an object variable to the local list of objects.
     *
     * @param scriptObject ScriptObject
     */
    @Override
    public synchronized void addScriptObject(ScriptObject scriptObject) throws ScriptInterpreterException {
        // Validation runs first, so a null or unnamed object throws before any key is assigned.
        checkValidObject(scriptObject);
        // An object with no key is keyed by this interpreter, e.g. an empty key on interpreter
        // "i1" becomes "i1".
        if (StringUtility.isEmptyString(scriptObject.getObjectKey())) {
        	scriptObject.setObjectKey(getScriptInterpreterId());
        }
        // Every added object is flagged persistent, whatever this interpreter's persistence mode
        // is.
        scriptObject.setPersistent(true);
        getInterpreterContext().addObjectVariable(scriptObject);
    }

    /**
     * This method retrieves the object variable from the local list.
     *
     * @param objectName String
     * @return ScriptObject
     */
    @Override
    public synchronized ScriptObject getScriptObject(String objectName) {

        // Uses the same empty-name message as scriptObjectExist and checkValidObject.
        StringUtility.checkEmptyString(objectName, new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));

        return getInterpreterContext().getObjectVariable(objectName);
    }

    /**
     * This changes the name of an object in the object repository
     * @param  oldObjectName  The object name to be changed
     * @param newObjectName  The new name to be changed to.
     * @return boolean  true if the name was changed successfully, false otherwise
     */
    @Override
    public synchronized boolean changeObjectName(String oldObjectName, String newObjectName){
        return getInterpreterContext().changeObjectName(oldObjectName, newObjectName);
    }

    /**
     * This method checks for the presence of an object in the local list.
     *
     * @param objectName String
     * @return boolean
     */
    @Override
    public boolean scriptObjectExist(String objectName) {

        StringUtility.checkEmptyString(objectName, new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));

        return getInterpreterContext().isObjectVariable(objectName);
    }

    /**
     * The InvoqScript that needs to be processed is specified through this method
     * mInvoqScript InvoqScript
     */
    @Override
    public void setScript(InvoqScript mInvoqScript) throws ScriptInterpreterException {

        // The cast means only InvoqScriptImpl instances are accepted; any other implementation
        // raises ClassCastException. The restored flag tells the context whether the script is
        // being loaded back from a saved state.
        getInterpreterContext().setInvoqScript((InvoqScriptImpl)mInvoqScript, isRestored());

    }

    /**
     * The InvoqScript that needs to be processed runs as a sub-InvoqScript
     * mInvoqScript InvoqScript
     */
    @Override
    public InvoqScript addSubscript(InvoqScript mInvoqScript) throws ScriptInterpreterException{
        // Passing true marks a new subscript; addRestoredSubscript passes false for one being
        // rebuilt from a saved state.
        return getInterpreterContext().addInvoqSubscript((InvoqScriptImpl)mInvoqScript,true);

    }

    @Override
    public InvoqScript addRestoredSubscript(InvoqScript mInvoqScript) throws ScriptInterpreterException{
        return getInterpreterContext().addInvoqSubscript((InvoqScriptImpl)mInvoqScript,false);
    }

    /**
     * Processes the InvoqScript. Once an InvoqScript has been completely processed, the interpret method returns.
     * StateEvent
     */
    @Override
    public StateEvent interpret() {
        StateEvent event = new StateEvent();
        // A missing task is recreated, and the new context takes its persistence mode from this
        // object's field.
        if (getTask() == null) {
        	setTask(new ScriptTask());
        	getInterpreterContext().setPersistent(isPersistatentInterpreter());
        	getTask().setInterpreterContext(getInterpreterContext());
        }
        // The id is read before interpreting, so an empty id can still be filled from the task.
        event.setInterpreterID(getScriptInterpreterId());
        // The event state is the task's own result for this run, with the restored flag passed
        // through.
        event.setState(getTask().interpret(isRestored()));
        return event;
    }

    private void checkValidObject(ScriptObject scriptObject) throws ScriptInterpreterException {
        if (scriptObject == null) {
            throw new ScriptInterpreterException(logString(LogMessages.SCRIPT_OBJECT_INVALID_ERROR));
        }
        StringUtility.checkEmptyString(scriptObject.getName(), new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));
    }

    private ScriptTask getTask() {
        return task;
    }

    public void setTask(ScriptTask mTask) {
        task = mTask;
    }
    
    private InterpreterContext getInterpreterContext() {
    	return getTask().getInterpreterContext();
    }


	@Override
	public final String getScriptInterpreterId() {
		// Fills an empty id lazily from the task, which covers a task whose context carried no id.
		if (StringUtility.isEmptyString(scriptInterpreterId) && (getTask() != null)) {
			scriptInterpreterId = getTask().getInterpreterId();
		}
		return scriptInterpreterId;
	}


	private void setScriptInterpreterId(String interpreterId) {
		this.scriptInterpreterId = interpreterId;
	}

	public static ScriptPersistanceService getPersistance() {
		return persistance;
	}

	public static void setPersistance(ScriptPersistanceService persistance) {
		PersistentScriptInterpreter.persistance = persistance;
	}

	public boolean isPersistatentInterpreter() {
		return persistatentInterpreter;
	}

	public void setPersistatentInterpreter(boolean persistatentInterpreter) {
		this.persistatentInterpreter = persistatentInterpreter;
	}

	/**
	 * Needs a non-null task, because the message is built by the context.
	 */
	private String logString(LogMessages msg, Object... args) {
		return getInterpreterContext().logString(msg, args);
	}

	@Override
	public void terminate() {
		if (getTask() != null) {
			// Only records TERMINATED on the task; what a running interpret does with that state
			// is up to the task.
			getTask().setState(ScriptInterpreterState.TERMINATED);
		}
	}

	public boolean isRestored() {
		return restored;
	}

	public void setRestored(boolean restored) {
		this.restored = restored;
	}

	@Override
	public boolean isSessionPersistent() {
		// Returns true whatever the persistence flag says.
		return true;
	}

	@Override
	public void persist() {
		if (getTask() != null) {
			getTask().persist();
		}
	}

	@Override
	public Map<String, ScriptObject> getScriptObjects() {
		Map<String, ScriptObject> objects = null;
		if (getTask() == null) {
			// With no task, callers get an empty map instead of null.
			objects = new HashMap<String, ScriptObject>(0);
		} else {
			objects = getTask().getAllScriptObjects();
		}
		return objects;
	}

	@Override
	public void setGeneratorId(String generatorId) {
		// Has no null check, so it needs an attached task.
		getTask().getInterpreterContext().setGeneratorId(generatorId);
	}

	@Override
	public Set<String> getObjectKeys() {
		if (getTask() == null) {
			// Same empty-result rule as getScriptObjects when there is no task.
			return new HashSet<String>(0);
		} else {
			return getTask().getInterpreterContext().getCopiedObjectKeys();
		}
	}

}
