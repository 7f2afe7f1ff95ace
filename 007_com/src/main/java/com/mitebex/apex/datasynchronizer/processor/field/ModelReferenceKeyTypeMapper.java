/*
 * Contract for mappers that resolve a staging key into another model object. The lookup service is
 * injected through the setter and is typed to SimpleDataSynchronizationService.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.datasynchronizer.services.SimpleDataSynchronizationService;

/**
 * Type mapper whose staging value is the reference (external) key of another model object, looked
 * up through a synchronization service.
 */
public interface ModelReferenceKeyTypeMapper extends ModelTypeMapper {

	public SimpleDataSynchronizationService getDataSynchronizationService();

	public void setDataSynchronizationService(SimpleDataSynchronizationService dataSynchronization);
}
