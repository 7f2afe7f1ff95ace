package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines escalation time Intervals for Level 2+ escalations.  Integer values are used to represent minutes
 */ 
public class EscalationSchedule extends TelviRoObject {

    // Delimiter used to store in database
    public static final String ESCALATION_SCHEDULE_DELIMITER = "";
    
    /**
     * A List of Integers representing the minutes between escalation levels.
     */
    private List<Integer> timeIntervals;

    /** 
     * Returns the default list of time intervals if null is found.
     * 
     * @return the timeInterval
     */
    public List<Integer> getTimeIntervals() {
        if (timeIntervals == null) {
        	timeIntervals = new ArrayList<Integer>();
        }
        return timeIntervals;
    }
    
    /**
     * Returns the time interval for the given index, or the last interval if greater than list size.
     * @param index
     */
    public Integer getTimeIntervalForIndex(int index) {
    	
    	if(getTimeIntervals().isEmpty())
    	{
    		return 0;
    	}
    	
    	if(index < getTimeIntervals().size())
    	{
    		return getTimeIntervals().get(index);
    	}
    	
    	// default to the last one in our list
    	return getTimeIntervals().get(getTimeIntervals().size() - 1);
    }

    /**
     * @param timeIntervals the timeIntervals to set
     */
    public void setTimeIntervals(List<Integer> timeIntervals) {
        this.timeIntervals = timeIntervals;
    }
    
    /**
     * setTimeIntervals
     * 
     * Loads the list of time intervals from a delimited string.
     * 
     * @param intervals A delimiter separated list of integers.
     */
    public void setTimeIntervals(String intervals) {

    	List<Integer> timeIntervals = new ArrayList<Integer>();
    	
    	// parse the strings by splitting on the delimiter.
        try {
            if (intervals != null && intervals.length() > 0) { 

                String[] numbers = intervals.split(ESCALATION_SCHEDULE_DELIMITER);
                
                if(numbers != null && numbers.length > 0)
                {
                	for(String s : numbers)
                	{
                		timeIntervals.add(Integer.decode(s.trim()));
                	}
                	
                	this.setTimeIntervals(timeIntervals);

                }
            }
        } catch (NumberFormatException ex) {
        	throw ex;
        }
    }    
    
    /**
     * Returns true if all values in the time interval set are non-negative
     */
    public boolean isValid()
    {
    	boolean valid = true;
    	for(Integer i : getTimeIntervals())
    	{
    		valid = valid && (i >= 0);
    	}
    	
    	return valid;
    }
    
    /**
     * Returns the time intervals, each followed by the delimiter.
     */
    public String toString()
    {
    	StringBuffer buff = new StringBuffer();
    	
    	for(Integer i : getTimeIntervals())
    	{
    		buff.append(i);
    		buff.append(ESCALATION_SCHEDULE_DELIMITER);
    	}
    	
    	return buff.toString();
    }
}
