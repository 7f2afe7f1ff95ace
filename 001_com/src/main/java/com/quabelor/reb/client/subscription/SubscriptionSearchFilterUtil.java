package com.quabelor.reb.client.subscription;

import com.quabelor.reb.client.validation.ValidationHelper;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

/**
 * Builds extra where-clause fragments and binds their parameters for a subscription search. Both
 * public methods must test the same fields in the same order, or a fragment is appended whose
 * named parameter is never set.
 */
public class SubscriptionSearchFilterUtil {
	private static final String SUBSCRIBER_NAME = "subscriberName";
	private static final String TARGET_NAME = "targetName";
	private static final String DEVICE_NAME = "deviceName";
	/**
	 * Each fragment begins with " and " so it can follow an existing where clause. The value is
	 * wrapped in % on both sides, giving a case-insensitive contains match.
	 */
	private static final String SUBSCRIPTION_NAME_FILTER = " and lower(sb.name) like lower(concat('%', concat(:name, '%')))";
	private static final String SUBSCRIPTION_DESC_FILTER = " and lower(sb.description) like lower(concat('%', concat(:description, '%')))";
	private static final String SUBSCRIPTION_DOMAIN_NAME_FILTER = " and (lower(sd.name) like lower(concat('%', concat(:domainName, '%'))) or lower(ed.name) like lower(concat('%', concat(:domainName, '%'))) or lower(ap.name) like lower(concat('%', concat(:domainName, '%'))) or lower(mp.name) like lower(concat('%', concat(:domainName, '%'))))";
	private static final String SUBSCRIPTION_ASSIGNED_FILTER = " and sa.assigned= :type";
	private static final String SUBSCRIPTION_MANAGER_NAME_FILTER = " and exists(select 1 from sub_managers sm join recipients rp on sm.person_id = rp.recipient_id where sm.sub_id = sb.sub_id and lower(rp.target_name) like lower(concat('%', concat(:managerName, '%'))))";
	private static final String SUBSCRIPTION_OWNER_NAME_FILTER = " and exists(select 1 from recipients rp where rp.recipient_id = sb.owner_id and lower(rp.target_name) like lower(concat('%', concat(:ownerName, '%'))))";

	/**
	 * Unlike the other name filters, no % is added here, so this is a case-insensitive whole-name
	 * match unless the bound value carries its own wildcards.
	 */
	private static final String SUBSCRIPTION_SUBSCRIBER_NAME_FILTER = " and exists( select 1 from retrieve_members(array(select recipient_id from sub_recipients where sub_id = sb.sub_id)) where lower(name) like lower(:subscriberName))";
	/**
	 * A device subscriber matches either a non-device member named exactly as the target, or a
	 * device member whose name is like the target and whose device name equals the device part.
	 */
	private static final String SUBSCRIPTION_DEVICE_SUBSCRIBER_NAME_FILTER = " and (exists( select 1 from retrieve_members(array(select recipient_id from sub_recipients where sub_id = sb.sub_id)) where name = :targetName  and path not like 'DEVICE%') "
			+ "or exists( select 1 from retrieve_members(array(select recipient_id from sub_recipients where sub_id = sb.sub_id)) mb join recipients rp on mb.recipient_id = rp.recipient_id "
			+ "join org_dvc_names od on od.org_dvc_name_id = rp.org_dvc_name_id where mb.name like :targetName and mb.path like 'DEVICE%' and od.name = :deviceName) )";

	/**
	 * Helper method to build the filter for the provided search fields.
	 * 
	 * @param filter The filters for searching subscriptions
	 */
	public static StringBuilder buildFilterClause(SubscriptionSearchFilter filter) {
		// Stays empty when no filter field is set, so the caller's query is left unchanged.
		StringBuilder queryString = new StringBuilder();
		
		//Subscription name. Its like matching
		if(!ValidationHelper.isEmpty(filter.getSubscriptionName())) {
			queryString.append(SUBSCRIPTION_NAME_FILTER);
		}

		//Domain name. 
		if(!ValidationHelper.isEmpty(filter.getSubscriptionDomainName())) {
			queryString.append(SUBSCRIPTION_DOMAIN_NAME_FILTER);
		}

		//Subscription Assigned "true/false". Its exact matching
		if(!ValidationHelper.isEmpty(filter.getSubscriptionType())) {
			queryString.append(SUBSCRIPTION_ASSIGNED_FILTER);
		}

		//Subscription Manager name. Its like matching
		if(!ValidationHelper.isEmpty(filter.getManagerName())) {
			queryString.append(SUBSCRIPTION_MANAGER_NAME_FILTER);	
		}

		//Subscription Owner name. Its like matching
		if(!ValidationHelper.isEmpty(filter.getOwnerName())) {
			queryString.append(SUBSCRIPTION_OWNER_NAME_FILTER);	
		}

		//Subscription description. Its like matching
		if(!ValidationHelper.isEmpty(filter.getSubscriptionDesc())) {
			queryString.append(SUBSCRIPTION_DESC_FILTER);	
		}		

		//Subscribers: Query name contains search full name at least.
		
		if(filter.getSubscriberNames()!=null) {
			// The suffix counts only non-empty names and must advance exactly as in
			// setFilterParameters. For example, ["a", "", "b|phone"] gives subscriberName0, then
			// targetName1 and deviceName1.
			int i=0;
			for( String name : filter.getSubscriberNames() ) {
				if(ValidationHelper.isEmpty(name)) {
					continue;
				}
				
				if( isDeviceSubscriber(name) ){
					// replaceAll changes every occurrence, so both uses of :targetName get the
					// same suffix. Its first argument is a regular expression; these names contain
					// no special characters.
					String query = SUBSCRIPTION_DEVICE_SUBSCRIBER_NAME_FILTER.replaceAll(TARGET_NAME, TARGET_NAME+i).replaceAll(DEVICE_NAME, DEVICE_NAME+i);
					queryString.append(query);
				} else{
					String query = SUBSCRIPTION_SUBSCRIBER_NAME_FILTER.replaceAll(SUBSCRIBER_NAME, SUBSCRIBER_NAME+i);
					queryString.append(query);	
				}
				
				i++;
			}
			
		}
		
		return queryString;
	}
	
	/**
	 * Helper method to bind the provided search fields with a query.
	 * 
	 * @param filter The filter for searching subscriptions
	 * @param query The query that the filter fields needs bind to
	 */
	public static Query setFilterParameters(SubscriptionSearchFilter filter, Query query) {
		//Subscription name. Its like matching
		if(!ValidationHelper.isEmpty(filter.getSubscriptionName())) {
			query.setParameter("name", filter.getSubscriptionName());
		}

		//Domain name. 
		if(!ValidationHelper.isEmpty(filter.getSubscriptionDomainName())) {
			query.setParameter("domainName", filter.getSubscriptionDomainName());
		}

		//Subscription Assigned "true/false". Its exact matching
		if(!ValidationHelper.isEmpty(filter.getSubscriptionType())) {
			query.setParameter("type", filter.getSubscriptionType());
		}

		//Subscription Manager name. Its like matching
		if(!ValidationHelper.isEmpty(filter.getManagerName())) {
			query.setParameter("managerName", filter.getManagerName());
		}

		//Subscription Owner name. Its like matching
		if(!ValidationHelper.isEmpty(filter.getOwnerName())) {
			query.setParameter("ownerName", filter.getOwnerName());
		}

		//Subscription description. Its like matching
		if(!ValidationHelper.isEmpty(filter.getSubscriptionDesc())) {
			query.setParameter("description", filter.getSubscriptionDesc());			
		}		

		//Subscribers: Query name contains search full name at least.
		if(filter.getSubscriberNames()!=null) {
			// Same counting as in buildFilterClause, so parameter names line up with the appended
			// fragments.
			int i=0;
			for(String name : filter.getSubscriberNames()) {
				if(ValidationHelper.isEmpty(name)) {
					continue;
				}
				
				if( isDeviceSubscriber(name) ) {
					String[] names = splitDeviceSubscriberName(name);
					
					if(names!=null && names.length==2) {
						query.setParameter(TARGET_NAME+i, names[0]);
						query.setParameter(DEVICE_NAME+i, names[1]);
					}
				} else {
					query.setParameter(SUBSCRIBER_NAME+i, name);
				}
				
				i++;
			}
		}
		
		return query;
	}
	
	//A device subscriber is given as "target|device", with exactly one separator
	private static boolean isDeviceSubscriber(String subscriberName) {
		boolean result = false;
		
		if( !ValidationHelper.isEmpty(subscriberName) ) {
			// Only exactly one pipe counts as a device subscriber, so "a|b|c" is searched as a
			// plain subscriber name.
			result = StringUtils.countMatches(subscriberName, "|")==1;
		}	
		
		return result;
	}
	
	private static String[] splitDeviceSubscriberName(String subscriberName) {
		String[] names = null;
		
		if( !ValidationHelper.isEmpty(subscriberName) ) {
			// split takes a regular expression, so the pipe must be escaped.
			names = subscriberName.split("\\|", -1);
		}
		
		return names;
	}
}
