/*
 * Hibernate-backed data access for resource categories, sets, items, item details and values,
 * built on Spring's HibernateDaoSupport. Reads go either through the HibernateTemplate or through
 * queries created on the current session. Several detail queries enable the session filter
 * ExcludeDeletedResourceItemDetailsFilter just before they run and disable it right after, so that
 * filter is session state shared with every other query. An item is found through its detail: the
 * detail is fetched by identifier and domain, then its items are scanned for the requested set
 * type. Writes use an attach-then-persist pattern: attach saves or merges one object into the
 * session, and persist flushes and then clears the whole session.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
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

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ResourceDAOImpl extends HibernateDaoSupport implements
        ResourceDAO {

    private static final String QUERY_ALL_CATEGORIES = "from com.mitebex.apex.model.resource.ResourceCategoryImpl";
    /**
     * Native SQL rather than HQL; getResourceItemCount registers the alias cnt as an integer
     * scalar.
     */
    private static final String QUERY_ITEM_COUNT = "select count(1) as cnt from RESRC_ITEMS ";
    private static final String QUERY_CATEGORY_BY_TYPE = "from com.mitebex.apex.model.resource.ResourceCategoryImpl as rc "
            + " where rc.type = ? ";
    private static final String COUNT_CATEGORY_BY_TYPE = "select count(*) "
            + " from com.mitebex.apex.model.resource.ResourceCategoryImpl as rc "
            + " where rc.type = ? ";
    private static final String QUERY_SET_BY_TYPE = "from com.mitebex.apex.model.resource.ResourceSetImpl as rs "
            + " where rs.type = ? ";
    /**
     * Takes the largest version over every item row, with no filter applied in the query itself.
     */
    private static final String QUERY_MAX_ITEM_VERSION = "select max(ri.version) "
            + " from com.mitebex.apex.model.resource.ResourceItemImpl as ri ";
    private static final String QUERY_ALL_RESOURCE_ITEM_DETAILS = "from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail ";
    /**
     * The left outer joins to items and their set do not narrow the result, so details with no
     * items still appear. distinct removes the repeats the joins produce when a detail has several
     * items. Filter fragments are appended after the PHRASE restriction.
     */
    private static final String QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS = "select distinct detail "
            + " from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
            + "   left outer join detail.items as item "
            + "   left outer join item.resourceSet as resourceSet "
            + " where detail.resourceItemType = 'PHRASE'";
    /**
     * Each filter fragment ends in like and is completed by appendContainsFilter with a named
     * parameter, which is later bound as %value%.
     */
    private static final String QUERY_FILTER_EVENT_DOMAIN = " and detail.eventDomain like ";
    private static final String QUERY_FILTER_RECORDING_PHRASE = " and detail.recordingPhrase like ";
    private static final String QUERY_FILTER_FILE_NAME = " and detail.resourceIdentifier like ";
    private static final String QUERY_FILTER_DESCRIPTION = " and detail.description like ";
    private static final String COUNT_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_DOMAIN = "select count(distinct detail) "
            + " from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
            + " where detail.eventDomain = :eventDomain ";
    /**
     * When the domain parameter is COMMON in any letter case, the domain test passes for every
     * detail and only the phrase decides. Otherwise domain and phrase must both match,
     * case-insensitively.
     */
    private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_VOICE_MSG = "select distinct detail "
            + " from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
            + " where (( upper(:domain) = 'COMMON' ) or ( upper(detail.eventDomain) = upper(:domain) )) "
            + " and upper(detail.recordingPhrase) = upper(:phrase) ";
    /**
     * HQL bulk delete by a list of Long ids; it runs directly in the database.
     */
    private static final String DELETE_RESOURCE_ITEM_DETAILS = "delete com.mitebex.apex.model.resource.ResourceItemDetailImpl where id in (:ids)";
    /**
     * Marks items rather than removing rows: every item linked to the given detail gets its
     * version set to the bound value.
     */
    private static final String DELETE_RESOURCE_ITEM_DETAIL = "update com.mitebex.apex.model.resource.ResourceItemImpl item " +
    		" set item.version =  :version "+
    		" where item.detail = :detail ";
    /**
     * The function is selected once per category row; getUTCDate keeps only the first row.
     */
    private static final String QUERY_UTC_DATE = "select getutcdate()from com.mitebex.apex.model.resource.ResourceCategoryImpl";
    /**
     * The identifier is matched case-insensitively. A detail is accepted if its domain equals the
     * given one, or if its domain is null and either the given domain is null or it equals
     * defaultDomain. Example: domain Common with defaultDomain common matches details in domain
     * COMMON and also details with a null domain.
     */
    private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID = " select distinct detail " +
            "  from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "+
            " where upper(detail.resourceIdentifier) = upper(:identifier) " +
            "  and ((upper(detail.eventDomain) = upper(:domain)) " +
            "   or (detail.eventDomain is null and cast(:domain as string) is null) " +
            "   or (detail.eventDomain is null and upper(:domain) = upper(:defaultDomain)))";

    /**
     * Uses the same domain rule as the identifier lookup. The id clause leaves out the detail with
     * the given id, so a detail is never counted against its own phrase.
     */
    private static final String QUERY_CHECK_IF_TARGET_NAME_IN_USE =
    	"select count(*) from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "+
    	" where upper(detail.recordingPhrase) = upper(:phrase) " +
    	"  and detail.id != :id " +
    	"  and ((upper(detail.eventDomain) = upper(:domain)) " +
    	"   or (detail.eventDomain is null and cast(:domain as string) is null) " +
    	"   or (detail.eventDomain is null and upper(:domain) = upper(:defaultDomain)))";

	private static final String QUERY_RESOURCE_ITEMS_UPDATED_SINCE = "from com.mitebex.apex.model.resource.ResourceItemImpl where lastUpdated > :lastAnalyzed";

    @Override
    public List<ResourceCategory> getResourceCategories() {
        List<ResourceCategory> categories =
            getHibernateTemplate().find(QUERY_ALL_CATEGORIES);
        return categories;
    }

    @Override
    public ResourceCategory getResourceCategoryByType(
            ResourceCategoryType categoryType) {

        // The type is bound to the positional parameter by its enum name.
        List<?> tmpResult =
            getHibernateTemplate().find(QUERY_CATEGORY_BY_TYPE, 
                            categoryType.name());

        ResourceCategory retCategory = null;
        // Only the first match is returned and any others with the same type are ignored. Null
        // means no category of that type exists.
        if (tmpResult != null && tmpResult.size() >= 1) {
            retCategory = (ResourceCategory) tmpResult.get(0);
        }
        return retCategory;
    }

    @Override
    public int countResourceCategoriesByType(ResourceCategoryType categoryType) {

        // Runs on the session directly rather than through the template, with the enum name bound
        // to the single positional parameter.
        Query query = getSession().createQuery(COUNT_CATEGORY_BY_TYPE);
        query.setString(0, categoryType.name());
        // The HQL count comes back as a Long.
        int retCategoryCount = ((Long) query.uniqueResult()).intValue();

        return retCategoryCount;
    }

    @Override
    public ResourceSet getResourceSetByType(ResourceSetType setType) {

        List<?> tmpResult =
            getHibernateTemplate().find(QUERY_SET_BY_TYPE, setType.name());
        ResourceSet retSet = null;
        // Same first-or-null rule as the category lookup.
        if (tmpResult != null && tmpResult.size() >= 1) {
            retSet = (ResourceSet) tmpResult.get(0);
        }
        return retSet;
    }

    @Override
    public int getResourceItemCount() {
        SQLQuery q = getSession().createSQLQuery(QUERY_ITEM_COUNT);
        // Declaring the scalar as INTEGER makes uniqueResult return an Integer, which is then
        // unboxed. A count always yields one row, so an empty table gives 0.
        q.addScalar("cnt", Hibernate.INTEGER);
        int retCount = (Integer) q.uniqueResult();
        return retCount;
    }

    @Override
    public ResourceItem getResourceItemByIdentifier(ResourceIdentifier identifier) {
        String resrcName = identifier.getItemIdentifier();
        String queryDomain = identifier.getDomain();
        ResourceSetType setType = identifier.getSetType();
        return getResourceItemByItemIdentifier(resrcName, queryDomain, setType);
    }

    @Override
    public void saveOrUpdateResourceItem(ResourceItem resourceItem) {
       // Hibernate inserts a transient item and updates a detached one.
       getHibernateTemplate().saveOrUpdate(resourceItem);
    }

    @Override
    public void deleteResourceItem(ResourceItem resourceItem) {
        // A null item is ignored instead of being passed to delete.
        if (resourceItem != null) {
            getHibernateTemplate().delete(resourceItem);
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#getCurrentVersion()
     */
    @Override
    public Long getCurrentVersion() {

        // Starts at 0 for the case where the query returns no rows.
        Long currentVersion = Long.valueOf(0);
        List<?> versionQueryResults =
            getHibernateTemplate().find(QUERY_MAX_ITEM_VERSION);
        if (versionQueryResults != null && versionQueryResults.size() > 0) {
            currentVersion = (Long) versionQueryResults.get(0);
        }
        return currentVersion;
    }


    @Override
    public void removeResourceItemDetails(List<String> ids){
        // String ids are converted to Longs first, so a non-numeric id throws
        // NumberFormatException before anything is deleted. The bulk delete bypasses the session,
        // so detail objects already loaded here keep their in-memory state.
        Query query = getSession().createQuery(DELETE_RESOURCE_ITEM_DETAILS);
        query.setParameterList("ids", getLongIds(ids), Hibernate.LONG);
        query.executeUpdate();
    }

    /**
	 * Gets all resource items whose last update is after the given date.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<ResourceItem> getResourceItemUpdatedSince(
			final Date lastAnalyzed) {
		// The comparison is strict: an item whose lastUpdated equals lastAnalyzed exactly is not
		// returned.
		return getHibernateTemplate().findByNamedParam(
				QUERY_RESOURCE_ITEMS_UPDATED_SINCE, "lastAnalyzed",
				lastAnalyzed);
	}

	/* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#getResourceItemDetailCountByDomain(com.mitebex.apex.model.EventDomain)
     */
    @Override
    public int getResourceItemDetailCountByDomain(EventDomain domain) {
        Query query =
            getSession().createQuery(
            COUNT_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_DOMAIN);
        // The domain is bound by its name, so the domain argument must not be null.
        query.setParameter("eventDomain", domain.getName());
        // Hibernate applies enabled filters when the query executes, so the filter is switched on
        // just before uniqueResult. It is switched off right after so that later queries in the
        // same session are unfiltered.
        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        int currentCount = ((Long) query.uniqueResult()).intValue();
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        return currentCount;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#getAllPhraseResourceItemDetails(java.util.Map)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceItemDetail> getAllPhraseResourceItemDetails(Map<String, String> filtersMap) {
        // The HQL is built by appending one fragment for each non-empty entry in filtersMap, and
        // each matching parameter is then bound. The same null-or-empty checks guard both
        // appending and binding, so every named parameter in the string gets a value. Missing keys
        // are skipped.
        StringBuilder queryString = new StringBuilder();
        queryString.append(QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS);

        String filterEventDomain = filtersMap.get("filterEventDomain");
        if (filterEventDomain != null && filterEventDomain.length() > 0) {
            // If the filter text is any substring of GLOBAL, ignoring case, details with no domain
            // are also included. Example: glo becomes GLO, which GLOBAL contains, giving
            // (detail.eventDomain is null or detail.eventDomain like :filterEventDomain).
            String filterText = "Global".toUpperCase();
            String filterText1 = filterEventDomain.toUpperCase();
            if (filterText.contains(filterText1)) {
                appendContainsFilter(queryString, " and (detail.eventDomain is null or detail.eventDomain like ", "filterEventDomain");
                // Closes the parenthesis opened in the fragment just above.
                queryString.append(")");
            }
            else {
                appendContainsFilter(queryString, QUERY_FILTER_EVENT_DOMAIN, "filterEventDomain");
            }
        }

        String filterRecordingPhrase = filtersMap.get("filterRecordingPhrase");
        if (filterRecordingPhrase != null && filterRecordingPhrase.length() > 0) {
            appendContainsFilter(queryString, QUERY_FILTER_RECORDING_PHRASE, "filterRecordingPhrase");
        }

        String filterFileName = filtersMap.get("filterFileName");
        if (filterFileName != null && filterFileName.length() > 0) {
            appendContainsFilter(queryString, QUERY_FILTER_FILE_NAME, "filterFileName");
        }

        String filterDescription = filtersMap.get("filterDescription");
        if (filterDescription != null && filterDescription.length() > 0) {
            appendContainsFilter(queryString, QUERY_FILTER_DESCRIPTION, "filterDescription");
        }

        Query query = getSession().createQuery(queryString.toString());
        if (filterEventDomain != null && filterEventDomain.length() > 0) {
            // Wrapping the value in % turns it into a contains match; any % or _ in the filter
            // text still acts as a wildcard.
            query.setString("filterEventDomain", "%" + filterEventDomain + "%");
        }
        if (filterRecordingPhrase != null && filterRecordingPhrase.length() > 0) {
            query.setString("filterRecordingPhrase", "%" + filterRecordingPhrase + "%");
        }
        if (filterFileName != null && filterFileName.length() > 0) {
            query.setString("filterFileName", "%" + filterFileName + "%");
        }
        if (filterDescription != null && filterDescription.length() > 0) {
            query.setString("filterDescription", "%" + filterDescription + "%");
        }
        // The deleted-details filter applies only while list runs.
        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        List<ResourceItemDetail> detailList = (List<ResourceItemDetail>) query.list();
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        return detailList;
    }

    // Doubles single quotes so the value can be embedded in an HQL string literal.
    private String escapeSingleQuote(String string) {
        // A null input is returned unchanged; for example, it's becomes it''s.
        if (string != null) {
            return string.replace("'", "''");
        }
        return string;
    }

    private void appendContainsFilter(StringBuilder queryString, String queryText,
            String paramName) {
        // Appends the fragment, then a colon and the parameter name; for example,
        // QUERY_FILTER_DESCRIPTION with filterDescription yields "... like :filterDescription".
        queryString.append(queryText).append(":").append(paramName);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#getResourceItemDetails()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceItemDetail> getResourceItemDetails() {
        // The filter is enabled only around the template find, so this listing leaves out details
        // the filter excludes.
        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        List<ResourceItemDetail> list =
            getHibernateTemplate().find(QUERY_ALL_RESOURCE_ITEM_DETAILS);
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        return list;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#getResourceItemDetail(long)
     */
    @Override
    public ResourceItemDetail getResourceItemDetail(final long id) {
        // get returns null when no detail has this id. It is answered from the session if the
        // detail is already loaded there.
        return (ResourceItemDetailImpl) getHibernateTemplate().get(ResourceItemDetailImpl.class, id);
    }

    @Override
    public ResourceItemDetail getResourceItemDetail(String resrcId, String domain) {
        // defaultDomain is fixed to common for the null-domain rule. No match returns null; more
        // than one match makes uniqueResult throw.
        Query qbe = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID);
        qbe.setString("identifier", resrcId);
        qbe.setString("domain", domain);
        qbe.setString("defaultDomain", "common");
        return (ResourceItemDetail) qbe.uniqueResult();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#attachResourceCategory(com.mitebex.apex.model.resource.ResourceCategory)
     */
    @Override
    public ResourceCategory attachResourceCategory(
            ResourceCategory category) {
        // saveOrUpdate throws NonUniqueObjectException when the session already holds another
        // instance with the same identifier. merge then copies this object's state onto that
        // managed instance and returns it, so callers must use the return value rather than the
        // argument.
        try {
            getHibernateTemplate().saveOrUpdate(category);
            return category;
        } catch (NonUniqueObjectException nuoe) {
            return (ResourceCategory) getHibernateTemplate().merge(category);
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#persistResourceCategory(com.mitebex.apex.model.resource.ResourceCategory)
     */
    @Override
    public void persistResourceCategory(ResourceCategory category) {
        // Writes every pending change in the session, not only this category, then detaches all
        // objects. Instances returned by earlier attach calls are no longer managed after this.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#attachResourceSet(com.mitebex.apex.model.resource.ResourceSet)
     */
    @Override
    public ResourceSet attachResourceSet(ResourceSet set) {
        try {
            getHibernateTemplate().saveOrUpdate(set);
            return set;
        } catch (NonUniqueObjectException nuoe) {
            // Same fallback as attachResourceCategory: the merged, managed copy is returned.
            return (ResourceSet) getHibernateTemplate().merge(set);
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#persistResourceSet(com.mitebex.apex.model.resource.ResourceSet)
     */
    @Override
    public void persistResourceSet(ResourceSet set) {
        // Same flush-and-clear as persistResourceCategory, affecting the whole session.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#attachResourceItemDetail(com.mitebex.apex.model.resource.ResourceItemDetail)
     */
    @Override
    public ResourceItemDetail attachResourceItemDetail(
            ResourceItemDetail detail) {
        try {
            getHibernateTemplate().saveOrUpdate(detail);
            return detail;
        } catch (NonUniqueObjectException nuoe) {
            // Same merge fallback; callers must continue with the returned detail.
            return (ResourceItemDetail) getHibernateTemplate().merge(detail);
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#persistResourceItemDetail(com.mitebex.apex.model.resource.ResourceItemDetail)
     */
    @Override
    public void persistResourceItemDetail(ResourceItemDetail detail) {
        // Flushes and clears the whole session, as the other persist methods do.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#attachResourceValue(com.mitebex.apex.model.resource.ResourceValue)
     */
    @Override
    public ResourceValue attachResourceValue(ResourceValue resourceValue) {
        try {
            getHibernateTemplate().saveOrUpdate(resourceValue);
            return resourceValue;
        }
        catch (NonUniqueObjectException nuoe) {
            // Same merge fallback for values.
            return (ResourceValue) getHibernateTemplate().merge(resourceValue);
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#persistResourceItem(com.mitebex.apex.model.resource.ResourceItem)
     */
    @Override
    public void persistResourceItem(ResourceItem item) {
        // Same session-wide flush and clear as the other persist methods.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#deleteResourceItemDetail(com.mitebex.apex.model.resource.ResourceItemDetail)
     */
    @Override
    public void deleteResourceItemDetail(ResourceItemDetail detail){
    	// A detail with no items is deleted outright. Otherwise its items are marked with
    	// VERSION_ITEM_DELETED by a bulk update, and the detail row itself stays.
    	if (detail.getItems().isEmpty()){
	        getHibernateTemplate().delete(detail);
    	} else {
			// The bulk update runs in the database, so item objects already loaded in this session
			// keep their old version in memory.
			getSession()
			   .createQuery(DELETE_RESOURCE_ITEM_DETAIL)
			   .setParameter("version", ResourceItem.VERSION_ITEM_DELETED)
			   .setParameter("detail", detail)
		       .executeUpdate();
    	}
    }

    /**
	 * @see com.mitebex.apex.dao.ResourceDAO#getUTCDate()
	 */
	@Override
	public Timestamp getUTCDate() {
		// HQL needs an entity to select from, so the query reads the category table. With no
		// categories there is no row and the result is null.
		Query query = getSession().createQuery(QUERY_UTC_DATE);
		// One row comes back per category; the first one is enough.
		query.setMaxResults(1);
		Timestamp utcDate = (Timestamp)query.uniqueResult();
		return utcDate;
	}
	
	/**
	 * Results go into a HashSet, so duplicates such as "7" and "07" collapse to the single Long 7.
	 * A null or non-numeric string throws NumberFormatException.
	 */
	private Collection<Long> getLongIds(Collection<String> origIds) {
		Collection<Long> retIds;
		retIds = new HashSet<Long>();
		for (String id : origIds) {
			retIds.add(Long.valueOf(id));
		}
		return retIds;
	}

	 /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ResourceDAO#getResourceItemByItemIdentifier(java.lang.String, java.lang.String, com.mitebex.apex.model.resource.ResourceSetType)
     */
    @Override
    public ResourceItem getResourceItemByItemIdentifier(String itemIdentifer,
            String domain, ResourceSetType setType) {
    	// Loads the single detail for the identifier and domain, using the same rules as the
    	// identifier lookup, then returns its first item whose set type matches.
    	ResourceItem result = null;
        Query qbe =
            getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID);
        qbe.setParameter("identifier", itemIdentifer);
        qbe.setParameter("domain", domain);
        qbe.setParameter("defaultDomain", "common");
        // ExcludeDeletedResourceItemsFilter is off while the detail loads and is enabled
        // afterwards, whatever its state was before the call.
        getSession().disableFilter("ExcludeDeletedResourceItemsFilter");
        ResourceItemDetail resrcItemDetail = (ResourceItemDetail) qbe
                .uniqueResult();
        getSession().enableFilter("ExcludeDeletedResourceItemsFilter");
        if(resrcItemDetail != null){
	        for (ResourceItem item : resrcItemDetail.getItems()) {
	            // Compares the set's type string with setType.toString() ignoring case, so setType
	            // must not be null. The first match wins; null is returned when no detail or no
	            // item matches.
	            if (item.getResourceSet().getType().equalsIgnoreCase(
	                    setType.toString())) {
	            	result = item;
	            	break;
	            }
	        }
        }
        return result;
    }

	@Override
	public ResourceItemDetail getResourceItemDetail(VoiceMessage voiceMessage) {
		// A null message returns null without running a query.
		if(voiceMessage == null)
			return null;
		 Query qbe = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_VOICE_MSG);
        qbe.setString("phrase", voiceMessage.getPhrase());
        // A message domain of COMMON, in any letter case, makes the query match the phrase in
        // every domain.
        qbe.setString("domain", voiceMessage.getDomain());
        return (ResourceItemDetail) qbe.uniqueResult();
	}

    @Override
    public boolean isPhraseInUse(String id, String domain, String phrase) {
        // A null id binds 0, so the query then only leaves out a detail whose id is 0. A
        // non-numeric id throws NumberFormatException.
        Long lId = 0L;
        if(id != null){
            lId = new Long(id);
        }

        boolean retVal = false;

        Query qbe =getSession().createQuery( QUERY_CHECK_IF_TARGET_NAME_IN_USE);
        qbe.setParameter("phrase", phrase);
        qbe.setParameter("id", lId);
        qbe.setParameter("domain", domain);
        qbe.setParameter("defaultDomain", "common");
        // Deleted details are excluded from the count only while this filter is on.
        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        int currentCount = ((Long) qbe.uniqueResult()).intValue();
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        // True when at least one other detail in a matching domain has the same phrase, ignoring
        // case.
        if(currentCount < 1){
            retVal = false;
        } else {
            retVal = true;
        }

        return retVal;
    }


}
