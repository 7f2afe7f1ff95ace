/*
 * Exposes a ScriptTask and its InterpreterContext through the ScriptInterpreter interface, passing
 * object registration, script and subscript loading, persistence and execution on to that context
 * and task. One constructor builds a new task whose context gets this id and the persistence flag.
 * The other adopts an existing task and takes the id from its context. A single static persistence
 * service is shared by every instance and is handed to new contexts only when they are persistent.
 * The restored flag should be set before setScript and interpret, since both pass it on.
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

/**
 * The PersistentScriptInterpreter is responsible for interpreting the
 * script, and returning the results back.<br />
 * This implementation is used when the script requires persistence.
 */
public class PersistentScriptInterpreter extends FoundationObject implements ScriptInterpreter {
   /**
    * Starts empty for the task-based constructor until set; getScriptInterpreterId falls back to
    * the task's context id while it stays empty.
    */
   private String scriptInterpreterId = "";
   private ScriptTask task;
   /**
    * Static, so setPersistance affects every instance, but the first constructor reads it once, so
    * it must be set before persistent interpreters are created.
    */
   private static ScriptPersistanceService persistance = null;
   /**
    * Neither constructor sets this; it is only read by interpret when it has to build a
    * replacement task.
    */
   private boolean persistatentInterpreter;
   /**
    * Starts false in both constructors and is passed to both setScript and interpret.
    */
   private boolean restored;

   public PersistentScriptInterpreter(String identifier, boolean persistant) {
      restored = false;
      setScriptInterpreterId(identifier);
      setTask(new ScriptTask());
      // ScriptTask.getInterpreterContext creates the context on first access and points the parser
      // and node variable at it, so this call also wires those up.
      InterpreterContext context = getTask().getInterpreterContext();
      context.setInterpreterId(getScriptInterpreterId());
      context.setPersistent(persistant);
      // A non-persistent context gets a null service explicitly, so a later setPersistance call
      // never reaches it.
      if (context.isPersistent()) {
         context.setPersistantService(getPersistance());
      } else
         context.setPersistantService(null);
   }

   /**
    * The id is copied from the given task's context, and its persistence settings are left as they
    * are.
    */
   public PersistentScriptInterpreter(ScriptTask scriptTask) {
      restored = false;
      setScriptInterpreterId(scriptTask.getInterpreterContext().getInterpreterId());
      setTask(scriptTask);
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter
    *      #addScriptObject(com.mitebex
    *      .foundation.interpreter.invoqscript.ScriptObject)
    */
   @Override
   public synchronized void addScriptObject(ScriptObject scriptObject)
            throws ScriptInterpreterException {
      // Check for valid ScriptObject properties
      checkValidObject(scriptObject);
      // An object without a key is keyed by this interpreter's id.
      if (StringUtility.isEmptyString(scriptObject.getObjectKey())) {
         scriptObject.setObjectKey(getScriptInterpreterId());
      }
      // Every object added through this class is marked persistent, whatever flag it had before.
      scriptObject.setPersistent(true);
      getInterpreterContext().addObjectVariable(scriptObject);
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter
    *      #getScriptObject(java.lang.String)
    */
   @Override
   public synchronized ScriptObject getScriptObject(String objectName) {
      // An empty name is checked before the context is asked, with the supplied exception as the
      // failure.
      StringUtility.checkEmptyString(objectName, new InvalidScriptVariableException(
               logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));

      return getInterpreterContext().getObjectVariable(objectName);
   }

   @Override
   public synchronized boolean changeObjectName(String oldName, String newName) {
      return getInterpreterContext().changeObjectName(oldName, newName);
   }

   @Override
   public boolean scriptObjectExist(String objectName) {
      StringUtility.checkEmptyString(objectName, new InvalidScriptVariableException(
               logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));

      return getInterpreterContext().isObjectVariable(objectName);
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#setScript(InvoqScript)
    */
   @Override
   public void setScript(InvoqScript script) throws ScriptInterpreterException {
      // The cast accepts only InvoqScriptImpl instances; any other implementation raises
      // ClassCastException.
      getInterpreterContext().setInvoqScript((InvoqScriptImpl) script, isRestored());
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#addSubscript(com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript)
    */
   @Override
   public InvoqScript addSubscript(InvoqScript script) throws ScriptInterpreterException {
      // True here and false in addRestoredSubscript is the only difference between the two
      // methods.
      return getInterpreterContext().addInvoqSubscript((InvoqScriptImpl) script, true);
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#addRestoredSubscript(com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript)
    */
   @Override
   public InvoqScript addRestoredSubscript(InvoqScript script) throws ScriptInterpreterException {
      return getInterpreterContext().addInvoqSubscript((InvoqScriptImpl) script, false);
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#interpret()
    */
   @Override
   public StateEvent interpret() {
      StateEvent event = new StateEvent();

      // Both constructors set a task, so this branch runs only after setTask(null).
      // getInterpreterContext then returns the new task's lazily created context, which gets the
      // persistence flag and is registered again on the same task. The id and service are not
      // copied in.
      if (getTask() == null) {
         setTask(new ScriptTask());
         getInterpreterContext().setPersistent(isPersistatentInterpreter());
         getTask().setInterpreterContext(getInterpreterContext());
      }

      event.setInterpreterID(getScriptInterpreterId());
      // Blocks in the task's queue loop until it ends, then reports the final state.
      event.setState(getTask().interpret(isRestored()));

      return event;
   }

   /**
    * Check to make sure this is a valid ScriptObject at least on the surface
    * level.<br />
    * 
    * @throws ScriptInterpreterException
    *            if not valid
    */
   private void checkValidObject(ScriptObject object) throws ScriptInterpreterException {
      // A null object is rejected before its name is read, which would otherwise throw
      // NullPointerException.
      if (object == null)
         throw new ScriptInterpreterException(logString(LogMessages.SCRIPT_OBJECT_INVALID_ERROR));

      StringUtility.checkEmptyString(object.getName(), new InvalidScriptVariableException(
               logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));
   }

   private ScriptTask getTask() {
      return task;
   }

   public void setTask(ScriptTask task) {
      this.task = task;
   }

   /**
    * Requires a task to be present; every caller that reaches this assumes one.
    */
   private InterpreterContext getInterpreterContext() {
      return getTask().getInterpreterContext();
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#getScriptInterpreterId()
    */
   @Override
   public final String getScriptInterpreterId() {
      // Fills an empty id from the task's context once and then keeps it.
      if (StringUtility.isEmptyString(scriptInterpreterId) && (getTask() != null)) {
         scriptInterpreterId = getTask().getInterpreterId();
      }

      return scriptInterpreterId;
   }

   private void setScriptInterpreterId(String scriptInterpreterId) {
      this.scriptInterpreterId = scriptInterpreterId;
   }

   /**
    * @return the persistance
    */
   public static ScriptPersistanceService getPersistance() {
      return persistance;
   }

   /**
    * @param persistance
    *           the persistance to set
    */
   public static void setPersistance(ScriptPersistanceService persistance) {
      PersistentScriptInterpreter.persistance = persistance;
   }

   /**
    * @return the persistatentInterpreter
    */
   public boolean isPersistatentInterpreter() {
      return persistatentInterpreter;
   }

   /**
    * @param synchInterpreter
    *           the persistatentInterpreter to set
    */
   public void setPersistatentInterpreter(boolean synchInterpreter) {
      persistatentInterpreter = synchInterpreter;
   }

   /**
    * Messages are formatted by the task's context.
    */
   private String logString(LogMessages logRef, Object... params) {
      return getInterpreterContext().logString(logRef, params);
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#terminate()
    */
   @Override
   public void terminate() {
      // Only enqueues a TERMINATED request; the running task acts on it the next time it checks
      // its queue.
      if (getTask() != null)
         getTask().setState(ScriptInterpreterState.TERMINATED);
   }

   /**
    * @return the restored
    */
   public boolean isRestored() {
      return restored;
   }

   /**
    * @param restored
    *           the restored to set
    */
   public void setRestored(boolean restored) {
      this.restored = restored;
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#isSessionPersistent()
    */
   @Override
   public boolean isSessionPersistent() {
      // Always true for this class, independent of the persistent flag.
      return true;
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#persist()
    */
   @Override
   public void persist() {
      if (getTask() != null)
         getTask().persist();
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#getScriptObjects()
    */
   @Override
   public Map<String, ScriptObject> getScriptObjects() {
      Map<String, ScriptObject> objects = null;
      // Without a task, callers get an empty map instead of null.
      if (getTask() == null) {
         objects = new HashMap<String, ScriptObject>(0);
      } else {
         objects = getTask().getAllScriptObjects();
      }

      return objects;
   }

   /**
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#setGeneratorId(java.lang.String)
    */
   @Override
   public void setGeneratorId(String generatorId) {
      // Assumes a task is present.
      getTask().getInterpreterContext().setGeneratorId(generatorId);
   }

   /*
    * (non-Javadoc)
    * @see com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter#getObjectKeys()
    */
	@Override
	public Set<String> getObjectKeys() {
		// Returns an empty set when there is no task; otherwise the keys come from the context.
		if (getTask() == null) {
			return new HashSet<String>(0);
		} else {
			return getTask().getInterpreterContext().getCopiedObjectKeys();
		}
	}

}
