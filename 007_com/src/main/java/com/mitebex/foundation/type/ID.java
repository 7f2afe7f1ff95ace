package com.mitebex.foundation.type;

import com.mitebex.foundation.attribute.Validatable;

public class ID implements Validatable {

	String id = null;

	public ID( String theId ) { setId(theId); }

	public boolean equals( String anotherId ) {
		boolean flag1 = false;
		
		if ( getId() != null ) {
			flag1 = getId().equalsIgnoreCase(anotherId);
			
			return flag1; // a present id decides the result
		}
		
		if ( anotherId == null ) flag1 = true;
		
		return flag1;
	}
	
	@Override
	public boolean equals( Object anotherId ) {
		boolean flag1 = false;
		
		// check for equality
		if ( anotherId != null  ) {
			// if the other ID is of this class type, perform an explicit check
			if ( anotherId instanceof ID ) {
				flag1 = equals((ID) anotherId);
				return flag1;
			}
			
			// if the other ID is of string type, perform an explicit check
			if ( anotherId instanceof String ) {
				flag1 = equals((String) anotherId);
				return flag1;
			}
			
			// if all else fails, convert the other object to it's string value for a generic compare
			flag1 = equals(anotherId.toString());
			return flag1;
		}
		
		// check to see if both items are null
		// NOTE: comparee itself is always present (from this)
		if ( getId() == null ) flag1 = true;
		
		return flag1;
	}

	public boolean equals( ID anotherId ) {
		boolean flag1 = false;
		
		if ( anotherId != null ) {
			flag1 = equals(anotherId.toString());
			
			return flag1;
		}
		
		// check to see if both items are null
		// NOTE: comparee itself is always present (from this)
		if ( getId() == null ) flag1 = true;
		
		return flag1;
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
