package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.conference.ExternalConference;
import com.quabelor.reb.client.scenario.RebScenarioSummary;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Query;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;

/**
* DAO from rebservice.model conference external conference
*
*/
public class ExternalConferenceDAO extends GenericDAOImpl {
    /**
     * The name match is exact and case-sensitive within one company.
     */
    private static final String QUERY_EXTERNAL_CONFERENCE ="from " + ExternalConference.class.getName() + " as externalConference "
    + " where externalConference.companyId = :companyId "
    + " and externalConference.name = :name ";

    private static final String QUERY_EXTERNAL_CONFERENCES ="from " + ExternalConference.class.getName() + " as externalConference"
            + " where externalConference.companyId = :companyId";

    /**
     * Query to delete the external conferences.
     */
    private static final String QUERY_DELETE_BY_ID = "delete  from " + ExternalConference.class.getName() + " externalConference "
            + " where externalConference.uuid in (:uuids) ";

    /**
     * Counts how many external conference records are matching input name excluding one with input ID.
     * @param name external conference name
     * @param id external conference ID to exclude from a count search
     * @return count as number
     */
    private static final String COUNT_EXTERNAL_CONFERENCES_BY_NAME_EXCLUDING_CURRENT = "select count(1) "
            + "from " + ExternalConference.class.getName() + " as externalConference "
            + " where externalConference.companyId = :companyId "
            + " and lower(externalConference.name) = lower(:name) "
            + " and externalConference.id <> :id";

	private static final String QUERY_HAS_EXTERNAL_CONFERENCES = "select 1 "
			+ "from " + ExternalConference.class.getName() + " as externalConference "
			+ "where externalConference.companyId = :companyId";

    /**
     * The column aliases must match the property names of RebScenarioSummary, because aliasToBean
     * fills the bean by alias.
     */
    private static final String QUERY_REB_SCENARIO_HAS_EXTERNAL_CONFERENCES =
        "select rs.reb_scenario_id as rebScenarioId,"
        + " rs.name as rebScenarioName,"
        + " ap.application_id as engineId,"
        + " ap.name as engineName, "
        + "mp.message_panel_id as formId, "
        + "mp.name as formName, "
        + "rs.ext_conf_id as externalConferenceId "
        + "from reb_scenario rs join message_panel mp on rs.message_panel_id = mp.message_panel_id join application ap on ap.application_id = mp.application_id "
        + "where rs.ext_conf_id in (:externalConferenceIds)";

    public ExternalConferenceDAO()
    {
        super();
    }

    /**
     * Get external conferences for an organization that matches the given company id.
     * @param companyId company id providing the boundary
     * @return collection of external conference instances.
     */
    public Collection<ExternalConference> getExternalConferences(long companyId)
    {
        Query query = getSession().createQuery(QUERY_EXTERNAL_CONFERENCES);
        query.setParameter("companyId", companyId);
        return HibernateCastUtil.list(query);
    }

    /**
     * Create a new or update an existing external conference.
     * @param externalConference the external conference item to persist
     */
    public void createOrUpdateExternalConference(ExternalConference externalConference)
    {
        // Hibernate inserts or updates depending on whether the entity is new or already
        // persisted.
        getSession().saveOrUpdate(externalConference);
    }

    /**
     * Obtains the external conference of the company with the specified id from the database.
     * @param id The external conference ID.
     * @return The external conference.
     */
    public ExternalConference getExternalConference(GwtFriendlyUuid id) {
        return (ExternalConference)getSession().get(ExternalConference.class, id);
    }

    public ExternalConference getExternalConference(String name, long companyId)
    {
        Query query = getSession().createQuery(QUERY_EXTERNAL_CONFERENCE);
        query.setParameter("name", name);
        query.setParameter("companyId", companyId);

        // uniqueResult returns null when nothing matches and throws when more than one row
        // matches.
        return (ExternalConference) query.uniqueResult();
    }

    /**
     * Delete one or many external conferences by ids
     * @param uuids  collection of external conference ids
     */
    public void deleteExternalConference(Collection<GwtFriendlyUuid> uuids) {
        // Bulk HQL delete. It bypasses the session, so conferences already loaded there stay in
        // memory.
        Query query = getSession().createQuery(QUERY_DELETE_BY_ID);
        query.setParameterList("uuids", uuids);
        query.executeUpdate();
    }

    /**
     * The name comparison ignores case, and the conference with the given uuid is left out.
     * Renaming "Bridge" to "bridge" on the same conference therefore still counts as unique.
     */
    public boolean isConferenceNameUnique(String name, GwtFriendlyUuid uuid, long companyId) {
        Query query = getSession().createQuery(COUNT_EXTERNAL_CONFERENCES_BY_NAME_EXCLUDING_CURRENT);
        query.setParameter("companyId", companyId);
        query.setParameter("name", name);
        query.setParameter("id", uuid);

        Number size  = (Number)query.uniqueResult();
        return (size.intValue() == 0);
    }

	public boolean hasExternalConferences(long companyId)
	{
	    Query query = getSession().createQuery(QUERY_HAS_EXTERNAL_CONFERENCES);
		query.setParameter("companyId", companyId);
		return query.uniqueResult() != null;
	}

	public List<RebScenarioSummary> getRebScenariosByExternalConferenceIds(Collection<GwtFriendlyUuid> externalConferenceIds) {
        List<RebScenarioSummary> scenarios = new ArrayList<>();
	    // A null or empty id collection returns an empty list without querying, so no empty IN
	    // list is ever sent.
	    if (externalConferenceIds != null && externalConferenceIds.size() > 0) {
            SQLQuery query = getSession().createSQLQuery(QUERY_REB_SCENARIO_HAS_EXTERNAL_CONFERENCES);
            query.setParameterList("externalConferenceIds", externalConferenceIds);
            // These tell Hibernate which tables the native query reads. Pending changes to those
            // tables are then flushed before it runs.
            query.addSynchronizedQuerySpace("reb_scenario");
            query.addSynchronizedQuerySpace("message_panel");
            query.addSynchronizedQuerySpace("application");
            // rebScenarioId and externalConferenceId have no explicit type, so Hibernate infers it
            // from the JDBC result.
            query.addScalar("rebScenarioId");
            query.addScalar("rebScenarioName", StandardBasicTypes.STRING);
            query.addScalar("engineId", StandardBasicTypes.LONG);
            query.addScalar("engineName", StandardBasicTypes.STRING);
            query.addScalar("formId", StandardBasicTypes.LONG);
            query.addScalar("formName", StandardBasicTypes.STRING);
            query.addScalar("externalConferenceId");

            query.setResultTransformer(Transformers.aliasToBean(RebScenarioSummary.class));
            scenarios = HibernateCastUtil.list(query);
        }

	    return scenarios;
	}
}
