package com.mitebex.apex.web.services;

import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.reports.EventAuditReportRow;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.web.soap.DeleteCoverageReturn;
import com.mitebex.apex.web.soap.DeleteTeamReturn;
import com.mitebex.apex.web.soap.QueryEventAuditTrailReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapTeam;
import com.mitebex.apex.web.soap.SoapTeamService;
import com.mitebex.apex.web.soap.UpdateTeamReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {
	protected PersonService personService;
	protected EventService eventService;
	protected GroupService groupService;
	protected DynamicTeamService dynamicTeamService;
	protected UserMessageService userMessageService;
	protected OrganizationService organizationService;
	protected AccessService accessService;

	private LicenseComponentRegistry licenseComponentRegistry;
	protected ArchiveService archiveService;
	protected TeamService teamService;

	@Override
	public UpdateTeamReturn UpdateTeam(String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, String groupName, String teamName, SoapTeam team) {
		
		String methodName = "UpdateTeam";
		SoapReturnStatus status = null;
		Team teamToUpdate = null;
		TeamType teamType = null;
		SoapTeamService soapTeamService = new SoapTeamService();
		
		// Check that the company exists
		status = validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// If no error, try to get user
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}
		
	
		// Check if the webServiceUser is valid
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
			
		}
		
		// Check if the webservice is denied for user?
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_TEAM.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}	
		
		// Validate the client timestamp if it exists
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// Validate/set all arguments on soapTeamService, then call the method to perform the update
		if (status == null) {
			// validate group (exists)
			// validate/get team object to be updated (exists)
			soapTeamService.init(webServiceUser.getOrganization(), organizationService, personService, 
					groupService, teamService, accessService, dynamicTeamService);
			soapTeamService.setTeam(team);
			Group targetGroup = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);
			if (targetGroup == null) {
				status = SoapReturnStatus.UNKNOWN_GROUP;
			} else {
				soapTeamService.setGroup(groupName);
			}
			teamToUpdate = (Team) accessService.getGroupTeamRecipientByTargetName(webServiceUser.getOrganization(), groupName + "|" + teamName);
			if (status == null && teamToUpdate == null) {
				status = SoapReturnStatus.UNKNOWN_TEAM;
			}
			
			// If there is a name for the team, make sure it is not already being used by a different team for this group
			if (status == null && !StringUtility.isEmptyString(team.getName())) {
				Set<Team> teams = targetGroup.getOwnedTeams();
				for (Iterator<Team> teamIterator = teams.iterator(); teamIterator.hasNext();) {
					Team eachTeam = teamIterator.next();
					if (eachTeam.getSubTargetName().equalsIgnoreCase(team.getName())) {
						if (eachTeam.getId() != teamToUpdate.getId()) {
							status = SoapReturnStatus.TEAM_NAME_IN_USE;
							break;
						}
					}
				}
			}
			
			// validate team type (exists)
			// if this is a round-robin team, validate rotation
			//   validate rotation start (exists)
			if (status == null) {
				soapTeamService.setTeamToUpdate(teamToUpdate);
				teamType = soapTeamService.getTeamType();
				if (teamType == null) {
					status = SoapReturnStatus.INVALID_TYPE;
				}
				if (status == null && teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
					status = soapTeamService.validateRotation();
					if (status == null) {
						// validate rotation start
						Date rotationStart = getDateFromString(team.getRotationStart());
						if (rotationStart != null) {
							soapTeamService.setRotationStart(rotationStart);
						} else {
							status = SoapReturnStatus.INVALID_ROTATION_START;
						}
					}
				}
			}
				
			// validate team members
			if (status == null) {
				status = soapTeamService.validateTeamMembers();
			}
			
			// update the team
			if (status == null) {
				try {
					status = soapTeamService.updateTeam();
					if (status == null) {
						status = SoapReturnStatus.OK;
					}
				} catch (Exception e) {
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}
		}
		
		Long orgId = null;
		if(organization != null) {
			orgId = organization.getId();
		}
				
		// Audit this request's event
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP,
				clientOSUser, orgId);

		return new UpdateTeamReturn(serverTimestamp, status);
	}
	
	// Delete the specified team
	@Override
	public DeleteTeamReturn DeleteTeam(String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, String groupName, String team) {

		String methodName = "DeleteTeam";
		SoapReturnStatus status = null;
		Organization organization = null;
		// Check that the company exists
		status = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		// If no error, try to get user
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		// Check if the webServiceUser is valid
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the webservice is denied for user?
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_TEAM.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Validate the client timestamp if it exists
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
	
        try {
        	// Get the Group object by the group's targetName
        	// Get the Team object by the team's targetName
        	if (status == null) {
        		Group groupObj = groupService.getCoverageByTargetName(organization, groupName);
				Team teamObj = (Team) accessService.getGroupTeamRecipientByTargetName(organization, groupName + "|" + team);

				if(status == null && groupObj == null) {
					status = SoapReturnStatus.UNKNOWN_GROUP;
				}
				if (status == null && teamObj == null) {
					status = SoapReturnStatus.UNKNOWN_TEAM;
				}
				if (status == null) {
					teamService.deleteTeam(teamObj);
					status = SoapReturnStatus.OK;
				}
			}
		} catch (Exception e) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
	
		Long orgId = null;
		if(organization != null) {
			orgId = organization.getId();
		}
		
		// Audit this request's event
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);
		
		return new DeleteTeamReturn(serverTimestamp, status);

	}

	@Override
	//To retrieve a list of the audit trail entries associated with a particular event
	public QueryEventAuditTrailReturn QueryEventAuditTrail(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
			String company, Long eventIdentifier, String reportType) {

		String methodName = "QueryEventAuditTrail";
		SoapReturnStatus status = null;
		List<EventAuditReportRow> eventAuditReportRowList = new ArrayList<EventAuditReportRow>();

		// Check that the company exists
		status = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// If no error, try to get user

		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		// Check if the webServiceUser is valid
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the webservice is denied for user?
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT_AUDIT_TRAIL.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Validate the client timestamp if it exists
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null && eventService.getEvent(eventIdentifier) == null) {
			status = SoapReturnStatus.UNKNOWN_EVENT;
		}
		
		// Check that there is a report type and that it is valid
		if (status == null && StringUtility.isEmptyString(reportType)) {
			status = SoapReturnStatus.REPORT_TYPE_REQUIRED;
		}
		if (status == null && !reportType.equalsIgnoreCase("CHRONOLOGICAL") && !reportType.equalsIgnoreCase("HIERARCHICAL")) {
			status = SoapReturnStatus.REPORT_TYPE_INVALID;
		}
		
		if (status == null) {
			try {
				TimeZone GMTTimeZone = organizationService.getTimeZoneByName("GMT");
				Locale locale = Locale.ENGLISH;
				if (reportType.equalsIgnoreCase("CHRONOLOGICAL")) {
					eventAuditReportRowList = archiveService.getChronologicalEventAuditReportRows(eventIdentifier, GMTTimeZone, userMessageService, locale);
				} else {
					eventAuditReportRowList = archiveService.getHierarchicalEventAuditReportRows(eventIdentifier, GMTTimeZone, userMessageService, locale);
				}
				if (eventAuditReportRowList == null || eventAuditReportRowList.size() == 0) {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				} else {
					status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if(organization != null) {
			orgId = organization.getId();
		}
			
		// Audit this request's event
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);

		return new QueryEventAuditTrailReturn(serverTimestamp, status, eventAuditReportRowList);
	}

	@Override
	public DeleteCoverageReturn DeleteCoverage(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser,
			String company, String groupName, String coverageName) {
		
		String methodName = "DeleteCoverage";
		SoapReturnStatus status = null;
		Group objectGroup = null;
		Organization org = null;
		CoverageTimeframe schedule = null;
		
		// Check that the company exists
		status = validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		
		// If no error, try to get user
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			org = organizationService.getOrganizationByName(company);
		}
		
		// Check if the webServiceUser is valid
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Check if the webservice is denied for user?
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_COVERAGE.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}	
		
		// Validate the client timestamp if it exists
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// delete the coverage with exception catching
		if (status == null) {
			try {
				objectGroup = groupService.getCoverageByTargetName(org, groupName);
				if(objectGroup == null) {
					status = SoapReturnStatus.UNKNOWN_GROUP;
				} else {
					schedule = objectGroup.getScheduleByName(coverageName);
					if(schedule == null) {
						status = SoapReturnStatus.UNKNOWN_COVERAGE;
					} else {
						objectGroup.removeSchedule(schedule);
						status = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if(org != null) {
			orgId = org.getId();
		}
		
		// Audit this request's event
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);
		
		return new DeleteCoverageReturn (serverTimestamp, status);
	}

}
