/*
 * Field synchronizer for a collection property. getModelCollection reaches the collection on a
 * model object, and the joined table synchronizer, together with the data synchronization service,
 * fills it from the joined staging table.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.datasynchronizer.processor.EnterpriseJoinedTableSynchronizerImpl;
import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;

import java.util.Collection;

/**
 * Field synchronizer for a collection property whose elements are kept in a joined staging table.
 */
public interface EnterpriseCollectionFieldSynchronizer extends FieldSynchronizer {

	/**
	 * @return the collection property of the given model object
	 */
	public Collection getModelCollection(Object modelObject);

	/**
	 * Typed to the concrete EnterpriseJoinedTableSynchronizerImpl rather than an interface, so
	 * only that class or its subclasses fit.
	 */
	public EnterpriseJoinedTableSynchronizerImpl getJoinedTableSynchronizer();

	public void setJoinedTableSynchronizer(EnterpriseJoinedTableSynchronizerImpl joinedTableSynchronizer);

	public DataSynchronizationService getDataSynchronizationService();

	public void setDataSynchronizationService(DataSynchronizationService dataSynchronizationService);
}
