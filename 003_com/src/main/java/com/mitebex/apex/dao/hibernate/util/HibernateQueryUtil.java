package com.mitebex.apex.dao.hibernate.util;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.GroupSearchFieldName;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

/**
 * HibernateQueryUtil is an object that manages everything that might be needed to perform a JPA/Hibernate query. It
 * contains helper methods to create a query string, assign parameters, set first results, set max result, order lists,
 * etc...
 * There are two ways to use this query.
 * 1) An entity or super class can extend this class. Be sure to pass the entity class and session to constructor.
 * OR
 * 2) Use the parameterless constructor and set the fields in the class through the setters.
 *
 */
@SuppressWarnings({ "PMD.ExcessivePublicCount" })
public class HibernateQueryUtil {
    public static final String ESCAPE_CHAR =  "";
    final private static String[] STRINGS = new String[]{
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        };

    private static final String SELECT = "";
    private static final String DISTINCT = "";
    private static final String COUNT = "";
    private static final String QUERY_ALIAS = "";
    private static final String EQ = "";
    private static final String LIKE = "";

    private static final int IN_CLAUSE_MAX_PARAMS = 1000;
    /** Post-fix for parameters in an In Clause */
    private static final String IN_CLAUSE_PARAM_POSTFIX = "";

    private List<HibernateQueryParameter> parameterList;
    private String entityName;
    private List<String> columnsToOrder;
    private boolean upperOrderColumns;
    private StringBuilder stringBuilder;

    private Class entityClass;
    private boolean useAlias, selectDistinct, includeSelect;
    private boolean useEntityNameInOrderBy;
    private boolean includeOrderColumnsInSelect;
    private int firstResult, maxResults;
    private Session session;

    final private LogProxy logProxy = new LogProxy(getClass());

    /** No Arg Constructor */
    public HibernateQueryUtil() {
        parameterList = new ArrayList<HibernateQueryParameter>();
        stringBuilder = new StringBuilder(128);
        entityName = "";
        useAlias = true;
        selectDistinct = false;
        includeSelect = false;
        upperOrderColumns = true;
        useEntityNameInOrderBy = true;
        includeOrderColumnsInSelect = true;
        firstResult = -1;
        maxResults = -1;
    }

    /**
     * Generate a Hibernate Query Utility class by passing in the entity class.
     * @param c Entity Class
     */
    public HibernateQueryUtil(Class c) {
        this();
        setEntityClass(c);
        this.initializeQueryString();
    }

    /**
     * Generate a Hibernate Query Utility class by passing in the entity class.
     * @param c The class
     * @param session The session
     */
    public HibernateQueryUtil(Class c, Session session) {
        this(c);
        setHibernateSession(session);
    }

    /** Initialize the query string with the type and query alias of the entity */
    public void initializeQueryString() {
        setQueryString(STRINGS[38] + getEntityClass().getCanonicalName() + STRINGS[37]
        		+ getEntityName() + STRINGS[39]);
    }

    /**
     * Convenience method to run a search criteria list
     * @param criteria The search criterion
     * @return list
     */
    public List list(SearchCriteria criteria) {
        if (criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)) {
            and(criteria);
            if (flag) {
            	or(criteria);
            }
        } else {
            or(criteria);
        }
        return list();
    }

    /**
     * Convenience method to run a search criteria list
     * @return list
     */
    public List list() {
        return getQuery().list();
    }

    /**
     * Set the first result
     *
     * @param firstResult First Result location
     */
    public void setFirstResult(int firstResult) {
        this.firstResult = firstResult;
    }

    /**
     * Set the max results
     *
     * @param maxResults Result Count
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public boolean isUseEntityNameInOrderBy() {
		return useEntityNameInOrderBy;
	}

	public void setUseEntityNameInOrderBy(boolean useEntityNameInOrderBy) {
		this.useEntityNameInOrderBy = useEntityNameInOrderBy;
	}

    /**
     * Make sure the criteria is valid and of all/any then return appropriate clause value.
     *
     * @param criteria The criteria  Must not be null or empty.
     * @return the clause word to use
     */
    public String getCriteriaClause(SearchCriteria criteria) {
        // Validate search criteria
        if (criteria == null || criteria.isEmpty()) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
        }
        // All criteria must match
        if (criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)) {
            return STRINGS[4];
        }
        // return with or
        return STRINGS[30];
    }

    /**
     * And a search criteria to the search Basically this will take every and "found" field with the specific type and
     * new up a query clause with correct parameters.
     *
     * @param criteria The search criterion
     */
    public void and(SearchCriteria criteria) {
        if (criteria == null || criteria.isEmpty()) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
        }
        // Combine the search clause
        final StringBuilder andCriteriaQuery = new StringBuilder(512);
        andCriteriaQuery.append(getQueryString());
        final String criteriaClause = STRINGS[7];
        andCriteriaQuery.append(criteriaClause);
        buildCriteriaQuery(andCriteriaQuery, criteria);
        andCriteriaQuery.append("");
        setQueryString(andCriteriaQuery.toString());
    }

    protected void buildCriteriaQuery(StringBuilder andCriteriaQuery, SearchCriteria criteria) {
        final boolean flag;
        flag=HibernateQueryUtil.flag;
        if (criteria.hasCriteria()) {
            for (Iterator it = criteria.getSearchCriteria().iterator(); it.hasNext(); ) {
                andCriteriaQuery.append(STRINGS[5]);
                final SearchCriteria subCrit = (SearchCriteria) it.next();
                buildCriteriaQuery(andCriteriaQuery, subCrit);
                andCriteriaQuery.append(STRINGS[6]);
                if (it.hasNext() || criteria.hasCriterion()) {
                    andCriteriaQuery.append(getCriteriaClause(criteria));
                    if (flag) {
                    	break;
                    }
                }
            }
        }

        // Build categories and conditions query
        // Build arrays for each category and condition
        final StringBuilder tempQ = new StringBuilder();
        for (SearchCriterion sc : criteria.getSearchCriterion()) {
            final String criteriaQuery = getClause(sc, addQueryParameter(sc));
            if (criteriaQuery != null && !criteriaQuery.isEmpty()) {
                if (tempQ.length() != 0) {
                    tempQ.append(getCriteriaClause(criteria));
                }
                tempQ.append(criteriaQuery);
            }
            if (flag) {break;}
        }
        andCriteriaQuery.append(tempQ.toString());
    }

    protected HibernateQueryParameter addQueryParameter(SearchCriterion sc) {
        return addQueryParameter(sc, true);
    }

    private HibernateQueryParameter addQueryParameter(SearchCriterion sc, boolean checkApex) {
        if (checkApex && sc.getSearchCriterionType().equals(SearchCriterionType.CUSTOM_FIELD)) {
            return null;
        }
        final HibernateQueryParameter hp = new HibernateQueryParameter(getNextParameterName());
        hp.setOperator(sc.getOperator());
        hp.setValue(sc.getValue());
        hp.setEscapeWildcards(sc.isEscapeWildcards());
        addParameter(hp);
        return hp;
    }

    /**
     * Or a search criteria to the search Basically this will take every or "found" field with the specific type and new
     * up a query clause with correct parameters.
     *
     * @param criteria The criterion
     */
    public void or(SearchCriteria criteria) {
    	final boolean flag;
        flag=HibernateQueryUtil.flag;
        if (criteria == null || criteria.isEmpty()) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
        }

        // Combine the search clause
        final StringBuilder orCriteriaQuery = new StringBuilder(512);
        orCriteriaQuery.append(getQueryString());

        // Build categories and conditions query
        // Build arrays for each category and condition
        final StringBuilder tempQ = new StringBuilder();
        for (SearchCriterion sc : criteria.getSearchCriterion()) {
            final String criteriaQuery = getClause(sc, addQueryParameter(sc, false));
            if (criteriaQuery != null && !criteriaQuery.isEmpty()) {
                if (tempQ.length() != 0) {
                    tempQ.append(getCriteriaClause(criteria));
                }
                tempQ.append(criteriaQuery);
            }
            if (flag) {break;}
        }

        if (tempQ.length() > 0) {
            orCriteriaQuery.append(STRINGS[0]);
            orCriteriaQuery.append(tempQ.toString());
            orCriteriaQuery.append("");
        }
        setQueryString(orCriteriaQuery.toString());
    }

    /**
     * And a search criterion to the query string.
     *
     * @param criterion The search criterion
     */
    public void and(SearchCriterion criterion) {
        if (criterion == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
        }
        final HibernateQueryParameter hp = new HibernateQueryParameter(getNextParameterName());
        hp.setOperator(criterion.getOperator());
        hp.setValue(criterion.getValue());
        hp.setEscapeWildcards(criterion.isEscapeWildcards());
        addParameter(hp);

        // Combine the search clause
        final StringBuilder andCriterionQuery = new StringBuilder(512);
        andCriterionQuery.append(getQueryString());
        final String criterionQuery = getClause(criterion, hp);
        if (criterionQuery != null && !criterionQuery.isEmpty()) {
            andCriterionQuery.append(STRINGS[7]);
            andCriterionQuery.append(criterionQuery);
            andCriterionQuery.append("");
        }
        setQueryString(andCriterionQuery.toString());
    }

    /**
     * Or an individual search criterion to the query string.
     *
     * @param criterion The search criterion
     */
    public void or(SearchCriterion criterion) {
        if (criterion == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
        }
        final HibernateQueryParameter hp = new HibernateQueryParameter(getNextParameterName());
        hp.setOperator(criterion.getOperator());
        hp.setValue(criterion.getValue());
        hp.setEscapeWildcards(criterion.isEscapeWildcards());
        addParameter(hp);

        // Combine the search clause
        final StringBuilder andCriterionQuery = new StringBuilder(512);
        andCriterionQuery.append(getQueryString());
        final String criterionQuery = getClause(criterion, hp);
        if (criterionQuery != null && !criterionQuery.isEmpty()) {
            andCriterionQuery.append(STRINGS[0]);
            andCriterionQuery.append(criterionQuery);
            andCriterionQuery.append("");
        }
        setQueryString(andCriterionQuery.toString());
    }

    /**
     * Add an and clause to the query string.
     *
     * @param andClause The and clause
     */
    public void and(String andClause) {
        and(andClause, true);
    }

    /**
     * Add an and clause to the query string.  Pass a wrap of true to wrap the clause.
     *
     * @param andClause  The and clause
     * @param wrap       Boolean flag indicating whether to wrap the clause
     */
    public void and(String andClause, boolean wrap) {
        getStringBuilder().append(STRINGS[4]);
        addClause(andClause, wrap);
    }

    /**
     * Add an or clause to the query string.
     *
     * @param orClause The or clause
     */
    public void or(String orClause) {
        or(orClause, true);
    }

    /**
     * Add an or clause to the query string.
     *
     * @param orClause   The Or clause
     * @param wrap       Boolean flag indicating whether to wrap the clause
     */
    public void or(String orClause, boolean wrap) {
        getStringBuilder().append(STRINGS[30]);
        addClause(orClause, wrap);
    }

    /**
     * Add a clause to the current query string.
     *
     * @param clause     The hql to add
     * @param wrap       Boolean flag indicating whether to wrap the clause
     */
    public void addClause(String clause, boolean wrap) {
        if (clause == null || clause.trim().isEmpty()) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CLAUSE));
        }
        if (wrap) {
            getStringBuilder().append("");
        }
        getStringBuilder().append(clause);
        if (wrap) {
            getStringBuilder().append("");
        }
    }

    /**
     * Get a clause -- convenience method that extrapolates the field name.
     *
     * @param criterion The search criterion
     * @param qp        The query parameter
     * @return The sql fragment
     */
    public String getClause(SearchCriterion criterion, HibernateQueryParameter qp) {
        if (qp == null) {
            return null;
        }
        return getClause(criterion, "" + qp.getName());
    }

    protected void appendCompare(StringBuilder builder, String left, String op, String right) {
        appendCompare(builder, left, op, right, false);
    }

    protected void appendCompare(StringBuilder b, String left, String op, String right, boolean escape) {
    	b.append(left);
    	b.append(" ");
    	b.append(op);
    	b.append(" ");
    	if (escape) {
    		b.append(right);
        	b.append(STRINGS[15]);
        	b.append("");
        	b.append("");
        	if (!flag) return;
        	b.append(right);
    	} else {
    		b.append(right);
    	}
    }

    protected String appendUpper(String right) {
        final StringBuilder r = new StringBuilder();
        r.append(STRINGS[1]);
        r.append(right);
        r.append("");
        return r.toString();
    }

    protected String appendLower(String right) {
        final StringBuilder r = new StringBuilder();
        r.append(STRINGS[36]);
        r.append(right);
        r.append("");
        return r.toString();
    }

    protected void appendUpperCompare(StringBuilder b, String left, String right, String op) {
        appendUpperCompare(b, left, right, op, false);
    }

    protected void appendUpperCompare(StringBuilder b, String left, String right, String op, boolean escape) {
    	appendCompare(b, appendUpper(left), right, appendUpper(op), escape);
    }

    protected void appendLowerCompare(StringBuilder b, String left, String right, String op) {
    	appendCompare(b, left, right, appendLower(op));
    }

    /**
     * Get a generated clause based on the criterion passed in.
     *
     * @param criterion The search criterion
     * @param p         The query parameter
     * @return The clause.
     */

    public String getClause(SearchCriterion criterion, String p) {
    	final boolean flag;
        flag=HibernateQueryUtil.flag;
        final SearchType type = criterion.getOperator();
        final StringBuilder clause = new StringBuilder(256);
        final boolean caseInsensitive;
        caseInsensitive = criterion.isCaseInsensitive();
        final Object value = criterion.getValue();
        final boolean valueIsString = value instanceof String && !((String) value).matches(STRINGS[26]);
        final boolean useUpperCase;
        useUpperCase = caseInsensitive && valueIsString;
        final boolean escapeWildcards;
        escapeWildcards = criterion.isEscapeWildcards();
        String searchFieldName = getFullSearchFieldName(criterion);

        buildClause:
        {
            if (type == SearchType.BEGINS_WITH || type == SearchType.ENDS_WITH || type == SearchType.CONTAINS || type == SearchType.EQUALS && useUpperCase) {
                final String operator = type == SearchType.EQUALS ? EQ : LIKE;
                final String psName = criterion.getSearchFieldName();
                searchFieldName = type == SearchType.BEGINS_WITH || type == SearchType.ENDS_WITH || type == SearchType.CONTAINS ?
                        STRINGS[25] + searchFieldName + STRINGS[20] : searchFieldName;
                final boolean groupNameLowerCase = valueIsString && type == SearchType.EQUALS
                        && psName.equals(GroupSearchFieldName.NAME.getAccessorName());
                final boolean userIdSearch = psName.equals(PersonSearchFieldName.USER_ID.getAccessorName());
                compare:
                {
                    if (groupNameLowerCase || userIdSearch) {
                        appendLowerCompare(clause, searchFieldName, operator, p);
                        if (!flag) {
                        	break compare;
                        }
                    }
                    if (useUpperCase) {
                    	appendUpperCompare(clause, searchFieldName, operator, p, escapeWildcards);
                    	if (flag) {
                        	appendCompare(clause, searchFieldName, operator, p, escapeWildcards);
                    	}
                    } else {
                    	appendCompare(clause, searchFieldName, operator, p, escapeWildcards);
                    }
                }
                if (!flag) {
                	break buildClause;
                }
            }

            if (type == SearchType.LESS_THAN) {
                final String operator = (STRINGS[29]);
                if (useUpperCase) {
                    appendUpperCompare(clause, searchFieldName, operator, p);
                    if (flag) {
                    	appendCompare(clause, searchFieldName, operator, p);
                    }
                } else {
                	appendCompare(clause, searchFieldName, operator, p);
                }
                if (!flag) {
                	break buildClause;
                }
            }

            if (type == SearchType.IS) {
                final String operator = EQ;
                if (useUpperCase) {
                    appendUpperCompare(clause, searchFieldName, operator, p);
                    if (flag) {
                    	appendCompare(clause, searchFieldName, operator, p);
                    }
                } else {
                	appendCompare(clause, searchFieldName, operator, p);
                }
                if (!flag) {
                	break buildClause;
                }
            }

            if (type == SearchType.GREATER_THAN) {
                final String operator = (STRINGS[28]);
                if (useUpperCase) {
                    appendUpperCompare(clause, searchFieldName, operator, p);
                    if (flag) {
                    	appendCompare(clause, searchFieldName, operator, p);
                    }
                } else {
                	appendCompare(clause, searchFieldName, operator, p);
                }
                if (!flag) {
                	break buildClause;
                }
            }

            if (type == SearchType.EQUALS) {
            	appendCompare(clause, searchFieldName, EQ, p);
                if (!flag) {
                	break buildClause;
                }
            }

            if (type == SearchType.NOT_EQUALS) {
            	appendCompare(clause, searchFieldName, STRINGS[27], p);
                if (!flag) {
                	break buildClause;
                }
            }

            if (type == SearchType.IN) {
                clause.append(p);
                // Check for a negated criterion
                if (criterion.isNegated()) {
                    clause.append(STRINGS[23]);
                }
                clause.append(STRINGS[17]);
                clause.append(searchFieldName);
                clause.append("");
                if (!flag) {
                	break buildClause;
                }
            }

            //This is for the inverse owner case
            if (type == SearchType.INVERSE_IN) {
                clause.append(searchFieldName);
                clause.append(STRINGS[19]).append(p).append("");
                if (!flag) {
                	break buildClause;
                }
            }

            if (type.isBoolean()) {
                if (criterion instanceof CustomFieldSearchCriterionImpl) {
                    if (type == SearchType.FALSE) {
                    	clause.append(appendUpper(searchFieldName));
                    	clause.append(STRINGS[21]);
                    	if (!flag) {
                        	break buildClause;
                    	}
                    }
                    clause.append(appendUpper(searchFieldName));
                    clause.append(STRINGS[22]);
                    if (!flag) {
                    	break buildClause;
                    }
                }
                if (type == SearchType.FALSE) {
                	clause.append(searchFieldName);
                	clause.append(STRINGS[24]);
                	if (!flag) {
                    	break buildClause;
                	}
                }
                clause.append(searchFieldName);
                clause.append(STRINGS[18]);
                if (!flag) {
                	break buildClause;
                }
            }
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SEARCH_TYPE));
        }

        final String result = clause.toString();
        if (TelviRoObject.z) {
        	HibernateQueryUtil.flag = !flag;
        }
        return result;
    }

    /**
     * Convenience method that appends the passed hibernate order by to the end of the current query string. Use the
     * Order.asc('propertyName') and Order.desc('propertyName') services to setup the variable
     *
     * @param order         Passed order, eg. Order.asc('userId') or Order.desc('userName')
     */
    public void orderBy(Order order) {

        final StringBuilder orderByQuery = new StringBuilder(512);
        orderByQuery.append(getQueryString());
        orderByQuery.append(STRINGS[3]);
        if (isUseEntityNameInOrderBy() && !StringUtility.isEmptyString(getEntityName()) && order.toString().indexOf('.') < 0) {
          orderByQuery.append(getEntityName());
          orderByQuery.append("");
        }
        orderByQuery.append(order.toString());
        setQueryString(orderByQuery.toString());
    }

    /**
     * Convenience method that appends the passed order by list to the end of the current query.
     *
     * @param orderList   The list of order by fields.
     * @param sortOrder   The sort order flag.
     */
    public void orderBy(List<String> orderList, boolean sortOrder) {
        orderBy(orderList, sortOrder, false);
    }

    /**
     * Convenience method that appends the passed order by list to the end of the current query held by the HQB object.
     *
     * @param orderList   The list of order by fields.
     * @param sortOrder   The sort order flag.
     * @param upper       The upper cases properties flag.
     */
    public void orderBy(List<String> orderList, boolean sortOrder, boolean upper) {
        final boolean flag;
        flag=HibernateQueryUtil.flag;
        if (orderList.size() <= 0) {
            return;
        }

        final StringBuilder orderByQuery = new StringBuilder(512);
        orderByQuery.append(getQueryString());
        orderByQuery.append(STRINGS[3]);
        for (Iterator<String> i = orderList.iterator(); i.hasNext(); ) {
            final String propertyName = i.next();
            if (upper) {
                orderByQuery.append(STRINGS[11]);
            }
            if (isUseEntityNameInOrderBy() && !StringUtility.isEmptyString(getEntityName()) && propertyName.indexOf('.') < 0) {
              orderByQuery.append(getEntityName());
              orderByQuery.append("");
            }
            orderByQuery.append(propertyName);
            if (upper) {
                orderByQuery.append("");
            }
            if (sortOrder) {
                orderByQuery.append(STRINGS[8]);
                if (flag) {
                	orderByQuery.append(STRINGS[10]);
                }
            } else {
                orderByQuery.append(STRINGS[10]);
            }
            if (i.hasNext()) {
                orderByQuery.append(STRINGS[9]);
            }
            if (flag) {
            	break;
            }
        }
        setQueryString(orderByQuery.toString());
        setColumnsToOrder(orderList);
        setUpperOrderColumns(upper);
    }

    /**
     * Obtain a count query from the current query utility.
     *
     * @return The count query.
     */
    public Query getCountQuery() {
        return getQuery(true);
    }

    /**
     * Obtain a query from the current query utility.
     *
     * @return The query.
     */
    public Query getQuery() {
        return getQuery(false);
    }

    private Query getQuery(boolean isCountQuery) {
    	final boolean flag;
        flag=HibernateQueryUtil.flag;
        final Query query = getHibernateSession().createQuery(getQueryString(isIncludeSelect(), isCountQuery));

        if (!isCountQuery && firstResult >= 0) {
            query.setFirstResult(firstResult);
        }
        if (!isCountQuery && maxResults >= 0) {
            query.setMaxResults(maxResults);
        }

        // Iterate through all the parameters.
        for (HibernateQueryParameter queryParameter : getParameters()) {
        	// Boolean operators are written into the clause and take no parameter.
            if (queryParameter.getOperator().isBoolean() && !flag) {
            	continue;
            }
            if (queryParameter.isEntityCollection()) {
            	query.setParameterList(queryParameter.getName(), queryParameter.getCollectionValue().toArray());
            	if (!flag) {
            		continue;
            	}
            }
            if (queryParameter.isString()) {
                query.setParameter(queryParameter.getName(), queryParameter.getStringParameter());
                if (flag) {
                	query.setParameter(queryParameter.getName(), queryParameter.getValue());
                }
            } else {
                query.setParameter(queryParameter.getName(), queryParameter.getValue());
            }
            if (flag) {
            	break;
            }
        }
        return query;
    }

    /**
     * Convenience method to get query string.
     *
     * @return The query string.
     */
    public String getQueryString() {
        return getQueryString(false, false);
    }

    /**
     * Acquire the query string, optionally prefixed with the select clause.
     *
     * @param includeSelectClause      Select flag
     * @param countOnly                Select just count of rows flag
     * @return The query string.
     */
    public String getQueryString(boolean includeSelectClause, boolean countOnly) {
        if (includeSelectClause || countOnly) {
            return getSelectClause(countOnly) + getStringBuilder().toString();
        } else {
            return getStringBuilder().toString();
        }
    }

    private String getSelectClause(boolean countOnly) {
    	final boolean flag;
        flag=HibernateQueryUtil.flag;
        final StringBuffer result = new StringBuffer(SELECT);

        if (countOnly) {
            result.append(STRINGS[14]);
        }
        if (selectDistinct) {
            result.append(DISTINCT);
        }
        result.append(getEntityName());
        if (countOnly) {
            result.append("");
        }

        if (!countOnly && includeOrderColumnsInSelect && getColumnsToOrder() != null) {
            for (String column : getColumnsToOrder()) {
                result.append(',');
                if (isUpperOrderColumns()) {
                    result.append(STRINGS[11]);
                }
                if (column.indexOf('.') == -1) {
                    result.append(getEntityName());
                    result.append("");
                }
                result.append(column);
                if (isUpperOrderColumns()) {
                    result.append("");
                }
                if (flag) {
                	break;
                }
            }
        }
        result.append(" ");
        return result.toString();
    }

    /**
     * Set the query String. This method should be used with caution since it will overwrite the previous
     * queryString.
     *
     * @param s The query string.
     */
    public void setQueryString(String s) {
        final StringBuilder sb;
        sb = new StringBuilder(128);
        sb.append(s);
        setStringBuilder(sb);
    }

    private StringBuilder getStringBuilder() {
        return stringBuilder;
    }

    public void setStringBuilder(StringBuilder sb) {
        this.stringBuilder = sb;
    }

    /**
     * Add a parameter.
     *
     * @param parameter The parameter.
     */
    public void addParameter(HibernateQueryParameter parameter) {
        getParameters().add(parameter);
    }

    private List<HibernateQueryParameter> getParameters() {
        return parameterList;
    }

    public void setHibernateSession(Session session) {
        this.session = session;
    }

    public Session getHibernateSession() {
        return session;
    }

    public void setEntityClass(Class entityClass) {
        this.entityClass = entityClass;
        initializeQueryString();
    }

    public Class getEntityClass() {
        return entityClass;
    }

    public String getNextParameterName() {
        return STRINGS[2] + getParameters().size();
    }

    public String getEntityName() {
        if (useAlias) {
            return QUERY_ALIAS;
        }
        return entityName;
    }

    public boolean isUseAlias() {
        return useAlias;
    }

    public void setUseAlias(boolean useAlias) {
        this.useAlias = useAlias;
    }

    public boolean isSelectDistinct() {
        return selectDistinct;
    }

    public void setSelectDistinct(boolean selectDistinct) {
        this.selectDistinct = selectDistinct;
        if (selectDistinct) {
            setIncludeSelect(true);
        }
    }

    public boolean isIncludeSelect() {
        return includeSelect;
    }

    public void setIncludeSelect(boolean includeSelect) {
        this.includeSelect = includeSelect;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Build in clause for hql -- Splits condition if the number of elements in list is greater than
     * IN_CLAUSE_MAX_PARAMS.
     *
     * @param <T>              Type of elements in the Collection.
     * @param propertyName     Name of property to match list against.
     * @param hqlParam         Parameter name using in the query.
     * @param list             Collection<T> List of elements to compare input propertyName to.
     * @param conditionalWord  Optional condition word. e.g. Word like 'And' or 'Or'. Can be null
     * @return The in clause string
     */
    public <T> String buildInClause(String conditionalWord, String propertyName, String hqlParam, Collection<T> list) {
    	final boolean flag;
        flag=HibernateQueryUtil.flag;
        final StringBuilder result = new StringBuilder();
        if (propertyName != null && hqlParam != null && list != null && list.size() > 0) {
            if (conditionalWord != null) {
                result.append(" ").append(conditionalWord).append(" ");
            }
            final int count = (list.size() - 1) / IN_CLAUSE_MAX_PARAMS + 1;
            result.append(STRINGS[35]);
            for (int i = 0; i < count; i++) {
                result.append(propertyName);
                result.append(STRINGS[34]);
                result.append(STRINGS[32]).append(hqlParam).append("").append(i).append("");
                if (i != count - 1) {
                    result.append(STRINGS[33]);
                }
                if (flag) {
                	break;
                }
            }
            result.append(STRINGS[31]);
        }
        return result.toString();
    }

    /**
     * Set the parameters for built in clause in hql.
     * This does not set the HQL. Generate the hql using the buildInClause method on this object.
     *
     * @param query            The query input object ( typically a CountQuery or Query )
     * @param hqlParam         Parameter name used in the query.
     * @param list             List<T> List of elements to compare input propertyName to.
     * @param <T>              Type of elements in the Collection.
     */
    public <T> void setInClauseParameters(Query query, String hqlParam, Collection<T> list) {
    	final boolean flag;
        flag=HibernateQueryUtil.flag;
        if (query != null && hqlParam != null && list != null && list.size() > 0) {
            final List<T> modList = new ArrayList<>(list);
            final int count = (list.size() - 1) / IN_CLAUSE_MAX_PARAMS + 1;
            int fromIndex = 0;
            int toIndex;
            for (int i = 0; i < count; i++) {
                toIndex = (i + 1) * IN_CLAUSE_MAX_PARAMS > list.size() ? list.size() : (i + 1) * IN_CLAUSE_MAX_PARAMS;
                final StringBuilder propString = new StringBuilder(hqlParam);
                propString.append("").append(i);
                query.setParameterList(propString.toString(), modList.subList(fromIndex, toIndex));
                fromIndex = toIndex;
                if (flag) {
                	break;
                }
            }
        }
    }

    private String getFullSearchFieldName(SearchCriterion cr) {
        if (cr.getSearchFieldName().indexOf('.') > -1) {
            return cr.getSearchFieldName();
        } else {
            final StringBuilder searchFieldName = new StringBuilder();
            // Check if alias is in use and use it.
            if (getEntityName() != null && getEntityName().length() > 0) {
                searchFieldName.append(getEntityName());
                searchFieldName.append("");
            }
            searchFieldName.append(cr.getSearchFieldName());
            return searchFieldName.toString();
        }
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    public List<String> getColumnsToOrder() {
        return columnsToOrder;
    }

    public void setColumnsToOrder(List<String> columnsToOrder) {
        this.columnsToOrder = columnsToOrder;
    }

    public void setIncludeOrderColumnsInSelect(boolean includeOrderColumnsInSelect) {
        this.includeOrderColumnsInSelect = includeOrderColumnsInSelect;
    }

    public boolean isUpperOrderColumns() {
        return upperOrderColumns;
    }

    public void setUpperOrderColumns(boolean upperOrderColumns) {
        this.upperOrderColumns = upperOrderColumns;
    }

    /**
     * This method should be used for values used as database parameter values which are not part of a wildcard
     * string.
     *
     * @param value  The input string which needs to have its database special characters escaped
     * @return The escaped string
     */
    private static String escapeSpecialDBCharacters(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("", STRINGS[16]);
    }

    /**
     * This method should be used when escaping wildcards before the DB values are inserted into user input wildcard
     * string values.
     * @param value  The input string which needs wild card characters escaped.
     * @return The escaped string
     */
    public static String escapeDBWildcardCharacters(String value) {
        return value.replace("", STRINGS[13]).replace("", STRINGS[12]);
    }

    public static class HibernateQueryParameter {
        /** Type of query parameter value is boolean. */
        public static final String TYPE_BOOLEAN =  "";
        /** Type of query parameter value is String. */
        public static final String TYPE_STRING  =  "";
        /** Type of query parameter value is Long. */
        public static final String TYPE_LONG    =  "";
        /** Type of query parameter value is an Entity */
        public static final String TYPE_ENTITY  =  "";
        /** Type of query parameter value is a Collection of entities */
        public static final String TYPE_ENTITY_COLLECTION  =  "";

        private String name;
        private Object value;
        private SearchType operator;
        private boolean escapeWildcards;

        /**
         * Constructor.
         */
        public HibernateQueryParameter(String name) {
            setName(name);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isEscapeWildcards() {
            return escapeWildcards;
        }

        public void setEscapeWildcards(boolean escapeWildcards) {
            this.escapeWildcards = escapeWildcards;
        }

        /** Is the query parameter value is boolean. */
        public boolean isBoolean() {
            return getType().equals(TYPE_BOOLEAN);
        }

        /** Is the query parameter value is String. */
        public boolean isString() {
            return getType().equals(TYPE_STRING);
        }

        /** Is the query parameter value is an Entity. */
        public boolean isEntity() {
            return getType().equals(TYPE_ENTITY);
        }

        public boolean isEntityCollection() {
            return getType().equals(TYPE_ENTITY_COLLECTION);
        }

        public String getStringParameter() {
            if (getOperator().equals(SearchType.BEGINS_WITH)) {
                return getValue() + "";
            } else if (getOperator().equals(SearchType.CONTAINS)) {
                return "" + getValue() + "";
            } else if (getOperator().equals(SearchType.ENDS_WITH)) {
                return "" + getValue();
            } else if (isBoolean()) {
                return getOperator().getName();
            } else {
                return getValue().toString();
            }
        }

        // The parameter value for use in the query.
        public String getParameterValue() {
            if (isString()) {
                final String value = escapeSpecialDBCharacters((String) getValue());
                if (getOperator().equals(SearchType.BEGINS_WITH)) {
                    return "" + value + "";
                } else if (getOperator().equals(SearchType.CONTAINS)) {
                    return "" + value + "";
                } else if (getOperator().equals(SearchType.ENDS_WITH)) {
                    return "" + value + "";
                }
                return "" + value + "";
            } else if (isBoolean()) {
                return "" + getOperator().getName() + "";
            }
            return getStringParameter();
        }

        public Collection<Object> getCollectionValue() {
            return (Collection) getValue();
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setOperator(SearchType operator) {
            this.operator = operator;
        }

        public String getType() {
            if (getValue() instanceof Long) {
                return TYPE_LONG;
            }
            if ((getValue() instanceof String) || getOperator().equals(SearchType.BEGINS_WITH) || getOperator().equals(SearchType.ENDS_WITH)
                    || getOperator().equals(SearchType.CONTAINS) || getOperator().equals(SearchType.IS)) {
                return TYPE_STRING;
            }
            if (getOperator().isBoolean()) {
                return TYPE_BOOLEAN;
            }
            if (getOperator().equals(SearchType.INVERSE_IN)) {
                return TYPE_ENTITY_COLLECTION;
            }
            return TYPE_ENTITY;
        }

        public Object getValue() {
            if (escapeWildcards && value instanceof String) {
                return escapeDBWildcardCharacters(value.toString());
            }
            return value;
        }

        public SearchType getOperator() {
            return operator;
        }

    } // end of HibernateQueryParameter inner class

    public static boolean flag;
}
