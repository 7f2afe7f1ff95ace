/*
 * Converts country values for data sync: toModelObject resolves a reference key to a Country
 * through the injected country service and keeps only its country code, while toStringValue
 * resolves a code to a country in the org and returns its name. The two directions are not
 * inverses, since one reads a reference key and the other yields a name.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.datasynchronizer.services.DataSyncCountryServiceImpl;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

public class ModelCountryCodeTypeMapper extends AbstractModelTypeMapper
		implements ModelTypeMapper {

	private DataSyncCountryServiceImpl dataSynchronizationService;
	
	public ModelCountryCodeTypeMapper() {
		super();
	}

	/**
	 * The model-side value is the plain country code string, not the Country entity.
	 */
	public Class getModelClass() {
		return String.class;
	}

	public void setOrgId(long orgId) {
		getDataSynchronizationService().setOrgId(orgId);
	}

	public Object toModelObject(String value) {
		// Empty input returns null without reaching the service.
		if(StringUtility.isEmptyString(value)){
			return null;
		}
		Country country = (Country) getDataSynchronizationService().getModelObjectByReferenceKey(value);
		return country == null ? null : country.getCountryCode();

	}

	public String toStringValue(Object modelObject) {
		// A non-String argument fails this cast with a ClassCastException.
		String countryCode = (String) modelObject;
		Country c = getDataSynchronizationService().getCountriesInOrgByCountryCode(countryCode);
		// No matching country in the org gives null
		return c == null ? null : c.getName();

	}

	public DataSyncCountryServiceImpl getDataSynchronizationService() {
		return dataSynchronizationService;
	}

	public void setDataSynchronizationService(
			DataSyncCountryServiceImpl dataSynchronizationService) {
		this.dataSynchronizationService = dataSynchronizationService;
	}

}
