/*
 * Team template service that creates, loads, deletes and saves templates through TeamTemplateDAO
 * and edits their membership with recipients resolved through RecipientDAO and PersonService. The
 * member-replacing save merges the template and each recipient, replaces members of one category,
 * installs a single TeamEscalation(0) when none exists, then saves and returns the merged
 * instance. The DAOs and services are supplied through setters.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.TeamTemplateDAO;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamTemplate;
import com.mitebex.apex.model.TeamTemplateImpl;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamTemplateService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TeamTemplateServiceImpl implements TeamTemplateService {

	private TeamTemplateDAO teamTemplateDAO;
	private PersonService personService;
	private RecipientDAO recipientDAO;

	/**
	 * @see com.mitebex.apex.services.view.TeamTemplateService#createTeamTemplate(com.mitebex.apex.model.Person)
	 */
	@Override
	public TeamTemplate createTeamTemplate(Person owner) {
		// Returns a new template owned by the person, without saving it.
		return new TeamTemplateImpl(owner);
	}

	/**
	 * @see com.mitebex.apex.services.view.TeamTemplateService#deleteTeamTemplate(long)
	 */
	@Override
	public void deleteTeamTemplate(long teamTemplateId) {
		// Loads the template by id and passes that instance to the DAO delete.
		getTeamTemplateDAO().deleteTeamTemplate(this.getTeamTemplateById(teamTemplateId));
	}

	/**
	 * @see com.mitebex.apex.services.view.TeamTemplateService#getTeamTemplateById(long)
	 */
	@Override
	public TeamTemplate getTeamTemplateById(long teamTemplateId) {
		return getTeamTemplateDAO().getTeamTemplate(teamTemplateId);
	}

	/**
	 * @see com.mitebex.apex.services.view.TeamTemplateService#saveOrUpdateTeamTemplate(com.mitebex.apex.model.TeamTemplate)
	 */
	@Override
	public TeamTemplate saveOrUpdateTeamTemplate(TeamTemplate teamTemplate) {
		this.getTeamTemplateDAO().saveOrUpdateTeamTemplate(teamTemplate);
		return teamTemplate;
	}

	@Override
	public TeamTemplate saveOrUpdateTeamTemplate(TeamTemplate teamTemplate, List<GroupableRecipient> members) {
		// The category of the first member is used for the whole list, so every member is replaced
		// under that one category; a null or empty list saves the template as is without touching
		// its members.
		if (members != null && members.size() > 0) {
			GroupableRecipient firstMember = members.get(0);
			RecipientCategory category = firstMember.getCategory();
			return saveOrUpdateTeamTemplate(teamTemplate, members, category);
		}
		return saveOrUpdateTeamTemplate(teamTemplate);
	}

	@Override
	public TeamTemplate saveOrUpdateTeamTemplate(TeamTemplate teamTemplate, List<GroupableRecipient> members, RecipientCategory category) {
		// Members are replaced, and the escalation default applied, on the merged template.
		// That merged instance is saved and returned.
		TeamTemplate team = getTeamTemplateDAO().mergeTeamTemplate(teamTemplate);
		// members must not be null, since its size is read here; a direct caller passing null gets
		// a NullPointerException.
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

		getTeamTemplateDAO().saveOrUpdateTeamTemplate(team);
		return team;
	}

	/**
	 * @see com.mitebex.apex.services.view.TeamTemplateService#getTeamTemplatesForUser(com.mitebex.apex.model.Person)
	 */
	@Override
	public Set<TeamTemplate> getTeamTemplatesForUser(Person user) {
		// If reading the owned templates throws any exception, the person is reloaded by id and
		// read again; an exception from that second read goes to the caller.
		Set<TeamTemplate> templates = null;

		try {
			templates = user.getOwnedTeamTemplates();
		} catch (Exception e) {
			//Try to get a user by id
			user = getPersonService().getPerson(user.getId());
			templates = user.getOwnedTeamTemplates();
		}

		return templates;
	}

	@Override
	public void addMembers(TeamTemplate teamTemplate, Collection<String> newMemberIds) {
		// New members are resolved only through PersonService, and any recipient it returns is
		// added without a null check.
		for (String idStr : newMemberIds) {
			GroupableRecipient newMember = getPersonService().getPerson(idStr);
			teamTemplate.addMember(newMember);
		}
	}

	@Override
	public void removeMembers(TeamTemplate teamTemplate, Collection<String> memberIds) {
		for (String idStr : memberIds) {
			// Ids that resolve to no recipient are skipped.
			GroupableRecipient member = getRecipientDAO().getGroupableRecipient(idStr);
			if (member != null)
				teamTemplate.removeMember(member);
		}
	}

	public TeamTemplateDAO getTeamTemplateDAO() {
		return teamTemplateDAO;
	}

	public void setTeamTemplateDAO(TeamTemplateDAO teamTemplateDAO) {
		this.teamTemplateDAO = teamTemplateDAO;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public RecipientDAO getRecipientDAO() {
		return recipientDAO;
	}

	public void setRecipientDAO(RecipientDAO recipientDAO) {
		this.recipientDAO = recipientDAO;
	}

	@Override
	public GroupableRecipient getMemberById(long recipientId) {
		// The cast throws ClassCastException if the recipient is not a GroupableRecipient.
		return (GroupableRecipient) getRecipientDAO().getRecipient(recipientId);
	}

	@Override
	public void setOrderForTeamMembers(TeamTemplate team, String[] memberIds) {
		// The template is merged, and the merged instance gets the new order and is saved. Every
		// id must parse as a long: unlike the team version, empty ids are not skipped.
		TeamTemplate persistedTeam = getTeamTemplateDAO().mergeTeamTemplate(team);
		List<GroupableRecipient> orderedMembers = new LinkedList<GroupableRecipient>();
		for(String id : memberIds) {
			orderedMembers.add(getMemberById(Long.valueOf(id).longValue()));
		}
		persistedTeam.setMembers(orderedMembers);
		getTeamTemplateDAO().saveOrUpdateTeamTemplate(persistedTeam);
	}

	@Override
	public boolean checkIfTeamTemplateNameInUse(long teamTeamplateId, String targetName, long orgId) {
		// Delegates the name check to the DAO, passing the template id and org id.
		return getTeamTemplateDAO().checkIfTeamTemplateNameInUse(teamTeamplateId, targetName, orgId);
	}
}
