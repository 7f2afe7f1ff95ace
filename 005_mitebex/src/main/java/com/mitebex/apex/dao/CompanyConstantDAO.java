package com.mitebex.apex.dao;

import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

/**
 * Company constants are looked up by name within an Organization. getCompanyConstantByName takes
 * no Organization, unlike getCompanyConstant(name, org). When editing an existing constant, use
 * the checkIfConstantExist overload that takes an id, so the constant being saved is not counted
 * as a clash with itself.
 */
public interface CompanyConstantDAO {
	/* Getting a list of all of the Company Constant objects */
    public List<CompanyConstant> getCompanyConstants();

    /* Getting a single Company Constant object based on an id */
    public CompanyConstant getCompanyConstantById(long id);

    /* Getting a single Company Constant object based on the Company Constant name */
    public CompanyConstant getCompanyConstantByName(String companyConstantName);

    /* Getting a list of Company Constant objects by organization */
    public List<CompanyConstant> getCompanyConstantsByOrg(Organization org);

    /* Creating or updating a CompanyConstant */
    public void saveOrUpdateCompanyConstant(CompanyConstant companyConstant);
	
    /* Pulling a specific CompanyConstant based on name and Org */
    public CompanyConstant getCompanyConstant(String name, Organization org);
    
    /* Pulling a specific CompanyConstant based on name, org, and id*/
    public CompanyConstant getCompanyConstant(String name, long id, Organization org);

    /* Pulling a specific CompanyConstant based on name and the id of its Org */
    public CompanyConstant getCompanyConstantInOrg(String name, long orgId);
    
	/* Removing a company Constant */
    public void removeCompanyConstant(CompanyConstant companyConstant);

    /* Returns a BOOLEAN telling whether a company constant with this name is in the DB for the organization. */
    public boolean checkIfConstantExist(String constantName, Organization org);
    
    /**
     * Check if a company constant with this name and organization, but a different id exists 
     * @param constantName the name of the constant
     * @param id the id of the constant that should not be considered
     * @param org the organization 
     * @return true if there is already another company constant with this name and organization
     */
    public boolean checkIfConstantExist(String constantName, long id, Organization org);
    
}
