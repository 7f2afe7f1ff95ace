package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterException;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptUtility;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * 
 * This class provides the methods for managing script variables, these can 
 * be things like setting, checking and removing a variable from the scope 
 * that is currently being used for this call stack.  
 * 
 *
 */
public final class NodeVariable extends FoundationObject {

    //--------------------------------------
    // Instance Variables
    //--------------------------------------
    private InterpreterContext interpreterContext;

    //--------------------------------------
    // Class Methods
    //--------------------------------------
    /**
     * gets the script variable based on a variable name. The name is split 
     * into the scope and the variable name and the variable is looked up 
     * in that scope
     * 
     * @param name the name of the variable to retrieve
     * @return the found script variable or null
     */
    public ScriptVariable getScriptVariable(String name) {
        // Make sure that the parameter passed in is valid 
        ensureValidParameter(name);
        String[] vars = ScriptUtility.getInstance().splitScriptVariableName(name);
        return this.getInterpreterContext().getScriptVariable(vars[0], vars[1]);
    }
    
    /**
     * This method will take in a script variable and set the variable 
     * internally to the current interpreter 
     * 
     * @param scriptvar the script variable to set
     */
    public void setScriptVariable(ScriptVariable scriptvar) {
        ensureValidParameter(scriptvar);
        String[] vars = ScriptUtility.getInstance().splitScriptVariableName(scriptvar.getName());
        // Set the new name
        scriptvar.setName(vars[1]);
        this.getInterpreterContext().setScriptVariable(vars[0], scriptvar);
    }
    /**
     * checks whether a script variable exists based on a variable name. 
     * The name is split into the scope and the variable name and the 
     * variable is looked up in that scope
     * 
     * @param name the name of the variable to check for
     * @return true if the script variable exists
     */    
    public boolean isScriptVariable(String name) {
        ensureValidParameter(name);
        String[] vars = ScriptUtility.getInstance().splitScriptVariableName(name);
        return this.getInterpreterContext().isScriptVariable(vars[0], vars[1]);
    }
    /**
     * removes a script variable based on a variable name. The name is split 
     * into the scope and the variable name and the variable is removed 
     * from that scope
     * 
     * @param name the name of the variable to remove
     */    
    public void removeScriptVariable(String name) {
        // Make sure that the parameter passed in is valid 
        ensureValidParameter(name);
        String[] vars = ScriptUtility.getInstance().splitScriptVariableName(name);
        this.getInterpreterContext().removeScriptVariable(vars[0], vars[1]);
    }
    /**
     * This method will add an object variable to the object store.
     * 
     * @param object the script object to set
     */
    public void setObjectVariable(ScriptObject object) {
    	if (object == null) {throw new InvalidScriptVariableException(logString(LogMessages.SCRIPT_OBJECT_CAN_NOT_SET_ERROR));};
    	object.setName(ScriptUtility.getInstance().splitObjectVariableName(object.getName()));
    	this.getInterpreterContext().addObjectVariable(object);
    }
    /**
     * this method returns an object variable that is in the object
     * store
     * 
     * @param name the name of the object to retrieve
     * @return the found script object or null
     */
    public ScriptObject getObjectVariable(String name) {
        // Make sure that the parameter passed in is valid 
        ensureValidParameter(name);
        String vars = ScriptUtility.getInstance().splitObjectVariableName(name);
        return this.getInterpreterContext().getObjectVariable(vars);
    }
    /**
     * this method will remove an object variable from the 
     * internal store.
     * 
     * @param name the name of the object to remove
     */
    public void removeObjectVariable(String name) {
        // Make sure that the parameter passed in is valid 
        ensureValidParameter(name);
        String vars = ScriptUtility.getInstance().splitObjectVariableName(name);
        this.getInterpreterContext().removeObjectVariable(vars);        
    }
    /**
     * This method checks to see if the string variable passed in is used 
     * as a key for an object variable. 
     * 
     * @param name the name of the variable to check if it is an object
     * @return true if the variable contains an entry in the internal store
     */
    public boolean isObjectVariable(String name) {
    	// Make sure that the parameter passed in is valid 
        ensureValidParameter(name);
    	if (name.startsWith("@")) {
    	    name = name.substring(1);
    	}
    	return this.getInterpreterContext().isScriptObject(name);    	
    }    
    /**
     * this method returns the id of the interpreter that this 
     * node is part of
     * 
     * @return the id of the interpreter that this node is part of
     */
    public String getInterperterId() {
        return this.getInterpreterContext().getInterpreterId();
    }
    //--------------------------------------
    // Getter and Setter Methods
    //--------------------------------------    
    /**
     * @param interpreterContext the interpreter context to set
     */
    public void setInterpreterContext(InterpreterContext interpreterContext) {
        ensureValidParameter(interpreterContext);
        this.interpreterContext = interpreterContext;
    }
    /**
     * @return the interpreter context
     */
    public InterpreterContext getInterpreterContext() {
        if (this.interpreterContext == null) {
            throw new ScriptInterpreterException(logString(LogMessages.CONTEXT_NOT_SET_ERROR));
        }
        return interpreterContext;
    }
}
