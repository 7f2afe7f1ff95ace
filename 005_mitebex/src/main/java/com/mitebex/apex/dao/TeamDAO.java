/*
 * Declares storage access for teams: writing through attach then persist, merge or saveOrUpdate,
 * deletion, lookups by id, by organization and external key or by group and team name, and
 * filtering by search criteria. It also rotates round-robin teams, either all time-based ones at
 * once or one event-based team against a recipient list, and lists orphaned teams.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriteria;

import java.util.Collection;
import java.util.List;

public interface TeamDAO {

    public Team attachTeam(Team team);

    public void persistTeam(Team team);

    public Team getTeam(long teamId);

    public Team getTeamByOrgExternalKey(long orgId, String teamKey);

    public Team mergeTeam(Team team);

    /**
     * Takes a collection of team key strings and returns the matching teams.
     */
    public Collection<Team> getTeams(Collection<String> teamKeys);

    public Collection<Long> getAllTeamIDsInOrg(long orgId);

    public void saveOrUpdateTeam(Team team);

    public void deleteTeam(Team team);

	public List<Team> filterTeams(Organization org, SearchCriteria criteria);

    /**
     * Both ids are primitive long, unlike the boxed ids of the other name checks, so null can't be
     * passed; a type string goes with the name.
     */
    public boolean checkIfSubTargetNameIsTaken(String subTargetName, String type, long subTargetId, long id);

    /**
     * Takes no argument and returns a list of Long values.
     */
    public List<Long> rotateTimeBasedRoundRobinTeams();

    /**
     * Takes the team and the recipient list together for an event-based rotation.
     */
    public void rotateEventBasedRoundRobinTeams(Team team, List<GroupableRecipient> recipients);

    public List<Team> getOrphanedTeams();

    /**
     * The team with the given group (target) name and team (sub-target) name in the
     * organization; null when there is none.
     */
    public Team getTeamByGroupTeamName(long orgId, String groupName, String teamName);
}
