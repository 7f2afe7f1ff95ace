package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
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
import java.util.List;
import java.util.Locale;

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

	///////////////////////////////////////////////////////////////////////////
	// Manage Team Web Service
	@Override
	public UpdateTeamReturn UpdateTeam(
			String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
			String company, String groupName, String teamName, SoapTeam team ) {
		
		SoapReturnStatus status = null;
		Team teamToUpdate = null;
		TeamType teamType = null;
		SoapTeamService soapTeamService = new SoapTeamService();
		status = validateCompany( company.trim() );

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		if( status == null )		
		{	
			if( StringUtility.isEmptyString( company ) == true && licenseComponentRegistry.isMultiTenantLicense() == false) 
			{
				company = organizationService.getDefaultOrganization().getName();
		    }
			
			webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			organization = organizationService.getOrganizationByName( company );
		}

		if( status == null && webServiceUser == null )
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;		
		}

		if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.UPDATE_TEAM.getFormattedName() ) == true )
		{
			status = SoapReturnStatus.SERVICE_DENIED;		
		}		
				
		Date clientTime = getDateFromString( clientTimestamp );
		if( status == null && StringUtility.isEmptyString( clientTimestamp ) == false && clientTime == null )
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;			
		}
		
		if( status == null )
		{
			soapTeamService.init( webServiceUser.getOrganization(), organizationService, personService, groupService, teamService, accessService, dynamicTeamService );
			soapTeamService.setTeam( team );
			
			Group targetGroup = groupService.getCoverageByTargetName( webServiceUser.getOrganization(), groupName );
			
			if ( targetGroup == null )
			{
				status = SoapReturnStatus.UNKNOWN_GROUP;
			}
			else
			{
				soapTeamService.setGroup( groupName );
			}
			
			// teams are looked up by their target name, "group|team"
			teamToUpdate = (Team) accessService.getGroupTeamRecipientByTargetName( webServiceUser.getOrganization(), groupName + '|' + teamName );
			
			if ( status == null && teamToUpdate == null )
			{
				status = SoapReturnStatus.UNKNOWN_TEAM;
			}

			// Validate the given team name is not in use elsewhere.
			if(status == null && StringUtility.isEmptyString(team.getName()) == false) {
				for(Object ownedTeam : targetGroup.getOwnedTeams()) {
					Team eachTeam = (Team) ownedTeam;
					if(eachTeam.getSubTargetName().equalsIgnoreCase(team.getName()) && eachTeam.getId() != teamToUpdate.getId()) {
						status = SoapReturnStatus.TEAM_NAME_IN_USE;
						break;
					}
				}
			}
			
			if( status == null )
			{
				soapTeamService.setTeamToUpdate(teamToUpdate);
				teamType = soapTeamService.getTeamType();
	
				if ( teamType == null )
				{
					status = SoapReturnStatus.INVALID_TYPE;
				}
				
				if ( ( status == null ) && teamType.equals( TeamType.TIME_BASED_ROUND_ROBIN ) )
				{
					status = soapTeamService.validateRotation();
					
					if ( status == null )
					{
						Date rotationStart = getDateFromString( team.getRotationStart() );
						
						if ( rotationStart != null )
						{
							soapTeamService.setRotationStart( rotationStart );
						}
						else
						{
							status = SoapReturnStatus.INVALID_ROTATION_START;
						}
					}
				}
			}
			
			if( status == null )
			{
				status = soapTeamService.validateTeamMembers();
			}	
			
			if( status == null )			
			{	
				try
				{
					status = soapTeamService.updateTeam();

					if ( status == null )
					{
						status = SoapReturnStatus.OK;
					}				
				}
				catch ( Exception ex )
				{
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}		
		}		

		Long orgId = null;
		if (organization != null) {
		    orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent( user, "UpdateTeam", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new UpdateTeamReturn( serverTimestamp, status );
	}

	@Override
	public DeleteTeamReturn DeleteTeam(
			String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
			String company, String groupName, String team ) {
		
		SoapReturnStatus status = null;
		Organization organization = null;
		status = validateCompany( company.trim() );

		WebServiceUser webServiceUser = null;
		
		if( status == null )		
		{	
			if( StringUtility.isEmptyString( company ) == true && licenseComponentRegistry.isMultiTenantLicense() == false) 
			{
				company = organizationService.getDefaultOrganization().getName();
			}
	
			webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			organization = organizationService.getOrganizationByName( company );
		}
		
		if( status == null && webServiceUser == null )
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;		
		}

		if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_TEAM.getFormattedName() ) == true )
		{
			status = SoapReturnStatus.SERVICE_DENIED;		
		}
		
		Date clientTime = getDateFromString( clientTimestamp );
		if( status == null && StringUtility.isEmptyString( clientTimestamp ) == false && clientTime == null )
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;			
		}
		
		try
		{
			if( status == null )
			{
				Group groupObj = groupService.getCoverageByTargetName( organization, groupName );
				Team teamObj = (Team) accessService.getGroupTeamRecipientByTargetName( organization, groupName + '|' + team );

				if ( status == null && groupObj == null )
				{
					status = SoapReturnStatus.UNKNOWN_GROUP;
				}
				
				if ( status == null && teamObj == null )
				{
					status = SoapReturnStatus.UNKNOWN_TEAM;
				}
				
				if ( status == null )
				{
					teamService.deleteTeam( teamObj );
					status = SoapReturnStatus.OK;
				}			
			}
		}
		catch ( Exception ex )
		{
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if (organization != null) {
		    orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent( user, "DeleteTeam", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteTeamReturn( serverTimestamp, status );
	}

    /**
    * The QueryEventAuditTrail service provides the means to retrieve report information for a given event.
    *
    * @param user    Username of caller.
    *
    * @param password    Password of caller.
    *
    * @param clientTimestamp    Timestamp of client issuing the command.
    *
    * @param clientIP    IP address of client issuing the command.
    * 
    * @param clientOSUser	Username of user on computer
    * @param company    name of the company (organization)
    * @param eventIdentifier    id of the event to query
    * @param reportType    kind of report to perform (CHRONOLOGICAL or HIERARCHICAL)
    * @return the server timestamp, the status and the report rows
    */
    @Override
    public QueryEventAuditTrailReturn QueryEventAuditTrail(
            String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company, Long eventIdentifier, String reportType
            ) {
        
        SoapReturnStatus status = null;
        
        List eventAuditReportRowList = new ArrayList();

        status = validateCompany( company.trim() );

        WebServiceUser webServiceUser = null;

        Organization organization = null;
        if (status == null) {       
            if( StringUtility.isEmptyString( company ) == true && licenseComponentRegistry.isMultiTenantLicense() == false) 
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            organization = organizationService.getOrganizationByName( company );
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT_AUDIT_TRAIL.getFormattedName()) == true) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString( clientTimestamp );
        if (status == null && StringUtility.isEmptyString( clientTimestamp ) == false && clientTime == null) {
                 status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            if (eventService.getEvent( eventIdentifier ) == null) {
                status = SoapReturnStatus.UNKNOWN_EVENT;
            }
        }

        if (status == null) {
            if (StringUtility.isEmptyString( reportType )) {
                status = SoapReturnStatus.REPORT_TYPE_REQUIRED;
            }
        }

        if (status == null) {
            if (!reportType.equalsIgnoreCase( "CHRONOLOGICAL" ) 
                    && !reportType.equalsIgnoreCase( "HIERARCHICAL" ))
            {
                status = SoapReturnStatus.REPORT_TYPE_INVALID;
            }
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

            } catch (Exception ex) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "QueryEventAuditTrail", status, clientTime, clientIP, clientOSUser, orgId);
        
        return new QueryEventAuditTrailReturn( serverTimestamp, status, eventAuditReportRowList );
    }
    
    @Override
    public DeleteCoverageReturn DeleteCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, String coverageName) {
    	SoapReturnStatus status = null;
		Group objectGroup = null;
		Organization org = null;
		CoverageTimeframe schedule = null;
		status = validateCompany( company.trim() );

		WebServiceUser webServiceUser = null;
		
		if( status == null )		
		{	
			if( StringUtility.isEmptyString( company ) == true && licenseComponentRegistry.isMultiTenantLicense() == false) 
			{
				company = organizationService.getDefaultOrganization().getName();
			}
	
			webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			org = organizationService.getOrganizationByName( company );
		}
		
		if( status == null && webServiceUser == null )
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;		
		}

		if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_COVERAGE.getFormattedName() ) == true )
		{
			status = SoapReturnStatus.SERVICE_DENIED;		
		}
		
		Date clientTime = getDateFromString( clientTimestamp );
		if( status == null && StringUtility.isEmptyString( clientTimestamp ) == false && clientTime == null )
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;			
		}
		
		try
		{
			if( status == null )
			{
				objectGroup = groupService.getCoverageByTargetName(org, groupName);
				if(status == null && objectGroup == null)
				{
					status = SoapReturnStatus.UNKNOWN_GROUP;
				}
				else {
					schedule = objectGroup.getScheduleByName(coverageName);
					if(status == null && schedule == null)
					{
						status = SoapReturnStatus.UNKNOWN_COVERAGE;
					}
					else {
						objectGroup.removeSchedule(schedule);
						status = SoapReturnStatus.OK;
					}
				}
			}
		}
		catch ( Exception ex )
		{
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if (org != null) {
		    orgId = org.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent( user, "DeleteCoverage", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteCoverageReturn( serverTimestamp, status );
    }
	
    
}
