package com.quabelor.reb.services.report;

import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportFilter;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatus;

import org.hibernate.Query;

/**
 * Utility to help build report query filters.
 */
public class PersonDeliveryFilterUtil {
	/**
	 * The clauses start with " AND", so callers must append them after an existing WHERE. This
	 * named parameter is bound by setFilterParameters, and the two methods must stay in step.
	 */
	private static final String DELIVERY_STATUS_FILTER = " AND ae.PERSON_DELIVERY_STATUS = :personDeliveryStatus";
	
	/**
	 * Because delivered included responded, this is a special case that needs adjusting the filter to reflect that known truth.
	 */
	private static final String DELIVERY_STATUS_DELIVERED_FILTER = 
			new StringBuilder()
				.append(" AND ((ae.PERSON_DELIVERY_STATUS = '")
					.append(PersonDeliveryStatus.DELIVERED.name())
					.append("') ")
				.append("OR (ae.PERSON_DELIVERY_STATUS = '")
					.append(PersonDeliveryStatus.RESPONDED.name())
					.append("'))")
				.toString();
	/**
	 * The DELIVERED clauses inline the enum names instead of using a parameter. This is why
	 * setFilterParameters binds no status for DELIVERED.
	 */
	private static final String DELIVERY_STATUS_DELIVERED_EXCLUDE_RESPONDED_FILTER = 
			" AND ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.DELIVERED.name() + "'";
	private static final String QUERY_PERSON_DELIVERY_AUDIT_RESPONSE_FILTER = " AND ae.RESPONSE IN (:response)";
	/**
	 * Excludes rows whose DELIVERY_STATUS_ORDER is 2.
	 */
	private static final String QUERY_PERSON_DELIVERY_AUDIT_NO_RESPONSE_FILTER = " AND ae.RESPONSE IS NULL AND ae.DELIVERY_STATUS_ORDER <> 2";
	
	/**
	 * Builds the portion of a query that filters the API request.
	 * @param filter The filter DTO.
	 * @return {@link StringBuilder} the filters.
	 */
	public static StringBuilder buildFilterClause(PersonDeliveryReportFilter filter) {
		StringBuilder queryString = new StringBuilder();
		
		if (filter != null) {
			if (filter.getDeliveryStatus() != null) {
				if (filter.getDeliveryStatus() == PersonDeliveryStatus.DELIVERED) {
					if (filter.isExcludeResponded()) {
						queryString.append(DELIVERY_STATUS_DELIVERED_EXCLUDE_RESPONDED_FILTER);
					} else {
						queryString.append(DELIVERY_STATUS_DELIVERED_FILTER);
					}
				} else {
					queryString.append(DELIVERY_STATUS_FILTER);
				}
			}
			
			if (filter.getResponse() != null && !filter.getResponse().isEmpty()) {
				// Only a lone "No Response" selection uses the IS NULL clause. Mixed with other
				// responses, it is matched literally inside the IN list.
				if (filter.getResponse().size() == 1 && "No Response".equals(filter.getResponse().get(0))) {
					queryString.append(QUERY_PERSON_DELIVERY_AUDIT_NO_RESPONSE_FILTER);
				} else {
					queryString.append(QUERY_PERSON_DELIVERY_AUDIT_RESPONSE_FILTER);
				}
			}
		}
		
		return queryString;
	}

	/**
	 * Sets the parameters from the filter into the query.
	 * @param filter The filters that may include filtering data.
	 * @param query The query to be executed.
	 * @return {@link Query} the same query w/ filter values applied.
	 */
	public static Query setFilterParameters(PersonDeliveryReportFilter filter,
			Query query) {
		
		if (filter != null) {
			if (filter.getDeliveryStatus() != null) {
				// These conditions mirror buildFilterClause. If they drift apart, a named
				// parameter is left unbound, or one is bound that the query lacks.
				if (filter.getDeliveryStatus() != PersonDeliveryStatus.DELIVERED) {
					query.setParameter("personDeliveryStatus", filter.getDeliveryStatus().name());
				}
			}
			
			if (filter.getResponse() != null && !filter.getResponse().isEmpty()) {
				if (filter.getResponse().size() > 1 || !"No Response".equals(filter.getResponse().get(0))) {
					query.setParameterList("response", filter.getResponse());
				}
			}
		}
		
		return query;
	}
}
