package com.mitebex.apex.model.search;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * @see SearchCriteria
 */
public class HibernateSearchCriteriaImpl extends TelviRoObject implements
	SearchCriteria {
	// ~ Instance fields =======================================================
	/** The unique ID. */
	private long id;
	/** Enumerated type of criteria e.g. AND/OR. */
	private SearchCriteriaLogic searchCriteriaLogic;
	/** Search criterion held by this criteria. */
	private Collection<SearchCriterion> searchCriterion;
	/** Nested criteria. */
	private Collection<SearchCriteria> searchCriteria;
	/** Prepared Hibernate HQL template. */
	private String template;
	/** Prepared Hibernate HQL select statement. */
	private String select;
	/** Prepared Hibernate HQL entities list. */
	private List<String> entities;
	/** Prepared Hibernate HQL static where clause. */
	private String staticWhere;
	/** Prepared Hibernate HQL order by clause. */
	private String orderBy;

	// ~ Public methods ========================================================
	/** @inheritDoc */
	public long getId() {
		return id;
	}

	/** @inheritDoc */
	public void setId(long id) {
		this.id = id;
	}

	/** @inheritDoc */
	public SearchCriteriaLogic getSearchCriteriaLogic() {
		return searchCriteriaLogic;
	}

	/** @inheritDoc */
	public void setSearchCriteriaLogic(SearchCriteriaLogic criteriaType) {
		this.searchCriteriaLogic = criteriaType;
	}

	/** @inheritDoc */
	public Collection<SearchCriterion> getSearchCriterion() {
		if (searchCriterion == null) {
			setSearchCriterion(new HashSet<SearchCriterion>());
		}
		return searchCriterion;
	}

	public SearchCriterion getSearchCriterion(long id) {
		for (SearchCriterion sc : getSearchCriterion()) {
			if (sc.getId() == id) {
				return sc;
			}
		}
		return null;
	}

	/** @inheritDoc */
	public void setSearchCriterion(Collection<SearchCriterion> searchCriterion) {
		this.searchCriterion = searchCriterion;
	}

	/** @inheritDoc */
	public void addSearchCriterion(SearchCriterion searchCriterion) {
		getSearchCriterion().add(searchCriterion);
	}

	/** @inheritDoc */
	public void removeSearchCriterion(SearchCriterion searchCriterion) {
		getSearchCriterion().remove(searchCriterion);
	}
	
	/** @inheritDoc */
	public boolean containsCriterionWithOperator(SearchType operatorType) {
		for (SearchCriterion criterion : getSearchCriterion()) {
			if (criterion.isOfOperator(operatorType)) {
				return true;
			}
		}
		return false;
	}

	/** @inheritDoc */
	public Collection<SearchCriterion> getCriterionWithOperator(
			SearchType operatorType) {
		Collection<SearchCriterion> result = new HashSet<SearchCriterion>();
		for (SearchCriterion criterion : getSearchCriterion()) {
			if (criterion.isOfOperator(operatorType)) {
				result.add(criterion);
			}
		}
		return result;
	}
	
	/** @inheritDoc */
	public boolean hasDisplayableCriterion() {
		for (SearchCriterion criterion : getSearchCriterion()) {
			if (criterion.hasDisplayableOperator()) {
				return true;
			}
		}
		return false;
	}
	
	/** @inheritDoc */
	public boolean hasCriterion() {
		return !getSearchCriterion().isEmpty();
	}
	
	/** @inheritDoc */
	public boolean containsCriterionOfType(SearchCriterionType criterionType) {
		return !getCriterionOfType(criterionType).isEmpty();
	}

	/** @inheritDoc */
	public Collection<SearchCriterion> getCriterionOfType(SearchCriterionType criterionType) {
		Collection<SearchCriterion> currentCriterion = new HashSet<SearchCriterion>();
		for (SearchCriterion criterion : getSearchCriterion()) {
			if (criterion.getSearchCriterionType() != null && criterion.getSearchCriterionType().equals(criterionType)) {
				currentCriterion.add(criterion);
			}
		}
		return currentCriterion;
	}
	
	/** @inheritDoc */
	public void purgeCriterion() {
		for (Iterator<SearchCriterion> i = getSearchCriterion().iterator();
			i.hasNext();) {
			i.next().setCriteria(null);
			i.remove();
		}
	}

	/** Add the specified criteria to the list. */
	public void addSearchCriteria(SearchCriteria criteria) {
		getSearchCriteria().add(criteria);
	}

	/** Remove the specified criteria from the list. */
	public void removeSearchCriteria(SearchCriteria criteria) {
		getSearchCriteria().remove(criteria);
	}

	/** @return Returns the nested criteria. */
	public Collection<SearchCriteria> getSearchCriteria() {
		if (searchCriteria == null) {
			searchCriteria = new ArrayList<SearchCriteria>(5);
		}
		return searchCriteria;
	}

	/** @inheritDoc */
	public boolean isEmpty() {
		if (getSearchCriteriaLogic() == null
				&& getSearchCriterion().isEmpty()) {
			return true;
		}
		return false;
	}

	/** Returns the prepared HQL template. */
	public String getTemplate() {
		return template;
	}

	/** Sets the prepared HQL template. */
	public void setTemplate(String template) {
		this.template = template;
	}

	/** Returns the prepared HQL select statement. */
	public String getSelect() {
		return select;
	}

	/** Sets the prepared HQL select statement. */
	public void setSelect(String select) {
		this.select = select;
	}

	/** Returns the prepared HQL static where clause. */
	public String getStaticWhere() {
		return staticWhere;
	}

	/** Sets the prepared HQL static where clause. */
	public void setStaticWhere(String where) {
		this.staticWhere = where;
	}

	/** Returns the prepared HQL order by clause. */
	public String getOrderBy() {
		return orderBy;
	}

	/** Sets the prepared HQL order by clause. */
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** Returns the prepared HQL entities list. */
	public List<String> getEntities() {
		if (entities == null) {
			entities = new ArrayList<String>();
		}
		return entities;
	}

	/** Sets the prepared HQL entities list. */
	public void setEntities(List<String> entities) {
		this.entities = entities;
	}

	/** Add an entity to the prepared HQL entities list. */
	public void addEntity(String s) {
		getEntities().add(s);
	}

	/** Remove an entity from the prepared HQL entities list. */
	public void removeEntity(String s) {
		getEntities().remove(s);
	}

	/** Check if the prepared HQL entities list contains the specified entity. */
	public boolean hasEntity(String s) {
		return getEntities().contains(s);
	}

	/** @inheritDoc */
	public boolean hasPreparedQuery() {
		if (getTemplate() != null) {
			return true;
		}
		return false;
	}

	/** @inheritDoc */
	public String getPreparedQuery() {
		if (!hasPreparedQuery()) {
			return "";
		}

		// Step 1: Populate the Select Clause
		StringBuilder sb = new StringBuilder(getTemplate());
		replaceToken(sb, TOK_SELECT, getSelect());

		// Step 2: Construct from-clause
		StringBuilder fromClause = new StringBuilder("");
		for (String entity : getEntities()) {
			if (fromClause.length() > 0) {
				fromClause.append(ML_SEPARATOR);
			}
			StringBuilder class2Alias = new StringBuilder(entity.toLowerCase());
			if (class2Alias.lastIndexOf("") > -1) {
				class2Alias.delete(0, class2Alias.lastIndexOf("") + 1);
			}
			fromClause.append(entity).append(ALIAS_SEPARATOR).append(class2Alias);
		}
		replaceToken(sb, TOK_ENTITY, fromClause.toString());

		// Step 3: Populate the Where Clause
		replaceToken(sb, TOK_STATIC_WHERE, getStaticWhere());

		// Step 4: Populate the Order By Clause
		replaceToken(sb, TOK_ORDER_BY, getOrderBy());

		return sb.toString();
	}

	/** Search and replace tokens with provided values. */
	private StringBuilder replaceToken(StringBuilder searchString,
			String origToken, String newToken) {
		int indexOfToken = searchString.indexOf(origToken);
		if (indexOfToken < 0) {
			return searchString;
		}
		if (newToken == null) {
			newToken = "";
		}
		return searchString.replace(indexOfToken, indexOfToken
				+ origToken.length(), newToken);
	}

	/** @return Equates objects. */
	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] { getSearchCriteriaLogic(),
				getSearchCriterion() });
	}

	/** Reverses the XOR encoding applied to the string table entries. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 34;
				break;
			case 1:
				key = 117;
				break;
			case 2:
				key = 108;
				break;
			case 3:
				key = 31;
				break;
			default:
				key = 107;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/** String Table, stored XOR-encoded. */
	private static final String[] STRINGS = 
	new String[] {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};
	
	/** String Tokens */
	private static final String TOK_SELECT = STRINGS[5];
	private static final String TOK_ENTITY = STRINGS[0];
	private static final String TOK_STATIC_WHERE = STRINGS[4];
	private static final String TOK_ORDER_BY = STRINGS[3];
	/** Separator between entities of the from-clause. */
	private static final String ML_SEPARATOR = STRINGS[2];
	/** Separator between an entity and its alias. */
	private static final String ALIAS_SEPARATOR = STRINGS[1];
	
}
