/*
 * Builds an HQL query for one entity class as text, starting from a from-clause with an
 * always-true where term, then appending and/or groups from search criteria, raw clauses and
 * order-by lists. Each criterion value is registered in a parameter list under a generated name
 * and referenced in the text as a named placeholder, so the text and the list must grow together.
 * getQuery adds an optional select or count prefix, applies paging and binds every registered
 * parameter by the type its nested holder class derives from operator and value. Clauses are
 * appended in call order, so where terms must come before any orderBy call, and the session must
 * be set before a query is built.
 */
package com.mitebex.apex.dao.hibernate.util;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

public class HibernateQueryUtil {
	/**
	 * Grows only; its size numbers the next placeholder, so removing entries would reuse names
	 * already written into the query text.
	 */
	private List<HibernateQueryParameter> parameterList;
	/**
	 * Applies only to the columns recorded by orderBy(List, ...) when they are repeated in the
	 * select list; the default has no effect until a list is recorded, which also overwrites it.
	 */
	private boolean upperOrderColumns;
	/**
	 * Set only by orderBy(List, ...) and repeated in the select list by getSelectClause; null
	 * means nothing is added there.
	 */
	private List<String> columnsToOrder;
	/**
	 * Holds the current HQL text; setQueryString replaces it with a new builder, while and/or with
	 * a String append to it in place.
	 */
	private StringBuilder stringBuilder;
	private Session session;
	private Class entityClass;
	private String entityName;
	private boolean useAlias;
	private boolean selectDistinct;
	private boolean includeSelect;
	/**
	 * Paging values; -1, the default, or any negative value leaves Hibernate paging unset, and
	 * count queries ignore both.
	 */
	private int firstResult;
	private int maxResults;
	private LogProxy logProxy = new LogProxy(this.getClass());

	private static final String SELECT = " select ";
	private static final String DISTINCT = " distinct ";
	private static final String COUNT = " count ";
	/**
	 * Alias written in the from-clause and before every unqualified field while useAlias is on.
	 */
	private static final String QUERY_ALIAS = "entity_alias";

	/**
	 * Leaves the entity class and session unset and the text empty; an entity class must be set
	 * before clauses are added, since initializeQueryString reads its name.
	 */
	public HibernateQueryUtil() {
		parameterList = new ArrayList<HibernateQueryParameter>();
		stringBuilder = new StringBuilder(128);
		entityName = "";
		useAlias = true;
		selectDistinct = false;
		includeSelect = false;
		upperOrderColumns = true;
		firstResult = -1;
		maxResults = -1;
	}

	public HibernateQueryUtil(Class entityClass) {
		this();
		setEntityClass(entityClass);
		initializeQueryString();
	}

	public HibernateQueryUtil(Class entityClass, Session hibernateSession) {
		this(entityClass);
		setHibernateSession(hibernateSession);
	}

	/**
	 * Discards any clauses already in the text. With the default alias, a class com.x.Item gives
	 * 'from com.x.Item as entity_alias where 1 = 1'; the always-true term lets every later clause
	 * start with ' and ' or ' or '.
	 */
	public void initializeQueryString() {
		StringBuilder sb = new StringBuilder();
		sb.append("from ");
		sb.append(getEntityClass().getCanonicalName());
		sb.append(" as ");
		sb.append(getEntityName());
		sb.append(" where 1 = 1");
		setQueryString(sb.toString());
	}

	@SuppressWarnings("unchecked")
	public List list(SearchCriteria criteria) {
		// ALL joins the criteria with and, and any other logic goes through or(SearchCriteria)
		// inside an and group opened with an always-false term.
		if (criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
			and(criteria);
		else {
			// Opens the group with no parenthesis around the false term, giving '... and (1 = 0 or
			// (a or b))' after the next two lines; the false term leaves the group's value to the
			// or group alone and keeps it from being or-ed with the leading '1 = 1', which would
			// match every row.
			and("(1 = 0", false);
			or(criteria);
			// Closes the parenthesis opened on the false term; or(SearchCriteria) replaced the
			// builder, so the current one is fetched again here.
			getStringBuilder().append(")");
		}
		return list();
	}

	@SuppressWarnings("unchecked")
	public List list() {
		// Needs the session to be set; paging and parameter binding happen in getQuery.
		return getQuery().list();
	}

	public void setFirstResult(int firstResult) {
		this.firstResult = firstResult;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * ALL gives ' and ', every other logic value ' or '. Null or empty criteria are rejected with
	 * the same exception as in and/or.
	 */
	public String getCriteriaClause(SearchCriteria criteria) {
		if(criteria == null || criteria.isEmpty()) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
		}
		if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
			return " and ";
		else
			return " or ";
	}

	/**
	 * Appends one parenthesised group joined by ' and '; CUSTOM_FIELD criteria are left out and
	 * register no parameter. Example with ALL and criteria name EQUALS, a custom field, then age
	 * GREATER_THAN on a fresh query: name takes :PARAM_0, the custom field is skipped, age takes
	 * :PARAM_1, giving ' and (entity_alias.name = :PARAM_0 and entity_alias.age > :PARAM_1)'.
	 */
	public void and(SearchCriteria criteria) {
		if(criteria == null || criteria.isEmpty()) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
		}
		// Build on the current query string
		StringBuilder sb = new StringBuilder(512);
		sb.append(getQueryString());

		// group the criteria, skipping custom fields
		StringBuilder group = new StringBuilder();
		// Custom-field criteria write no clause here, so a separator goes only between clauses
		// that were written, and the group is added only when it holds a clause.
		Iterator<SearchCriterion> iter = criteria.getSearchCriterion().iterator();
		while(iter.hasNext()) {
			SearchCriterion sc = iter.next();

			StringBuilder clause = new StringBuilder();
			// Each clause goes into its own builder so the separator can be written only once an
			// earlier clause exists.
			HibernateQueryParameter p = addQueryParameter(sc, clause);
			if(p != null) {
				if(group.length() > 0) {
					group.append(getCriteriaClause(criteria));
				}
				group.append(clause);
			}
		}
		// When every criterion was a custom field, nothing is appended and the text is unchanged.
		if(group.length() > 0) {
			sb.append(" and (").append(group).append(")");
		}

		setQueryString(sb.toString());
	}

	protected HibernateQueryParameter addQueryParameter(SearchCriterion criterion, StringBuilder sb) {
		return addQueryParameter(criterion, sb, true);
	}

	/**
	 * Registers the parameter before writing the clause; its placeholder name comes from the list
	 * size, so each call takes the next number. Returns null, having registered and written
	 * nothing, for a skipped custom field.
	 */
	private HibernateQueryParameter addQueryParameter(SearchCriterion criterion, StringBuilder sb, boolean excludeCustomFields) {
		if(excludeCustomFields && criterion.getSearchCriterionType().equals(SearchCriterionType.CUSTOM_FIELD)) {
			return null;
		}
		HibernateQueryParameter queryParam = new HibernateQueryParameter(getNextParameterName());
		queryParam.setOperator(criterion.getOperator());
		queryParam.setValue(criterion.getValue());
		addParameter(queryParam);

		sb.append(getClause(criterion, queryParam));

		return queryParam;
	}

	/**
	 * Unlike and(SearchCriteria), keeps custom-field criteria and joins the group to the current
	 * text with ' or ' at top level; list(SearchCriteria) is what wraps it in an and group. A
	 * separator follows every criterion except the last.
	 */
	public void or(SearchCriteria criteria) {
		if(criteria == null || criteria.isEmpty()) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
		}

		// Build on the current query string
		StringBuilder sb = new StringBuilder(512);
		sb.append(getQueryString());

		// group the criteria, including custom fields
		sb.append(" or (");
		Iterator<SearchCriterion> iter = criteria.getSearchCriterion().iterator();
		while(iter.hasNext()) {
			SearchCriterion sc = iter.next();

			addQueryParameter(sc, sb, false);
			if(iter.hasNext()) {
				sb.append(getCriteriaClause(criteria));
			}
		}
		sb.append(")");

		setQueryString(sb.toString());
	}

	/**
	 * Adds one criterion with its own parameter, custom fields included, as ' and (clause)', doing
	 * the same steps as addQueryParameter without the custom-field check.
	 */
	public void and(SearchCriterion criterion) {
		HibernateQueryParameter queryParam = new HibernateQueryParameter(getNextParameterName());
		queryParam.setOperator(criterion.getOperator());
		queryParam.setValue(criterion.getValue());
		addParameter(queryParam);
		StringBuilder sb = new StringBuilder(512);
		sb.append(getQueryString());
		sb.append(" and (");
		sb.append(getClause(criterion, queryParam));
		sb.append(")");
		setQueryString(sb.toString());
	}

	/**
	 * Same steps as and(SearchCriterion), joined with ' or '.
	 */
	public void or(SearchCriterion criterion) {
		HibernateQueryParameter queryParam = new HibernateQueryParameter(getNextParameterName());
		queryParam.setOperator(criterion.getOperator());
		queryParam.setValue(criterion.getValue());
		addParameter(queryParam);
		StringBuilder sb = new StringBuilder(512);
		sb.append(getQueryString());
		sb.append(" or (");
		sb.append(getClause(criterion, queryParam));
		sb.append(")");
		setQueryString(sb.toString());
	}

	/**
	 * Appends caller-written HQL text unchanged inside parentheses; no parameter is registered, so
	 * a placeholder in it gets no value from getQuery unless a matching one is added with
	 * addParameter.
	 */
	public void and(String clause) {
		and(clause, true);
	}

	/**
	 * Passing false leaves the clause unparenthesised, which list(SearchCriteria) uses to open a
	 * group it closes later.
	 */
	public void and(String clause, boolean includeParens) {
		getStringBuilder().append(" and ");
		addClause(clause, includeParens);
	}

	public void or(String clause) {
		or(clause, true);
	}

	public void or(String clause, boolean includeParens) {
		getStringBuilder().append(" or ");
		addClause(clause, includeParens);
	}

	public void addClause(String clause, boolean includeParens) {
		if (includeParens) {
			getStringBuilder().append("(");
		}

		getStringBuilder().append(clause);

		if (includeParens) {
			getStringBuilder().append(")");
		}
	}
	
	/**
	 * Turns the parameter name into an HQL named placeholder, e.g. PARAM_3 becomes ':PARAM_3'.
	 */
	public String getClause(SearchCriterion criterion, HibernateQueryParameter queryParam) {
		return getClause(criterion, new StringBuilder(":").append(queryParam.getName()).toString());
	}

	/**
	 * The operators passed in already carry spaces, so results hold doubled spaces such as 'a  <
	 * b', which HQL ignores.
	 */
	protected void appendCompare(StringBuilder sb, String field, String operator, String value) {
		sb.append(field);
		sb.append(" ");
		sb.append(operator);
		sb.append(" ");
		sb.append(value);
	}

	protected String appendUpper(String field) {
		StringBuilder sb = new StringBuilder();
		sb.append("upper(");
		sb.append(field);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Wraps both sides, so a placeholder becomes 'upper(:PARAM_0)' and the bound value is
	 * uppercased by the database as well.
	 */
	protected void appendUpperCompare(StringBuilder sb, String field, String operator, String value) {
		appendCompare(sb, appendUpper(field), operator, appendUpper(value));
	}

	/**
	 * Builds the condition for one criterion around the given value text, normally a placeholder.
	 * Case folding with upper applies only when the criterion is case-insensitive and its value is
	 * a String.
	 */
	public String getClause(SearchCriterion criterion, String value) {
		SearchType operator = criterion.getOperator();
		StringBuilder sb = new StringBuilder(256);
		boolean caseInsensitive = criterion.isCaseInsensitive();
		boolean isStringValue = criterion.getValue() instanceof String;
		boolean isShouldUpper = caseInsensitive && isStringValue;
		
		String field = getFullSearchFieldName(criterion);
		// The three pattern operators always use like with both sides uppercased, whatever the
		// case flag; their % wildcards are added to the bound value by getStringParameter. A
		// case-insensitive String EQUALS also uses like but is bound without wildcards, so it
		// matches as equality unless the value itself holds % or _.
		if (operator.equals(SearchType.BEGINS_WITH) || operator.equals(SearchType.ENDS_WITH)
				|| operator.equals(SearchType.CONTAINS) || (operator.equals(SearchType.EQUALS) && isShouldUpper)) {
			appendUpperCompare(sb, field, " like ", value);
		} else if (operator.equals(SearchType.LESS_THAN)) {
			if (isShouldUpper)
				appendUpperCompare(sb, field, " < ", value);
			else
				appendCompare(sb, field, " < ", value);
		} else if (operator.equals(SearchType.IS)) {
			if (isShouldUpper)
				appendUpperCompare(sb, field, " = ", value);
			else
				appendCompare(sb, field, " = ", value);
		} else if (operator.equals(SearchType.GREATER_THAN)) {
			if (isShouldUpper)
				appendUpperCompare(sb, field, " > ", value);
			else
				appendCompare(sb, field, " > ", value);
		} else if (operator.equals(SearchType.EQUALS)) {
			appendCompare(sb, field, " = ", value);
		} else if (operator.equals(SearchType.IN)) {
			// The placeholder comes first: ':PARAM_0 in elements(entity_alias.tags)' tests whether
			// the value is a member of a collection property, and a negated criterion gives
			// ':PARAM_0 not in elements(...)'.
			sb.append(value);
			if(criterion.isNegated()){
				sb.append(" not");
			}
			sb.append(" in elements(");
			sb.append(field);
			sb.append(")");
		} else if (operator.equals(SearchType.INVERSE_IN)){
			// Reverse direction: the field is tested against a list of values, which getQuery
			// binds with setParameterList because the parameter type is ENTITY_COLLECTION.
			sb.append(field);
			sb.append(" in (");
			sb.append(value);
			sb.append(")");
		} else if (operator.isBoolean()) {
        	//if custom field, value is stored as a string so must do a string compare
        	if(criterion instanceof CustomFieldSearchCriterionImpl) {
        		// Only FALSE compares with 'FALSE'; every other boolean operator compares with
        		// 'TRUE'. The value text is not used in either branch, so the registered parameter
        		// is skipped at binding.
        		if (operator == SearchType.FALSE) {
	    			sb.append(appendUpper(field));
    				sb.append(" = 'FALSE'");
        		}else{   
        			sb.append(appendUpper(field));
        			sb.append(" = 'TRUE'");
        		}
        	}else{
        		if (operator == SearchType.FALSE) {
        			sb.append(field);
        			sb.append(" = false");
        		}else{
	    			sb.append(field);
	    			sb.append(" = true");
        		}
        	}
		} else {
			// Reached for any operator not handled above.
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SEARCH_TYPE));
		}

		return sb.toString();
	}

	/**
	 * Uses Hibernate's Order text, a property name followed by asc or desc, so 'name asc' becomes
	 * ' ORDER BY entity_alias.name asc'. Each call appends a whole new ORDER BY, so it must be the
	 * last and only ordering call, and the column is not added to the select list.
	 */
	public void orderBy(Order order) {
		StringBuilder sb = new StringBuilder(512);
		sb.append(getQueryString());
		sb.append(" ORDER BY ");
		// Prefix the entity alias unless the order property already includes one
		if (order.toString().indexOf('.') == -1 && getEntityName() != null && getEntityName().length() > 0) {
			sb.append(getEntityName());
			sb.append(".");
		}
		sb.append(order.toString());
		setQueryString(sb.toString());
	}
	
	/**
	 * helper method to just pass in columns without upper
	 */
	public void orderBy(List<String> columnsToOrder, boolean asc) {
		orderBy(columnsToOrder, asc, false);
	}

	/**
	 * Sorts all columns in one direction; an empty list changes nothing and leaves earlier
	 * recorded columns in place. Example: ['name', 'addr.city'], ascending, upper gives ' ORDER BY
	 * UPPER(entity_alias.name) ASC,  UPPER(addr.city) ASC'. The list itself and the upper flag are
	 * stored for getSelectClause.
	 */
	public void orderBy(List<String> columnsToOrder, boolean asc, boolean upper) {
		if(columnsToOrder.size() > 0) {
			StringBuilder sb = new StringBuilder(512);
			sb.append(getQueryString());
			sb.append(" ORDER BY ");
			Iterator<String> iterator = columnsToOrder.iterator();
			while(iterator.hasNext()) {
				String column = iterator.next();
				if (upper) {
					sb.append(" UPPER(");
				}
				if (column.indexOf('.') == -1 && getEntityName() != null && getEntityName().length() > 0) {
					sb.append(getEntityName());
					sb.append(".");
				}
				sb.append(column);
				if (upper) {
					sb.append(")");
				}
				if(asc) {
					sb.append(" ASC");
				}else{
					sb.append(" DESC");
				}
				if(iterator.hasNext()) {
					sb.append(", ");
				}
			}
			setQueryString(sb.toString());
			this.setColumnsToOrder(columnsToOrder);
			this.setUpperOrderColumns(upper);
		}
	}

	/**
	 * Builds ' select  count ( entity_alias) ' plus the same text, with no paging and no order
	 * columns in the select list.
	 */
	public Query getCountQuery() {
		return getQuery(true);
	}

	public Query getQuery() {
		return getQuery(false);
	}

	private Query getQuery(boolean selectCount) {
		// A select prefix is written when includeSelect is set or for a count; otherwise the text
		// starts at 'from' and Hibernate returns the entities themselves.
		Query query = getHibernateSession().createQuery(getQueryString(isIncludeSelect(), selectCount));

		// If using a normal query with firstResults set include paging parameters
		if (!selectCount && firstResult >= 0){
			query.setFirstResult(firstResult);
		}

		if (!selectCount && maxResults >= 0){
			query.setMaxResults(maxResults);
		}

		// Binding follows each parameter's derived type: boolean operators have no placeholder in
		// the text, collections are bound as lists, string-typed values get their operator's
		// wildcards, and anything else is bound as stored.
		for (HibernateQueryParameter queryParam : getParameters()) {
			if (queryParam.getOperator().isBoolean()) {
				continue;
			} else if (queryParam.isEntityCollection()) {
				query.setParameterList(queryParam.getName(), queryParam.getCollectionValue().toArray());
			} else if (queryParam.isString()) {
				query.setParameter(queryParam.getName(), queryParam.getStringParameter());
			} else {
				query.setParameter(queryParam.getName(), queryParam.getValue());
			}
		}
		return query;
	}

	public String getQueryString() {
		return getQueryString(false, false);
	}

	public String getQueryString(boolean includeSelect, boolean selectCount) {
		if (!includeSelect && !selectCount) {
			return getStringBuilder().toString();
		} else {
			return new StringBuilder(getSelectClause(selectCount)).append(getStringBuilder().toString()).toString();
		}
	}

	/**
	 * With count and distinct both on, this yields ' select  count ( distinct entity_alias) '.
	 */
	private String getSelectClause(boolean selectCount) {
		StringBuffer sb = new StringBuffer(SELECT);
		if (selectCount) {
			sb.append(COUNT);
			sb.append("(");
		}
		if (selectDistinct) {
			sb.append(DISTINCT);
		}
		sb.append(getEntityName());
		if (selectCount) {
			sb.append(")");
		}
		// Columns recorded by orderBy(List, ...) are repeated in the select list with the same
		// upper() wrapping, except in a count. With distinct, many databases require ORDER BY
		// expressions to be among the selected ones.
		if (!selectCount && getColumnsToOrder() != null) {
			// Once columns are added the select list has several items, so Hibernate returns an
			// Object[] per row rather than the entity.
			for (String column : getColumnsToOrder()) {
				sb.append(',');
				if (isUpperOrderColumns()) {
					sb.append(" UPPER(");
				}
				if (column.indexOf('.') == -1) {
					sb.append(getEntityName());
					sb.append(".");
				}
				sb.append(column);
				if (isUpperOrderColumns()) {
					sb.append(")");
				}
			}
		}
		sb.append(" ");
		return sb.toString();
	}

	/**
	 * Copies the text into a new builder, so later appends through and(String) go to the new text.
	 */
	public void setQueryString(String queryString) {
		StringBuilder stringBuilder = new StringBuilder(128);
		stringBuilder.append(queryString);
		this.setStringBuilder(stringBuilder);
	}

	private StringBuilder getStringBuilder() {
		return stringBuilder;
	}

	public void setStringBuilder(StringBuilder stringBuilder) {
		this.stringBuilder = stringBuilder;
	}

	public void addParameter(HibernateQueryParameter queryParameter) {
		getParameters().add(queryParameter);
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

	/**
	 * Rebuilds the text from scratch, dropping earlier clauses and ordering; parameters already
	 * registered stay in the list and numbering continues from them.
	 */
	public void setEntityClass(Class entityClass) {
		this.entityClass = entityClass;
		initializeQueryString();
	}

	public Class getEntityClass() {
		return entityClass;
	}

	// utility method to help convert a list of objects to quoted values that can be used in an HQL string
	public static String convertListToHQLString(List objectList) {
		StringBuilder sb = new StringBuilder();
		for (Object object : objectList) {
			sb.append("'");
			sb.append(object.toString().replace("'", "''"));
			sb.append("',");
		}
		return sb.substring(0, sb.length() - 1);
	}

	// utility method to help convert a list of long values given as strings to one that can be used within hql select
	public static String convertNumberListToHQLString(List<String> longsAsStrings) {
		StringBuilder sb = new StringBuilder();
		for (String nextStr : longsAsStrings) {
			sb.append(java.lang.Long.parseLong(nextStr));
			sb.append(",");
		}
		return sb.substring(0, (sb.length() - 1));
	}

	/**
	 * Names follow the list size, PARAM_0 for the first, so the name must be taken before the
	 * parameter is added, as every caller here does.
	 */
	public String getNextParameterName() {
		StringBuilder sb = new StringBuilder();
		sb.append("PARAM_");
		sb.append(getParameters().size());

		return sb.toString();
	}

	/**
	 * Alias use is on by default, so this returns 'entity_alias' and setEntityName has no effect
	 * until setUseAlias(false). Either setting changes only text built afterwards; the from-clause
	 * already written keeps the name it had.
	 */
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

	/**
	 * Turning distinct on also turns on the select prefix it needs; turning it off leaves
	 * includeSelect as it was.
	 */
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
	 * Holds one bound value with its operator and placeholder name; its type is derived from both
	 * on every call rather than stored.
	 */
	public static class HibernateQueryParameter {
		public static final String TYPE_BOOLEAN = "BOOLEAN";
		public static final String TYPE_STRING = "STRING";
		public static final String TYPE_ENTITY = "ENTITY";
		public static final String TYPE_ENTITY_COLLECTION = "ENTITY_COLLECTION";
		private String name;
		private Object value;
		private SearchType operator;

		public HibernateQueryParameter(String name) {
			setName(name);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isBoolean() {
			return getType().equals(TYPE_BOOLEAN);
		}

		public boolean isString() {
			return getType().equals(TYPE_STRING);
		}

		public boolean isEntity() {
			return getType().equals(TYPE_ENTITY);
		}

		public boolean isEntityCollection() {
			return getType().equals(TYPE_ENTITY_COLLECTION);
		}

		/**
		 * Gives the value as bound for string parameters: BEGINS_WITH 'ab' gives 'ab%', CONTAINS
		 * '%ab%', ENDS_WITH '%ab'; other operators give the value's toString, which throws on a
		 * null value.
		 */
		public String getStringParameter() {
			if (getOperator().equals(SearchType.BEGINS_WITH)) {
				return getValue() + "%";
			} else if (getOperator().equals(SearchType.CONTAINS)) {
				return new StringBuilder("%").append(getValue()).append("%").toString();
			} else if (getOperator().equals(SearchType.ENDS_WITH)) {
				return new StringBuilder("%").append(getValue()).toString();
			} else if(isBoolean()){
				return getOperator().getName();
			}else{
				return getValue().toString();
			}
		}

		/**
		 * Builds a quoted HQL literal instead of a bound value, e.g. CONTAINS 'ab' gives '%ab%' in
		 * single quotes and a boolean operator its name in quotes; other types fall back to
		 * getStringParameter.
		 */
		public String getParameterValue() {
			if (isString()) {
				if (getOperator().equals(SearchType.BEGINS_WITH)) {
					return new StringBuilder("'").append(getValue()).append("%'").toString();
				} else if (getOperator().equals(SearchType.CONTAINS)) {
					return new StringBuilder("'%").append(getValue()).append("%'").toString();
				} else if (getOperator().equals(SearchType.ENDS_WITH)) {
					return new StringBuilder("'%").append(getValue()).append("'").toString();
				} else {
					return new StringBuilder("'").append(getValue().toString()).append("'").toString();
				}
			} else if (isBoolean()){
				return new StringBuilder("'").append(getOperator().getName()).append("'").toString();
			} else {
				return getStringParameter();
			}
		}

		/**
		 * Unchecked cast; a value that is not a Collection fails with ClassCastException.
		 */
		@SuppressWarnings("unchecked")
		public Collection<Object> getCollectionValue() {
			return (Collection<Object>) getValue();
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public void setOperator(SearchType operator) {
			this.operator = operator;
		}

		/**
		 * The checks are ordered: a String value or a BEGINS_WITH, ENDS_WITH, CONTAINS or IS
		 * operator wins over everything else, so an IS criterion holding a number is still bound
		 * as its string form. Only after that do boolean operators, INVERSE_IN and finally the
		 * entity fallback apply.
		 */
		public String getType() {
			if (getValue() instanceof String || getOperator().equals(SearchType.BEGINS_WITH)
					|| getOperator().equals(SearchType.ENDS_WITH) || getOperator().equals(SearchType.CONTAINS)
					|| getOperator().equals(SearchType.IS)) {
				return TYPE_STRING;
			} else if (getOperator().isBoolean()) {
				return TYPE_BOOLEAN;
			} else if (getOperator().equals(SearchType.INVERSE_IN)){
				return TYPE_ENTITY_COLLECTION;
			} else {
				return TYPE_ENTITY;
			}
		}

		public Object getValue() {
			return value;
		}

		public SearchType getOperator() {
			return operator;
		}
	}
	
	/**
	 * A name holding a dot is taken as already qualified and used unchanged; otherwise the alias
	 * is prefixed when non-empty, e.g. 'name' becomes 'entity_alias.name'.
	 */
	private String getFullSearchFieldName(SearchCriterion criterion) {
		if (criterion.getSearchFieldName().indexOf('.') > -1) // This search field contains an entity name already
		{
			return criterion.getSearchFieldName();
		}
		StringBuilder fullSearchFieldName = new StringBuilder();
		if(getEntityName() != null && getEntityName().length() > 0) {
			fullSearchFieldName.append(getEntityName()).append(".");
		}
		fullSearchFieldName.append(criterion.getSearchFieldName());
		
		return fullSearchFieldName.toString();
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

	public boolean isUpperOrderColumns() {
		return upperOrderColumns;
	}

	public void setUpperOrderColumns(boolean upperOrderColumns) {
		this.upperOrderColumns = upperOrderColumns;
	}
}
