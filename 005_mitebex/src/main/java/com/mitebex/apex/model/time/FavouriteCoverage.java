/*
 * Records a coverage group marked as a favourite together with when it was last used, and orders
 * favourites most recent first with coverage name as the tie-break. The no-argument and
 * one-argument constructors stamp lastUsed with the current time, while the two-argument
 * constructor keeps the given timestamp.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.TelviRoObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class FavouriteCoverage extends TelviRoObject implements Comparable {
    private Group coverage;
    private Timestamp lastUsed;
    
    public FavouriteCoverage() {
    	lastUsed = new Timestamp((new Date()).getTime());
    }
    
    public FavouriteCoverage(Group coverage) {
    	this.coverage = coverage;
    	this.lastUsed = new Timestamp((new Date()).getTime());
    }
    
    public FavouriteCoverage(Group coverage, Timestamp timestamp) {
		this.coverage = coverage;
		this.lastUsed = timestamp;
	}

	public void setCoverage(Group coverage) {
		this.coverage = coverage;
	}
	
	public Group getCoverage() {
		return coverage;
	}
	
	public void setLastUsed(Timestamp lastUsed) {
		this.lastUsed = lastUsed;
	}
	
	public Timestamp getLastUsed() {
	    return lastUsed;
	}
    
	/**
	 * Only the coverage is passed to createEquatesList, so lastUsed plays no part in it.
	 */
	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] {this.getCoverage()});
	}

    /**
     * Sort by time first, if they're equal sort alphabetically by coverage name
     */
	public int compareTo(Object obj) {
		FavouriteCoverage fcCompare = (FavouriteCoverage) obj;		
		int rtnVal = 0;
		
        //First order by timestamps, most recent first
        rtnVal = fcCompare.getLastUsed().compareTo(this.getLastUsed());
        //Then order by alphabetical
        if (rtnVal == 0) {
        	rtnVal = this.getCoverage().getTargetName().compareTo(fcCompare.getCoverage().getTargetName());
        }
        return rtnVal;
	}
}
