/*
 * Holds a search made of a logic setting, a set of SearchCriterion objects, a separate list of
 * child SearchCriteria, and the parts of a query template. The criterion set and the child and
 * entity lists are created empty on first access, so their getters never return null.
 * getPreparedQuery fills the template's {sel}, {entities}, {static-where} and {order-by} tokens
 * from the select, entity list, static where and order-by fields, giving each entity an alias
 * built from its lowercased simple name. Only the logic and the criterion set take part in isEmpty
 * and the equates list.
 */
package com.mitebex.apex.model.search;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class HibernateSearchCriteriaImpl extends TelviRoObject implements
		SearchCriteria {

	// =========================================================================
	// Fields
	// =========================================================================
	private long id;
	private SearchCriteriaLogic searchCriteriaLogic;
	/**
	 * Distinct from searchCriteria below: this holds single criterion entries, and it is the
	 * collection all the lookup methods scan.
	 */
	private Collection<SearchCriterion> searchCriterion;
	/**
	 * Child criteria, kept apart from the criterion set and not consulted by isEmpty, the lookups
	 * or the equates list.
	 */
	private Collection<SearchCriteria> searchCriteria;
	private String template;
	private String select;
	private List<String> entities;
	private String staticWhere;
	private String orderBy;

	// =========================================================================
	// Local Criteria Operations (Implements SearchCriteria)
	// =========================================================================
	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public SearchCriteriaLogic getSearchCriteriaLogic() {
		return this.searchCriteriaLogic;
	}

	@Override
	public void setSearchCriteriaLogic(SearchCriteriaLogic criteriaLogic) {
		this.searchCriteriaLogic = criteriaLogic;
	}

	@Override
	public Collection<SearchCriterion> getSearchCriterion() {
		if (this.searchCriterion == null) {
			// Setting a null collection is allowed; the next read replaces it with an empty
			// HashSet.
			this.setSearchCriterion(new HashSet<SearchCriterion>());
		}
		return this.searchCriterion;
	}

	@Override
	public SearchCriterion getSearchCriterion(long id) {
		// A linear scan that returns the first criterion whose id equals the argument, or null
		// when none does.
		Iterator<SearchCriterion> iterator = this.getSearchCriterion()
				.iterator();
		while (iterator.hasNext()) {
			SearchCriterion criterion = iterator.next();
			if (criterion.getId() == id) {
				return criterion;
			}
		}
		return null;
	}

	@Override
	public void setSearchCriterion(Collection<SearchCriterion> criteriaElements) {
		this.searchCriterion = criteriaElements;
	}

	@Override
	public void addSearchCriterion(SearchCriterion criterion) {
		this.getSearchCriterion().add(criterion);
	}

	@Override
	public void removeSearchCriterion(SearchCriterion criterion) {
		this.getSearchCriterion().remove(criterion);
	}

	@Override
	public boolean containsCriterionWithOperator(SearchType operator) {
		Iterator<SearchCriterion> iterator = this.getSearchCriterion()
				.iterator();
		SearchCriterion searchCriterion;
		while (iterator.hasNext()) {
			searchCriterion = iterator.next();
			// Delegates to each criterion's isOfOperator, which in the basic and custom criterion
			// types calls equals on their own operator, so every basic criterion scanned must have
			// its operator set.
			if (searchCriterion.isOfOperator(operator)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<SearchCriterion> getCriterionWithOperator(
			SearchType operator) {
		SearchCriterion searchCriterion;
		// Builds a new set on each call, empty when nothing matches; changing it does not alter
		// the stored criteria.
		Collection<SearchCriterion> results = new HashSet<SearchCriterion>();
		Iterator<SearchCriterion> iterator = this.getSearchCriterion()
				.iterator();
		while (iterator.hasNext()) {
			searchCriterion = iterator.next();
			if (searchCriterion.isOfOperator(operator)) {
				results.add(searchCriterion);
			}
		}
		return results;
	}

	@Override
	public boolean hasDisplayableCriterion() {
		Iterator<SearchCriterion> iterator = this.getSearchCriterion()
				.iterator();
		SearchCriterion searchCriterion;
		while (iterator.hasNext()) {
			searchCriterion = iterator.next();
			if (searchCriterion.hasDisplayableOperator()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasCriterion() {
		return !this.getSearchCriterion().isEmpty();
	}

	@Override
	public boolean containsCriterionOfType(
			SearchCriterionType searchCriterionType) {
		return !this.getCriterionOfType(searchCriterionType).isEmpty();
	}

	@Override
	public Collection<SearchCriterion> getCriterionOfType(
			SearchCriterionType searchCriterionType) {
		Collection<SearchCriterion> matchingCriterion = new HashSet<SearchCriterion>();

		for (SearchCriterion criterion : this.getSearchCriterion()) {
			// Criteria with no type are skipped rather than compared, so a null type never
			// matches, even when the argument is null.
			if ((criterion.getSearchCriterionType() != null)
					&& (criterion.getSearchCriterionType()
							.equals(searchCriterionType))) {
				matchingCriterion.add(criterion);
			}
		}

		return matchingCriterion;
	}

	@Override
	public void purgeCriterion() {
		// Each criterion's back-reference is cleared before it is removed, and removal goes
		// through the iterator so the loop does not trip a ConcurrentModificationException.
		Iterator<SearchCriterion> iter = this.getSearchCriterion().iterator();
		while (iter.hasNext()) {
			SearchCriterion next = iter.next();
			next.setCriteria(null);
			iter.remove();
		}
	}

	// =========================================================================
	// Search Criteria Operations (Hierarchy)
	// =========================================================================
	public void addSearchCriteria(SearchCriteria aSearchCriteria) {
		this.getSearchCriteria().add(aSearchCriteria);
	}

	public void removeSearchCriteria(SearchCriteria aSearchCriteria) {
		this.getSearchCriteria().remove(aSearchCriteria);
	}

	public Collection<SearchCriteria> getSearchCriteria() {
		if (this.searchCriteria == null) {
			// Starts as an ArrayList with room for 5, so the same child can be added twice and
			// children stay in insertion order.
			this.searchCriteria = new ArrayList<SearchCriteria>(5);
		}
		return searchCriteria;
	}

	// =========================================================================
	// Utility Functions
	// =========================================================================
	@Override
	public boolean isEmpty() {
		// True only when no logic is set and the criterion set is empty; a template, entities or
		// child criteria do not count.
		if ((this.getSearchCriteriaLogic() == null)
				&& (this.getSearchCriterion().isEmpty())) {
			return true;
		}
		return false;
	}

	// =========================================================================
	// Query Generator Properties
	// =========================================================================
	// Fields
	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getStaticWhere() {
		return staticWhere;
	}

	public void setStaticWhere(String staticWhere) {
		this.staticWhere = staticWhere;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	// Entities
	public List<String> getEntities() {
		if (this.entities == null) {
			this.entities = new ArrayList<String>();
		}
		return entities;
	}

	public void setEntities(List<String> entities) {
		this.entities = entities;
	}

	public void addEntity(String entity) {
		this.getEntities().add(entity);
	}

	public void removeEntity(String entity) {
		this.getEntities().remove(entity);
	}

	public boolean hasEntity(String entity) {
		return this.getEntities().contains(entity);
	}

	public boolean hasPreparedQuery() {
		// Only the template decides; a template with no select, entities or other parts still
		// counts as a prepared query.
		if (this.getTemplate() != null) {
			return true;
		}
		return false;
	}

	public String getPreparedQuery() {
		if (!this.hasPreparedQuery()) {
			// Without a template the result is an empty string, not null.
			return "";
		}

		// Start with the base template and replace the components
		StringBuilder query = new StringBuilder(this.getTemplate());
		// Each token is replaced once, at its first occurrence, and a null part becomes empty
		// text.
		query = replaceToken(query, "{sel}", this.getSelect());
		
		// This builds the entity list for the FROM section of a query. Each
		// entity gets an alias so it can be referenced in the WHERE section.
		// The result replaces the {entities} token of the template.
		StringBuilder entityReplacement = new StringBuilder("");
		List<String> entities = this.getEntities();
		for (String entity: entities)
		{
			if (entityReplacement.length() > 0)
			{
				// If this isnt the first entity then add a comma
				entityReplacement.append(", ");
			}
			// Strip out anything before and including the last . (dot)
			StringBuilder asEntity = new StringBuilder(entity.toLowerCase());
			if (asEntity.lastIndexOf(".") > -1)
			{
				// For example, "com.app.Member" lowercases to "com.app.member", loses everything
				// up to and including the last dot, and becomes the alias "member", giving
				// "com.app.Member as member"; a second entity "Account" then appends ", Account as
				// account".
				asEntity.delete(0, asEntity.lastIndexOf(".") + 1);
			}
			
			entityReplacement.append(entity);
			entityReplacement.append(" as ");
			entityReplacement.append(asEntity);
		}
		// With no entities the token is replaced by an empty string.
		query = replaceToken(query, "{entities}", entityReplacement.toString());
		query = replaceToken(query, "{static-where}", this.getStaticWhere());
		query = replaceToken(query, "{order-by}", this.getOrderBy());

		return query.toString();
	}

	private StringBuilder replaceToken(StringBuilder origStr, String token,
			String replacement) {
		// Edits origStr in place and returns the same builder; if the token is absent the text is
		// returned unchanged.
		int offset = origStr.indexOf(token);
		if (offset < 0) {
			return origStr;
		} // else
		if (replacement == null) {
			replacement = "";
		}
		origStr.replace(offset, offset + token.length(), replacement);
		return origStr;
	}

	// =========================================================================
	// Foundation Object Functions
	// =========================================================================
	@Override
	public List<Object> registerMyEquates() {
		// Only the logic and the criterion set are listed; the id, the child criteria and the
		// query parts are left out.
		return createEquatesList(new Object[] { getSearchCriteriaLogic(),
				getSearchCriterion() });
	}

}
