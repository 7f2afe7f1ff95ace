package com.mitebex.apex.web.view.wizards;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;

/**
 * Explicit wizard for accumulating model completion information to then
 * introspect model object for completion status.
 */
public class GroupWizard extends GroupScheduleWizard {

	private Group group;
	
	public GroupWizard(Group group) {
		// Starts with no schedule and no team, so the schedule and team checks stay false until
		// they are set.
		super(null);
		this.group = group;
	}

	public GroupWizard(Group group, CoverageTimeframe schedule) {
		// The team is taken from the schedule, so the schedule must be non-null here.
		super(schedule, schedule.getWorkerTeam());
		this.group = group;
	}
	
	public GroupWizard(CoverageTimeframe schedule, Team team) {
		super(schedule, team);
		// The group is the schedule's owner, so the schedule must be non-null here.
		group = schedule.getOwner();
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public Long getGroupId() {
		return ((group != null) ? new Long(group.getId()) : null);
	}

	/**
	 * hasCompleteGroup is the accumulator for Group creation completion...
	 * @return	Returns the boolean value for Group creation completion as specified by Business Rule set...
	 */
	public boolean hasCompleteGroup() {
		// Details are checked before coverage, and both read the group. Unlike the schedule and
		// team, the group must be set before calling.
		if (hasCompleteGroupDetails() && group.validCoverage()) {
			return true;
		}
		return false;
	}
	
	/**
	 * hasCompleteGroupDetails is the validator for Group required details...
	 * @return	Returns: the boolean value for having Group required details complete...
	 */
	public boolean hasCompleteGroupDetails() {
		if (group.getTargetName() == null) {
			return false;
		}
		if (group.getTimezone() == null) {
			return false;
		}
		return true;
	}
	
	public boolean hasAssignedSupervisors() {
		// This check also needs a non-null group.
		return (!group.getSupervisors().isEmpty());
	}
	
}
