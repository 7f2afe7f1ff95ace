package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.GroupSearchFieldName;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.soap.DeleteTemporaryReplacementReturn;
import com.mitebex.apex.web.soap.FindGroupsReturn;
import com.mitebex.apex.web.soap.FindTemporaryReplacementsReturn;
import com.mitebex.apex.web.soap.GroupSearchParameters;
import com.mitebex.apex.web.soap.ListGroupMembersReturn;
import com.mitebex.apex.web.soap.SoapGroup;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.TemporaryReplacementDeleteCriteria;
import com.mitebex.apex.web.soap.TemporaryReplacementSearchParameters;
import com.mitebex.apex.web.soap.UpdateTemporaryReplacementReturn;
import com.mitebex.apex.web.view.profile.TemporaryReplacementView;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import net.fortuna.ical4j.model.Period;

/**
 * Implementation of the TelviRoWebService interface.
 * @see com.mitebex.apex.web.services.TelviRoWebService
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected PersonService personService;
    protected GroupService groupService;
    protected DynamicTeamService dynamicTeamService;
    protected ReplacementService replacementService;
    protected OrganizationService organizationService;
    private LicenseComponentRegistry licenseComponentRegistry;

    @Override
    public FindGroupsReturn FindGroups( String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, GroupSearchParameters searchParameters ) {

        SoapReturnStatus status = null;
        Collection soapGroups = new ArrayList();
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        } else if ( status == null
                    && webServiceUser.isWebserviceDenied( WebServiceRequest.FIND_GROUPS.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if ( status == null ) {

            try {

                SearchCriteria andCriteria = new HibernateSearchCriteriaImpl();
                andCriteria.setSearchCriteriaLogic( SearchCriteriaLogic.ALL );

                SearchCriteria orCriteria = new HibernateSearchCriteriaImpl();
                orCriteria.setSearchCriteriaLogic( SearchCriteriaLogic.ANY );

                Collection groups = new ArrayList();

                // Without any search parameter all coverages of the organization are returned
                if ( StringUtility.isEmptyString( searchParameters.getDescription() ) &&
                     StringUtility.isEmptyString( searchParameters.getGroupName() ) &&
                     StringUtility.isEmptyString( searchParameters.getMember() ) ) {

                    groups = organizationService.getCoveragesInOrg( webServiceUser.getOrganization() );

                } else {

                    // description
                    if ( !StringUtility.isEmptyString( searchParameters.getDescription() ) ) {
                        SearchCriterion criterion = new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName( GroupSearchFieldName.DESCRIPTION.getAccessorName() );
                        criterion.setValue( searchParameters.getDescription() );
                        criterion.setOperator( SearchType.CONTAINS );
                        andCriteria.addSearchCriterion( criterion );
                    }

                    // group name
                    if ( !StringUtility.isEmptyString( searchParameters.getGroupName() ) ) {
                        SearchCriterion criterion = new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName( GroupSearchFieldName.NAME.getAccessorName() );
                        criterion.setValue( searchParameters.getGroupName() );
                        criterion.setOperator( SearchType.EQUALS );
                        andCriteria.addSearchCriterion( criterion );
                    }

                    // member
                    if ( !StringUtility.isEmptyString( searchParameters.getMember() ) ) {
                        Person member = personService.getPersonByTargetNameInOrg( searchParameters.getMember(),
                                organization.getId() );

                        if ( member != null ) {
                            Set teams = member.getGroupMemberships();

                            if ( teams != null ) {
                                Iterator iter = teams.iterator();
                                Team team;

                                while ( iter.hasNext() ) {
                                    team = (Team) iter.next();

                                    SearchCriterion criterion = new BasicSearchCriterionImpl();
                                    criterion.setSearchFieldName( "ownedTeams" );
                                    criterion.setValue( team );
                                    criterion.setOperator( SearchType.IN );
                                    orCriteria.addSearchCriterion( criterion );
                                }
                            }
                        }
                    }

                    if ( !( andCriteria.getSearchCriterion().isEmpty() && orCriteria.getSearchCriterion().isEmpty() ) ) {
                        groups = groupService.filterCoverages( webServiceUser.getOrganization(), andCriteria,
                                orCriteria );
                    }
                }

                if ( !groups.isEmpty() ) {
                    Iterator iter = groups.iterator();
                    Group group = null;

                    while ( iter.hasNext() ) {
                        group = (Group) iter.next();
                        soapGroups.add( new SoapGroup( group ) );
                    }

                    status = SoapReturnStatus.OK;
                } else {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
            } catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "FindGroups", status, clientTime, clientIP,
                clientOSUser, orgId );
        SoapGroup[] g = new SoapGroup[0];

        return new FindGroupsReturn( serverTimestamp, status, (SoapGroup[]) soapGroups.toArray( g ) );
    }

    @Override
    public ListGroupMembersReturn ListGroupMembers( String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String groupName, Boolean includePersons,
            Boolean ignoreCoverages ) {

        SoapReturnStatus status = null;
        Group group = null;
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        } else if ( status == null
                    && webServiceUser.isWebserviceDenied( WebServiceRequest.LIST_GROUP_MEMBERS.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if ( status == null ) {
            try {
                group = groupService.getCoverageByTargetName( webServiceUser.getOrganization(), groupName);

                if ( group == null ) {
                    status = SoapReturnStatus.GROUP_NOT_FOUND;
                }
                else {
                    status = SoapReturnStatus.OK;
                }

            }
            catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent( user, "ListGroupMembers", status, clientTime, clientIP,
                clientOSUser, orgId );

        return new ListGroupMembersReturn( serverTimestamp, status, group, includePersons, ignoreCoverages,
                dynamicTeamService );
    }

    @Override
    public FindTemporaryReplacementsReturn FindTemporaryReplacements( String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company,
            TemporaryReplacementSearchParameters searchParameters ) {
        SoapReturnStatus status = hasExtendedLicensing();
        Person replacedUser = null;
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        }
        else if ( status == null
                  && webServiceUser.isWebserviceDenied( WebServiceRequest.FIND_TEMPORARY_REPLACEMENTS.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( status == null && !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if ( status == null && StringUtility.isEmptyString( searchParameters.getReplacedUser() ) ) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if ( status == null ) {
            try {
                replacedUser =
                    personService.getPersonByTargetNameInOrg( searchParameters.getReplacedUser(), organization.getId() );
                if ( replacedUser == null ) {
                    status = SoapReturnStatus.REPLACED_USER_NOT_FOUND;
                }
                else {
                    status = SoapReturnStatus.OK;
                }

            }
            catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent( user, "FindTemporaryReplacements", status, clientTime,
                clientIP, clientOSUser, orgId );

        return new FindTemporaryReplacementsReturn( serverTimestamp, status, replacedUser );
    }

    @Override
    public DeleteTemporaryReplacementReturn DeleteTemporaryReplacement( String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company,
            TemporaryReplacementDeleteCriteria searchParameters ) {
        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        }
        else if ( status == null
                  && webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_TEMPORARY_REPLACEMENT.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( status == null && !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

        }

        if ( status == null && searchParameters == null) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if ( status == null ) {
            try {

                VacationReplacement vacation =
                    replacementService.getVacationReplacmentsById( searchParameters.getTemporaryReplacementId() );

                if ( vacation == null || !isInOrganization( vacation, organization ) ) {
                    status = SoapReturnStatus.NO_TEMPORARY_REPLACEMENTS_DELETED;

                }
                else {

                    status = SoapReturnStatus.OK;

                    replacementService.deleteVacationReplacement( String.valueOf( searchParameters
                            .getTemporaryReplacementId() ) );
                }

            }
            catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent( user, "DeleteTemporaryReplacement", status, clientTime,
                clientIP, clientOSUser, orgId );
        return new DeleteTemporaryReplacementReturn( status, serverTimestamp );
    }

    @Override
    public UpdateTemporaryReplacementReturn UpdateTemporaryReplacement( String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company, Long temporaryReplacementId,
            String replacementUser, String group, Boolean allGroups, String startTimestamp, String endTimestamp ) {
        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        }
        else if ( status == null
                  && webServiceUser.isWebserviceDenied( WebServiceRequest.UPDATE_TEMPORARY_REPLACEMENT.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( status == null && !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

        }

        Date startDate = getDateFromString( startTimestamp );

        if ( status == null && !StringUtility.isEmptyString( startTimestamp ) && startDate == null ) {
            status = SoapReturnStatus.INVALID_START_TIMESTAMP;

        }

        Date endDate = getDateFromString( endTimestamp );

        if ( status == null && !StringUtility.isEmptyString( endTimestamp ) && endDate == null ) {
            status = SoapReturnStatus.INVALID_END_TIMESTAMP;

        }

        if ( status == null ) {
            try {

                VacationReplacement vacation = replacementService.getVacationReplacmentsById( temporaryReplacementId );

                if ( vacation == null || !isInOrganization( vacation, organization ) ) {
                    status = SoapReturnStatus.INVALID_TEMPORARY_REPLACEMENT_ID;

                }
                else {
                    Person replacedUser = vacation.getVacationer();

                    Person replacementUserObj = null;
                    Group groupObj = null;

                    if ( !StringUtility.isEmptyString( replacementUser ) ) {
                        replacementUserObj =
                            personService.getPersonByTargetNameInOrg( replacementUser, organization.getId() );

                        if ( replacementUserObj == null ) {
                            status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
                        }
                    }

                    if ( status == null && !allGroups ) {
                        if ( !StringUtility.isEmptyString( group ) ) {
                            groupObj = groupService.getCoverageByTargetName( replacedUser.getOrganization(), group );

                            if ( groupObj == null ) {
                                status = SoapReturnStatus.GROUP_NOT_FOUND;
                            }
                            else {

                                if ( !groupObj.hasWorker( replacedUser ) ) {
                                    status = SoapReturnStatus.REPLACED_USER_NOT_MEMBER_OF_GROUP;
                                }
                            }
                        }
                    }

                    // Missing timestamps keep the current replacement period
                    if ( startDate == null ) {
                        startDate = ( (VacationReplacementImpl) vacation ).getReplacementPeriod().getStartDate();
                    }

                    if ( endDate == null ) {
                        endDate = ( (VacationReplacementImpl) vacation ).getReplacementPeriod().getEndDate();
                    }

                    if ( status == null && startDate != null && endDate != null
                         && endDate.compareTo( startDate ) <= 0 ) {
                        status = SoapReturnStatus.INVALID_PERIOD;
                    }

                    if ( status == null ) {
                        VacationReplacement vacationReplacement = vacation;

                        if ( replacementUserObj != null ) {
                            vacation.setReplacement( replacementUserObj );
                        }

                        Period replacementPeriod =
                            new Period( new net.fortuna.ical4j.model.DateTime( startDate ),
                                    new net.fortuna.ical4j.model.DateTime( endDate ) );

                        ( (VacationReplacementImpl) vacation ).setReplacementPeriod( new DateRangeImpl(
                                replacementPeriod ) );

                        TemporaryReplacementView viewBean = new TemporaryReplacementView( vacation, personService );

                        if ( viewBean.hasCircularDependencies() ) {
                            status = SoapReturnStatus.CIRCULAR_REFERENCE;
                        }

                        if ( status == null ) {

                            // A change between global and coverage replacement needs a new replacement object
                            if ( allGroups && vacation.getType().equals( VacationReplacementCategory.COVERAGE ) ) {
                                vacationReplacement = new GlobalVacationReplacementImpl();

                            }
                            else if ( groupObj != null && vacation.getType().equals( VacationReplacementCategory.GLOBAL )) {
                                vacationReplacement = new CoverageVacationReplacementImpl();
                                ( (CoverageVacationReplacementImpl) vacationReplacement ).setCoverage( groupObj );
                            }

                            if ( !vacation.getType().equals( vacationReplacement.getType() ) ) {
                                vacationReplacement.setName( vacation.getName() );
                                vacationReplacement.setReplacement( vacation.getReplacement() );
                                vacationReplacement.setVacationer( vacation.getVacationer() );

                                ( (VacationReplacementImpl) vacationReplacement ).setReplacementPeriod( new DateRangeImpl(
                                        replacementPeriod ) );

                                replacedUser.removeVacationReplacement( vacation );
                                replacedUser.addVacationReplacement( vacationReplacement );

                                replacementService.saveOrUpdateVacationReplacement( vacationReplacement );

                                temporaryReplacementId = ( (VacationReplacementImpl) vacationReplacement ).getId();

                                personService.saveOrUpdatePerson( replacedUser );

                            }
                            else {

                                replacementService.saveOrUpdateVacationReplacement( vacation );
                            }

                            status = SoapReturnStatus.OK;
                        }
                    }
                }
            }
            catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent( user, "UpdateTemporaryReplacement", status, clientTime,
                clientIP, clientOSUser, orgId );

        return new UpdateTemporaryReplacementReturn( serverTimestamp, temporaryReplacementId, status );
    }

    private boolean isInOrganization( VacationReplacement replacement, Organization organization ) {
        if ( replacement == null || organization == null || organization.getId() == null ) {
            return false;
        }
        Person vacationer = replacement.getVacationer();
        return vacationer != null && vacationer.getOrganization() != null
               && organization.getId().equals( vacationer.getOrganization().getId() );
    }

}
