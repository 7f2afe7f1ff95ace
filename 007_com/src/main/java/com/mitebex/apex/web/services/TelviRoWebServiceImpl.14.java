package com.mitebex.apex.web.services;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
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
 * Each operation runs its checks in a fixed order. status stays null until the first failing
 * check, and every later check is guarded by status == null, so the first error found is the one
 * reported. An audit event is always written with the final status, and its server timestamp goes
 * into the response.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

	protected PersonService personService;
	protected GroupService groupService;
	protected DynamicTeamService dynamicTeamService;
	protected OrganizationService organizationService; 
	protected AccessService accessService;
	private LicenseComponentRegistry licenseComponentRegistry;
	protected TeamService teamService;

	@Override
	public QueryGroupReturn QueryGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName){
        String methodName = "QueryGroup";
		SoapReturnStatus status = null;
		Group group = null;
    	Organization org = null;
		// validateCompany returns null when the company passes. Any non-null value here skips
		// authentication and lookup entirely.
		status = validateCompany(company.trim());
    	
		WebServiceUser webServiceUser = null;
		if(status == null)
		{
			// An empty company falls back to the default organization only under a single-tenant
			// license. With a multi-tenant license, the empty name is used as given.
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
                company = organizationService.getDefaultOrganization().getName();
			 webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			 //Get the org object
			 org = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null) 
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;

		// webServiceUser cannot be null here, because a null user already set AUTHENTICATION_ERROR
		// above and the status guard short-circuits.
		if(status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.QUERY_GROUP.getFormattedName() ) )
			status = SoapReturnStatus.SERVICE_DENIED;

		// The timestamp is parsed even after earlier failures so the audit event still records it.
		// An empty timestamp is accepted as null time; only a non-empty value that fails to parse
		// is rejected.
		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		if(status == null) {

			// Any exception from the lookup is reported as UNKNOWN_APPLICATION_ERROR rather than
			// propagated to the caller.
			try {
				group = groupService.getCoverageByTargetName(org, groupName);
				
				if (group == null){
					status = SoapReturnStatus.UNKNOWN_GROUP;
				} else {
					status = SoapReturnStatus.OK;
				}
				
			} catch(Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}

		}
		
		// org stays null when company validation failed or the name matched nothing, so the audit
		// event is then written without an organization id.
		Long orgId = null;
		if (org != null) orgId = org.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		
		// group is null for every status except OK.
		return new QueryGroupReturn(serverTimestamp, status, group, organizationService, org);

	}

	@Override
	public DeleteGroupReturn DeleteGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName){

        String methodName = "DeleteGroup";
        SoapReturnStatus status = null;
		Group objectGroup = null;
    	Organization org = null;
		status = validateCompany(company.trim());
    	
		WebServiceUser webServiceUser = null;
		if(status == null)
		{
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
                company = organizationService.getDefaultOrganization().getName();
			 webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			 //Get the org object
			 org = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null) 
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;

		if(status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_GROUP.getFormattedName() ) )
			status = SoapReturnStatus.SERVICE_DENIED;

		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		if(status == null) {

			try {
				objectGroup = groupService.getCoverageByTargetName(org, groupName);
				
				if (objectGroup == null){
					status = SoapReturnStatus.UNKNOWN_GROUP;
				} else {
					// The coverage is deleted by the id of the group just looked up. That same
					// object is still returned in the response after deletion.
					long coverageId = objectGroup.getId();
					groupService.deleteCoverage(coverageId);
					status = SoapReturnStatus.OK;
				}
				
			} catch(Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}

		}
		
		Long orgId = null;
		if (org != null) orgId = org.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteGroupReturn(serverTimestamp, status, objectGroup);

	}

	@Override
	public AddGroupReturn AddGroup( String user,
									String password,
									String clientTimestamp,
									String clientIP,
									String clientOSUser,
									String company,
									SoapGroupParameter group) {

        String methodName = "AddGroup";
		SoapReturnStatus status = null;
		Organization organization = null;
		Group newGroup = null;

		status = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		if(status == null)
		{
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
                company = organizationService.getDefaultOrganization().getName();
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			 //Get the org object
			 organization = organizationService.getOrganizationByName(company);
		}

		if(status == null && webServiceUser == null) 
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if(status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.ADD_GROUP.getFormattedName() ) ) 
        	status = SoapReturnStatus.SERVICE_DENIED;
		
		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		// The group name is checked before anything is built, so a missing name wins over every
		// later validation error.
		if (status == null && StringUtility.isEmptyString(group.getName()))
			status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;

		try {
			if(status == null) {
				newGroup = new GroupImpl();
				SoapGroupService soapGroupService = new SoapGroupService(group, organizationService, personService, newGroup);
				soapGroupService.setGroupService(groupService);
				soapGroupService.setOrganization(organization);
				
				// These checks run in this order, which fixes which status a request with several
				// problems receives.
				if(status == null && soapGroupService.checkIfNameInUse())
                    status = SoapReturnStatus.GROUP_NAME_IN_USE; 
				if(status == null && !soapGroupService.isTimeZoneValid(webServiceUser.getOrganization()))
					status = SoapReturnStatus.INVALID_TIMEZONE;
				if (status == null && !soapGroupService.isSiteValid(webServiceUser.getOrganization()))
				    status = SoapReturnStatus.INVALID_SITE;
				// A missing supervisors element and an empty supervisor array are both reported as
				// SUPERVISOR_REQUIRED.
				if(status == null && ( group.getSupervisors() == null || group.getSupervisors().getSupervisor().length == 0))
					status = SoapReturnStatus.SUPERVISOR_REQUIRED;
				if(status == null && !soapGroupService.isSupervisorListValid())
					status = SoapReturnStatus.UNKNOWN_SUPERVISOR;			
				if(status == null && !soapGroupService.checkIfValidSupervisors())
					status = SoapReturnStatus.SUPERVISOR_INVALID;			
				if(status == null && !soapGroupService.isObserverListValid(webServiceUser.getOrganization()))
			   		status = SoapReturnStatus.UNKNOWN_ROLE;
                
				if(status == null) {
					newGroup = soapGroupService.createGroup();
					// The license exception is caught here so it maps to its own status instead of
					// the generic error set by the outer catch.
					try{
						groupService.saveOrUpdateGroup(newGroup);
						status = SoapReturnStatus.OK;
					} catch(TelviRoLicenseViolatedException e) {
						// this exception is thrown if the number of coverages exceeds the license count
						status = SoapReturnStatus.MAXIMUM_NUMBER_OF_ALLOWED_GROUPS_EXCEEDED;
					}
				}
			}
		} catch (Exception e){
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
        
        Long orgId = null;
		if (organization != null) orgId = organization.getId();
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        
    	return new AddGroupReturn(serverTimestamp, status);
	}

	@Override
	public UpdateGroupReturn UpdateGroup( String user, 
									   String password,
                                       String clientTimestamp,
                                       String clientIP,
                                       String clientOSUser,
                                       String company,
                                       String groupName,
                                       SoapGroupParameter group){

        String methodName = "UpdateGroup";
        SoapReturnStatus status = hasExtendedLicensing();
		status = validateCompany( company.trim() );
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if( status == null )
		{
			if( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() )
				company = organizationService.getDefaultOrganization().getName();
			webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			organization = organizationService.getOrganizationByName( company );
		}
		if( status == null && webServiceUser == null )
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.UPDATE_GROUP.getFormattedName() ) ) 
        	status = SoapReturnStatus.SERVICE_DENIED;

		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		if(status == null && StringUtility.isEmptyString(groupName)){
			status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }

		Group updatedGroup = null;
		if(status == null) {
			try {

				// The group is looked up in the authenticated user's organization, not in the
				// organization resolved from the company name.
				updatedGroup =  groupService.getCoverageByTargetName( webServiceUser.getOrganization(), groupName );
				if( status == null && updatedGroup == null)
                    status = SoapReturnStatus.UNKNOWN_GROUP;
				// A rename is only checked when a new name is given. The group's own id is passed
				// so that keeping its current name does not count as in use.
				if(status == null && !StringUtility.isEmptyString( group.getName() ) )
                {
					// check whether another group of the organization already uses the new name
                    if (groupService.checkIfTargetNameExistsForOrg(group.getName(), webServiceUser.getOrganization().getId(), updatedGroup.getId())) {
                        status = SoapReturnStatus.GROUP_NAME_IN_USE;
                    }
                }
                
                // This is built even when a status is already set. The checks below are then all
                // skipped.
                SoapGroupService soapGroupService = new SoapGroupService( group, organizationService, personService, updatedGroup );
				soapGroupService.setGroupService(groupService);
				soapGroupService.setOrganization(organization);
             
				if( status == null && !soapGroupService.isTimeZoneValid( webServiceUser.getOrganization() ) )
					status = SoapReturnStatus.INVALID_TIMEZONE;
				if( status == null && !soapGroupService.isSiteValid( webServiceUser.getOrganization() ))
				    status = SoapReturnStatus.INVALID_SITE;
				if( status == null && !soapGroupService.isSupervisorListValid())
					status = SoapReturnStatus.UNKNOWN_SUPERVISOR;			
				if( status == null && !soapGroupService.checkIfValidSupervisors())
					status = SoapReturnStatus.SUPERVISOR_INVALID;			
				if( status == null && !soapGroupService.isObserverListValid( webServiceUser.getOrganization() ) )
			   		status = SoapReturnStatus.UNKNOWN_ROLE;			  
				if( status == null )
				{
					 // SoapGroupService has a copy of the Group object, which should now be updated
					 updatedGroup = soapGroupService.getUpdatedGroup();
                     groupService.saveOrUpdateGroup(updatedGroup);
					 
					 status = SoapReturnStatus.OK;
				}	
			
			} catch (Exception e){
				
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			
			}
		}
        
        Long orgId = null;
		if (organization != null) orgId = organization.getId();
        Date serverTimestamp = addNewWebServiceAuditEvent( user, methodName, status, clientTime, clientIP, clientOSUser, orgId );
    	
		return new UpdateGroupReturn(serverTimestamp, status);
	}

	@Override
	public AddTeamReturn AddTeam(
			String user, 
			String password, 
			String clientTimestamp, 
			String clientIP, 
			String clientOSUser,
			String company,
			String groupName,
			SoapTeam team) {

		String methodName = "AddTeam";
		// The timestamp is parsed first so the early return for a null team can still audit it.
		Date clientTime = getDateFromString(clientTimestamp);
		SoapReturnStatus status = null;
		Organization organization = null;
		SoapTeamService soapTeamService = new SoapTeamService();
		TeamImpl impl = new TeamImpl();
		
    	status = validateCompany( company.trim() );
    	WebServiceUser webServiceUser = null;

		Long orgId = null;
    	if( status == null )
    	{
    		if( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() )
                company = organizationService.getDefaultOrganization().getName();
    		webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			organization = organizationService.getOrganizationByName( company );
		    
			if( organization != null )
				orgId = organization.getId();
		}

    	// A null team returns VALIDATION_ERROR at once, before the authentication result is looked
    	// at. Bad credentials with a null team therefore still report VALIDATION_ERROR.
    	if( status == null && team == null ){
    		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, SoapReturnStatus.VALIDATION_ERROR, clientTime, clientIP, clientOSUser, orgId );
    		return new AddTeamReturn(serverTimestamp, SoapReturnStatus.VALIDATION_ERROR);
        }
    	
    	if(status == null && webServiceUser == null)
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.ADD_TEAM.getFormattedName() ) ) 
    		status = SoapReturnStatus.SERVICE_DENIED;
    	if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    	
    	if( status == null)
    		soapTeamService.init(organization, organizationService, personService, groupService, teamService, accessService, dynamicTeamService);
    	
    	Group groupObj = null;
		// With no organization found, groupObj stays null and the request ends as UNKNOWN_GROUP.
		if(status == null && organization != null) {
			groupObj = groupService.getCoverageByTargetName(organization, groupName);
		}
		
		if(status == null && groupObj == null)
			status = SoapReturnStatus.UNKNOWN_GROUP;
		// An empty team name is reported as UNKNOWN_TEAM.
		if(status == null && StringUtility.isEmptyString(team.getName()))
			status = SoapReturnStatus.UNKNOWN_TEAM;
		
		if(status == null)
		{
			Set<Team> teams = groupObj.getOwnedTeams();
			
			Iterator<Team> i = teams.iterator();
			// Names are compared case-insensitively, so "Ops" and "ops" clash. The first match
			// ends the scan.
			while(i.hasNext())
			{
				Team eachTeam = i.next();
				/*
				 * Do a text compare here to see if the Team name is already present in this group. 
				 */
				if (eachTeam.getSubTargetName().equalsIgnoreCase(team.getName()))
				{
					status = SoapReturnStatus.TEAM_NAME_IN_USE;
					break;					
				}
			}
		}
		
		// The team and group name are set on the helper whatever the status is.
		soapTeamService.setTeam(team);
		soapTeamService.setGroup(groupName);
		
		if (status == null){

			// Check if duplicates are allowed
			// and whether or not the team contains a duplicate member
			boolean allowDuplicate = groupObj.isAllowedDuplicates();
			// Duplicate members are rejected only when the group does not allow duplicates.
			if (!allowDuplicate && soapTeamService.isDuplicatedMember())
				status = SoapReturnStatus.DUPLICATE_MEMBER;
		}
		
		/*
		 * Check that the type is correct for the team
		 */
		TeamType teamType = soapTeamService.getTeamType();				
		// The type is resolved even after an earlier failure, but only a null type with no earlier
		// error sets INVALID_TYPE.
		if(status == null && teamType == null)
			status = SoapReturnStatus.INVALID_TYPE;
		
		// The rotation start is parsed for every team type, but it is required only for time-based
		// round robin.
		Date rotationStart = getDateFromString(team.getRotationStart());
		// The type string is matched against the formatted name case-insensitively. Further down,
		// the resolved enum is compared instead.
		if (status == null && team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN.getFormattedName())){

			status = soapTeamService.validateRotation();
			if( status == null && rotationStart == null )
				status = SoapReturnStatus.INVALID_ROTATION_START;
			
		}
		
		// validate the team members
		if(status == null){
			
			status = soapTeamService.validateTeamMembers();
		
		}
		
		try {
			
			if(status == null){
				
				impl.setOwner(groupObj);
				impl.setOrganization(organization);
				impl.setSubTargetName(team.getName());
				impl.setTargetName(groupName);
				impl.setLowerTargetName(groupName);
				impl.setDescription(team.getDescription());
				impl.setExternallyOwned(team.isExternallyOwned());
				impl.setVisible(team.isReuse());
				impl.setType(teamType);
				
				// The team is saved before rotation, members and escalations are applied. This
				// gives it an id that the member rollback below deletes by.
				teamService.saveOrUpdateTeam(impl, groupObj);
				
				// The new team is also added to the group's in-memory owned set.
				Set<Team> teams = groupObj.getOwnedTeams();
				teams.add(impl);
				groupObj.setOwnedTeams(teams);
			
				if( status == null )
				{
					if( teamType.equals( TeamType.TIME_BASED_ROUND_ROBIN ) )
					{
						// A non-numeric rotation interval throws here and ends as
						// UNKNOWN_APPLICATION_ERROR through the outer catch.
						impl.setRotationIntervalValue(Integer.parseInt(team.getRotationInterval()));
						impl.setRotationIntervalUnits(soapTeamService.getTimeUnit());
						impl.setRotationStart(rotationStart);
						impl.setInRotationList(soapTeamService.getInRotationList());
					}
					teamService.saveOrUpdateTeam(impl, soapTeamService.getMembers());
					/*
					 * Build the escalation list from the delays
					 */
					List<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();
					// One escalation is created per delay, in list order, all with the default
					// type. For example, delays 5 and 10 give two escalations.
					for( int delay : soapTeamService.getDelayList() )
					{
						escalationList.add( new TeamEscalation( delay, TeamEscalation.DEFAULT_TYPE ) );
					}
					
					impl.setEscalationList(escalationList);
					status = SoapReturnStatus.OK;
				}
				// Any exception while attaching members deletes the saved team and is reported as
				// CIRCULAR_TEAM_MEMBER_REFERENCE. This overrides the OK set above.
				try{
					impl.setMembers(soapTeamService.getMembers());
				}catch(Exception e){
					teamService.deleteTeam(impl.getId());
					status = SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
				}
	
			}
		} catch (Exception e){
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		
    	return new AddTeamReturn(serverTimestamp, status);
    	
	}

}
