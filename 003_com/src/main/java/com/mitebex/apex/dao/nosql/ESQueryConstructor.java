/*
 * Builds Elasticsearch request bodies as JSON strings with Gson for the event DAO: a single-event
 * lookup by id, a paged, sorted and filtered event list, and a facet that suggests property names.
 * It keeps no state, only constants for JSON keys and document fields. Those field names must
 * match what ESB2CEvent writes: id, org_id, tstamp_utc, and the nested properties with name and
 * value. Dates are written with the same pattern and GMT zone used when tstamp_utc is indexed.
 */
package com.mitebex.apex.dao.nosql;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.event.B2CEventAttribute;
import com.quabelor.reb.client.event.EventAttribute;
import com.quabelor.reb.client.event.EventsFilter;
import com.quabelor.reb.client.reporting.ReportDateRange;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

class ESQueryConstructor {

    /**
     * Shared date pattern; createDateRange formats both ends of a range with it in GMT.
     */
    final static String ESDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String ID = "id";
    private static final String TERM = "term";
    private static final String QUERY = "query";
    private static final String SIZE = "size";
    private static final String MATCH_ALL = "match_all";
    private static final String MUST = "must";
    private static final String BOOL = "bool";
    private static final String TERMS = "terms";
    private static final String FIELD = "field";
    private static final String NAME = "name";
    private static final String WILDCARD = "wildcard";
    private static final String NESTED = "nested";
    private static final String PROPERTIES = "properties";
    private static final String FACET_FILTER = "facet_filter";
    private static final String FACETS = "facets";
    private static final String ORDER = "order";
    private static final String SORT = "sort";
    private static final String FROM = "from";
    private static final String TO = "to";
    private static final String RANGE = "range";
    private static final String PATH = "path";
    private static final String MATCH = "match";
    private static final String PROPERTIES_NAME = "properties.name";
    private static final String PROPERTIES_VALUE = "properties.value";
    private static final String ORG_ID = "org_id";
    private static final String TSTAMP_UTC = "tstamp_utc";


    /**
     * Builds a term query on id with the id as a string, so 42 gives
     * {"query":{"term":{"id":"42"}}}.
     */
    String getEventQuery(long eventId) {
        JsonObject queryRoot = new JsonObject();
        JsonObject query = new JsonObject();
        JsonObject termObject = new JsonObject();
        termObject.addProperty(ID, Long.toString(eventId));
        query.add(TERM, termObject);
        queryRoot.add(QUERY, query);

        return queryRoot.toString();
    }

    String getEventSuggestionQuery(Long orgId, String searchText, int limit) {
        JsonObject queryRoot = new JsonObject();
        // A size of 0 asks for no hits, so only the facet comes back.
        queryRoot.addProperty(SIZE, "0");
        JsonObject queryContent = new JsonObject();
        // With an orgId, only that org's events feed the facet; with null, match_all covers every
        // event.
        if (orgId != null) {
            queryRoot.add(QUERY, createTerm(ORG_ID, orgId));
        } else {
            queryContent.add(MATCH_ALL, new JsonObject());
            queryRoot.add(QUERY, queryContent);
        }



        JsonObject facets = new JsonObject();
        JsonObject name = new JsonObject();
        JsonObject terms = new JsonObject();
        JsonObject facetFilter = new JsonObject();
        JsonObject facetQuery = new JsonObject();
        JsonObject facetWildCard = new JsonObject();


        // A terms facet over the nested properties entries, counting name values and keeping at
        // most limit of them.
        terms.addProperty(FIELD, NAME);
        terms.addProperty(SIZE, Integer.toString(limit));
        name.add(TERMS, terms);
        name.addProperty(NESTED, PROPERTIES);

        // The search text is wrapped in stars without lowercasing or escaping, so "col" becomes
        // "*col*" and matches any name containing it.
        facetWildCard.addProperty(NAME, "*" + searchText + "*");
        facetQuery.add(WILDCARD, facetWildCard);
        facetFilter.add(QUERY, facetQuery);
        name.add(FACET_FILTER, facetFilter);
        facets.add(NAME, name);
        queryRoot.add(FACETS, facets);

        return queryRoot.toString();
    }

    String getEventListQuery(Long orgId, int startIndex, int bufferSize, B2CEventAttribute sortColumn, boolean isAscending, EventsFilter filter) {
        JsonObject queryRoot = new JsonObject();

        // Paging values go in as strings, so startIndex 20 and bufferSize 10 give
        // "from":"20","size":"10".
        queryRoot.addProperty(FROM, Integer.toString(startIndex));
        queryRoot.addProperty(SIZE, Integer.toString(bufferSize));

        JsonObject sortOrder = new JsonObject();
        JsonObject sortField = new JsonObject();
        JsonArray sortFields = new JsonArray();
        sortOrder.addProperty(ORDER, isAscending? "asc": "desc");

        // These two attributes sort on a ".sort" subfield of their field name; every other
        // attribute sorts on its field directly.
        if (sortColumn == B2CEventAttribute.APPLICATION_NAME ||
                sortColumn == B2CEventAttribute.MESSAGE_PANEL_NAME) {
            sortField.add(sortColumn.getFieldName() + ".sort", sortOrder);
        }
        else {
            sortField.add(sortColumn.getFieldName(), sortOrder);
        }

        sortFields.add(sortField);
        queryRoot.add(SORT, sortFields);

        // The tstamp_utc range is added as a top-level "filter" only when both ends are set, so a
        // range with one open end gives no date filter at all.
        if (filter.getDateRange().getStartDate() != null && filter.getDateRange().getEndDate() != null) {
            queryRoot.add("filter", createDateRange(filter.getDateRange()));
        }

        JsonObject boolRoot = new JsonObject();
        JsonObject mustRoot = new JsonObject();
        JsonArray mustRootArray = new JsonArray();

        // A null orgId adds no org clause, so the list spans all orgs.
        if (orgId != null) {
            mustRootArray.add(createTerm(ORG_ID, orgId));
        }

        // Loop through each filter element
        for (EventAttribute att: filter.getEventAttributes().keySet()) {
            String value = filter.getEventAttributes().get(att);
            if (!StringUtility.isEmptyString(value)) {
                // The value is lowercased, and literal star and question-mark characters get a
                // backslash, so "Ab*C" becomes "ab\*c".
                mustRootArray.add(createMatch(att.getFieldName(), value.toLowerCase().replace("*", "\\*").replace("?", "\\?")));
            }
        }

        // Loop through each filter element in properties
        for (String key: filter.getEventPropertyFields().keySet()) {
            String value = filter.getEventPropertyFields().get(key);
            if (!StringUtility.isEmptyString(value)) {
                // Property filters get the same lowercasing and escaping; createNestProperty then
                // wraps the value in stars.
                mustRootArray.add(createNestProperty(key, value.toLowerCase().replace("*", "\\*").replace("?", "\\?")));
            }
        }

        // Every clause must match. With no org and no non-empty filters, the query falls back to
        // match_all.
        if (mustRootArray.size() > 0) {
            mustRoot.add(MUST, mustRootArray);

            boolRoot.add(BOOL, mustRoot);

            queryRoot.add(QUERY, boolRoot);
        } else {
            JsonObject matchAll = new JsonObject();
            JsonObject empty = new JsonObject();
            matchAll.add(MATCH_ALL, empty);
            queryRoot.add(QUERY, matchAll);
        }

        return queryRoot.toString();
    }

    /**
     * Builds a range on tstamp_utc with both ends formatted in GMT by ESDateFormat.
     */
    private JsonObject createDateRange(ReportDateRange dateRange) {
        JsonObject rangeObject = new JsonObject();
        JsonObject fieldObject = new JsonObject();
        JsonObject fromToObject = new JsonObject();

        SimpleDateFormat tf = new SimpleDateFormat(ESDateFormat);
        tf.setTimeZone(TimeZone.getTimeZone("GMT"));

        String startDate = tf.format(dateRange.getStartDate());
        String endDate = tf.format(dateRange.getEndDate());

        fromToObject.addProperty(FROM, startDate);
        fromToObject.addProperty(TO, endDate);
        fieldObject.add(TSTAMP_UTC, fromToObject);
        rangeObject.add(RANGE, fieldObject);

        return rangeObject;
    }

    /**
     * Builds a term object, such as {"term":{"org_id":7}}, with the number kept as a JSON number.
     */
    private JsonObject createTerm(String fieldName, Number value) {
        JsonObject obj = new JsonObject();
        JsonObject wobj = new JsonObject();
        wobj.addProperty(fieldName, value);
        obj.add(TERM, wobj);
        return obj;
    }

    private JsonObject createMatch(String fieldName, String value) {
        JsonObject obj = new JsonObject();
        JsonObject wobj = new JsonObject();
        wobj.addProperty(fieldName, value);
        obj.add(MATCH, wobj);
        return obj;
    }

    /**
     * Wraps the value in stars, so "red" is matched as "*red*" anywhere in the field.
     */
    private JsonObject createWildCard(String fieldName, String value) {
        JsonObject obj = new JsonObject();
        JsonObject wobj = new JsonObject();
        wobj.addProperty(fieldName, "*" + value + "*");
        obj.add(WILDCARD, wobj);
        return obj;
    }


    /**
     * Builds a nested query on properties that needs one entry to match both the name and the
     * wildcard value. Key "color" with value "re" matches an entry named color whose value
     * contains "re".
     */
    private JsonObject createNestProperty(String fieldName, String value) {
        JsonObject nestObjectWrapper = new JsonObject();
        JsonObject nestObject = new JsonObject();
        nestObject.addProperty(PATH, PROPERTIES);
        JsonObject boolObject = new JsonObject();
        JsonObject mustObject = new JsonObject();
        JsonArray mustArray = new JsonArray();
        JsonObject matchObject = new JsonObject();
        JsonObject matchObjectWrapper = new JsonObject();
        matchObject.addProperty(PROPERTIES_NAME, fieldName);
        matchObjectWrapper.add(MATCH, matchObject);
        mustArray.add(matchObjectWrapper);
        mustArray.add(createWildCard(PROPERTIES_VALUE, value));
        mustObject.add(MUST, mustArray);
        boolObject.add(BOOL, mustObject);
        nestObject.add(QUERY, boolObject);
        nestObjectWrapper.add(NESTED, nestObject);

        return nestObjectWrapper;
    }
}
