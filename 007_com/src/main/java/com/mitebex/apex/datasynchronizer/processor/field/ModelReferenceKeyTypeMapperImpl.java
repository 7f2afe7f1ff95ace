/*
 * Maps model objects to and from their external reference keys through an injected
 * SimpleDataSynchronizationService. toModelObject looks an object up by key and warns when none is
 * found, and toStringValue reads an object's key. Reading can write: a missing key is generated,
 * stored and persisted when the service is a DataSynchronizationService. The service must be set
 * before any method runs, since every one dereferences it.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;
import com.mitebex.apex.datasynchronizer.services.SimpleDataSynchronizationService;

public class ModelReferenceKeyTypeMapperImpl extends AbstractModelTypeMapper
		implements ModelReferenceKeyTypeMapper {

	private SimpleDataSynchronizationService dataSynchronizationService;

	public ModelReferenceKeyTypeMapperImpl() {
		super();
	}

	public void setDataSynchronizationService(SimpleDataSynchronizationService dataSynchronization) {
		this.dataSynchronizationService = dataSynchronization;
	}
	
	public SimpleDataSynchronizationService getDataSynchronizationService() {
		return dataSynchronizationService;
	}

    /**
     * The model type follows whichever service is injected.
     */
    public Class getModelClass() {
		return getDataSynchronizationService().getModelObjectClass();
	}

	public void setOrgId(long orgId) {
		getDataSynchronizationService().setOrgId(orgId);
	}

    public Object toModelObject(String value) {
		Object modelObject = getDataSynchronizationService().getModelObjectByReferenceKey(
				value);
		// A missing reference is only warned about; the caller still receives null.
		if(modelObject == null){
			warnMissingReferenceEvent(value);
		}
		return modelObject;
	}

    public String toStringValue(Object modelObject) {
		// A null model object yields a null key without touching the service.
		if (modelObject != null) {
			String referenceKey = getDataSynchronizationService().getExternalKey(modelObject);                
            // A missing external key is generated and saved only when the service supports it
            if ((referenceKey == null || referenceKey.length() == 0) && getDataSynchronizationService() instanceof DataSynchronizationService) {                
                DataSynchronizationService ds = (DataSynchronizationService) getDataSynchronizationService();
                referenceKey = ds.generateExternalKey(modelObject);
                // The key is set before saveOrUpdate so the persisted object carries it.
                ds.setExternalKey(modelObject, referenceKey);
                ds.saveOrUpdate(modelObject);                
			} 
			// A plain SimpleDataSynchronizationService can leave this null or empty.
			return referenceKey;
		} else {
			return null;
		}
    }
}
