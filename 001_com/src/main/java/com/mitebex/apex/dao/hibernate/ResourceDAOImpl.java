/*
 * Stores and looks up recorded phrases through the Hibernate session from GenericDAOImpl. Each
 * detail is keyed by recording phrase, orgId and event domain, and owns per-language items whose
 * values hold blob audio. Most lookups combine the HQL fragments declared below. In them, orgId 0
 * with a null event domain marks a GLOBAL entry, and a non-zero orgId with a null domain marks a
 * COMMON entry. The session filters ExcludeDeletedResourceItemDetailsFilter and
 * ExcludeTransientResourceItemDetailsFilter are session-wide state, so each read enables them just
 * before running its query and disables them afterwards. Several check methods return one result
 * per input element, in input order.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.VoicePhrase;
import com.mitebex.apex.dao.ResourceDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceItemDetailImpl;
import com.mitebex.apex.model.resource.ResourceSet;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.util.Assert;

/**
 * Purpose: This class is responsible for persistence operations with the voice messages.
 */
/**
 * @see com.mitebex.apex.dao.ResourceDAO
 */
public class ResourceDAOImpl extends GenericDAOImpl implements ResourceDAO {

    /**
     * Has no select clause and no language condition. The left outer joins keep details that have
     * no items or no resource set.
     */
    private static final String ALL_PHRASE_RESOURCE_ITEM_DETAILS = "from ResourceItemDetailImpl as detail" +
        "   left outer join detail.items as item" +
        "   left outer join item.resourceSet as resourceSet" +
        " where detail.resourceItemType = 'PHRASE'";

    /**
     * Returns the distinct resource-set types linked to one detail id. The inner joins drop a
     * detail that has no items, which gives an empty list.
     */
    private static final String ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_ID =
        "select distinct resourceSet.type from ResourceItemDetailImpl as detail " +
        "   inner join detail.items as item " +
        "   inner join item.resourceSet as resourceSet " +
        " where detail.id = :detailId";

    /**
     * Base query for the filtered listing. Callers append fragments that begin with " and ". The
     * distinct collapses the extra row that each joined item would otherwise add for the same
     * detail.
     */
    private static final String QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS =
            "select distinct detail from ResourceItemDetailImpl as detail" +
                    "   left outer join detail.items as item" +
                    "   left outer join item.resourceSet as resourceSet" +
                    " where detail.resourceItemType = 'PHRASE'";
    
    /**
     * Compares case-insensitively against a single language bound as :language.
     */
    private static final String QUERY_FILTER_LANGUAGE = " and upper(resourceSet.type) = upper(:language) ";
    
    /**
     * Only the column is upper-cased here, so every value in :languages must already be upper
     * case, or it never matches.
     */
    private static final String QUERY_FILTER_LANGUAGES = " and upper(resourceSet.type) in (:languages) ";
    
    /**
     * As with the language list, the :phrases values must be upper-cased by the caller before
     * binding.
     */
    private static final String QUERY_FILTER_RECORDING_PHRASE_IN = " and upper(detail.recordingPhrase) in (:phrases) ";

    /**
     * desc applies only to orgId, and eventDomain sorts ascending. For the same domain value, a
     * detail with a larger orgId comes before one with orgId 0.
     */
    private static final String QUERY_ORDERBY_EVENTDOMAIN_COMPANY = " order by detail.eventDomain, detail.orgId desc";

    /**
     * Accepts either an exact, case-insensitive domain match or a detail with no event domain at
     * all.
     */
    private static final String EVENT_DOMAIN_FALLBACK =
            "  and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)";
    
    /**
     * Three alternatives. The first is an exact domain match. The second applies when :domain is
     * null or "common" and matches null-domain details with non-zero orgId. The third applies when
     * :domain is null or "global" and matches null-domain details with orgId 0. With :domain null,
     * both of the last two branches hold, so common and global rows both match.
     */
    private static final String EVENT_DOMAIN_MATCH =
            " and (" +
            "    upper(detail.eventDomain) = upper(:domain) " +
            "    or ((:domain is null or upper(:domain) = 'COMMON') and detail.eventDomain is null and detail.orgId != 0) " +
            "    or ((:domain is null or upper(:domain) = 'GLOBAL') and detail.eventDomain is null and detail.orgId = 0) " +
            "  ) ";

    /**
     * Scopes results to global rows (orgId 0) plus the given org, to the domain or null-domain
     * rows, and to one language.
     */
    private static final String QUERY_FILTER_GLOBAL_AND_COMPANY_EVENTDOMAIN_BY_LANGUAGE =
            " and (detail.orgId = 0 or detail.orgId = :orgId) " +
            " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)"+
            " and upper(resourceSet.type) = upper(:language) ";

    /**
     * Same scope as the single-language fragment, but the language values must be bound
     * upper-cased.
     */
    private static final String QUERY_FILTER_GLOBAL_AND_COMPANY_EVENTDOMAIN_BY_LANGUAGES =
            " and (detail.orgId = 0 or detail.orgId = :orgId) " +
            " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)"+
            " and upper(resourceSet.type) in (:languages) ";

    /**
     * Same organization and domain scope, with no language restriction.
     */
    private static final String QUERY_FILTER_GLOBAL_AND_COMPANY_EVENTDOMAIN =
            " and (detail.orgId = 0 or detail.orgId = :orgId) " +
            " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)";
    
    /**
     * Yields each matching phrase once, upper-cased. Callers compare the returned strings against
     * upper-cased input and count the list.
     */
    private static final String QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN_LANGUAGE =
            "select distinct upper(detail.recordingPhrase) from ResourceItemDetailImpl as detail" +
            "   left outer join detail.items as item" +
            "   left outer join item.resourceSet as resourceSet" +
            " where detail.resourceItemType = 'PHRASE' and (detail.orgId = 0 or detail.orgId = :orgId) " +
            " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)" + 
            " and upper(resourceSet.type) = upper(:language) ";

    /**
     * The multi-language variant of the distinct-phrase query. :languages must hold upper-case
     * values.
     */
    private static final String QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN_LANGUAGES =
            "select distinct upper(detail.recordingPhrase) from ResourceItemDetailImpl as detail" +
            "   left outer join detail.items as item" +
            "   left outer join item.resourceSet as resourceSet" +
            " where detail.resourceItemType = 'PHRASE' and (detail.orgId = 0 or detail.orgId = :orgId) " +
            " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)" + 
            " and upper(resourceSet.type) in (:languages) ";

    /**
     * Returns distinct pairs of upper-cased phrase and resource-set type. VERSION_ITEM_DELETED is
     * concatenated in when the class loads, and only items with a greater version count. There is
     * no language condition, so each recorded language gives its own row.
     */
    private static final String QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN =
            "select distinct upper(detail.recordingPhrase), resourceSet.type from ResourceItemDetailImpl as detail" +
                    "   left outer join detail.items as item" +
                    "   left outer join item.resourceSet as resourceSet" +
                    " where detail.resourceItemType = 'PHRASE' and (detail.orgId = 0 or detail.orgId = :orgId) " +
                    " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)" +
                    " and item.version > " + ResourceItem.VERSION_ITEM_DELETED;


    /**
     * Selects whole details for the term search. The trailing space matters because
     * buildSearchTermQuery appends "and (" directly after it.
     */
    private static final String QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_COMPANY_DOMAIN_LANGUAGE =
            "select distinct detail from ResourceItemDetailImpl as detail" +
            "   left outer join detail.items as item" +
            "   left outer join item.resourceSet as resourceSet" +
            " where detail.resourceItemType = 'PHRASE' and (detail.orgId = 0 or detail.orgId = :orgId) " +
            " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)" + 
            " and upper(resourceSet.type) = upper(:language) ";

    /**
     * Multi-language variant of the detail search. It also ends in a space for the appended term
     * clauses.
     */
    private static final String QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_COMPANY_DOMAIN_LANGUAGES =
            "select distinct detail from ResourceItemDetailImpl as detail" +
            "   left outer join detail.items as item" +
            "   left outer join item.resourceSet as resourceSet" +
            " where detail.resourceItemType = 'PHRASE' and (detail.orgId = 0 or detail.orgId = :orgId) " +
            " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)" + 
            " and upper(resourceSet.type) in (:languages) ";

    /**
     * Each of these like fragments ends in "like ", and appendContainsFilter supplies the quoted
     * '%value%' pattern after it.
     */
    private static final String QUERY_FILTER_EVENT_DOMAIN = " and upper(detail.eventDomain) like ";

    private static final String QUERY_FILTER_RECORDING_PHRASE = " and upper(detail.recordingPhrase) like ";

    private static final String QUERY_FILTER_FILE_NAME = " and upper(detail.resourceIdentifier) like ";

    private static final String QUERY_FILTER_DESCRIPTION = " and upper(detail.description) like ";

    /**
     * Restricts to GLOBAL entries: orgId 0 and no event domain.
     */
    private static final String QUERY_FILTER_GLOBAL_ONLY =
            " and detail.orgId = 0 and detail.eventDomain is null ";

    /**
     * Opens a parenthesis that the caller must close after appending the org id.
     */
    private static final String QUERY_FILTER_COMPANY_NAME =
            " and (detail.orgId = 0 or detail.orgId = ";

    /**
     * The caller appends the org id. Together these select that organization's COMMON entries,
     * meaning those with a null domain.
     */
    private static final String QUERY_FILTER_COMPANY_COMMON =
            " and detail.eventDomain is null and detail.orgId = ";

    /**
     * Counts distinct details of one domain for exactly the given orgId. With orgId 0, both
     * branches reduce to orgId 0.
     */
    private static final String COUNT_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_DOMAIN =
        "select count(distinct detail) from ResourceItemDetailImpl as detail " +
        "where upper(detail.eventDomain) = upper(:eventDomain) " +
        "  and (detail.orgId = :orgId or (detail.orgId = 0 and :orgId = 0))";

    /**
     * Has no organization condition, so details from any org with the phrase and either the domain
     * or a null domain are returned.
     */
    private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_VOICE_MSG =
            "select distinct detail from ResourceItemDetailImpl as detail where upper(detail.recordingPhrase) = upper(:phrase) " +
                    "  and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)";

    /**
     * Returns (eventDomain, orgId, blob) tuples for the org and global rows of one phrase and
     * language. Only details with deletedId -1 and items with version of at least 0 are included.
     * The domain is not filtered here; getRecording picks the matching tuple in Java.
     */
    private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_PHRASE_DOMAIN_ORG_LANGUAGE =
            "select detail.eventDomain, detail.orgId, value.value " +
                    "from ResourceItemDetailImpl as detail " +
                    "  join detail.items as item " +
                    "  join item.value as value " +
                    "  join item.resourceSet as rset " +
                    "where detail.deletedId = -1 and item.version >= 0 " +
                    "  and upper(detail.recordingPhrase) = upper(:phrase) " +
                    "  and upper(rset.type) = upper(:language) " +
                    " and (detail.orgId = :orgId or detail.orgId = 0)"
            ;

    /**
     * Fetches the blob of one detail in one language. uniqueResult expects at most one such item.
     */
    private static final String QUERY_RECORDING_CONTENT_BY_LANGUAGE =
            "select value.value " +
                    "from ResourceItemImpl as item " +
                    "  join item.detail as detail " +
                    "  join item.value as value " +
                    "  join item.resourceSet as rset " +
                    "where detail.id = :detailId and detail.deletedId = -1 and item.version >= 0 " +
                    "  and upper(rset.type) = upper(:language)"
            ;

    /**
     * Exact orgId only, with no global fallback. The domain is matched by the COMMON/GLOBAL rules,
     * and deletedId must be -1.
     */
    private static final String QUERY_RESOURCE_ITEM_DETAILS_BY_PHRASE =
            " select distinct detail " +
                    "  from ResourceItemDetailImpl as detail " +
                    " where upper(detail.recordingPhrase) = upper(:phrase) " +
                    "  and (detail.orgId = :orgId) " +
                    " and (" +
                    "    upper(detail.eventDomain) = upper(:domain) " +
                    "    or ((:domain is null or upper(:domain) = 'COMMON') and detail.eventDomain is null and detail.orgId != 0) " +
                    "    or ((:domain is null or upper(:domain) = 'GLOBAL') and detail.eventDomain is null and detail.orgId = 0) " +
                    "  ) "
            + "  and detail.deletedId = -1 "
            ;

    /**
     * Counts other details, those with a different id, that use the same phrase in the same org
     * and domain scope. A non-zero count means the name is taken.
     */
    private static final String QUERY_CHECK_IF_TARGET_NAME_IN_USE =
            "select count(*) from ResourceItemDetailImpl as detail " +
                    "where upper(detail.recordingPhrase) = upper(:phrase) " +
                    "  and detail.id != :id " +
                    "  and detail.orgId = :orgId " +
                    
                    "and (" +
                    "    upper(detail.eventDomain) = upper(:domain) " +
                    "    or ((:domain is null or upper(:domain) = 'COMMON') and detail.eventDomain is null and detail.orgId != 0) " +
                    "    or ((:domain is null or upper(:domain) = 'GLOBAL') and detail.eventDomain is null and detail.orgId = 0) " +
                    "  )"
            + " "
            ;

    /**
     * Orders by domain and then by descending orgId, so a caller that takes the first row can
     * prefer a specific entry over a fallback.
     */
    private static final String QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG_WITH_FALLBACK =
            "from ResourceItemDetailImpl as detail " +
                    "where upper(detail.recordingPhrase) = upper(:phrase) " +
                    "  and (detail.orgId = :orgId or detail.orgId = 0) " +
                    " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null)"+ // Test Validation by event domain
                    " order by detail.eventDomain, detail.orgId desc";

    /**
     * Returns the resource sets that hold a non-null value for the phrase. The joins are not
     * distinct, so a set repeats once per qualifying item.
     */
    private static final String QUERY_RESOURCE_RESOURCE_SET_PHRASE_DOMAIN_ORG =
        "select resourceSet from ResourceItemDetailImpl as detail " +
            "  join detail.items as items " +
            "  join items.resourceSet as resourceSet " +
            "  join items.value as value " +
            "where upper(detail.recordingPhrase) = upper(:phrase) " +
            "  and (detail.orgId = :orgId or detail.orgId = 0) " +
            " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null) "+ // Test Validation by event domain
            " and value is not null " +
            "  and items.version > :version "; // To exclude deleted items


    /**
     * Like the phrase query but covers every phrase. Each row pairs the detail's recording phrase,
     * in stored case, with a resource set.
     */
    private static final String QUERY_RESOURCE_RESOURCE_SET_DOMAIN_ORG =
            "select detail.recordingPhrase, resourceSet from ResourceItemDetailImpl as detail " +
                    "  join detail.items as items " +
                    "  join items.resourceSet as resourceSet " +
                    "  join items.value as value " +
                    "where (detail.orgId = :orgId or detail.orgId = 0) " +
                    " and (upper(detail.eventDomain) = upper(:domain) or detail.eventDomain is null) "+ // Test Validation by event domain
                    " and value is not null " +
                    "  and items.version > :version "; // To exclude deleted items

    /**
     * Takes the highest item version. The domain must match exactly, with no null-domain fallback,
     * and the orgId must match exactly, with no global fallback.
     */
    private static final String QUERY_VERSION_BY_PHRASE_DOMAIN_ORG_LANGUAGE =
        "select max(item.version) from ResourceItemDetailImpl as detail " +
            "  join detail.items as item " +
            "  join item.value as value " +
            "  join item.resourceSet as rset " +
            "where upper(detail.eventDomain) = upper(:domain) " +
            "  and upper(detail.recordingPhrase) = upper(:phrase) "
            + "  and detail.orgId = :orgId "
            + "  and upper(rset.type) = upper(:language) "
            + "  and value is not null "
            ;

    /**
     * 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, which is three days. The product fits in an int
     * before widening to long.
     */
    private static final long RESOURCE_EXPIRATION_THRESHOLD = 1000 * 60 * 60 * 24 * 3;

    @Override
    public ResourceItem getResourceItem(String phrase, String domain, long orgId, ResourceSet set) {
        // The phrase is compared as upper(column) = :phrase without upper on the parameter, so the
        // binding below upper-cases it in Java.
        String hql = "select item from ResourceItemImpl item "
            + "  join item.detail detail "
            + "where item.resourceSet = :resourceSet "
            + " and (" +
            "    upper(detail.eventDomain) = upper(:domain) " +
            "    or ((:domain is null or upper(:domain) = 'COMMON') and detail.eventDomain is null and detail.orgId != 0) " +
            "    or ((:domain is null or upper(:domain) = 'GLOBAL') and detail.eventDomain is null and detail.orgId = 0) " +
            "  ) "
            + "  and upper(detail.recordingPhrase) = :phrase "
            + " and (detail.orgId = :orgId) "
            + " and detail.deletedId = -1 "
            ;

        // setMaxResults(1) keeps uniqueResult from throwing when several items match, and it
        // returns null when none do. A null phrase throws on toUpperCase, while a null domain is
        // passed through so the COMMON/GLOBAL branches apply.
        return (ResourceItem) getSession().createQuery(hql)
            .setParameter("phrase", phrase.toUpperCase())
            .setParameter("orgId", orgId)
            .setParameter("domain", domain == null ? null : domain.toUpperCase())
            .setParameter("resourceSet", set)
            .setMaxResults(1)
            .uniqueResult();
    }

    @Override
    @SuppressWarnings("unused")
    public ResourceItemDetail getResourceDetail(long orgId, String domain, String phrase) {
        // Same phrase and domain rules as getResourceItem but returns the detail itself,
        // restricted to the exact orgId. At most one row is read.
        return (ResourceItemDetail) getSession()
                .createQuery("from ResourceItemDetailImpl detail "
                        + "where upper(recordingPhrase) = :phrase "
                        + " and (" +
                        "    upper(detail.eventDomain) = upper(:domain) " +
                        "    or ((:domain is null or upper(:domain) = 'COMMON') and detail.eventDomain is null and detail.orgId != 0) " +
                        "    or ((:domain is null or upper(:domain) = 'GLOBAL') and detail.eventDomain is null and detail.orgId = 0) " +
                        "  ) "
                        + "  and orgId = :orgId "
                        + "  and deleted_id = -1 "
                )
                .setParameter("phrase", phrase.toUpperCase())
                .setParameter("orgId", orgId)
                .setParameter("domain", domain == null ? null : domain.toUpperCase())
                .setMaxResults(1)
                .uniqueResult();
    }

    @Override
    public void saveOrUpdateResourceItem(ResourceItem resourceItem) {
        // The value is saved before the item that refers to it.
        saveOrUpdate(resourceItem.getValue());
        saveOrUpdate(resourceItem);
    }

    @Override
    @SuppressWarnings("unused")
    public int getResourceItemDetailCountByDomain(EventDomain domain) {
        // Parameters are bound before the filter is enabled. Hibernate applies enabled filters
        // when the query runs, so uniqueResult still sees the filter.
        Query query = getSession().createQuery(COUNT_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_DOMAIN);
        query.setParameter("orgId", domain.getOrganization().getId());
        query.setParameter("eventDomain", domain.getName().toUpperCase());

        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        // count returns a Long. It is narrowed to int for the interface.
        int result = ((Long) query.uniqueResult()).intValue();
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        return result;
    }

    /**
     * Builds the listing HQL by appending text to QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS.
     * Free-text filters become quoted like literals instead of bound parameters. The method also
     * removes filterEventDomain from the caller's map when it was "global" or "common".
     */
    @Override
    public List<ResourceItemDetail> getAllPhraseResourceItemDetails(Map<String, String> filtersMap) {
        StringBuilder sb = new StringBuilder();
        sb.append(QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS);

        // filterOrgId must be present and numeric. Long.valueOf throws NumberFormatException
        // otherwise, including when the key is missing.
        long filterOrgId = Long.valueOf(filtersMap.get("filterOrgId"));

        // orgId 0 always lists GLOBAL entries only. Any filterEventDomain value stays in the map
        // and is still added as a like clause further down.
        if(filterOrgId == 0L) {
            sb.append(QUERY_FILTER_GLOBAL_ONLY);
        } else {
            String eventDomain = filtersMap.get("filterEventDomain");

            // Example: orgId 42 with domain "Sales" appends "and (detail.orgId = 0 or detail.orgId
            // =  42)". The like filter on SALES is added later, because the key stays in the map.
            if(!StringUtility.isEmptyString(eventDomain)) {
                if(eventDomain.equalsIgnoreCase("global")) {
                    sb.append(QUERY_FILTER_GLOBAL_ONLY);
                    // Removing the key stops the later like filter from being applied to a domain
                    // value that GLOBAL rows do not have.
                    filtersMap.remove("filterEventDomain");
                } else if(eventDomain.equalsIgnoreCase("common")) {
                    sb.append(QUERY_FILTER_COMPANY_COMMON).append(" ").append(filterOrgId);
                    filtersMap.remove("filterEventDomain");
                } else {
                    sb.append(QUERY_FILTER_COMPANY_NAME).append(" ").append(filterOrgId).append(")");
                }
            } else {
                sb.append(QUERY_FILTER_COMPANY_NAME).append(" ").append(filterOrgId).append(")");
            }
        }

        // Single quotes are doubled before the value is placed inside '...', so a value such as
        // O'Neil stays one literal.
        String filterEventDomain = escapeSingleQuote(filtersMap.get("filterEventDomain"));
        if (!StringUtility.isEmptyString(filterEventDomain)) {
            appendContainsFilter(sb, QUERY_FILTER_EVENT_DOMAIN, filterEventDomain.toUpperCase());
        }
        String filterRecordingPhrase = escapeSingleQuote(filtersMap.get("filterRecordingPhrase"));
        if (!StringUtility.isEmptyString(filterRecordingPhrase)) {
            appendContainsFilter(sb, QUERY_FILTER_RECORDING_PHRASE, filterRecordingPhrase.toUpperCase());
        }
        String filterFileName = escapeSingleQuote(filtersMap.get("filterFileName"));
        if(!StringUtility.isEmptyString(filterFileName)) {
            appendContainsFilter(sb, QUERY_FILTER_FILE_NAME, filterFileName.toUpperCase());
        }
        String filterDescription = escapeSingleQuote(filtersMap.get("filterDescription"));
        if(!StringUtility.isEmptyString(filterDescription)) {
            appendContainsFilter(sb, QUERY_FILTER_DESCRIPTION, filterDescription.toUpperCase());
        }

        // The query is built from the text alone, because no named parameters were used.
        Query query = getSession().createQuery(sb.toString());

        // Deleted and transient details are hidden only while these two filters are on. They are
        // disabled in reverse order right after the list is read.
        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        getSession().enableFilter("ExcludeTransientResourceItemDetailsFilter");
        List<ResourceItemDetail> result = HibernateCastUtil.list(query);
        getSession().disableFilter("ExcludeTransientResourceItemDetailsFilter");
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        return result;
    }

    @Override
    public List<String> getResourceSetTypeByResourceDetailId(long id) {
        // The id is bound as a parameter. The list holds the type values as strings.
        Query query = getSession().createQuery(ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_ID)
                .setParameter("detailId", id);

        return HibernateCastUtil.list(query);
    }

    /**
     * Returns null and quote-free strings unchanged. Otherwise each ' becomes '' for inclusion in
     * an HQL string literal.
     */
    private String escapeSingleQuote(String string) {
        if (string == null || !string.contains("'")) {
            return string;
        }
        return string.replace("'", "''");
    }

    /**
     * Wraps the value as '%VALUE%' after the fragment, so the clause is a contains match. Callers
     * pass the value already upper-cased and quote-escaped.
     */
    private void appendContainsFilter(StringBuilder sb, String filterQuery, String filterValue) {
        sb.append(filterQuery);
        sb.append("'%");
        sb.append(filterValue);
        sb.append("%'");
    }

    @Override
    public ResourceItemDetail getResourceItemDetail(long id) {
        // Loads by primary key through the inherited get.
        return get(ResourceItemDetailImpl.class, id);
    }

    @Override
    public ResourceItemDetail getResourceItemDetail(String phrase, long orgId, String domain) {
        // Both sides are upper-cased in the HQL, so the phrase and domain can be bound as given.
        Query query = this.getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_PHRASE);
        query.setParameter("phrase", phrase);
        query.setParameter("orgId", orgId);
        query.setParameter("domain", domain);

        // Returns null when nothing matches. More than one match makes uniqueResult throw.
        return (ResourceItemDetail) query.uniqueResult();

    }

    @Override
    public ResourceItemDetail attachResourceItemDetail(ResourceItemDetail detail) {
        // saveOrUpdate fails with NonUniqueObjectException when the session already holds another
        // instance with the same id.
        try {
            saveOrUpdate(detail);
            return detail;
        } catch (NonUniqueObjectException ex) {
            // merge copies this state onto the session's instance and returns that instance, so
            // callers must use the return value rather than the argument.
            return merge(detail);
        }
    }

    @Override
    public void deleteResourceItemDetail(ResourceItemDetail detail) {
        // After the detail, each item's value is deleted explicitly as well.
        delete(detail);
        for (ResourceItem item : detail.getItems()) {
            delete(item.getValue());
        }
    }

    @SuppressWarnings("unused")
    @Override
    public ResourceItemDetail getResourceItemDetail(VoiceMessage voiceMessage) {
        if (voiceMessage == null) {
            return null;
        }

        // The query has no org condition, so matches can come from any organization.
        String vmDomain = voiceMessage.getDomain();
        Query query = this.getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_VOICE_MSG)
                .setParameter("phrase", voiceMessage.getPhrase())
                .setParameter("domain", vmDomain);

        List<ResourceItemDetail> details = HibernateCastUtil.list(query);
        // First pass: the exact domain name, compared case-insensitively, wins.
        for (ResourceItemDetail detail : details) {
            if (detail.getEventDomainName().equalsIgnoreCase(vmDomain)) {
                return detail;
            }
        }
        // Second pass: a detail whose domain name is "common".
        for (ResourceItemDetail detail : details) {
            if (detail.getEventDomainName().equalsIgnoreCase("common")) {
                return detail;
            }
        }

        if (!details.isEmpty()) {
            // Neither a domain-specific nor a common version was found; fall back to the first match,
            // which may belong to another organization.
            return details.get(0);
        }
        return null;
    }

    @Override
    public byte[] getRecording(PlayType type, long orgId, String domain, String language, String phrase)
            throws SQLException {
        // Only language, phrase and orgId are bound. Rows for the given org and for orgId 0 come
        // back, and the domain choice happens below.
        Query query = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_BY_PHRASE_DOMAIN_ORG_LANGUAGE)
                .setParameter("language", language)
                .setParameter("phrase", phrase)
                .setParameter("orgId", orgId);
        List<Object[]> resultSet = HibernateCastUtil.list(query);

        // No tuples at all means no recording exists for the phrase and language.
        if (resultSet == null || resultSet.size() == 0) {
            return null;
        }
        // The requested domain and each loaded domain both go through getDomainName with their own
        // org id, so the two sides compare in the same form.
        domain = ResourceItemDetailImpl.getDomainName(orgId, domain);
        for (Object[] tuple : resultSet) {
            Long loadedOrgId = (Long) tuple[1];
            String loadedDomain = (String) tuple[0];
            Blob value = (Blob) tuple[2];
            loadedDomain = ResourceItemDetailImpl.getDomainName(loadedOrgId, loadedDomain);
            // The loaded orgId must also equal the requested one. A global row with orgId 0 is
            // returned only when orgId 0 was requested.
            if (domain.equals(loadedDomain) && loadedOrgId == orgId) {
                return toBytes(value);
            }
        }
        return null; // No match of orgId matched with the domain passed
    }

    /**
     * Blob positions start at 1, and the length is cast to int to read the whole value in one
     * call.
     */
    byte[] toBytes(Blob value) throws SQLException {
        return value.getBytes(1, (int) value.length());
    }


    @Override
    public boolean isPhraseInUse(String id, long orgId, String domain, String phrase) {
        // A null id becomes 0, so the id != :id condition excludes only a detail with id 0. A
        // non-numeric id throws NumberFormatException.
        long resourceId = id != null ? Long.valueOf(id) : 0L;
        Query query = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_IN_USE);
        query.setParameter("phrase", phrase);
        query.setParameter("id", resourceId);
        query.setParameter("orgId", orgId);
        query.setParameter("domain", domain);

        // Enable the deleted-details filter only if it is not already active, and disable it again afterwards
        boolean enableFilter = getSession().getEnabledFilter("ExcludeDeletedResourceItemDetailsFilter") == null;

        // If a caller already enabled the filter, it is neither enabled again nor disabled
        // afterwards, so the caller's session state is kept.
        if(enableFilter)
            getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");

        try {
            Long resources = (Long) query.uniqueResult();
            // A count above zero means another detail already uses this phrase in the same scope.
            return resources > 0;
        } finally {
            if(enableFilter) {
                getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceItemDetail> findPhrasesWithMatchingTerm(long orgId, String domain, String terms, int limit, String language) {
        // Empty terms, an empty language or a limit below 1 return an empty list without querying.
        if (StringUtility.isEmptyString(terms) || StringUtility.isEmptyString(language) || limit < 1) {
            return Collections.emptyList();
        }
        // Terms are split on runs of whitespace, and every part must match. A leading space gives
        // an empty first part, which matches every phrase.
        final String[] termParts = terms.split("\\s+");
        // The ordering decides which detail survives the phrase de-duplication below, because the
        // first one seen for a phrase is kept.
        String queryStr = buildSearchTermQuery(QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_COMPANY_DOMAIN_LANGUAGE, termParts) + QUERY_ORDERBY_EVENTDOMAIN_COMPANY;
        Query query = getSession().createQuery(queryStr);
        query.setParameter("orgId", orgId);
        query.setParameter("domain", domain);
        query.setParameter("language", language);
        // Over-fetches so duplicates of one phrase can be dropped and limit can still be filled.
        // For example, limit 5 reads up to 13 rows. If most rows repeat phrases, fewer than limit
        // are returned.
        query.setMaxResults(limit * 3 - 2);
        addSearchTermParameters(query, termParts);

        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        getSession().enableFilter("ExcludeTransientResourceItemDetailsFilter");
        List<ResourceItemDetail> result = HibernateCastUtil.list(query);
        getSession().disableFilter("ExcludeTransientResourceItemDetailsFilter");
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        List<ResourceItemDetail> filteredResult = new ArrayList<>();
        List<String> phrases = new ArrayList<>();
        // Keeps the first detail for each upper-cased phrase and stops once limit distinct phrases
        // are collected.
        for (ResourceItemDetail detail : result) {
            if (filteredResult.size() == limit) {
                break;
            }
            if (!phrases.contains(detail.getRecordingPhrase().toUpperCase())) {
                filteredResult.add(detail);
                phrases.add(detail.getRecordingPhrase().toUpperCase());
            }
        }
        return filteredResult;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int countPhrasesWithMatchingTerm(long orgId, String domain, String terms, String language) {
        // Only blank terms short-circuit. The language is passed through as given.
        if (StringUtility.isEmptyString(terms)) {
            return 0;
        }
        final String[] termParts = terms.split("\\s+");
        // The distinct upper-cased phrase query makes the list size the number of distinct
        // matching phrases.
        Query query = getSession().createQuery(buildSearchTermQuery(
            QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN_LANGUAGE, termParts));
        query.setParameter("orgId", orgId);
        query.setParameter("domain", domain);
        // The language is bound with an explicit string type rather than an inferred one.
        query.setParameter("language", language, StandardBasicTypes.STRING);
        addSearchTermParameters(query, termParts);

        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        getSession().enableFilter("ExcludeTransientResourceItemDetailsFilter");
        List<String> matchedPhrases = HibernateCastUtil.list(query);
        getSession().disableFilter("ExcludeTransientResourceItemDetailsFilter");
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");

        return matchedPhrases.size();
    }
    @SuppressWarnings("unchecked")
    @Override
    public boolean isResourceChanged(String phrase, String domain, long orgId, ResourceSet set, String md5) {
        // Counts items in the given set whose stored value's lo_md5 equals the supplied md5. The
        // phrase is compared to upper(column), so it is upper-cased before binding.
        String hql = "select count(item) from ResourceItemImpl item join item.detail detail where item.resourceSet = :resourceSet and "
            + "(" +
            "    upper(detail.eventDomain) = upper(:domain) " +
            "    or ((:domain is null or upper(:domain) = 'COMMON') and detail.eventDomain is null and detail.orgId != 0) " +
            "    or ((:domain is null or upper(:domain) = 'GLOBAL') and detail.eventDomain is null and detail.orgId = 0) " +
            "  ) and upper(detail.recordingPhrase) = :phrase " +
            "and detail.orgId = :orgId and detail.deletedId = -1 and :md5 = lo_md5(item.value.value)";
        Number number = (Number) getSession().createQuery(hql).setParameter("phrase", phrase.toUpperCase())
            .setParameter("orgId", orgId)
            .setParameter("domain", domain == null ? null : domain.toUpperCase())
            .setParameter("resourceSet", set)
            .setParameter("md5", md5)
            .uniqueResult();
        // Zero matches means the resource is reported as changed. That includes the case where no
        // item exists at all, as well as a different hash.
        return number.intValue() <= 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isResourceMissing(String phrase, String domain, long orgId, ResourceSet set) {
        // The same scope as the change check but without the deletedId or hash conditions.
        String hql = "select count(item) from ResourceItemImpl item join item.detail detail where item.resourceSet = :resourceSet and "
            + "(" +
            "    upper(detail.eventDomain) = upper(:domain) " +
            "    or ((:domain is null or upper(:domain) = 'COMMON') and detail.eventDomain is null and detail.orgId != 0) " +
            "    or ((:domain is null or upper(:domain) = 'GLOBAL') and detail.eventDomain is null and detail.orgId = 0) " +
            "  ) and upper(detail.recordingPhrase) = :phrase " +
            "and detail.orgId = :orgId ";
        Number number = (Number) getSession().createQuery(hql).setParameter("phrase", phrase.toUpperCase())
            .setParameter("orgId", orgId)
            .setParameter("domain", domain == null ? null : domain.toUpperCase())
            .setParameter("resourceSet", set)
            .uniqueResult();
        // True only when no item for the phrase, domain, org and set exists.
        return number.intValue() <= 0;
    }

    @Override
    public void deleteExpired() {
        // Native SQL on the table, bypassing entity mapping and session filters. It removes
        // transient detail rows outside the "applications" domain that have not been updated since
        // the cutoff.
        String query = "delete from RESRC_ITEM_DETAIL where TRANSIENT = 'Y' "
            + "  and (EV_DMN is null or EV_DMN != :rebDomain) "
            + "  and WHEN_UPDATED < :expirationDate "
            ;
        // The cutoff is now minus 259,200,000 ms. Rows updated within the last three days are
        // kept.
        Date expirationDate = new Date(System.currentTimeMillis() - RESOURCE_EXPIRATION_THRESHOLD);
        getSession().createNativeQuery(query).setParameter("rebDomain", "applications")
            .setParameter("expirationDate", expirationDate)
            .executeUpdate();
    }

    /**
     * For each term index i, appends "and (...)" requiring phrase or description to contain :term
     * i case-insensitively, or the id's string form to contain it. Example: "fire exit" adds
     * clauses for :term0 = fire and :term1 = exit, and both must hold.
     */
    private String buildSearchTermQuery(final String querySelect, final String[] termParts) {
        final StringBuilder hql = new StringBuilder(querySelect);

        for (int i = 0; i < termParts.length; i++) {
            hql.append("and (")
                .append("upper(detail.recordingPhrase) like upper(concat(concat('%', :term").append(i).append("), '%')) ")
                .append("or upper(detail.description) like upper(concat(concat('%', :term").append(i).append("), '%')) ")
                .append("or str(detail.id) like concat(concat('%', :term").append(i).append("), '%')) ");
        }

        return hql.toString();
    }

    private void addSearchTermParameters(final Query query, final String[] termParts) {
        // Parameter names must follow the same index order that buildSearchTermQuery used.
        for (int i = 0; i < termParts.length; i++) {
            query.setParameter("term" + i, termParts[i], StandardBasicTypes.STRING);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Boolean> checkPhrasesHaveExistingRecordings(long orgId, String domain, List<String> phrases, String language) {
        // A null or empty phrase list returns an empty list without querying.
        if (phrases == null || phrases.size() == 0) {
            return Collections.emptyList();
        }
        Query query = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN_LANGUAGE +
            QUERY_FILTER_RECORDING_PHRASE_IN);
        query.setParameter("orgId", orgId);
        query.setParameter("domain", domain);
        query.setParameter("language", language, StandardBasicTypes.STRING);
        // A null phrase is bound as an empty string and checked the same way below, so it still
        // gets its own entry.
        query.setParameterList("phrases", phrases.stream().map(p -> p == null ? "" : p.toUpperCase())
            .collect(Collectors.toList()));

        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        List<String> matchedPhrases = HibernateCastUtil.list(query);
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");

        // One Boolean per input phrase, in input order. Duplicates each get their own entry.
        List<Boolean> result = new ArrayList<>(phrases.size());
        for (String phrase : phrases) {
            result.add(matchedPhrases.contains(phrase == null ? "" : phrase.toUpperCase()));
        }
        return result;
    }

    @Override
    public List<Boolean> checkPhrasesHaveExistingRecordings(long orgId, String domain, List<VoicePhrase> phrases) {
        //getAllRecordings
        List<Object[]> queryResult = getAllRecordings(orgId, domain, phrases);

        //build VoicePhrase
        List<VoicePhrase> matchedPhrases = new ArrayList<>();
        // Each row is an (upper-cased phrase, set type) pair. The ENGLISH_GB type name is turned
        // into the "English UK" label before building the VoicePhrase.
        for (Object[] matchedPhrase : queryResult) {
            matchedPhrases.add(new VoicePhrase((String) matchedPhrase[0], ResourceSetType.ENGLISH_GB.name().equalsIgnoreCase
                ((String) matchedPhrase[1]) ? "English UK" : (String) matchedPhrase[1]));
        }
        List<Boolean> result = new ArrayList<>(phrases.size());
        // Membership uses VoicePhrase.equals, and the result keeps one entry per input phrase in
        // order.
        for (VoicePhrase phrase : phrases) {
            result.add(matchedPhrases.contains(phrase));
        }
        return result;
    }


    @Override
    public List<VoicePhrase> getRecordingsForUserLanguage(long orgId, String domain,
                                                          List<VoicePhrase> voicePhraseList,
                                                          String userPreferredLanguage) {

        //getAllRecordings
        List<Object[]> queryResult = getAllRecordings(orgId, domain, voicePhraseList);
        // Maps each lower-cased phrase to the lower-cased set types it has recordings in. For
        // example, rows (FIRE, English) and (FIRE, French) give fire → [english, french].
        Map<String, List<String>> recordingMap = new HashMap<String, List<String>>();

        for (Object[] rs : queryResult) {

            String matchedPhrase = ( (String) rs[0]).toLowerCase();
            String matchedLanguage = ( (String) rs[1]).toLowerCase();

            if (!recordingMap.containsKey( matchedPhrase )) {
                List<String> languageList = new ArrayList<>();
                languageList.add( matchedLanguage );
                recordingMap.put( matchedPhrase, languageList );
            }else {
                recordingMap.get( matchedPhrase ).add( matchedLanguage );
            }
        }

        // The output is aligned with the input. A null entry means no usable recording for that
        // phrase.
        List<VoicePhrase> result = new ArrayList<>(voicePhraseList.size());
        for (VoicePhrase voicePhrase : voicePhraseList) {
            String phrase = voicePhrase.getValue();
            String language = voicePhrase.getLanguage();
            // The set-type code is used only when the phrase carries its own language.
            String langCode = ResourceSetType.getVoiceLanguageSetType(language).toString();


            // A phrase with no recording in any language gives null.
            if (!recordingMap.containsKey( phrase.toLowerCase())) {
                result.add( null );
            } else {
                List<String> recordingLanguageList = recordingMap.get( phrase.toLowerCase() );
                // An explicit language must match exactly through its set-type code, with no
                // fallback to another language.
                if (!StringUtility.isEmptyString( language ) ){
                    if (recordingLanguageList.contains( langCode.toLowerCase() )){
                        result.add( new VoicePhrase( phrase, language) );
                    }else {
                        result.add( null );
                    }
                }else {
                    // Without a language, the user's preferred language is compared directly
                    // against the stored types. Then "english" is tried, and null follows if
                    // neither is recorded.
                    if (recordingLanguageList.contains( userPreferredLanguage.toLowerCase() )){
                        result.add( new VoicePhrase(phrase, userPreferredLanguage) );
                    }else if (recordingLanguageList.contains( "English".toLowerCase() )) {
                        result.add( new VoicePhrase(phrase, "English") );
                    } else {
                        result.add( null );
                    }
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceItemDetail> getResourceDetailsWithFallback(long orgId, String domain, String phrase) {
        try {
            // Returns org and global details for the phrase, each in the domain or null-domain
            // scope, ordered so the most specific match comes first.
            Query query = getSession().createQuery(QUERY_RESOURCE_DETAIL_BY_PHRASE_DOMAIN_ORG_WITH_FALLBACK)
                .setParameter("phrase", phrase)
                .setParameter("orgId", orgId)
                .setParameter("domain", domain);

            getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
            return HibernateCastUtil.list(query);
        } finally {
            // The filter is disabled in finally, so it is off again even when the query fails.
            getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public Long getLatestVersion(long orgId, String domain, String phrase, String language) {
        // Spring's Assert throws IllegalArgumentException for a null domain, phrase or language.
        Assert.notNull(domain, "Domain cannot be null.");
        Assert.notNull(phrase, "Phrase cannot be null.");
        Assert.notNull(language, "Language cannot be null.");

        Long version = -1L;
        boolean enableFilter = false;
        try {
            Query query = getSession().createQuery(QUERY_VERSION_BY_PHRASE_DOMAIN_ORG_LANGUAGE)
                .setParameter("phrase", phrase)
                .setParameter("orgId", orgId)
                .setParameter("domain", domain)
                .setParameter("language", language);

            // As in isPhraseInUse, the filter is switched only when it was not already on, and
            // only that case is undone in finally.
            enableFilter = getSession().getEnabledFilter("ExcludeDeletedResourceItemDetailsFilter") == null;
            if (enableFilter)
                getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");

            // max over no matching rows is SQL NULL, so null is returned when no version exists.
            version = (Long) query.uniqueResult();
        } finally {
            if (enableFilter) {
                getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
            }
        }

        return version;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<ResourceSet> getResourceSets(long orgId, String domain, String phrase) {
        try {
            // Binding VERSION_ITEM_DELETED as :version excludes deleted items through the
            // items.version > :version condition.
            Query query = getSession().createQuery(QUERY_RESOURCE_RESOURCE_SET_PHRASE_DOMAIN_ORG)
                .setParameter("phrase", phrase)
                .setParameter("orgId", orgId)
                .setParameter("domain", domain)
                .setParameter("version", ResourceItem.VERSION_ITEM_DELETED);

            getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
            return HibernateCastUtil.list(query);
        } finally {
            getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Collection<ResourceSet>> getResourceSets(long orgId, String domain) {
        // Groups resource sets by recording phrase, in stored case, so phrases that differ only in
        // case get separate keys.
        Map<String, Collection<ResourceSet>> result = new HashMap<>();
        try {
            Query query = getSession().createQuery(QUERY_RESOURCE_RESOURCE_SET_DOMAIN_ORG)
                .setParameter("orgId", orgId)
                .setParameter("domain", domain)
                .setParameter("version", ResourceItem.VERSION_ITEM_DELETED);

            getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");

            List<Object[]> queryResults = HibernateCastUtil.list(query);

            for(Object[] queryResult : queryResults) {
                // A row whose phrase is blank or whose set is null is skipped.
                String phrase = queryResult[0].toString();
                ResourceSet set = (ResourceSet) queryResult[1];

                if(StringUtils.isNotBlank(phrase) && set != null) {
                    Collection<ResourceSet> nset = result.get(phrase);

                    if(nset == null) {
                        nset = new ArrayList<>();
                        result.put(phrase, nset);
                    }

                    // The list is not de-duplicated, so a set repeats when several items join it.
                    nset.add(set);
                }
            }

            return result;
        } finally {
            getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        }
    }

    private List<Object[]> getAllRecordings(long orgId, String domain, List<VoicePhrase> voicePhraseList) {

        // A null or empty list returns no rows without querying.
        if (voicePhraseList == null || voicePhraseList.size() == 0) {
            return Collections.emptyList();
        }
        Query query = getSession().createQuery( QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN + QUERY_FILTER_RECORDING_PHRASE_IN);
        query.setParameter( "orgId", orgId );
        query.setParameter( "domain", domain );
        // Blank phrase values are left out, and the rest are upper-cased to match
        // upper(detail.recordingPhrase) in the IN fragment.
        query.setParameterList( "phrases", voicePhraseList.stream().filter( voicePhrase -> StringUtils.isNotBlank( voicePhrase.getValue() ) )
            .map( voicePhrase -> voicePhrase.getValue().toUpperCase() )
            .collect( Collectors.toList() ) );

        getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
        // Rows are (upper-cased phrase, set type) pairs from every language whose item version is
        // above the deleted marker.
        List<Object[]> queryResult = HibernateCastUtil.list(query);
        getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");

        return queryResult;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<Boolean> checkPhrasesHaveExistingRecordings(long orgId, String domain, List<String> phrases, List<String> languages) {
        // A null or empty phrase list returns an empty list before languages is read.
        if (phrases == null || phrases.size() == 0) {
            return Collections.emptyList();
        }

        // Upper-cased because the IN fragment compares upper(resourceSet.type) with the raw list
        // values.
        List<String> upperCaseLanguageList = new ArrayList<>();
        for(String language: languages) {
            upperCaseLanguageList.add(language.toUpperCase());
        }

        Query query = getSession().createQuery(QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN_LANGUAGES + QUERY_FILTER_RECORDING_PHRASE_IN);
        query.setParameter("orgId", orgId);
        query.setParameter("domain", domain);
        query.setParameterList("languages", upperCaseLanguageList);
        query.setParameterList("phrases", phrases.stream().map(p -> p == null ? "" : p.toUpperCase())
            .collect( Collectors.toList()));

        List<Boolean> result = new ArrayList<>(phrases.size());

        // The filter is enabled inside try, so finally always switches it off again, even when
        // listing fails.
        try {
            getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
            List<String> matchedPhrases = HibernateCastUtil.list(query);
            for (String phrase : phrases) {
                result.add(matchedPhrases.contains(phrase == null ? "" : phrase.toUpperCase()));
            }
        } finally {
            getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
        }
        return result;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public int countPhrasesWithMatchingTerm(long orgId, String domain, String terms, List<String> languages) {
        // Blank terms, or a null or empty language list below, both give 0 without querying.
        if (StringUtility.isEmptyString(terms)) {
            return 0;
        }

        if (languages != null && !languages.isEmpty()) {
            final String[] termParts = terms.split("\\s+");

            List<String> upperCaseLanguageList = new ArrayList<>();
            for(String language: languages) {
                upperCaseLanguageList.add(language.toUpperCase());
            }

            // Same term and language rules as the single-language count, but over several set
            // types.
            Query query = getSession().createQuery(buildSearchTermQuery(QUERY_RESOURCE_ITEM_DETAILS_PHRASES_BY_COMPANY_DOMAIN_LANGUAGES, termParts));
            query.setParameter("orgId", orgId);
            query.setParameter("domain", domain);
            query.setParameterList("languages", upperCaseLanguageList);
            addSearchTermParameters(query, termParts);

            getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
            getSession().enableFilter("ExcludeTransientResourceItemDetailsFilter");
            List<String> matchedPhrases = HibernateCastUtil.list(query);
            getSession().disableFilter("ExcludeTransientResourceItemDetailsFilter");
            getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");

            return matchedPhrases.size();
        } else
            return 0;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceItemDetail> findPhrasesWithMatchingTerm(long orgId, String domain, String terms, int limit, List<String> languages) {
        // Blank terms or a limit below 1 return an empty list, and so does a missing language list
        // further down.
        if (StringUtility.isEmptyString(terms) || limit < 1) {
            return Collections.emptyList();
        }

        if (languages != null && !languages.isEmpty()) {
            final String[] termParts = terms.split("\\s+");

            List<String> upperCaseLanguageList = new ArrayList<>();
            for(String language: languages) {
                upperCaseLanguageList.add(language.toUpperCase());
            }

            String queryStr = buildSearchTermQuery(QUERY_ALL_PHRASE_RESOURCE_ITEM_DETAILS_BY_COMPANY_DOMAIN_LANGUAGES, termParts) + QUERY_ORDERBY_EVENTDOMAIN_COMPANY;
            Query query = getSession().createQuery(queryStr);
            query.setParameter("orgId", orgId);
            query.setParameter("domain", domain);
            query.setParameterList("languages", upperCaseLanguageList);
            // The same over-fetch as the single-language search: limit 5 reads up to 13 rows
            // before phrase de-duplication.
            query.setMaxResults(limit * 3 - 2);
            addSearchTermParameters(query, termParts);

            getSession().enableFilter("ExcludeDeletedResourceItemDetailsFilter");
            getSession().enableFilter("ExcludeTransientResourceItemDetailsFilter");
            List<ResourceItemDetail> result = HibernateCastUtil.list(query);
            getSession().disableFilter("ExcludeTransientResourceItemDetailsFilter");
            getSession().disableFilter("ExcludeDeletedResourceItemDetailsFilter");
            
            List<ResourceItemDetail> filteredResult = new ArrayList<>();
            List<String> phrases = new ArrayList<>();
            // Keeps the first detail per upper-cased phrase, in query order, until limit phrases
            // are collected.
            for (ResourceItemDetail detail : result) {
                if (filteredResult.size() == limit) {
                    break;
                }
                if (!phrases.contains(detail.getRecordingPhrase().toUpperCase())) {
                    filteredResult.add(detail);
                    phrases.add(detail.getRecordingPhrase().toUpperCase());
                }
            }
            return filteredResult;
        } else
            return Collections.emptyList();
    }

    @Override
    public Collection<ResourceSet> getResourceSets() {
        // Every resource set, with no filters enabled.
        Query query = getSession().createQuery("from ResourceSetImpl");
        return HibernateCastUtil.list( query );
    }

    @Override
    public void saveAndDetach(ResourceItemDetail detail) {
        getSession().saveOrUpdate(detail);
        // The flush writes pending SQL for the detail before it leaves the session. Evicting first
        // would drop unflushed changes to it.
        getSession().flush();
        // After eviction, later changes to the object are no longer tracked until it is attached
        // again, for example through attachResourceItemDetail.
        getSession().evict(detail);
    }

    @Override
    public Blob createBlob(byte[] value) {
        // Builds the blob through the session's LobHelper, so it matches the connection in use.
        return getSession().getLobHelper().createBlob(value);
    }

    @Override
    public byte[] getRecordingNoFallback(ResourceItemDetail itemDetail, String language) throws SQLException {
        Query query = getSession().createQuery(QUERY_RECORDING_CONTENT_BY_LANGUAGE)
                .setParameter("language", language)
                .setParameter("detailId", itemDetail.getId());

        // Returns null when the detail has no live item in that language, with no fallback to
        // another language or entry.
        Object result = query.uniqueResult();
        return result == null? null : toBytes((Blob) result);
    }

    @Override
    public void delete(ResourceItem toDelete) {
        // The item is deleted before its value, the reverse of the order used by
        // saveOrUpdateResourceItem.
        getSession().delete(toDelete);
        getSession().delete(toDelete.getValue());
    }
}
