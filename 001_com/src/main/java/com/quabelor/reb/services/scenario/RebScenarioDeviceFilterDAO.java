/*
 * Saves scenario device filters and looks up the filter stored for a scenario id. The lookup asks
 * the database for at most one row.
 */
package com.quabelor.reb.services.scenario;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.scenario.RebScenarioDeviceFilter;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import org.hibernate.query.Query;

public class RebScenarioDeviceFilterDAO extends GenericDAOImpl
{

	private static final String HQL_RETRIEVE_DEVICE_FILTER_BY_SCENARIO_ID = 
		"FROM " + RebScenarioDeviceFilter.class.getName() + " WHERE scenarioId = :scenarioId";

	public void createOrUpdateRebScenarioDeviceFilter(RebScenarioDeviceFilter rebScenarioDeviceFilter){
		getSession().saveOrUpdate(rebScenarioDeviceFilter);
	}
	
	public RebScenarioDeviceFilter retrieveDeviceFilterByScenarioId(GwtFriendlyUuid scenarioId)
	{
		// Because the query has no ordering, which row comes back is not fixed when several
		// filters share one scenario id.
		Query query = getSession().
				createQuery(HQL_RETRIEVE_DEVICE_FILTER_BY_SCENARIO_ID).
				setParameter("scenarioId", scenarioId).
				setFetchSize(1).
				setMaxResults(1);
		return HibernateCastUtil.listFirst(query, null);
	}
	
}
