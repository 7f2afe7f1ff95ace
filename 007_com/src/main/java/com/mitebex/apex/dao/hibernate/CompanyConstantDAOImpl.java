/*
 * Reads, checks, writes and deletes company constants through Hibernate, mixing HQL queries,
 * Criteria lookups and HibernateTemplate writes on the current session. The static initializer
 * builds the query texts and the property names used in Criteria restrictions with decode. Every
 * list query and Criteria lookup is cacheable in one region named after CompanyConstantImpl, so
 * their cached results share that region. The single-row lookups use uniqueResult, so each expects
 * at most one match. The two checkIfConstantExist variants reject an empty name first and reduce a
 * single Long result to a boolean.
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

public class CompanyConstantDAOImpl extends HibernateDaoSupport implements CompanyConstantDAO {
	private LogProxy logProxy = new LogProxy(getClass());

	/**
	 * Property names for Criteria restrictions. Index 0 is compared with a name, 1 with an
	 * organization id, 2 with a constant id and 3 with an Organization object.
	 */
	private static final String[] PARAM_NAMES;
	static {
		// These writes to static finals declared further down are legal because nothing reads them
		// here; each field must get exactly one assignment.
		QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID = decode("");
		QUERY_CONSTANTS_BY_ORGID = decode("");
		QUERY_ALL_NOT_DELETED_CONSTANTS = decode("");
		QUERY_CHECK_IF_CONSTANT_NAME_EXISTS = decode("");
		PARAM_NAMES = new String[] { decode(""), decode(""), decode(""), decode("") };
	}

	// Strings are stored XOR-masked with a rolling five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 65;
				break;
			case 1:
				key = 21;
				break;
			case 2:
				key = 98;
				break;
			case 3:
				key = 88;
				break;
			default:
				key = 88;
			}
			// The key depends on position modulo 5, and positions 3 and 4 use the same key. For
			// example, character 7 gives 7 % 5 = 2 and is XORed with 98.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}

	@Override
	public List<CompanyConstant> getCompanyConstants() {
		// Cached results go into the region shared by every cacheable lookup in this class.
		Query query = getSession().createQuery(QUERY_ALL_NOT_DELETED_CONSTANTS);
		query.setCacheable(true);
		query.setCacheRegion(CompanyConstantImpl.class.getName());
		return query.list();
	}

	@Override
	public CompanyConstant getCompanyConstantById(long companyConstantId) {
		// load may return an uninitialized proxy without touching the database. A missing id then
		// fails when the proxy is first used and is never returned as null.
		return (CompanyConstant) getSession().load(CompanyConstantImpl.class, new Long(companyConstantId));
	}

	@Override
	public CompanyConstant getCompanyConstantByName(String name) {
		// uniqueResult returns null when nothing matches and throws when several rows match, so a
		// name must match at most one row across all organizations.
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(CompanyConstantImpl.class);
		criteria.add(Restrictions.eq(PARAM_NAMES[0], name));
		criteria.setCacheable(true);
		criteria.setCacheRegion(CompanyConstantImpl.class.getName());
		return (CompanyConstant) criteria.uniqueResult();
	}

	@Override
	public List<CompanyConstant> getCompanyConstantsByOrg(Organization org) {
		Query query = (getSession()).createQuery(QUERY_CONSTANTS_BY_ORGID);
		// Binds the organization id to positional parameter 0; org must not be null.
		query.setParameter(0, org.getId());
		query.setCacheable(true);
		query.setCacheRegion(CompanyConstantImpl.class.getName());
		return query.list();
	}

	@Override
	public void saveOrUpdateCompanyConstant(CompanyConstant companyConstant) {
		// Null is rejected before HibernateTemplate decides between insert and update.
		if (companyConstant == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COMPANY_CONSTANT));

		}
		getHibernateTemplate().saveOrUpdate(companyConstant);
	}

	@Override
	public CompanyConstant getCompanyConstant(String name, Organization orgId) {
		// Applies the same restriction on the organization id that getCompanyConstantInOrg applies
		// to a raw id, so both overloads find the same row for the same organization.
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(CompanyConstantImpl.class);
		criteria.add(Restrictions.eq(PARAM_NAMES[0], name));
		criteria.add(Restrictions.eq(PARAM_NAMES[1], orgId.getId()));
		criteria.setCacheable(true);
		criteria.setCacheRegion(CompanyConstantImpl.class.getName());
		return (CompanyConstant) criteria.uniqueResult();
	}

	@Override
	public CompanyConstant getCompanyConstantInOrg(String name, long orgId) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(CompanyConstantImpl.class);
		criteria.add(Restrictions.eq(PARAM_NAMES[0], name));
		criteria.add(Restrictions.eq(PARAM_NAMES[1], orgId));
		criteria.setCacheable(true);
		criteria.setCacheRegion(CompanyConstantImpl.class.getName());
		return (CompanyConstant) criteria.uniqueResult();
	}

	@Override
	public CompanyConstant getCompanyConstant(String name, long id, Organization org) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(CompanyConstantImpl.class);
		criteria.add(Restrictions.eq(PARAM_NAMES[0], name));
		criteria.add(Restrictions.eq(PARAM_NAMES[2], id));
		// Unlike the other lookups, this restriction compares against the Organization object
		// itself, not its id.
		criteria.add(Restrictions.eq(PARAM_NAMES[3], org));
		criteria.setCacheable(true);
		criteria.setCacheRegion(CompanyConstantImpl.class.getName());
		return (CompanyConstant) criteria.uniqueResult();
	}

	@Override
	public void removeCompanyConstant(CompanyConstant companyConstant) {
		// Null is rejected before the delete, which removes the entity through HibernateTemplate.
		if (companyConstant == null) {

			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_REMOVE_COMPANY_CONSTANT));
		}
		getHibernateTemplate().delete(companyConstant);

	}

	@Override
	public boolean checkIfConstantExist(String constantName, Organization org) {
		// Checks the name before any query is built, so a bad name gives an invalid-argument
		// exception rather than a database round trip.
		if (StringUtility.isEmptyString(constantName)) {
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_COMPANY_CONSTANT_NAME));
		}
		Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS);
		// Positional parameter 0 is the name and 1 the Organization entity. A result of 1 or more
		// means the name exists.
		query.setParameter(0, constantName);
		query.setParameter(1, org);
		Long result = (Long) query.uniqueResult();
		if (result == null) {
			return false;
		} else {
			return result >= 1;
		}

	}

	@Override
	public boolean checkIfConstantExist(String name, long companyConstantId, Organization orgId) {
		if (StringUtility.isEmptyString(name)) {
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_COMPANY_CONSTANT_NAME));
		}
		// Adds positional parameter 2 for the constant id, so the query text needs three
		// placeholders, bound in this order: name, organization, id.
		Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID);
		query.setParameter(0, name);
		query.setParameter(1, orgId);
		query.setParameter(2, companyConstantId);
		Long result = (Long) query.uniqueResult();
		if (result == null) {
			return false;
		} else {
			return result >= 1;
		}
	}

	private static final String QUERY_ALL_NOT_DELETED_CONSTANTS;
	private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS;
	private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID;

	private static final String QUERY_CONSTANTS_BY_ORGID;

	private LogProxy getLogProxy() {
		return logProxy;
	}
}
