package com.mitebex.apex.web.services;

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
import java.util.Objects;
import java.util.Set;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;

public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected WebServiceHelper webServiceHelper;

    @Override
    public FindGroupsReturn FindGroups(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, GroupSearchParameters searchParameters) {
        final String methodName = "FindGroups";
        // Status to be returned
        SoapReturnStatus status = null;
        // Groups
        Collection<SoapGroup> soapGroups = new ArrayList<SoapGroup>();

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;


        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_GROUPS.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {
                SearchCriteria andCriteria = new HibernateSearchCriteriaImpl();
                andCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);

                SearchCriteria orCriteria = new HibernateSearchCriteriaImpl();
                orCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

                Collection<Group> groups = new ArrayList<Group>();

                //If all parameters are empty, return all and save processing.
                if (StringUtility.isEmptyString(searchParameters.getDescription())
                        && StringUtility.isEmptyString(searchParameters.getGroupName())
                        && StringUtility.isEmptyString(searchParameters.getMember())  ) {
                    groups = webServiceHelper.organizationService.getCoveragesInOrg(webServiceUser.getOrganization());
                } else {
                    if (!StringUtility.isEmptyString(searchParameters.getDescription())) {
                        SearchCriterion criterion = new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName(GroupSearchFieldName.DESCRIPTION.getAccessorName());
                        criterion.setValue(searchParameters.getDescription());
                        criterion.setOperator(SearchType.CONTAINS);

                        andCriteria.addSearchCriterion(criterion);
                    }
                    if (!StringUtility.isEmptyString(searchParameters.getGroupName())) {
                        SearchCriterion criterion = new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName(GroupSearchFieldName.NAME.getAccessorName());
                        criterion.setValue(searchParameters.getGroupName().toLowerCase());
                        criterion.setOperator(SearchType.EQUALS);

                        andCriteria.addSearchCriterion(criterion);
                    }
                    if (!StringUtility.isEmptyString(searchParameters.getMember())) {
                        Person member = webServiceHelper.personService.getPersonByTargetNameInOrg(searchParameters.getMember(), organization.getId());
                        if(member!=null) {
                            Set<Team> teams = member.getGroupMemberships();

                            if (teams != null) {
                                for (Team team : teams) {
                                    SearchCriterion criterion = new BasicSearchCriterionImpl();
                                    criterion.setSearchFieldName("ownedTeams");
                                    criterion.setValue(team);
                                    criterion.setOperator(SearchType.IN);

                                    orCriteria.addSearchCriterion(criterion);
                                }
                            }
                        }
                    }
                    if (!andCriteria.getSearchCriterion().isEmpty() || !orCriteria.getSearchCriterion().isEmpty()) {
                        groups = webServiceHelper.groupService.filterCoverages(webServiceUser.getOrganization(), andCriteria, orCriteria);
                    }
                }
                if (groups.isEmpty()) {
                    // There are no groups.
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    // There are groups.
                    for (Group group : groups) {
                        soapGroups.add(new SoapGroup(group));
                    }
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        SoapGroup[] g = new SoapGroup[0];

        return new FindGroupsReturn(serverTimestamp, status, soapGroups.toArray(g));
    }

    @Override
    public ListGroupMembersReturn ListGroupMembers(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, Boolean includePersons, Boolean ignoreCoverages) {
        final String methodName = "ListGroupMembers";
        // Status to be returned
        SoapReturnStatus status = null;
        // Group
        Group group = null;

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.LIST_GROUP_MEMBERS.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {
                group = webServiceHelper.groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);
                if (group == null) {
                    // Group not found.
                    status = SoapReturnStatus.GROUP_NOT_FOUND;
                } else {
                    // Group found.
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new ListGroupMembersReturn(serverTimestamp, status, group, includePersons, ignoreCoverages);
    }

    @Override
    public FindTemporaryReplacementsReturn FindTemporaryReplacements(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, TemporaryReplacementSearchParameters searchParameters) {
        final String methodName = "FindTemporaryReplacements";
        // Status to be returned
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        Person replacedUser = null;

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
         // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_TEMPORARY_REPLACEMENTS.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null && StringUtility.isEmptyString(searchParameters.getReplacedUser())) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {
                replacedUser = webServiceHelper.personService.getPersonByTargetNameInOrg(searchParameters.getReplacedUser(), organization.getId());

                if (replacedUser == null) {
                    // Replaced user not found.
                    status = SoapReturnStatus.REPLACED_USER_NOT_FOUND;
                } else {
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindTemporaryReplacementsReturn(serverTimestamp, status, replacedUser);
    }

    @Override
    public DeleteTemporaryReplacementReturn DeleteTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, TemporaryReplacementDeleteCriteria searchParameters) {
        final String methodName = "DeleteTemporaryReplacement";
        // Status to be returned
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
         // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_TEMPORARY_REPLACEMENT.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null &&  !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null && searchParameters == null) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {
                VacationReplacement vacationReplacement = webServiceHelper.replacementService.getVacationReplacmentsById(searchParameters.getTemporaryReplacementId());

                if (vacationReplacement == null) {
                    status = SoapReturnStatus.NO_TEMPORARY_REPLACEMENTS_DELETED;
                } else {
                    if (vacationReplacement.getReplacement().getOrganization().getId() != organization.getId()) {
                        status = SoapReturnStatus.TEMPORARY_REPLACEMENT_DOES_NOT_EXIST_IN_COMPANY;
                    } else {
                        status = SoapReturnStatus.OK;
                        webServiceHelper.replacementService.deleteVacationReplacement(String.valueOf(searchParameters.getTemporaryReplacementId()));
                    }
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new DeleteTemporaryReplacementReturn(status, serverTimestamp);
    }

    @Override
    public UpdateTemporaryReplacementReturn UpdateTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long temporaryReplacementId, String replacementUser, String group, Boolean allGroups, String startTimestamp, String endTimestamp) {
        final String methodName = "UpdateTemporaryReplacement";
        // Status to be returned
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
         // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_TEMPORARY_REPLACEMENT.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        Date startDate = webServiceHelper.getDateFromString(startTimestamp);
        // Invalid start date
        if (status == null && !StringUtility.isEmptyString(startTimestamp) && startDate == null) {
            status = SoapReturnStatus.INVALID_START_TIMESTAMP;
        }

        Date endDate = webServiceHelper.getDateFromString(endTimestamp);
        // Invalid end date
        if (status == null && !StringUtility.isEmptyString(endTimestamp) && endDate == null) {
            status = SoapReturnStatus.INVALID_END_TIMESTAMP;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {

                VacationReplacement vacation = webServiceHelper.replacementService.getVacationReplacmentsById(temporaryReplacementId);

                if (vacation == null) {
                    // Invalid temporary replacement id.
                    status = SoapReturnStatus.INVALID_TEMPORARY_REPLACEMENT_ID;
                } else if (!Objects.equals(vacation.getVacationer().getOrganization().getId(), organization.getId())) {
                    status = SoapReturnStatus.TEMPORARY_REPLACEMENT_DOES_NOT_EXIST_IN_COMPANY;
                } else {
                    Person replacedUser = vacation.getVacationer();
                    Person replacementUserObj = null;
                    Group groupObj = null;

                    if (!StringUtility.isEmptyString(replacementUser)) {
                        replacementUserObj = webServiceHelper.personService.getPersonByTargetNameInOrg(replacementUser, organization.getId());
                        if (replacementUserObj == null) {
                            // Invalid replacement user.
                            status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
                        }
                    }

                    if (status == null && !allGroups && !StringUtility.isEmptyString(group)) {
                        //Check if group exists
                        groupObj = webServiceHelper.groupService.getCoverageByTargetName(replacedUser.getOrganization(), group);
                        if (groupObj == null) {
                            // Group not found.
                            status = SoapReturnStatus.GROUP_NOT_FOUND;
                        } else if(!groupObj.hasWorker(replacedUser) ) {
                            status = SoapReturnStatus.REPLACED_USER_NOT_MEMBER_OF_GROUP;
                        }
                    }

                    if (startDate == null) {
                        startDate = ((VacationReplacementImpl)vacation).getReplacementPeriod().getStartDate();
                    }

                    if (endDate == null) {
                        endDate = ((VacationReplacementImpl)vacation).getReplacementPeriod().getEndDate();
                    }

                    if (status == null) {
                        // Check that the dates are valid if both are specified
                        if (startDate != null && endDate != null &&  endDate.compareTo(startDate) <= 0) {
                            status = SoapReturnStatus.INVALID_PERIOD;
                        }
                    }

                    if (status == null) {
                        // Modify vacation.
                        VacationReplacement replacement = vacation;
                        if (replacementUserObj != null) {
                            vacation.setReplacement(replacementUserObj);
                        }
                        Period replacementPeriod = new Period(new DateTime(startDate), new DateTime(endDate));
                        ((VacationReplacementImpl)vacation).setReplacementPeriod(new DateRangeImpl(replacementPeriod));

                        // Create the view bean and populate its fields.
                        TemporaryReplacementView viewBean = new TemporaryReplacementView(vacation, webServiceHelper.personService,webServiceHelper.notificationService,webServiceHelper.userMessageService);

                        if (viewBean.hasCircularDependencies()) {
                            status = SoapReturnStatus.CIRCULAR_REFERENCE;
                        }

                        if (status == null) {

                            // Coverage replacement can be changed to global.
                            if (allGroups && vacation.getType().equals(VacationReplacementCategory.COVERAGE)) {
                                replacement = new GlobalVacationReplacementImpl();
                            // Global replacement can be changed to coverage.
                            } else if (groupObj != null && vacation.getType().equals(VacationReplacementCategory.GLOBAL)) {
                                replacement = new CoverageVacationReplacementImpl();
                                // Set group
                                ((CoverageVacationReplacementImpl)replacement).setCoverage(groupObj);
                            }

                            // Type has changed, replace the old one with the new one.
                            if(!vacation.getType().equals(replacement.getType())) {
                                // Just set attributes in the new object, not needed to set everything.
                                replacement.setName(vacation.getName());
                                replacement.setReplacement(vacation.getReplacement());
                                replacement.setVacationer(vacation.getVacationer());
                                ((VacationReplacementImpl)replacement).setReplacementPeriod(new DateRangeImpl(replacementPeriod));
                                // Remove old one
                                replacedUser.removeVacationReplacement(vacation);
                                // Add new one
                                replacedUser.addVacationReplacement(replacement);
                                // Persist the new replacement.
                                webServiceHelper.replacementService.updateTemoraryReplacement(replacement);
                                // Replacement object id to be returned.
                                temporaryReplacementId = ((VacationReplacementImpl)replacement).getId();

                            } else {
                                webServiceHelper.replacementService.updateTemoraryReplacement(vacation);
                            }
                            viewBean.sendReplacementNotifications(replacementUserObj,replacedUser,startDate,endDate);
                            status = SoapReturnStatus.OK;
                        }
                    }
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateTemporaryReplacementReturn(serverTimestamp, temporaryReplacementId, status);
    }

}
