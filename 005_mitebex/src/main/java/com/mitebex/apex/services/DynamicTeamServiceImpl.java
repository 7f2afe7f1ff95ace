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
 * Service layer implementation for handling dynamic teams. Contains dynamic
 * team specific business logic and delegates interaction with the underlying
 * data source to the data access objects.
 * 
  */
public class DynamicTeamServiceImpl extends TelviRoObject implements
    DynamicTeamService, DynamicTeamDomainService
{

  /**
   * Every collaborator is injected through its setter and must be set before the methods that use
   * it are called.
   */
  private DynamicTeamDAO dynamicTeamDAO;
  private PersonDAO personDAO;
  private SearchCriteriaDAO searchCriteriaDAO;
  private SearchCriterionDAO searchCriterionDAO;
  private EnhancedMessageDAO enhancedMessageDAO;
  private NotificationService notificationService;

  /**
   * Creates an empty dynamic team
   * 
   * @param org - the organization the empty dynamic team will belong to.
   * @return a new dynamic team with an empty search criteria.
   */
  @Override
  public DynamicTeam createDynamicTeam(final Organization org)
  {
    // Nothing is persisted here. The team only exists in memory until it is saved.
    final DynamicTeam team = new DynamicTeamImpl();
    team.setOrganization(org);

    final SearchCriteria criteria = new HibernateSearchCriteriaImpl();
    team.setCriteria(criteria);
    return team;
  }

  /**
   * Creates an empty dynamic team with the given supervisor.
   * 
   * @param org - the organization the dynamic team belongs to.
   * @param supervisor - a user participating in the creation of an instance of
   *            the dynamic team and therefore has supervisor access on that
   *            instance of dynamic team.
   * @return an instance of dynamic team that contains an empty criteria.
   */
  @Override
  public DynamicTeam createDynamicTeam(final Organization org,
      final Person supervisor)
  {
    final DynamicTeam team = createDynamicTeam(org);
    // The supervisor is added only to this in-memory instance.
    team.addSupervisor(supervisor);
    return team;
  }

  /**
   * Returns the dynamic team with the given ID.
   * 
   * @param id - ID of the Dynamic Team to retrieve.
   * @return an instance of a Dynamic Team persisted with the given id.
   */
  @Override
  public DynamicTeam getDynamicTeam(final long id)
  {
    return getDynamicTeamDAO().getDynamicTeam(id);
  }

  /**
   * Deletes a dynamic team by removing it from all teams it is a member of,
   * orphaning its enhanced messages and notifications, and deleting it from
   * the data source.
   * 
   * @param team - the dynamic team to delete
   */
  @Override
  public void deleteDynamicTeam(final DynamicTeam team)
  {
    // deleteDynamicTeam(long) passes on whatever the id lookup returns, so a null from that path
    // also ends here.
    if (team == null)
    {
      throw new TelviRoCouldNotSaveOrUpdateException(logString(
          LogMessages.INVALID_TEAM_DEL));
    }

    // The memberships are copied into a new set before looping, so the loop stays valid even if
    // removeMember changes the team's own membership collection while it runs.
    final Collection<Team> memberships =
        new HashSet<Team>(team.getGroupMemberships());

    for (final Team membership : memberships)
    {
      membership.removeMember(team);
    }

    // Memberships are dropped and messages and notifications orphaned before the team is deleted.
    // The team is removed from the data source only as the last step.
    getEnhancedMessageDAO().orphanRecipientEnhancedMessages(team);
    getNotificationService().orphanNotifications(team);
    getDynamicTeamDAO().deleteDynamicTeam(team);
  }

  /**
   * Deletes a dynamic team by its id.
   * 
   * @param id - the id of the dynamic team for which to delete
   */
  @Override
  public void deleteDynamicTeam(final long id)
  {
    deleteDynamicTeam(getDynamicTeam(id));
  }

  /**
   * Deletes a collection of dynamic teams by their ids.
   * 
   * @param dynamicTeamIds - the ids of the dynamic teams for which to delete
   */
  @Override
  public void deleteDynamicTeam(final Collection<String> dynamicTeamIds)
  {
    // Each id must parse as a long, or Long.valueOf throws NumberFormatException. Teams deleted
    // before a bad or failing id stay deleted as far as this loop goes. An empty collection
    // deletes nothing.
    for (String id : dynamicTeamIds)
    {
      deleteDynamicTeam(Long.valueOf(id).longValue());
    }
  }

  /**
   * Takes a dynamic team and attaches it to the current session.
   * 
   * @param team the disconnected dynamic team instance to reattach to the current session
   */
  @Override
  public void attachDynamicTeam(final DynamicTeam team)
  {
    getDynamicTeamDAO().attachDynamicTeam(team);
  }

  /**
   * Persists an instance of dynamic team to the data source.
   * 
   */
  @Override
  public void persistDynamicTeam(final DynamicTeam team)
  {
    getDynamicTeamDAO().persistDynamicTeam(team);
  }

  /**
   * Saves or updates a dynamic team.
   * 
   */
  @Override
  public void saveOrUpdateDynamicTeam(final DynamicTeam team)
  {
    getDynamicTeamDAO().saveOrUpdateDynamicTeam(team);
  }

  /**
   * Takes the provided disconnected instance of dynamic team and makes sure the
   * instance is persisted to the data source after merging the disconnected
   * instance state with any persisted instance state in the underlying data
   * source. </p>
   * 
   * Then performs the following actions.
   * 
   * <li>
   * Sets what supervisors have access to the dynamic team.</li>
   * 
   * @param team - a detached instance of dynamic team that has had recent
   *            changes that need to be persisted.
   * @param supervisors -The new supervisors of the DynamicTeam being saved
   */
  @Override
  public DynamicTeam saveOrUpdateWithSupervisors(final DynamicTeam team,
      final Collection<Person> supervisors)
  {
    ensureValid();
    // Supervisor changes are made on the merged instance that the DAO returns, not on the team
    // passed in. The caller should use the returned team.
    final DynamicTeam persistedTeam = getDynamicTeamDAO().mergeDynamicTeam(team);
    // After retainAll and the add loop, the supervisors equal the given collection. For example,
    // stored {A, B} and given {B, C}: retainAll leaves {B}, then the loop adds C, giving {B, C}.
    // An empty collection removes every supervisor.
    persistedTeam.getSupervisors().retainAll(supervisors);
    for (Person supervisor : supervisors)
    {
      // Only supervisors not already present are added, so none is added twice.
      if (!persistedTeam.hasSupervisor(supervisor))
      {
        persistedTeam.addSupervisor(supervisor);
      }
    }

    // A second save writes the supervisor changes that were made after the merge.
    getDynamicTeamDAO().saveOrUpdateDynamicTeam(persistedTeam);
    return persistedTeam;
  }

  /**
   * Retrieves all dynamic teams for the provided organization.
   * 
   * @return a collection of dynamic teams for an organization
   */
  @Override
  public Collection<DynamicTeam> getDynamicTeams(final Organization org)
  {
    return getDynamicTeamDAO().getDynamicTeams(org);
  }

  @Override
  public Collection<DynamicTeam> getDynamicTeamMemberships(final Person person)
  {
    return getDynamicTeamDAO().getDynamicTeamMemberships(person);
  }

  @Override
  public Collection<GroupableRecipient> getMembers(
      final SearchCriteria criteria,
      final SearchCriteria customFieldCriteria, final Organization org)
  {
    final PaginationSettings paginationSettings = new PaginationSettings();
    // Default pagination settings are used here. The persons on the returned page are copied into
    // a new list.
    return new ArrayList<GroupableRecipient>(getPersonDAO().getPageOfPersons(
        null, org, criteria, customFieldCriteria, paginationSettings).getPersons());
  }

  @Override
  public int getNumberOfMembers(final SearchCriteria criteria,
      final SearchCriteria customFieldCriteria, final Organization org)
  {
    // a single-entry page is enough to read the total count
    final PaginationSettings paginationSettings = new PaginationSettings();
    paginationSettings.setDisplayListSize(1);
    paginationSettings.setCurrentPageNumber(1);
    return getPersonDAO().getPageOfPersons(null, org, criteria,
        customFieldCriteria, paginationSettings).getTotal();
  }

  /**
   * @param dynamicTeam - the dynamic team whose criteria are searched.
   * @param recipient - the recipient to look for.
   * @return true if the recipient matches the dynamic team's criteria.
   */
  @Override
  public boolean hasMember(final DynamicTeam dynamicTeam,
      final GroupableRecipient recipient)
  {
    // The recipient is later cast to Person, so it must be a Person as well as non-null. Any other
    // GroupableRecipient fails with a ClassCastException.
    if (recipient == null)
    {
      throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_PER_SECH));
    }

    return getPersonDAO().containsUserInSearch((Person) recipient,
        recipient.getOrganization(), dynamicTeam.getCriteria(true),
        dynamicTeam.getCustomFieldCriteria());

  }

  // Special Handlers for the Persistence of Search Criteria

  /**
   * Saves or Updates a given search criterion
   */
  public void saveOrUpdate(final SearchCriterion criterion)
  {
    getSearchCriterionDAO().saveOrUpdate(criterion);
  }

  /**
   * Fetches a given search criterion
   * 
   * @return the {@link SearchCriterion} object.
   */
  public SearchCriterion getSearchCriterion(final long id)
  {
    return getSearchCriterionDAO().getSearchCriterion(id);
  }

  /**
   * Removes a given criterion.
   * 
   * @param criterion - the criterion to delete.
   */
  public void removeCriterion(final SearchCriterion criterion)
  {
    getSearchCriterionDAO().removeCriterion(criterion);

  }

  /**
   * Saves or Updates a given search criteria
   */
  public void saveOrUpdate(final SearchCriteria criteria)
  {
    getSearchCriteriaDAO().saveOrUpdate(criteria);
  }

  /**
   * Fetches a given search criteria
   * 
   * @return the {@link SearchCriteria} object.
   */
  public SearchCriteria getSearchCriteria(final long id)
  {
    return getSearchCriteriaDAO().getSearchCriteria(id);
  }

  /**
   * Removes a given criteria.
   * 
   * @param criteria - the criteria to delete.
   */
  public void removeCriteria(final SearchCriteria criteria)
  {
    getSearchCriteriaDAO().deleteCriteria(criteria);
  }

  /**
   * @return the dynamicTeamDAO
   */
  public DynamicTeamDAO getDynamicTeamDAO()
  {
    return dynamicTeamDAO;
  }

  /**
   * @param dynamicTeamDAO the dynamicTeamDAO to set
   */
  public void setDynamicTeamDAO(final DynamicTeamDAO dynamicTeamDAO)
  {
    this.dynamicTeamDAO = dynamicTeamDAO;
  }

  /**
   * @return the searchCriteriaDAO
   */
  public SearchCriteriaDAO getSearchCriteriaDAO()
  {
    return searchCriteriaDAO;
  }

  /**
   * @param searchCriteriaDAO the searchCriteriaDAO to set
   */
  public void setSearchCriteriaDAO(final SearchCriteriaDAO searchCriteriaDAO)
  {
    this.searchCriteriaDAO = searchCriteriaDAO;
  }

  /**
   * @return the searchCriterionDAO
   */
  public SearchCriterionDAO getSearchCriterionDAO()
  {
    return searchCriterionDAO;
  }

  /**
   * @param searchCriterionDAO the searchCriterionDAO to set
   */
  public void setSearchCriterionDAO(
      final SearchCriterionDAO searchCriterionDAO)
  {
    this.searchCriterionDAO = searchCriterionDAO;
  }

  /**
   * @return the personDAO
   */
  public PersonDAO getPersonDAO()
  {
    return personDAO;
  }

  /**
   * @param personDAO the personDAO to set
   */
  public void setPersonDAO(final PersonDAO personDAO)
  {
    this.personDAO = personDAO;
  }

  /**
   * @return enhancedMessageDAO
   */
  public EnhancedMessageDAO getEnhancedMessageDAO()
  {
    return enhancedMessageDAO;
  }

  /**
   * @param enhancedMessageDAO the enhancedMessageDAO to set
   */
  public void setEnhancedMessageDAO(
      final EnhancedMessageDAO enhancedMessageDAO)
  {
    this.enhancedMessageDAO = enhancedMessageDAO;
  }

  @Override
  public List<DynamicTeam> filterDynamicTeams(final Person loggedInUser,
      final SearchCriteriaLogic searchLogic,
      final Collection<SearchCriterion> initialCriterion)
  {
    Organization org = loggedInUser.getOrganization();

    // A fresh criteria object is built on each call from the given logic and criterion list. It is
    // used only for this query.
    SearchCriteria criteria = new HibernateSearchCriteriaImpl();
    criteria.setSearchCriteriaLogic(searchLogic);
    criteria.setSearchCriterion(initialCriterion);

    List<DynamicTeam> results = getDynamicTeamDAO().filterDynamicTeam(org, criteria);

    // Filtering removes entries from the DAO's list in place, so that list must support removal.
    // Company admins get it back unchanged.
    filterDynamicTeamForView(loggedInUser, results);

    return results;
  }

  /**
   * Removes the dynamic teams the user may not view: unless the user is a
   * company admin, only teams the user supervises or observes through one of
   * the user's administrative groups are kept.
   */
  private void
      filterDynamicTeamForView(final Person user,
          final Collection<DynamicTeam> dynamicTeams)
  {
    // With no user, nothing is viewable and the whole list is emptied.
    if (user == null)
    {
      dynamicTeams.clear();
      return;
    } 
    else if (dynamicTeams != null && !user.isCompanyAdmin())
    {
      // An explicit iterator is used so that iter.remove can drop teams during the loop without a
      // ConcurrentModificationException.
      Iterator<DynamicTeam> iter = dynamicTeams.iterator();
      while (iter.hasNext())
      {
        DynamicTeam nextDynamicTeams = iter.next();
        Set<Person> supervisors = nextDynamicTeams.getSupervisors();
        // Supervisors always see their teams, whatever their groups.
        if (supervisors.contains(user))
        {
          continue;
        } 
        else
        {
          // The observers are copied so that retainAll narrows the copy and never the team's own
          // observer set. The result is the groups shared by the team and the user. For example,
          // observers {G1, G2} and the user's groups {G2, G3} leave {G2}, so the team is kept.
          Set<AdministrativeGroup> adminGroups =
              new HashSet<AdministrativeGroup>(nextDynamicTeams.getObservers());
          adminGroups.retainAll(user.getAdministrativeGroups());

          // If no observing group is shared, the user can neither supervise nor observe the team,
          // so it is dropped.
          if (adminGroups.isEmpty())
          {
            iter.remove();
          }
        }
      }
    }
  }

  public NotificationService getNotificationService()
  {
    return notificationService;
  }

  public void setNotificationService(
      final NotificationService notificationService)
  {
    this.notificationService = notificationService;
  }

  @Override
  public DynamicTeamPage getPageofDynamicTeams(final Person user,
      final Organization org, final SearchCriteria initialCriteria,
      final Collection<String> excludedDynamicTeamIds, final int pageNumber,
      final int pageSize, final Comparator<DynamicTeam> comparator,
      final String sortDirectionLabel, final boolean countOnly)
  {
    return getDynamicTeamDAO().getPageofDynamicTeams(user, org,
        initialCriteria, excludedDynamicTeamIds, pageNumber, pageSize,
        comparator, sortDirectionLabel, countOnly);

  }

  /**
   * @see DynamicTeamService#getDynamicTeams(List)
   */
  @Override
  public Collection<DynamicTeam> getDynamicTeams(final List<String> dynamicTeamIds)
  {
    return getDynamicTeamDAO().getDynamicTeams(dynamicTeamIds);
  }

  @Override
  public void setServiceOnDynamicTeam(final DynamicTeam team)
  {
    // Gives the team a reference to this service instance.
    team.setService(this);
  }
}
