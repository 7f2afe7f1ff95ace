/*
 * Builds a Hibernate query string step by step from search criteria, and keeps the growing text
 * and its named parameters in the inherited builder state. A base text is set first, by
 * initializeQueryString or by the caller. Each and variant then reads the current query string,
 * appends one combined clause after a fixed fragment and stores the result back, so the clauses
 * build up in the order of the calls. Each criterion gets a new named parameter, registered with
 * addParameter, and a clause from getClause, which picks a comparison shape from the criterion's
 * SearchType. Nested containers recurse through appendCriteria, and every literal piece of text
 * comes from the strings table that the static initializer fills.
 */
package com.mitebex.apex.dao.hibernate.util;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaContainerImpl;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import org.hibernate.Session;

public class TelviRoQueryBuilder extends HibernateQueryUtil {

	/**
	 * Optional extra text that initializeQueryString puts between the entity part and the closing
	 * fragment; setting it after the base text is built does not change that text.
	 */
	private String join;
	/**
	 * Initial capacity only; the builders grow past it for longer queries.
	 */
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Suffix that the criteria-based and methods cut from the end of the finished text.
	 */
	private static final String QUERY_EMPTY_END;
	/**
	 * Fixed query fragments at indexes 0 to 21, which the builder methods look up by index.
	 */
	private static final String[] strings;
	public TelviRoQueryBuilder() {
		super();
	}

	/**
	 * Sets the entity class before building the base text, because initializeQueryString reads it.
	 */
	public TelviRoQueryBuilder(Class entityClass) {
		setEntityClass(entityClass);
		initializeQueryString();
	}

	/**
	 * Unlike the single-class constructor, this does not call initializeQueryString.
	 */
	public TelviRoQueryBuilder(Class clazz, Session session) {
		super(clazz);
		setHibernateSession(session);
	}

	@Override
	public void initializeQueryString() {
		// The base text is fragment 20, the canonical class name, fragment 19 and then the entity
		// name.
		String query = strings[20] + getEntityClass().getCanonicalName() + strings[19] + getEntityName();
		// The join goes in only when it is non-empty, with one space before it.
		if (!StringUtility.isEmptyString(getJoin())) {
			query = query.concat(" " + getJoin());
		}
		query = query.concat(strings[18]);
		setQueryString(query);
	}

	public String getJoin() {
		return join;
	}

	public void setJoin(String join) {
		this.join = join;
	}

	/**
	 * Rejects null or empty criteria before the query string is touched, then joins the clauses of
	 * the direct criteria with the connector from getCriteriaClause and appends them all at once.
	 */
	public void and(SearchCriteria criteria, String entityAlias) {

		if (criteria == null || criteria.isEmpty()) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
		}

		StringBuilder queryBuilder = new StringBuilder(BUFFER_SIZE);
		queryBuilder.append(getQueryString());

		StringBuilder finalClause = new StringBuilder();

		// Custom-field criteria get no parameter and are skipped, and the connector goes in only
		// between two kept clauses, so A, a skipped criterion and B give A, connector, B.
		for (SearchCriterion criterion : criteria.getSearchCriterion()) {

			String clause;

			HibernateQueryParameter parameter = addQueryParameter(criterion, entityAlias);

			clause = parameter == null ? null : getClause(criterion, parameter, entityAlias);

			if (clause == null || clause.isEmpty()) {
				continue;
			}
			if (finalClause.length() != 0) {
				finalClause.append(getCriteriaClause(criteria));
			}

			finalClause.append(clause);
		}

		// If every criterion was skipped, nothing is appended, but the unchanged string is still
		// written back.
		if (finalClause.length() > 0) {
			queryBuilder.append(strings[15]);
			queryBuilder.append(finalClause.toString());
			queryBuilder.append("");
		}

		setQueryString(queryBuilder.toString());
	}

	/**
	 * Delegates with skipCustomField set to true, so a custom-field criterion yields null.
	 */
	private HibernateQueryParameter addQueryParameter(SearchCriterion searchCriterion, String entityAlias) {
		return addQueryParameter(searchCriterion, true);
	}

	/**
	 * Each call takes the next parameter name and registers the parameter, so the parameter names
	 * follow the order in which criteria are visited.
	 */
	private HibernateQueryParameter addQueryParameter(SearchCriterion searchCriterion, boolean skipCustomField) {
		if (skipCustomField && searchCriterion.getSearchCriterionType().equals(SearchCriterionType.CUSTOM_FIELD)) {
			return null;
		}

		HibernateQueryParameter param = new HibernateQueryParameter(getNextParameterName());
		param.setOperator(searchCriterion.getOperator());
		param.setValue(searchCriterion.getValue());
		param.setEscapeWildcards(searchCriterion.isEscapeWildcards());
		addParameter(param);

		return param;
	}

	/**
	 * Unlike the criteria overload, this registers a parameter for any criterion type, custom
	 * fields included.
	 */
	public void and(SearchCriterion criterion, String entityAlias) {

		HibernateQueryParameter parameter = new HibernateQueryParameter(getNextParameterName());
		parameter.setOperator(criterion.getOperator());
		parameter.setValue(criterion.getValue());
		parameter.setEscapeWildcards(criterion.isEscapeWildcards());
		addParameter(parameter);
		StringBuilder queryBuilder = new StringBuilder(BUFFER_SIZE);
		queryBuilder.append(getQueryString());

		String clause = getClause(criterion, parameter, entityAlias);

		if (clause != null && !clause.isEmpty()) {
			queryBuilder.append(strings[15]);
			queryBuilder.append(clause);
			queryBuilder.append("");
		}

		setQueryString(queryBuilder.toString());
	}

	public String getClause(SearchCriterion searchCriterion, HibernateQueryParameter parameter, String entityAlias) {

		// Concatenating with "" turns a null name into the text "null" instead of throwing.
		String parameterName = "" + parameter.getName();

		return getClause(searchCriterion, parameterName, entityAlias);
	}

	/**
	 * The branches are tested in a fixed order and the first match wins; for example, EQUALS with
	 * a case-insensitive String value is caught by the first branch and never reaches the plain
	 * EQUALS branch.
	 */
	public String getClause(SearchCriterion searchCriterion, String parameterName, String entityAlias) {

		SearchType type = searchCriterion.getOperator();
		StringBuilder queryBuilder = new StringBuilder(BUFFER_SIZE);
		// The case-insensitive flag counts only for String values; for any other value the plain
		// comparison is used.
		boolean isCaseInsensitive = (searchCriterion.isCaseInsensitive()
				&& searchCriterion.getValue() instanceof String) ? true : false;

		boolean isEscapeWildcards = searchCriterion.isEscapeWildcards();
		String searchFieldName = getFullSearchFieldName(searchCriterion, entityAlias);

		if (type.equals(SearchType.BEGINS_WITH) || type.equals(SearchType.ENDS_WITH)
				|| type.equals(SearchType.CONTAINS)
				|| (type.equals(SearchType.EQUALS) && isCaseInsensitive)) {
			// The four types in this branch all use operator fragment 6, so their clause text is
			// the same; only this branch passes the escape flag on.
			String boolOperator = strings[6];
			appendUpperCompare(queryBuilder, searchFieldName, boolOperator, parameterName, isEscapeWildcards);
			return queryBuilder.toString();
		}

		// LESS_THAN, IS and GREATER_THAN follow one pattern, an upper-case comparison for
		// case-insensitive strings and a plain comparison otherwise, each with its own operator
		// fragment.
		if (type.equals(SearchType.LESS_THAN)) {
			String boolOperator = strings[3];
			if (isCaseInsensitive) {
				appendUpperCompare(queryBuilder, searchFieldName, boolOperator, parameterName);
			} else {
				appendCompare(queryBuilder, searchFieldName, boolOperator, parameterName);
			}
			return queryBuilder.toString();
		}

		if (type.equals(SearchType.IS)) {
			String boolOperator = strings[5];
			if (isCaseInsensitive) {
				appendUpperCompare(queryBuilder, searchFieldName, boolOperator, parameterName);
			} else {
				appendCompare(queryBuilder, searchFieldName, boolOperator, parameterName);
			}
			return queryBuilder.toString();
		}

		if (type.equals(SearchType.GREATER_THAN)) {
			String boolOperator = strings[10];
			if (isCaseInsensitive) {
				appendUpperCompare(queryBuilder, searchFieldName, boolOperator, parameterName);
			} else {
				appendCompare(queryBuilder, searchFieldName, boolOperator, parameterName);
			}
			return queryBuilder.toString();
		}

		// Only case-sensitive or non-String EQUALS reaches this branch, and it uses fragment 5,
		// the same operator as IS.
		if (type.equals(SearchType.EQUALS)) {
			String boolOperator = strings[5];
			appendCompare(queryBuilder, searchFieldName, boolOperator, parameterName);
			return queryBuilder.toString();
		}

		// For IN the parameter comes first and the field name after it, with fragment 2 inserted
		// before fragment 1 only when the criterion is negated.
		if (type.equals(SearchType.IN)) {
			queryBuilder.append(parameterName);
			if (searchCriterion.isNegated()) {
				queryBuilder.append(strings[2]);
			}
			queryBuilder.append(strings[1]);
			queryBuilder.append(searchFieldName);
			queryBuilder.append("");
			return queryBuilder.toString();
		}

		// INVERSE_IN puts the field first, then fragment 7, then the parameter; this branch does
		// not check negation.
		if (type.equals(SearchType.INVERSE_IN)) {
			queryBuilder.append(searchFieldName);
			queryBuilder.append(strings[7]);
			queryBuilder.append(parameterName);
			queryBuilder.append("");
			return queryBuilder.toString();
		}

		// Boolean types put no parameter in the text, although the caller has already registered
		// one; the field is wrapped with fragment 9 and the ending depends on the criterion class
		// and on FALSE.
		if (type.isBoolean()) {
			queryBuilder.append(strings[9]);
			queryBuilder.append(getFullSearchFieldName(searchCriterion, entityAlias));
			queryBuilder.append("");

			// Custom-field criteria end with fragment 0 for FALSE and fragment 8 otherwise; other
			// criteria end with fragment 11 or fragment 4 below.
			if (searchCriterion instanceof CustomFieldSearchCriterionImpl) {
				if (type == SearchType.FALSE) {
					queryBuilder.append(strings[0]);
				} else {
					queryBuilder.append(strings[8]);
				}
				return queryBuilder.toString();
			}

			if (type == SearchType.FALSE) {
				queryBuilder.append(strings[11]);
			} else {
				queryBuilder.append(strings[4]);
			}
			return queryBuilder.toString();
		}

		// Any operator not matched above raises an invalid-argument error that includes the type.
		throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SEARCH_TYPE, type));
	}

	private String getFullSearchFieldName(SearchCriterion searchCriterion, String entityAlias) {

		// A name that already starts with the alias and a dot is returned as it is; otherwise the
		// alias, or the entity name when the alias is empty, goes in front, but only if an entity
		// name exists.
		if (searchCriterion.getSearchFieldName().startsWith(entityAlias + '.')) {
			return searchCriterion.getSearchFieldName();
		} else {
			StringBuilder fullSearchFieldName = new StringBuilder();

			if (getEntityName() != null && getEntityName().length() > 0) {
				if (!StringUtility.isEmptyString(entityAlias)) {
					fullSearchFieldName.append(entityAlias);
				} else {
					fullSearchFieldName.append(getEntityName());
				}
				fullSearchFieldName.append("");
			}

			fullSearchFieldName.append(searchCriterion.getSearchFieldName());

			return fullSearchFieldName.toString();
		}
	}

	@Override
	public void and(SearchCriteria criteria) {
		if (criteria == null || criteria.isEmpty()) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
		}

		StringBuilder queryBuilder = new StringBuilder(BUFFER_SIZE);

		queryBuilder.append(getQueryString());
		String clause = appendCriteria(criteria);
		if (clause != null && !clause.isEmpty()) {
			queryBuilder.append(strings[15]);
			queryBuilder.append(clause);
			queryBuilder.append(strings[13]);
		}
		String queryString = queryBuilder.toString();
		// One trailing QUERY_EMPTY_END is removed, so the stored text does not end with that
		// suffix.
		if (queryString.endsWith(QUERY_EMPTY_END)) {
			queryString = queryString.substring(0, queryString.length() - QUERY_EMPTY_END.length());
		}
		setQueryString(queryString);
	}

	/**
	 * With null, empty or criterion-less criteria, only the fragment-12 custom clause is appended,
	 * directly after the current text and without fragment 15.
	 */
	public void andWithCustomField(SearchCriteria criteria, String customFieldName) {
		StringBuilder queryBuilder = new StringBuilder(BUFFER_SIZE);

		queryBuilder.append(getQueryString());

		if (criteria == null || criteria.isEmpty() || !criteria.hasCriterion()) {
			queryBuilder.append(buildCustomFieldClause(strings[12], customFieldName));
		} else {
			String clause = appendCriteria(criteria);
			if (!StringUtility.isEmptyString(clause)) {
				queryBuilder.append(strings[15]);
				queryBuilder.append(clause);
				// When the logic is null or anything other than ALL, the custom clause uses
				// fragment 14; with ALL it uses fragment 12.
				if (criteria.hasCriterion() && (criteria.getSearchCriteriaLogic() == null
						|| !criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))) {
					queryBuilder.append(buildCustomFieldClause(strings[14], customFieldName));
				} else {
					queryBuilder.append(buildCustomFieldClause(strings[12], customFieldName));
				}
				queryBuilder.append(strings[13]);
			} else {
				// If every clause came out empty, this falls back to the fragment-12 custom clause
				// without an opening fragment.
				queryBuilder.append(buildCustomFieldClause(strings[12], customFieldName));
			}
		}

		String queryString = queryBuilder.toString();
		if (queryString.endsWith(QUERY_EMPTY_END)) {
			queryString = queryString.substring(0, queryString.length() - QUERY_EMPTY_END.length());
		}
		setQueryString(queryString);
	}

	/**
	 * Containers recurse and come back wrapped, and other criteria get a new parameter and clause;
	 * empty results are dropped and the connector goes only between kept clauses, giving an empty
	 * string when none is kept.
	 */
	public String appendCriteria(SearchCriteria criteria) {
		StringBuilder queryBuilder = new StringBuilder();

		for (SearchCriterion criterion : criteria.getSearchCriterion()) {
			String clause;
			if (criterion.getClass().equals(SearchCriteriaContainerImpl.class)) {
				clause = appendCriteriaContainer((SearchCriteriaContainerImpl) criterion);
			} else {
				clause = getClause(criterion, addQueryParameter(criterion));
			}

			if (clause == null || clause.isEmpty()) {
				continue;
			}

			if (queryBuilder.length() > 0) {
				queryBuilder.append(getCriteriaClause(criteria));
			}

			queryBuilder.append(clause);
		}

		return queryBuilder.toString();
	}

	private String appendCriteriaContainer(SearchCriteriaContainerImpl container) {
		// The container's value is cast to SearchCriteria, so any other value throws
		// ClassCastException; an empty group returns null so the caller skips it instead of
		// emitting bare fragments 16 and 17.
		SearchCriteria criteria = (SearchCriteria) container.getValue();
		if (!criteria.hasCriterion()) {
			return null;
		}
		String clause = appendCriteria(criteria);
		if (clause == null || clause.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(strings[16]);
		sb.append(clause);
		sb.append(strings[17]);

		return sb.toString();
	}

	/**
	 * Formats fragment 21 with the operator and the field name, and returns an empty string, which
	 * adds nothing, if either of them is empty.
	 */
	private String buildCustomFieldClause(String boolOperator, String customFieldName) {
		String clause = "";
		if (!StringUtility.isEmptyString(customFieldName) && !StringUtility.isEmptyString(boolOperator)) {
			clause = String.format(strings[21], boolOperator, customFieldName);
		}

		return clause;
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}
	/**
	 * Created per instance with the runtime class, and read through getLogProxy on the error
	 * paths.
	 */
	LogProxy logProxy = new LogProxy(getClass());

	// Decodes the XOR-obfuscated query fragments.
	static {
		// A state machine fills the table in one loop: state 21 sets QUERY_EMPTY_END first, the
		// default case fills index 0 and moves to state 0, and states 0 to 20 fill indexes 1 to
		// 21, giving 22 entries.
		String[] pb = new String[22];
		String emptyEnd = null;
		String tb = "";
		int ind = 0, i;
		char[] ac;
		int state = 21;
		boolean done = false;
		do {
			ac = tb.toCharArray();
			// Each character is XORed with a key chosen by its position modulo 5.
			for (i = 0; i < ac.length; i++)
				ac[i] = (char) (ac[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ?
						i % 5 != 3 ? 25 : 'L' : 'k' : 'p' : 'y'));

			switch (state) {
			case 0: pb[ind++] = new String(ac).intern(); tb = ""; state = 1; break;
			case 1: pb[ind++] = new String(ac).intern(); tb = ""; state = 2; break;
			case 2: pb[ind++] = new String(ac).intern(); tb = ""; state = 3; break;
			case 3: pb[ind++] = new String(ac).intern(); tb = ""; state = 4; break;
			case 4: pb[ind++] = new String(ac).intern(); tb = ""; state = 5; break;
			case 5: pb[ind++] = new String(ac).intern(); tb = ""; state = 6; break;
			case 6: pb[ind++] = new String(ac).intern(); tb = ""; state = 7; break;
			case 7: pb[ind++] = new String(ac).intern(); tb = ""; state = 8; break;
			case 8: pb[ind++] = new String(ac).intern(); tb = ""; state = 9; break;
			case 9: pb[ind++] = new String(ac).intern(); tb = ""; state = 10; break;
			case 10: pb[ind++] = new String(ac).intern(); tb = ""; state = 11; break;
			case 11: pb[ind++] = new String(ac).intern(); tb = ""; state = 12; break;
			case 12: pb[ind++] = new String(ac).intern(); tb = ""; state = 13; break;
			case 13: pb[ind++] = new String(ac).intern(); tb = ""; state = 14; break;
			case 14: pb[ind++] = new String(ac).intern(); tb = ""; state = 15; break;
			case 15: pb[ind++] = new String(ac).intern(); tb = ""; state = 16; break;
			case 16: pb[ind++] = new String(ac).intern(); tb = ""; state = 17; break;
			case 17: pb[ind++] = new String(ac).intern(); tb = ""; state = 18; break;
			case 18: pb[ind++] = new String(ac).intern(); tb = ""; state = 19; break;
			case 19: pb[ind++] = new String(ac).intern(); tb = ""; state = 20; break;
			// State 20 sets done instead of resetting tb, which ends the loop after the last slot.
			case 20: pb[ind++] = new String(ac).intern(); done = true; break;
			case 21: emptyEnd = new String(ac).intern(); tb = ""; state = -1; break;
			default: pb[ind++] = new String(ac).intern(); tb = ""; state = 0; break;
			}
		}
		while (!done);
		// Static finals are assigned only here, once the loop has finished.
		QUERY_EMPTY_END = emptyEnd;
		strings = pb;
	}
}
