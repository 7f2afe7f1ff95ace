/*
 * Creates, looks up, checks, saves and removes company constants, optionally scoped by
 * organization, by delegating each call to an injected CompanyConstantDAO. The DAO is read through
 * its getter, so setCompanyConstantDAO must run before any data method. Most lookups, checks, the
 * save and the single remove call the inherited ensureValid before reaching the DAO. Bulk removal
 * goes through the single remove, so it repeats that remove's lookup for each element.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.CompanyConstantDAO;
import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.CompanyConstantImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CompanyConstantService;

import java.util.List;

/**
 *
 * <p>
 * This class represents a company constant service object.
 * </p>
 */
public class CompanyConstantServiceImpl extends TelviRoObject implements CompanyConstantService {

    /**
     * Set only through setCompanyConstantDAO; nothing else assigns it.
     */
    private CompanyConstantDAO companyConstantDAO;


    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.services.view.CompanyConstantService#createCompanyConstant()
     */
    @Override
    public CompanyConstantImpl createCompanyConstant() {
        // Returns a new in-memory constant; nothing is persisted until it is passed to
        // saveOrUpdateCompanyConstant.
        return new CompanyConstantImpl();
    }

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CompanyConstantService#getCompanyConstants()
	 */
	@Override
	public List<CompanyConstant> getCompanyConstants() {
        // Unlike the lookups below, this listing does not call ensureValid first.
        return getCompanyConstantDAO().getCompanyConstants();
    }

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CompanyConstantService#getCompanyConstantById(long)
	 */
	@Override
	public CompanyConstant getCompanyConstantById(long id) {
        ensureValid();
        return getCompanyConstantDAO().getCompanyConstantById(id);
    }

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CompanyConstantService#getCompanyConstantByName(java.lang.String)
	 */
	@Override
	public CompanyConstant getCompanyConstantByName(String constantName) {
        ensureValid();
        return getCompanyConstantDAO().getCompanyConstantByName(constantName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CompanyConstantService#getCompanyConstantsByOrg(com.mitebex.apex.model.location.Organization)
	 */
	@Override
	public List<CompanyConstant> getCompanyConstantsByOrg(Organization organization) {
        ensureValid();
        return getCompanyConstantDAO().getCompanyConstantsByOrg(organization);
    }

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CompanyConstantService#getCompanyConstant(java.lang.String, long,
	 * com.mitebex.apex.model.location.Organization)
	 */
	@Override
	public CompanyConstant getCompanyConstant(String constantName, long id, Organization organization) {
        ensureValid();
        // This overload passes the id to the DAO along with the name and organization; the
        // overload below passes only name and organization.
        return getCompanyConstantDAO().getCompanyConstant(constantName, id, organization);
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CompanyConstantService#getCompanyConstant(java.lang.String,
	 * com.mitebex.apex.model.location.Organization)
	 */
	@Override
    public CompanyConstant getCompanyConstant(String constantName, Organization organization) {
        ensureValid();
        return getCompanyConstantDAO().getCompanyConstant(constantName, organization);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.services.view.CompanyConstantService#saveOrUpdateCompanyConstant(com.mitebex.apex.model.CompanyConstant)
     */
    @Override
	public CompanyConstant saveOrUpdateCompanyConstant(CompanyConstant companyConstant) {
        ensureValid();
        // The argument is passed to the inherited parameter check before the DAO is called.
        ensureValidParameter(companyConstant);
        getCompanyConstantDAO().saveOrUpdateCompanyConstant(companyConstant);
        // Returns the same instance the caller passed in, not an object obtained from the DAO.
        return companyConstant;

    }

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CompanyConstantService#removeCompanyConstant(com.mitebex.apex.model.CompanyConstant)
	 */
	@Override
	public void removeCompanyConstant(CompanyConstant companyConstant) {
        ensureValid();
        // The lookup by id makes removal conditional: an id with no stored constant is skipped
        // silently instead of being passed to the DAO. A null argument fails here at getId().
        CompanyConstant constant = getCompanyConstantDAO().getCompanyConstantById(companyConstant.getId());
        if (constant != null) {
            // Removes the caller's object, not the instance found by the lookup above.
            getCompanyConstantDAO().removeCompanyConstant(companyConstant);
        }
    }

    @Override
    public void removeCompanyConstants(List<CompanyConstant> companyConstants) {
        // Each element goes through removeCompanyConstant, so each gets its own lookup and missing
        // ones are skipped; a null list throws when the loop starts.
        for (CompanyConstant companyConstant : companyConstants) {
            removeCompanyConstant(companyConstant);
        }
    }
	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CompanyConstantService#checkIfConstantExist(java.lang.String,
	 * com.mitebex.apex.model.location.Organization)
	 */
	@Override
	public boolean checkIfConstantExist(String constantName, Organization organization) {
        ensureValid();
        return getCompanyConstantDAO().checkIfConstantExist(constantName, organization);
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.CompanyConstantService#checkIfConstantExist(java.lang.String, long,
	 * com.mitebex.apex.model.location.Organization)
	 */
	@Override
	public boolean checkIfConstantExist(String constantName, long id, Organization organization) {
        ensureValid();
        // This overload also passes the id; the DAO decides how the id affects the existence
        // check.
        return getCompanyConstantDAO().checkIfConstantExist(constantName, id, organization);
    }

    /**
     * @return the companyConstantDAO
     */
    public CompanyConstantDAO getCompanyConstantDAO() {
        return companyConstantDAO;
    }

    /**
     * @param companyConstantDAO
     *            the companyConstantDAO to set
     */
    public void setCompanyConstantDAO(CompanyConstantDAO companyConstantDAO) {
        // Replaces the DAO used by every later call; the methods do not check it for null.
        this.companyConstantDAO = companyConstantDAO;
    }
}
