package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.CompanyConstantDAO;
import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.CompanyConstantImpl;
import com.mitebex.apex.model.location.Organization;
import com.quabelor.reb.helper.NullUtil;

import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Provides basic functionality for persisting and retrieving Company Constants.
 * 
 */
public class CompanyConstantDAOImpl extends HibernateDaoSupport implements CompanyConstantDAO {

	/**
	 * These are names of named queries, not HQL. They must match query names defined in the
	 * Hibernate mapping.
	 */
	private static final String COMPANY_CONSTANT_BY_CASE_INSENSITIVE_NAME = "COMPANY_CONSTANT_BY_CASE_INSENSITIVE_NAME";
	private static final String COMPANY_CONSTANTS_BY_ORG = "COMPANY_CONSTANTS_BY_ORG";

	public CompanyConstantDAOImpl() {
		super();
	}

	/**
	 * Getter for the specified company constant id.
	 * 
	 * @param id The id of the company constant to get.
	 * @return The specified CompanyConstant object. The object might be null.
	 *  It is up to the caller to ensure that the object is valid.
	 */
	public CompanyConstant getCompanyConstantById(long id) {
		// Session.get returns null when no row has this id, rather than throwing.
		return (CompanyConstant) getSession().get(CompanyConstantImpl.class, new Long(id));
	}

	/**
	 * Getter for the specified company constant name.
	 * 
	 * @param constantName
	 *            The name of the company constant to get.
	 * @param orgId
	 *            The organization containing the company constant.
	 * @throws IllegalArgumentException
	 *             if constantName is null
	 * @return The specified CompanyConstant object. The object might be null. It is up to the caller to ensure that
	 *         the object is valid.
	 */
	public CompanyConstant getCompanyConstantByName(String constantName, long orgId) {
		NullUtil.assertNotNull(constantName, "constantName");
		// uniqueResult returns null when no constant matches in the organization and throws if
		// more than one does.
		Query query = getSession().getNamedQuery(COMPANY_CONSTANT_BY_CASE_INSENSITIVE_NAME);
		query.setParameter("name", constantName);
		query.setParameter("orgId", orgId);
		return (CompanyConstant) query.uniqueResult();
	}

	/**
	 * @return a list of company constants for the provided org.
	 */
	public List<CompanyConstant> getCompanyConstantsByOrg(Organization organization) {

		NullUtil.assertNotNull(organization, "organization");

		Query query = getSession().getNamedQuery(COMPANY_CONSTANTS_BY_ORG);
		// Binds the organization entity itself, not its id.
		query.setParameter("org", organization);
		return query.list();

	}

	/**
	 * Save or update the specified company constant.
	 * 
	 * @param companyConstant
	 *            The company constant to save or update.
	 * @throws IllegalArgumentException
	 *             if companyConstant is null
	 * @throws DataAccessException
	 *             in the case of hibernate access errors.
	 */
	public void saveOrUpdate(CompanyConstant companyConstant) {
		NullUtil.assertNotNull(companyConstant, "companyConstant");
		// Goes through HibernateTemplate, so Hibernate errors surface as Spring
		// DataAccessException, unlike the direct Session calls above.
		this.getHibernateTemplate().saveOrUpdate(companyConstant);
	}

	/**
	 * Remove the specified company constant.
	 * 
	 * @param companyConstant
	 *            The company constant to delete.
	 * @throws IllegalArgumentException
	 *             if companyConstant is null
	 * @throws DataAccessException
	 *             in the case of hibernate access errors.
	 */
	public void delete(CompanyConstant companyConstant) {
		NullUtil.assertNotNull(companyConstant, "companyConstant");
		this.getHibernateTemplate().delete(companyConstant);
	}
}
