package com.mitebex.apex.web.services;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.web.soap.AddGroupReturn;
import com.mitebex.apex.web.soap.AddTeamReturn;
import com.mitebex.apex.web.soap.DeleteGroupReturn;
import com.mitebex.apex.web.soap.QueryGroupReturn;
import com.mitebex.apex.web.soap.SoapGroupParameter;
import com.mitebex.apex.web.soap.SoapGroupService;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapTeam;
import com.mitebex.apex.web.soap.SoapTeamService;
import com.mitebex.apex.web.soap.UpdateGroupReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Each operation runs the same chain of checks: company, authentication, authorization, client
 * timestamp, then operation rules. Every check runs only while status is still null, so the first
 * failure decides the result. Whatever the outcome, an audit event is written and its server
 * timestamp goes into the reply.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService
{
    protected WebServiceHelper webServiceHelper;

    @Override
    public QueryGroupReturn QueryGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                       String company, String groupName)
    {
        final String methodName = "QueryGroup";
        SoapReturnStatus status = null;
        Group group = null;
        Organization org = null;
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        if (status == null) {
            // Only a single-tenant license falls back to the default organization when company is
            // empty. On a multi-tenant license the empty name is passed to authentication and
            // lookup unchanged.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            org = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_GROUP.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Validate clientTimestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null)
        {
            try {
                group = webServiceHelper.groupService.getCoverageByTargetName(org, groupName);
                if (group == null)
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                else{
                    status = SoapReturnStatus.OK;
                }
            }
            catch (Exception e)
            {
                // Exceptions are turned into a status rather than rethrown, so the audit event
                // below is still written.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        // org stays null when validation failed before the lookup, and the audit event then
        // carries a null organization id.
        if(org!=null){
            orgId = org.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        // group is passed even when it is null, so a failed query still builds a reply.
        return new QueryGroupReturn(serverTimestamp, status, group, webServiceHelper.organizationService, org);
    }


    @Override
    public com.mitebex.apex.web.soap.DeleteGroupReturn DeleteGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                                                 String company, String groupName) {
        final String methodName = "DeleteGroup";
        SoapReturnStatus status = null;
        Group objectGroup = null;
        Organization org = null;
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            org = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_GROUP.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Validate clientTimestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null)
        {
            try
            {
                objectGroup = webServiceHelper.groupService.getCoverageByTargetName(org, groupName);
                if (objectGroup == null)
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                else
                {
                    // The id comes from the group found by name. The same object is returned in
                    // the reply after it is deleted.
                    long coverageId = objectGroup.getId();
                    webServiceHelper.groupService.deleteCoverage(coverageId);
                    status = SoapReturnStatus.OK;
                }
            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if(org!=null){
            orgId = org.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser,orgId);
        return new DeleteGroupReturn(serverTimestamp, status, objectGroup);
    }

    @Override
    public AddGroupReturn AddGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                   String company, SoapGroupParameter group) {
        final String methodName = "AddGroup";
        SoapReturnStatus status = null;
        Organization organization = null;
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_GROUP.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Validate clientTimestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // An empty group name is rejected before any service object is built.
        if (status==null && StringUtility.isEmptyString(group.getName()))
        {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }

        try {

            if (status==null)
            {
                // An empty GroupImpl is handed to the service. On success it is replaced by the
                // group that createGroup builds.
                Group newGroup =  new GroupImpl();
                SoapGroupService soapGroupService = new SoapGroupService(group,
                                                                         webServiceHelper.organizationService,
                                                                         webServiceHelper.personService,
                                                                         newGroup);
                soapGroupService.setGroupService(webServiceHelper.groupService);
                soapGroupService.setOrganization(organization);

                if (status==null && soapGroupService.checkIfNameInUse())
                {
                    status = SoapReturnStatus.GROUP_NAME_IN_USE;
                }

                if (status==null && !soapGroupService.isTimeZoneValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.INVALID_TIMEZONE;
                }

                if (status==null && !soapGroupService.isSiteValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.INVALID_SITE;
                }

                // Adding a group needs at least one supervisor. UpdateGroup has no such check.
                if (status==null && (group.getSupervisors() == null || group.getSupervisors().getSupervisor().length == 0))
                {
                    status = SoapReturnStatus.SUPERVISOR_REQUIRED;
                }

                if (status==null && !soapGroupService.isSupervisorListValid())
                {
                    status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
                }

                if (status==null && !soapGroupService.checkIfValidSupervisors())
                {
                    status = SoapReturnStatus.SUPERVISOR_INVALID;
                }

                if (status==null && !soapGroupService.isObserverListValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.UNKNOWN_ROLE;
                }
                if (status==null)
                {
                    newGroup = soapGroupService.createGroup();
                    try
                    {
                        // Only the license exception is caught here and reported as the group
                        // limit being reached. Any other failure reaches the outer catch as
                        // UNKNOWN_APPLICATION_ERROR.
                        webServiceHelper.groupService.saveOrUpdateGroup(newGroup);
                        status = SoapReturnStatus.OK;
                    }
                    catch (TelviRoLicenseViolatedException apLicEx)
                    {
                        status = SoapReturnStatus.MAXIMUM_NUMBER_OF_ALLOWED_GROUPS_EXCEEDED;
                    }

                }

            }

        }
        catch (Exception e)
        {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }

        Long orgId = null;
        if(organization!=null){
            orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new AddGroupReturn(serverTimestamp, status);
    }

    @Override
    public UpdateGroupReturn UpdateGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                         String company, String groupName, SoapGroupParameter group) {
        final String methodName = "UpdateGroup";
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_GROUP.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Validate clientTimestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime==null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null && StringUtility.isEmptyString(groupName))
        {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }

        Group updatedGroup = null;
        if (status==null)
        {
            try {

                // The group is looked up in the authenticated user's organization, not the one
                // resolved from the company name.
                updatedGroup = webServiceHelper.groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);

                if (updatedGroup==null)
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                // The group's own id is excluded from the name check, so keeping the current name
                // is not a conflict. An empty new name skips the check. If the group was not
                // found, status is already set and the condition stops before
                // updatedGroup.getId().
                if (status==null && !StringUtility.isEmptyString(group.getName())&& webServiceHelper.groupService.checkIfTargetNameExistsForOrg(group.getName(), webServiceUser.getOrganization().getId(), updatedGroup.getId()))
                {
                    status = SoapReturnStatus.GROUP_NAME_IN_USE;
                }

                // The service is built even when the group was not found. Its checks are then all
                // skipped because status is already set.
                SoapGroupService soapGroupService = new SoapGroupService(group,
                                                                         webServiceHelper.organizationService,
                                                                         webServiceHelper.personService,
                                                                         updatedGroup);
                soapGroupService.setGroupService(webServiceHelper.groupService);
                soapGroupService.setOrganization(organization);
                if (status==null && !soapGroupService.isTimeZoneValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.INVALID_TIMEZONE;
                }

                if (status==null && !soapGroupService.isSiteValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.INVALID_SITE;
                }
                if (status==null && !soapGroupService.isSupervisorListValid())
                {
                    status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
                }

                if (status==null && !soapGroupService.checkIfValidSupervisors())
                {
                    status = SoapReturnStatus.SUPERVISOR_INVALID;
                }

                if (status==null && !soapGroupService.isObserverListValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.UNKNOWN_ROLE;
                }

                if (status==null)
                {
                    // getUpdatedGroup is used only once every check has passed.
                    updatedGroup = soapGroupService.getUpdatedGroup();
                    webServiceHelper.groupService.saveOrUpdateGroup(updatedGroup);
                    status = SoapReturnStatus.OK;
                }

            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if(organization!=null){
            orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateGroupReturn(serverTimestamp, status);
    }

    @Override
    public AddTeamReturn AddTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                 String company, String groupName, SoapTeam team) {
        final String methodName = "AddTeam";
        // The timestamp is parsed up front so the early return for a null team can still log it.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        SoapReturnStatus status = null;
        Organization organization = null;
        SoapTeamService soapTeamService = new SoapTeamService();
        TeamImpl impl = new TeamImpl();
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Long orgId = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
            if(organization!=null){
                orgId = organization.getId();
            }
        }

        // check if object is null
        if (status==null && team == null)
        {
            // The null team is rejected here, before authentication, and returns at once. Every
            // later step dereferences team. The audit entry still gets the client time and
            // organization id resolved above.
            Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, SoapReturnStatus.VALIDATION_ERROR, clientTime, clientIP, clientOSUser, orgId);
            return new AddTeamReturn(serverTimestamp, SoapReturnStatus.VALIDATION_ERROR);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_TEAM.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Validate clientTimestamp
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null)
        {
            soapTeamService.init(organization,
                                 webServiceHelper.organizationService,
                                 webServiceHelper.personService,
                                 webServiceHelper.groupService,
                                 webServiceHelper.teamService,
                                 webServiceHelper.accessService,
                                 webServiceHelper.dynamicTeamService);
        }

        Group groupObj = null;
        if(status==null){
            // With no organization the lookup is skipped, and groupObj stays null, which reports
            // UNKNOWN_GROUP.
            if(organization!=null){
                groupObj = webServiceHelper.groupService.getCoverageByTargetName(organization,groupName);
            }
        }

        if (status==null && groupObj==null)
        {
            status = SoapReturnStatus.UNKNOWN_GROUP;
        }

        // check name isn't empty
        if (status==null && StringUtility.isEmptyString(team.getName()))
        {
            status = SoapReturnStatus.UNKNOWN_TEAM;
        }

        // check if the team name is unique within the group
        if (status==null)
        {
            Set<Team> teams = groupObj.getOwnedTeams();
            for (Team eachTeam : teams)
            {
                // Team names must be unique within the owning group, ignoring case. For example
                // "Ops" clashes with an existing "ops".
                if (eachTeam.getSubTargetName().equalsIgnoreCase(team.getName()))
                {
                    status =  SoapReturnStatus.TEAM_NAME_IN_USE;
                    break;
                }
            }
        }

        // The team and group name are set on the service before it is asked below for duplicates,
        // team type, rotation and members.
        soapTeamService.setTeam(team);
        soapTeamService.setGroup(groupName);

        // check if theres a duplicate member
        if (status==null)
        {
            // Duplicate members are rejected only when the group does not allow them.
            boolean allowDuplicate = groupObj.isAllowedDuplicates();
            if (!allowDuplicate && soapTeamService.isDuplicatedMember())
                status = SoapReturnStatus.DUPLICATE_MEMBER;
        }

        TeamType teamType = soapTeamService.getTeamType();
        if (status==null && teamType == null)
        {
            status = SoapReturnStatus.INVALID_TYPE;
        }

        // check rotation format if round robin
        Date rotationStart = webServiceHelper.getDateFromString(team.getRotationStart());

        // Rotation rules apply only when the requested type matches the time-based round robin
        // name, ignoring case. Such a team also needs a rotation start that parses as a date.
        if (status==null && team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN.getFormattedName()))
        {
            status = soapTeamService.validateRotation();
            if (status==null && rotationStart == null)
            {
                status = SoapReturnStatus.INVALID_ROTATION_START;
            }
        }

        if (status == null)
        {
            status = soapTeamService.validateTeamMembers();
        }

        if(status==null){
            try{
                impl.setOwner(groupObj);
                impl.setOrganization(organization);
                impl.setSubTargetName(team.getName());
                impl.setTargetName(groupName);
                impl.setLowerTargetName(groupName);
                impl.setDescription(team.getDescription());
                impl.setExternallyOwned(team.isExternallyOwned());
                impl.setVisible(team.isReuse());
                impl.setType(teamType);
                // The first save gives the team an id and ties it to the group before it joins the
                // group's owned set. The rollback delete further down relies on that id. A second
                // save then attaches the members.
                webServiceHelper.teamService.saveOrUpdateTeam(impl, groupObj);

                // add the new team to the group's owned teams
                Set<Team> teams = groupObj.getOwnedTeams();
                teams.add(impl);
                groupObj.setOwnedTeams(teams);

                if (status == null)
                {
                    if (teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN))
                    {
                        // parseInt throws on a non-numeric interval. The outer catch then reports
                        // UNKNOWN_APPLICATION_ERROR.
                        impl.setRotationIntervalValue(Integer.parseInt(team.getRotationInterval()));
                        impl.setRotationIntervalUnits(soapTeamService.getTimeUnit());
                        impl.setRotationStart(rotationStart);
                        impl.setInRotationList(soapTeamService.getInRotationList());
                    }
                    webServiceHelper.teamService.saveOrUpdateTeam(impl, soapTeamService.getMembers());
                    // Set team's escalation delay list
                    List<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();
                    // Each delay becomes one escalation of the default type, in list order. For
                    // example delays 5 and 10 give two entries: 5 then 10.
                    for (int delay : soapTeamService.getDelayList()) {
                        escalationList.add(new TeamEscalation(delay, TeamEscalation.DEFAULT_TYPE));
                    }
                    impl.setEscalationList(escalationList);
                    status = SoapReturnStatus.OK;
                }

                try{
                    impl.setMembers(soapTeamService.getMembers());
                }
                catch(Exception e){
                    // If setMembers throws, the exception is reported as a circular member
                    // reference. The team saved above is deleted so no partial team stays behind,
                    // and this status replaces the OK set just before.
                    webServiceHelper.teamService.deleteTeam(impl.getId());
                    status = SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
                }

            }
            catch(Exception e){
                 // Any other failure in saving or linking the team is reported as
                 // UNKNOWN_APPLICATION_ERROR.
                 status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // The audit event is written on every path that reaches here, using the organization id
        // resolved at the start.
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new AddTeamReturn(serverTimestamp, status);
    }
}
