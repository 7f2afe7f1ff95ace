/*
 * Declares the team service contract: lookup by id, name, organization or rotation schedule,
 * creation and template copying, saving, deletion, member edits and ordering, filtering,
 * circular-reference searches and rotation. No behaviour is defined here, so callers get whatever
 * the bound implementation does.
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

public interface TeamService {

    Team getTeamById(long id);

    List<Team> getTeamsByRotationScheduleId(long rotationScheduleId);

    Team saveOrUpdateTeam(Team team);

    List<Team> getTeams(List<String> teamNames);

    GroupableRecipient getMemberById(long id);

    /**
     * Each saveOrUpdateTeam overload takes the team plus optional context (a group, a member list,
     * or members with a category) and returns a Team.
     */
    Team saveOrUpdateTeam(Team team, Group group);

    Team saveOrUpdateTeam(Team team, List<GroupableRecipient> members);

    Team saveOrUpdateTeam(Team team, List<GroupableRecipient> members, RecipientCategory memberType);

    Team createTeam(Group path);

    Team createTeam(long aFromTeamId);

    Team createTeam(long orgId, String orgPath, String teamName, boolean isCentralTeam);

    Team copyTeamTemplateToTeam(Team team, long orgId);

    Team copyTeamTemplateToTeam(Team team, long orgId, String targetOrgPath, String targetTeamName, boolean isCentralTeam);

    void deleteTeam(long id);

    void deleteTeam(Team team);

    void addMembers(Team team, List<String> members);

    void removeMembers(Team team, List<String> members);

    List<Team> filterTeams(Organization org, String path, String search, String leader, String escalation, String notificationType);

    Set<GroupableRecipient> getGroupableMembersForCategory(String groupPath, RecipientCategory category);

    void setOrderForTeamMembers(Team team, String[] order);

    /**
     * Both circular-reference searches take the team being changed and the candidates to attach,
     * and return the offending entries as GroupableRecipient.
     */
    Collection<GroupableRecipient> findGroupsWithCircularReferencesToTeam(Team target, Collection<Group> groups);

    Collection<GroupableRecipient> findTeamsWithCircularReferencesToTeam(Team aTarget, Collection<Team> toBeAttached);

    boolean checkIfSubTargetNameIsTaken(String aName, String aType, long aId, long aOrgId);

    List<Long> rotateTimeBasedRoundRobinTeams();

    /**
     * Identifies the team by id and members by a collection of strings, unlike the overload taking
     * a Team and a List.
     */
    void removeMembers(long aId, Collection<String> aUserIds);

    Team attachTeam(Team team);

    Team getTeamByOrgName(long aOrgId, String aName);

    void rotateTeam(Team team);
    
    Collection<Long> getAllTeamIDsInOrg(long organizationId);
}
