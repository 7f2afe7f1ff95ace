/*
 * Reads and writes voice-recording resources through Hibernate: categories, sets, items, item
 * details (recording phrases) and their values. Queries come from HQL constants, sometimes with
 * filter fragments and numbered parameters appended, and run through either the Spring
 * HibernateTemplate or the current Session. Most detail lookups turn on the session filter
 * "ExcludeDeletedResourceItemDetailsFilter" only while the query runs. Some lookups first check
 * whether that filter is already on and toggle it only if it is not. A detail is scoped by orgId,
 * where 0 means global, and by event domain, where null means no domain. Many queries accept the
 * caller's org or org 0, and the caller's domain or no domain. When a detail still has items,
 * deleting it marks those items with the deleted version and sets the detail's deletedId to its
 * own id, instead of removing the row.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.device.engine.phone.VoicePhrase;
import com.mitebex.apex.dao.ResourceDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.resource.ResourceCategory;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceItemDetailImpl;
import com.mitebex.apex.model.resource.ResourceSet;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.model.resource.ResourceValue;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.helper.NullUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.util.Assert;

/**
 * Extends HibernateDaoSupport, so getHibernateTemplate(), getSession() and logger all come from
 * the Spring base class and its session factory.
 */
public class ResourceDAOImpl extends HibernateDaoSupport implements ResourceDAO {
	
	// Decides whether the default domain is "common" (multi-tenant) or "global"
	private LicenseService licenseService;
	
	private static final String QUERY_ALL_CATEGORIES = "from com.mitebex.apex.model.resource.ResourceCategoryImpl";
	/**
	 * Counts items whose lastUpdated is later than :lastAnalyzed; countResourceCategoriesByType
	 * uses it when a date is given.
	 */
	private static final String QUERY_ITEM_COUNT_UPDATED_SINCE = "select count(*) from com.mitebex.apex.model.resource.ResourceItemImpl where lastUpdated > :lastAnalyzed";
	/**
	 * Native SQL, not HQL. The count is aliased cnt so callers can read it with addScalar as
	 * either a Long or an Integer.
	 */
	private static final String QUERY_ITEM_COUNT = "select count(1) as cnt from RESRC_ITEMS ";
	/**
	 * The positional ? is bound to the enum constant's name(), so the stored type column must hold
	 * that exact text.
	 */
	private static final String QUERY_CATEGORY_BY_TYPE = "from com.mitebex.apex.model.resource.ResourceCategoryImpl as rc  where rc.type = ? ";
	private static final String QUERY_SET_BY_TYPE = "from com.mitebex.apex.model.resource.ResourceSetImpl as rs  where rs.type = ? ";
	/**
	 * Highest version over every item of every set. On an empty table the aggregate row holds
	 * null, so getCurrentVersion falls back to 0 only when the list itself is empty.
	 */
	private static final String QUERY_MAX_ITEM_VERSION = "select max(ri.version)  from com.mitebex.apex.model.resource.ResourceItemImpl as ri ";
	private static final String QUERY_ALL_RESOURCE_ITEM_DETAILS = "from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail ";
	private static final String ALL_PHRASE_RESOURCE_ITEM_DETAILS = 
			" from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail " +
	  				"   left outer join detail.items as item " + 
	  				"   left outer join item.resourceSet as resourceSet "
	  				+ " where detail.resourceItemType = 'PHRASE'";
	/**
	 * Left outer joins keep details that have no items. They also expose the aliases item and
	 * resourceSet to any fragments appended later.
	 */
	private static final String QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS = "select distinct detail "
			+ " from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail " + "   left outer join detail.items as item "
			+ "   left outer join item.resourceSet as resourceSet "
			+ " where detail.resourceItemType = 'PHRASE'";
	private static final String QUERY_FILTER_LANGUAGE = " and upper(resourceSet.type) = upper(:language) ";
	/**
	 * Only opens the IN list; buildExactPhrasesFilter appends the :phraseN names and the closing
	 * parenthesis.
	 */
	private static final String QUERY_FILTER_RECORDING_PHRASE_IN = " and upper(detail.recordingPhrase) in (";
	private static final String QUERY_ORDERBY_EVENTDOMAIN_COMPANY = " order by detail.eventDomain, detail.orgId desc";
	private static final String QUERY_FILTER_GLOBAL_AND_COMPANY_EVENTDOMAIN_BY_LANGUAGE = " and (detail.orgId = 0 or detail.orgId = :orgId) and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null) and upper(resourceSet.type) = upper(:language) ";
	private static final String QUERY_FILTER_GLOBAL_AND_COMPANY_EVENTDOMAIN = " and (detail.orgId = 0 or detail.orgId = :orgId) and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)";
	/**
	 * Returns distinct upper-cased phrases visible to an org, meaning its own or org 0, within a
	 * domain or with no domain, in one language. Callers compare the result with upper-cased
	 * input.
	 */
	private static final String QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN_LANGUAGE = "select distinct upper(detail.recordingPhrase) "
			+ " from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
			+ "   left outer join detail.items as item "
			+ "   left outer join item.resourceSet as resourceSet "
			+ " where detail.resourceItemType = 'PHRASE'"
			+ " and (detail.orgId = 0 or detail.orgId = :orgId)"
			+ " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)"
			+ QUERY_FILTER_LANGUAGE;
	/**
	 * Returns (upper-cased phrase, set type) pairs in any language. Items whose version was set to
	 * VERSION_ITEM_DELETED by DELETE_RESOURCE_ITEM_DETAIL fail the version test and drop out.
	 */
	private static final String QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN =
			"select distinct upper(detail.recordingPhrase), resourceSet.type " + 
			" from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail " + 
					"   left outer join detail.items as item " + 
					"   left outer join item.resourceSet as resourceSet " + 
					" where detail.resourceItemType = 'PHRASE'" + 
					" and (detail.orgId = 0 or detail.orgId = :orgId)" +
					" and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)" + 
					" and item.version > " + ResourceItem.VERSION_ITEM_DELETED;

	
	/**
	 * Ends with the trailing space of QUERY_FILTER_LANGUAGE. buildSearchTermQuery depends on that
	 * space, because it appends "and" with no space before it.
	 */
	private static final String QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_COMPANY_DOMAIN_LANGUAGE = "select distinct detail "
			+ " from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
			+ "   left outer join detail.items as item "
			+ "   left outer join item.resourceSet as resourceSet "
			+ " where detail.resourceItemType = 'PHRASE'"
			+ " and (detail.orgId = 0 or detail.orgId = :orgId)"
			+ " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)"
			+ QUERY_FILTER_LANGUAGE;
	/**
	 * The four LIKE fragments end at the operator. getAllPhraseResourceItemDetails appends a named
	 * parameter and binds a %VALUE% string to it.
	 */
	private static final String QUERY_FILTER_EVENT_DOMAIN = " and upper(detail.eventDomain) like ";
	private static final String QUERY_FILTER_RECORDING_PHRASE = " and upper(detail.recordingPhrase) like ";
	private static final String QUERY_FILTER_FILE_NAME = " and upper(detail.resourceIdentifier) like ";
	private static final String QUERY_FILTER_DESCRIPTION = " and upper(detail.description) like ";
	/**
	 * Global scope means org 0 and no event domain together.
	 */
	private static final String QUERY_FILTER_GLOBAL_ONLY = " and detail.orgId = 0 and detail.eventDomain is null ";
	/**
	 * Leaves a parenthesis open; the caller appends the org id and ")".
	 */
	private static final String QUERY_FILTER_COMPANY_NAME = " and (detail.orgId = 0 or detail.orgId = ";
	/**
	 * "Common" scope for a company means its own rows that have no event domain.
	 */
	private static final String QUERY_FILTER_COMPANY_COMMON = " and detail.eventDomain is null and detail.orgId = ";
	/**
	 * Counts distinct details in one named domain for exactly the given org, with org 0 matching
	 * only when :orgId is 0.
	 */
	private static final String COUNT_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_DOMAIN = 
			  "select count(distinct detail) " +
	  		" from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail " +
	  		" where upper(detail.eventDomain) = upper(:eventDomain) " +
	  		" and (detail.orgId = :orgId " +
			"  or (detail.orgId = 0 and :orgId = 0))";
	/**
	 * A null domain or 'COMMON' lets any event domain match. Any other value must equal the
	 * detail's domain, ignoring case.
	 */
	private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_VOICE_MSG = "select distinct detail "
			+ " from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail " + " where "
			+ "(( upper(:domain) IS NULL ) or ( upper(:domain) = 'COMMON' ) or ( upper(detail.eventDomain) = upper(:domain) )) "
			+ " and upper(detail.recordingPhrase) = upper(:phrase) ";
	/**
	 * Ignores org and domain and returns (eventDomain, orgId, value) tuples across all scopes.
	 * Only rows with deletedId -1 count as live. getRecording chooses among the tuples in Java.
	 */
	private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_PHRASE_DOMAIN_ORG_LANGUAGE = "select detail.eventDomain, detail.orgId, value"
			+ " from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail inner join "
			+ "                  detail.items as item inner join "
			+ "                  item.value as value inner join "
			+ "                  item.resourceSet as rset "
			+ "            where detail.deletedId = -1 "
			+ "             and upper(detail.recordingPhrase) = upper(:phrase) "
			+ "              and upper(rset.type) = upper(:language)";
	
	/**
	 * Returns candidate values from the caller's org or org 0, and the caller's domain or no
	 * domain. They are sorted by domain and then by descending org, and getRecordingWithFallback
	 * takes the first row.
	 */
	private static final String QUERY_RESOURCE_VALUE_BY_PHRASE_DOMAIN_ORG_LANGUAGE = "select value "
			+ " from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail inner join "
			+ "                  detail.items as item inner join "
			+ "                  item.value as value inner join "
			+ "                  item.resourceSet as rset "
			+ "            where upper(detail.recordingPhrase) = upper(:phrase) "
			+ "              and (detail.orgId = :orgId or detail.orgId = 0) "
			+ "              and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)"
			+ "             and upper(rset.type) = upper(:language) order by detail.eventDomain, detail.orgId desc";
	
	/**
	 * HQL bulk delete by primary key. Like any bulk statement it bypasses the session's cascades
	 * and cached objects.
	 */
	private static final String DELETE_RESOURCE_ITEM_DETAILS = "delete com.mitebex.apex.model.resource.ResourceItemDetailImpl where id in (:ids)";
	/**
	 * Sets one version on every item of a detail. deleteResourceItemDetail passes
	 * VERSION_ITEM_DELETED to mark those items deleted.
	 */
	private static final String DELETE_RESOURCE_ITEM_DETAIL = "update com.mitebex.apex.model.resource.ResourceItemImpl item " +
			" set item.version =  :version " +
			" where item.detail = :detail ";
	/**
	 * Live details carry deletedId -1, as
	 * QUERY_RESOURCE_ITEM_DETAILS_BY_PHRASE_DOMAIN_ORG_LANGUAGE shows. Copying the row's own id
	 * into deletedId takes it out of that set.
	 */
	private static final String FLAG_RESOURCE_ITEM_DETAIL_DELETED = "update com.mitebex.apex.model.resource.ResourceItemDetailImpl set deletedId = id where id = :id";
	/**
	 * Calls the database function getutcdate() once per category row. getUTCDate keeps only the
	 * first value, so the result is null when no categories exist.
	 */
	private static final String QUERY_UTC_DATE = "select getutcdate()" + "from com.mitebex.apex.model.resource.ResourceCategoryImpl";
	/**
	 * The identifier match ignores case. The domain rules are: an exact domain match; a null
	 * parameter with a null detail domain; a parameter equal to :defaultDomain with a null detail
	 * domain; or a null parameter with a detail in the default domain. Rows are sorted
	 * oldest-updated first, so the last element is the most recently updated.
	 */
	private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID =
			" select distinct detail " +
			"  from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail " +
			" where upper(detail.resourceIdentifier) = upper(:identifier) " +
			"  and (detail.orgId = :orgId " +
			"   or (detail.orgId = 0 and :orgId = 0))" +
			" and ((upper(detail.eventDomain) = upper(:domain)) " +
			"   or (detail.eventDomain is null and cast(:domain as string) is null) " +
			"   or (detail.eventDomain is null and upper(:domain) = upper(:defaultDomain)) " +
			"   or (:domain is null and upper(detail.eventDomain) = upper(:defaultDomain)))" +
			" order by detail.lastUpdated asc";
	
	/**
	 * Counts other details (id differs) that use the same phrase in the same org and domain scope.
	 * The null-domain test uses the separate boolean :domainIsNull.
	 */
	private static final String QUERY_CHECK_IF_TARGET_NAME_IN_USE = 
			"select count(*) " + 
			" from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail " + 
			" where upper(detail.recordingPhrase) = upper(:phrase) " +
			"  and detail.id != :id " +
			"  and (detail.orgId = :orgId " + 
			"   or (detail.orgId = 0 and :orgId = 0))" +
			" and ((upper(detail.eventDomain) = upper(:domain)) " +
			"   or (detail.eventDomain is null and :domainIsNull = true) " +
			"   or (detail.eventDomain is null and upper(:domain) = upper(:defaultDomain)))";
	
	/**
	 * Exact scope only: the given domain and org, with no fallback to global or no-domain rows.
	 */
	private static final String QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG = "from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
			+ "where upper(detail.eventDomain) = upper(:domain) "
			+ "and upper(detail.recordingPhrase) = upper(:phrase) "
			+ "and detail.orgId = :orgId ";
	
	/**
	 * The fallback form of the lookup above. Callers get every match, sorted by event domain and
	 * then by descending org id.
	 */
	private static final String QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG_WITH_FALLBACK = "from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
			+ "where upper(detail.recordingPhrase) = upper(:phrase) "
			+ "and (detail.orgId = :orgId or detail.orgId = 0) "
			+ "and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null) "
			+ "order by detail.eventDomain, detail.orgId desc";
	
	/**
	 * Highest item version for one phrase, domain, org and language. Only items that have a value
	 * are counted.
	 */
	private static final String QUERY_VERSION_BY_PHRASE_DOMAIN_ORG_LANGUAGE = "select max(item.version) from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
			+ " inner join detail.items as item inner join item.value as value inner join item.resourceSet as rset"
			+ " where upper(detail.eventDomain) = upper(:domain) and upper(detail.recordingPhrase) = upper(:phrase) "
			+ " and detail.orgId = :orgId "
			+ " and upper(rset.type) = upper(:language) and value is not null";
	
	private static final String QUERY_RESOURCE_ITEMS_UPDATED_SINCE = "from com.mitebex.apex.model.resource.ResourceItemImpl where lastUpdated > :lastAnalyzed";
	
	/**
	 * Lists every company org that owns at least one detail; global rows (org 0) are excluded.
	 */
	private static final String QUERY_RECORDING_ORG_IDS = "select distinct detail.orgId  "
			                                            + "from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
			                                            + " where detail.orgId <> 0";

	
	public List<ResourceCategory> getResourceCategories() {
		return getHibernateTemplate().find(QUERY_ALL_CATEGORIES);
	}

	/**
	 * With several matches the first row in database order wins; with none, null is returned.
	 */
	public ResourceCategory getResourceCategoryByType(ResourceCategoryType categoryType) {
		List categories = getHibernateTemplate().find(QUERY_CATEGORY_BY_TYPE, categoryType.name());
		if (categories != null && categories.size() >= 1)
			return (ResourceCategory) categories.get(0);
		else
			return null;
	}	
	
	/**
	 * With no date, counts every item row through the native query. With a date, counts only items
	 * updated after it. Either way the count is read as a Long.
	 */
	public long countResourceCategoriesByType(ResourceCategoryType categoryType, Date lastAnalyzed) {
		Query query = null;
		if(lastAnalyzed == null){
			query = getSession().createSQLQuery(QUERY_ITEM_COUNT);
			((SQLQuery)query).addScalar("cnt", Hibernate.LONG);
		} else {
			query = getSession().createQuery(QUERY_ITEM_COUNT_UPDATED_SINCE);
			query.setParameter("lastAnalyzed", lastAnalyzed);
		}
		return ((Long) query.uniqueResult()).longValue();
	}

	/**
	 * Same first-match-or-null rule as getResourceCategoryByType, applied to sets.
	 */
	public ResourceSet getResourceSetByType(ResourceSetType setType) {
		List sets = getHibernateTemplate().find(QUERY_SET_BY_TYPE, setType.name());
		if (sets != null && sets.size() >= 1)
			return (ResourceSet) sets.get(0);
		else
			return null;
	}
	
	/**
	 * Same native count as the undated branch of countResourceCategoriesByType, read here as an
	 * Integer.
	 */
	public int getResourceItemCount() {
		SQLQuery query = getSession().createSQLQuery(QUERY_ITEM_COUNT);
		query.addScalar("cnt", Hibernate.INTEGER);
		return ((Integer) query.uniqueResult()).intValue();
	}

	/**
	 * Unpacks the identifier's four parts and delegates, so the newest matching active detail
	 * decides the item.
	 */
	public ResourceItem getResourceItemByIdentifier(ResourceIdentifier identifier) {

		String itemIdentifier = identifier.getItemIdentifier();
        long orgId = identifier.getOrgId();
        String domain = identifier.getDomain();
        ResourceSetType setType = identifier.getSetType();
	    return getResourceItemByItemIdentifier(itemIdentifier, orgId, domain, setType);

	}

	public void saveOrUpdateResourceItem(ResourceItem resourceItem) {
		getHibernateTemplate().saveOrUpdate(resourceItem);
	}
	
	public void deleteResourceItem(ResourceItem resourceItem) {
		// A null item is ignored instead of being passed to Hibernate.
		if (resourceItem != null) {
			getHibernateTemplate().delete(resourceItem);
		}
	}
	
	@Override
	public Long getCurrentVersion(){
		// Stays 0 only if the find returns no list or an empty one.
		Long version = 0L;
		List results = getHibernateTemplate().find(QUERY_MAX_ITEM_VERSION);
		if(results != null && results.size() > 0){
			version = (Long)results.get(0);
		}
		return version;
	}
	
	@Override
	public void removeResourceItemDetails(List<String> ids) {
		Query query = getSession().createQuery(DELETE_RESOURCE_ITEM_DETAILS);
		query.setParameterList("ids", getLongIds(ids), Hibernate.LONG);
		query.executeUpdate();
	} 
	
	public Collection<ResourceItem> getResourceItemUpdatedSince(Date lastAnalyzed) {
		return getHibernateTemplate().findByNamedParam(QUERY_RESOURCE_ITEMS_UPDATED_SINCE, "lastAnalyzed", lastAnalyzed);
	}
	
	/**
	 * The org comes from the domain's organization. The name is upper-cased here as well as inside
	 * the query. The filter is on only around uniqueResult, which is when Hibernate applies it.
	 */
	public int getResourceItemDetailCountByDomain(EventDomain domain){
		Query query = getSession().createQuery(COUNT_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_DOMAIN);
		query.setParameter("orgId", Long.valueOf(domain.getOrganization().getId()));
		query.setParameter("eventDomain", domain.getName().toUpperCase(), StringType.INSTANCE);
		getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		int result = ((Long) query.uniqueResult()).intValue();
		getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
		return result;
		
	}
	/**
	 * Builds a list query from a filter map and may remove "filterEventDomain" from the caller's
	 * map. The map must hold a numeric "filterOrgId". For example, org 12 with domain "Sales" adds
	 * "(detail.orgId = 0 or detail.orgId = 12)" and then a LIKE on the domain bound to "%SALES%".
	 */
	public List<ResourceItemDetail> getAllPhraseResourceItemDetails(Map<String,String> filtersMap) {
		StringBuilder sb = new StringBuilder();
		sb.append(QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS);
		long filterOrgId  =	Long.valueOf(filtersMap.get("filterOrgId")).longValue();
		// No organization: global recordings only
				if ( filterOrgId== 0) 
				{
					sb.append(QUERY_FILTER_GLOBAL_ONLY);
						 
				}
				else 
				{
					String eventDomain = (String)filtersMap.get("filterEventDomain");
				// "global" and "common" select fixed scopes instead of a domain name match

					if(!StringUtility.isEmptyString(eventDomain))
					{	
						// "global" and "common" choose fixed scopes. Removing the key stops the
						// LIKE domain filter below from also being added.
						if(eventDomain.equalsIgnoreCase("global")){
							sb.append(QUERY_FILTER_GLOBAL_ONLY);
							filtersMap.remove("filterEventDomain");
	
						}else if(eventDomain.equalsIgnoreCase("common")){
							sb.append(QUERY_FILTER_COMPANY_COMMON).append(" ").append(filterOrgId);
	
							filtersMap.remove("filterEventDomain");
						}else{
							// Any other domain name keeps both global and company rows, and the
							// LIKE filter below then narrows them by domain.
							sb.append(QUERY_FILTER_COMPANY_NAME).append(" ").append(filterOrgId).append(")");
	
						}
	
					}else
					{
						sb.append(QUERY_FILTER_COMPANY_NAME).append(" ").append(filterOrgId).append(")");
	
					}
	
				}
		// Holds every user-entered value as a bound parameter; the org id is the only value
		// concatenated into the HQL text.
		Map<String, String> likeParameters = new HashMap<String, String>();
		// Filter Event Domain
		String filterEventDomain = (String) filtersMap
				.get("filterEventDomain");
		if (!StringUtility.isEmptyString(filterEventDomain)) {
			sb.append(QUERY_FILTER_EVENT_DOMAIN).append(":filterEventDomain");
			// Values are wrapped in % and upper-cased, matching the upper() on the column side, so
			// the search is a case-insensitive "contains".
			likeParameters.put("filterEventDomain", "%" + filterEventDomain.toUpperCase() + "%");
		}
		// Filter Recording Phrase
		String filterRecordingPhrase = (String) filtersMap
				.get("filterRecordingPhrase");
		if (!StringUtility.isEmptyString(filterRecordingPhrase)) {
			sb.append(QUERY_FILTER_RECORDING_PHRASE).append(":filterRecordingPhrase");
			likeParameters.put("filterRecordingPhrase", "%" + filterRecordingPhrase.toUpperCase() + "%");
		}
		// Filter File Name
		String filterFileName = (String) filtersMap
				.get("filterFileName");
		if (!StringUtility.isEmptyString(filterFileName)) {
			sb.append(QUERY_FILTER_FILE_NAME).append(":filterFileName");
			likeParameters.put("filterFileName", "%" + filterFileName.toUpperCase() + "%");
		}
		// Filter Description
		String filterDescription = (String) filtersMap
				.get("filterDescription");
		if (!StringUtility.isEmptyString(filterDescription)) {
			sb.append(QUERY_FILTER_DESCRIPTION).append(":filterDescription");
			likeParameters.put("filterDescription", "%" + filterDescription.toUpperCase() + "%");
		}
		Query query = getSession().createQuery(sb.toString());
		for (Map.Entry<String, String> likeParameter : likeParameters.entrySet()) {
			query.setParameter(likeParameter.getKey(), likeParameter.getValue(), StringType.INSTANCE);
		}

		// Both filters stay on only while list() runs, and they are turned off in reverse order.
		getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		getSession().enableFilter("ExcludeTransientResourceItemDetailsFilter");
		List<ResourceItemDetail> result = query.list();
		getSession().disableFilter("ExcludeTransientResourceItemDetailsFilter");
		getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
		return result;
	}
	
	private String escapeSingleQuote(String string){
		if(string == null || string.indexOf("'") == -1){
			return string;
		}
		return string.replace("'", "''");
	}
	
	private void appendContainsFilter(StringBuilder sb, String filterQuery, String filterValue){
		sb.append(filterQuery);
		sb.append("'%");
		sb.append(filterValue);
		sb.append("%'");
	}
	
	public List<ResourceItemDetail> getResourceItemDetails() {
		// Returns every detail except those the deleted-details filter hides.
		getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		List<ResourceItemDetail> result = getHibernateTemplate().find(QUERY_ALL_RESOURCE_ITEM_DETAILS);
		getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
		return result;
	}

	public ResourceItemDetail getResourceItemDetail(long id) {
		// Looks up by primary key; HibernateTemplate.get returns null when no row has that id.
		return (ResourceItemDetail) getHibernateTemplate().get(ResourceItemDetailImpl.class, Long.valueOf(id));
	}

	public ResourceItemDetail getResourceItemDetail(String resrcId, String domain){
		// Treats the detail as a global one by passing org 0.
		return getResourceItemDetail(resrcId, 0, domain);
	}
	
	
	
	
	/**
	 * Here the default domain is always "common", unlike the license-dependent default in
	 * getResourceItemDetailByItemIdentifier. uniqueResult throws if more than one row matches.
	 */
	public ResourceItemDetail getResourceItemDetail(String resrcId,long orgId,String domain) {
		
		
		Query query = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID);
		query.setString("identifier", resrcId);
		query.setLong("orgId", orgId);
		query.setString("domain", domain);
	    query.setString("defaultDomain", "common");
		getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		try{
		return (ResourceItemDetail) query.uniqueResult();
		}finally{
		getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
		}
	}

	/**
	 * saveOrUpdate reattaches the object. If the session already holds another instance with the
	 * same id, merge copies the state onto that managed instance and returns it. Callers must keep
	 * the returned object. The three attach methods below follow the same pattern.
	 */
	public ResourceCategory attachResourceCategory(ResourceCategory category) {
		try {
			getHibernateTemplate().saveOrUpdate(category);
			return category;
		} catch (NonUniqueObjectException ex) {
			return (ResourceCategory) getHibernateTemplate().merge(category);
		}
	}

	public ResourceSet attachResourceSet(ResourceSet set) {
		try {
			getHibernateTemplate().saveOrUpdate(set);
			return set;
		} catch (NonUniqueObjectException ex) {
			return (ResourceSet) getHibernateTemplate().merge(set);
		}
	}

	public ResourceItemDetail attachResourceItemDetail(ResourceItemDetail detail) {
		try {
			getHibernateTemplate().saveOrUpdate(detail);
			return detail;
		} catch (NonUniqueObjectException ex) {
			return (ResourceItemDetail) getHibernateTemplate().merge(detail);
		}
	}

	public ResourceValue attachResourceValue(ResourceValue resourceValue) {
		try {
			getHibernateTemplate().saveOrUpdate(resourceValue);
			return resourceValue;
		} catch (NonUniqueObjectException ex) {
			return (ResourceValue) getHibernateTemplate().merge(resourceValue);
		}
	}

	/**
	 * Flushes every pending change in the session, not only this item, and then detaches all
	 * entities. The three persist methods below do the same.
	 */
	public void persistResourceItem(ResourceItem item) {
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	public void persistResourceCategory(ResourceCategory category) {
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	public void persistResourceSet(ResourceSet set) {
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	public void persistResourceItemDetail(ResourceItemDetail detail) {
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}
	
	/**
	 * A detail with no items is removed outright. Otherwise two bulk updates mark its items and
	 * then the detail as deleted. Because bulk updates bypass the session, the detail object
	 * passed in still shows its old values.
	 */
	public void deleteResourceItemDetail(ResourceItemDetail detail) {
		if (detail.getItems().isEmpty())
			getHibernateTemplate().delete(detail);
		else {
			getSession().createQuery(DELETE_RESOURCE_ITEM_DETAIL)
				.setParameter("version", ResourceItem.VERSION_ITEM_DELETED)
				.setParameter("detail", detail)
				.executeUpdate();
			getSession().createQuery(FLAG_RESOURCE_ITEM_DETAIL_DELETED)
			        .setParameter("id", Long.valueOf(detail.getId()))
			        .executeUpdate();
		}
	}
	
	public Timestamp getUTCDate(){
		// Runs the UTC-date query against the category table and returns its first row, or null
		// when the list is empty.
		Query query = getSession().createQuery(QUERY_UTC_DATE);
		List<Timestamp> timestamps = query.list();
		return (timestamps != null && timestamps.size() > 0)? timestamps.get(0) : null;
	}

	private Collection<Long> getLongIds(Collection<String> ids) {
		// A HashSet, so repeated ids are bound only once.
		Collection<Long> longIds = new HashSet<Long>();
		for (String id : ids)
			longIds.add(Long.valueOf(id));
		return longIds;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ResourceDAO#getResourceItemByItemIdentifier(java.lang.String,java.lang.String,com.mitebex.apex.model.resource.ResourceSetType)
	 */
	public ResourceItem getResourceItemByItemIdentifier(String itemIdentifer , String domain, ResourceSetType setType) {
		// Delegates with org 0, so only global-scope details can match.
		return getResourceItemByItemIdentifier(itemIdentifer, 0L, domain, setType);
	}
	
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ResourceDAO#getResourceItemByItemIdentifier(java.lang.String,long,java.lang.String,com.mitebex.apex.model.resource.ResourceSetType)
	 */
	public ResourceItem getResourceItemByItemIdentifier(String itemIdentifer, long orgId, String domain, ResourceSetType setType) {
		ResourceItem item = null;
		// Passing true swaps the session filters around the query, so only details not flagged
		// deleted come back.
		List<ResourceItemDetail> resourceItemDetailList = getResourceItemDetailByItemIdentifier(itemIdentifer, orgId, domain, setType, true);
		if (resourceItemDetailList != null && !resourceItemDetailList.isEmpty()) {
			int size = resourceItemDetailList.size();
			// Several active details with the same identifier are only logged; the lookup still
			// goes ahead.
			if (size > 1) {
				logger.warn("Retrieved " + size + " active resource item details with the same identifier ["
						+ itemIdentifer + "] for org id [" + orgId + "] and domain [" + domain + "]");
			}
			// The query sorts by lastUpdated ascending, so the last element is the most recently
			// updated detail.
			ResourceItemDetailImpl itemImpl = (ResourceItemDetailImpl) resourceItemDetailList.get(size -1);
			// Returns the detail's item in the requested set, or null when the detail has no item
			// for that set type.
			item = this.getResourceItemWithResourceSetType(itemImpl, setType);
		}
		return item;
	}
	
	
	/**
	 * Leaves the session filters as they are, so which details come back depends on filters
	 * already enabled elsewhere. Details with no item of the set type are skipped.
	 */
	public List<ResourceItem> getResourceItemByItemIdentifierNoFilter(String itemIdentifer, long orgId, String domain, ResourceSetType setType) {
		List<ResourceItem> items = new ArrayList<ResourceItem>();
		List<ResourceItemDetail> resourceItemDetailList = getResourceItemDetailByItemIdentifier(itemIdentifer, orgId, domain, setType, false);
		if (resourceItemDetailList != null && !resourceItemDetailList.isEmpty()) {
			int size = resourceItemDetailList.size();
			for (int i = 0; i < size; i++) {
				ResourceItemDetail itemDetail = resourceItemDetailList.get(i);
				ResourceItem item = this.getResourceItemWithResourceSetType(itemDetail, setType);
				if (item != null) {
					items.add(item);
				}
			}
		}
		return items;
	}
	
	public ResourceItemDetail getResourceItemDetail(VoiceMessage voiceMessage){
		if(voiceMessage == null){
			return null;
		}
		
		Query query = getSession()
		.createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_VOICE_MSG);
		// Uses the message's own phrase and domain. uniqueResult throws if more than one detail
		// matches.
		query.setString("phrase", voiceMessage.getPhrase());
		query.setString("domain", voiceMessage.getDomain());
    	
		return (ResourceItemDetail) query.uniqueResult();
	}
	
	
	
	
	
	/* (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ResourceDAO#getRecording(long, java.lang.String, java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public ResourceValue getRecording(long orgId, String domain, String language, String phrase) {
		
		// Fetches live values for the phrase and language in every scope and picks one in Java. An
		// exact domain and org match is returned at once. Otherwise the org's null or "common"
		// domain row beats a global row, meaning org 0 with a null or "global" domain. Within a
		// tier the last row seen wins.
		Query query = getSession()
		  		.createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_PHRASE_DOMAIN_ORG_LANGUAGE);
		query.setString("language", language);
		query.setString("phrase", phrase);
		List<Object[]> resultSet = query.list();
		if(resultSet == null || resultSet.size() == 0){
			return null;
		}
		DomainResourceValue globalValue = null;
		DomainResourceValue commonValue = null;
		// A null domain is treated as "global". So with org 0 and no domain, a row stored under
		// "global" for org 0 counts as an exact match.
		String safeDomain = (domain != null) ? domain : "global";
    	for(Object[] tuple: resultSet){
    		DomainResourceValue result = new DomainResourceValue(tuple);
    		if(safeDomain.equalsIgnoreCase(result.getEventDomain()) &&
    				result.getOrgId() == orgId){
    			return result.getValue();
    		}
    		if((result.getEventDomain() == null || "common".equalsIgnoreCase(result.getEventDomain())) &&
    				result.getOrgId() == orgId){
    			commonValue = result;
    			continue;
    		}
    		if(result.getOrgId() == 0 && 
    				(result.getEventDomain() == null || "global".equalsIgnoreCase(result.getEventDomain()))){
    			globalValue = result;
    			continue;
    		}
    	}
    	// Example with org 5 and domain "sales": rows (null,0,A) and (common,5,B) give no exact
    	// match, B fills the common tier and A the global tier, so B is returned.
    	return commonValue != null ? commonValue.getValue() : globalValue != null ? globalValue.getValue() : null;
	}

	
	/* (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ResourceDAO#getRecordingWithFallback(long, java.lang.String, java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public ResourceValue getRecordingWithFallback(long orgId, String domain, String language, String phrase) {
		
		Query query = getSession()
		  		.createQuery(QUERY_RESOURCE_VALUE_BY_PHRASE_DOMAIN_ORG_LANGUAGE);
		// Set query parameters
		query.setLong("orgId", orgId);
		query.setString("domain", domain);
		query.setString("language", language);
		query.setString("phrase", phrase);
		
		// Execute query
		List<ResourceValue> results = query.list();
		
		if(results == null || results.size() == 0){
			return null;
		}
    	
		// The query already sorted the rows by domain and then by descending org, so the first row
		// is the chosen fallback.
		return results.get(0);
	}

	
	/* (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ResourceDAO#isPhraseInUse(java.lang.String, long, java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public boolean isPhraseInUse(String id, long orgId, String domain, String phrase) {
		// A null id is bound as 0, so the id test excludes only a detail whose id is 0. A
		// non-numeric id throws NumberFormatException.
		Long resourceId = id != null ? Long.valueOf(id).longValue() : 0l;
		
		Query query = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_IN_USE);
		// Set query parameters
		query.setParameter("phrase", phrase, StringType.INSTANCE);
		query.setParameter("id", resourceId);
		query.setParameter("orgId", orgId);
		query.setParameter("domain", domain, StringType.INSTANCE);
		query.setParameter("domainIsNull", domain == null);
		query.setParameter("defaultDomain", "common", StringType.INSTANCE);
		
		// The filter is toggled only when it was off. If a caller had already turned it on, it
		// stays on after this method returns.
		boolean enableFilter = (getSession().getEnabledFilter("ExcludeDeletedResourceItemDetailsFilter") == null);
		
		if(enableFilter){
			getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		}
		
		try{
			// Execute query
			Long resources = (Long) query.uniqueResult();
	    	
			// Any other detail with the same phrase in the same scope means the phrase is in use.
			return resources > 0L;
		}finally{
			if(enableFilter){
				getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
			}
		}
	}

	
	/* (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ResourceDAO#getRecordingOrgIds()
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getRecordingOrgIds() {
		return getHibernateTemplate().find(QUERY_RECORDING_ORG_IDS);
	}

	
	/* (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ResourceDAO#findPhrasesWithMatchingTerm(long, java.lang.String, java.lang.String, int, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public List<ResourceItemDetail> findPhrasesWithMatchingTerm(long orgId, String domain,
			String terms, int limit, String language) {
		// A blank search or a limit below 1 returns the shared, immutable empty list.
		if(StringUtility.isEmptyString(terms) || limit < 1) {
			return Collections.EMPTY_LIST;
		}
		
		// Splits on whitespace. Leading whitespace yields an empty first term, which becomes '%%'
		// and matches every phrase.
		String[] termParts = terms.split("\\s+");
		String queryStr = buildSearchTermQuery(QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_COMPANY_DOMAIN_LANGUAGE, termParts) + QUERY_ORDERBY_EVENTDOMAIN_COMPANY;
		Query query = getSession().createQuery(queryStr);
		query.setParameter("orgId", orgId);
		query.setParameter("domain", NullUtil.nullCleanString(domain));
		query.setParameter("language", language);
		// Asks for limit*3-2 rows because duplicate phrases are dropped below. A limit of 4
		// fetches at most 10 rows, so the result can hold fewer than limit distinct phrases.
		query.setMaxResults(limit * 3 - 2);
		
		this.addSearchTermParameters(query, termParts);
		
		getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		getSession().enableFilter("ExcludeTransientResourceItemDetailsFilter");
		List<ResourceItemDetail> result = query.list();
		getSession().disableFilter("ExcludeTransientResourceItemDetailsFilter");
		getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
		
		List<ResourceItemDetail> filteredResult = new ArrayList<ResourceItemDetail>();
		List<String> phrases = new ArrayList<String>();
		
		// Keeps the first detail for each phrase, compared upper-cased, in query order, and stops
		// once limit entries are kept.
		for(ResourceItemDetail detail : result) {
			if(filteredResult.size() == limit) {
				break;
			}
			
			if(!phrases.contains(detail.getRecordingPhrase().toUpperCase())) {
				filteredResult.add(detail);
				phrases.add(detail.getRecordingPhrase().toUpperCase());
			}
		}
		
		return filteredResult;
	}

	
	/* (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ResourceDAO#countPhrasesWithMatchingTerm(long, java.lang.String, java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public int countPhrasesWithMatchingTerm(long orgId, String domain, String terms, String language) {
		// Counts distinct upper-cased phrases, not details, across the org's own and global scope.
		if(StringUtility.isEmptyString(terms)) {
			return 0;
		}
		
		String[] termParts = terms.split("\\s+");
		Query query = getSession().createQuery(
			buildSearchTermQuery(QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN_LANGUAGE, termParts));
		query.setParameter("orgId", orgId);
		query.setParameter("domain", NullUtil.nullCleanString(domain));
		query.setParameter("language", language, StringType.INSTANCE);
		
		this.addSearchTermParameters(query, termParts);
		
		getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		getSession().enableFilter("ExcludeTransientResourceItemDetailsFilter");
		List<String> matchedPhrases = query.list();
		getSession().disableFilter("ExcludeTransientResourceItemDetailsFilter");
		getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
		
		return matchedPhrases.size();
	}
	
	/**
	 * Appends one AND group per term: the phrase, the description or the id text must contain that
	 * term. For "main menu", both :term0 "main" and :term1 "menu" must each match one of the three
	 * fields.
	 */
	private String buildSearchTermQuery(String querySelect, String[] termParts) {
		StringBuilder hql = new StringBuilder(querySelect);
		
		for(int i = 0; i < termParts.length; i++) {
			hql.append("and")
			.append(" (upper(detail.recordingPhrase) like upper(")
			.append("concat(concat('%', :term").append(i).append("), '%')) ")
			.append("or upper(detail.description) like upper(")
			.append("concat(concat('%', :term").append(i).append("), '%')) ")
			.append("or str(detail.id) like ")
			.append("concat(concat('%', :term").append(i).append("), '%')) ");
		}
		
		return hql.toString();
	}
	
	/**
	 * Binds :term0 to :termN-1 in the same order buildSearchTermQuery named them.
	 */
	private void addSearchTermParameters(Query query, String[] termParts) {
		for(int i = 0; i < termParts.length; i++) {
			query.setParameter("term" + i, termParts[i], StringType.INSTANCE);
		}
	}
	
	/**
	 * For 3 phrases this yields " and upper(detail.recordingPhrase) in
	 * (:phrase0,:phrase1,:phrase2)"; for 0 or fewer it yields an empty string.
	 */
	private String buildExactPhrasesFilter(int numPhrases) {
		if(numPhrases <= 0) {
			return "";
		}
		
		StringBuilder hql = new StringBuilder(QUERY_FILTER_RECORDING_PHRASE_IN)
		.append(":phrase0");
		
		for(int i = 1; i < numPhrases; i++) {
			hql.append(",:phrase").append(i);
		}

		hql.append(")");
		
		return hql.toString();
	}
	
	
	/* (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ResourceDAO#checkPhrasesHaveExistingRecordings(long, java.lang.String, java.util.List, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public List<Boolean> checkPhrasesHaveExistingRecordings(long orgId, String domain, List<String> phrases, String language) {
		if(phrases == null || phrases.size() == 0) {
			return Collections.EMPTY_LIST;
		}
		
		Query query = getSession().createQuery(
			QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN_LANGUAGE +
			buildExactPhrasesFilter(phrases.size()));
		query.setParameter("orgId", orgId);
		query.setParameter("domain", NullUtil.nullCleanString(domain), StringType.INSTANCE);
		query.setParameter("language", language, StringType.INSTANCE);
		
		for(int i = 0; i < phrases.size(); i++) {
			query.setParameter("phrase" + i, phrases.get(i).toUpperCase(), StringType.INSTANCE);
		}
	
		getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		List<String> matchedPhrases = query.list();
		getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
		
		List<Boolean> result = new ArrayList<Boolean>(phrases.size());
		for(String phrase : phrases) {
			result.add(matchedPhrases.contains(phrase.toUpperCase()));
		}
		
		return result;
	}
	
	/**
	 * Checks each input against the (upper-cased phrase, set type) pairs of live items in any
	 * language. A phrase counts as matched when contains finds an equal VoicePhrase among those
	 * pairs.
	 */
	@SuppressWarnings("unchecked")
	public List<Boolean> checkPhrasesHaveExistingRecordings(long orgId, String domain, List<VoicePhrase> phrases) {

		List<Object[]> queryResult = getAllRecordings(orgId, domain, phrases);
	
		List<VoicePhrase> matchedPhrases = new ArrayList<VoicePhrase>();
		//Storing all combinations of phrase,language
		for(Object[] matchedPhrase:queryResult){
			matchedPhrases.add(new VoicePhrase((String)matchedPhrase[0], (String)matchedPhrase[1]));
		}
		
		List<Boolean> result = new ArrayList<Boolean>(phrases.size());
		for(VoicePhrase phrase : phrases) {
			result.add(matchedPhrases.contains(phrase));
		}
		return result;
		

	}
	
	/**
	 * <p>
	 * Method which return the recording by applying three conditions.<br>
	 * 1. If a language is given in the VoicePhrase, only that language is accepted.<br>
	 * 2. Get the recording if the users preferred language matches<br>
	 * 3. Get the recording in English if the above two conditions fails.<br>
	 * </p>
	 * 
	 * @param orgId(Organization Id)
	 * @param domain (Domain Name)
	 * @param voicePhraseList (List of VoicePhrase objects)
	 * @param userPreferredLanguage (Target user language)
	 * @return result (List of VoicePharse objects(phrase,language))
	 */
	@SuppressWarnings("unchecked")
	public List<VoicePhrase> getRecordingsForUserLanguage(long orgId, String domain,
			List<VoicePhrase> voicePhraseList, String userPreferredLanguage){
		
		// Builds a map from each lower-cased phrase to the lower-cased set types it has recordings
		// in. Each input then gets its own language if one is given, else the preferred language,
		// else English, else null.
		List<Object[]> queryResult = getAllRecordings(orgId, domain, voicePhraseList);
		Map<String, List<String>> recordingMap = new HashMap<String, List<String>>();
		for(Object[] rs : queryResult) {
			String matchedPhrase = ((String)rs[0]).toLowerCase();
			String matchedLanguage = ((String)rs[1]).toLowerCase();
			if(!(recordingMap.containsKey(matchedPhrase))){
				List<String> languageList = new ArrayList<String>();
				languageList.add(matchedLanguage);
			    recordingMap.put(matchedPhrase, languageList);
			} else {
				recordingMap.get(matchedPhrase).add(matchedLanguage);
			}
		}		
		
		List<VoicePhrase> result = new ArrayList<VoicePhrase>(voicePhraseList.size());
		for(VoicePhrase voicePhrase : voicePhraseList) {
			String phrase = (String)voicePhrase.getValue();
			String language = (String)voicePhrase.getLanguage();
			// The explicit language is mapped to a set type, and that type's text is what gets
			// compared with the stored set types.
			String langCode = ResourceSetType.getVoiceLanguageSetType(language).toString();
			
			if(!(recordingMap.containsKey(phrase.toLowerCase()))) {
				result.add(null);
			} else {
				List<String> recordingLanguageList = recordingMap.get(phrase.toLowerCase());
				// When an explicit language is given, only that language is accepted. No fallback
				// to the preferred language or English is tried.
				if(!StringUtility.isEmptyString(language)) {
					if(recordingLanguageList.contains(langCode.toLowerCase())) {
						result.add(new VoicePhrase(phrase, language));
					} else {
						result.add(null);
					}
					
				} else if(recordingLanguageList.contains(userPreferredLanguage.toLowerCase())) {
					result.add(new VoicePhrase(phrase, userPreferredLanguage));
				} else if(recordingLanguageList.contains("English".toLowerCase())) {
					result.add(new VoicePhrase(phrase, "English"));

				} else {
					result.add(null);
				}
			}		
		}
		return result;	
	}
	
	public ResourceItemDetail getResourceDetail(long orgId, String domain, String phrase){
		
		// Spring Assert throws IllegalArgumentException for a null domain or phrase.
		Assert.notNull(domain, "Domain cannot be null.");
		Assert.notNull(phrase, "Phrase cannot be null.");
		
		Query query = getSession().createQuery(QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG);
		query.setParameter("phrase", phrase);
		query.setParameter("orgId", orgId);
		query.setParameter("domain", domain);
    	
		boolean enableFilter = (getSession().getEnabledFilter("ExcludeDeletedResourceItemDetailsFilter") == null);
		
		if(enableFilter){
			getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		}
		
		ResourceItemDetail detail = null;
		try{
			List<ResourceItemDetail> detailList = query.list();
			int size = -1;
			if (detailList != null) {
				size = detailList.size();
			}
			// Only one match gives a result. Zero matches or several give null, and several are
			// also logged as a warning.
			if (size == 1) {
				detail = detailList.get(0);
			} else if (size > 1) {
				logger.warn("Retrieved " + detailList.size() + " active resource item details with the phrase ["
						+ phrase + "] for org id [" + orgId + "] and domain [" + domain + "]");
	        }
		}finally{
			if(enableFilter){
				getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
			}
		}
    	
		return detail;
	}
	
	/**
	 * Returns every match in the fallback order. The filter is turned off in finally even if it
	 * was on before this call.
	 */
	public List<ResourceItemDetail> getResourceDetailsWithFallback(long orgId, String domain, String phrase){
		
		List<ResourceItemDetail> details = new ArrayList<ResourceItemDetail>();
		try{
			Query query = getSession().createQuery(QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG_WITH_FALLBACK);
		query.setParameter("phrase", phrase);
		query.setParameter("orgId", orgId);
		query.setParameter("domain", domain);
    	
			getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
			details = query.list();
		}finally{
			getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
		}
    	
		return details;
	}
	
	public Long getLatestVersion(long orgId, String domain, String phrase, String language){
		
		Assert.notNull(domain, "Domain cannot be null.");
		Assert.notNull(phrase, "Phrase cannot be null.");
		Assert.notNull(language, "Language cannot be null.");
		
		Query query = getSession().createQuery(QUERY_VERSION_BY_PHRASE_DOMAIN_ORG_LANGUAGE);
		query.setParameter("phrase", phrase);
		query.setParameter("orgId", orgId);
		query.setParameter("domain", domain);
		query.setParameter("language", language);
    	
		// -1 is overwritten by uniqueResult. A max over no rows comes back as null, so the method
		// returns null when nothing matches.
		Long version = -1L;
		boolean enableFilter = (getSession().getEnabledFilter("ExcludeDeletedResourceItemDetailsFilter") == null);
		
		try{
			if(enableFilter){
				getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
			}
			version = (Long)query.uniqueResult();
		}finally{
			if(enableFilter){
				getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
			}
		}
    	
		return version;
	}
	
	/**
	 * <p>
	 * Private Method which returns all the recordings for the provided list of phrases.
	 * </p>
	 * @param orgId(Organization Id)
	 * @param domain(Domain Name)
	 * @param voicePhraseList(List of VoicePhrase)
	 * @return list of objects consisting of phrase,language.
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> getAllRecordings(long orgId, String domain, List<VoicePhrase> voicePhraseList) {
		// Nothing to match, so the query is skipped and an immutable empty list is returned.
		if(voicePhraseList == null || voicePhraseList.size() == 0) {
			return Collections.EMPTY_LIST;
		}
		
		Query query = getSession().createQuery(
				QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN +
				buildExactPhrasesFilter(voicePhraseList.size()));
		query.setParameter("orgId", orgId);
		// nullCleanString prepares the domain before binding, and every phrase is upper-cased to
		// match the query's upper-cased select.
		query.setParameter("domain", NullUtil.nullCleanString(domain), StringType.INSTANCE);
		for(int i = 0; i < voicePhraseList.size(); i++) {
			query.setParameter("phrase" + i, voicePhraseList.get(i).getValue().toUpperCase(), StringType.INSTANCE);
		}
		getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
		List<Object[]> queryResult = query.list();
		getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
		return queryResult;
		
	}
	
	/**
	 * Runs the identifier query with a default domain that depends on the license. A multi-tenant
	 * license uses "common"; any other uses "global".
	 */
	private List<ResourceItemDetail> getResourceItemDetailByItemIdentifier(String itemIdentifer , long orgId, String domain, ResourceSetType setType, boolean withFilter){
		List<ResourceItemDetail> resourceItemDetailList = null;

		Query query = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID);
		query.setParameter("identifier",itemIdentifer , StringType.INSTANCE);
		query.setParameter("orgId", orgId);
		query.setParameter("domain", domain, StringType.INSTANCE);
		if(this.getLicenseService().getLicenseComponentRegistry().isMultiTenantLicense())
			query.setParameter("defaultDomain", "common", StringType.INSTANCE);
		else
			query.setParameter("defaultDomain", "global", StringType.INSTANCE);

		try{
			// With filtering on, the items filter is turned off and the details filter on for the
			// query. The finally block reverses that, which leaves the items filter enabled
			// afterwards whatever its earlier state.
			if(withFilter){
				getSession().disableFilter("ExcludeDeletedResourceItemsFilter");
				getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
			}
			resourceItemDetailList = query.list();

		}finally{
			if(withFilter){
				getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
				getSession().enableFilter("ExcludeDeletedResourceItemsFilter");
			}

			// Callers always get a list, empty rather than null, even when the query throws.
			if(resourceItemDetailList == null){
				resourceItemDetailList = new ArrayList<ResourceItemDetail>();
			}
		}

		return resourceItemDetailList;
	}
	
	/**
	 * Returns the first item whose set type equals setType.toString(), ignoring case, or null if
	 * the detail has none.
	 */
	private ResourceItem getResourceItemWithResourceSetType(ResourceItemDetail itemDetail, ResourceSetType setType) {
		ResourceItem result = null;
		for (ResourceItem item : itemDetail.getItems()) {
			
			if (item.getResourceSet().getType().equalsIgnoreCase(setType.toString())) {
				result = item;
				break;
			}
		}
		return result;
	}
	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}   
}
