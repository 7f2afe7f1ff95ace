/*
 * Lists the heartbeat states of a node; isAlive is true only for ALIVE, and toString gives the
 * plain constant name.
 */
package com.mitebex.apex.component.node.manager;

public enum HeartbeatStatus 
{
    ALIVE,
    WARNING,
    UNREACHABLE,
    UNKNOWN;
    
    public String toString() 
    {
        return getName();
    }

    public String getName() 
    {
        return name();
    }

    public boolean isAlive()
    {
        if (this == ALIVE)
            return true;
        else
            return false;
    }
    
    /**
     * Builds a display name by keeping the first character, lowercasing the rest, and turning each
     * underscore into a space that uppercases the next letter; for example UNREACHABLE becomes
     * Unreachable.
     */
    public String getFormattedName() 
    {
    	StringBuffer returnString = new StringBuffer(getName());
    	
    	// Start at 1 rather than 0 so the first character keeps its case
    	boolean upcaseNext = false;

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
