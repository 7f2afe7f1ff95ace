/*
 * Reads, saves and deletes company constants through Hibernate. Reads use either HQL strings or
 * Criteria on CompanyConstantImpl, and each marks itself cacheable in a query-cache region named
 * after that class. Saves and deletes go through the HibernateTemplate, and a null argument is
 * refused with an invalid-argument exception whose message comes from the log proxy. The two
 * existence checks count the rows that match a name and an organization, and optionally an id as
 * well.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.CompanyConstantDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.CompanyConstantImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class CompanyConstantDAOImpl extends HibernateDaoSupport implements CompanyConstantDAO
{
	/**
	 * No where clause is applied, so this matches every persisted CompanyConstant.
	 */
	private static final String QUERY_ALL_NOT_DELETED_CONSTANTS = "from com.mitebex.apex.model.CompanyConstant";
	/**
	 * Parameter 0 is bound to the name and parameter 1 to the Organization entity; the resulting
	 * count drives the two-argument checkIfConstantExist.
	 */
	private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS = "select count(constant) from com.mitebex.apex.model.CompanyConstantImpl as constant where constant.name = ? and constant.organization = ? ";
	/**
	 * Adds the id as parameter 2, so a count of 1 means this exact row carries the given name in
	 * that organization.
	 */
	private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID = 
			"select count(constant) from com.mitebex.apex.model.CompanyConstantImpl as constant where constant.name = ? "
			+ "and constant.organization = ? and constant.id = ? ";

	/**
	 * Filters on the organization's id, which is bound as parameter 0 from the Organization passed
	 * in.
	 */
	private static final String QUERY_CONSTANTS_BY_ORGID = 
			"from com.mitebex.apex.model.CompanyConstantImpl as constant where constant.organization.id = ? ";

	private LogProxy logProxy = new LogProxy(getClass());

	@SuppressWarnings("unchecked")
	public List<CompanyConstant> getCompanyConstants() 
	{
		Query query = getSession().createQuery(QUERY_ALL_NOT_DELETED_CONSTANTS);
		query.setCacheable(true);
		query.setCacheRegion(CompanyConstantImpl.class.getName());
		
		return query.list();
	}

	public CompanyConstant getCompanyConstantById(long id) 
	{
		// Hibernate's load may return an uninitialized proxy without querying; a missing row then
		// surfaces as ObjectNotFoundException on first access rather than as null.
		return (CompanyConstant) getSession().load(CompanyConstantImpl.class, new Long(id));
	}

	@SuppressWarnings("unchecked")
	public CompanyConstant getCompanyConstantByName(String constantName)
	{				
		// getCurrentSession needs a session bound to the calling context, unlike getSession used
		// by the HQL methods.
		Criteria crit = getSessionFactory().getCurrentSession().createCriteria(CompanyConstantImpl.class);
		// Matches on name alone across all organizations, so two organizations sharing a name make
		// uniqueResult throw NonUniqueResultException; no match returns null.
		crit.add(Restrictions.eq("name", constantName));
		
		crit.setCacheable(true);
		crit.setCacheRegion(CompanyConstantImpl.class.getName());
		
		return (CompanyConstant) crit.uniqueResult();
	}
	
	@SuppressWarnings("unchecked")
	public List<CompanyConstant> getCompanyConstantsByOrg(Organization organization)
	{				
		Query query = getSession().createQuery(QUERY_CONSTANTS_BY_ORGID);
		// organization is dereferenced here, so it must not be null.
		query.setParameter(0, organization.getId());
		
		query.setCacheable(true);
		query.setCacheRegion(CompanyConstantImpl.class.getName());
		
		return query.list();
	}

	public void saveOrUpdateCompanyConstant(CompanyConstant companyConstant) 
	{
		if(companyConstant == null)
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COMPANY_CONSTANT));

		// Inserts a transient constant or updates a detached one.
		getHibernateTemplate().saveOrUpdate(companyConstant);
	}

	@SuppressWarnings("unchecked")
	public CompanyConstant getCompanyConstant(String constantName, Organization organization) 
	{
		Criteria crit = getSessionFactory().getCurrentSession().createCriteria(CompanyConstantImpl.class);
		crit.add(Restrictions.eq("name", constantName));
		// Compares by organization id, whereas the three-argument overload compares the
		// association to the entity itself.
		crit.add(Restrictions.eq("organization.id", organization.getId()));
		
		crit.setCacheable(true);
		crit.setCacheRegion(CompanyConstantImpl.class.getName());
		
		return (CompanyConstant) crit.uniqueResult();

	}

	@SuppressWarnings("unchecked")
	public CompanyConstant getCompanyConstant(String constantName, long id, Organization organization) 
	{
		Criteria crit = getSessionFactory().getCurrentSession().createCriteria(CompanyConstantImpl.class);
		crit.add(Restrictions.eq("name", constantName));
		crit.add(Restrictions.eq("id", id));
		crit.add(Restrictions.eq("organization", organization));
		
		crit.setCacheable(true);
		crit.setCacheRegion(CompanyConstantImpl.class.getName());
		
		return (CompanyConstant) crit.uniqueResult();

	}

	public void removeCompanyConstant(CompanyConstant companyConstant) 
	{
		if(companyConstant == null)
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_REMOVE_COMPANY_CONSTANT));	
		
		getHibernateTemplate().delete(companyConstant);
	}

	public boolean checkIfConstantExist(String constantName, Organization organization) 
	{
		if(StringUtility.isEmptyString(constantName))
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COMPANY_CONSTANT_NAME));

		Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS);
		query.setParameter(0, constantName);
		query.setParameter(1, organization);

		// An HQL count comes back as a Long.
		Long result = (Long)query.uniqueResult();

		// For example, a count of 0 yields false and a count of 2 yields true.
		if(result == null)
			return false;
		else if (result >= 1)
			return true;
		else
			return false;
	}

	public boolean checkIfConstantExist(String constantName, long id, Organization organization) 
	{
		if(StringUtility.isEmptyString(constantName))
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COMPANY_CONSTANT_NAME));

		Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID);
		query.setParameter(0, constantName);
		query.setParameter(1, organization);
		// The id is bound as a long to match constant.id.
		query.setParameter(2, id);

		Long result = (Long)query.uniqueResult();

		if(result == null)
			return false;
		else if (result >= 1)
			return true;
		else
			return false;
	}	
	
	private LogProxy getLogProxy()
	{
		return logProxy;
	}
}
