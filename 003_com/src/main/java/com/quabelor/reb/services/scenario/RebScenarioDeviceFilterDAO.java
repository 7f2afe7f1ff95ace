/*
 * Stores and looks up the device filter attached to a REB scenario, using the Hibernate session
 * directly; lookup goes by the scenario's UUID through a named-parameter HQL query.
 */
package com.quabelor.reb.services.scenario;

import com.quabelor.reb.client.scenario.RebScenarioDeviceFilter;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class RebScenarioDeviceFilterDAO extends HibernateDaoSupport {

    private static final String HQL_RETRIEVE_DEVICE_FILTER_BY_SCENARIO_ID = new StringBuilder()
            .append("FROM ")
            .append(RebScenarioDeviceFilter.class.getName())
            .append(" WHERE scenarioId = :scenarioId")
            .toString();

    public void createOrUpdateRebScenarioDeviceFilter(RebScenarioDeviceFilter rebScenarioDeviceFilter) {
        // saveOrUpdate inserts the filter or updates it, depending on whether it already has an
        // identifier.
        getSession().saveOrUpdate(rebScenarioDeviceFilter);
    }

    public RebScenarioDeviceFilter retrieveDeviceFilterByScenarioId(GwtFriendlyUuid scenarioId) {
        RebScenarioDeviceFilter rebScenarioDeviceFilter = null;

        List<RebScenarioDeviceFilter> filters = getSession().createQuery(HQL_RETRIEVE_DEVICE_FILTER_BY_SCENARIO_ID)
                                                            .setParameter("scenarioId", scenarioId)
                                                            .list();

        // Returns the first matching filter, or null when there is none; with several rows, the
        // one picked depends on database order.
        if ((filters != null) && !filters.isEmpty()) {
            rebScenarioDeviceFilter = filters.get(0);
        }

        return rebScenarioDeviceFilter;
    }
}
