/*
 * Stores and looks up the option-handling settings of a REB scenario through the Hibernate
 * session, finding them by the scenario's UUID with a named-parameter HQL query.
 */
package com.quabelor.reb.services.scenario;

import com.quabelor.reb.client.scenario.RebScenarioOptionHandling;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class RebScenarioOptionHandlingDAO extends HibernateDaoSupport {

    private static final String HQL_RETRIEVE_OPTION_HANDLING_BY_SCENARIO_ID = new StringBuilder()
            .append("FROM ")
            .append(RebScenarioOptionHandling.class.getName())
            .append(" WHERE scenarioId = :scenarioId")
            .toString();

    /**
     * Creates or updates scenario option handling
     * @param rebScenarioOptionHandling
     */
    public void createOrUpdateRebScenarioOptionHandling(RebScenarioOptionHandling rebScenarioOptionHandling) {
        // saveOrUpdate inserts a new object and updates one that already has an identifier.
        getSession().saveOrUpdate(rebScenarioOptionHandling);
    }

    /**
     * retrieve option handling for scenario specified by id
     * @param scenarioId
     * @return RebScenarioOptionHandling instance or <code>null</code> if such option not found
     */
    public RebScenarioOptionHandling retrieveOptionHandlingByScenarioId(GwtFriendlyUuid scenarioId) {
        RebScenarioOptionHandling rebScenarioOptionHandling = null;

        // Binds the UUID to the scenarioId parameter; the query sets no ordering.
        List<RebScenarioOptionHandling> handlings = getSession().createQuery(HQL_RETRIEVE_OPTION_HANDLING_BY_SCENARIO_ID)
                .setParameter("scenarioId", scenarioId)
                .list();

        // Only the first row is used, so when several handlings share a scenario id the result
        // depends on database order; no rows gives null.
        if ((handlings != null) && !handlings.isEmpty()) {
            rebScenarioOptionHandling = handlings.get(0);
        }

        return rebScenarioOptionHandling;
    }
}
