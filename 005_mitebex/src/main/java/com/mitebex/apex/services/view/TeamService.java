/*
 * Declares team operations: lookup by id, by name in an organization or by group and team name,
 * creation inside a Group or a site, copying from a team template, member changes, ordering and
 * deletion. saveOrUpdateTeam is overloaded so the team can be given as an entity, an id or a name.
 * Its membership can be given as String ids or as GroupableRecipient objects, optionally with a
 * RecipientCategory or container Group. It also declares a search for circular references between
 * teams and groups, and time-based round-robin rotation.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@SuppressWarnings("JavaDoc")
public interface TeamService {

    Team getTeamById(long id);

    Team getTeamByOrgName(long orgId, String name);

    Team saveOrUpdateTeam(Team team);

    Team attachTeam(Team team);

    List<Team> getTeams(List<String> teamIds);

    GroupableRecipient getMemberById(long id);

    /**
     * Here members arrive as String arrays and lists rather than recipient objects, so the
     * implementation must resolve the ids itself.
     */
    Team saveOrUpdateTeam(long id, String[] members, List<String> selected);

    Team saveOrUpdateTeam(Team team, Group container);

    Team saveOrUpdateTeam(Team team, String[] allOptions, List<String> selected);

    Team saveOrUpdateTeam(Team team, List<GroupableRecipient> selected);

    Team saveOrUpdateTeam(Team team, List<GroupableRecipient> selected, RecipientCategory category);

    Team saveOrUpdateTeam(String name, List<GroupableRecipient> selected);

    Team saveOrUpdateTeam(long id, List<GroupableRecipient> selected);

    Team createTeam(Group container);

    Team createTeam(long siteId);

    /**
     * The boolean is passed straight into creation, and the same flag appears on the template-copy
     * overload below.
     */
    Team createTeam(long siteId, String name, String abbreviation, boolean requireCheckinsForRecurringAssignmentsToThisTeam);

    Team copyTeamTemplateToTeam(Team team, long teamTemplateId);

    Team copyTeamTemplateToTeam(Team team, long teamTemplateId, String name, String abbreviation, boolean requireCheckinsForRecurringAssignmentsToThisTeam);

    void deleteTeam(long teamID);

    void deleteTeam(Team team);

    void addMembers(Team team, List<String> groupableRecipientToAdd);

    void removeMembers(Team team, List<String> groupableRecipientToRemove);

    void removeMembers(long teamID, Collection<String> groupableRecipientIdsToRemove);

    /**
     * Every paging and sorting argument is a String, so the page size and number must be parsed by
     * the implementation.
     */
    List<Team> filterTeams(Organization org, String pageSize, String pageNumber, String sourceOfFilteredCollection, String columnBeingSorted, String columnSortDirection);



    Collection<Long> getAllTeamIDsInOrg(long orgId);


    // This is really a handy thing to have, might be interesting to put on Group base class (TODO)
    Set<GroupableRecipient> getGroupableMembersForCategory(String teamOrGroup, RecipientCategory type);

    /**
     * The member order is carried only by each id's position in the String array.
     */
    void setOrderForTeamMembers(Team team, String[] teamMemberIds);

    // TODO may want to move these to the controller
    Collection<GroupableRecipient> findGroupsWithCircularReferencesToTeam(Team team, Collection<Group> groupsHoldingTeam);

    Collection<GroupableRecipient> findTeamsWithCircularReferencesToTeam(Team team, Collection<Team> teamsHoldingTeam);

    /**
     * The check is scoped by both the record id and the organization id, with requestedFor
     * choosing what the queryValue is checked against.
     */
    boolean checkIfSubTargetNameIsTaken(String queryValue, String requestedFor, long id, long organizationId);

    /**
     * Returns a List of Long ids from the rotation pass.
     */
    List<Long> rotateTimeBasedRoundRobinTeams();

    /**
     * The team with the given group (target) name and team (sub-target) name in the
     * organization; null when there is none.
     */
    Team getTeamByGroupTeamName(long orgId, String groupName, String teamName);

}
