package com.mitebex.foundation.type;

import com.mitebex.foundation.attribute.Validatable;

public class ID implements Validatable {

	String id = null;

	public ID( String theId ) { setId(theId); }

	public boolean equals( String anotherId ) {
		boolean isEqual = false;
		
		if ( getId() != null ) {
			isEqual = getId().equalsIgnoreCase(anotherId);
			
			return isEqual; // a present id decides the result
		}
		
		if ( anotherId == null ) isEqual = true;
		
		return isEqual;
	}
	
	@Override
	public boolean equals( Object anotherId ) {
		boolean isEqual = false;
		
		// check for equality
		if ( anotherId != null  ) {
			// if the other ID is of this class type, perform an explicit check
			if ( anotherId instanceof ID ) {
				isEqual = equals((ID) anotherId);
				return isEqual;
			}
			
			// if the other ID is of string type, perform an explicit check
			if ( anotherId instanceof String ) {
				isEqual = equals((String) anotherId);
				return isEqual;
			}
			
			// if all else fails, convert the other object to it's string value for a generic compare
			isEqual = equals(anotherId.toString());
			return isEqual;
		}
		
		// check to see if both items are null
		// NOTE: comparee itself is always present (from this)
		if ( getId() == null ) isEqual = true;
		
		return isEqual;
	}

	public boolean equals( ID anotherId ) {
		boolean isEqual = false;
		
		if ( anotherId != null ) {
			isEqual = equals(anotherId.toString());
			
			return isEqual;
		}
		
		// check to see if both items are null
		// NOTE: comparee itself is always present (from this)
		if ( getId() == null ) isEqual = true;
		
		return isEqual;
	}
	
	@Override
	public String toString() { return getId().toString(); }



	public String toLowerCase() { return getId().toLowerCase(); }
	public String toUpperCase() { return getId().toUpperCase(); }
	public String trim() { return getId().trim(); }
	@Override
	public int hashCode() { return getId().toLowerCase().hashCode(); }
	
	private void setId(String theId) {
		if ( theId != null )
			id = theId.trim();
	}
	private String getId() { return id; }

	
	/**
	 * Verify if this class contains valid information
	 * 
	 * <p>
	 * The goal is to return a true if the supplied object contains valid information and false if it does not
	 * </p>
	 * 
	 * If the Id has zero length, the Id is invalid
	 * @return True if valid, false otherwise
	 */
	@Override
	public boolean isValid() { 
		boolean flag = false;
		
		if ( (getId() != null) && (getId().length() > 0) ) flag = true;
		
		return flag;
	}	
}
