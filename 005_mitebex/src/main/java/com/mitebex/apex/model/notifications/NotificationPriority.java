/*
 * Three-level notification priority with a description for each constant, a fixed display order
 * and conversion to the foundation Priority type by matching constant name.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.foundation.type.Priority;

public enum NotificationPriority {
	LOW {
    	@Override
    	public String getDescription() { 
    		return LOW_DESCRIPTION; 
    	}
    },
    MEDIUM {
    	@Override
    	public String getDescription() { 
    		return MEDIUM_DESCRIPTION; 
    	}
    },
    HIGH {
    	@Override
    	public String getDescription() { 
    		return HIGH_DESCRIPTION; 
    	}
    };
    
    private static NotificationPriority[] displayOrder = new NotificationPriority[] {
    	LOW,
    	MEDIUM,
    	HIGH
    };
    
    /**
     * Constant bodies read these static strings only when getDescription is called, after class
     * initialisation, so they are already set by then.
     */
    protected static String LOW_DESCRIPTION = "Use for All Events";
    protected static String MEDIUM_DESCRIPTION = "Use for Medium and High Events";
    protected static String HIGH_DESCRIPTION = "Use for High Events Only";
    
    public String toString() { return this.getName(); }
    
    public String getName() {
    	return name();
    }
    
    public String getDescription() { 
    	return "Description Needed"; 
    }

    /**
     * @return the message priority of the same name (LOW, MEDIUM or HIGH)
     */
    public Priority toPriority() {
    	return Priority.valueOf(name());
    }
    
    /**
     * Keeps the first character as stored, lowercases the rest, turns each underscore into a space
     * and uppercases the letter after it. HIGH becomes High, and a name like VERY_HIGH would
     * become Very High.
     */
    public String getFormattedName() {
    	StringBuffer name = new StringBuffer(getName());
    	
    	boolean changeCase = false;
    	
    	for (int i=1; i<name.length(); i++) {
    		char c = name.charAt(i);
    		if (c == '_') {
    			name.setCharAt(i, ' ');
    			changeCase = true;
    		}
    		else if (changeCase) {
    			name.setCharAt(i, Character.toUpperCase(c));
    			changeCase = false;
    		}
    		else {
    			name.setCharAt(i, Character.toLowerCase(c));
    		}
    	}
    	
    	return(name.toString());
    }
    
    /**
     * Returns the shared array itself, ordered from LOW to HIGH.
     */
    public static NotificationPriority[] getDisplayValues() { 
    	return(displayOrder); 
    }
}
