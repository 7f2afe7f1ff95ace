/*
 * Builds HQL query text for one entity class step by step and turns it into a Hibernate Query with
 * bound named parameters. Construction with a class writes the base query into a shared
 * StringBuilder. The and/or overloads and orderBy then either append to that builder or rebuild it
 * from its current text plus new clauses, and the criterion-based overloads also register a
 * HibernateQueryParameter named after its position in the parameter list. getQuery and list read
 * the finished text, optionally add a select prefix, apply paging and bind every non-boolean
 * parameter by the type the nested class derives.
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

@SuppressWarnings({ "unchecked", "rawtypes" })
public class HibernateQueryUtil {

	// Used to build the message text of the invalid-argument exceptions thrown for empty criteria
	// and unknown search types.
	private LogProxy logProxy = new LogProxy(getClass());

	private static final String SELECT = decode("");
	private static final String DISTINCT = decode("");
	private static final String COUNT = decode("");
	private static final String QUERY_ALIAS = decode("");

	// query fragments, referenced by index below
	private static final String[] FRAGMENTS = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	// Grows by one entry per criterion-based clause and is never cleared, so its size doubles as
	// the counter behind getNextParameterName; getQuery walks all entries when binding.
	private List<HibernateQueryParameter> parameterList = new ArrayList<HibernateQueryParameter>();
	// Holds the query text built so far; setQueryString installs a new builder, while and(String),
	// or(String) and addClause append to the current one in place.
	private StringBuilder stringBuilder = new StringBuilder(128);
	private Session session;
	private Class entityClass;
	private String entityName = "";
	private List<String> columnsToOrder;
	private boolean useAlias = true;
	private boolean selectDistinct = false;
	private boolean includeSelect = false;
	private boolean upperOrderColumns = true;
	// -1 means unset; getQuery applies each limit only when it is zero or more, and never to a
	// count query.
	private int firstResult = -1;
	private int maxResults = -1;

	// the string constants are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 34;
				break;
			case 1:
				key = 94;
				break;
			case 2:
				key = 92;
				break;
			case 3:
				key = 103;
				break;
			default:
				key = 51;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// Leaves the entity class, session and query text unset, so setEntityClass and
	// setHibernateSession must run before a query is built.
	public HibernateQueryUtil() {
	}

	// setEntityClass already calls initializeQueryString, so the second call rebuilds the same
	// base text; the alias setting in force here, true by default, decides the name written into
	// it.
	public HibernateQueryUtil(Class classType) {
		this();
		setEntityClass(classType);
		initializeQueryString();
	}

	public HibernateQueryUtil(Class classType, Session session) {
		this(classType);
		setHibernateSession(session);
	}

	// Replaces the whole query text with fragments 14, 13 and 12 around the class's canonical name
	// and getEntityName(). Clauses appended earlier are lost but registered parameters stay, so
	// call it before adding criteria. Without an entity class, getCanonicalName is called on null
	// and throws NullPointerException.
	public void initializeQueryString() {
		String queryString = new StringBuilder(FRAGMENTS[14]).append(getEntityClass().getCanonicalName()).append(FRAGMENTS[13]).append(
				getEntityName()).append(FRAGMENTS[12]).toString();
		setQueryString(queryString);
	}

	// ALL goes through and(SearchCriteria), which skips custom-field criteria; any other logic
	// goes through or(SearchCriteria), which keeps them. Clauses stay in the query text, so a
	// second call adds to the first.
	public List list(SearchCriteria searchCriteria)
	{
		if (searchCriteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
			and(searchCriteria);
		else
			or(searchCriteria);
		return list();
	}
	
	public List list()
	{
		return getQuery().list();
	}
	
	public void setFirstResult(int firstResult)
	{
		this.firstResult = firstResult;
	}
	
	public void setMaxResults(int maxResults)
	{
		this.maxResults = maxResults;
	}
	
	// Returns fragment 0 for ALL and fragment 1 otherwise, the same fragments that and(String) and
	// or(String) put before a raw clause.
	public String getCriteriaClause(SearchCriteria criteria)
	{
		if (criteria == null || criteria.isEmpty())
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_CRI));
		
		if (criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
			return FRAGMENTS[0];
		else
			return FRAGMENTS[1];
	}
	
	// Rebuilds the text as the current text, fragment 7, then one clause per criterion in
	// iteration order. For criteria A, B and C the result is the old text, fragment 7, A, join, B,
	// join, C.
	public void and(SearchCriteria searchCriteria)
	{
		if (searchCriteria == null || searchCriteria.isEmpty())
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_CRI));

		StringBuilder builder = new StringBuilder(512);
		builder.append(getQueryString());
		builder.append(FRAGMENTS[7]);
		Iterator iterator = searchCriteria.getSearchCriterion().iterator();
		while (iterator.hasNext()) {
			HibernateQueryParameter parameter = addQueryParameter((SearchCriterion) iterator.next(), builder);
			// A null result marks a skipped custom-field criterion, which writes neither a clause
			// nor a join.
			if (parameter != null)
			{
				if (iterator.hasNext())
					builder.append(getCriteriaClause(searchCriteria));
			}
		}
		builder.append("");
		setQueryString(builder.toString());
	}

	protected HibernateQueryParameter addQueryParameter(SearchCriterion criterion, StringBuilder builder)
	{
		return addQueryParameter(criterion, builder, true);
	}
	// The name is taken before the parameter is registered, so the next criterion sees a larger
	// list and gets a new suffix.
	private HibernateQueryParameter addQueryParameter(SearchCriterion criterion, StringBuilder builder, boolean skipCustomField)
	{
		if (skipCustomField
				&& criterion.getSearchCriterionType().equals(SearchCriterionType.CUSTOM_FIELD))
			return null;
		
		HibernateQueryParameter parameter = new HibernateQueryParameter(getNextParameterName());
		parameter.setOperator(criterion.getOperator());
		parameter.setValue(criterion.getValue());
		addParameter(parameter);

		builder.append(getClause(criterion, parameter));
		return parameter;

	}
	
	// Same rebuild as the criteria form of and, starting with fragment 8, but every criterion,
	// custom fields included, gets a parameter and a clause, with a join between each pair.
	public void or(SearchCriteria searchCriteria)
	{
		if (searchCriteria == null || searchCriteria.isEmpty())
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_CRI));

		StringBuilder builder = new StringBuilder(512);
		builder.append(getQueryString());
		builder.append(FRAGMENTS[8]);
		Iterator iterator = searchCriteria.getSearchCriterion().iterator();
		while (iterator.hasNext()) {
			addQueryParameter((SearchCriterion) iterator.next(), builder, false);
			if (iterator.hasNext())
				builder.append(getCriteriaClause(searchCriteria));
		}
		builder.append("");
		setQueryString(builder.toString());
	}

	// Custom-field criteria are not filtered here; the clause follows fragment 7 in a rebuilt copy
	// of the current text.
	public void and(SearchCriterion searchCriterion) {
		HibernateQueryParameter parameter = new HibernateQueryParameter(getNextParameterName());
		parameter.setOperator(searchCriterion.getOperator());
		parameter.setValue(searchCriterion.getValue());
		addParameter(parameter);

		StringBuilder builder = new StringBuilder(512);
		builder.append(getQueryString());
		builder.append(FRAGMENTS[7]);
		builder.append(getClause(searchCriterion, parameter));
		builder.append("");
		setQueryString(builder.toString());
	}

	// Mirrors and(SearchCriterion), with fragment 8 before the clause.
	public void or(SearchCriterion searchCriterion) {
		HibernateQueryParameter parameter = new HibernateQueryParameter(getNextParameterName());
		parameter.setOperator(searchCriterion.getOperator());
		parameter.setValue(searchCriterion.getValue());
		addParameter(parameter);
		
		StringBuilder builder = new StringBuilder(512);
		builder.append(getQueryString());
		builder.append(FRAGMENTS[8]);
		builder.append(getClause(searchCriterion, parameter));
		builder.append("");
		setQueryString(builder.toString());
	}

	public void and(String clause) {
		and(clause, true);

	}

	// Writes into the live builder instead of rebuilding it, and registers no parameter.
	public void and(String clause, boolean space) {
		getStringBuilder().append(FRAGMENTS[0]);
		addClause(clause, space);
	}

	public void or(String clause) {
		or(clause, true);

	}

	public void or(String clause, boolean space) {
		getStringBuilder().append(FRAGMENTS[1]);
		addClause(clause, space);
	}

	// The extra appends before and after the clause run only when space is true.
	public void addClause(String clause, boolean space) {
		if (space)
			getStringBuilder().append("");
		getStringBuilder().append(clause);
		if (space)
			getStringBuilder().append("");
	}

	// Passes the parameter's name on as the value reference, so the clause names the parameter
	// that getQuery later binds.
	public String getClause(SearchCriterion searchCriterion, HibernateQueryParameter parameter) {
		return getClause(searchCriterion, new StringBuilder("").append(
				parameter.getName()).toString());
	}

	// Writes column, operator and value separated by single spaces; column "c", operator "op" and
	// value "v" give "c op v".
	protected void appendCompare(StringBuilder builder, String column, String operator, String value)
	{
		builder.append(column).append(" ").append(operator).append(" ").append(value);
	}
	// Wraps its argument in fragment 26; it is applied to fields and parameter references alike.
	protected String appendUpper(String column)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(FRAGMENTS[26]).append(column).append("");
		return builder.toString();
	}
	protected void appendUpperCompare(StringBuilder builder, String column, String operator, String value)
	{
		appendCompare(builder, appendUpper(column), operator, appendUpper(value));
	}
	
	// Text operators and case-insensitive EQUALS compare wrapped field and value with fragment 15;
	// LESS_THAN, IS and GREATER_THAN use fragments 25, 19 and 24, wrapped only when
	// case-insensitive; plain EQUALS uses fragment 19. IN writes the parameter, fragment 23 if
	// negated, fragment 17 and the field; INVERSE_IN writes field, fragment 18, parameter. Any
	// other non-boolean operator throws.
	public String getClause(SearchCriterion searchCriterion, String parametersName) {
		SearchType operator = searchCriterion.getOperator();
		StringBuilder builder = new StringBuilder(256);
		// A flag on a non-String value, such as a number, is ignored, so such criteria take the
		// plain form.
		boolean caseInsensitive = searchCriterion.isCaseInsensitive() 
										&& searchCriterion.getValue() instanceof String;	// case insensitive only for string values
		String field = getFullSearchFieldName(searchCriterion);
		
		// These three text operators take the wrapped form even when the criterion is not marked
		// case-insensitive.
		if (operator.equals(SearchType.BEGINS_WITH)
				|| operator.equals(SearchType.ENDS_WITH)
				|| operator.equals(SearchType.CONTAINS)
				|| (operator.equals(SearchType.EQUALS) && caseInsensitive)) 
		{
			appendUpperCompare(builder, field, FRAGMENTS[15], parametersName);
			return builder.toString();
		}
		
		if (operator.equals(SearchType.LESS_THAN)) 
		{
			String compare = FRAGMENTS[25];
			if (caseInsensitive)
			{
				appendUpperCompare(builder, field, FRAGMENTS[25], parametersName);
				return builder.toString();
			}
			appendCompare(builder, field, FRAGMENTS[25], parametersName);
			return builder.toString();
		}
		if (operator.equals(SearchType.IS)) 
		{
			String compare = FRAGMENTS[19];
			if (caseInsensitive)
			{
				appendUpperCompare(builder, field, FRAGMENTS[19], parametersName);
				return builder.toString();
			}
			appendCompare(builder, field, FRAGMENTS[19], parametersName);
			return builder.toString();
		}
		if (operator.equals(SearchType.GREATER_THAN)) 
		{
			String compare = FRAGMENTS[24];
			if (caseInsensitive)
			{
				appendUpperCompare(builder, field, FRAGMENTS[24], parametersName);
				return builder.toString();
			}
			appendCompare(builder, field, FRAGMENTS[24], parametersName);
			return builder.toString();
		}
		// Reached only for case-sensitive or non-String equality, since the case-insensitive form
		// returned above.
		if (operator.equals(SearchType.EQUALS)) 
		{
			appendCompare(builder, field, FRAGMENTS[19], parametersName);
			return builder.toString();
		}
		if (operator.equals(SearchType.IN)) 
		{
			builder.append(parametersName);
			if (searchCriterion.isNegated())
				builder.append(FRAGMENTS[23]);
			builder.append(FRAGMENTS[17]);
			builder.append(field).append("");
			return builder.toString();
		}
		if (operator.equals(SearchType.INVERSE_IN)) {
			builder.append(field).append(FRAGMENTS[18]);
			builder.append(parametersName);
			builder.append("");
			return builder.toString();
		}
		
		// Boolean clauses hold no parameter reference. Custom-field criteria wrap the field with
		// appendUpper and use fragments 22 and 16, others 21 and 20; FALSE takes the first of each
		// pair, any other boolean operator the second.
		if (operator.isBoolean())
		{
			if (searchCriterion instanceof CustomFieldSearchCriterionImpl)
			{
				if (operator == SearchType.FALSE)
				{
					builder.append(appendUpper(field)).append(FRAGMENTS[22]);
					return builder.toString();
				}
				builder.append(appendUpper(field)).append(FRAGMENTS[16]);
				return builder.toString();
			}
			
			if (operator == SearchType.FALSE)
			{
				builder.append(field).append(FRAGMENTS[21]);
				return builder.toString();
			}
			
			builder.append(field).append(FRAGMENTS[20]);
			return builder.toString();
		}
		throw new TelviRoInvalidArgumentException(getLogProxy().logString(
				LogMessages.INVALID_SEARCH_TYPE));
	}

	// Appends fragment 3 and the Order's text, prefixing the entity name when that text has no dot
	// and the name is non-empty; no columns are recorded, so getSelectClause adds nothing for it.
	public void orderBy(Order order) {
		StringBuilder builder = new StringBuilder(512);
		builder.append(getQueryString());
		builder.append(FRAGMENTS[3]);
		if (order.toString().indexOf('.') == -1 && getEntityName() != null && getEntityName().length() > 0) {
			builder.append(getEntityName());
			builder.append("");
		}
		builder.append(order.toString());
		setQueryString(builder.toString());
	}

	public void orderBy(List<String> columns, boolean desc) {
		orderBy(columns, desc, false);
	}

	public void orderBy(List<String> columns, boolean desc, boolean upper) {
		// An empty list leaves the query text, the recorded columns and the upper flag untouched.
		if (columns.size() > 0) {
			StringBuilder builder = new StringBuilder(512);
			builder.append(getQueryString());
			builder.append(FRAGMENTS[3]);
			
			Iterator iterator = columns.iterator();
			while (iterator.hasNext()) {
				String binId = (String) iterator.next();
				if (upper)
					builder.append(FRAGMENTS[4]);
				if (binId.indexOf('.') == -1 && getEntityName() != null && getEntityName().length() > 0) {
					builder.append(getEntityName());
					builder.append("");
				}
				builder.append(binId);
				if (upper)
					builder.append("");
				// One direction fragment follows every column and fragment 6 separates them; for a
				// and b with desc true the tail reads fragment 3, a, fragment 5, fragment 6, b,
				// fragment 5.
				if (desc) {
					builder.append(FRAGMENTS[5]);
				} else {
					builder.append(FRAGMENTS[2]);
				}
				if (iterator.hasNext()) {
					builder.append(FRAGMENTS[6]);
				}
			}
			setQueryString(builder.toString());
			// The caller's list is stored by reference, so later changes to it alter the columns
			// getSelectClause adds.
			setColumnsToOrder(columns);
			setUpperOrderColumns(upper);
		}
	}

	public Query getCountQuery()
	{
		return getQuery(true);
	}
	
	public Query getQuery() {
		return getQuery(false);
	}

	// Needs a session. Entity collections are bound through setParameterList as an array, strings
	// through getStringParameter so text operators get their % wildcards, everything else through
	// setParameter with the raw value.
	private Query getQuery(boolean countOnly)
	{
		Query query = getHibernateSession().createQuery(
				getQueryString(isIncludeSelect(), countOnly));
		if (!countOnly && firstResult >= 0)
			query.setFirstResult(firstResult);
		if (!countOnly && maxResults >= 0)
			query.setMaxResults(maxResults);
		
		Iterator iterator = getParameters().iterator();
		while (iterator.hasNext()) {
			HibernateQueryParameter parameter = (HibernateQueryParameter) iterator.next();
			
			// Boolean clauses contain no reference, so binding these would name a parameter absent
			// from the query.
			if (parameter.getOperator().isBoolean())
				continue;

			if (parameter.isEntityCollection())
				query.setParameterList(parameter.getName(), parameter.getCollectionValue().toArray());
			else if (parameter.isString()) {
				query.setParameter(parameter.getName(), parameter.getStringParameter());
			} else
				query.setParameter(parameter.getName(), parameter.getValue());
		}
		
		return query;
	}

	public String getQueryString() {
		return getQueryString(false, false);
	}
	
	// countOnly forces the select prefix even when includeSelect is false.
	public String getQueryString(boolean includeSelect, boolean countOnly) {
		if (!includeSelect && countOnly == false)
			return getStringBuilder().toString();
		return new StringBuilder(getSelectClause(countOnly)).append(getStringBuilder().toString()).toString();
	}

	// Assembles SELECT, fragment 11 when counting, DISTINCT when enabled and the entity name, then
	// after a comma each column recorded by orderBy, wrapped with fragment 4 when
	// isUpperOrderColumns() and prefixed with the entity name when undotted, ending with a space
	// before the body.
	private String getSelectClause(boolean count) {
		StringBuffer selectClause = new StringBuffer(SELECT);
		if (count)
			selectClause.append(FRAGMENTS[11]);
		if (selectDistinct)
			selectClause.append(DISTINCT);
		selectClause.append(getEntityName());
		if (count)
			selectClause.append("");
		if (getColumnsToOrder() != null) {
			Iterator iterator = getColumnsToOrder().iterator();
			while (iterator.hasNext()) {
				String field = (String) iterator.next();
				selectClause.append(',');
				if (isUpperOrderColumns())
					selectClause.append(FRAGMENTS[4]);
				if (field.indexOf('.') == -1)
				{
					selectClause.append(getEntityName());
					selectClause.append("");
				}
				selectClause.append(field);
				if (isUpperOrderColumns())
					selectClause.append("");
			}
		}
		selectClause.append(" ");
		return selectClause.toString();
	}

	// Installs a new builder holding the given text; the parameter list is not touched.
	public void setQueryString(String queryString) {
		StringBuilder builder = new StringBuilder(128);
		builder.append(queryString);
		setStringBuilder(builder);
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

	public void setHibernateSession(Session hibernateSession) {
		this.session = hibernateSession;
	}

	public Session getHibernateSession() {
		return session;
	}

	// Resets the query text through initializeQueryString, dropping clauses added so far while
	// keeping registered parameters.
	public void setEntityClass(Class classType) {
		this.entityClass = classType;
		initializeQueryString();
	}

	public Class getEntityClass() {
		return entityClass;
	}

	/** The wildcard escapes of escapeDBWildcardCharacters; kept encoded like the other strings. */
	private static final String[] WILDCARD_ESCAPES = { decode(""), decode("") };

	/**
	 * Escapes the DB wildcard characters of a value before it is put into a user-entered wildcard
	 * string (carried from the 003 copy; its strings stay hidden).
	 */
	public static String escapeDBWildcardCharacters(String value) {
		return value.replace("", WILDCARD_ESCAPES[1]).replace("", WILDCARD_ESCAPES[0]);
	}

	// Each element's toString() gets its single quotes doubled and is followed by fragment 10, and
	// the substring drops the last character. An empty list makes substring(0, -1) throw
	// StringIndexOutOfBoundsException; a null element throws NullPointerException.
	public static String convertListToHQLString(List list) {
		StringBuilder builder = new StringBuilder();
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			Object next = itr.next();
			builder.append("");
			builder.append(escapeLiteral(next.toString()));
			builder.append(FRAGMENTS[10]);
		}
		return builder.substring(0, builder.length() - 1);
	}

	// Doubles single quotes so the value stays inside a quoted literal: "O'Brien" becomes
	// "O''Brien". String.valueOf turns null into "null".
	private static String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	// Long.parseLong makes non-numeric text throw NumberFormatException and writes "007" as 7; an
	// empty list throws as in convertListToHQLString.
	public static String convertNumberListToHQLString(List<String> list) {
		StringBuilder builder = new StringBuilder();
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			String next = (String) itr.next();
			builder.append(Long.parseLong(next)).append("");
		}
		return builder.substring(0, builder.length() - 1);
	}

	// With three parameters registered the name ends in 3; after that parameter is added the next
	// name ends in 4.
	public String getNextParameterName() {
		return new StringBuilder(FRAGMENTS[9]).append(getParameters().size()).toString();
	}

	// With useAlias true, the default, the alias constant is returned and setEntityName has no
	// effect; the base query, field prefixes and ordering all read this, so set alias use before
	// building them.
	public String getEntityName() {
		 if (useAlias)
			 return QUERY_ALIAS;
		return entityName;
	}
	public boolean isUseAlias()
	{
		return useAlias;
	}
	public void setUseAlias(boolean useAlias)
	{
		this.useAlias = useAlias;
	}

	public boolean isSelectDistinct() {
		return selectDistinct;
	}

	// Enabling distinct also enables the select prefix, the only place DISTINCT is written;
	// disabling it leaves includeSelect as it was.
	public void setSelectDistinct(boolean selectDistinct) {
		this.selectDistinct = selectDistinct;
		if (selectDistinct)
			setIncludeSelect(true);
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
	
	// Dotted names are used as given; a bare name gets the entity name in front unless that is
	// null or empty.
	private String getFullSearchFieldName(SearchCriterion searchCriterion)
	{
		if (searchCriterion.getSearchFieldName().indexOf('.')>-1)
			return searchCriterion.getSearchFieldName();
		
		StringBuilder builder = new StringBuilder();
		if (getEntityName() != null && getEntityName().length() > 0) {
			builder.append(getEntityName());
			builder.append("");
		}
		builder.append(searchCriterion.getSearchFieldName());
		return builder.toString();
		
	}
	
	private LogProxy getLogProxy()
	{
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

	// Holds one named parameter with its value and operator; its type is derived from both on
	// every call and decides how getQuery binds it and how getParameterValue renders it.
	public static class HibernateQueryParameter {

		public static final String TYPE_BOOLEAN = "BOOLEAN";
		public static final String TYPE_STRING = "STRING";
		public static final String TYPE_ENTITY = "ENTITY";
		public static final String TYPE_ENTITY_COLLECTION = "ENTITY_COLLECTION";

		/**
		 * Inside this class, FRAGMENTS refers to this two-entry array, which shadows the outer
		 * class's array.
		 */
		private static final String[] FRAGMENTS = { decode(""), decode("") };

		/**
		 * Set the operator before using type or value methods; they call methods on it and throw
		 * NullPointerException when it is null, with getType skipping it only for String values.
		 */
		public HibernateQueryParameter(String parameterName) {
			setName(parameterName);
		}

		private String name;
		private Object value;
		private SearchType operator;

		// the string constants are stored XOR-encoded with a repeating five-value key
		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 83;
					break;
				case 1:
					key = 65;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 5;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}

		public String getName() {
			return name;
		}

		public void setName(String parameterName) {
			this.name = parameterName;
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
		 * CONTAINS with "abc" gives "%abc%", BEGINS_WITH gives "abc%", ENDS_WITH gives "%abc",
		 * with the value inserted as is; boolean types return the operator's name, anything else
		 * the value's toString().
		 */
		public String getStringParameter()
		{
			if (getOperator().equals(SearchType.BEGINS_WITH)) {
				return getValue() + "%";
			}
			else if (getOperator().equals(SearchType.CONTAINS))
			{
				return new StringBuilder("%").append(getValue()).append("%").toString();
			}
			else if (getOperator().equals(SearchType.ENDS_WITH))
			{
				return new StringBuilder("%").append(getValue()).toString();
			}
			else if (isBoolean())
			{
				return getOperator().getName();
			}
			return getValue().toString();
			
		}
		/**
		 * Renders literal query text instead of a binding: string types are quoted with single
		 * quotes doubled, so a plain "it's" becomes "'it''s'", while this class's fragments 0 and
		 * 1 frame the text operators; boolean types give the quoted operator name, others fall
		 * back to getStringParameter.
		 */
		public String getParameterValue() {
			if (isString()) {
				if (getOperator().equals(SearchType.BEGINS_WITH)) {
					return new StringBuilder("'").append(escapeLiteral(getValue())).append(FRAGMENTS[0]).toString();
				}
				else if (getOperator().equals(SearchType.CONTAINS))
				{
					return new StringBuilder(FRAGMENTS[1]).append(escapeLiteral(getValue())).append(FRAGMENTS[0]).toString();
				}
				else if (getOperator().equals(SearchType.ENDS_WITH))
				{
					return new StringBuilder(FRAGMENTS[1]).append(escapeLiteral(getValue())).append("'").toString();
				}
			
				return new StringBuilder("'").append(escapeLiteral(getValue().toString())).append("'").toString();
			} else if (isBoolean()) {
				return new StringBuilder("'").append(getOperator().getName()).append("'").toString();
			}

			return getStringParameter();
		}

		/**
		 * The unchecked cast assumes a Collection value; any other value throws
		 * ClassCastException.
		 */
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
		 * Checks run in order, so a String value or a text or IS operator yields STRING before the
		 * boolean check; INVERSE_IN with a List gives ENTITY_COLLECTION, while IN with a
		 * non-String value falls to ENTITY and is bound as one value.
		 */
		public String getType() {
			if ((getValue() instanceof String) || getOperator().equals(SearchType.BEGINS_WITH)
					|| getOperator().equals(SearchType.ENDS_WITH) || getOperator().equals(SearchType.CONTAINS)
					|| getOperator().equals(SearchType.IS)) {
				return TYPE_STRING;
			} else if (getOperator().isBoolean()) {
				return TYPE_BOOLEAN;
			} else if (getOperator().equals(SearchType.INVERSE_IN)) {
				return TYPE_ENTITY_COLLECTION;
			}
			return TYPE_ENTITY;
		}

		public Object getValue() {
			return value;
		}

		public SearchType getOperator() {
			return operator;
		}

	}
}
