/*
 * Manages dynamic teams, whose membership is decided by search criteria run against persons. Most
 * calls pass straight to injected DAOs. The class itself supplies the cleanup done before a team
 * is deleted, the supervisor reconciliation done on save, member lookups and counts through paged
 * person searches, and per-user visibility filtering of team lists. Every DAO and the notification
 * service come in through setters and stay null until set, so wiring has to finish before any
 * method that uses them runs.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.DynamicTeamDAO;
import com.mitebex.apex.dao.DynamicTeamPage;
import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.SearchCriteriaDAO;
import com.mitebex.apex.dao.SearchCriterionDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.DynamicTeamImpl;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.services.model.DynamicTeamDomainService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.DynamicTeamService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the DynamicTeamService which delegates to the DynamicTeamDAO 
 * for persistence operations. 
 * @see com.mitebex.apex.model.DynamicTeamImpl
 */
@SuppressWarnings("serial")
public class DynamicTeamServiceImpl extends TelviRoObject implements DynamicTeamService, DynamicTeamDomainService{

	/**
	 * Collaborators injected through the setters below; the getters return them as set, with no
	 * null check.
	 */
	private DynamicTeamDAO dynamicTeamDAO;
	private PersonDAO personDAO;
	private SearchCriteriaDAO searchCriteriaDAO;
	private SearchCriterionDAO searchCriterionDAO;
	private EnhancedMessageDAO enhancedMessageDAO;
    private NotificationService notificationService;
	
	@Override
	public DynamicTeam createDynamicTeam(Organization organization){
		// Builds an unsaved team with an empty criteria object attached, so criteria can be added
		// before the team is stored through persistDynamicTeam or saveOrUpdateDynamicTeam.
		DynamicTeam dynamicTeam = new DynamicTeamImpl();
		dynamicTeam.setOrganization(organization);	
		dynamicTeam.setCriteria(new HibernateSearchCriteriaImpl());
		return dynamicTeam;
	}
	
	@Override
	public DynamicTeam createDynamicTeam(Organization organization, Person person) {
		// Reuses the single-argument overload, so the new team also starts with empty criteria,
		// then adds the person as its only supervisor.
		DynamicTeam dynamicTeam = createDynamicTeam(organization);
		dynamicTeam.addSupervisor(person);
		return dynamicTeam;
	}

	@Override
	public DynamicTeam getDynamicTeam(long dynamicTeamId) {
		return getDynamicTeamDAO().getDynamicTeam(dynamicTeamId);
	}

	@Override
	public void deleteDynamicTeam(DynamicTeam dynamicTeam) {
		// A null team is rejected with the save/update exception rather than being passed to the
		// DAOs.
		if(dynamicTeam == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(logString(LogMessages.INVALID_TEAM_DEL));
		}		
		// Iterating a copy keeps the loop valid if removeMember changes the collection that
		// getGroupMemberships returns.
		for(Team team : new HashSet<Team>(dynamicTeam.getGroupMemberships())) {
			team.removeMember(dynamicTeam);
		}
		
		// Messages and notifications addressed to the team are orphaned before the team is
		// deleted, so the delete does not leave them pointing at it.
		getEnhancedMessageDAO().orphanRecipientEnhancedMessages(dynamicTeam);
		getNotificationService().orphanNotifications(dynamicTeam);
		getDynamicTeamDAO().deleteDynamicTeam(dynamicTeam);
	}

	@Override
	public void deleteDynamicTeam(long dynamicTeamId) {
		// If the lookup yields null, the overload above throws instead of deleting anything.
		deleteDynamicTeam(getDynamicTeam(dynamicTeamId));
	}	

	@Override
	public void deleteDynamicTeam(Collection<String> dynamicTeamIds) {
		// Each id is parsed with Long.valueOf, so a non-numeric string throws
		// NumberFormatException and stops the loop at that id.
		for(String id : dynamicTeamIds) deleteDynamicTeam(Long.valueOf(id));
	}

	@Override
	public void attachDynamicTeam(DynamicTeam dynamicTeam) {
		getDynamicTeamDAO().attachDynamicTeam(dynamicTeam);
	}

	@Override
	public void persistDynamicTeam(DynamicTeam dynamicTeam) {
		getDynamicTeamDAO().persistDynamicTeam(dynamicTeam);
	}
	
	@Override
	public void saveOrUpdateDynamicTeam(DynamicTeam dynamicTeam) {
		getDynamicTeamDAO().saveOrUpdateDynamicTeam(dynamicTeam);
	}
	
	@Override
	public DynamicTeam saveOrUpdateWithSupervisors(DynamicTeam dynamicTeam, Collection<Person> supervisors) {
		ensureValid();
		
		// Later edits go to the team returned by the merge, not to the argument, and that merged
		// team is what the method returns.
		DynamicTeam team = getDynamicTeamDAO().mergeDynamicTeam(dynamicTeam);
		// Make the merged team's supervisors match the given collection
		team.getSupervisors().retainAll(supervisors);
	
		// Adds any given supervisor still missing; for example, current {A, B} and given {B, C}
		// become {B} after retainAll and {B, C} after this loop.
		for(Person supervisor : supervisors){
			if(!team.hasSupervisor(supervisor))
				team.addSupervisor(supervisor);
		}
	
		getDynamicTeamDAO().saveOrUpdateDynamicTeam(team);
		return team;
	}

	@Override
	public Collection<DynamicTeam> getDynamicTeams(Organization organization) {
		return getDynamicTeamDAO().getDynamicTeams(organization);
	}

	@Override
	public Collection<DynamicTeam> getDynamicTeamMemberships(Person person){
		return getDynamicTeamDAO().getDynamicTeamMemberships(person);
	}
	
	@Override 
	public Collection<GroupableRecipient> getMembers(SearchCriteria criteria, SearchCriteria customCriteria, Organization organization){
		// Settings stay at their defaults, so how many persons come back depends on the default
		// page size of PaginationSettings.
		PaginationSettings settings = new PaginationSettings();
		Collection<Person> persons = getPersonDAO().getPageOfPersons(
				null, organization, 
				criteria, customCriteria,
				settings).getPersons();
		// Copied into a new list so the person collection can be returned as GroupableRecipient
		// elements.
		return new ArrayList<GroupableRecipient>(persons);
	}
	
	@Override
	public int getNumberOfMembers(SearchCriteria criteria, SearchCriteria customCriteria, Organization organization){
		PaginationSettings settings = new PaginationSettings();
		// Asks for page 1 with a single row, because only the total count from the page result is
		// used.
		settings.setDisplayListSize(1);
		settings.setCurrentPageNumber(1);
		
		return getPersonDAO().getPageOfPersons(
				null, organization, 
				criteria, customCriteria,
				settings).getTotal();
	}
	
	@Override
	public boolean hasMember(DynamicTeam dynamicTeam, GroupableRecipient recipient) {
		// A null recipient is rejected before the cast and the organization lookup below.
		if(recipient == null) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_PER_SECH));
		}
		// The recipient is cast to Person, so any other GroupableRecipient fails with
		// ClassCastException; the search runs in the recipient's own organization.
		return getPersonDAO().containsUserInSearch((Person)recipient, recipient.getOrganization(), dynamicTeam.getCriteria(true), dynamicTeam.getCustomFieldCriteria());
	}

	/**
	 * This method and the criterion and criteria methods that follow hand their work directly to
	 * the matching search DAO.
	 */
	public void saveOrUpdate(SearchCriterion criterion)
	{
		getSearchCriterionDAO().saveOrUpdate(criterion);
	}

	public SearchCriterion getSearchCriterion(long searchCriterionId)
	{
		return getSearchCriterionDAO().getSearchCriterion(searchCriterionId);
	}
	
	public void removeCriterion(SearchCriterion searchCriterion)
	{
		getSearchCriterionDAO().removeCriterion(searchCriterion);
	}
	
	public void saveOrUpdate(SearchCriteria criteria)
	{
		getSearchCriteriaDAO().saveOrUpdate(criteria);
	}

	public SearchCriteria getSearchCriteria(long searchCriteriaId)
	{
		return getSearchCriteriaDAO().getSearchCriteria(searchCriteriaId);
	}

	public void removeCriteria(SearchCriteria searchCriteria)
	{
		getSearchCriteriaDAO().deleteCriteria(searchCriteria);
	}

	public DynamicTeamDAO getDynamicTeamDAO() {
		return dynamicTeamDAO;
	}
	public void setDynamicTeamDAO(DynamicTeamDAO dynamicTeamDAO) {
		this.dynamicTeamDAO = dynamicTeamDAO;
	}
	
	public SearchCriteriaDAO getSearchCriteriaDAO() {
		return searchCriteriaDAO;
	}
	public void setSearchCriteriaDAO(SearchCriteriaDAO searchCriteriaDAO) {
		this.searchCriteriaDAO = searchCriteriaDAO;
	}
	public SearchCriterionDAO getSearchCriterionDAO() {
		return searchCriterionDAO;
	}
	public void setSearchCriterionDAO(SearchCriterionDAO searchCriterionDAO) {
		this.searchCriterionDAO = searchCriterionDAO;
	}
	
	public PersonDAO getPersonDAO() {
		return personDAO;
	}

	public void setPersonDAO(PersonDAO personDAO) {
		this.personDAO = personDAO;
	}

	public EnhancedMessageDAO getEnhancedMessageDAO() {
		return enhancedMessageDAO;
	}

	public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
		this.enhancedMessageDAO = enhancedMessageDAO;
	}

	@Override
	public List<DynamicTeam> filterDynamicTeams(Person currentUser, SearchCriteriaLogic logic, Collection<SearchCriterion> searchCriterion) {
		Organization organization = currentUser.getOrganization();
		// Builds a fresh criteria object from the given logic and criterion list; it is used only
		// for this query and is not saved here.
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(logic);
		criteria.setSearchCriterion(searchCriterion);
		List<DynamicTeam> dynamicTeams = getDynamicTeamDAO().filterDynamicTeam(organization, criteria);
		// Filtering removes entries from the DAO's list in place, and that same list is returned.
		filterDynamicTeamForView(currentUser, dynamicTeams);
		return dynamicTeams;
	}
	
	private void filterDynamicTeamForView(Person currentUser, Collection<DynamicTeam> dynamicTeams){
		// With no user, the list is emptied, so nothing is visible.
		if(currentUser == null) {
			dynamicTeams.clear();
			return;
		}
		
		// Company admins see every team, and a null list is left as it is.
		if(dynamicTeams == null || currentUser.isCompanyAdmin()) return;
		// Keep only teams the user supervises or observes through one of their administrative groups
		for(Iterator<DynamicTeam> iter = dynamicTeams.iterator(); iter.hasNext();){
			DynamicTeam dynamicTeam = iter.next();
			if(dynamicTeam.getSupervisors().contains(currentUser)) continue;
			// Intersects the team's observers with the user's administrative groups; observers
			// {G1, G2} and groups {G2, G3} leave {G2}, so the team stays, while groups {G3} alone
			// leave nothing and the team is removed.
			Set<Object> observersGroups = new HashSet<Object>(dynamicTeam.getObservers());
			observersGroups.retainAll(currentUser.getAdministrativeGroups());
			if(observersGroups.isEmpty()) iter.remove();
		}
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}	
	
	@Override
	public DynamicTeamPage getPageofDynamicTeams(Person currentUser, Organization organization, SearchCriteria searchCriteria, 
			Collection<String> customFields, int rowStart, int rowLength, Comparator<DynamicTeam> comp,
			String sortCriteria, boolean ascending) {
		// Paging, sorting and visibility for this query all happen inside the DAO; this service
		// adds nothing.
		return getDynamicTeamDAO().getPageofDynamicTeams(currentUser, organization, searchCriteria, customFields, rowStart, rowLength, comp, sortCriteria, ascending);
	}
	
	@Override
	public Collection<DynamicTeam> getDynamicTeams(List<String> dynamicTeamIds) {
		return getDynamicTeamDAO().getDynamicTeams(dynamicTeamIds);
	}

	@Override
	public void setServiceOnDynamicTeam(DynamicTeam dynamicTeam) {
		// Gives the team a reference back to this service instance.
		dynamicTeam.setService(this);
		
	}

}
