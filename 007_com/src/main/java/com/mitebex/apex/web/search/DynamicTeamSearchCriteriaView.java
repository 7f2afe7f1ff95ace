/*
 * Holds the editable state of a dynamic team's member search and converts between it and the
 * team's stored criteria. Built with a team, it copies the name, description and match logic,
 * turns stored basic and custom-field criteria into GenericSearchCriterion rows, and collects
 * custom attribute ids into one container per company attribute category. updateCustomAttributes
 * builds a separate custom attribute criterion that getSearchCriteria and getModifiedDynamicTeam
 * add next to the rows. getModifiedDynamicTeam writes everything back into the same team object,
 * reusing criteria it already holds. formAction records whether the form runs a search or lists
 * all.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.AttributeCategory;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.CustomAttributeSearchCriterionImpl;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.DynamicTeamSearchFieldName;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaContainerImpl;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class DynamicTeamSearchCriteriaView extends GenericSearchCriteriaView {
	private static final String FORM_ACTION_ALL = "ALL";
	private static final String FORM_ACTION_SEARCH = "SEARCH";
	/**
	 * Only the team constructor leaves this null, and isSearchAction treats null as a search.
	 */
	protected String formAction;
	private DynamicTeam dynamicTeam;
	private String name;
	private String description;
	/**
	 * Ids as strings; only the team constructor creates this list, so with the other constructors
	 * it stays null until set.
	 */
	protected Collection<String> customAttributeIdList;
	protected Collection<DynamicTeamCustomAttributeContainer> customAttributeContainer;
	/**
	 * Outer ALL container from updateCustomAttributes; when set, it goes ahead of the rows in
	 * getSearchCriteria and is appended to the team on save.
	 */
	protected SearchCriterion customAttributeSearchCriterion;

	public DynamicTeamSearchCriteriaView(){
		this.setFormAction(FORM_ACTION_SEARCH);
	}

	public DynamicTeamSearchCriteriaView(Organization company) {
		super(company, DynamicTeamSearchFieldName.NAME);
		this.setFormAction(FORM_ACTION_SEARCH);
	}

	public DynamicTeamSearchCriteriaView(Organization company, DynamicTeam dynamicTeam) {
		// Form action is not set here, so it stays null.
		super(company, PersonSearchFieldName.FIRST_NAME);
		this.setDynamicTeam(dynamicTeam);
		// Must exist before initializeData, which appends stored attribute ids to it.
		this.customAttributeIdList = new ArrayList<String>();
		initializeData(company);
	}

	public String getFormAction() {
		return formAction;
	}

	public void setFormAction(String formAction) {
		this.formAction = formAction;
	}

	public void setActionSearch() {
		setFormAction(FORM_ACTION_SEARCH);
	}

	public void setActionAll() {
		// Listing all also forces ALL matching logic.
		this.setSearchLogic(SearchCriteriaLogic.ALL.toString());
		setFormAction(FORM_ACTION_ALL);
	}

	public DynamicTeam getDynamicTeam() {
		return dynamicTeam;
	}

	public void setDynamicTeam(DynamicTeam dynamicTeam) {
		this.dynamicTeam = dynamicTeam;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return <code>true</code> if the search is being executed from the FORM_ACTION_SEARCH action
	 */
	public boolean isSearchAction() {
		// Any value other than SEARCH, ALL included, is not a search; null is.
		if(getFormAction() != null && !getFormAction().equals(FORM_ACTION_SEARCH)) {
			return false;
		}
		return true;
	}

	/**
	 * @return <code>true</code> if the search is being executed from the FORM_ACTION_ALL action
	 */
	public boolean isAllAction() {
		// Only the exact ALL value counts; null gives false, unlike isSearchAction.
		if(getFormAction() != null && getFormAction().equals(FORM_ACTION_ALL)) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.web.search.GenericSearchCriteriaView#getSearchCriteria()
	 */
	@Override
	public SearchCriteria getSearchCriteria() {
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(getSearchCriteriaLogic());
		// The attribute criterion goes in first, then the rows through the superclass helper,
		// called with false here and true in getCustomFieldSearchCriteria.
		if(getCustomAttributeSearchCriterion()!=null){
			criteria.addSearchCriterion(getCustomAttributeSearchCriterion());
		}
		addAllSearchCriteria(criteria, false);		
		return criteria;
	}

	private void initializeData(Organization company) {
		setName(dynamicTeam.getTargetName());
		setDescription(dynamicTeam.getDescription());
		SearchCriteria criteria = dynamicTeam.getCriteria();
		// With no stored criteria or no criterion collection, no rows or attribute containers are
		// built here.
		if(criteria!=null) {
			if(criteria.getSearchCriteriaLogic()!=null){
				setSearchLogic(criteria.getSearchCriteriaLogic().getName());
			}

			if(criteria.getSearchCriterion()!=null){
				setSearchCriterionList(dynamicTeam, company);
			}
		}				
	}

	private void setSearchCriterionList(DynamicTeam dynamicTeam, Organization company){
		searchCriterionList = new ArrayList<GenericSearchCriterion>();
		// Stored criteria are cast by kind, so each getter must return only that implementation or
		// a ClassCastException follows.
		for(SearchCriterion criterion: dynamicTeam.getBasicCriterion()){
			BasicSearchCriterionImpl basic=((BasicSearchCriterionImpl) criterion);
			searchCriterionList.add(new GenericSearchCriterion(getSearchFieldName(), basic));
		}
		for(SearchCriterion criterion :dynamicTeam.getCustomFieldCriterion()){
			CustomFieldSearchCriterionImpl customField= (CustomFieldSearchCriterionImpl) criterion;
			searchCriterionList.add(new GenericSearchCriterion(getSearchFieldName(), customField));
		}
		// Custom attributes become ids only, not rows; they are shown through the category
		// containers.
		for(SearchCriterion criterion: dynamicTeam.getCustomAttributeCriterion() ){
			CustomAttributeSearchCriterionImpl customAttribute= ((CustomAttributeSearchCriterionImpl)criterion);
			customAttributeIdList.add(String.valueOf(customAttribute.getCustomAttributeId()));
		}
		setCustomAttributeContainerWithList(getCustomAttributeIdList());
	}
	
	
	public void setCustomAttributeContainerWithList(Collection<String> customAttributeIdList){
		Collection<DynamicTeamCustomAttributeContainer> customAttributeContainer = new ArrayList<DynamicTeamCustomAttributeContainer>();
		DynamicTeamCustomAttributeContainer container;
		// One container per company category, each given the full id list rather than only its own
		// category's ids; the previous containers are replaced.
		for(AttributeCategory cat: this.company.getCustomAttributeCategories()){
			container = new DynamicTeamCustomAttributeContainer();
			container.setAttributeCategory(cat);
			container.setCustomAttributeIdListWithStrings(customAttributeIdList);
			customAttributeContainer.add(container);
		}
		setCustomAttributeContainer(customAttributeContainer);
	}

	/**
	 * Returns the criteria to be used for the list. This is a subset of the
	 * search criteria which is based on custom fields.
	 * @return a search criteria object containing only custom fields
	 */
	@Override
	public SearchCriteria getCustomFieldSearchCriteria() {
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(getSearchCriteriaLogic());
		// Same logic as getSearchCriteria, but the helper flag is true and no custom attribute
		// criterion is added.
		addAllSearchCriteria(criteria, true);
		return criteria;
	}

	public DynamicTeam getModifiedDynamicTeam() {
		// The team is changed in place and the same object is returned; its criteria must not be
		// null.
		DynamicTeam dt = getDynamicTeam();
		dt.setTargetName(getName());
		dt.setDescription(getDescription());
		getModifiedSearchCriteria(dt);
		return dt;
	}

	/**
	 * @return the customAttributeIdList
	 */
	public Collection<String> getCustomAttributeIdList() {
		return customAttributeIdList;
	}

	/**
	 * @param customAttributeIdList the customAttributeIdList to set
	 */
	public void setCustomAttributeIdList(Collection<String> customAttributeIdList) {
		this.customAttributeIdList = customAttributeIdList;
	}

	public void updateCustomAttributes(Collection<Long[]> customAttributeIdListAsLongs){
		// The outer container ANDs the groups and each Long[] becomes an inner ANY group, so
		// groups [1,2] and [3] mean (1 or 2) and 3.
		SearchCriterion criteriaContainer = new SearchCriteriaContainerImpl(SearchCriteriaLogic.ALL);
		
		criteriaContainer.setOrganization(getCompany());
		criteriaContainer.setCriteria(getDynamicTeam().getCriteria());
		
		Collection<String> ids = new ArrayList<String>();
		Collection<Long> longIds = new ArrayList<Long>();
		for(Long[] tempLongIds: customAttributeIdListAsLongs){	
			addCustomAttributeCriteria(criteriaContainer, tempLongIds);
			for(Long id: tempLongIds){
				ids.add(String.valueOf(id));
				longIds.add(id);
			}
		}
		// The id list and every container are replaced with the flattened ids of all groups, e.g.
		// [1,2] and [3] give 1, 2, 3.
		setCustomAttributeIdList(ids);
		for(DynamicTeamCustomAttributeContainer container: getCustomAttributeContainer()){
			container.setCustomAttributeIdList(longIds);
		}
		// Stored on the view only; the team changes when getModifiedDynamicTeam runs.
		setCustomAttributeSearchCriterion(criteriaContainer);		
	}

	protected void addCustomAttributeCriteria(SearchCriterion criteriaContainer, Long[] customAttributeIds){
		// An empty group adds no inner container.
		if(customAttributeIds!=null && customAttributeIds.length>0){
			SearchCriterion customAttributeCriteriaContainer = new SearchCriteriaContainerImpl(SearchCriteriaLogic.ANY);
			customAttributeCriteriaContainer.setOrganization(getCompany());
			// A container's value is its own criteria: the inner group is parented to the outer
			// container's criteria, and each attribute criterion to the inner group's.
			customAttributeCriteriaContainer.setCriteria((SearchCriteria) criteriaContainer.getValue());
			for(Long id: customAttributeIds){
				// Ids are resolved through the company, and the resulting Attribute becomes the
				// criterion's value.
				Attribute customAttribute=getCompany().getCustomAttribute(id);
				SearchCriterion criterion = new CustomAttributeSearchCriterionImpl();
				criterion.setValue(customAttribute);
				criterion.setOrganization(getCompany());
				criterion.setCriteria((SearchCriteria) customAttributeCriteriaContainer.getValue());
				((SearchCriteria) customAttributeCriteriaContainer.getValue()).addSearchCriterion(criterion);
			}
			((SearchCriteria) criteriaContainer.getValue()).addSearchCriterion(customAttributeCriteriaContainer);
		}
	}

	private void getModifiedSearchCriteria(DynamicTeam dt) {

		// The team's criteria takes the view's current logic before its criterion collection is
		// rebuilt.
		dt.getCriteria().setSearchCriteriaLogic(getSearchCriteriaLogic());
		addAllSearchCriteria(dt);		
	}

	private void addAllSearchCriteria(DynamicTeam dt) {
		// A HashSet drops rows that produce equal criteria, and its order does not follow row
		// order.
		Collection<SearchCriterion> searchCriterions = new HashSet<SearchCriterion>(getSearchCriterionList().size());
		for(GenericSearchCriterion generic: getSearchCriterionList()){

			// Rows with an empty field name or the value "0" are skipped, as are rows whose
			// criterion is not valid.
			if(!StringUtility.isEmptyString(generic.getFieldName()) && !generic.getFieldName().equals("0")) {
				if(generic.hasValidCriterion()) {
					SearchCriterion  criterion = getSearchCriterion(dt, generic);
					if(criterion!=null){
						searchCriterions.add(criterion);
					}
				}
			}
		}

		// Clearing first drops anything not rebuilt from the rows, including earlier custom
		// attribute criteria unless customAttributeSearchCriterion is set.
		dt.getCriteria().getSearchCriterion().clear();
		dt.getCriteria().getSearchCriterion().addAll(searchCriterions);
		if(getCustomAttributeSearchCriterion()!=null){
			dt.getCriteria().addSearchCriterion(getCustomAttributeSearchCriterion());
		}
	}

	private SearchCriterion getSearchCriterion(DynamicTeam team, GenericSearchCriterion generic) {
		SearchCriterion criterion;
		// Existing criteria are matched by custom field id or basic field name; a match is taken
		// out of team.getCriterion() and updated from the row, otherwise a new criterion is built
		// and parented to the team's criteria.
		if (generic.getFieldType().equals(SearchCriterionType.CUSTOM_FIELD)) {
			criterion = team.getCustomFieldCriterion(generic.getCustomFieldId());
			if(criterion==null){
				criterion = getCustomFieldCriterion(team.getCriteria(), generic);
			}else{
				team.getCriterion().remove(criterion);
				criterion=generic.updateCriterion(criterion);
			}
			return criterion;
		}
		
		criterion = team.getBasicCriterion(generic.getBasicFieldName());
		if( criterion ==null){
			criterion= getSearchCriterion(team.getCriteria(), generic);
		} else{
			team.getCriterion().remove(criterion);
			criterion=generic.updateCriterion(criterion);
		}
		return criterion;
	}

	private SearchCriterion getSearchCriterion(SearchCriteria criteria, GenericSearchCriterion criterion) {
		// Uses the row's own basic criterion object and attaches it to the company and the given
		// parent criteria.
		SearchCriterion searchCriterion = criterion.getBasicCriterion(); 
		searchCriterion.setOrganization(getCompany());
		searchCriterion.setCriteria(criteria);
		return searchCriterion;
	}

	private SearchCriterion getCustomFieldCriterion(SearchCriteria criteria, GenericSearchCriterion criterion) {
		CustomFieldSearchCriterionImpl customCriterion = new CustomFieldSearchCriterionImpl();
		CustomField customField = this.company.getCustomField(criterion.getCustomFieldId());
		// The operator must be the exact name of a SearchType constant, or valueOf throws
		// IllegalArgumentException.
		SearchType searchType = SearchType.valueOf(criterion.getOperator());
		customCriterion.setCustomField(customField);
		customCriterion.setOperator(searchType);
		customCriterion.setValue(criterion.getValue());
		customCriterion.setOrganization(this.company);
		customCriterion.setCriteria(criteria);
		return customCriterion;
	}

	/**
	 * @return the customAttributeContainer
	 */
	public Collection<DynamicTeamCustomAttributeContainer> getCustomAttributeContainer() {
		return customAttributeContainer;
	}

	/**
	 * @param customAttributeContainer the customAttributeContainer to set
	 */
	public void setCustomAttributeContainer(
			Collection<DynamicTeamCustomAttributeContainer> customAttributeContainer) {
		this.customAttributeContainer = customAttributeContainer;
	}
	
	
	public Collection<Attribute> getCustomAttributesByCategoryId(long id){
		for(DynamicTeamCustomAttributeContainer container: getCustomAttributeContainer()){
			// Returns every attribute of the first category with this id, not only the selected
			// ones; an unknown id gives a new empty list.
			if(id==container.getAttributeCategory().getId()){
				return container.getAttributeCategory().getAttributes();
			}
		}	
		return new ArrayList<Attribute>();
	}

	/**
	 * @return the customAttributeSearchCriterion
	 */
	public SearchCriterion getCustomAttributeSearchCriterion() {
		return customAttributeSearchCriterion;
	}

	/**
	 * @param customAttributeSearchCriterioin the customAttributeSearchCriterioin to set
	 */
	public void setCustomAttributeSearchCriterion(
			SearchCriterion customAttributeSearchCriterioin) {
		this.customAttributeSearchCriterion = customAttributeSearchCriterioin;
	}
}
