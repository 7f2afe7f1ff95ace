/*
 * Team synchronization service that creates, saves, deletes and looks up teams through
 * TeamService, and uses OrganizationService only to attach new teams to the current organization.
 * Every method that receives a model object narrows it with getRealModelObject first, so a
 * non-Team argument fails before any service call. Both services are held in fields set through
 * their setters, and these must be set before the other methods are used.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.TeamService;

import java.util.Collection;

/**
 * Syncs teams. A team is found by its external key in the organization, and its external key is
 * generated from its display name.
 */
public class DataSyncTeamServiceImpl extends AbstractRecipientDataSynchronizationService {

	private TeamService teamService;
	private OrganizationService organizationService;

	@Override
	public Object getNewModelObject() {
		Team team = new TeamImpl();
		team.setCategory(RecipientCategory.TEAM);
		// Uses the current organization id, so setOrgId must have been called before a new team is
		// made.
		team.setOrganization(getOrganizationService().getOrganization(getOrgId()));
		return team;
	}

	@Override
	public void removeModelObject(Object modelObject) {
		// Deletion goes through the team service only after the class check, so a wrong class
		// never reaches deleteTeam.
		getTeamService().deleteTeam(getRealModelObject(modelObject));
	}

	@Override
	public void saveOrUpdate(Object modelObject) {
		getTeamService().saveOrUpdateTeam(getRealModelObject(modelObject));
	}

	@Override
	public Object getModelObjectByReferenceKey(String referenceKey) {
		return getTeamService().getTeamByOrgName(getOrgId(), referenceKey);
	}

	@Override
	public Class getModelObjectClass() {
		return Team.class;
	}

	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return getTeamService().getAllTeamIDsInOrg(orgId);
	}

	@Override
	public Object getModelObjectByID(long id) {
		return getTeamService().getTeamById(id);
	}

	@Override
	public void attachObject(Object modelObject) {
		getTeamService().attachTeam(getRealModelObject(modelObject));
	}

	@Override
	public String generateExternalKey(Object modelObject) {
		// Teams, like coverages, use their display name as the external key.
		return getRealModelObject(modelObject).getDisplayName();
	}

	/**
	 * @return true when another team of the group (given by its external key) in the current
	 *         organization already has the sub target name
	 */
	public boolean checkIfSubTargetNameIsTaken(String subTargetName, String groupExternalKey, long teamId) {
		// Delegates with the current organization id added, so the check is limited to that
		// organization.
		return getTeamService().checkIfSubTargetNameIsTaken(subTargetName, groupExternalKey, teamId, getOrgId());
	}

	/**
	 * Narrows a model object to Team; any other class throws the exception built by logWrongClass,
	 * and a null argument fails with a NullPointerException on getClass.
	 */
	protected Team getRealModelObject(Object modelObject) {
		if (modelObject instanceof Team) {
			return (Team) modelObject;
		} else {
			throw logWrongClass(modelObject.getClass());
		}
	}

	public TeamService getTeamService() {
		return teamService;
	}

	public void setTeamService(TeamService teamService) {
		this.teamService = teamService;
	}

	protected OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}
}
