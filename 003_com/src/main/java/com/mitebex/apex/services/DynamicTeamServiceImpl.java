/*
 * Manages dynamic teams, whose members are found by running the team's person search criteria. It
 * builds new unsaved teams, loads and saves them through the team DAO, answers membership and
 * member-count questions through the person DAO, and stores criteria objects through their own
 * DAOs. To delete a team, it first takes the team out of the teams that contain it and orphans its
 * messages and notifications, and only then has the DAO delete it. The batch delete also checks
 * the caller's organization and external ownership. The filter methods trim their results in place
 * to the teams the given user may view.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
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
import com.mitebex.apex.model.view.RecipientDescription;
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
 * Implements both the view-facing and the domain-facing team interfaces, so one instance serves
 * callers and, through setServiceOnDynamicTeam, the teams themselves.
 */
public class DynamicTeamServiceImpl extends TelviRoObject implements DynamicTeamService, DynamicTeamDomainService
{
    /**
     * These collaborators are injected through the setters below, and the methods that reach
     * storage use them without a null check, so they must be set first.
     */
    private DynamicTeamDAO dynamicTeamDAO;
    private PersonDAO personDAO;
    private SearchCriteriaDAO searchCriteriaDAO;
    private SearchCriterionDAO searchCriterionDAO;
    private EnhancedMessageDAO enhancedMessageDAO;
    private NotificationService notificationService;


    @Override
    public DynamicTeam createDynamicTeam( Organization org )
    {
        // Builds an unsaved team bound to the organization, with a fresh empty criteria object
        // that callers can fill before saving the team through one of the save methods.
        DynamicTeam team = new DynamicTeamImpl();
        team.setOrganization( org );

        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
        team.setCriteria( criteria );

        return team;
    }


    @Override
    public DynamicTeam createDynamicTeam( Organization org, Person supervisor )
    {
        // Reuses the one-argument factory and then adds the supervisor; the team is still not
        // persisted.
        DynamicTeam team = createDynamicTeam( org );
        team.addSupervisor( supervisor );

        return team;
    }


    @Override
    public DynamicTeam getDynamicTeam( long id )
    {
        return getDynamicTeamDAO().getDynamicTeam( id );
    }


    @Override
    public void deleteDynamicTeam( DynamicTeam team )
    {
        // A null team, including one passed on by the id-based overloads, is rejected with a
        // save-or-update exception rather than reaching any DAO.
        if( team == null )
            throw new TelviRoCouldNotSaveOrUpdateException( logString( LogMessages.INVALID_TEAM_DEL ) );

        // Iterates over a copy of the memberships, so the loop is unaffected if removeMember also
        // changes the team's own membership set.
        Collection<Team> memberships = new HashSet<Team>( team.getGroupMemberships() );
        for( Team g : memberships )
        {
            g.removeMember( team );
        }

        // Enhanced messages and notifications that point at the team are orphaned before the DAO
        // delete, so the team row is removed only after those links are handled.
        getEnhancedMessageDAO().orphanRecipientEnhancedMessages( team );

        getNotificationService().orphanNotifications( team );

        getDynamicTeamDAO().deleteDynamicTeam( team );
    }


    @Override
    public void deleteDynamicTeam( long id )
    {
        deleteDynamicTeam( getDynamicTeam( id ) );
    }


    @Override
    public void deleteDynamicTeam( Collection<String> dynamicTeamIds, Person loggedInUser )
    {
        for( String id : dynamicTeamIds )
        {
            // Each id is parsed with Long.valueOf, so a non-numeric string throws
            // NumberFormatException. The loop stops at the first exception, after earlier teams in
            // the collection have already gone through the delete.
            deleteDynamicTeam( getDynamicTeam( Long.valueOf( id ) ), loggedInUser );
        }
    }


    private void deleteDynamicTeam( DynamicTeam team, Person loggedInUser )
    {
        if( team == null ) throw new TelviRoCouldNotSaveOrUpdateException( logString( LogMessages.INVALID_TEAM_DEL ) );

        // Returns silently, deleting nothing, unless the user is a super admin or shares the
        // team's organization. For example, a user of organization 5 deleting a team of
        // organization 7 is skipped without error.
        if( !( loggedInUser.isSuperAdmin() || ( team.getOrganization().getId() == loggedInUser.getOrganization().getId() ) ) ) return;

        // Externally owned teams are not deleted here.
        if( team.isExternallyOwned() ) return;

        // Only a team that passed both checks reaches the full delete above.
        deleteDynamicTeam( team );
    }


    @Override
    public void attachDynamicTeam( DynamicTeam team )
    {
        getDynamicTeamDAO().attachDynamicTeam( team );
    }


    @Override
    public void persistDynamicTeam( DynamicTeam team )
    {
        getDynamicTeamDAO().persistDynamicTeam( team );
    }


    @Override
    public void saveOrUpdateDynamicTeam( DynamicTeam team )
    {
        getDynamicTeamDAO().saveOrUpdateDynamicTeam( team );
    }


    @Override
    public DynamicTeam saveOrUpdateWithSupervisors( DynamicTeam team, Collection<Person> supervisors )
    {
        // Runs the inherited ensureValid check before any merge takes place.
        ensureValid();

       	// Merges the given team, which may be detached, and continues with the instance the DAO
       	// returns; that instance is also what the caller gets back.
       	DynamicTeam persistedTeam = getDynamicTeamDAO().mergeDynamicTeam( team );

       	// Makes the supervisor set match the given collection: retainAll drops supervisors who are
       	// not listed, and the loop adds listed ones who are missing. For example, current {A,B}
       	// with supervisors {B,C} ends as {B,C}.
       	persistedTeam.getSupervisors().retainAll( supervisors );
       	for( Person supervisor : supervisors )
       	{
       		if( !persistedTeam.hasSupervisor( supervisor ) )
       			persistedTeam.addSupervisor( supervisor );
       	}
       	// Saves the merged team again so that the supervisor changes are written.
       	getDynamicTeamDAO().saveOrUpdateDynamicTeam( persistedTeam );
       	
       	return persistedTeam;
    }


    @Override
    public Collection<DynamicTeam> getDynamicTeams( Organization org )
    {
        return getDynamicTeamDAO().getDynamicTeams( org );
    }


    @Override
    public Collection<DynamicTeam> getDynamicTeamMemberships( Person p )
    {
        return getDynamicTeamDAO().getDynamicTeamMemberships( p );
    }


    @Override
    public Collection<GroupableRecipient> getMembers( SearchCriteria criteria, SearchCriteria customFieldCriteria, Organization org )
    {
        // Passes a null first argument and a default PaginationSettings, so how many persons come
        // back depends on those defaults; the page's persons are copied into a new list.
        PaginationSettings paginationSettings = new PaginationSettings();
        return new ArrayList<GroupableRecipient>( getPersonDAO().getPageOfPersons( null, org, criteria, customFieldCriteria, paginationSettings )
                .getPersons() );
    }


    @Override
    public int getNumberOfMembers( SearchCriteria criteria, SearchCriteria customFieldCriteria, Organization org )
    {
        // Requests page 1 with a page size of one and reads only the total, so the count comes
        // from the query while a single person row is requested.
        PaginationSettings paginationSettings = new PaginationSettings();
        paginationSettings.setDisplayListSize( 1 );
        paginationSettings.setCurrentPageNumber( 1 );
        return getPersonDAO().getPageOfPersons( null, org, criteria, customFieldCriteria, paginationSettings ).getTotal();
    }


    @Override
    public boolean hasMember( DynamicTeam dynamicTeam, GroupableRecipient recipient )
    {
        // A null recipient raises TelviRoInvalidDataException. A non-null recipient is cast to
        // Person, so any other GroupableRecipient type throws ClassCastException.
        if( recipient == null ) throw new TelviRoInvalidDataException( logString( LogMessages.INVALID_PER_SECH ) );

        // Membership is tested by running the team's criteria and custom-field criteria as a
        // person search in the recipient's own organization and checking whether that person is in
        // the result.
        return getPersonDAO().containsUserInSearch( (Person) recipient, recipient.getOrganization(), dynamicTeam.getCriteria(),
                dynamicTeam.getCustomFieldCriteria() );
    }


    /**
     * The methods from here to removeCriteria pass single criteria and whole criteria sets
     * straight to their DAOs, with no checks of their own.
     */
    public void saveOrUpdate( SearchCriterion criterion )
    {
        getSearchCriterionDAO().saveOrUpdate( criterion );
    }


    public SearchCriterion getSearchCriterion( long id )
    {
        return getSearchCriterionDAO().getSearchCriterion( id );
    }


    public void removeCriterion( SearchCriterion criterion )
    {
        getSearchCriterionDAO().removeCriterion( criterion );
    }


    public void saveOrUpdate( SearchCriteria criteria )
    {
        getSearchCriteriaDAO().saveOrUpdate( criteria );
    }


    public SearchCriteria getSearchCriteria( long id )
    {
        return getSearchCriteriaDAO().getSearchCriteria( id );
    }


    public void removeCriteria( SearchCriteria criteria )
    {
        getSearchCriteriaDAO().deleteCriteria( criteria );
    }


    public DynamicTeamDAO getDynamicTeamDAO()
    {
        return dynamicTeamDAO;
    }


    public void setDynamicTeamDAO( DynamicTeamDAO dynamicTeamDAO )
    {
        this.dynamicTeamDAO = dynamicTeamDAO;
    }


    public SearchCriteriaDAO getSearchCriteriaDAO()
    {
        return searchCriteriaDAO;
    }


    public void setSearchCriteriaDAO( SearchCriteriaDAO searchCriteriaDAO )
    {
        this.searchCriteriaDAO = searchCriteriaDAO;
    }


    public SearchCriterionDAO getSearchCriterionDAO()
    {
        return searchCriterionDAO;
    }


    public void setSearchCriterionDAO( SearchCriterionDAO searchCriterionDAO )
    {
        this.searchCriterionDAO = searchCriterionDAO;
    }


    public PersonDAO getPersonDAO()
    {
        return personDAO;
    }


    public void setPersonDAO( PersonDAO personDAO )
    {
        this.personDAO = personDAO;
    }


    public EnhancedMessageDAO getEnhancedMessageDAO()
    {
        return enhancedMessageDAO;
    }


    public void setEnhancedMessageDAO( EnhancedMessageDAO enhancedMessageDAO )
    {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }


    @Override
    public List<DynamicTeam> filterDynamicTeams( Person loggedInUser, SearchCriteriaLogic searchLogic,
            Collection<SearchCriterion> initialCriterion )
    {
        // Builds a transient criteria object from the given logic and criterion rows, and limits
        // the search to the user's organization.
        Organization org = loggedInUser.getOrganization();

        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
        criteria.setSearchCriteriaLogic( searchLogic );
        criteria.setSearchCriterion( initialCriterion );

        List<DynamicTeam> results = getDynamicTeamDAO().filterDynamicTeam( org, criteria );

        // The DAO's list is trimmed in place, so it must support removal through its iterator.
        filterDynamicTeamForView( loggedInUser, results );

        return results;
    }


    @Override
    public List<DynamicTeam> filterDynamicTeams( Person loggedInUser, SearchCriteria criteria )
    {
        List<DynamicTeam> results = getDynamicTeamDAO().filterDynamicTeam( loggedInUser.getOrganization(), criteria );
        filterDynamicTeamForView( loggedInUser, results );
        return results;
    }


    @Override
    public int countWithMatchingTerm( Person person, String term )
    {
        return getDynamicTeamDAO().countWithMatchingTerm( person, term );
    }


    @Override
    public List<RecipientDescription> findWithMatchingTerm( Person person, String term, int limit )
    {
        return getDynamicTeamDAO().findWithMatchingTerm( person, term, limit );
    }


    /**
     * Company admins see all dynamic teams; other users only see the teams they supervise or that are observed by one
     * of their administrative groups.
     * 
     * @param user the currently authenticated user
     * @param dynamicTeams the dynamic teams to filter in place
     */
    private void filterDynamicTeamForView( Person user, Collection<DynamicTeam> dynamicTeams )
    {
        // With no user every team is removed, so the caller gets an empty list.
        if( user == null )
        {
            dynamicTeams.clear();
            return;
        }

        // Company admins keep the full list, and a null collection is returned untouched.
        if( dynamicTeams == null || user.isCompanyAdmin() ) return;

        Iterator<DynamicTeam> iter = dynamicTeams.iterator();
        while( iter.hasNext() )
        {
            DynamicTeam nextDynamicTeams = iter.next();
            Set<Person> supervisors = nextDynamicTeams.getSupervisors();

            // A team's supervisor always keeps it in view.
            if( supervisors.contains( user ) ) continue;

            // keep the team only if one of its observing administrative groups contains the user
            Set<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>( nextDynamicTeams.getObservers() );
            // Intersects a copy of the team's observer groups with the user's groups, which leaves
            // the team's own set unchanged. For example, observers {G1,G2} and user groups {G2,G3}
            // leave {G2}, so the team stays.
            adminGroups.retainAll( user.getAdministrativeGroups() );

            // With no shared group the team is removed through the iterator, which avoids a
            // ConcurrentModificationException.
            if( adminGroups.isEmpty() ) iter.remove();
        }
    }


    public NotificationService getNotificationService()
    {
        return notificationService;
    }


    public void setNotificationService( NotificationService notificationService )
    {
        this.notificationService = notificationService;
    }


    @Override
    public DynamicTeamPage getPageofDynamicTeams( Person user, Organization org, SearchCriteria initialCriteria,
            Collection<String> excludedDynamicTeamIds, int pageNumber, int pageSize, Comparator<DynamicTeam> comparator,
            String sortDirectionLabel, boolean countOnly )
    {
        // Sorting, paging, exclusion by id and the count-only mode are all left to the DAO, which
        // gets the arguments unchanged.
        return getDynamicTeamDAO().getPageofDynamicTeams( user, org, initialCriteria, excludedDynamicTeamIds, pageNumber, pageSize,
                comparator, sortDirectionLabel, countOnly );
    }


    /**
     * Used to get a bunch of dynamic teams from their Ids.
     * 
     * @param dynamicTeamIds the ids of the dynamic teams to be retrieved
     * @return a collection of the dynamic teams requested
     */
    @Override
    public Collection<DynamicTeam> getDynamicTeams( List<String> dynamicTeamIds )
    {
        return getDynamicTeamDAO().getDynamicTeams( dynamicTeamIds );
    }


    @Override
    public void setServiceOnDynamicTeam( DynamicTeam team )
    {
        // Gives the team a reference back to this service instance.
        team.setService( this );
    }
}
