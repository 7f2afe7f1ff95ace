/*
 * Stores and looks up resource categories, sets, items, item details and values with Hibernate,
 * using Spring's HibernateDaoSupport for either the HibernateTemplate or the current Session. All
 * query strings, parameter names and filter names sit in static constants and the STRINGS table,
 * built once in the static initializer by passing each literal through toChars and then xorChars,
 * so every query method depends on that initializer having finished. Several reads switch a named
 * session filter on just around one query and off afterwards, so the session's filter state is
 * shared between calls. The attach methods reattach objects with saveOrUpdate, falling back to
 * merge, and the persist methods then flush and clear the session.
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
import com.mitebex.foundation.log.ExceptionLogging;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Hibernate;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.util.Assert;

public class ResourceDAOImpl extends HibernateDaoSupport implements ResourceDAO {

    private static final String QUERY_ALL_CATEGORIES;

    private static final String QUERY_CATEGORY_BY_TYPE;

    private static final String QUERY_SET_BY_TYPE;

    private static final String QUERY_ITEM_COUNT;

    private static final String QUERY_MAX_ITEM_VERSION;

    private static final String QUERY_ALL_RESOURCE_ITEM_DETAILS;

    private static final String QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS;
    /**
     * Optional-filter fragments appended by getAllPhraseResourceItemDetails, one for each filter
     * key that has a value.
     */
    private static final String QUERY_FILTER_EVENT_DOMAIN;
    private static final String QUERY_FILTER_RECORDING_PHRASE;
    private static final String QUERY_FILTER_FILE_NAME;
    private static final String QUERY_FILTER_DESCRIPTION;
    /**
     * Count query run by getResourceItemDetailCountByDomain with the domain name bound as a named
     * parameter.
     */
    private static final String COUNT_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_DOMAIN;

    private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_VOICE_MSG;

    private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID;

    private static final String DELETE_RESOURCE_ITEM_DETAILS;

    private static final String DELETE_RESOURCE_ITEM_DETAIL;

    private static final String QUERY_UTC_DATE;

    private static final String QUERY_CHECK_IF_TARGET_NAME_IN_USE;

    private static final String QUERY_RESOURCE_ITEMS_UPDATED_SINCE;

    /**
     * One descriptor per attach method, in order: category, set, item detail, value; each is
     * passed to the logging advice in that method's catch block.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_3;

    /**
     * Parameter names, filter names, scalar aliases and query fragments, referenced by index
     * throughout; entries 23 and 24 also build the join point Factory.
     */
    private static final String[] STRINGS;

    /**
     * @see ResourceDAO#getResourceCategoryByType(com.mitebex.apex.
     * 	model.resource.ResourceCategoryType)
     */
    @Override
    public List<ResourceCategory> getResourceCategories() {
        // Runs the parameterless all-categories query; the raw List is cast to the typed return
        // without checking its elements.
        return (List) getHibernateTemplate().find(QUERY_ALL_CATEGORIES);
    }

    @Override
    public ResourceCategory getResourceCategoryByType(ResourceCategoryType type) {
        // Binds the enum constant's name() as the single positional parameter; no rows gives null,
        // and if several rows match only the first in query order is returned.
        List rst = getHibernateTemplate().find(QUERY_CATEGORY_BY_TYPE, type.name());
        if(rst == null || rst.size() < 1) {
            return null;
        }
        return (ResourceCategory) rst.get(0);
    }
    
    @Override
    public int countResourceCategoriesByType(ResourceCategoryType type) {
       // Native SQL count; declaring STRINGS[3] as an INTEGER scalar makes uniqueResult return an
       // Integer, which is then unboxed.
       SQLQuery sq=getSession().createSQLQuery(QUERY_ITEM_COUNT);
       sq.addScalar(STRINGS[3],Hibernate.INTEGER);
       return ((Integer)sq.uniqueResult()).intValue();
    }

    @Override
    public ResourceSet getResourceSetByType(ResourceSetType type) {
        // Same lookup pattern as getResourceCategoryByType: the enum name is bound, and the first
        // row or null is returned.
        List rst = getHibernateTemplate().find(QUERY_SET_BY_TYPE, type.name());
        if(rst == null || rst.size() < 1) {
            return null;
        }
        return (ResourceSet) rst.get(0);
    }


    @Override
    public int getResourceItemCount() {
       // Same native count and Integer scalar mapping as countResourceCategoriesByType.
       SQLQuery sq=getSession().createSQLQuery(QUERY_ITEM_COUNT);
       sq.addScalar(STRINGS[3],Hibernate.INTEGER);
       return ((Integer)sq.uniqueResult()).intValue();
    }


    @Override
    public ResourceItem getResourceItemByIdentifier(ResourceIdentifier identifier) {
        // Unpacks the identifier into item id, domain and set type and reuses the detail-based
        // search below; a null identifier throws NullPointerException.
        return getResourceItemByItemIdentifier(identifier.getItemIdentifier(),
                identifier.getDomain(),
                identifier.getSetType());
    }


    @Override
    public void saveOrUpdateResourceItem(ResourceItem item) {
        // Inserts a transient item or updates a detached one; unlike the attach methods, a
        // NonUniqueObjectException is not caught here.
        getHibernateTemplate().saveOrUpdate(item);
    }

    @Override
    public void deleteResourceItem(ResourceItem resourceItem){
        // A null item is ignored, so callers can pass a lookup result that found nothing.
        if(resourceItem!=null){
            getHibernateTemplate().delete(resourceItem);
        }
    }

    @Override
    public Long getCurrentVersion() {
        // Starts at 0 so that an empty result list yields 0; if the first row is itself null, null
        // is returned.
        Long version = 0L;
        List result = getHibernateTemplate().find(QUERY_MAX_ITEM_VERSION);
        if (result != null && result.size() > 0) {
            version = (Long) result.get(0);
        }

        return version;
    }


    @Override
    public void removeResourceItemDetails(List<String> resourceIds) {
        // Bulk HQL delete runs directly in the database, so entities already loaded in the session
        // keep their state.
        Query query = getSession().createQuery(DELETE_RESOURCE_ITEM_DETAILS);
        // getLongIds converts and de-duplicates the ids, so a non-numeric id throws
        // NumberFormatException before anything is deleted.
        query.setParameterList(STRINGS[0], getLongIds(resourceIds), Hibernate.LONG);
        query.executeUpdate();
    }


    @Override
    public Collection<ResourceItem> getResourceItemUpdatedSince(Date target) {
		// Binds the date to named parameter STRINGS[5]; the raw list is returned as the typed
		// collection.
		return (List) getHibernateTemplate().findByNamedParam(
				QUERY_RESOURCE_ITEMS_UPDATED_SINCE, STRINGS[5], target);
	}

    @Override
    public int getResourceItemDetailCountByDomain(EventDomain domain) {
        // The filter is enabled after the query is created but before it runs, which is enough
        // because Hibernate applies enabled filters when the query executes.
        Query query = getSession().createQuery(COUNT_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_DOMAIN);
        query.setParameter(STRINGS[22], domain.getName());
        getSession().enableFilter(STRINGS[4]);
        Long rst = (Long) query.uniqueResult();
        getSession().disableFilter(STRINGS[4]);
        return rst.intValue();
    }
    
    @Override
    public List<ResourceItemDetail> getAllPhraseResourceItemDetails(Map<String, String> filterFields){
        // Starts from the base query and appends one contains fragment for each non-empty value
        // under keys STRINGS[14], STRINGS[16], STRINGS[13] and STRINGS[15]; absent or empty keys
        // add nothing.
        StringBuilder qs = new StringBuilder();
        qs.append(QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS);
        
        String filterDomain = escapeSingleQuote(filterFields.get(STRINGS[14]));
        if(filterDomain != null && filterDomain.length() > 0){
            // When the domain text occurs, ignoring case, inside STRINGS[17], the alternative
            // field fragment STRINGS[18] is used instead of the event domain fragment.
            if(STRINGS[17].toUpperCase().contains(filterDomain.toUpperCase())){
                appendContainsFilter(qs, STRINGS[18], filterDomain);
            }else{
                appendContainsFilter(qs, QUERY_FILTER_EVENT_DOMAIN, filterDomain);
            }
        }

        String recordingPhrase = escapeSingleQuote(filterFields.get(STRINGS[16]));
        if(recordingPhrase != null && recordingPhrase.length() > 0){
            appendContainsFilter(qs, QUERY_FILTER_RECORDING_PHRASE, recordingPhrase);
        }
        String fileName = escapeSingleQuote(filterFields.get(STRINGS[13]));
        if(fileName != null && fileName.length() > 0){
            appendContainsFilter(qs, QUERY_FILTER_FILE_NAME, fileName);
        }

        String description = escapeSingleQuote(filterFields.get(STRINGS[15]));
        if(description != null && description.length() > 0){
            appendContainsFilter(qs, QUERY_FILTER_DESCRIPTION, description);
        }
        
        // The finished query text contains the filter values themselves rather than bound
        // parameters, which is why each value first goes through escapeSingleQuote.
        Query query = getSession().createQuery(qs.toString());
        // Filter STRINGS[4] is active only while list() executes and is switched off before
        // returning.
        getSession().enableFilter(STRINGS[4]);
        List rst = query.list();
        getSession().disableFilter(STRINGS[4]);
        return rst;
    }

    // Every occurrence is replaced.
    private String escapeSingleQuote(String filterValue){
        if(filterValue != null && filterValue.indexOf("") !=-1 ){
             return filterValue.replace("", STRINGS[11]);
        }else{
             // Null is returned as is, which the callers' null-and-length checks rely on.
             return filterValue;
        }
    }    


    /**
     * Builds field, STRINGS[2], value, STRINGS[1] in that order, so the value is enclosed between
     * the two fragments.
     */
    private void appendContainsFilter(StringBuilder qs, String field, String val){
        qs.append(field);
        qs.append(STRINGS[2]);
        qs.append(val);
        qs.append(STRINGS[1]);
    }

    @Override
    public List<ResourceItemDetail> getResourceItemDetails() {
        // The filter must be enabled before find, because Hibernate applies it when the query
        // executes.
        getSession().enableFilter(STRINGS[4]);
        List rst = getHibernateTemplate().find(QUERY_ALL_RESOURCE_ITEM_DETAILS);
        getSession().disableFilter(STRINGS[4]);
        return rst;
    }

    @Override
    public ResourceItemDetail getResourceItemDetail(long id) {
        // get returns null when no row has this id, rather than a proxy that fails later.
        return (ResourceItemDetailImpl) getHibernateTemplate().get(ResourceItemDetailImpl.class, Long.valueOf(id));
    }


    @Override
    public ResourceItemDetail getResourceItemDetail(String resourceId, String domain) {
       // Binds resource id and domain, plus STRINGS[9] as a fixed value for STRINGS[8];
       // uniqueResult gives null for no row and throws if more than one row matches.
       Query query = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID);

        query.setString(STRINGS[12], resourceId);
        query.setString(STRINGS[10], domain);
        query.setString(STRINGS[8], STRINGS[9]);
        Object obj = query.uniqueResult();

    return (ResourceItemDetail) obj;
    }

    @Override
    public ResourceCategory attachResourceCategory(ResourceCategory rc) {
        try {
            // saveOrUpdate throws NonUniqueObjectException when the session already holds a
            // different instance with the same identifier.
            getHibernateTemplate().saveOrUpdate(rc);
            return rc;
        } catch (NonUniqueObjectException nuoe) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(nuoe, ajc$tjp_0);
            // merge copies the state onto the session's instance and returns that managed copy, so
            // callers must use the return value, not the argument.
            return getHibernateTemplate().merge(rc);
        }
    }

    @Override
    public ResourceSet attachResourceSet(ResourceSet rs) {
        try {
            // Same saveOrUpdate-then-merge fallback as attachResourceCategory, logged with
            // ajc$tjp_1.
            getHibernateTemplate().saveOrUpdate(rs);
            return rs;
        } catch (NonUniqueObjectException nuoe) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(nuoe, ajc$tjp_1);
            return getHibernateTemplate().merge(rs);
        }
    }

    @Override
    public ResourceItemDetail attachResourceItemDetail(ResourceItemDetail rid) {
        try {
            // Same fallback as attachResourceCategory, logged with ajc$tjp_2; after a merge the
            // returned object differs from rid.
            getHibernateTemplate().saveOrUpdate(rid);
            return rid;
        } catch (NonUniqueObjectException nuoe) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(nuoe, ajc$tjp_2);
            return getHibernateTemplate().merge(rid);
        }
    }

    @Override
    public ResourceValue attachResourceValue(ResourceValue resourceValue) {
        try {
            // Same fallback as attachResourceCategory, logged with ajc$tjp_3.
            getHibernateTemplate().saveOrUpdate(resourceValue);
            return resourceValue;
        } catch (NonUniqueObjectException nuoe) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(nuoe, ajc$tjp_3);
            return getHibernateTemplate().merge(resourceValue);
        }
    }

    @Override
    public void persistResourceItem(ResourceItem resourceItem) {
        // Flushes every pending change in the session, not just this item, then clears it so all
        // loaded entities become detached; clearing first would drop unflushed changes.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    @Override
    public void persistResourceCategory(ResourceCategory resourceCategory) {
        // Same session-wide flush then clear as persistResourceItem.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    @Override
    public void persistResourceSet(ResourceSet resourceSet) {
        // Same session-wide flush then clear as persistResourceItem.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    @Override
    public void persistResourceItemDetail(ResourceItemDetail resourceItemDetail) {
        // Same session-wide flush then clear as persistResourceItem.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }


    @Override
    public void deleteResourceItemDetail(ResourceItemDetail itemDetail) {

        // A detail with no linked items is removed outright; a null items collection throws
        // NullPointerException.
        if (itemDetail.getItems().isEmpty()) {
            getHibernateTemplate().delete(itemDetail);
        } else {
         // Items still reference the detail, so it is only marked as deleted
         Query query = getSession().createQuery(DELETE_RESOURCE_ITEM_DETAIL);
         // The bulk update writes VERSION_ITEM_DELETED with the detail bound as an entity
         // parameter; it bypasses the session, so a loaded copy of the detail is not updated.
         query.setParameter(STRINGS[21], ResourceItem.VERSION_ITEM_DELETED);
         query.setParameter(STRINGS[20], itemDetail);
         query.executeUpdate();
        }
    }


    @Override
    public Timestamp getUTCDate() {
        // The timestamp comes from running a query through the session, and the single result is
        // cast to Timestamp.
        return (Timestamp) getSession().createQuery(QUERY_UTC_DATE).uniqueResult();
    }

    private Collection<Long> getLongIds(Collection<String> stringIds) {
        // A HashSet removes duplicates after parsing, so ["5", "05", "7"] becomes {5, 7}; a null
        // or non-numeric entry throws NumberFormatException.
        Collection<Long> result = new HashSet<Long>();

        for (String stringId : stringIds) {
            result.add(Long.valueOf(stringId));
        }

        return result;
    }

    @Override
    public ResourceItem getResourceItemByItemIdentifier(String resourceItemIdentifier,
            String domain, ResourceSetType setType) {
        ResourceItem theItem = null;

        // Runs the same resource-id query as getResourceItemDetail(String, String), with the same
        // fixed STRINGS[9] parameter.
        Query query = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID);

        query.setParameter(STRINGS[12], resourceItemIdentifier);
        query.setParameter(STRINGS[10], domain);
        query.setParameter(STRINGS[8], STRINGS[9]);
        // Filter STRINGS[19] is off only around this lookup and switched on afterwards, so it ends
        // up enabled whatever its earlier state.
        getSession().disableFilter(STRINGS[19]);
        ResourceItemDetail theDetail = (ResourceItemDetail) query.uniqueResult();
        getSession().enableFilter(STRINGS[19]);
        if (theDetail != null) {
            // The first item whose set type equals setType.toString(), ignoring case, wins; null
            // is returned when no detail or no item matches.
            for (ResourceItem item : theDetail.getItems()) {
                if (item.getResourceSet().getType().equalsIgnoreCase(setType.toString())) {
                    theItem = item;
                    break;
                }
            }
        }
        return theItem;
    }

    @Override
    public ResourceItemDetail getResourceItemDetail(VoiceMessage message) {
         // A null message returns null before the session is used.
         if(message == null)
             return null;

        Query query = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_VOICE_MSG);
        // The message's phrase and domain become the two query parameters; several matches make
        // uniqueResult throw.
        query.setString(STRINGS[6], message.getPhrase());
        query.setString(STRINGS[10], message.getDomain());
        Object obj = query.uniqueResult();

        return (ResourceItemDetail)obj;
    }

    /**
     * Case-insensitive match on domain and phrase, with an exact match on orgId.
     */
    private static final String QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG = "from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
            + "where upper(detail.eventDomain) = upper(:domain) "
            + "and upper(detail.recordingPhrase) = upper(:phrase) "
            + "and detail.orgId = :orgId ";

    /**
     * Accepts the org's own rows or org 0 rows, with the given domain or no domain; ordering by
     * orgId descending puts an org's own row ahead of org 0 within the same domain, e.g. for orgId
     * 42, row (D, 42) before row (D, 0).
     */
    private static final String QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG_WITH_FALLBACK = "from com.mitebex.apex.model.resource.ResourceItemDetailImpl as detail "
            + "where upper(detail.recordingPhrase) = upper(:phrase) "
            + "and (detail.orgId = :orgId or detail.orgId = 0) "
            + "and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null) "
            + "order by detail.eventDomain, detail.orgId desc";

    /**
     * Filter name used by both phrase-based detail lookups below.
     */
    private static final String EXCLUDE_DELETED_DETAILS_FILTER = "ExcludeDeletedResourceItemDetailsFilter";

    @Override
    @SuppressWarnings("unchecked")
    public ResourceItemDetail getResourceDetail(long orgId, String domain, String phrase) {
        // Assert.notNull throws IllegalArgumentException with the given message, before any query
        // is built.
        Assert.notNull(domain, "Domain cannot be null.");
        Assert.notNull(phrase, "Phrase cannot be null.");
        Query query = getSession().createQuery(QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG);
        query.setParameter("phrase", phrase);
        query.setParameter("orgId", orgId);
        query.setParameter("domain", domain);
        // Enables the filter only if it is not already on, and the finally block disables it only
        // in that case, so the caller's filter state is kept.
        boolean enableFilter = (getSession().getEnabledFilter(EXCLUDE_DELETED_DETAILS_FILTER) == null);
        if (enableFilter) {
            getSession().enableFilter(EXCLUDE_DELETED_DETAILS_FILTER);
        }
        ResourceItemDetail detail = null;
        try {
            List<ResourceItemDetail> detailList = query.list();
            // Exact match only: null both when nothing matches and when several details match.
            if (detailList != null && detailList.size() == 1) {
                detail = detailList.get(0);
            } else if (detailList != null && detailList.size() > 1) {
                // Logs the number of matching rows with all three keys, then returns null.
                logger.warn("Retrieved " + detailList.size() + " active resource item details with the phrase ["
                        + phrase + "] for org id [" + orgId + "] and domain [" + domain + "]");
            }
        } finally {
            if (enableFilter) {
                getSession().disableFilter(EXCLUDE_DELETED_DETAILS_FILTER);
            }
        }
        return detail;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ResourceItemDetail> getResourceDetailsWithFallback(long orgId, String domain, String phrase) {
        List<ResourceItemDetail> details;
        try {
            Query query = getSession().createQuery(QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG_WITH_FALLBACK);
            query.setParameter("phrase", phrase);
            query.setParameter("orgId", orgId);
            query.setParameter("domain", domain);
            // Unlike getResourceDetail, this enables the filter unconditionally and the finally
            // block always disables it, so it ends disabled.
            getSession().enableFilter(EXCLUDE_DELETED_DETAILS_FILTER);
            details = query.list();
        } finally {
            getSession().disableFilter(EXCLUDE_DELETED_DETAILS_FILTER);
        }
        return details;
    }

    @Override
    public boolean isPhraseInUse(String targetPhraseId,String domain,String phrase){
        // A null target id becomes 0; a non-numeric id throws NumberFormatException from the Long
        // constructor.
        Long targetId = 0L;
        if(targetPhraseId != null){
            targetId = new Long(targetPhraseId);
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_IN_USE);
        query.setParameter(STRINGS[6], phrase);
        query.setParameter(STRINGS[7], targetId);
        query.setParameter(STRINGS[10], domain);
        query.setParameter(STRINGS[8], STRINGS[9]);
        getSession().enableFilter(STRINGS[4]);
        long rst = ((Long)query.uniqueResult()).intValue();
        getSession().disableFilter(STRINGS[4]);

        // Any count of one or more means the phrase is in use.
        if (rst < 1) {
            return false;
        } else {
            return true;
        }

    }

    static {
        try {
// Each constant is built by toChars then xorChars; if anything in this block throws, rethrow
// passes it on and class initialisation fails, leaving the class unusable.
QUERY_CATEGORY_BY_TYPE = xorChars(toChars(""));
QUERY_ALL_RESOURCE_ITEM_DETAILS = xorChars(toChars(""));
QUERY_CHECK_IF_TARGET_NAME_IN_USE = xorChars(toChars(""));
QUERY_RESOURCE_ITEMS_UPDATED_SINCE = xorChars(toChars(""));
QUERY_MAX_ITEM_VERSION = xorChars(toChars(""));
QUERY_FILTER_RECORDING_PHRASE = xorChars(toChars(""));
QUERY_UTC_DATE = xorChars(toChars(""));
QUERY_FILTER_DESCRIPTION = xorChars(toChars(""));
QUERY_RESOURCE_ITEM_DETAILS_BY_VOICE_MSG = xorChars(toChars(""));
QUERY_RESOURCE_ITEM_DETAILS_BY_RESRC_ID = xorChars(toChars(""));
QUERY_ALL_CATEGORIES = xorChars(toChars(""));
QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS = xorChars(toChars(""));
QUERY_FILTER_EVENT_DOMAIN = xorChars(toChars(""));
QUERY_FILTER_FILE_NAME = xorChars(toChars(""));
DELETE_RESOURCE_ITEM_DETAIL = xorChars(toChars(""));
QUERY_ITEM_COUNT = xorChars(toChars(""));
QUERY_SET_BY_TYPE = xorChars(toChars(""));
DELETE_RESOURCE_ITEM_DETAILS = xorChars(toChars(""));
COUNT_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_DOMAIN = xorChars(toChars(""));

// Comment indices match the STRINGS[n] references used in the methods above.
STRINGS = new String[] {
/* 0 */ xorChars(toChars("")),
/* 1 */ xorChars(toChars("")),
/* 2 */ xorChars(toChars("")),
/* 3 */ xorChars(toChars("")),
/* 4 */ xorChars(toChars("")),
/* 5 */ xorChars(toChars("")),
/* 6 */ xorChars(toChars("")),
/* 7 */ xorChars(toChars("")),
/* 8 */ xorChars(toChars("")),
/* 9 */ xorChars(toChars("")),
/* 10 */ xorChars(toChars("")),
/* 11 */ xorChars(toChars("")),
/* 12 */ xorChars(toChars("")),
/* 13 */ xorChars(toChars("")),
/* 14 */ xorChars(toChars("")),
/* 15 */ xorChars(toChars("")),
/* 16 */ xorChars(toChars("")),
/* 17 */ xorChars(toChars("")),
/* 18 */ xorChars(toChars("")),
/* 19 */ xorChars(toChars("")),
/* 20 */ xorChars(toChars("")),
/* 21 */ xorChars(toChars("")),
/* 22 */ xorChars(toChars("")),
/* 23 */ xorChars(toChars("")),
/* 24 */ xorChars(toChars(""))
    };

            // Static join point parts used by the exception logging advice
            Factory factory = new Factory(STRINGS[23], Class.forName(STRINGS[24]));
            // Each descriptor is made from the Factory built from STRINGS[23] and STRINGS[24] and
            // is used by one attach method's logging call.
            ajc$tjp_0 = factory.makeESJP(xorChars(toChars("")),
                    factory.makeMethodSig("", xorChars(toChars("")), STRINGS[24], xorChars(toChars("")),
                            xorChars(toChars("")), "", xorChars(toChars(""))), 334);
            ajc$tjp_1 = factory.makeESJP(xorChars(toChars("")),
                    factory.makeMethodSig("", xorChars(toChars("")), STRINGS[24], xorChars(toChars("")),
                            xorChars(toChars("")), "", xorChars(toChars(""))), 345);
            ajc$tjp_2 = factory.makeESJP(xorChars(toChars("")),
                    factory.makeMethodSig("", xorChars(toChars("")), STRINGS[24], xorChars(toChars("")),
                            xorChars(toChars("")), "", xorChars(toChars(""))), 356);
            ajc$tjp_3 = factory.makeESJP(xorChars(toChars("")),
                    factory.makeMethodSig("", xorChars(toChars("")), STRINGS[24], xorChars(toChars("")),
                            xorChars(toChars("")), "", xorChars(toChars(""))), 367);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // First decoding step: a single character is XORed with 0x4f.
    private static char[] toChars(String s) {
        // Strings of any length other than one are returned unchanged as a char array.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4f;
        }
        return chars;
    }

    // Second decoding step: every character is XORed with a repeating five-value key.
    private static String xorChars(char[] chars) {
        // The key index cycles with i % 5, so positions 0 to 5 use 35, 4, 46, 7, 79, 35; e.g. 'A'
        // (65) at position 0 becomes 65 ^ 35 = 98 ('b'), and applying the same key again restores
        // 65.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Java infers T as RuntimeException at the call site, so checked throwables pass through
        // undeclared; the returned type lets callers write throw rethrow(ex).
        throw (T) thrown;
    }
}
