/*
 * Saves scenario option handling records and looks up the record for a scenario id by passing an
 * HQL query to HibernateCastUtil.listFirst.
 */
package com.quabelor.reb.services.scenario;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.scenario.RebScenarioOptionHandling;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import org.hibernate.query.Query;

public class RebScenarioOptionHandlingDAO extends GenericDAOImpl
{
	private static final String HQL_RETRIEVE_OPTION_HANDLING_BY_SCENARIO_ID = 
		"FROM " + RebScenarioOptionHandling.class.getName() + " WHERE scenarioId = :scenarioId";

	public void createOrUpdateRebScenarioOptionHandling(RebScenarioOptionHandling rebScenarioOptionHandling)
	{
		getSession().saveOrUpdate(rebScenarioOptionHandling);
	}
	
	public RebScenarioOptionHandling retrieveOptionHandlingByScenarioId(GwtFriendlyUuid scenarioId)
	{
		// Unlike the device filter lookup, this query has no row limit, so every matching record
		// is fetched before listFirst picks the result.
		Query query = getSession().
				createQuery(HQL_RETRIEVE_OPTION_HANDLING_BY_SCENARIO_ID).
				setParameter("scenarioId", scenarioId);
		return HibernateCastUtil.listFirst(query, null);
	}
	
}
