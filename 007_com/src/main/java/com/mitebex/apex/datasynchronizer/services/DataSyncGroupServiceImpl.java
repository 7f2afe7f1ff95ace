/*
 * Synchronizes coverage groups through GroupService. New groups are created with the GROUP
 * category and bound to the current organization. A group's display name serves as its external
 * key, and reference keys are resolved by group name within the org.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;

import java.util.Collection;
import java.util.HashSet;

public class DataSyncGroupServiceImpl extends AbstractRecipientDataSynchronizationService {

	private GroupService groupService;
	private OrganizationService organizationService;
	
	@Override
	public Object getNewModelObject() {
		Group coverage = new GroupImpl();
		// The category and organization are set at creation, so every group made here belongs to
		// the synchronizing org.
		coverage.setCategory(RecipientCategory.GROUP);
		coverage.setOrganization(getOrganizationService().getOrganization(getOrgId()));
		return coverage;
	}

	@Override
	public void removeModelObject(Object modelObject) {
		Group coverage = getRealModelObject(modelObject);
		// Deletion is by id only; no other field of the passed group is used.
		getGroupService().deleteCoverage(coverage.getId());
	}

	@Override
	public void saveOrUpdate(Object modelObject) {
		Group coverage = getRealModelObject(modelObject);
		// Pass a copy of the supervisors rather than the group's own set.
		getGroupService().saveOrUpdateWithSupervisors(coverage, new HashSet(coverage.getSupervisors()));
	}

	
	@Override
	public Object getModelObjectByReferenceKey(String referenceKey) {
		// The reference key is matched as a group name within the current org. A found group is
		// saved again before it is returned, and null is returned when none matches.
		Group coverage = getGroupService().getCoverageByOrgName(getOrgId(), referenceKey);
		if (coverage != null)
			getGroupService().saveOrUpdateGroup(coverage);
		return coverage;
	}
	
	public boolean isTwentyFourSevenSchedule(CoverageTimeframe timeframe){
		return getGroupService().isTwentyFourSevenSchedule(timeframe);
	}
	
	public CoverageTimeframe setTwentyFourSevenSchedule(Group coverage){
		return getGroupService().setTwentyFourSevenSchedule(coverage);
	}
	
	public Collection<CoverageTimeframe> getSchedulesByTeam(Team team){
		return getGroupService().getSchedulesByTeam(team);
	}


	@Override
	public Class getModelObjectClass() {
		// Returns the Group interface, so any Group implementation matches, which is the same test
		// getRealModelObject applies.
		return Group.class;
	}

	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return getGroupService().getAllCoverageIDsInOrg(orgId);
	}

	@Override
	public Object getModelObjectByID(long id) {
		return getGroupService().getCoverage(id);
	}
	@Override
	public void attachObject(Object modelObject) {
		// Attaching a group is the same save call used for reference-key lookups.
		getGroupService().saveOrUpdateGroup(getRealModelObject(modelObject));
	}

	@Override
	public String generateExternalKey(Object modelObject) {
		// Coverages use their display name as the external key.
		return getRealModelObject(modelObject).getDisplayName();
	}

	public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId,
			long groupId)  {
		return getGroupService().checkIfTargetNameExistsForOrg(targetName, orgId, groupId);
	}

	public GroupService getGroupService() {
		return groupService;
	}
	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}
	
	/**
	 * A null argument throws NullPointerException from getClass, because instanceof is false for
	 * null.
	 */
	protected Group getRealModelObject(Object modelObject){
		if (modelObject instanceof Group){
			return (Group) modelObject;
		} else {
			throw logWrongClass(modelObject.getClass());
		}
	}

	protected OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}
	

}
