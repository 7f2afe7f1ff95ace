package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.CustomValueImpl;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
import java.util.HashSet;

import org.hibernate.classic.Session;

/**
 * Implements search methods for retrieving media recipients by an organization.
 */
public class RecipientSearchDAOImpl extends DBMetaDataDAOImpl {

	private final LogProxy logProxy = new LogProxy(getClass());

	/**
	 * Populates an TelviRoQueryBuilder object to search for recipients from
	 * a specific organization that meet specific criteria.
	 * 
	 * @param org The org to find media recipients from
	 * @param criteria Search criteria
	 * @param userDefined Additional search criteria, may be null
	 * @return the populated query builder
	 */
	protected HibernateQueryUtil getHibernateUtil(Organization org,
			SearchCriteria criteria, SearchCriteria userDefined) {
		if(org == null) {
			TelviRoInvalidArgumentException e = new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_ORG, new Object[0]));
			throw e;
		}
		Session hibernateSess = getHibernateTemplate().getSessionFactory().getCurrentSession();
		SearchCriterion orgCrit = new BasicSearchCriterionImpl();
		orgCrit.setSearchFieldName(STRINGS[3]);
		orgCrit.setOperator(SearchType.EQUALS);
		orgCrit.setValue(org);
		
		// build query 
		TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();
		queryBuilder.setEntityName(STRINGS[4]);
		queryBuilder.setUseAlias(false);
		queryBuilder.setEntityClass(PersonImpl.class);
		queryBuilder.setHibernateSession(hibernateSess);
		queryBuilder.and(orgCrit);
		if(criteria.hasCriterion()) {
			queryBuilder.and(criteria);
		}
		if(userDefined != null && userDefined.hasCriterion()) {
			queryBuilder.and(userDefined);
		}
		return queryBuilder;
	}

	/**
	 * Returns the hibernate session
	 * @return the hibernate session
	 */
	protected org.hibernate.Session getCurrentSession() {
		return getHibernateTemplate().getSessionFactory().getCurrentSession();
	}

	/**
	 * Converts the string ids to longs
	 * 
	 * @param ids
	 *            string ids
	 * @return longs
	 */
	protected Collection<Long> getLongIds(Collection<String> ids) {
		Collection<Long> longs = new HashSet<Long>();
		for (String id : ids) {
			longs.add(Long.valueOf(id));
		}
		return longs;
	}

	/**
	 * Create a HibernateQueryUtil object with some defined restrictions
	 * 
	 * @return The HibernateQueryUtil object
	 */
	private HibernateQueryUtil getSearchCriteriaHibernateQueryUtil() {
		HibernateQueryUtil in = new HibernateQueryUtil();
		in.setEntityName(STRINGS[0]);
		in.setUseAlias(false);
		in.setEntityClass(CustomValueImpl.class);
		in.and(STRINGS[2]);
		in.and(STRINGS[1]);
		return in;
	}

	/**
	 * Create a hibernate query clause for the custom field criteria of a search
	 * 
	 * @param criteria
	 *            criteria for search
	 * @return the clause as a string
	 */
	protected String getCustomFieldCriteriaClause(SearchCriteria criteria) {
		Collection<SearchCriterion> criterias = criteria
				.getSearchCriterion();
		StringBuffer sb = new StringBuffer(128);
		HibernateQueryUtil in = null;

		if (criterias == null || criterias.isEmpty()) {
			return sb.toString();
		}
		if (criteria.getSearchCriteriaLogic().equals(
				SearchCriteriaLogic.ANY)) {
			sb.append(STRINGS[6]);
			in = getSearchCriteriaHibernateQueryUtil();
		}

		int count = 0;
		for(SearchCriterion next : criterias) {
			if (criteria.getSearchCriteriaLogic().equals(
					SearchCriteriaLogic.ALL)) {
				if (count > 0) {
					sb.append(STRINGS[10]);
				}
				sb.append(STRINGS[6]);
				in = getSearchCriteriaHibernateQueryUtil();
			}
			CustomFieldSearchCriterionImpl customField = (CustomFieldSearchCriterionImpl) next;
			next.setSearchFieldName(STRINGS[9]);
			HibernateQueryUtil.HibernateQueryParameter param = new HibernateQueryUtil.HibernateQueryParameter(
					"");
			param.setOperator(customField.getOperator());
			param.setValue(customField.getValue());

			String clause = in.getClause(customField, param.getParameterValue());

			clause = clause
					+ STRINGS[10]
					+ STRINGS[7] + customField.getCustomField().getId();

			if (count == 0) {
				in.and(STRINGS[8] + clause, false);
				count++;
			} else {
				if (criteria.getSearchCriteriaLogic().equals(
						SearchCriteriaLogic.ALL)) {
					in.and(clause);
				} else {
					in.or(clause);
				}
			}
			if (criteria.getSearchCriteriaLogic().equals(
					SearchCriteriaLogic.ALL)) {
				sb.append(in.getQueryString());
				sb.append(STRINGS[5]);
			}
		}
		if (criteria.getSearchCriteriaLogic().equals(
				SearchCriteriaLogic.ANY)) {
			sb.append(in.getQueryString());
			sb.append(STRINGS[5]);
		}
		return sb.toString();
	}

	/**
	 * Returns the logproxy for logging
	 * 
	 * @return log proxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	private static final String[] STRINGS = new String[11];

	static {
		// encoded query fragments, decoded once at class load
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", };
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with a rotating five-value key.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 12;
				break;
			case 1:
				key = 79;
				break;
			case 2:
				key = 109;
				break;
			case 3:
				key = 61;
				break;
			default:
				key = 84;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
