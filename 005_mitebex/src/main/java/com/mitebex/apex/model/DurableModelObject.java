package com.mitebex.apex.model;

/** 
 * The interface <code>DurableModelObject</code> defines the constants and 
 * interface methods shared by persistent objects within the Global system. 
 * 
 *
 */
public interface DurableModelObject {
	/**
	 * Default deleted-ID value that can be used to ensure no 
	 * collision with valid IDs
	 */
	public static final long DELETEDID_DEFAULT_VAL = -1L;

	/**
	 * Method that returns whether the object has been marked deleted in the db.
	 *  
	 * @return	- <code>boolean</code> - true if the object is marked as deleted.
	 */
	public boolean getIsDeleted();
	/**
	 * Setter for the value that represents whether this entity has been marked 
	 * as deleted in the backing db.
	 * 
	 * @param deleted	- The new value to set for the 'deleted' flag. 
	 */
	public void setIsDeleted(boolean deleted);
}
