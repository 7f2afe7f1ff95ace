/*
 * Reads and writes Application records for one organization through the Hibernate session from
 * getSession(). Each method binds named parameters into one of the HQL or native SQL constants
 * below and runs it. Most lookups filter out built-in applications; the UUID lookups come in three
 * variants that match non-built-in rows, built-in rows, or both. Native queries return raw column
 * values, which the methods convert (BigDecimal ids to Long, a BigInteger count to int, Number ids
 * to Long). Saves, deletes and reorders use the same session, and no method here flushes or
 * commits.
 */
package com.quabelor.reb.services.application;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.application.Application;
import com.quabelor.reb.client.application.ApplicationType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class ApplicationDAO extends GenericDAOImpl {

	/**
	 * Rows are sorted by order_num and then by upper-cased name, so applications with the same
	 * order position fall back to alphabetical order regardless of case.
	 */
	private final static String HSQL_GET_APPLICATIONS_BY_ORGID = "FROM " + Application.class.getName()
			+ " application " + "WHERE application.orgId = :orgId " + "AND (application.builtIn = false) "
			+ "ORDER BY order_num ASC, UPPER(application.name) ASC";

	private final static String HSQL_GET_APPLICATION_BY_NAME_AND_ORGID = "FROM  Application application "
			+ "WHERE lower(application.name) = lower(:name) AND application.orgId = :orgId "
			+ "AND (application.builtIn = false)";

	/**
	 * Within one order position, the most recently created application comes first, and the name
	 * breaks any remaining tie.
	 */
	private final static String HSQL_GET_APPLICATION_BY_TYPE_AND_ORGID = "FROM  Application application "
			+ "WHERE application.type = :type AND application.orgId = :orgId " + "AND (application.builtIn = false)"
			+ "ORDER BY order_num ASC, " + "when_created DESC, " + "UPPER(application.name) ASC";

	private final static String HSQL_GET_ACTIVE_APPLICATION_BY_TYPE_AND_ORGID = "FROM  Application application "
			+ "WHERE application.type = :type AND application.orgId = :orgId " + "AND is_active = 'Y' "
			+ "AND (application.builtIn = false) "
			+ "ORDER BY order_num ASC, UPPER(application.name) ASC";

	/**
	 * This has no built-in filter, so built-in applications also count when names are compared.
	 * The id condition skips the application being checked, so keeping its own name is not
	 * reported as a clash.
	 */
	private final static String HSQL_GET_APPLICATION_BY_NAME_AND_ORGID_EXCLUDING_CURRENT = "FROM  Application application "
			+ "WHERE lower(application.name) = lower(:name) AND application.orgId = :orgId "
			+ "AND application.id <>:applicationId";

	private final static String HSQL_GET_ACTIVE_USER_APPLICATION_BY_ORG_ID = "FROM  Application application "
			+ "WHERE is_active='Y' and org_id=:companyId "
			+ "AND type = 'USER' AND (builtIn = false) "
			+ "ORDER BY order_num ASC, UPPER(application.name) ASC";

	/**
	 * Matches panels flagged as REST that belong to the given application, where that
	 * application's organization has no hostname prefix.
	 */
	private final static String HQL_CHECK_DEPLOYED_FORMS_WITH_EMPTY_HOSTNAMEPREFIX = "select panel.id from MessagePanel panel, Application app, Organization org where panel.applicationId = app.id "
			+ "and app.orgId = org.id and org.hostnamePrefix is null and panel.isREST = 'Y' and app.id = :appId";

	/**
	 * The orgId condition means an id that belongs to another organization updates no row.
	 */
	private final static String HQL_UPDATE_APPLICATION_ORDER = " UPDATE Application application \n"
			+ "SET application.order = :order \n" + "WHERE application.id = :appId \n"
			+ "AND application.orgId = :orgId";

	private final static String HQL_GET_APPLICATION_BY_INTEGRATION_USERNAME = " from Application application where lower(application.integrationUsername) = lower(:integrationUsername) and application.orgId = :orgId ";

	/**
	 * This is a shared FROM/WHERE tail that keeps only rows whose DELETED_ID is -1. It starts with
	 * a space so that the SELECT prefixes below join to it as valid SQL.
	 */
	private final static String GET_SUBSCRIPTION_DOMAINS_BY_APPLICATION_ID_CLAUSE = " FROM SUB_DMN sd WHERE sd.APPLICATION_ID = :applicationId AND sd.DELETED_ID = -1";

	private final static String SQL_GET_SUBSCRIPTION_DOMAIN_IDS_BY_APPLICATION_ID = "SELECT sd.SUB_DMN_ID"
			+ GET_SUBSCRIPTION_DOMAINS_BY_APPLICATION_ID_CLAUSE;

	/**
	 * Native SQL is used so that the database can cast the string parameter to its UUID type; a
	 * string that is not a valid UUID fails in the database.
	 */
	private final static String SQL_GET_APPLICATION_ID_BY_UUID = "select application_id from application "
			+ "where org_id = :orgId and uuid = CAST(:uuid AS UUID) and (built_in = false)";
	
	private final static String SQL_GET_BUILT_IN_APPLICATION_ID_BY_UUID = "select application_id from application "
			+ "where org_id = :orgId and uuid = CAST(:uuid AS UUID) and (built_in = true)";

	private final static String SQL_GET_ALL_APPLICATION_ID_BY_UUID = "select application_id from application "
			+ "where org_id = :orgId and uuid = CAST(:uuid AS UUID)";

	/**
	 * The cast to TEXT makes the driver return the UUID as a String, which
	 * retrieveApplicationUUIDById casts directly.
	 */
	private final static String SQL_GET_APPLICATION_UUID_BY_ID = "select CAST(uuid AS TEXT) from application "
			+ "where org_id = :orgId and application_id = :id and (built_in = false)";

	private final static String SQL_GET_SCHEDULED_MESSAGE_NAMES_BY_APPLICATION_ID
			= "SELECT et.name FROM EVS_TML et WHERE et.application_id = :applicationId ORDER BY UPPER(et.NAME)";

	private final static String SQL_GET_SUBSCRIPTION_DOMAIN_NAMES_BY_APPLICATION_ID
			= "SELECT sd.NAME"
			+ GET_SUBSCRIPTION_DOMAINS_BY_APPLICATION_ID_CLAUSE
			+ " ORDER BY UPPER(sd.NAME)";

	private final static String HQL_GET_HOSTNAME_PREFIX = " select lower(org.hostnamePrefix) from com.mitebex.apex.model.location.Organization org, Application app where app.orgId = org.id and app.id = :appId";
	
	/**
	 * Counts only applications of type USER that are not built in.
	 */
	private final static String SQL_GET_USER_APPLICATION_COUNT_BY_ORGID = "select count(application_id) from application where org_id = :orgId and type = 'USER' and (built_in = false)";

	public ApplicationDAO() {
	}

	public Application getById(long applicationId) {
		return (Application) getSession().get(Application.class, applicationId);
	}

	public void delete(Application application) {
		getSession().delete(application);
	}

	/**
	 * An id with no matching row is a no-op rather than an error.
	 */
	public void deleteById(long applicationId) {
		Application application = getById(applicationId);
		if (application != null) {
			getSession().delete(application);
		}
	}

	public void saveOrUpdate(Application application) {
		getSession().saveOrUpdate(application);
	}

	@SuppressWarnings("unchecked")
	public List<Application> retrieveApplications(Long orgId) {
		Query query = getSession().createQuery(HSQL_GET_APPLICATIONS_BY_ORGID).setParameter("orgId", orgId);
		return HibernateCastUtil.list(query);
	}

	/**
	 * The count query yields a single row, which the driver returns as BigInteger. A null or empty
	 * result maps to 0.
	 */
	public int retrieveApplicationCount(Long orgId) {
		Query query = getSession().createNativeQuery(SQL_GET_USER_APPLICATION_COUNT_BY_ORGID)
				.setParameter("orgId", orgId)
				.setFetchSize(1)
				.setMaxResults(1);

		List<BigInteger> results = HibernateCastUtil.list(query);
		return (results != null && !results.isEmpty()) ? results.get(0).intValue() : 0;
	}

	/**
	 * Returns only active, non-built-in USER applications. companyId is bound to the org_id
	 * column.
	 */
	@SuppressWarnings("unchecked")
	public List<Application> retrieveForMessagePanelList(long companyId) {
		Query query = getSession().createQuery(HSQL_GET_ACTIVE_USER_APPLICATION_BY_ORG_ID);
		query.setParameter("companyId", companyId);
		return HibernateCastUtil.list(query);
	}

	/**
	 * The name match ignores case and skips built-in applications.
	 */
	public Application retrieveApplicationByName(String name, Long orgId) {
		return (Application) findFirstBy(HSQL_GET_APPLICATION_BY_NAME_AND_ORGID,
				"name", name, "orgId", orgId);
	}

	/**
	 * The native query returns the id column as BigDecimal, and no row yields null. uniqueResult
	 * throws if more than one row matches the uuid within the organization.
	 */
	public Long retrieveApplicationIdByUuid(String uuid, Long orgId) {
		BigDecimal id = (BigDecimal) getSession().createNativeQuery(SQL_GET_APPLICATION_ID_BY_UUID)
				.setParameter("orgId", orgId)
				.setParameter("uuid", uuid)
				.uniqueResult();
		return id == null ? null : id.longValue();
	}

	public Long retrieveBuiltInApplicationIdByUuid(String uuid, Long orgId) {
		BigDecimal id = (BigDecimal) getSession().createNativeQuery(SQL_GET_BUILT_IN_APPLICATION_ID_BY_UUID)
				.setParameter("orgId", orgId)
				.setParameter("uuid", uuid)
				.uniqueResult();
		return id == null ? null : id.longValue();
	}
	public Long retrieveAllApplicationIdByUuid(String uuid, Long orgId) {
		BigDecimal id = (BigDecimal) getSession().createNativeQuery(SQL_GET_ALL_APPLICATION_ID_BY_UUID)
				.setParameter("orgId", orgId)
				.setParameter("uuid", uuid)
				.uniqueResult();
		return id == null ? null : id.longValue();
	}

	/**
	 * Returns null when the id does not exist in the organization or belongs to a built-in
	 * application.
	 */
	public String retrieveApplicationUUIDById(Long id, Long orgId) {
		return (String) getSession().createNativeQuery(SQL_GET_APPLICATION_UUID_BY_ID)
				.setParameter("orgId", orgId)
				.setParameter("id", id)
				.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	public List<Application> retrieveApplicationsByType(ApplicationType type, Long orgId) {
		Query query = getSession().createQuery(HSQL_GET_APPLICATION_BY_TYPE_AND_ORGID)
				.setParameter("type", type).setParameter("orgId", orgId);
		return HibernateCastUtil.list(query);
	}

	@SuppressWarnings("unchecked")
	public List<Application> retrieveActiveApplicationsByType(ApplicationType type, Long orgId) {
		Query query = getSession().createQuery(HSQL_GET_ACTIVE_APPLICATION_BY_TYPE_AND_ORGID)
				.setParameter("type", type).setParameter("orgId", orgId);
		return HibernateCastUtil.list(query);
	}

	/**
	 * Returns true when no other application in the same organization has this name, ignoring
	 * case. For example, if "Sales" exists with id 5, checking id 7 named "sales" finds that row
	 * and returns false, while checking id 5 itself returns true.
	 */
	public boolean isApplicationNameUnique(Application app) {
		return !getSession().createQuery(HSQL_GET_APPLICATION_BY_NAME_AND_ORGID_EXCLUDING_CURRENT)
				.setParameter("name", app.getName())
				.setParameter("orgId", app.getOrgId())
				.setParameter("applicationId", app.getId())
				.list().iterator().hasNext();
	}

	/**
	 * Each application's position is its index in the list. For example, [42, 17, 9] sets order 0
	 * on 42, 1 on 17 and 2 on 9. A repeated id ends up with its last index. These are bulk HQL
	 * updates, so Application objects already loaded in the session keep their old order value.
	 */
	public void updateApplicationOrder(List<Long> applicationIds, long orgId) {
		Session session = getSession();

		long order = 0;
		for (Long appId : applicationIds) {
			Query query = session.createQuery(HQL_UPDATE_APPLICATION_ORDER);
			query.setParameter("appId", appId);
			query.setParameter("orgId", orgId);
			query.setParameter("order", order);
			query.executeUpdate();
			order++;
		}
	}

	/**
	 * Returns true as soon as one REST panel of this application exists while its organization's
	 * hostname prefix is null.
	 */
	public boolean checkDeployedFormsWithEmptyHostnamePrefix(long applicationId) {
		return getSession().createQuery(HQL_CHECK_DEPLOYED_FORMS_WITH_EMPTY_HOSTNAMEPREFIX)
				.setParameter("appId", applicationId).list().iterator().hasNext();
	}

	public List<String> getScheduledMessageNamesByApplicationId(long applicationId) {
		Query q = getSession().createNativeQuery(SQL_GET_SCHEDULED_MESSAGE_NAMES_BY_APPLICATION_ID);
		q.setParameter("applicationId", applicationId);
		return HibernateCastUtil.list(q);
	}

	public List<String> getSubscriptionDomainNamesByApplicationId(long applicationId) {
		Query q = getSession().createNativeQuery(SQL_GET_SUBSCRIPTION_DOMAIN_NAMES_BY_APPLICATION_ID);
		q.setParameter("applicationId", applicationId);
		return HibernateCastUtil.list(q);
	}

	/**
	 * The driver's numeric type for the id column is not fixed, so each value is read as a Number
	 * and converted to Long.
	 */
	public List<Long> getSubscriptionDomainIdsByApplicationId(long applicationId) {
		List<Long> subscriptionDomainIds = new ArrayList<>();
		Query q = getSession().createNativeQuery(SQL_GET_SUBSCRIPTION_DOMAIN_IDS_BY_APPLICATION_ID);
		q.setParameter("applicationId", applicationId);
		List<Number> result = HibernateCastUtil.list(q);
		for (Number n : result) {
			subscriptionDomainIds.add(n.longValue());
		}
		return subscriptionDomainIds;
	}

	/**
	 * The query lowercases the prefix. An empty string is given to iterateFirst as the fallback
	 * value.
	 */
	public String getHostnamePrefix(long applicationId) {
		Query query = getSession().createQuery(HQL_GET_HOSTNAME_PREFIX)
				.setParameter("appId", applicationId);
		return HibernateCastUtil.iterateFirst(query, "");
	}

	/**
	 * The username match ignores case and includes built-in applications. No application is
	 * excluded, so a username already held by the application being edited also makes this return
	 * false.
	 */
	public boolean isApplicationIntegrationUsernameUnique(Long orgId, String integrationUsername) {
		return !getSession().createQuery(HQL_GET_APPLICATION_BY_INTEGRATION_USERNAME)
				.setParameter("integrationUsername", integrationUsername)
				.setParameter("orgId", orgId)
				.list().iterator().hasNext();
	}
}
