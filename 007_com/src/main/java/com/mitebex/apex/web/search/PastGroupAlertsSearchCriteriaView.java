/*
 * Builds the criteria for a past-alerts search filtered by groups. It returns two criteria objects
 * in a list: the first requires both the start and the end date-time criteria derived from the
 * logged-in user, and the second matches any of several recipient criteria, each carrying a chunk
 * of the groups. How the two are combined is left to the caller.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.AlertSearchFieldName;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PastGroupAlertsSearchCriteriaView extends PastAlertsSearchCriteriaView {

	/**
	 * Largest number of groups put into one recipient criterion; the group list is cut into
	 * consecutive chunks of this size.
	 */
	private int MAX_ORACLE_ARGUMENTS_FOR_LIST = 1000;
	
	
	public PastGroupAlertsSearchCriteriaView() {
		super();
		setGroupId("All");
	}
	
	public PastGroupAlertsSearchCriteriaView(Organization inCompany) {
		super(inCompany);
		setGroupId("All");
	}
	
	public List<SearchCriteria> getSearchCriteria(ArrayList<Group> groupList, Person loggedInUser) {
		return addAllSearchCriteria(groupList, loggedInUser);
	}

	protected List<SearchCriteria> addAllSearchCriteria(ArrayList<Group> groupList, Person loggedInUser) {
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
		
		criteria.addSearchCriterion(this.getStartDateTimeCriterion(loggedInUser));
		criteria.addSearchCriterion(this.getEndDateTimeCriterion(loggedInUser));
		
		List<SearchCriteria> criterias = new ArrayList<SearchCriteria>();
		criterias.add(criteria);
		criterias.add(this.getGroupCriterion(groupList));

		return criterias;
	}
	
	
	protected SearchCriteria getGroupCriterion(ArrayList<Group> groupList) {
		SearchCriteria groupCriteria = new HibernateSearchCriteriaImpl();
		groupCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
		
		//calculate the number of criterions needed to list all the groups on.
		float criterionsNeeded = groupList.size()/ Float.valueOf(MAX_ORACLE_ARGUMENTS_FOR_LIST);
		// The ratio is a float, so a partial chunk still counts: 2500 groups give 2.5, so i runs
		// 0, 1, 2 and yields chunks [0,1000), [1000,2000) and [2000,2500). An empty list gives 0.0
		// and no criteria, leaving an ANY group with no members.
		for (int i = 0; i < criterionsNeeded; i++) {
			BasicSearchCriterionImpl criterion = new BasicSearchCriterionImpl();
			criterion.setSearchFieldName(AlertSearchFieldName.RECIPIENT.getAccessorName());
			criterion.setOperator(SearchType.INVERSE_IN);
			
			//if we are adding the last set of criteria
			if ((i+1) >= criterionsNeeded) {
				// The last chunk ends at the list size rather than a full step; with exactly 1000
				// groups the ratio is 1.0, so i = 0 already takes this branch with subList(0,
				// 1000). Copying into a new ArrayList keeps the criterion from holding a view of
				// the caller's list.
				criterion.setValue(new ArrayList<>((Collection) groupList.subList(i*MAX_ORACLE_ARGUMENTS_FOR_LIST, groupList.size())));
			} else { //otherwise, this isn't the last set of criteria to add, so add a full set.
				criterion.setValue(new ArrayList<>((Collection) groupList.subList(i*MAX_ORACLE_ARGUMENTS_FOR_LIST, i*MAX_ORACLE_ARGUMENTS_FOR_LIST+MAX_ORACLE_ARGUMENTS_FOR_LIST)));
			}
		
			groupCriteria.addSearchCriterion(criterion);
		}
		
		return groupCriteria;
	}
}
