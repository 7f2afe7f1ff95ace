package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates an escalation schedule.
 */
public class EscalationSchedule extends TelviRoObject {
    /**
     * Internal delimiter between times in the time interval string which are
     * defined in minutes
     */
    public static final String ESCALATION_SCHEDULE_DELIMITER = ","; // !NON-NLS-1
    
    /**
     * List of time intervals between escalation steps
     */
    private List<Integer> timeIntervals;
    
    public EscalationSchedule(){
        // Default Constructor
    }

    /**
     * Get the list of the time interval values
     * @return the list of the time interval values, never null
     */
    public List<Integer> getTimeIntervals() {
        // Created on first access, so callers never see null, even after setTimeIntervals(null).
        if (this.timeIntervals == null){
            this.timeIntervals = new ArrayList<Integer>();
        }
        return this.timeIntervals;        
    }
    
    /**
     * Gets a specific time interval for a given index
     * @param intervalIndex an index to pull the time interval for
     * @return a specific time interval for a given index
     */
    public Integer getTimeIntervalForIndex(int intervalIndex) {
    	// An empty schedule gives 0. An index past the end repeats the last interval: with [5, 10,
    	// 15], index 7 gives 15. A negative index reaches List.get, which throws for standard
    	// lists.
    	if (getTimeIntervals().isEmpty()) {
    		  return 0;
    	}
    	
    	if (intervalIndex >= getTimeIntervals().size()) {
    		// Return last element
    		return getTimeIntervals().get(getTimeIntervals().size() - 1);
    	}
    		
        return getTimeIntervals().get(intervalIndex);
    }

    /**
     * Sets list of time intervals.  These durations define the delay between steps
     * in the escalation schedule
     */
    public void setTimeIntervals(List<Integer> timeIntervals) {
        // Keeps the given list itself, not a copy.
        this.timeIntervals = timeIntervals;
    }
    
    /**
     * Sets list of time intervals.  These durations define the delay between steps
     * in the escalation schedule
     */
    public void setTimeIntervals(String timeIntervalString) {
    	List<Integer> intervalList = new ArrayList<Integer>();
        try {
        	// Null or empty text leaves the current intervals unchanged.
        	if (timeIntervalString != null && timeIntervalString.length() > 0) {
        		// Split the string by ESCALATION_SCHEDULE_DELIMITER
        		String[] intervalArray = timeIntervalString.split(ESCALATION_SCHEDULE_DELIMITER);
        		
        		if (intervalArray != null && intervalArray.length > 0) {
        			// Add each element as an Integer to the interval list
        			for (String intervalString : intervalArray) {
        				String intervalValue = intervalString.trim();
        				// Integer.decode also reads hex and octal, so "0x10" is 16 and "010" is 8.
        				// An empty or non-numeric entry, as in "5,,10", throws
        				// NumberFormatException before anything is stored, so the old intervals
        				// stay.
        				Integer interval = Integer.decode(intervalValue);
        				intervalList.add(interval);
        			}
        			
        			// Set the time interval if at least one value
        			setTimeIntervals(intervalList);
        		}
        	}
        
        } catch (NumberFormatException e) {
            // Logged by the exception logging aspect
            throw e;
        }
    }    
    
    public boolean isValid() {
        boolean retVal = true;
        List<Integer> intervalList = getTimeIntervals();
        for(Integer interval: intervalList) {
            // An empty schedule is valid. A null entry throws NullPointerException on unboxing.
            retVal = retVal && interval >= 0;
        }
        
        return retVal;
    }

    /**
     * Converts the object to a string representation.
     *
     * @return Time interval list in String representation
     */
    public String toString() {
    	StringBuffer strBuf = new StringBuffer();
    	List<Integer> intervals = getTimeIntervals();
    	// Every value is followed by the delimiter, so [5, 10] becomes "5,10,".
    	// setTimeIntervals(String) reads that back as [5, 10] because String.split drops the
    	// trailing empty entry.
    	for (Integer interval : intervals) {
    		strBuf.append(interval);
    		strBuf.append(ESCALATION_SCHEDULE_DELIMITER);
    		
    	}
    	
    	return strBuf.toString();
    }

}
