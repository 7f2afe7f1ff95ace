/*
 * getSearchCriteria and getCustomFieldSearchCriteria each build a new HibernateSearchCriteriaImpl
 * with the resolved logic. They then pass every row through addSearchCriterion with a flag that
 * keeps only the custom-field rows or only the rest, so each row ends up in at most one of the two
 * results. Subclasses can reach company and searchCriterionList directly and can override the two
 * add steps.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchFieldName;
import com.mitebex.apex.model.search.SearchType;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the search forms. It holds the company searched in, the criteria rows the user
 * entered (each a {@link GenericSearchCriterion}) and whether all or any of them must match,
 * and turns the rows into search criteria: the basic fields and the custom fields separately,
 * since they are searched separately.
 */
public class GenericSearchCriteriaView {

	/**
	 * Only the two-argument constructor sets this in this class. It must be non-null before a
	 * custom field row is converted, because getCustomField is called on it.
	 */
	protected Organization company;
	protected List<GenericSearchCriterion> searchCriterionList = new ArrayList<GenericSearchCriterion>();
	private SearchFieldName searchFieldName;
	/**
	 * Held as text and resolved on each call to getSearchCriteriaLogic; the default is ALL's name.
	 */
	private String searchLogic = SearchCriteriaLogic.ALL.getName();

	public GenericSearchCriteriaView() {
	}

	/**
	 * @param searchFieldName the fields a criterion row may name
	 */
	public GenericSearchCriteriaView(Organization company, SearchFieldName searchFieldName) {
		this.company = company;
		this.searchFieldName = searchFieldName;
	}

	/**
	 * The criteria of the basic fields of the form, joined with the chosen logic.
	 */
	public SearchCriteria getSearchCriteria() {
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(getSearchCriteriaLogic());
		addAllSearchCriteria(criteria, false);
		return criteria;
	}

	/**
	 * The criteria of the custom fields of the form, joined with the chosen logic.
	 */
	public SearchCriteria getCustomFieldSearchCriteria() {
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(getSearchCriteriaLogic());
		addAllSearchCriteria(criteria, true);
		return criteria;
	}

	/**
	 * Adds every row of the form: the custom field rows when customFields is set, else the basic
	 * ones.
	 */
	protected SearchCriteria addAllSearchCriteria(SearchCriteria criteria, boolean customFields) {
		for (GenericSearchCriterion criterion : getSearchCriterionList()) {
			addSearchCriterion(criteria, criterion, customFields);
		}
		return criteria;
	}

	/**
	 * Adds one row if it is complete and of the asked kind (custom field or basic).
	 */
	protected SearchCriteria addSearchCriterion(SearchCriteria criteria, GenericSearchCriterion criterion,
			boolean customFields) {
		// Rows with no field name, or that report no valid criterion, are skipped without an
		// error.
		if (criterion == null || criterion.getFieldName() == null || !criterion.hasValidCriterion()) {
			return criteria;
		}
		// For a given flag only one branch can take a row. A custom row when basic rows are
		// wanted, or a basic row when custom rows are wanted, is left out.
		boolean customField = criterion.getFieldType() == SearchCriterionType.CUSTOM_FIELD;
		if (customFields && customField) {
			CustomFieldSearchCriterionImpl customCriterion = new CustomFieldSearchCriterionImpl();
			CustomField field = getCompany().getCustomField(criterion.getCustomFieldId());
			customCriterion.setCustomField(field);
			// valueOf needs the exact SearchType constant name and throws IllegalArgumentException
			// otherwise, for example when the letter case differs.
			customCriterion.setOperator(SearchType.valueOf(criterion.getOperator()));
			customCriterion.setValue(criterion.getValue());
			customCriterion.setOrganization(getCompany());
			customCriterion.setCriteria(criteria);
			criteria.addSearchCriterion(customCriterion);
		} else if (!customFields && !customField) {
			// The row builds its own basic criterion; this method only sets the company and the
			// owning criteria on it.
			SearchCriterion basic = criterion.getBasicCriterion();
			basic.setOrganization(getCompany());
			basic.setCriteria(criteria);
			criteria.addSearchCriterion(basic);
		}
		return criteria;
	}

	/**
	 * ALL or ANY, from the chosen search logic (its name, in any case); ALL when it names neither.
	 */
	public SearchCriteriaLogic getSearchCriteriaLogic() {
		for (SearchCriteriaLogic logic : SearchCriteriaLogic.values()) {
			// The first match in values() order wins. Null or unknown text matches nothing,
			// because equalsIgnoreCase returns false for null, so it falls through to ALL.
			if (logic.getName().equalsIgnoreCase(searchLogic) || logic.name().equalsIgnoreCase(searchLogic)) {
				return logic;
			}
		}
		return SearchCriteriaLogic.ALL;
	}

	public void setSearchLogic(String searchLogic) {
		this.searchLogic = searchLogic;
	}

	public Organization getCompany() {
		return company;
	}

	public SearchFieldName getSearchFieldName() {
		return searchFieldName;
	}

	public void setSearchFieldName(SearchFieldName searchFieldName) {
		this.searchFieldName = searchFieldName;
	}

	public List<GenericSearchCriterion> getSearchCriterionList() {
		return searchCriterionList;
	}

	public void setSearchCriterionList(List<GenericSearchCriterion> searchCriterionList) {
		// Stored as given, not copied. addAllSearchCriteria loops over this list, so it must not
		// be null when criteria are built.
		this.searchCriterionList = searchCriterionList;
	}
}
