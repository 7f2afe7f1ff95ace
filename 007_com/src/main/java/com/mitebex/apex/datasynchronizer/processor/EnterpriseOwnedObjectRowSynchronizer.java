/*
 * Enterprise row contract for objects saved through an owner. The owner field names the staging
 * column whose external key locates that owner, and commitResultsByOwner performs the save.
 */
package com.mitebex.apex.datasynchronizer.processor;

/**
 * Row synchronizer for objects saved through their owner, found by the owner's external key in the
 * staging row.
 */
public interface EnterpriseOwnedObjectRowSynchronizer extends EnterpriseRowSynchronizer {

	/**
	 * Saves the partner under its owner.
	 */
	public void commitResultsByOwner();

	/**
	 * @return the name of the field that holds the owner's external key
	 */
	public String getOwnerField();

	public void setOwnerField(String ownerField);
}
