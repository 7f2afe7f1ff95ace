package com.mitebex.apex.web.xml.data;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.services.XMLDataServiceImpl;
import com.mitebex.apex.web.xml.data.exception.CoverageTimeframe24x7MissingException;
import com.mitebex.apex.web.xml.data.exception.GroupMemberExistsException;
import com.mitebex.apex.web.xml.data.exception.GroupNotFoundException;
import com.mitebex.apex.web.xml.data.exception.TargetIDNotFoundException;
import com.mitebex.apex.web.xml.data.exception.UnknownImportException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Map;
import java.util.Set;

public class ImportGroupMembers extends ImportSpreadsheet {

	/**
	 * Constructor...
	 * @param xmlDataService
	 * @param currentUser
	 * @param workbook
	 * @param defaultOptions
	 */
	public ImportGroupMembers(XMLDataServiceImpl xmlDataService, Person currentUser, Spreadsheet workbook, Map<String,String> defaultOptions) {
		super(xmlDataService, currentUser, workbook, defaultOptions, "GroupMembers", null);
	}

	/**
	 * importData is a simple Spreadsheet row importer that adds the row's user to the group's team and
	 * assigns that team to the group's 24x7 schedule...
	 * 
	 * @param row is the Row object for data import
	 * @return Returns: boolean result of successfully importing the worksheet row...
	 * @throws Exception
	 */
	@Override
	protected boolean importData(Row row) throws Exception {
		// Both cells are trimmed when present. A missing cell stays null and is passed on to the
		// lookups as is.
		String groupName = row.get("GroupName");
		String subTargetName;
		if (groupName != null) {
			groupName = groupName.trim();
		}
		subTargetName = row.get("UserID");
		if (subTargetName != null) {
			subTargetName = subTargetName.trim();
		}
		try {
			Group coverage;
			Team team;
			Person person;
			String targetID;
			Organization org = getCurrentUser().getOrganization();
			// Group and person lookups are scoped to the importing user's organization.
			coverage = getXMLDataService().getGroupService().getCoverageByTargetName(org, groupName);
			if (coverage == null) {
				throw new GroupNotFoundException(getXMLDataService().getErrorMessageService(),groupName);
			}
			
			targetID = getXMLDataService().getPersonService().getPersonIdByTargetName(org,subTargetName);
			if (StringUtility.isEmptyString(targetID)) {
				throw new TargetIDNotFoundException(getXMLDataService().getErrorMessageService(),subTargetName);
			}
			person = getXMLDataService().getPersonService().getPerson(targetID);
			
			// Each group has one team named "<GroupName>-team", e.g. "Ops-team". It is created for
			// the first imported member and reused for later rows. The name match is
			// case-insensitive.
			team = isTeamInCoverage(coverage,(groupName + "-team"));
			if (team == null) {
				team = getXMLDataService().getTeamService().createTeam(coverage);
				team.setSubTargetName(groupName + "-team");
			}
			// A repeated member is rejected unless the group allows duplicates.
			if (!coverage.isAllowedDuplicates() && team.hasMember(person)) {
				throw new GroupMemberExistsException(getXMLDataService().getErrorMessageService(),groupName,subTargetName);
			}
			team.addMember(person);
			
			// This runs for every row, so the team is attached to the 24x7 schedule again each
			// time. A group without that schedule fails here, after addMember and before the save.
			coverage.setWorkerTeamToSchedule(getTwentyFourSevenSchedule(coverage), team);
			// The escalation type is reset to the default on every import, before the team is
			// saved.
			team.resetEscalationType(TeamEscalation.DEFAULT_TYPE);
			getXMLDataService().getTeamService().saveOrUpdateTeam(team, coverage);
			return true;
		}
		catch (GroupNotFoundException gfe) {
			throw gfe;
		}
		catch (TargetIDNotFoundException tnfe) {
			throw tnfe;
		}
		catch (GroupMemberExistsException gmee) {
			throw gmee;
		}
		catch (CoverageTimeframe24x7MissingException ce) {
			throw ce;
		}
		catch (Exception e) {
			throw new UnknownImportException(getXMLDataService().getErrorMessageService(), e.getLocalizedMessage());
		}
	}

	// Removal is not supported; always reports success.
	@Override
	protected boolean removeData(Row row) throws Exception {
		return true;
	}

	/**
	 * getTwentyFourSevenSchedule returns the 24x7 Schedule of the Coverage, throwing
	 * CoverageTimeframe24x7MissingException if the Coverage has none...
	 * 
	 * @param coverage
	 * @return
	 */
	protected CoverageTimeframe getTwentyFourSevenSchedule(Group coverage) throws Exception {
		Set<CoverageTimeframe> timeframes = coverage.getSchedules();
		// Returns the first 24x7 schedule found. If there are several, which one is returned
		// depends on the set's iteration order.
		for (CoverageTimeframe timeframe : timeframes) {
			if (getXMLDataService().getGroupService().isTwentyFourSevenSchedule(timeframe)) {
				return timeframe;
			}
		}
		throw new CoverageTimeframe24x7MissingException(getXMLDataService().getErrorMessageService(),coverage.getTargetName());
	}
	
	/**
	 * isTeamInCoverage executes a get search for specific coverage team to test for existence and return result...
	 * 
	 * @param coverage
	 * @param group
	 * @return
	 */
	protected Team isTeamInCoverage(Group coverage, String group) {
		Set<Team> groups = coverage.getOwnedTeams();
		for (Team team : groups) {
			// Every owned team must have a non-null sub-target name for this match.
			if (team.getSubTargetName().equalsIgnoreCase(group)) {
				return team;
			}
		}
		return null;
	}

}
