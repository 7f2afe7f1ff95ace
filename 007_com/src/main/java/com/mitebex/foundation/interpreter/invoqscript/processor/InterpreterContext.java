package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidCallStackException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterException;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptPersistanceService;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for variables and state information for a single script
 * interpreter. This does not contain the static imported script instructions,
 * those are stored in the "InvoqScript" interface. This contains the variables
 * scoped for this interpreter instance and the current line of execution etc.
 * The InterpreterContext can be persisted and then restored to enable
 * interruption and persisting of scripts.
 * 
 */
@SuppressWarnings("unchecked")
public class InterpreterContext extends FoundationObject {
    private long id;
    private String generatorId;
    private String interpreterId;
    private List<ScriptForStackElement> forControlStack;
    private List<ScriptCallStackElement> callControlStack;
    private List<ScriptJumpStackElement> jumpCallStack;
    private List<Integer> whileControlStack;
    private Date wakeupTime = new Date();
    private boolean startNow = false;
    private Set<String> objectKeys;

    public static final int BEGIN_LINE_NUMBER = 1; // starting line number

    // property and runtime scripts
    private final Map<String, InvoqScriptImpl> scripts = new HashMap<String, InvoqScriptImpl>();
    private ObjectRepository objectRepository; // all Object type variables
    private boolean persistent;
    private long sleepTime;

    private ScriptPersistanceService persistantService;

    public InterpreterContext() {
        super();
    }

    /**
     * Add a new Object, which includes a variable for the script interpreter
     * context. This variable can be accessed by other scripts an is normally an
     * object that needs to be persisted or some static value from the system
     * repository.
     * 
     * @param object
     *            a new Object
     */
    public void addObjectVariable(final ScriptObject object) {
        if (object == null) {
            throw new InvalidScriptVariableException(
                    this.logString(LogMessages.SCRIPT_OBJECT_CAN_NOT_USE_ERROR));
        }
        final ScriptObject previous = getObjectRepository().addObject(
                object.getName(), object);
        if (previous != null) {
            getObjectKeys().remove(previous.getObjectKey());
        }
        getObjectKeys().add(object.getObjectKey());
    }

    public boolean changeObjectName(final String oldObjectName,
            final String newObjectName) {
        return getObjectRepository().changeObjectName(oldObjectName,
                newObjectName);
    }

    /**
     * Get an Object by object name identifier.
     * 
     * @param objectName
     *            object name to retrieve
     * @return Object stored in context
     */
    public ScriptObject getObjectVariable(final String objectName) {
        StringUtility.checkEmptyString(
                objectName,
                new InvalidScriptVariableException(
                        this.logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));
        return getObjectRepository().getObject(objectName);
    }

    /**
     * Checks Objects by object name identifier.
     * 
     * @param objectName
     *            object name to retrieve
     * @return true if objectName exists.
     */
    public boolean isObjectVariable(final String objectName) {
        StringUtility.checkEmptyString(
                objectName,
                new InvalidScriptVariableException(
                        this.logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));
        return getObjectRepository().isObject(objectName);
    }

    /**
     * Remove an Object by object name identifier.
     * 
     * @param objectName
     *            object name to remove
     */
    public void removeObjectVariable(final String objectName) {
        StringUtility.checkEmptyString(
                objectName,
                new InvalidScriptVariableException(
                        this.logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR)));
        getObjectRepository().removeObject(objectName);
    }

    /**
     * Set the current script to run during this interpretation session.
     * 
     * @param invoqscript
     *            script to run
     * @param skipStackInit
     *            true to leave the call and jump stacks untouched
     */
    public void setInvoqScript(final InvoqScript invoqscript,
            final boolean skipStackInit) throws ScriptInterpreterException {
        if (getInvoqScript() != null) {
            throw new ScriptInterpreterException(
                    logString(LogMessages.INTER_SCRIPT_REDEFINE_ERROR));
        }

        ensureValidParameter(invoqscript);
        final InvoqScriptImpl subScript = (InvoqScriptImpl) invoqscript;
        if (getScripts().containsKey(subScript.getName())) {
            throw new ScriptInterpreterException(
                    logString(LogMessages.INTER_TRY_ADD_DUPLICATE_SCRIPT_ERROR,
                            subScript.getName()));
        }
        getScripts().put(subScript.getName(), (InvoqScriptImpl) invoqscript);

        if (!skipStackInit) {
            // create call & jump management stacks
            final ScriptCallStackElement callStackElem = new ScriptCallStackElement();
            callStackElem.setCurrentLine(BEGIN_LINE_NUMBER);
            callStackElem.setScriptId(subScript.getName());
            pushCallControlStack(callStackElem);

            final ScriptJumpStackElement jumpStackElem = new ScriptJumpStackElement();
            jumpStackElem.setExceptions(new ArrayList<Integer>());
            jumpStackElem.setLines(new ArrayList<Integer>());
            pushJumpCallStack(jumpStackElem);
        }
    }

    /**
     * Start running a subscript by pushing new call and jump stack elements.
     * 
     * @param invoqscript
     *            script to run
     */
    public void startSubscript(final InvoqScript invoqscript) {

        ensureValidParameter(invoqscript);
        final InvoqScriptImpl subScript = (InvoqScriptImpl) invoqscript;
        final ScriptCallStackElement callStackElem = new ScriptCallStackElement();
        callStackElem.setCurrentLine(BEGIN_LINE_NUMBER);
        callStackElem.setScriptId(subScript.getName());
        pushCallControlStack(callStackElem);

        final ScriptJumpStackElement jumpStackElem = new ScriptJumpStackElement();
        jumpStackElem.setExceptions(new ArrayList<Integer>());
        jumpStackElem.setLines(new ArrayList<Integer>());
        pushJumpCallStack(jumpStackElem);
    }

    /**
     * Ends the running subscript and returns to the calling script.
     * @param task
     *            task running the scripts
     * @return true if a subscript was ended
     */
    public boolean endSubscript(final ScriptTask task) {
        boolean done = false;
        // always keep the root script on the stack
        if (getCallControlStack().size() > 1) {
            popCallControlStack();
            if (getJumpCallStack().size() > 1) {
                popJumpCallStack();
            }
            final int currLine = getCurrentLine();
            // preparse from the first line, then restore the current line
            setCurrentLine(BEGIN_LINE_NUMBER);
            task.preparseScript();
            setCurrentLine(currLine);
            task.setState(ScriptInterpreterState.RUNNING);
            done = true;
        }
        return done;
    }

    public InvoqScript addInvoqSubscript(final InvoqScript script,
            final boolean isRunning) throws ScriptInterpreterException {
        ensureValidParameter(script);
        final InvoqScriptImpl subScript = (InvoqScriptImpl) script;
        if (isRunning) {
            checkValidToAddRemoveScript(subScript.getName());
        }

        return getScripts().put(subScript.getName(), subScript);
    }

    /**
     * Gets the current script for this interpreter session.
     * 
     * @return the current script that will be/was run
     */
    public InvoqScript getInvoqScript() {
        InvoqScript script = null;
        if (this.getCallControlStack().size() > 0) {
            final ScriptCallStackElement callStackElem = this
                    .peekCallControlStack();
            script = getScripts().get(callStackElem.getScriptId());
        }

        return script;
    }

    public List<String> getExecutionScript() {
        final InvoqScriptImpl script = (InvoqScriptImpl) getInvoqScript();
        if (script == null) {
            throw new ScriptInterpreterException(
                    logString(LogMessages.INTER_NO_SCRIPT_ERROR));
        } else {
            return script.getExecutionScript();
        }
    }

    public List<String> getImportedClasses() {
        final InvoqScriptImpl script = (InvoqScriptImpl) getInvoqScript();
        if (script == null) {
            throw new ScriptInterpreterException(
                    logString(LogMessages.INTER_NO_SCRIPT_ERROR));
        } else {
            return script.getImportedClasses();
        }
    }

    /**
     * Set the current line number for execution.
     * 
     * @param lineNumber
     *            the line number, must be positive
     */
    public void setCurrentLine(final int lineNumber) {
        assert lineNumber > 0;
        final ScriptCallStackElement callStackElem = this
                .peekCallControlStack();
        callStackElem.setCurrentLine(lineNumber);
    }

    /**
     * the current line number for execution.
     * 
     * @return the current line number of the running script
     */
    public int getCurrentLine() {
        final ScriptCallStackElement callStackElem = this
                .peekCallControlStack();
        return callStackElem.getCurrentLine();
    }

    /**
     * Restores this context into a new persistent interpreter.
     * @param restoreId    identifier of the context to restore (not used)
     * @return             restored interpreter
     */
    public PersistentScriptInterpreter restore(final String restoreId) {
        this.setPersistent(true);
        final ScriptTask scriptTask = new ScriptTask();
        scriptTask.setInterpreterContext(this);
        final PersistentScriptInterpreter tempInterpreter = new PersistentScriptInterpreter(
                scriptTask);
        tempInterpreter.setRestored(true);
        return tempInterpreter;
    }

    public void pushForElement(final ScriptForStackElement forStackElem) {
        this.pushForControlStack(forStackElem);
    }

    public void popForElement() {
        this.popForControlStack();
    }

    public ScriptForStackElement peekCurrentForElement() {
        return this.peekForControlStack();
    }

    public void pushWhileElement(final Integer lineNumber) {
        this.pushWhileControlStack(lineNumber);
    }

    public boolean isEmptyWhileElement() {
        return this.getWhileControlStack().isEmpty();
    }

    public Integer popWhileElement() {
        return this.popWhileControlStack();
    }

    // Variable passing between scripts.

    /**
     * Set the reference to a script predefined pseudo variable.
     * 
     * @param objectName
     *            unique identifier of requesting object
     * @param variable
     *            the variable
     */
    public void setScriptVariable(final String objectName,
            final ScriptVariable variable) {
        getObjectRepository().setScriptVariable(objectName, variable);
    }

    /**
     * Get a reference to a script predefined pseudo variable that was set by a
     * different script. The objectName identifies the script that set the
     * object.
     * 
     * @param objectName
     *            unique identifier of requesting object
     * @param variableName
     *            the name of the pseudo variable
     * @return the object affiliated with the specified name
     */
    public ScriptVariable getScriptVariable(final String objectName,
            final String variableName) {
        return getObjectRepository().getScriptVariable(objectName, variableName);
    }

    /**
     * Removes the reference to a script predefined pseudo variable.
     * 
     * @param objectName
     *            unique identifier of requesting object
     * @param variableName
     *            the name of the pseudo variable
     */
    public void removeScriptVariable(final String objectName,
            final String variableName) {
        getObjectRepository().removeScriptVariable(objectName, variableName);
    }

    /**
     * Looks for a reference to a script predefined pseudo variable that was set
     * by a different script. The objectName identifies the script that set the
     * object.
     * 
     * @param objectName
     *            unique identifier of requesting object
     * @param variableName
     *            the name of the pseudo variable
     * @return true if variableName found false otherwise
     */
    public boolean isScriptVariable(final String objectName,
            final String variableName) {
        return getObjectRepository().isScriptVariable(objectName, variableName);
    }

    /**
     * Checks if the requested name is a script object.
     * 
     * @param name
     *            the name to check for
     * @return true can be used object
     */
    public boolean isScriptObject(final String name) {
        return getObjectRepository().isScriptObject(name);
    }

    public String toPrintString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(strings[2]);
        buffer.append(getInterpreterId());
        buffer.append(strings[1]);
        buffer.append(getInvoqScript().getName());
        buffer.append(strings[0]);
        buffer.append(getCurrentLine());
        buffer.append(strings[3]);
        buffer.append(getObjectRepository().toPrintString());
        return buffer.toString();
    }

    /**
     * Gets reference to the interpretation session's InvoqScript object
     * repository.
     * 
     * @return repository reference
     */
    public ObjectRepository getObjectRepository()
            throws ScriptInterpreterException {
        if (objectRepository == null) {
            objectRepository = new ObjectRepository();
        }
        return objectRepository;
    }

    public Map<String, InvoqScriptImpl> getScripts() {
        return scripts;
    }

    public void wakeupInterpreters(final Set<String> globalVariableNames) {
        getPersistantService().wakeupInterpreters(globalVariableNames);
    }

    public String getRunningScriptNames() {
        final StringBuffer buffer = new StringBuffer();
        if (this.getInvoqScript() != null) {
            buffer.append("");
            buffer.append(this.getInvoqScript().getName());
            buffer.append("");
        }

        for (final String scriptName : this.getScripts().keySet()) {
            buffer.append("");
            buffer.append(scriptName);
            buffer.append("");
        }
        return buffer.toString();
    }

    private void checkValidToAddRemoveScript(final String subScriptName) {
        for (final ScriptCallStackElement elem : this.getCallControlStack()) {
            if (subScriptName.equalsIgnoreCase(elem.getScriptId())) {
                throw new ScriptInterpreterException(
                        this.logString(LogMessages.INTER_CAN_NOT_ADD_REMOVE,
                                subScriptName));
            }
        }
    }

    // --- getter and setter methods -----------------------------

    /**
     * @return persistent
     */
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(final boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * @return sleep time
     */
    public long getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(final long sleepTime) {
        final Date now = new Date();
        this.setWakeupTime(new Date(now.getTime() + sleepTime));
        this.sleepTime = sleepTime;
    }

    public void save() {
        this.getPersistantService().saveScriptContext(this);
    }

    public void setPersistantService(final ScriptPersistanceService persistantService) {
        this.persistantService = persistantService;
    }

    private ScriptPersistanceService getPersistantService() {
        return this.persistantService;
    }

    public List<ScriptCallStackElement> getCallControlStack() {
        if (callControlStack == null) {
            callControlStack = new ArrayList<ScriptCallStackElement>();
        }
        return callControlStack;
    }

    public void setCallControlStack(final List<ScriptCallStackElement> stack) {
        this.callControlStack = stack;
    }

    public List<ScriptForStackElement> getForControlStack() {
        if (forControlStack == null) {
            forControlStack = new ArrayList<ScriptForStackElement>();
        }
        return forControlStack;
    }

    public void setForControlStack(final List<ScriptForStackElement> stack) {
        this.forControlStack = stack;
    }

    public List<Integer> getWhileControlStack() {
        if (whileControlStack == null) {
            whileControlStack = new ArrayList<Integer>();
        }
        return whileControlStack;
    }

    public void setWhileControlStack(final List<Integer> stack) {
        this.whileControlStack = stack;
    }

    public List<ScriptJumpStackElement> getJumpCallStack() {
        if (jumpCallStack == null) {
            jumpCallStack = new ArrayList<ScriptJumpStackElement>();
        }
        return jumpCallStack;
    }

    public void setJumpCallStack(final List<ScriptJumpStackElement> stack) {
        this.jumpCallStack = stack;
    }

    /**
     * @return wakeupTime
     */
    public Date getWakeupTime() {
        return wakeupTime;
    }

    /**
     * @param wakeupTime
     *            the wakeupTime to set
     */
    public void setWakeupTime(final Date wakeupTime) {
        this.wakeupTime = wakeupTime;
    }

    /**
     * @return startNow
     */
    public boolean isStartNow() {
        return startNow;
    }

    /**
     * @param startNow
     *            the startNow to set
     */
    public void setStartNow(final boolean startNow) {
        this.startNow = startNow;
    }

    /**
     * @return generatorId
     */
    public String getGeneratorId() {
        return generatorId;
    }

    public void setGeneratorId(final String generatorId) {
        this.generatorId = generatorId;
    }

    public Set<String> getObjectKeys() {
        if (objectKeys == null) {
            objectKeys = new HashSet<String>();
        }
        return objectKeys;
    }

    /**
     * @return copy of object keys
     */
    public Set<String> getCopiedObjectKeys() {
        final Set<String> objectKeysToReturn = new HashSet<String>();
        if (objectKeys != null) {
            objectKeysToReturn.addAll(objectKeys);
        }
        return objectKeysToReturn;
    }

    /**
     * @param objectKeys
     *            the objectKeys to set
     */
    public void setObjectKeys(final Set<String> objectKeys) {
        this.objectKeys = objectKeys;
    }

    public void pushForControlStack(final ScriptForStackElement elem) {
        this.getForControlStack().add(0, elem);
    }

    public ScriptForStackElement popForControlStack() {
        return this.getForControlStack().remove(0);
    }

    public ScriptForStackElement peekForControlStack() {
        return this.getForControlStack().get(0);
    }
    
    public void pushCallControlStack(final ScriptCallStackElement elem) {
        this.getCallControlStack().add(0, elem);
    }

    public ScriptCallStackElement popCallControlStack() {
        return this.getCallControlStack().remove(0);
    }

    public ScriptCallStackElement peekCallControlStack() {
        if (this.getCallControlStack() != null
                && this.getCallControlStack().size() > 0) {
            return this.getCallControlStack().get(0);
        } else {
            throw new InvalidCallStackException(
                    logString(LogMessages.INVALID_CALL_STACK));
        }
    }

    public void pushJumpCallStack(final ScriptJumpStackElement elem) {
        this.getJumpCallStack().add(0, elem);
    }

    public ScriptJumpStackElement popJumpCallStack() {
        return this.getJumpCallStack().remove(0);
    }

    public ScriptJumpStackElement peekJumpCallStack() {
        return this.getJumpCallStack().get(0);
    }

    public void pushWhileControlStack(final Integer elem) {
        this.getWhileControlStack().add(0, elem);
    }

    public Integer popWhileControlStack() {
        return this.getWhileControlStack().remove(0);
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInterpreterId() {
        return interpreterId;
    }

    public void setInterpreterId(String interpreterId) {
        this.interpreterId = interpreterId;
    }

    // text fragments used by toPrintString, decoded when the class loads
    private static final String[] strings = new String[] {
            decode(""), decode(""), decode(""), decode("") };

    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int mask;
            switch (index % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 47;
                    break;
                default:
                    mask = 81;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
