package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.reports.EventAuditReportRow;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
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
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {

    // Service Helper
    protected WebServiceHelper webServiceHelper;

    @Override
    public UpdateTeamReturn UpdateTeam(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser,
            String company, String groupName, String teamName, SoapTeam team) {
        String methodName = "UpdateTeam";
        SoapReturnStatus status = null;
        Team teamToUpdate = null;
        TeamType teamType = null;
        SoapTeamService soapTeamService = new SoapTeamService();
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService
                        .getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,
                    password, company);

            organization = webServiceHelper.organizationService
                    .getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null
                && webServiceUser
                .isWebserviceDenied(WebServiceRequest.UPDATE_TEAM
                        .getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {

            soapTeamService.init(webServiceUser.getOrganization(),
                    webServiceHelper.organizationService,
                    webServiceHelper.personService,
                    webServiceHelper.groupService,
                    webServiceHelper.teamService,
                    webServiceHelper.accessService,
                    webServiceHelper.dynamicTeamService);

            soapTeamService.setTeam(team);
            Group targetGroup = webServiceHelper.groupService
                    .getCoverageByTargetName(webServiceUser.getOrganization(),
                            groupName);
            if (targetGroup == null) {
                status = SoapReturnStatus.UNKNOWN_GROUP;
            } else {
                soapTeamService.setGroup(groupName);
            }
            teamToUpdate = (Team) webServiceHelper.accessService
                    .getGroupTeamRecipientByTargetName(webServiceUser
                            .getOrganization(), groupName + "|" + teamName);
            if (status == null && teamToUpdate == null) {
                status = SoapReturnStatus.UNKNOWN_TEAM;
            }
            // A new name must not be used by another team of the same group
            if (status == null && !StringUtility.isEmptyString(team.getName())) {
                Set<Team> teams = targetGroup.getOwnedTeams();
                for (Team eachTeam : teams) {
                    if (eachTeam.getSubTargetName().equalsIgnoreCase(
                            team.getName())) {

                        if (eachTeam.getId() != teamToUpdate.getId()) {
                            status = SoapReturnStatus.TEAM_NAME_IN_USE;
                            break;
                        }
                    }
                }
            }
            if (status == null) {
                soapTeamService.setTeamToUpdate(teamToUpdate);
                // Validate teamType
                teamType = soapTeamService.getTeamType();
                if (teamType == null) {
                    status = SoapReturnStatus.INVALID_TYPE;
                }
                if (status == null
                        && teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN)) {

                    // Validate rotation frequency
                    status = soapTeamService.validateRotation();
                    // Validate Rotation Start
                    if (status == null) {
                        Date rotationStart = webServiceHelper
                                .getDateFromString(team.getRotationStart());
                        if (rotationStart != null) {
                            soapTeamService.setRotationStart(rotationStart);
                        } else {
                            status = SoapReturnStatus.INVALID_ROTATION_START;
                        }
                    }
                }
            }

            // Do we have a valid teamMember list?
            if (status == null) {
                status = soapTeamService.validateTeamMembers();
            }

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
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user,
                "UpdateTeam", status, clientTime, clientIP, clientOSUser,
                orgId);

        return new UpdateTeamReturn(serverTimestamp, status);
    }

    @Override
    public DeleteTeamReturn DeleteTeam(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser,
            String company, String groupName, String team) {
        String methodName = "DeleteTeam";
        SoapReturnStatus status = null;
        Team teamObj = null;
        Group groupObj = null;
        Organization organization = null;

        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService
                        .getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,
                    password, company);
            organization = webServiceHelper.organizationService
                    .getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null
                && webServiceUser
                .isWebserviceDenied(WebServiceRequest.DELETE_TEAM
                        .getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        try {

            if (status == null) {
                groupObj = webServiceHelper.groupService
                        .getCoverageByTargetName(organization, groupName);
                teamObj = (Team) webServiceHelper.accessService
                        .getGroupTeamRecipientByTargetName(organization, groupName
                                + "|" + team);

                if (status == null && groupObj == null) {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }

                if (status == null && teamObj == null) {
                    status = SoapReturnStatus.UNKNOWN_TEAM;
                }

                if (status == null) {
                    webServiceHelper.teamService.deleteTeam(teamObj);
                    status = SoapReturnStatus.OK;
                }
            }
        } catch (Exception e) {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user,
                "DeleteTeam", status, clientTime, clientIP, clientOSUser,
                orgId);

        return new DeleteTeamReturn(serverTimestamp, status);
    }

    /**
     * Queries the archive database for an event's audit trail. The audit trail
     * can be retrieved in one of two formats: chronologically, where events
     * will be returned at a single level, or hierarchically, where steps of the
     * event will be grouped with the step which generated them. The root of the
     * event will be the parent of all other step.
     *
     * @param user             The user attempting to make the call.
     * @param password         The user's password.
     * @param clientTimestamp  The time, as understood on the client where the web
     *                         service is called from, when the method was called.
     * @param clientIP         The IP address, according to the client, that the
     *                         web service call is coming from.
     * @param clientOSUser     The operating system user used at the client to run
     *                         the web service call.
     * @param company          The company that the event trail is being retrieved
     *                         for.
     * @param eventIdentifier  The event's ID used to identify it in the archive
     *                         database. (required)
     * @param reportType       The type of report used in generating returned rows
     *                         (required) A hierarchical report shows the
     *                         relationship between the different audit rows
     *                         whereas a chronological report shows the audit rows
     *                         sorted by the entry time. Allowable values:
     *                         CHRONOLOGICAL, HIERARCHICAL.
     * @return QueryEventAuditTrailReturn from calling the QueryEventAuditTrail
     * service.
     */
    @Override
    public QueryEventAuditTrailReturn QueryEventAuditTrail(String user,
            String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, Long eventIdentifier,
            String reportType) {

        // Methodname
        String methodName = "QueryEventAuditTrail";
        // Return status
        SoapReturnStatus status = null;
        // Returned list of rows for the audit trail
        List<EventAuditReportRow> eventAuditReportRowList = new ArrayList<EventAuditReportRow>();

        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;

        Organization organization = null;

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService
                        .getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,
                    password, company);
            organization = webServiceHelper.organizationService
                    .getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null
                && webServiceUser
                .isWebserviceDenied(WebServiceRequest.QUERY_EVENT_AUDIT_TRAIL
                        .getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null
                && webServiceHelper.eventService.getEvent(eventIdentifier) == null) {
            status = SoapReturnStatus.UNKNOWN_EVENT;
        }

        if (status == null && StringUtility.isEmptyString(reportType)) {
            status = SoapReturnStatus.REPORT_TYPE_REQUIRED;
        }

        if (status == null
                && (!reportType.equalsIgnoreCase("CHRONOLOGICAL") && !reportType
                        .equalsIgnoreCase("HIERARCHICAL"))) {
            status = SoapReturnStatus.REPORT_TYPE_INVALID;
        }

        if (status == null) {

            try {
                TimeZone GMTTimeZone = webServiceHelper.organizationService
                        .getTimeZoneByName("GMT");
                Locale locale = Locale.ENGLISH;

                if (reportType.equalsIgnoreCase("CHRONOLOGICAL")) {

                    eventAuditReportRowList = webServiceHelper.archiveService
                            .getChronologicalEventAuditReportRows(
                                    eventIdentifier, GMTTimeZone,
                                    webServiceHelper.userMessageService, locale,
                                    false);
                } else {

                    eventAuditReportRowList = webServiceHelper.archiveService
                            .getHierarchicalEventAuditReportRows(eventIdentifier,
                                    GMTTimeZone,
                                    webServiceHelper.userMessageService, locale,
                                    false);
                }

                if (eventAuditReportRowList != null
                        && eventAuditReportRowList.size() != 0) {
                    status = SoapReturnStatus.OK;
                } else {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user,
                "QueryEventAuditTrail", status, clientTime, clientIP,
                clientOSUser, orgId);

        return new QueryEventAuditTrailReturn(serverTimestamp, status,
                eventAuditReportRowList);
    }

    /**
     * Delete the specified group's named coverage.
     *
     * @param user             The user making the request.
     * @param password         The password of the user.
     * @param clientTimestamp  The timestamp, as understood on the client.
     * @param clientIP         The IP address of the client making the request.
     * @param clientOSUser     The username of the operating system running the
     *                         client.
     * @param company          The Company that the Coverage belongs to.
     * @param groupName        The Coverage Group that coverage belongs to.
     * @param coverageName     The coverage to be deleted.
     * @return DeleteCoverageReturn which contains the servers timestamp as well as
     * the SoapReturnStatus reflecting the result of the service call.
     */
    @Override
    public DeleteCoverageReturn DeleteCoverage(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser,
            String company, String groupName, String coverageName) {
        String methodName = "DeleteCoverage";

        SoapReturnStatus status = null;
        Group objectGroup = null;
        Organization org = null;
        CoverageTimeframe schedule = null;

        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService
                        .getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,
                    password, company);
            org = webServiceHelper.organizationService
                    .getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null
                && webServiceUser
                .isWebserviceDenied(WebServiceRequest.DELETE_COVERAGE
                        .getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try {

                objectGroup = webServiceHelper.groupService
                        .getCoverageByTargetName(org, groupName);

                if (objectGroup == null) {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                } else {

                    schedule = objectGroup.getScheduleByName(coverageName);

                    if (schedule == null) {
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
        if (org != null) {
            orgId = org.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user,
                "DeleteCoverage", status, clientTime, clientIP, clientOSUser,
                orgId);
        return new DeleteCoverageReturn(serverTimestamp, status);
    }
}
