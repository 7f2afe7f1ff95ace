package com.mitebex.apex.web.view.wizards;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRuleContainer;

/**
 * Adds schedule completion on top of the team checks inherited from GroupTeamWizard.
 */
public class GroupScheduleWizard extends GroupTeamWizard {

	private CoverageTimeframe schedule;
	
	public GroupScheduleWizard(CoverageTimeframe schedule) {
		// Starts with no team, so the inherited team checks report incomplete until a team is set.
		super(null);
		this.schedule = schedule;
	}
	
	public GroupScheduleWizard(CoverageTimeframe schedule, Team team) {
		super(team);
		this.schedule = schedule;
	}

	public CoverageTimeframe getSchedule() {
		return schedule;
	}

	public void setSchedule(CoverageTimeframe schedule) {
		this.schedule = schedule;
	}
	
	/**
	 * Returns null when no schedule is held, so callers can tell "none" apart from an id.
	 */
	public Long getScheduleId() {
		return ((schedule != null) ? new Long(schedule.getId()) : null);
	}

	/**
	 * With no schedule this check and the holiday check answer false instead of throwing.
	 */
	public boolean isOneTimeSchedule() {
		return ((schedule != null) ? schedule.isOneTimeSchedule() : false);
	}
	
	public boolean isHolidaySchedule() {
		return ((schedule != null) ? schedule.isHolidayContainerSchedule() : false);
	}
	
	/**
	 * hasCompleteSchedule is the accumulator for Schedule creation completion...
	 * @return	Returns the boolean value for Schedule creation completion as specified by Business Rule set...
	 */
	public boolean hasCompleteSchedule() {
		// Complete only when the schedule details and the inherited team checks both pass.
		if (hasCompleteScheduleDetails() && super.hasCompleteTeam()) {
			return true;
		}
		return false;
	}
	
	/**
	 * hasCompleteScheduleDetails validates that required details are provided for the Schedule...
	 * @return Returns the boolean value for schedule details completion...
	 */
	public boolean hasCompleteScheduleDetails() {
		// A schedule needs a name and at least one date rule. An empty rule container counts as
		// incomplete, the same as a null one.
		if (schedule == null) {
			return false;
		}
		if (schedule.getName() == null) {
			return false;
		}
		
		DateRuleContainer rules = schedule.getRules();
		if ((rules == null) || (!rules.hasRules())) {
			return false;
		}
		return true;
	}
	
}
