/*
 * Three-valued status of a node or component. Its string form is its constant name, and it offers
 * a predicate for each value and a title-case display name.
 */
package com.mitebex.apex.component.node.manager;

/**
 * Activity status of a node or of a node component; stored by name.
 */
public enum ActivityStatus 
{
    STARTED,
    STOPPED,
    FAILED;

    /**
     * Returns the constant name, so String.valueOf(status) round-trips through valueOf.
     */
    public String toString() 
    {
        return getName();
    }

    public String getName() 
    {
        return name();
    }

    public boolean isStarted()
    {
        return this == STARTED;
    }

    public boolean isStopped()
    {
        return this == STOPPED;
    }

    public boolean isFailed()
    {
        return this == FAILED;
    }

    /**
     * Example: "STARTED" becomes "Started"; an underscore becomes a space and the next
     * letter is upper-cased.
     */
    public String getFormattedName() 
    {
    	StringBuffer returnString = new StringBuffer(getName());
    	boolean upcaseNext = false;

    	// Starts at index 1, so the first character keeps its case. FAILED keeps F and lowers
    	// ailed, giving Failed.
    	for (int i = 1; i < returnString.length(); i++) {
    		char currentChar = returnString.charAt(i);

    		if (currentChar == '_') {
    			returnString.setCharAt(i, ' ');
    			upcaseNext = true;
    		}
    		else if (upcaseNext) {
    			returnString.setCharAt(i, Character.toUpperCase(currentChar));
    			upcaseNext = false;
    		}
    		else {
    			returnString.setCharAt(i, Character.toLowerCase(currentChar));
    		}    		
    	}

    	return returnString.toString();            
    }    
}
