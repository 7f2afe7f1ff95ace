/*
 * Hibernate data access for external property sets, their items, panel-section links and stored
 * responses. Lookups by name, application, message panel or integration service run HQL against
 * the mapped entities. Lookups by key go through the inherited get. The response purge and the
 * parameter-name check run native SQL against the tables directly. Item and response saves return
 * quietly on null and fall back to merge when saveOrUpdate throws. Deleting a set by an unknown id
 * does nothing.
 */
package com.quabelor.reb.services.properties;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.properties.ExternalPropertyItem;
import com.quabelor.reb.client.properties.ExternalPropertySet;
import com.quabelor.reb.client.properties.ExternalPropertySetResponse;
import com.quabelor.reb.client.properties.PanelSectionExternalPropertySetItem;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.SQLQuery;
import org.hibernate.Query;
import org.springframework.dao.DataAccessException;

public class ExternalPropertySetDAOImpl extends GenericDAOImpl implements ExternalPropertySetDAO {

	/**
	 * Names match case-insensitively within one application, so "Orders" and "ORDERS" in the same
	 * application are the same name to the lookup below.
	 */
	private static final String QUERY_EXTERNAL_PROPERTY_BY_NAME = "from ExternalPropertySet eps where UPPER(eps.name) = UPPER(:epsName) and eps.application.id = :applicationId";
	private static final String QUERY_EPS_BY_APPLICATION = "from ExternalPropertySet eps where eps.application.id = :applicationId order by eps.name asc";
	/**
	 * The joins yield one row per panel-section link, so distinct keeps each set once. Despite the
	 * left joins, the where clause on ps drops sets with no section on the given panel.
	 */
	private static final String QUERY_EPS_BY_MESSAGE_PANEL = "select distinct eps from ExternalPropertySet eps left join eps.panelSectionExternalPropertySetItems as psepsi left join psepsi.panelSection as ps where ps.messagePanelId = :messagePanelId order by eps.name asc";
	private static final String QUERY_EPS_BY_INTR_SVC_ID = "from ExternalPropertySet eps where eps.integrationService = :intrSvcId order by eps.name asc";

	@Override
	public ExternalPropertySet findExternalPropertySetByName(String name, long applicationId) {
		if (name == null) return  null;
		Query query = getSession().createQuery(QUERY_EXTERNAL_PROPERTY_BY_NAME);
		// Only the argument is trimmed, so " Orders " finds a stored "orders", but a stored name
		// with its own surrounding spaces would not match.
		query.setParameter("epsName", name.trim());
		query.setParameter("applicationId", applicationId);
		Iterator<ExternalPropertySet> results = HibernateCastUtil.iterate(query);
		// Only the first matching row is returned, and null when nothing matches.
		if (results.hasNext()) return results.next();
		return null;
	}
	
	@Override
	public List<ExternalPropertySet> retrieveEPSListByApplicationId(long applicationId) {
		Query query = getSession().createQuery(QUERY_EPS_BY_APPLICATION);
		query.setParameter("applicationId", applicationId);
		return HibernateCastUtil.list(query);
	}

	@Override
	public List<ExternalPropertySet> retrieveEPSListByMessagePanelId(long messagePanelId) {
		Query query = getSession().createQuery(QUERY_EPS_BY_MESSAGE_PANEL);
		query.setParameter("messagePanelId", messagePanelId);
		return HibernateCastUtil.list(query);
	}

	@Override
	public void deleteEPSById(long externalPropertySetId) {
		ExternalPropertySet externalPropertySet = (ExternalPropertySet) get(externalPropertySetId, ExternalPropertySet.class);
		// An unknown id is a no-op rather than an error.
		if (externalPropertySet == null) return;
		delete(externalPropertySet);
	}

	@Override
	public ExternalPropertySet getExternalPropertySetById(long id) {
		return (ExternalPropertySet) get(id, ExternalPropertySet.class);
	}

	@Override
	public ExternalPropertyItem getExternalPropertyItemById(long propertyId) {
		return (ExternalPropertyItem) get(propertyId, ExternalPropertyItem.class);
	}

	@Override
	public void createOrUpdatePanelSectionExternalPropertySetItem(PanelSectionExternalPropertySetItem psepsi) {
		getSession().saveOrUpdate(psepsi);
	}

	@Override
	public void saveOrUpdate(ExternalPropertyItem externalPropertyItem) {
		if (externalPropertyItem == null) {
			return;
		}

		// If the session rejects saveOrUpdate, for instance because a different instance with the
		// same identifier is already attached, the item is merged into the session instead.
		try {
			getSession().saveOrUpdate(externalPropertyItem);
		} catch (DataAccessException | NonUniqueObjectException e) {
			getSession().merge(externalPropertyItem);
		}
	}

	@Override
	public List<ExternalPropertySet> retrieveEPSListByIntrSvcId(long introSvcId) {
		Query query = getSession().createQuery(QUERY_EPS_BY_INTR_SVC_ID);
		query.setParameter("intrSvcId", introSvcId);
		return HibernateCastUtil.list(query);
	}

	@Override
	public void refresh(ExternalPropertySet externalPropertySet) {
		if(externalPropertySet == null) return;
		super.refresh(externalPropertySet);
	}

	@Override
	public ExternalPropertySetResponse getExternalPropertySetResponseByUuid(String uuid) {
		return (ExternalPropertySetResponse) get(uuid, ExternalPropertySetResponse.class);
	}

	@Override
	public void saveOrUpdateResponse(ExternalPropertySetResponse response) {
		if (response == null) {
			return;
		}

		try {
			getSession().saveOrUpdate(response);
		} catch (DataAccessException | NonUniqueObjectException e) {
			getSession().merge(response);
		}
	}

	@Override
	public void purgeExternalPropertySetResponses(long archivePeriodMillis) {

		// Converts milliseconds to whole days, rounding up. Dividing by a double avoids integer
		// truncation, so 36 hours (129,600,000 ms) gives 1.5 and then 2 days.
		int days = (int) Math.ceil(archivePeriodMillis / (24 * 60 * 60 * 1000.0));

		// Deletes rows created before the current time minus that many days; a period of zero
		// removes every row created before now.
		String query = "DELETE FROM external_property_set_responses " +
				"WHERE when_created < (CURRENT_TIMESTAMP - INTERVAL '" + days + " DAYS') ";

		SQLQuery q = getSession().createSQLQuery(query);
		q.executeUpdate();
	}

	@Override
	public boolean isParameterNameUsed(long propertySetId, long excludeItemId, String propName, boolean isInput) {
		// A null name is compared as an empty string, and the column side is lowered in SQL, so
		// the match ignores case.
		propName = (propName == null) ? "" : propName.toLowerCase();
		// The input/output flag is stored as Y or N, and only items with the same flag as the
		// request are counted.
		String isInputStr = (isInput) ? "Y" : "N";
		String query = "SELECT count(1) " +
				"FROM property p " +
				" JOIN external_property_set_item i on p.property_id = i.external_property_id " +
				"WHERE i.is_input = '" + isInputStr + "' " +
				" AND i.external_property_set_id = :id " +
				" AND i.external_property_id != :toExclude " +
				" AND lower(p.name) = :name";

		// The item with excludeItemId is left out of the count, so checking an existing item
		// against its own current name does not find that item.
		Object result = getSession().createSQLQuery(query)
				.setParameter("id", propertySetId)
				.setParameter("name", propName)
				.setParameter("toExclude", excludeItemId)
				.uniqueResult();

		// The native count is cast to BigInteger, and any count above zero means the name is
		// taken.
		return ((BigInteger) result).longValue() > 0;
	}
}
