/*
 * Manages per-organization named constants through CompanyConstantDAO and resolves a constant's
 * value, falling back to GlobalConstantsDAO. Most methods forward straight to the company DAO;
 * getConstantValue alone combines both DAOs. Both DAOs are injected by setters and must be set
 * before the methods that use them.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.CompanyConstantDAO;
import com.mitebex.apex.dao.GlobalConstantsDAO;
import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.CompanyConstantImpl;
import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CompanyConstantService;

import java.util.List;

public class CompanyConstantServiceImpl extends TelviRoObject implements CompanyConstantService {

	private CompanyConstantDAO companyConstantDAO;
	private GlobalConstantsDAO globalConstantDAO;

	public CompanyConstantServiceImpl() {
	}

	@Override
	public CompanyConstant createCompanyConstant() {
		return new CompanyConstantImpl();
	}

	@Override
	public CompanyConstant getCompanyConstantById(long id) {
		return getCompanyConstantDAO().getCompanyConstantById(id);
	}

	@Override
	public CompanyConstant getCompanyConstant(String constantName, long orgId) {
		return getCompanyConstantDAO().getCompanyConstantByName(constantName, orgId);
	}

	@Override
	public List<CompanyConstant> getCompanyConstantsByOrg(Organization organization) {
		return getCompanyConstantDAO().getCompanyConstantsByOrg(organization);
	}

	@Override
	public void saveOrUpdateCompanyConstant(CompanyConstant companyConstant) {
		getCompanyConstantDAO().saveOrUpdate(companyConstant);
	}

	@Override
	public void removeCompanyConstant(CompanyConstant companyConstant) {
		getCompanyConstantDAO().delete(companyConstant);
	}

	@Override
	public String getConstantValue(Organization organization, String constantName) {
		// organization must not be null, since its id is read here. The organization's own entry
		// wins: for example, if org 5 and the global table both define constantName, org 5's value
		// is returned.
		CompanyConstant companyConstant = getCompanyConstantDAO().getCompanyConstantByName(constantName, organization.getId());
		// The fallback is taken only when no company row exists; a row whose value is null returns
		// null without consulting the global constants.
		if (companyConstant != null) {
			return companyConstant.getValue();
		}

		GlobalConstants globalConstant = getGlobalConstantDAO().getGlobalConstantByName(constantName);
		// Null when neither the organization nor the global table defines the name.
		return (globalConstant == null ? null : globalConstant.getValue());
	}

	private CompanyConstantDAO getCompanyConstantDAO() {
		return this.companyConstantDAO;
	}

	public void setCompanyConstantDAO(CompanyConstantDAO companyConstantDAO) {
		this.companyConstantDAO = companyConstantDAO;
	}

	private GlobalConstantsDAO getGlobalConstantDAO() {
		return this.globalConstantDAO;
	}

	public void setGlobalConstantDAO(GlobalConstantsDAO globalConstantDAO) {
		this.globalConstantDAO = globalConstantDAO;
	}

}
