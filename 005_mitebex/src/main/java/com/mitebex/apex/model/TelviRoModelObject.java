/*
 * Base for model objects: it holds an id and a last-update date and offers validation helpers that
 * subclasses call from their setters, as CompanyConstantImpl does with checkLength before storing
 * a name. Each check returns quietly on a null value. Otherwise it throws
 * TelviRoInvalidArgumentException with a message built by the inherited logString.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.util.Date;

public abstract class TelviRoModelObject extends TelviRoObject {
    /**
     * Plain long, so 0 until set. A subclass may declare its own id and override getId and setId,
     * which leaves this one at 0.
     */
    private long id;
    private Date lastUpdate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public Date getLastUpdate() {
		return lastUpdate;
	}
	
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	/**
	 * Throws TelviRoInvalidArgumentException when the length is outside the bounds, which are
	 * inclusive. A null string, or both bounds null, skips the check. Either bound may be null on
	 * its own.
	 */
	public void checkLength(String field, String string, Integer minLength, Integer maxLength) {
	    if ( string == null || ( minLength == null && maxLength == null ) ) {
	        return;
	    }

	    //otherwise
	    int length = string.length();
	    // Only a max bound: a length equal to maxLength passes and one more fails. The message
	    // gets maxLength + 1, the smallest rejected length, so maxLength 100 and a 101-character
	    // string throw MUST_SHORT with 101.
	    if ( minLength == null ) {
	        if ( length > maxLength ) {
	            throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_SHORT, new Object[] {field, (maxLength + 1)}));
	        }
	    } else if ( maxLength == null ) {
	        // The message gets minLength - 1, the largest rejected length, so minLength 5 and
	        // "abc" throw MUST_LONG with 4.
	        if ( length < minLength ) {
	            throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_LONG, new Object[] {field, (minLength - 1)}));
	        }
	    } else {
	        if ( length < minLength || length > maxLength ) {
	            // With both bounds the message carries the nearest rejected length on each side,
	            // e.g. bounds 2 and 10 give 1 and 11.
	            throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_MIDDLE, new Object[] {field, (minLength - 1), ( maxLength + 1 )}));
	        }
	    }
	}
	
	public void checkRegex(String field, String string, String regex) {
	    if ( string == null ) {
	        return;
	    }
	    
	    // String.matches must match the whole string, not a part of it, so regex [0-9]+ rejects
	    // "a1".
	    if ( !string.matches( regex ) ) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_MATCH, new Object[] { field, regex }));
	    }
	}
	
	public void checkRange(String field, Integer value, Integer minValue, Integer maxValue) {
        // Same null rules as checkLength, and the bounds are inclusive as well.
        if ( value == null || ( maxValue == null && minValue == null ) ) {
            return;
        }
	    
        if ( minValue == null ) {
            // Unlike checkLength, the message carries the bound itself, so maxValue 10 and value
            // 11 throw MUST_NUM_SHORT with 10.
            if ( value > maxValue ) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_SHORT, new Object[] {field, maxValue}));
            }
        } else if ( maxValue == null ) {
            if ( value < minValue ) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_LONG, new Object[] {field, minValue}));
            }
        } else {
            if ( ( value < minValue || value > maxValue ) ) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_MIDDLE, new Object[] {field, minValue, maxValue}));
            }
        }
	}
	
	/**
	 * Long form with the same cases, bounds and messages as the Integer form above.
	 */
	public void checkRange(String field, Long value, Long minValue, Long maxValue) {
        if ( value == null || ( maxValue == null && minValue == null ) ) {
            return;
        }
	    
        if ( minValue == null ) {
            if ( value > maxValue ) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_SHORT, new Object[] {field, maxValue}));
            }
        } else if ( maxValue == null ) {
            if ( value < minValue ) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_LONG, new Object[] {field, minValue}));
            }
        } else {
            if ( ( value < minValue || value > maxValue ) ) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_MIDDLE, new Object[] {field, minValue, maxValue}));
            }
        }
	}
}
