package com.mitebex.apex.datasynchronizer.processor;

/**
 * Writes one TelviRo model object out to a row of a staging table.
 */
public interface StagingRowSynchronizer extends RowSynchronizer {

	/**
	 * Writes the model object to the staging table and saves the synchronization state on it.
	 */
	public void processModelObject(Object modelObject);
}
