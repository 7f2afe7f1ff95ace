/*
 * Turns the person search form into search criteria, with the form action deciding the kind of
 * search. "SEARCH", or no action at all, uses either one basic criterion or, in advanced mode, the
 * inherited full set plus custom-attribute and site restrictions. "ALL" adds no criteria, and any
 * other string is taken as a browse character and becomes a last-name begins-with match. The
 * custom-field search ignores the action and never adds site or attribute restrictions.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.CustomAttributeSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;

/**
 * An implementation of SearchCriteriaView that provides one -- free
 * form -- text box for searching.  "All" acts as a wild-card.  You can also pick
 * a directory character to browse the directory.
 */
public class PersonSearchCriteriaView extends GenericSearchCriteriaView {
	
	private static final String FORM_ACTION_ALL = "ALL";
	private static final String FORM_ACTION_SEARCH = "SEARCH";
	
	/**
	 * Chooses between the single basic criterion and the advanced set, both in getSearchCriteria
	 * and in getCustomFieldSearchCriteria.
	 */
	protected boolean showAdvancedSearch;
	protected String siteId;
	protected String groupName;
	protected GenericSearchCriterion basicSearchCriterion;
	/**
	 * Custom attribute ids kept as strings; each must parse as a long when criteria are built.
	 */
	protected Collection<String> customAttributeIdList;
	/**
	 * Either "SEARCH", "ALL" or, for directory browsing, the character itself; the three
	 * is...Action checks classify it.
	 */
	protected String formAction;

	public PersonSearchCriteriaView() {
		super();
		this.setFormAction(FORM_ACTION_SEARCH);
		this.setSearchFieldName(PersonSearchFieldName.FIRST_NAME);
		// Built after the field name is set because the criterion takes the current search field
		// name, here FIRST_NAME.
		this.basicSearchCriterion = new GenericSearchCriterion(this.getSearchFieldName());
		customAttributeIdList = new ArrayList<String>();
	}
	
	public PersonSearchCriteriaView(Organization inCompany) {
		super(inCompany, PersonSearchFieldName.FIRST_NAME);
		this.setFormAction(FORM_ACTION_SEARCH);
		this.basicSearchCriterion = new GenericSearchCriterion(this.getSearchFieldName());
		customAttributeIdList = new ArrayList<String>();
		
		//touch the name of every site and custom attribute of the company
		SortedSet<Site> sites = inCompany.getSites();
		for (Site site : sites) {
			site.getName();
		}
		Collection<Attribute> customAttributes = inCompany.getAllCustomAttributes();
		for (Attribute attrib : customAttributes) {
			attrib.getName();
		}
	}
	
	public boolean isShowAdvancedSearch() {
		return this.showAdvancedSearch;
	}
	public void setShowAdvancedSearch(boolean showAdvancedSearch) {
		this.showAdvancedSearch = showAdvancedSearch;
	}

	public GenericSearchCriterion getBasicSearchCriterion() {
		return this.basicSearchCriterion;
	}

	public void setBasicSearchCriterion(GenericSearchCriterion basicSearchCriterion) {
		this.basicSearchCriterion = basicSearchCriterion;
	}	
	public String getFormAction() {
		return this.formAction;
	}

	public void setFormAction(String formAction) {
		this.formAction = formAction;
	}
	
	public void setActionSearch() {
		this.setFormAction(FORM_ACTION_SEARCH);
	}
	
	public void setActionAll() {
		this.setFormAction(FORM_ACTION_ALL);
	}
	
	public void setActionCharacter(String character) {
		this.setFormAction(character);		
	}
	
	/**
	 * Null counts as a search, so a view whose action was never set still builds normal criteria.
	 */
	public boolean isSearchAction() {
		if ((this.getFormAction() != null) && !this.getFormAction().equals(FORM_ACTION_SEARCH)) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isAllAction() {
		if ((this.getFormAction() != null) && this.getFormAction().equals(FORM_ACTION_ALL)) {
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Any action other than null, "SEARCH" and "ALL" counts as a character, e.g. "M"; nothing
	 * checks that the value is one character long.
	 */
	public boolean isCharacterAction() {
		if ( !isAllAction() && !isSearchAction() ) {
			return true;
		}
		else {
			return false;
		}
	}	

	public String getGroupName() {
		return this.groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String getSiteId() {
		return this.siteId;
	}
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
	
	public Collection<String> getCustomAttributeIdList() {
		return this.customAttributeIdList;
	}
	public void setCustomAttributeIdList(Collection<String> customAttributeIds) {
		this.customAttributeIdList = customAttributeIds;
	}
	
	public boolean hasGroupName() {
		return !StringUtility.isEmptyString(this.getGroupName());
	}
	
	/**
	 * In the "ALL" case neither branch runs, so the returned criteria also have no logic set. In
	 * the character branch the action string itself is the value, so "M" matches last names
	 * beginning with M, and the logic is fixed to ALL whatever the view's own setting.
	 */
	@Override
	public SearchCriteria getSearchCriteria() {
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		if (isSearchAction()) {
			criteria.setSearchCriteriaLogic(this.getSearchCriteriaLogic());
			
			if (this.isShowAdvancedSearch()) {
				// The false flag is the one point where this differs from
				// getCustomFieldSearchCriteria, which passes true.
				this.addAllSearchCriteria(criteria, false);
				this.addCustomAttributeCriterion(criteria);
				this.addSiteCriterion(criteria);
			} else {
				this.addSearchCriterion(criteria, this.getBasicSearchCriterion(), false);
			}
		} else if (isCharacterAction()) {
			SearchCriterion textCritElement = new BasicSearchCriterionImpl();
			textCritElement.setSearchFieldName(PersonSearchFieldName.LAST_NAME.getAccessorName());
			textCritElement.setOperator(SearchType.BEGINS_WITH);
			textCritElement.setValue(this.getFormAction());
			criteria.getSearchCriterion().add(textCritElement);
			criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
		}
		
		return criteria;
	}
	
	/**
	 * Method will retrieve the search criteria for a custom attribute search
	 *
	 * @return A SearchCriteria
	 */
	@Override
	public SearchCriteria getCustomFieldSearchCriteria() {
		// Unlike getSearchCriteria, this does not look at the form action.
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(this.getSearchCriteriaLogic());
		
		if (this.isShowAdvancedSearch()) {
			this.addAllSearchCriteria(criteria, true);
		} else {
			this.addSearchCriterion(criteria, this.getBasicSearchCriterion(), true);
		}
		
		return criteria;
	}
	
	

	/**
	 * Adds one criterion per id, each holding the company's attribute for that id together with
	 * the company; a null or empty id list adds nothing. Long.parseLong throws
	 * NumberFormatException on a non-numeric id. Returns the same criteria object it was given.
	 */
	protected SearchCriteria addCustomAttributeCriterion(SearchCriteria criteria) {
		if ((this.getCustomAttributeIdList() != null) && !this.getCustomAttributeIdList().isEmpty()) {
			for (String id : this.getCustomAttributeIdList()) {
				Attribute customAttribute = this.getCompany().getCustomAttribute(Long.parseLong(id));
				SearchCriterion criterion = new CustomAttributeSearchCriterionImpl();
				criterion.setValue(customAttribute);
				criterion.setOrganization(this.getCompany());
				criteria.addSearchCriterion(criterion);
			}
		}
		
		return criteria;
	}
	
	
	protected SearchCriteria addSiteCriterion(SearchCriteria criteria) {
		String siteId = this.getSiteId();
		//an empty site id or "0" adds no site restriction
		if (!StringUtility.isEmptyString(siteId) && !siteId.equals("0")) {
			// Matches the SITE field by equality against the company's site with that id; a
			// non-numeric id makes Long.valueOf throw NumberFormatException.
			BasicSearchCriterionImpl criterion = new BasicSearchCriterionImpl();
			criterion.setSearchFieldName(PersonSearchFieldName.SITE.getAccessorName());
			criterion.setOperator(SearchType.EQUALS);
			criterion.setValue(company.getSite(Long.valueOf(siteId)));
			
			criteria.addSearchCriterion(criterion);
		}
		
		return criteria;
	}

}
