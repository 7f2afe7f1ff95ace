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

	private CompanyConstantDAO companyConstantDAO;
	
	@Override
	public CompanyConstantImpl createCompanyConstant() {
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
		ensureValid();
		ensureValidParameter(companyConstant);
		
		getCompanyConstantDAO().saveOrUpdateCompanyConstant(companyConstant);
		
		return companyConstant;
	}

	@Override
	public void removeCompanyConstant(final CompanyConstant companyConstant) {
		ensureValid();
		
		if(getCompanyConstantDAO().getCompanyConstantById(companyConstant.getId()) != null) {
			getCompanyConstantDAO().removeCompanyConstant(companyConstant);	
		}
	}

	@Override
	public void removeCompanyConstants(final List<CompanyConstant> companyConstants) {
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
		// A found company constant wins even when its value is null, and the global table is not
		// consulted then.
		if (companyConstant != null) {
			return companyConstant.getValue();
		}

		GlobalConstants globalConstant = getGlobalConstantDAO().getGlobalConstantByName(constantName);
		// Null when the name exists in neither table.
		return (globalConstant == null ? null : globalConstant.getValue());
	}

	@Override
	public String getConstantValue(Organization organization, ConstantKey key) {
		return getConstantValue(organization, key.name());
	}

	public GlobalConstantsDAO getGlobalConstantDAO() {
		return globalConstantDAO;
	}

	public void setGlobalConstantDAO(GlobalConstantsDAO globalConstantDAO) {
		this.globalConstantDAO = globalConstantDAO;
	}
}
