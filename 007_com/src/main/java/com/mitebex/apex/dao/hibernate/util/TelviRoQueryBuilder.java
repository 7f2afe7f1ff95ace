/*
 * Builds Hibernate query text for one entity class and extends it with search criteria,
 * registering a named parameter for each value through the inherited parameter methods.
 * initializeQueryString sets the starting text from the entity class name, the entity name and an
 * optional join, so setJoin must be called before it for the join to appear. Each and method
 * copies the current query string, appends clauses made by getClause and stores the result back,
 * so successive calls accumulate in call order. appendCriteria and appendCriteriaContainer recurse
 * through nested criteria containers. Fixed query fragments come from a string table filled once
 * in the static initializer.
 */
package com.mitebex.apex.dao.hibernate.util;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaContainerImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Iterator;

import org.hibernate.Session;

/**
 * Convenience class used to build Hibernate queries.
 */
public class TelviRoQueryBuilder extends HibernateQueryUtil {
    /**
     * Starting capacity for the StringBuilders below; a longer query still grows past it.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Optional join text placed after the entity name by initializeQueryString; it has no effect
     * until that method runs again.
     */
    private String join;

    /**
     * Package-private and created per instance; the exception paths use it through getLogProxy to
     * build their messages.
     */
    LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * Default constructor. Refer to setEntityClass (Class).
     *
     * @see #setEntityClass(Class)
     */
    public TelviRoQueryBuilder() {
        // Leaves the entity class and query string unset, so setEntityClass and then
        // initializeQueryString must be called before any and method reads the query string.
        super();
    }

    /**
     * Class can be created at any time by providing the entity class.
     *
     * @param entityClass the entity class to be used
     */
    public TelviRoQueryBuilder(Class entityClass) {
        super();
        setEntityClass(entityClass);
        // Runs after setEntityClass because it reads getEntityClass and getEntityName.
        initializeQueryString();
    }

    /**
     * Class can be created at any time by providing the entity class and session to use.
     *
     * @param entityClass the entity class to be used
     * @param session the Hibernate session to use
     */
    public TelviRoQueryBuilder(Class entityClass, Session session) {
        super(entityClass);
        // Unlike the one-argument constructor, this one does not itself call
        // initializeQueryString.
        setHibernateSession(session);
    }

    @Override
    public void initializeQueryString() {
        // The query is the fragment at STRINGS[7], the entity's canonical class name, the fragment
        // at STRINGS[5], the entity name, an optional join and finally the fragment at STRINGS[6].
        StringBuilder query = new StringBuilder(STRINGS[7]);
        query.append(getEntityClass().getCanonicalName()).append(STRINGS[5])
                .append(getEntityName());

        // A null or empty join is left out, so no extra space is written.
        if (!StringUtility.isEmptyString(getJoin())) {
            query.append(" ").append(getJoin());
        }

        // Replaces any earlier query string, discarding criteria already appended by the and
        // methods.
        setQueryString(query.toString().concat(STRINGS[6]).toString());
    }

    /**
     * @return the join string
     */
    public String getJoin() {
        return join;
    }

    /**
     * @param join the query join string - such as "LEFT JOIN a.b"
     */
    public void setJoin(String join) {
        this.join = join;
    }

    /**
     * Appends a criteria to the query string in AND fashion.
     *
     * @param searchCriteria the criteria to append
     * @param tableAlias the table alias to use
     */
    public void and(SearchCriteria searchCriteria, String tableAlias) {
        // Rejects null or empty criteria before any parameter is registered, so a failed call
        // leaves the query and parameters unchanged.
        if (searchCriteria == null || searchCriteria.isEmpty()) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(LogMessages.INVALID_CRI, new Object[0]));
        }

        final StringBuilder query = new StringBuilder(BUFFER_SIZE);

        query.append(getQueryString());
        // The fragment at STRINGS[0] is written once before the first clause of this call.
        query.append(STRINGS[0]);

        Iterator i = searchCriteria.getSearchCriterion().iterator();

        // Criteria A, B and C with none skipped give "A sep B sep C", where sep comes from
        // getCriteriaClause for the whole set; no separator follows the last clause.
        while (i.hasNext()) {
            final SearchCriterion searchCriterion = (SearchCriterion) i.next();
            final HibernateQueryParameter hibernateQueryParameter =
                    addQueryParameter(searchCriterion, query, tableAlias);

            // A null return means a Custom Field criterion was skipped, and no separator is
            // written after it.
            if (hibernateQueryParameter != null) {
                if (i.hasNext()) {
                    query.append(getCriteriaClause(searchCriteria));
                }
            }
        }

        query.append("");

        // Stores the built text so the next and call appends after it.
        setQueryString(query.toString());
    }

    /**
     * This method adds a query parameter to the end of the query string, and to the query
     * parameters collection. Custom Field criteria are skipped.
     *
     * @param criterion the criterion to add
     * @param queryString the query string to add to
     * @param tableAlias the table alias to use
     * @return the Hibernate query parameter that was set, or null if none was added
     */
    private HibernateQueryParameter addQueryParameter(SearchCriterion criterion,
                                                      StringBuilder queryString,
                                                      String tableAlias) {
        // Alias-taking form that always skips Custom Field criteria.
        return addQueryParameter(criterion, queryString, true, tableAlias);
    }

    /**
     * Nested search can use this to indicate whether to skip Custom Fields.
     *
     * @param criterion         the criterion to add
     * @param queryString       the query string to add to
     * @param skipCustomFields  true to skip Custom Field criteria; false otherwise
     * @param tableAlias the table alias to use
     * @return the Hibernate query parameter that was set, or null if none was added
     */
    private HibernateQueryParameter addQueryParameter(SearchCriterion criterion,
                                                      StringBuilder queryString,
                                                      boolean skipCustomFields,
                                                      String tableAlias) {
        // A criterion is added when skipping is off or it is not a Custom Field; only a skipped
        // Custom Field returns null.
        if (!skipCustomFields || !criterion.getSearchCriterionType().equals(
                SearchCriterionType.CUSTOM_FIELD)) {
            // Each added criterion takes the next parameter name, so names stay unique across all
            // and calls on this builder.
            final HibernateQueryParameter hibernateQueryParameter =
                    new HibernateQueryParameter(getNextParameterName());

            hibernateQueryParameter.setOperator(criterion.getOperator());
            hibernateQueryParameter.setValue(criterion.getValue());
            // The parameter is registered before its clause is written, so the name in the text
            // always matches a registered parameter.
            addParameter(hibernateQueryParameter);
            queryString.append(getClause(criterion, hibernateQueryParameter, tableAlias));

            return hibernateQueryParameter;
        } else {
            return null;
        }
    }

    /**
     * Appends one criterion without a null check and without skipping Custom Fields, so a
     * parameter is always registered even for boolean types whose clause does not use it.
     */
    public void and(SearchCriterion searchCriterion, String tableAlias) {
        final HibernateQueryParameter hibernateQueryParameter =
                new HibernateQueryParameter(getNextParameterName());

        hibernateQueryParameter.setOperator(searchCriterion.getOperator());
        hibernateQueryParameter.setValue(searchCriterion.getValue());
        addParameter(hibernateQueryParameter);

        final StringBuilder queryString = new StringBuilder(BUFFER_SIZE);

        queryString.append(getQueryString());
        queryString.append(STRINGS[0]);
        queryString.append(getClause(searchCriterion, hibernateQueryParameter, tableAlias));
        queryString.append("");
        setQueryString(queryString.toString());
    }

    public String getClause(SearchCriterion searchCriterion,
                            HibernateQueryParameter hibernateQueryParameter,
                            String tableAlias) {
        // String concatenation turns the parameter name into the text used inside the clause.
        return getClause(searchCriterion, "" + hibernateQueryParameter.getName(),
                tableAlias);
    }

    public String getClause(SearchCriterion searchCriterion, String name, String tableAlias) {
        final SearchType searchType = searchCriterion.getOperator();
        final StringBuilder queryString = new StringBuilder(BUFFER_SIZE);
        // Case folding applies only when the criterion asks for it and its value is a String; a
        // case-insensitive Integer value compares as written.
        final boolean isCaseInsensitive = searchCriterion.isCaseInsensitive()
                && (searchCriterion.getValue() instanceof String);
        final String fullFieldName = getFullSearchFieldName(searchCriterion, tableAlias);

        // The three pattern types always use the upper-case comparison whatever the case flag;
        // case-insensitive EQUALS is caught here, so the later EQUALS branch handles only the
        // case-sensitive form.
        if (searchType.equals(SearchType.BEGINS_WITH)
                || searchType.equals(SearchType.ENDS_WITH)
                || searchType.equals(SearchType.CONTAINS)
                || (searchType.equals(SearchType.EQUALS) && isCaseInsensitive)) {
            appendUpperCompare(queryString, fullFieldName, STRINGS[14], name);
            return queryString.toString();
        }

        if (searchType.equals(SearchType.LESS_THAN)) {
            if (isCaseInsensitive) {
                appendUpperCompare(queryString, fullFieldName, STRINGS[12], name);
                return queryString.toString();
            }

            appendCompare(queryString, fullFieldName, STRINGS[12], name);
            return queryString.toString();
        }

        // IS and case-sensitive EQUALS write the same operator fragment, STRINGS[19].
        if (searchType.equals(SearchType.IS)) {
            if (isCaseInsensitive) {
                appendUpperCompare(queryString, fullFieldName, STRINGS[19], name);
                return queryString.toString();
            }

            appendCompare(queryString, fullFieldName, STRINGS[19], name);
            return queryString.toString();
        }

        if (searchType.equals(SearchType.GREATER_THAN)) {
            if (isCaseInsensitive) {
                appendUpperCompare(queryString, fullFieldName, STRINGS[8], name);
                return queryString.toString();
            }

            appendCompare(queryString, fullFieldName, STRINGS[8], name);
            return queryString.toString();
        }

        if (searchType.equals(SearchType.EQUALS)) {
            appendCompare(queryString, fullFieldName, STRINGS[19], name);
            return queryString.toString();
        }

        // IN writes the parameter name before the field, with the negation fragment between them
        // when the criterion is negated.
        if (searchType.equals(SearchType.IN)) {
            queryString.append(name);

            if (searchCriterion.isNegated()) {
                queryString.append(STRINGS[10]);
            }

            queryString.append(STRINGS[13]);
            queryString.append(fullFieldName);
            queryString.append("");
            return queryString.toString();
        }

        // INVERSE_IN keeps the usual field-first order and has no negated form.
        if (searchType.equals(SearchType.INVERSE_IN)) {
            queryString.append(fullFieldName);
            queryString.append(STRINGS[9]);
            queryString.append(name);
            queryString.append("");
            return queryString.toString();
        }

        // Boolean types write no parameter name, so the parameter registered by the caller is not
        // referenced in the clause.
        if (searchType.isBoolean()) {
            queryString.append(STRINGS[18]);
            queryString.append(getFullSearchFieldName(searchCriterion, tableAlias));
            queryString.append("");
            // Custom Field criteria use different closing fragments from plain criteria; within
            // each kind FALSE gets one fragment and every other boolean type the other.
            if (searchCriterion instanceof CustomFieldSearchCriterionImpl) {
                if (searchType == SearchType.FALSE) {
                    queryString.append(STRINGS[15]);
                } else {
                    queryString.append(STRINGS[17]);
                }
            } else {
                if (searchType == SearchType.FALSE) {
                    queryString.append(STRINGS[11]);
                } else {
                    queryString.append(STRINGS[16]);
                }
            }
            return queryString.toString();
        }

        // Any operator not matched above is rejected, and the search type is passed into the log
        // message.
        throw new TelviRoInvalidArgumentException(getLogProxy()
                .logString(LogMessages.INVALID_SEARCH_TYPE, new Object[]{searchType}));
    }

    private String getFullSearchFieldName(SearchCriterion searchCriterion, String tableAlias) {
        // A field already qualified by the alias is returned unchanged, so alias "a" with field
        // "a.name" gives "a.name" and no double prefix.
        if (searchCriterion.getSearchFieldName().startsWith(tableAlias + '.')) {
            return searchCriterion.getSearchFieldName();
        }

        StringBuilder fullFieldName = new StringBuilder();

        // A qualifier is added only when the entity has a non-empty name; then a non-empty alias
        // wins over the entity name.
        if ((getEntityName() != null) && (getEntityName().length() > 0)) {
            if (!StringUtility.isEmptyString(tableAlias)) {
                fullFieldName.append(tableAlias);
            } else {
                fullFieldName.append(getEntityName());
            }

            fullFieldName.append("");
        }

        fullFieldName.append(searchCriterion.getSearchFieldName());

        return fullFieldName.toString();
    }

    /**
     * Appends a searchCriteria to the query string in AND fashion.
     *
     * @param searchCriteria the criteria to append
     */
    @Override
    public void and(SearchCriteria searchCriteria) {
        // Same guard as the alias version: null or empty criteria throw before any change is made.
        if (searchCriteria == null || searchCriteria.isEmpty()) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(LogMessages.INVALID_CRI, new Object[0]));
        }

        final StringBuilder query = new StringBuilder(BUFFER_SIZE);

        query.append(getQueryString());
        query.append(STRINGS[0]);
        // Unlike the alias version, nested containers are expanded here and the two-argument
        // addQueryParameter is used.
        appendCriteria(searchCriteria, query);
        query.append(STRINGS[1]);

        String finalQuery = query.toString();
        // When the built text ends with the fragment at STRINGS[2], its last eight characters are
        // removed before storing.
        if (finalQuery.endsWith(STRINGS[2])) {
            finalQuery = finalQuery.substring(0, finalQuery.length() - 8);
        }

        setQueryString(finalQuery);
    }

    /**
     * Appends every criterion of the given criteria to the query, nested containers included.
     *
     * @param searchCriteria the criteria to append
     * @param query the StringBuilder to append to
     */
    public void appendCriteria(SearchCriteria searchCriteria, StringBuilder query) {
        Iterator i = searchCriteria.getSearchCriterion().iterator();

        while (i.hasNext()) {
            SearchCriterion searchCriterion = (SearchCriterion) i.next();

            // Only the exact container class is expanded; a subclass is handled as an ordinary
            // criterion.
            if (searchCriterion.getClass().equals(SearchCriteriaContainerImpl.class)) {
                SearchCriteriaContainerImpl scci =
                        (SearchCriteriaContainerImpl) searchCriterion;
                appendCriteriaContainer(scci, query);

                if (i.hasNext()) {
                    // The separator comes from the outer criteria, while clauses inside the
                    // container use the container's own separator through the recursive call.
                    query.append(getCriteriaClause(searchCriteria));
                }
                continue;
            }

            // As in the alias version, a null result means nothing was written, so no separator
            // follows.
            if (addQueryParameter(searchCriterion, query) != null) {
                if (i.hasNext()) {
                    query.append(getCriteriaClause(searchCriteria));
                }
            }
        }
    }

    /**
     * Method appends an entire SearchCriteria block that is encapsulated in the given
     * SearchCriteriaContainerImpl.
     *
     * @param searchCriteriaContainer - the SearchCriteriaContainerImpl to append
     * @param query - the StringBuilder to append to
     */
    private void appendCriteriaContainer(SearchCriteriaContainerImpl searchCriteriaContainer,
                                         StringBuilder query) {
        // The container's value is cast to SearchCriteria, so any other value type raises
        // ClassCastException.
        SearchCriteria criteria = (SearchCriteria) searchCriteriaContainer.getValue();

        // A container without criteria writes nothing, not even its enclosing fragments.
        if (!criteria.hasCriterion()) {
            return;
        }

        // Nested output is wrapped between the fragments at STRINGS[3] and STRINGS[4], keeping the
        // inner separator's grouping apart from the outer one.
        query.append(STRINGS[3]);
        appendCriteria(criteria, query);
        query.append(STRINGS[4]);
    }

    /**
     * Filled once by the static initializer below and read by index throughout the class; all
     * twenty slots are set before any instance exists.
     */
    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        // Each pass of the loop below produces one entry, so twenty passes fill indices 0 through
        // 19.
        String[] strings = new String[20];
        String temp = "";
        int idx = 0;
        int con = -1;
        char[] chars;
        int charsLength;
        decode:
        for (; ;) {
            // con counts passes and selects the switch case; it advances before the decoding step.
            con++;
            chars = temp.toCharArray();
            charsLength = chars.length;
            for (int i = 0; charsLength > i; i++) {
                // Each character is XORed with one of five fixed values chosen by its position
                // modulo 5, so the key repeats every five characters.
                chars[i] = ((char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2
                        ? i % 5 != 3 ? 116 : 78 : 54 : 18 : 99)));
            }
            // Interning makes equal entries share one String instance.
            temp = new String(chars).intern();
            // Each case stores the result at idx, clears temp and moves idx to the next slot, so
            // con and idx advance in step.
            switch (con) {
                case 0:
                    strings[idx] = temp;
                    temp = "";
                    idx = 1;
                    break;
                case 1:
                    strings[idx] = temp;
                    temp = "";
                    idx = 2;
                    break;
                case 2:
                    strings[idx] = temp;
                    temp = "";
                    idx = 3;
                    break;
                case 3:
                    strings[idx] = temp;
                    temp = "";
                    idx = 4;
                    break;
                case 4:
                    strings[idx] = temp;
                    temp = "";
                    idx = 5;
                    break;
                case 5:
                    strings[idx] = temp;
                    temp = "";
                    idx = 6;
                    break;
                case 6:
                    strings[idx] = temp;
                    temp = "";
                    idx = 7;
                    break;
                case 7:
                    strings[idx] = temp;
                    temp = "";
                    idx = 8;
                    break;
                case 8:
                    strings[idx] = temp;
                    temp = "";
                    idx = 9;
                    break;
                case 9:
                    strings[idx] = temp;
                    temp = "";
                    idx = 10;
                    break;
                case 10:
                    strings[idx] = temp;
                    temp = "";
                    idx = 11;
                    break;
                case 11:
                    strings[idx] = temp;
                    temp = "";
                    idx = 12;
                    break;
                case 12:
                    strings[idx] = temp;
                    temp = "";
                    idx = 13;
                    break;
                case 13:
                    strings[idx] = temp;
                    temp = "";
                    idx = 14;
                    break;
                case 14:
                    strings[idx] = temp;
                    temp = "";
                    idx = 15;
                    break;
                case 15:
                    strings[idx] = temp;
                    temp = "";
                    idx = 16;
                    break;
                case 16:
                    strings[idx] = temp;
                    temp = "";
                    idx = 17;
                    break;
                case 17:
                    strings[idx] = temp;
                    temp = "";
                    idx = 18;
                    break;
                case 18:
                    strings[idx] = temp;
                    temp = "";
                    idx = 19;
                    break;
                case 19:
                    strings[idx] = temp;
                    // The array is published only after its last entry is written, and the labeled
                    // break ends the loop.
                    STRINGS = strings;
                    break decode;
            }
        }
    }

    /**
     * Used by the exception paths to build log-backed messages.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

}
