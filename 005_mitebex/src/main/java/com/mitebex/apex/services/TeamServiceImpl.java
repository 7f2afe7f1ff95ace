/*
 * Team service that sits in front of the team, recipient and group DAOs, turning string or numeric
 * ids into loaded entities and applying membership, ordering and deletion rules before handing
 * teams back for persistence. The saveOrUpdateTeam overloads that rebuild membership work on a
 * merged or reloaded team, add or replace members, install a single TeamEscalation(0) when the
 * escalation list is null or empty, and return that instance. Deletion first unlinks the team from
 * parent teams, members, schedules, notifications or messages, then asks the DAO to delete it. The
 * DAOs and services are supplied through setters and must be set before any method that uses them
 * is called.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.TeamTemplate;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.GroupSearchFieldName;
import com.mitebex.apex.model.search.GroupSearchListFieldName;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.services.view.TeamTemplateService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TeamServiceImpl extends TelviRoObject implements TeamService {

	private TeamDAO teamDAO;
	private RecipientDAO recipientDAO;
	private GroupDAO groupDAO;
	private TeamTemplateService teamTemplateService;
	private NotificationService notificationService;
	private EnhancedMessageDAO enhancedMessageDAO;

	/**
	 * @see com.mitebex.apex.services.view.TeamService#attachTeam(com.mitebex.apex.model.Team)
	 */
	@Override
	public Team attachTeam(Team t) {
		// Validation is left to the inherited ensureValidParameter; the same instance that was
		// passed in is the one returned.
		ensureValidParameter(t);
		getTeamDAO().attachTeam(t);
		return t;
	}

	@Override
	public Team saveOrUpdateTeam(Team t) {
		ensureValidParameter(t);
		getTeamDAO().saveOrUpdateTeam(t);
		return t;
	}

	@Override
	public Team getTeamById(long teamId) {
		return getTeamDAO().getTeam(teamId);
	}

	/*
	 * @see com.mitebex.apex.services.view.TeamService#getAllTeamIDsInOrg(long)
	 */
	@Override
	public Collection<Long> getAllTeamIDsInOrg(long orgId) {
		return getTeamDAO().getAllTeamIDsInOrg(orgId);
	}

	@Override
	public Team saveOrUpdateTeam(Team team, Group owner) {
		// The owner group is saved before it is set on the team and the team is saved, so the team
		// is stored pointing at an owner that has already gone through the group DAO.
		getGroupDAO().saveOrUpdate(owner);
		team.setOwner(owner);
		getTeamDAO().saveOrUpdateTeam(team);
		return team;
	}

	@Override
	public Team getTeamByOrgName(long orgId, String externalKey) {
		return getTeamDAO().getTeamByOrgExternalKey(orgId, externalKey);
	}

	@Override
	public List<Team> getTeams(List<String> teamIds) {
		ensureValidParameter(teamIds);
		// Each id is parsed with Long.parseLong, so a non-numeric id throws NumberFormatException;
		// the result keeps input order and has one entry per id, duplicates included, with no
		// filtering of what getTeamById returns.
		List<Team> groups = new ArrayList<Team>();
		for (String teamId : teamIds) {
			groups.add(getTeamById(Long.parseLong(teamId)));
		}
		return groups;
	}

	@Override
	public GroupableRecipient getMemberById(long recipientId) {
		// The cast throws ClassCastException if the stored recipient is not a GroupableRecipient.
		return (GroupableRecipient) getRecipientDAO().getRecipient(recipientId);
	}

	@Override
	public Team saveOrUpdateTeam(long teamId, String[] newMemberIds, List<String> removeMembershipIds) {
		// The delegated call's return value is not used; the instance loaded here is what the
		// caller gets back.
		Team team = getTeamById(teamId);
		saveOrUpdateTeam(team, newMemberIds, removeMembershipIds);
		return team;
	}

	@Override
	public Team saveOrUpdateTeam(Team team, String[] newGroupableRecipientIds, List<String> removeMembershipIds) {
		//Merge the object with any detached children.
		Team persistedGroup = getTeamDAO().mergeTeam(team);

		// Additions go to the merged instance, not the argument; a null or empty array skips this
		// step, and hasMember stops an id listed twice, or already a member, from being added
		// again.
		if (newGroupableRecipientIds != null && newGroupableRecipientIds.length > 0) {
			for (String recipientId: newGroupableRecipientIds) {
				GroupableRecipient newMember = getRecipientDAO().getGroupableRecipient(Long.parseLong(recipientId));
				if (!persistedGroup.hasMember(newMember)) {
					persistedGroup.addMember(newMember);
				}
			}
		}

		if (removeMembershipIds != null && !removeMembershipIds.isEmpty()) {
			for (String removeMembershipId : removeMembershipIds) {
				// Removal ids are passed to the String overload of getGroupableRecipient, while
				// the add loop parses ids to long first.
				GroupableRecipient member = getRecipientDAO().getGroupableRecipient(removeMembershipId);
				persistedGroup.removeMember(member);
			}
		}

		// A team with a null or empty escalation list gets exactly one TeamEscalation(0), so the
		// saved team always has at least one escalation entry.
		if (persistedGroup.getEscalationList() == null || persistedGroup.getEscalationList().isEmpty()) {
			ArrayList<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();
			escalationList.add(new TeamEscalation(0));
			persistedGroup.setEscalationList(escalationList);
		}

		// Resets the round-robin position when it points past the member list: an index of 5 with
		// 3 members becomes 0, while an index of 3 with 3 members is left as is.
		if (persistedGroup.getLastContactedIndex() > persistedGroup.getMembers().size()) {
			persistedGroup.setLastContactedIndex(0);
		}

		getTeamDAO().saveOrUpdateTeam(persistedGroup);
		return persistedGroup;
	}

	@Override
	public Team saveOrUpdateTeam(Team t, List<GroupableRecipient> members) {
		// members must not be null, since its size is read first; each member is merged and the
		// merged copies, in input order, replace one type of member on the merged team.
		List<GroupableRecipient> persistedNewMembers = new ArrayList<GroupableRecipient>(members.size());
		Team persistedGroup = getTeamDAO().mergeTeam(t);
		for (GroupableRecipient member : members) {
			GroupableRecipient persistedMember = getRecipientDAO().mergeGroupableRecipient(member);
			persistedNewMembers.add(persistedMember);
		}
		persistedGroup.replaceAllMembersOfOneType(persistedNewMembers);

		//Provide a default escalation if the team has none.
		if (persistedGroup.getEscalationList() == null || persistedGroup.getEscalationList().isEmpty()) {
			List<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();
			escalationList.add(new TeamEscalation(0));
			persistedGroup.setEscalationList(escalationList);
		}

		getTeamDAO().saveOrUpdateTeam(persistedGroup);
		return persistedGroup;
	}

	@Override
	public Team saveOrUpdateTeam(Team t, List<GroupableRecipient> members, RecipientCategory category) {
		// The team is reloaded by id rather than merged, and members are replaced only for the
		// given category; this overload makes no DAO save call, so it returns the loaded team with
		// the changes applied to it.
		Team team = getTeamById(t.getId());
		List<GroupableRecipient> persistedNewMembers = new ArrayList<GroupableRecipient>(members.size());
		for (GroupableRecipient member : members) {
			persistedNewMembers.add(getRecipientDAO().mergeGroupableRecipient(member));
		}

		team.replaceAllMembersOfOneType(persistedNewMembers, category);

		if (team.getEscalationList() == null || team.getEscalationList().isEmpty()) {
			List<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();
			escalationList.add(new TeamEscalation(0));
			team.setEscalationList(escalationList);
		}

		return team;
	}

	@Override
	public Team saveOrUpdateTeam(String groupId, List<GroupableRecipient> members) {
		// A null id returns null without touching the DAO; a non-numeric id throws
		// NumberFormatException.
		if (groupId != null) {
			return saveOrUpdateTeam(Long.parseLong(groupId), members);
		}
		return null;
	}

	@Override
	public Team saveOrUpdateTeam(long teamId, List<GroupableRecipient> members) {
		// The returned object is the loaded team, not the merged instance that the delegated save
		// works on.
		Team group = getTeamDAO().getTeam(teamId);
		saveOrUpdateTeam(group, members);
		return group;
	}

	@Override
	public Set<GroupableRecipient> getGroupableMembersForCategory(String teamId, RecipientCategory category) {
		// Members are matched by equals on their category, and collecting them in a HashSet means
		// a member that appears twice is returned once.
		Team group = getTeamById(Long.parseLong(teamId));
		Set<GroupableRecipient> categoryMembers = new HashSet<GroupableRecipient>();

		Collection<GroupableRecipient> clubMembers = group.getMembers();
		for (GroupableRecipient member : clubMembers) {
			if (member.getCategory().equals(category)) {
				categoryMembers.add(member);
			}
		}
		return categoryMembers;
	}

	@Override
	public List<Team> filterTeams(Organization org, String searchLogic, String searchFieldName, String searchText, String searchTypeString, String type) {
		// Builds the criteria from whatever inputs are present; an empty searchLogic falls back to
		// ANY, and any non-empty name passed to valueOf must match an enum constant exactly or
		// IllegalArgumentException is thrown.
		Set<SearchCriterion> criteriaElements = new HashSet<SearchCriterion>();
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();

		if (!StringUtility.isEmptyString(searchLogic)) {
			criteria.setSearchCriteriaLogic(SearchCriteriaLogic.valueOf(searchLogic));
		} else {
			criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
		}

		// The type filter is an EQUALS match on the team type's name, added only when a type is
		// given.
		if (!StringUtility.isEmptyString(type)) {
			SearchCriterion selectCritElement = new BasicSearchCriterionImpl();
			selectCritElement.setSearchFieldName(GroupSearchListFieldName.TYPE.getAccessorName());
			selectCritElement.setValue(TeamType.valueOf(type).getName());
			selectCritElement.setOperator(SearchType.EQUALS);
			criteriaElements.add(selectCritElement);
		}

		// When searchText is present, searchFieldName and searchTypeString must both be valid enum
		// names too; with neither type nor text given, the DAO receives an empty criterion set.
		if (!StringUtility.isEmptyString(searchText)) {

			SearchCriterion textCritElement = new BasicSearchCriterionImpl();
			textCritElement.setSearchFieldName(GroupSearchFieldName.valueOf(searchFieldName).getAccessorName());
			textCritElement.setOperator(SearchType.valueOf(searchTypeString));
			textCritElement.setValue(searchText);
			criteriaElements.add(textCritElement);
		}

		criteria.setSearchCriterion(criteriaElements);

		return getTeamDAO().filterTeams(org, criteria);
	}

	@Override
	public Collection<GroupableRecipient> findGroupsWithCircularReferencesToTeam(Team targetTeam, Collection<Group> selectedGroups) {
		Collection<GroupableRecipient> circularGroups = new ArrayList<GroupableRecipient>();

		for (Group group : selectedGroups) {
			// Each selected group is attached through attachCoverage before the traversal check,
			// and the attached instance, not the argument, is what gets collected; an empty
			// selection gives an empty list.
			Group persistedGroup = getGroupDAO().attachCoverage(group);
			if (persistedGroup.hasWorkerTraversed(targetTeam)) {
				circularGroups.add(persistedGroup);
			}
		}

		return circularGroups;
	}
	
	@Override
	public Collection<GroupableRecipient> findTeamsWithCircularReferencesToTeam(Team targetTeam, Collection<Team> selectedTeams) {
		Collection<GroupableRecipient> circularGroups = new ArrayList<GroupableRecipient>();
		
		for (Team selectedTeam : selectedTeams) {
			// Same check as for groups, but on teams attached through the team DAO and using a
			// member traversal instead of a worker traversal.
			Team team = this.getTeamDAO().attachTeam(selectedTeam);
			if (team.hasMemberTraversed(targetTeam)) {
				circularGroups.add(team);
			}
		}
		
		return circularGroups;
	}

	@Override
	public Team createTeam(Group owner) {
		// None of the createTeam overloads save anything; each returns a new TeamImpl for the
		// caller to persist.
		return new TeamImpl(owner);
	}

	@Override
	public Team createTeam(long copiedTeamId) {
		Team groupToCopy = getTeamById(copiedTeamId);
		return new TeamImpl(groupToCopy);
	}

	@Override
	public Team createTeam(long copiedTeamId, String targetName, String description, boolean visible) {
		Team teamToCopy = getTeamById(copiedTeamId);
		// Built from the copied team with the two-argument constructor, then given its own
		// description, sub-target name and visibility.
		Team newTeam = new TeamImpl(teamToCopy, true);
		newTeam.setDescription(description);
		newTeam.setSubTargetName(targetName);
		newTeam.setVisible(visible);
		return newTeam;
	}

	@Override
	public Team copyTeamTemplateToTeam(Team emptyTeam, long teamTemplateId) {
		TeamTemplate template = this.getTeamTemplateService().getTeamTemplateById(teamTemplateId);
		// The template writes into the team that was passed in, and that same team is returned
		// unsaved.
		template.copyToTeam(emptyTeam);
		return emptyTeam;
	}

	@Override
	public Team copyTeamTemplateToTeam(Team emptyTeam, long teamTemplateId, String targetName, String description, boolean visible) {
		// These fields are set before the template is copied, so any of them that copyToTeam also
		// writes ends up with the template's value.
		emptyTeam.setSubTargetName(targetName);
		emptyTeam.setDescription(description);
		emptyTeam.setVisible(visible);
		return this.copyTeamTemplateToTeam(emptyTeam, teamTemplateId);
	}

	@Override
	public void deleteTeam(long teamId) {
		// The links from parent teams, enhanced messages and notifications are cleared before the
		// DAO delete, so nothing still points at the team when it is removed.
		Team grp = getTeamById(teamId);
		Collection<Team> memberships = grp.getGroupMemberships();
		for (Team g : memberships) {
			g.removeMember(grp);
		}

		getEnhancedMessageDAO().orphanRecipientEnhancedMessages(grp);

		getNotificationService().orphanNotifications(grp);

		getTeamDAO().deleteTeam(grp);
	}

	@Override
	public void deleteTeam(Team team) {
		// The owner is reloaded by id so that its schedules and owned teams can be changed;
		// schedules that use this team as their worker team have that reference set to null.
		Group owner = getGroupDAO().getCoverage(team.getOwner().getId());

		getNotificationService().orphanNotifications(team);

		for (CoverageTimeframe sched : owner.getSchedules()) {
			if (sched.getWorkerTeam() != null && sched.getWorkerTeam().equals(team)) {
				sched.setWorkerTeam(null);
			}
		}

		// Links are cleared on both sides: parent teams drop this team, each member drops its
		// membership, and the owner drops the team before it is deleted.
		Collection<Team> memberships = team.getGroupMemberships();
		for (Team g : memberships) {
			g.removeMember(team);
		}

		List<GroupableRecipient> teamMembers = team.getMembers();
		for (GroupableRecipient member : teamMembers) {
			member.removeGroupMembership(team);
		}

		owner.removeOwnedTeam(team);
		getTeamDAO().deleteTeam(team);
	}

	@Override
	public void addMembers(Team team, List<String> newMemberIds) {
		// Each id is loaded and cast to GroupableRecipient, and both sides of the link are
		// updated; there is no hasMember check and no save here.
		ensureValidParameter(team);
		for (String newMemberId : newMemberIds) {
			GroupableRecipient newMember = (GroupableRecipient) getRecipientDAO().getRecipient(Long.parseLong(newMemberId));
			newMember.addGroupMembership(team);
			team.addMember(newMember);
		}
	}

	@Override
	public void removeMembers(Team team, List<String> removeMembershipIds) {
		// Removes each resolved recipient from the team without saving; the caller is left to
		// persist the change.
		for (String removeMembershipId: removeMembershipIds) {
			GroupableRecipient member = getRecipientDAO().getGroupableRecipient(removeMembershipId);
			team.removeMember(member);
		}
	}

	@Override
	public void removeMembers(long teamId, Collection<String> memberIds) {
		// Ids are turned into a Long set so each member can be checked with contains; ids that
		// match no member are ignored.
		Collection<Long> ids = getLongIdSet(memberIds);
		Team g = getTeamById(teamId);
		for (GroupableRecipient member : g.getMembers()) {
			if (ids.contains(member.getId())) {
				g.removeMember(member);
			}
		}

	}

	@Override
	public List<Long> rotateTimeBasedRoundRobinTeams() {
		// Returns the ids the DAO reports for the rotation.
		return getTeamDAO().rotateTimeBasedRoundRobinTeams();
	}

	/**
	 * Parses each id with Long.valueOf into a HashSet, so "12" given twice yields a single 12, and
	 * a non-numeric id throws NumberFormatException.
	 */
	private Collection<Long> getLongIdSet(Collection<String> ids) {
		Collection<Long> newIds = new HashSet<Long>();
		for (String id : ids) {
			newIds.add(Long.valueOf(id));
		}
		return newIds;
	}

	public TeamDAO getTeamDAO() {
		return teamDAO;
	}

	public void setTeamDAO(TeamDAO teamDAO) {
		this.teamDAO = teamDAO;
	}

	public RecipientDAO getRecipientDAO() {
		return recipientDAO;
	}

	public void setRecipientDAO(RecipientDAO recipientDAO) {
		this.recipientDAO = recipientDAO;
	}

	public TeamTemplateService getTeamTemplateService() {
		return teamTemplateService;
	}

	public void setTeamTemplateService(TeamTemplateService teamTemplateService) {
		this.teamTemplateService = teamTemplateService;
	}

	public GroupDAO getGroupDAO() {
		return groupDAO;
	}

	public void setGroupDAO(GroupDAO groupDAO) {
		this.groupDAO = groupDAO;
	}

    /**
     * @return the enhancedMessageDAO
     */
    public EnhancedMessageDAO getEnhancedMessageDAO() {
        return enhancedMessageDAO;
    }

    /**
     * @param enhancedMessageDAO the enhancedMessageDAO to set
     */
    public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }

	@Override
	public void setOrderForTeamMembers(Team team, String[] memberIds) {
		// Ids that StringUtility.isEmptyString reports as empty are skipped, and the rest set the
		// member order in the order given: ids ["7", "", "3"] produce members 7 then 3. The team
		// is attached but not saved here.
		getTeamDAO().attachTeam(team);
		List<GroupableRecipient> orderedMembers = new LinkedList<GroupableRecipient>();
		for(String id : memberIds) {
			if (! StringUtility.isEmptyString(id))
				orderedMembers.add(getMemberById(Long.valueOf(id).longValue()));
		}
		team.setMembers(orderedMembers);
	}

	@Override
	public boolean checkIfSubTargetNameIsTaken(String subTargetName, String groupExternalKey, long teamId, long orgId) {

		// Delegates the name check to the DAO, passing the external key, team id and org id along
		// with the name.
		return getTeamDAO().checkIfSubTargetNameIsTaken(subTargetName, groupExternalKey, teamId, orgId);
	}
	
	public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

}
