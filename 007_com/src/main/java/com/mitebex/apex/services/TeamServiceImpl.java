/*
 * Team service layer that keeps team membership, escalation defaults and deletion cleanup
 * consistent, and leaves persistence to DAO and service collaborators injected through setters.
 * Most save paths merge or load the team first, resolve string member ids through the recipient
 * DAO, change the membership, and add a single escalation entry of 0 when the team has none. Both
 * delete paths detach the team from its parent teams and orphan its notifications before the DAO
 * delete. Filtering turns plain string parameters into enum-based search criteria. Every
 * collaborator must be set before use, because the getters return the fields as they are.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Handles the business rules and interactions between the team service and
 * the DAO objects.
 */
public class TeamServiceImpl extends TelviRoObject implements TeamService {

	/**
	 * Collaborators are injected only through the setters below; a missing one fails with a
	 * NullPointerException on first use.
	 */
	private TeamDAO teamDAO;
	private RecipientDAO recipientDAO;
    private GroupDAO groupDAO;
    private TeamTemplateService teamTemplateService;

    private NotificationService notificationService;
	private EnhancedMessageDAO enhancedMessageDAO;
    

    @Override
	public Team attachTeam(Team team) {
		ensureValidParameter(team);
		getTeamDAO().attachTeam(team);
		return team;
	}

	@Override
	public Team saveOrUpdateTeam(Team team) {
		ensureValidParameter(team);
		getTeamDAO().saveOrUpdateTeam(team);
		
		return team;
	}

    @Override
	public Team getTeamById(long id) {
		return getTeamDAO().getTeam(id);
	}

    @Override
    public Collection<Long> getAllTeamIDsInOrg(long defaultOrgId) {
        return getTeamDAO().getAllTeamIDsInOrg(defaultOrgId);
    }

    @Override
    public Team saveOrUpdateTeam(Team team, Group group) {
        // The group is saved first so the team is given an already persisted owner before the team
        // itself is saved.
        getGroupDAO().saveOrUpdate(group);
        team.setOwner(group);
        getTeamDAO().saveOrUpdateTeam(team);

        return team;
    }

    @Override
    public Team getTeamByOrgName(long defaultOrgId, String name) {
        return getTeamDAO().getTeamByOrgExternalKey(defaultOrgId, name);
    }

    @Override
    public List<Team> getTeams(List<String> teamIds) {

		// Each id goes through Long.parseLong, so one non-numeric entry throws
		// NumberFormatException and no list is returned; ["3","7"] yields the teams for 3 and 7 in
		// that order.
		ensureValidParameter(teamIds);
		List<Team> ret = new ArrayList<Team>();
		for(String current : teamIds){
			ret.add(getTeamById(Long.parseLong(current)));
		}
		return ret;
	}

	@Override
	public GroupableRecipient getMemberById(long id) {
		// A recipient that is not a GroupableRecipient makes this cast throw ClassCastException.
		return (GroupableRecipient) getRecipientDAO().getRecipient(id);
	}

	@Override
	public Team saveOrUpdateTeam(long id, String ids[],List<String> removedIds) {
		// The loaded instance t is returned, not the merged team that the delegate returns.
		Team t = getTeamById(id);
		saveOrUpdateTeam(t,ids,removedIds);
		return t;
	}

    @Override
	public Team saveOrUpdateTeam(Team team, String[] notificationMemberTypes,List<String> removedIds) {
		// The merged instance replaces the parameter so that every later change is made on the
		// instance the DAO returns.
		team = getTeamDAO().mergeTeam(team);

        // Despite the parameter name, each entry is parsed as a recipient id; the hasMember check
        // keeps a recipient from being added twice.
        if (notificationMemberTypes != null && notificationMemberTypes.length > 0) {
            for (String currentId : notificationMemberTypes){
                GroupableRecipient groupableRecipient = getRecipientDAO().getGroupableRecipient(Long.parseLong(currentId));
                if (!team.hasMember(groupableRecipient)) {
                    team.addMember(groupableRecipient);
                }
            }
		}
		if(removedIds!=null&&!removedIds.isEmpty()){
			for(String id : removedIds){
				// Removal resolves each id through the String overload of getGroupableRecipient,
				// without parsing it to a long.
				team.removeMember(getRecipientDAO().getGroupableRecipient((id)));
			}
		}
		
		// A team with a null or empty escalation list gets exactly one TeamEscalation(0), so it
		// always has at least one escalation entry when saved.
		if(team.getEscalationList()==null||team.getEscalationList().isEmpty()){
			List<TeamEscalation> escList = new ArrayList<TeamEscalation>();
			escList.add(new TeamEscalation(0));
			team.setEscalationList(escList);
		}

        // The round-robin index is reset only when it is greater than the member count: 5 with 3
        // members becomes 0, while 3 with 3 members is kept.
        if (team.getLastContactedIndex() > team.getMembers().size()) {
            team.setLastContactedIndex(0);
        }
		getTeamDAO().saveOrUpdateTeam(team);
		return team;
	}

	@Override
	public Team saveOrUpdateTeam(Team team,List<GroupableRecipient> manualMembers) {
		// The list is sized to the input, and each manual member is merged before the team's
		// members of that type are replaced with the merged copies.
		List<GroupableRecipient> merged = new ArrayList<GroupableRecipient>(manualMembers.size());
		team = getTeamDAO().mergeTeam(team);
		
		for(GroupableRecipient cur : manualMembers){
			merged.add(getRecipientDAO().mergeGroupableRecipient(cur));
		}
		team.replaceAllMembersOfOneType(merged);
		if(team.getEscalationList()==null||team.getEscalationList().isEmpty()){
			List<TeamEscalation> escList = new ArrayList<TeamEscalation>();
			escList.add(new TeamEscalation(0));
			team.setEscalationList(escList);
		}
		getTeamDAO().saveOrUpdateTeam(team);
		return team;
	}

    @Override
    public Team saveOrUpdateTeam(Team team, List<GroupableRecipient> manualMembers, RecipientCategory category) {
		// The team is reloaded by id, so only the id of the argument is used; this overload issues
		// no DAO save.
		team = getTeamById(team.getId());
        List<GroupableRecipient> merged = new ArrayList<GroupableRecipient>(manualMembers.size());
		
		for(GroupableRecipient cur : manualMembers){
			merged.add(getRecipientDAO().mergeGroupableRecipient(cur));
		}
		team.replaceAllMembersOfOneType(merged,category);
		if(team.getEscalationList()==null||team.getEscalationList().isEmpty()){
			List<TeamEscalation> escList = new ArrayList<TeamEscalation>();
			escList.add(new TeamEscalation(0));
			team.setEscalationList(escList);
		}
		return team;
    }

    @Override
    public Team saveOrUpdateTeam(String teamID, List<GroupableRecipient> manualMembers) {
        // A null id returns null instead of throwing; a non-numeric id still throws
        // NumberFormatException.
        if (null != teamID) {
            return saveOrUpdateTeam(Long.parseLong(teamID), manualMembers);
        }
        return null;
    }

    @Override
	public Team saveOrUpdateTeam(long id,List<GroupableRecipient> manualMembers) {
		// Loads through the DAO and returns that instance rather than the merged team the delegate
		// returns.
		Team t = getTeamDAO().getTeam(id);
		saveOrUpdateTeam(t,manualMembers);
		return t;
	}

	@Override
	public Set<GroupableRecipient> getGroupableMembersForCategory(String teamId, RecipientCategory category) {
		Team t  = getTeamById(Long.parseLong(teamId));
		Set<GroupableRecipient> members = new HashSet<GroupableRecipient>();
		for(GroupableRecipient cur : t.getMembers()){
			// Categories are compared with equals on the member side, so a member whose category
			// is null throws NullPointerException; the HashSet drops duplicates.
			if(cur.getCategory().equals(category)){
				members.add(cur);
			}
		}
		return members;
	}
	
	@Override
	public List<Team> filterTeams(Organization org, String logic, String filterField, String searchValue, String searchOperator,
			String type) {
		Set<SearchCriterion> searchCriterion = new HashSet<SearchCriterion>();
		SearchCriteria searchCriteria =  new HibernateSearchCriteriaImpl();
		
		// An empty logic string defaults to ANY; an unknown name makes valueOf throw
		// IllegalArgumentException.
		if(!StringUtility.isEmptyString(logic)){
			searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.valueOf(logic));
		}else{
			searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
		}
		// The team type is matched with EQUALS on the type accessor, using the name of the
		// TeamType constant that type names.
		if(!StringUtility.isEmptyString(type)){
			SearchCriterion sc = new BasicSearchCriterionImpl();
			sc.setSearchFieldName(GroupSearchListFieldName.TYPE.getAccessorName());
			sc.setValue(TeamType.valueOf(type).getName());
			sc.setOperator(SearchType.EQUALS);
			searchCriterion.add(sc);
		}
		// filterField and searchOperator are read only when searchValue is non-empty, and then
		// each must name an enum constant; with an empty value they are ignored and only the type
		// criterion, if any, applies.
		if(!StringUtility.isEmptyString(searchValue)){
			SearchCriterion sc = new BasicSearchCriterionImpl();
			sc.setSearchFieldName(GroupSearchFieldName.valueOf(filterField).getAccessorName());
			sc.setOperator(SearchType.valueOf(searchOperator));
			sc.setValue(searchValue);
			searchCriterion.add(sc);
		}
		
		
		searchCriteria.setSearchCriterion(searchCriterion);
		return getTeamDAO().filterTeams(org,searchCriteria);
	}

	@Override
	public Collection<GroupableRecipient> findGroupsWithCircularReferencesToTeam(
			Team team, Collection<Group> groups) {
		Collection<GroupableRecipient> ret = new ArrayList<GroupableRecipient>();
		// Each group is attached before hasWorkerTraversed is checked; a group is returned when
		// that check finds the given team.
		for(Group g : groups){
			//make sure we have an attached group
			g  = getGroupDAO().attachCoverage(g);
			
			if(g.hasWorkerTraversed(team)){
				ret.add(g);
			}			
		}
		return ret;
	}

	@Override
	public Collection<GroupableRecipient> findTeamsWithCircularReferencesToTeam(
			Team team, Collection<Team> teams) {
		Collection<GroupableRecipient> ret = new ArrayList<GroupableRecipient>();
		// Same pattern as the group check: each team is attached, then added when
		// hasMemberTraversed finds the given team.
		for(Team t : teams){
			//make sure we have an attached team
			t = getTeamDAO().attachTeam(t);
			
			if(t.hasMemberTraversed(team)){
				ret.add(t);
			}			
		}
		return ret;
	}

	@Override
	public Team createTeam(Group owner) {
		// Builds a new in-memory team for the owner without persisting it.
		return new TeamImpl(owner);
	}

	@Override
	public Team createTeam(long defaultTeamId) {
		// Builds a copy of the stored default team; the copy is not saved here.
		Team orig = getTeamById(defaultTeamId);
		return new TeamImpl(orig);
	}
	
	@Override
	public Team createTeam(long defaultTeamId, String subTargetName, String description, boolean visible){
		Team orig = getTeamById(defaultTeamId);
		// The description, sub-target name and visibility passed in replace the values on the
		// copy.
		Team retval = new TeamImpl(orig,true);
		retval.setDescription(description);
		retval.setSubTargetName(subTargetName);
		retval.setVisible(visible);
		return retval;
	}

	@Override
	public Team copyTeamTemplateToTeam(Team team, long tempId) {
		// The template is loaded by id and copied onto the given team, and the same team reference
		// is returned.
		getTeamTemplateService().getTeamTemplateById(tempId).copyToTeam(team);
		return team;
	}


	@Override
	public Team copyTeamTemplateToTeam(Team team, long tempId, String subTargetName, String description, boolean visible){
		// These fields are set before the template copy, so if copyToTeam also writes them, the
		// template's values are the ones that remain.
		team.setSubTargetName(subTargetName);
		team.setDescription(description);
		team.setVisible(visible);
		return copyTeamTemplateToTeam(team,tempId);
	}

	@Override
	public void deleteTeam(long id) {
		Team team = getTeamById(id);
		
		// Order: unlink from parent teams, orphan enhanced messages and notifications, then
		// delete.
		for(Team parentTeam : team.getGroupMemberships()){
			parentTeam.removeMember(team);
		}
		getEnhancedMessageDAO().orphanRecipientEnhancedMessages(team);
        getNotificationService().orphanNotifications(team);
		getTeamDAO().deleteTeam(team);
		
	}

    @Override
    public void deleteTeam(Team team) {
        // The owner is reloaded by id, and every schedule whose worker team equals this team has
        // its worker team set to null before links are removed.
        Group owner = getGroupDAO().getCoverage(team.getOwner().getId());
        getNotificationService().orphanNotifications(team);
        for(CoverageTimeframe frame : owner.getSchedules()){
			if(frame.getWorkerTeam()!=null&&frame.getWorkerTeam().equals(team)){
				frame.setWorkerTeam(null);
			}
		}
        for (Team parentTeam : team.getGroupMemberships()) {
            parentTeam.removeMember(team);
        }
        // Membership is cleared on both sides, from parents and from each member, and the team is
        // removed from its owner before the DAO delete.
        for (GroupableRecipient currentMember : team.getMembers()) {
            currentMember.removeGroupMembership(team);
        }
        owner.removeOwnedTeam(team);
        getTeamDAO().deleteTeam(team);
    }

    @Override
    public void addMembers(Team team, List<String> members) {
		ensureValidParameter(team);
		// Each id is linked on both sides, recipient to team and team to recipient, with no
		// duplicate check, unlike the save overloads.
		for(String id : members){
			GroupableRecipient cur = (GroupableRecipient) getRecipientDAO().getRecipient(Long.parseLong(id));
			cur.addGroupMembership(team);
			team.addMember(cur);
		}
	}

	@Override
	public void removeMembers(Team team,List<String> selectedIds) {
		// Only the team side of each membership is removed here; the recipient's group membership
		// is left unchanged.
		for(String id : selectedIds){
			team.removeMember(getRecipientDAO().getGroupableRecipient(id));
		}
	}

	@Override
	public void removeMembers(long teamId, Collection<String> idList) {
		// String ids are turned into Longs so they can be compared with cur.getId(); for example,
		// ["4","9"] becomes {4L, 9L}.
		Collection<Long> longIdSet = getLongIdSet(idList);
		Team team = getTeamById(teamId);
		
		for(GroupableRecipient cur : team.getMembers()){
			if(longIdSet.contains(cur.getId())){
				team.removeMember(cur);
			}
		}
	}

	@Override
	public List<Long> rotateTimeBasedRoundRobinTeams() {
		// Returns the ids that the DAO reports for the rotation.
		return getTeamDAO().rotateTimeBasedRoundRobinTeams();
	}
	
	private Collection<Long> getLongIdSet(Collection<String> idList){
		// A HashSet collapses duplicate ids and makes the contains checks in removeMembers fast.
		Collection<Long> ret = new HashSet<Long>();
		
		for(String current : idList){
			ret.add(Long.valueOf(current));
		}
		return ret;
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

	public EnhancedMessageDAO getEnhancedMessageDAO() {
		return enhancedMessageDAO;
	}

	public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
		this.enhancedMessageDAO = enhancedMessageDAO;
	}

    @Override
    public void setOrderForTeamMembers(Team team, String[] memberIds) {
        // The team is attached first, so the member list set below is applied to the attached
        // instance.
        getTeamDAO().attachTeam(team);

        List<GroupableRecipient> currentMembers = new LinkedList<GroupableRecipient>();

        // Blank ids are skipped, and the array order becomes the member order: ["12","","5"] gives
        // members 12 then 5.
        for (String id : memberIds) {
            if (!StringUtility.isEmptyString(id)) {
                final GroupableRecipient member = getMemberById(Long.valueOf(id));

                currentMembers.add(member);
            }
        }

        team.setMembers(currentMembers);
    }

    @Override
    public boolean checkIfSubTargetNameIsTaken(String subTargetName, String orgGroupingName, long organizationGroupingId,long orgId) {
        // Uniqueness of the sub-target name is decided entirely by the DAO query.
        return getTeamDAO().checkIfSubTargetNameIsTaken(subTargetName, orgGroupingName,organizationGroupingId,orgId);
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public Team getTeamByGroupTeamName(long orgId, String groupName, String teamName) {
        // Lookup by organization id, group name and team name is delegated unchanged to the DAO.
        return getTeamDAO().getTeamByGroupTeamName(orgId, groupName, teamName);
    }
}
