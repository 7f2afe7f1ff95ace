/*
 * Finds the countries of the current organization for synchronization, using a country's name both
 * as the reference key to match and as its external key. Every lookup first fetches the
 * organization for getOrgId() through the injected OrganizationService, so setOrganizationService
 * must run before any lookup.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;

import java.util.List;

public class DataSyncCountryServiceImpl extends AbstractSimpleDataSynchronizationService {
	private OrganizationService organizationService;
	@Override
	public Object getModelObjectByReferenceKey(String referenceKey) {
		Organization org = getOrganizationService().getOrganization(getOrgId());
		List<Country>countries = getOrganizationService().getCountriesInOrg(org);
		// Linear, case-sensitive scan: the first country whose name equals the key wins, countries
		// with a null name are skipped, and null is returned when none match.
		for(Country country : countries) {
			String countryName = country.getName();
			if(countryName != null && countryName.equals(referenceKey)) {
				return country;
			}
		}
		return null;
	}
	@Override
	public String getExternalKey(Object modelObject) {
		if(modelObject instanceof Country) {
			return ((Country) modelObject).getName();
		}
		throw logWrongClass(modelObject.getClass());
	}
	public Country getCountriesInOrgByCountryCode(String countryCode) {
		Organization org = getOrganizationService().getOrganization(getOrgId());
		return getOrganizationService().getCountriesInOrgByCountryCode(org, countryCode);

	}
	@Override
	public Class getModelObjectClass() { return Country.class; }

	public OrganizationService getOrganizationService() {
		return organizationService;
	}
	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}
}
