package com.mitebex.apex.web.services;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.RecipientImpl;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamService;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Each operation authenticates on every call and then runs a chain of checks. The first failing
 * check sets status, and every later step is skipped by its status == null guard. One audit event
 * is always written before returning, so failed calls are audited too.
 */
public class TelviRoWebServiceImpl
    implements TelviRoWebService
{
    protected PersonService personService;
    
    protected GroupService groupService;
    
    protected DynamicTeamService dynamicTeamService;
    
    protected OrganizationService organizationService;
    
    protected AccessService accessService;
    
    /**
     * In this class it is only consulted to decide whether an empty company name falls back to the
     * default organization.
     */
    private LicenseComponentRegistry licenseComponentRegistry;
    
    protected TeamService teamService;
    
    public QueryGroupReturn QueryGroup( String user, String password, String clientTimestamp, String clientIP,
                                        String clientOSUser, String company, String groupName )
    {
        SoapReturnStatus status = null;
        Group group = null;
        
        Organization org = null;
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        if ( status == null )
        {
            // Under a single-tenant license an empty company means the default organization. Under
            // a multi-tenant license it stays empty for authentication and lookup.
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            org = organizationService.getOrganizationByName( company );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        // The && means webServiceUser is only dereferenced when it is non-null, because a null
        // user has already set AUTHENTICATION_ERROR.
        if ( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.QUERY_GROUP.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parsed whatever the status, so the audit event carries the client time even when an
        // earlier check failed.
        Date clientTime = getDateFromString( clientTimestamp );
        // An empty client timestamp is accepted. Only a non-empty one that fails to parse is
        // rejected.
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if ( status == null )
        {
            try
            {
                group = groupService.getCoverageByTargetName( org, groupName );
                if ( group == null )
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                else
                {
                    status = SoapReturnStatus.OK;
                }
            }
            catch ( Exception e )
            {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        // orgId stays null when company did not resolve to an organization, and the audit event is
        // still written.
        Long orgId = null;
        if ( org != null )
        {
            orgId = org.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "QueryGroup", status, clientTime, clientIP,
                                                           clientOSUser, orgId );
        return new QueryGroupReturn( serverTimestamp, status, group, organizationService, org );
    }
    
    public DeleteGroupReturn DeleteGroup( String user, String password, String clientTimestamp, String clientIP,
                                          String clientOSUser, String company, String groupName )
    {
        SoapReturnStatus status = null;
        Group objectGroup = null;
        
        Organization org = null;
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        if ( status == null )
        {
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            org = organizationService.getOrganizationByName( company );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if ( status == null &&
             webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_GROUP.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString( clientTimestamp );
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if ( status == null )
        {
            try
            {
                objectGroup = groupService.getCoverageByTargetName( org, groupName );
                if ( objectGroup == null )
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                else
                {
                    // Deleted by id. The group object is still returned in the response.
                    long coverageId = objectGroup.getId();
                    groupService.deleteCoverage( coverageId );
                    status = SoapReturnStatus.OK;
                }
            }
            catch ( Exception e )
            {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if ( org != null )
        {
            orgId = org.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "DeleteGroup", status, clientTime, clientIP,
                                                           clientOSUser, orgId );
        return new DeleteGroupReturn( serverTimestamp, status, objectGroup );
    }
    
    public AddGroupReturn AddGroup( String user, String password, String clientTimestamp, String clientIP,
                                    String clientOSUser, String company, SoapGroupParameter group )
    {
        SoapReturnStatus status = null;
        Organization organization = null;
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        if ( status == null )
        {
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            organization = organizationService.getOrganizationByName( company );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if ( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.ADD_GROUP.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString( clientTimestamp );
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        // A group must have a name, and this is checked before any service object is built.
        if ( ( status == null ) && ( StringUtility.isEmptyString( group.getName() ) ) )
        {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }
        try
        {
            if ( status == null )
            {
                Group newGroup = new GroupImpl();
                SoapGroupService soapGroupService = new SoapGroupService( group, organizationService, personService, newGroup );
                soapGroupService.setGroupService( groupService );
                soapGroupService.setOrganization( organization );
                if ( status == null && soapGroupService.checkIfNameInUse() )
                {
                    status = SoapReturnStatus.GROUP_NAME_IN_USE;
                }
                // The time zone, site and observer checks use the authenticated user's
                // organization. The name check above uses the organization resolved from company.
                if ( status == null && !soapGroupService.isTimeZoneValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.INVALID_TIMEZONE;
                }
                if ( status == null && !soapGroupService.isSiteValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.INVALID_SITE;
                }
                if ( status == null )
                {
                    // At least one supervisor is required. A missing supervisor list and an empty
                    // array both fail.
                    if ( group.getSupervisors() == null || group.getSupervisors().getSupervisor().length == 0 )
                    {
                        status = SoapReturnStatus.SUPERVISOR_REQUIRED;
                    }
                }
                if ( status == null && !soapGroupService.isSupervisorListValid() )
                {
                    status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
                }
                if ( status == null && !soapGroupService.checkIfValidSupervisors() )
                {
                    status = SoapReturnStatus.SUPERVISOR_INVALID;
                }
                if ( status == null && !soapGroupService.isObserverListValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.UNKNOWN_ROLE;
                }
                // Add the group object
                if ( status == null )
                {
                    newGroup = soapGroupService.createGroup();
                    // Nested so that a license violation on save reports the group limit instead
                    // of falling through to the generic UNKNOWN_APPLICATION_ERROR below.
                    try
                    {
                        groupService.saveOrUpdateGroup( newGroup );
                        status = SoapReturnStatus.OK;
                    }
                    catch ( TelviRoLicenseViolatedException e )
                    {
                        // logged by the ExceptionLogging aspect
                        status = SoapReturnStatus.MAXIMUM_NUMBER_OF_ALLOWED_GROUPS_EXCEEDED;
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // logged by the ExceptionLogging aspect
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "AddGroup", status, clientTime, clientIP,
                                                           clientOSUser, orgId );
        return new AddGroupReturn( serverTimestamp, status );
    }
    
    public UpdateGroupReturn UpdateGroup( String user, String password, String clientTimestamp, String clientIP,
                                          String clientOSUser, String company, String groupName,
                                          SoapGroupParameter group )
    {
        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null )
        {
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            organization = organizationService.getOrganizationByName( company );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if ( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.UPDATE_GROUP.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString( clientTimestamp );
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if ( ( status == null ) && ( StringUtility.isEmptyString( groupName ) ) )
        {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }
        Group updatedGroup = null;
        if ( status == null )
        {
            try
            {
                // The group is looked up in the authenticated user's organization, not in the one
                // resolved from company.
                updatedGroup = groupService.getCoverageByTargetName( webServiceUser.getOrganization(), groupName );
                if ( updatedGroup == null )
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                // Only a non-empty new name is checked for a clash within the user's organization,
                // and the group's own id is passed with it. An empty name skips this check.
                if ( status == null && !StringUtility.isEmptyString( group.getName() ) &&
                    groupService.checkIfTargetNameExistsForOrg( group.getName(), webServiceUser.getOrganization()
                        .getId(), updatedGroup.getId() ) )
                {
                    status = SoapReturnStatus.GROUP_NAME_IN_USE;
                }
                // Built even when the group is unknown. Every check below is then skipped because
                // status is already set.
                SoapGroupService soapGroupService = new SoapGroupService( group, organizationService, personService,
                                                                          updatedGroup );
                soapGroupService.setGroupService( groupService );
                soapGroupService.setOrganization( organization );
                if ( status == null && !soapGroupService.isTimeZoneValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.INVALID_TIMEZONE;
                }
                if ( status == null && !soapGroupService.isSiteValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.INVALID_SITE;
                }
                if ( status == null && !soapGroupService.isSupervisorListValid() )
                {
                    status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
                }
                if ( status == null && !soapGroupService.checkIfValidSupervisors() )
                {
                    status = SoapReturnStatus.SUPERVISOR_INVALID;
                }
                if ( status == null && !soapGroupService.isObserverListValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.UNKNOWN_ROLE;
                }
                if ( status == null )
                {
                    updatedGroup = soapGroupService.getUpdatedGroup();
                    groupService.saveOrUpdateGroup( updatedGroup );
                    status = SoapReturnStatus.OK;
                }
            }
            catch ( Exception e )
            {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "UpdateGroup", status, clientTime, clientIP,
                                                           clientOSUser, orgId );
        return new UpdateGroupReturn( serverTimestamp, status );
    }
    
    public AddTeamReturn AddTeam( String user, String password, String clientTimestamp, String clientIP,
                                  String clientOSUser, String company, String groupName, SoapTeam team )
    {
        // Parsed before any check so the audit event carries the client time even when the call
        // fails early.
        Date clientTime = getDateFromString( clientTimestamp );
        SoapReturnStatus status = null;
        Organization organization = null;
        
        SoapTeamService soapTeamService = new SoapTeamService();
        Team newTeam = new TeamImpl();
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Long orgId = null;
        if ( status == null )
        {
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            organization = organizationService.getOrganizationByName( company );
            if ( organization != null )
            {
                orgId = organization.getId();
            }
        }
        // A null team returns at once with its own audit event, because team.getRotationStart()
        // below is called whatever the status.
        if ( status == null && ( team == null ) )
        {
            status = SoapReturnStatus.VALIDATION_ERROR;
            Date serverTimestamp = addNewWebServiceAuditEvent( user, "AddTeam", status, clientTime, clientIP,
                                                               clientOSUser, orgId );
            return new AddTeamReturn( serverTimestamp, status );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        // Only reached with a non-null webServiceUser, for the same && reason as the other
        // operations.
        if ( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.ADD_TEAM.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if ( status == null )
        {
            soapTeamService.init( organization, organizationService, personService, groupService, teamService,
                                  accessService, dynamicTeamService);
        }
        Group groupObj = null;
        
        // With no resolved organization the group is never looked up, so the call ends with
        // UNKNOWN_GROUP.
        if ( status == null && organization != null )
        {
            groupObj = groupService.getCoverageByTargetName( organization, groupName );
        }
        if ( ( status == null ) && ( groupObj == null ) )
        {
            status = SoapReturnStatus.UNKNOWN_GROUP;
        }
        if ( status == null )
        {
            // A team without a name is reported as UNKNOWN_TEAM.
            if ( StringUtility.isEmptyString( team.getName() ) )
            {
                status = SoapReturnStatus.UNKNOWN_TEAM;
            }
        }
        if ( status == null )
        {
            Set teams = groupObj.getOwnedTeams();
            // Team names are unique within their group, ignoring case, so "Ops" clashes with an
            // existing "ops".
            for ( Iterator iterator = teams.iterator(); iterator.hasNext(); )
            {
                Team eachTeam = (Team) iterator.next();
                if ( eachTeam.getSubTargetName().equalsIgnoreCase( team.getName() ) )
                {
                    status = SoapReturnStatus.TEAM_NAME_IN_USE;
                    break;
                }
            }
        }
        // Given the team and group name before getTeamType and the validators below are called on
        // it.
        soapTeamService.setTeam( team );
        soapTeamService.setGroup( groupName );
        
        if ( status == null )
        {
            boolean allowDuplicate = groupObj.isAllowedDuplicates();
            // Duplicate members are only checked when the group does not allow them.
            if ( !allowDuplicate )
            {
                if ( soapTeamService.isDuplicatedMember() )
                {
                    status = SoapReturnStatus.DUPLICATE_MEMBER;
                }
            }
        }
        TeamType teamType = soapTeamService.getTeamType();
        if ( status == null && teamType == null )
        {
            status = SoapReturnStatus.INVALID_TYPE;
        }
        Date rotationStart = getDateFromString( team.getRotationStart() );
        // Only time-based round robin teams need rotation settings, and the type is matched
        // against the formatted name ignoring case. A rotation start that getDateFromString cannot
        // turn into a date gives INVALID_ROTATION_START.
        if ( ( status == null ) && ( team.getType().equalsIgnoreCase( TeamType.TIME_BASED_ROUND_ROBIN
            .getFormattedName() ) ) )
        {
            status = soapTeamService.validateRotation();
            if ( status == null )
            {
                if ( rotationStart == null )
                {
                    status = SoapReturnStatus.INVALID_ROTATION_START;
                }
            }
        }
        if ( status == null )
        {
            status = soapTeamService.validateTeamMembers();
        }
        if ( status == null )
        {
            try
            {
                // The team's target name is its group's name. Its own name is stored as the
                // sub-target name, which is what the clash check above compares.
                newTeam.setOwner( groupObj );
                newTeam.setOrganization( organization );
                newTeam.setSubTargetName( team.getName() );
                newTeam.setTargetName( groupName );
                ((RecipientImpl)newTeam).setLowerTargetName( groupName );
                
                newTeam.setDescription( team.getDescription() );
                newTeam.setExternallyOwned( team.isExternallyOwned() );
                newTeam.setVisible( team.isReuse() );
                
                newTeam.setType( teamType );
                // Saved against its owning group first, so the team exists before it joins the
                // group's owned set and is saved again with its members.
                teamService.saveOrUpdateTeam( newTeam, groupObj );
                
                Set teams = groupObj.getOwnedTeams();
                teams.add( newTeam );
                groupObj.setOwnedTeams( teams );
                if ( status == null )
                {
                    if ( teamType.equals( TeamType.TIME_BASED_ROUND_ROBIN ) )
                    {
                        // A non-numeric interval throws NumberFormatException here, which the
                        // outer catch reports as UNKNOWN_APPLICATION_ERROR.
                        newTeam.setRotationIntervalValue( Integer.parseInt( team.getRotationInterval() ) );
                        newTeam.setRotationIntervalUnits( soapTeamService.getTimeUnit() );
                        newTeam.setRotationStart( rotationStart );
                        newTeam.setInRotationList( soapTeamService.getInRotationList() );
                    }
                    
                    teamService.saveOrUpdateTeam( newTeam, soapTeamService.getMembers() );
                    
                    List escalationList = new ArrayList();
                    
                    // One escalation is made per delay, in the order getDelayList returns them,
                    // each with the default escalation type. For example, delays 0, 5 and 10 give
                    // three escalations.
                    for ( Iterator iterator = soapTeamService.getDelayList().iterator(); iterator.hasNext(); )
                    {
                        int delay = ( (Integer) iterator.next() ).intValue();
                        TeamEscalation teamEscalation = new TeamEscalation( Integer.valueOf( delay ), TeamEscalation.DEFAULT_TYPE );
                        escalationList.add( teamEscalation );
                    }
                    
                    newTeam.setEscalationList( escalationList );
                    status = SoapReturnStatus.OK;
                }
                try
                {
                    // Members are attached after the team has already been saved. If this throws,
                    // the saved team is deleted by id so no partial team remains, and the call
                    // reports a circular member reference instead of OK.
                    newTeam.setMembers( soapTeamService.getMembers() );
                }
                catch ( Exception e )
                {
                    // logged by the ExceptionLogging aspect
                    teamService.deleteTeam( newTeam.getId() );
                    status = SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
                }
            }
            catch ( Exception e )
            {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "AddTeam", status, clientTime, clientIP, clientOSUser,
                                                           orgId );
        return new AddTeamReturn( serverTimestamp, status );
    }
}
