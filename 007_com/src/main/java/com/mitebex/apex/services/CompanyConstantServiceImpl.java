/*
 * Manages organisation-level constants through a CompanyConstantDAO and resolves named settings by
 * looking first at the organisation and then at global constants from a GlobalConstantsDAO. Both
 * DAOs are injected through setters. Lookups by ConstantKey use key.name() as the constant name.
 * Typed getters parse the resolved string into a Boolean or an Integer. Many of the CRUD methods
 * and setConstantValue call the inherited ensureValid first, while the value-resolution methods go
 * straight to the DAOs.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.services.view.ConstantKey;
import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.dao.GlobalConstantsDAO;
import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.CompanyConstantDAO;
import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.CompanyConstantImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CompanyConstantService;

import java.util.List;

public class CompanyConstantServiceImpl extends TelviRoObject implements
		CompanyConstantService {

	/**
	 * Source of organisation-level constants; it must be set through the setter before any
	 * DAO-backed call.
	 */
	private CompanyConstantDAO companyConstantDAO;
	
	@Override
	public CompanyConstantImpl createCompanyConstant() {
		// Returns a new unsaved instance; setConstantValue uses it when the organisation lacks the
		// constant.
		return new CompanyConstantImpl();
	}

	@Override
	public List<CompanyConstant> getCompanyConstants() {
		return getCompanyConstantDAO().getCompanyConstants();
	}

	@Override
	public CompanyConstant getCompanyConstantById(final long companyConstantId) {
		ensureValid();
		
		return getCompanyConstantDAO().getCompanyConstantById(companyConstantId);
	}

	@Override
	public CompanyConstant getCompanyConstantByName(final String companyConstantName) {
		ensureValid();
		
		return getCompanyConstantDAO().getCompanyConstantByName(companyConstantName);
	}

	@Override
	public List<CompanyConstant> getCompanyConstantsByOrg(final Organization organization) {
		ensureValid();
		
		return getCompanyConstantDAO().getCompanyConstantsByOrg(organization);
	}

	@Override
	public CompanyConstant getCompanyConstant(final String companyConstantName, final long id, final Organization organization) {
		ensureValid();
		
		return getCompanyConstantDAO().getCompanyConstant(companyConstantName, id, organization);
	}

	@Override
	public CompanyConstant getCompanyConstant(final String companyConstantName, final Organization organization) {
		ensureValid();
		
		return getCompanyConstantDAO().getCompanyConstant(companyConstantName, organization);
	}
	
	@Override
	public CompanyConstant saveOrUpdateCompanyConstant(final CompanyConstant companyConstant) {
		// Returns the same object that was passed in, not one read back from the DAO, after it has
		// gone through ensureValidParameter.
		ensureValid();
		ensureValidParameter(companyConstant);
		
		getCompanyConstantDAO().saveOrUpdateCompanyConstant(companyConstant);
		
		return companyConstant;
	}

	@Override
	public void removeCompanyConstant(final CompanyConstant companyConstant) {
		ensureValid();
		
		// Looks the constant up by its id first, so one that is not stored is skipped without
		// calling the DAO's remove, and removing twice is harmless.
		if(getCompanyConstantDAO().getCompanyConstantById(companyConstant.getId()) != null) {
			getCompanyConstantDAO().removeCompanyConstant(companyConstant);	
		}
	}

	@Override
	public void removeCompanyConstants(final List<CompanyConstant> companyConstants) {
		// Each item goes through removeCompanyConstant, so each gets the same ensureValid call and
		// lookup, and unknown ones are skipped.
		for(CompanyConstant companyConstant : companyConstants) {
			removeCompanyConstant(companyConstant);
		}
	}
	
	@Override
	public boolean checkIfConstantExist(final String companyConstantName, final Organization organization) {
		ensureValid();
		
		return getCompanyConstantDAO().checkIfConstantExist(companyConstantName, organization);
	}
	
	@Override
	public boolean checkIfConstantExist(final String companyConstantName, final long id, final Organization organization) {
		ensureValid();
		
		return getCompanyConstantDAO().checkIfConstantExist(companyConstantName, id, organization);
	}
	
	public CompanyConstantDAO getCompanyConstantDAO() {
		return companyConstantDAO;
	}

	public void setCompanyConstantDAO(CompanyConstantDAO companyConstantDAO) {
		this.companyConstantDAO = companyConstantDAO;
	}

	/** Global constants, the fallback of the company constants. */
	private GlobalConstantsDAO globalConstantDAO;

	@Override
	public String getConstantValue(Organization organization, String constantName) {
		// An organisation-level constant overrides the global one of the same name.
		CompanyConstant companyConstant = getCompanyConstantDAO().getCompanyConstant(constantName, organization);
		if (companyConstant != null) {
			return companyConstant.getValue();
		}

		// Reached only when the organisation has no constant of this name. A name set only
		// globally to "5" yields "5" for every organisation without its own entry, and null comes
		// back when neither level has the name.
		GlobalConstants globalConstant = getGlobalConstantDAO().getGlobalConstantByName(constantName);
		return (globalConstant == null ? null : globalConstant.getValue());
	}

	@Override
	public String getConstantValue(Organization organization, ConstantKey key) {
		return getConstantValue(organization, key.name());
	}

	@Override
	public String getConstantValue(long orgId, ConstantKey key) {
		// Same two-step resolution as the Organization overload, but the organisation is matched
		// by its id through getCompanyConstantInOrg.
		CompanyConstant companyConstant = getCompanyConstantDAO().getCompanyConstantInOrg(key.name(), orgId);
		if (companyConstant != null) {
			return companyConstant.getValue();
		}
		GlobalConstants globalConstant = getGlobalConstantDAO().getGlobalConstantByName(key.name());
		return (globalConstant == null ? null : globalConstant.getValue());
	}

	@Override
	public CompanyConstant getCompanyConstant(String constantName, long orgId) {
		return getCompanyConstantDAO().getCompanyConstantInOrg(constantName, orgId);
	}

	@Override
	public Boolean getConstantBooleanValue(Organization organization, ConstantKey key) {
		// Defaults to false, so an unset key reads as false.
		return getConstantBooleanValue(organization, key, false);
	}

	@Override
	public Boolean getConstantBooleanValue(Organization organization, ConstantKey key, Boolean defaultValue) {
		return toBoolean(getConstantValue(organization, key), defaultValue);
	}

	@Override
	public Boolean getConstantBooleanValue(long orgId, ConstantKey key) {
		return getConstantBooleanValue(orgId, key, false);
	}

	@Override
	public Boolean getConstantBooleanValue(long orgId, ConstantKey key, Boolean defaultValue) {
		return toBoolean(getConstantValue(orgId, key), defaultValue);
	}

	/** Only "true" in any case gives true; any other non-null value gives false, not defaultValue. */
	private static Boolean toBoolean(String value, Boolean defaultValue) {
		return (value != null) ? Boolean.valueOf(value) : defaultValue;
	}

	@Override
	public int getIntegerValue(long orgId, ConstantKey key, int defaultValue) {
		// A missing, empty or unparsable value such as "abc" or "1.5" gives defaultValue, while
		// "42" gives 42.
		Integer value = toInteger(getConstantValue(orgId, key));
		return (value != null) ? value : defaultValue;
	}

	@Override
	public Integer getIntegerValue(Organization company, ConstantKey key) {
		// Unlike the orgId overload, this has no default and returns null for a missing or
		// non-integer value.
		return toInteger(getConstantValue(company, key));
	}

	/** Null for a missing, empty or non-integer value. */
	private static Integer toInteger(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			// Integer.valueOf accepts a leading sign but not surrounding spaces, so " 7" gives
			// null.
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void setConstantValue(Organization org, String key, String value) {
		ensureValid();
		// If a constant with this name already exists for the organisation, only its value is
		// changed. Otherwise a new one is built with the name and organisation. Either way the DAO
		// saves or updates it.
		CompanyConstant companyConstant = getCompanyConstantDAO().getCompanyConstant(key, org);
		if (companyConstant == null) {
			companyConstant = createCompanyConstant();
			companyConstant.setName(key);
			companyConstant.setOrganization(org);
		}
		companyConstant.setValue(value);
		getCompanyConstantDAO().saveOrUpdateCompanyConstant(companyConstant);
	}

	public GlobalConstantsDAO getGlobalConstantDAO() {
		return globalConstantDAO;
	}

	public void setGlobalConstantDAO(GlobalConstantsDAO globalConstantDAO) {
		this.globalConstantDAO = globalConstantDAO;
	}
}
