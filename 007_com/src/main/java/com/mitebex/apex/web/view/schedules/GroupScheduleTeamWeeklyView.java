/*
 * Holds one team's coverage timeframes and an optional org time zone for a weekly group schedule
 * view, and expands them into a sorted list of shift views. getAllShifts builds that list on its
 * first call from each timeframe's period date ranges and caches it; the setters do not reset the
 * cache. toXML renders a single date range as XML in the view's time zone. compareTo orders views
 * by team display name.
 */
package com.mitebex.apex.web.view.schedules;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GroupScheduleTeamWeeklyView implements Comparable<GroupScheduleTeamWeeklyView> {

	private Team team;
	private List<CoverageTimeframe> schedules;
	private OrgTimeZone timezone;
	private List<GroupScheduleShiftView> allShifts;

	public GroupScheduleTeamWeeklyView() {
		
	}
	
	public GroupScheduleTeamWeeklyView(final Team team, final List<CoverageTimeframe> schedules) {
		this.setTeam(team);
		this.setSchedules(schedules);
	}
	
	public GroupScheduleTeamWeeklyView(final Team team, final List<CoverageTimeframe> schedules, OrgTimeZone tz) {
		this.setTeam(team);
		this.setSchedules(schedules);
		this.setOrgTimeZone(tz);
	}
	
	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	public List<CoverageTimeframe> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<CoverageTimeframe> schedule) {
		this.schedules = schedule;
	}

	/**
	 * Yields null when no org time zone is set, and toXML passes that value straight to the date
	 * range's rendering.
	 */
	public TimeZone getTimeZone() {
		if (this.getOrgTimeZone() != null) {
			return this.getOrgTimeZone().getTimeZone();
		}
		return null;
	}
	
	public OrgTimeZone getOrgTimeZone() {
		return timezone;
	}
	
	public void setOrgTimeZone(OrgTimeZone timezone) {
		this.timezone = timezone;
	}

	public String getTeamName() {
		if (this.getTeam() == null)
			return "";
		return this.getTeam().getDisplayName();
	}
	
	public List<GroupScheduleShiftView> getAllShifts() {
		if (allShifts == null) {
			// generate it up
			allShifts = new ArrayList<GroupScheduleShiftView>();
			// Each schedule is a period and each period could be composed of many different shifts
			if (this.getSchedules() != null) {
				for (CoverageTimeframe schedule : this.getSchedules()) {
					for (DateRange shift : schedule.getPeriodDateRanges()) {
						// One entry per date range: a timeframe with three period ranges adds
						// three shift views, each carrying that timeframe and its owner. Null
						// schedules leave the list empty.
						allShifts.add(new GroupScheduleShiftView(schedule, shift, this.getOrgTimeZone(), schedule.getOwner()));
					}
				}
			}
			// sort the shifts
			Collections.sort(allShifts);			
		}
		return allShifts;
	}
	
	public String toXML(DateRange shift) {
		Element rootEl = new Element("schedule-shift-description");
		Element coverageEl = new Element("coverage");
		// Removing the content detaches it from the date range's own document so it can be
		// re-parented under coverage, since JDOM content may have only one parent.
		coverageEl.addContent(shift.toDocument(this.getTimeZone()).removeContent());
		rootEl.addContent(coverageEl);
		Document document = new Document();
		document.setRootElement(rootEl);
		return JDOMUtility.getXMLOutputter(false).outputString(document);
	}
	
	@Override
	public int compareTo(GroupScheduleTeamWeeklyView view) {
		// order by team
		if (view == null)
			throw new ClassCastException("Cannot compare to a NULL object.");
		
		// Uses case-sensitive String order, so "Alpha" sorts before "Beta". A view without a team
		// sorts before any view with one.
		if (this.getTeam() != null && view.getTeam() != null) {
			return this.getTeam().getDisplayName().compareTo(view.getTeam().getDisplayName());
		}
		if (this.getTeam() != null && view.getTeam() == null) {
			return 1;
		}
		if (this.getTeam() == null && view.getTeam() != null) {
			return -1;
		}
		return 0;
	}
}
