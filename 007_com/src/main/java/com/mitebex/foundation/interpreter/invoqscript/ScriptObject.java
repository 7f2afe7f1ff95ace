/*
 * Contract of the objects a script reaches by name. Each one wraps a Java object and keeps a map
 * of named variables that scripts read and write. The object key and the persistent flag decide
 * whether the object is saved, and under which key. The mutable flag decides whether its variables
 * may be changed.
 */
package com.mitebex.foundation.interpreter.invoqscript;

import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.Map;

/**
 * An object a script can reach under its name (@name): it wraps a Java object and keeps
 * named variables ($name.variable). Implemented by {@link ScriptObjectImpl}.
 */
public interface ScriptObject {

    /**
     * The name a script uses to reach the object.
     */
    String getName();

    /**
     * Changes the name that scripts use to reach the object.
     */
    void setName(String name);

    /**
     * @return the wrapped object, the script object itself when it wraps nothing else
     */
    Object getObject();

    /**
     * @return the key the object is persisted under (the id of its interpreter or owner)
     */
    String getObjectKey();

    /**
     * Declared to throw InvalidScriptVariableException, so callers must handle a refused key.
     */
    void setObjectKey(String objectKey) throws InvalidScriptVariableException;

    /**
     * Tells whether the object is saved together with its owner.
     */
    boolean isPersistent();

    void setPersistent(boolean persistent);

    /**
     * Callers can check variableExists before they call this.
     */
    Variable getVariable(String name) throws InvalidScriptVariableException;

    /**
     * Creates and keeps an empty variable of the given name.
     */
    Variable createVariable(String name);

    /**
     * Creates and keeps a variable of the given name and value.
     */
    Variable createVariable(String name, Object value);

    /**
     * Creates and keeps a variable whose value is kept as a string.
     */
    Variable createStrVariable(String name, String value);

    /**
     * Adds a variable; fails if one of that name exists.
     */
    void addVariable(Variable variable) throws InvalidScriptVariableException;

    /**
     * Adds a value to the variable of the given name, creating the variable if needed.
     */
    void addVariableValue(String name, Object value) throws InvalidScriptVariableException;

    /**
     * Stores a changed variable back into the object; an immutable object refuses this.
     */
    void saveVariable(Variable variable);

    /**
     * Tells whether a variable of that name is kept by this object.
     */
    boolean variableExists(String name);

    /**
     * Drops the variable of that name from the object.
     */
    void removeVariable(String name);

    /**
     * The name-to-variable map that holds all variables of the object, the same map that
     * setVariableContainer replaces.
     */
    Map<String, ScriptVariable> getVariableContainer();

    /**
     * Replaces the variables of the object.
     */
    void setVariableContainer(Map<String, ScriptVariable> variables);

    /**
     * False means the variables may not be created, saved or changed.
     */
    boolean isMutable();

    /**
     * An immutable object refuses to create, save or change its variables.
     */
    void setMutable(boolean mutable);

    /**
     * Text form of the object, meant for printing.
     */
    String toPrintString();
}
