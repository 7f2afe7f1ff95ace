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
import java.util.Set;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;

/**
 * Every operation runs the same chain of steps. A null status means "no failure yet", and each
 * later step runs only while status is still null. Once the work is done, an audit event is always
 * written with the final status, even after failures.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    
	protected PersonService personService;
	protected GroupService groupService;
	protected DynamicTeamService dynamicTeamService;
        protected ReplacementService replacementService;
        protected OrganizationService organizationService;

	private LicenseComponentRegistry licenseComponentRegistry;

	/**
	 * FindGroups searches for groups matching the specified parameters.
	 * If no parameter is specified, all groups of the organization are returned.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param searchParameters LIST including the fields to search against and parameters to use
	 * 
	 * @return LIST of SoapGroup objects if found
	 */
	@Override
	public FindGroupsReturn FindGroups(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company, 
			GroupSearchParameters searchParameters) {

		String methodName = "FindGroups";
		SoapReturnStatus status = null;
		Collection<SoapGroup> soapGroups = new ArrayList<SoapGroup>();
		status = validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			// An empty company name falls back to the default organization only under a
			// single-tenant license. Under a multi-tenant license the empty name is passed on as
			// it is.
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// webServiceUser cannot be null here, because a null user already set AUTHENTICATION_ERROR
		// above and the status check short-circuits.
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_GROUPS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {

				// This search criteria uses ALL logic (i.e. AND)
				SearchCriteria andCriteria = new HibernateSearchCriteriaImpl();
				// Description and name criteria are combined with AND. The member's teams go into
				// the OR criteria, one IN criterion per team, so a group matches if it owns any of
				// them.
				andCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);

				// This search criteria uses ANY logic (i.e. OR)
				SearchCriteria orCriteria = new HibernateSearchCriteriaImpl();
				orCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

				Collection<Group> groups = new ArrayList<Group>();

				// If all parameters are empty, return the full collection of groups
				if(StringUtility.isEmptyString(searchParameters.getDescription())
								&& StringUtility.isEmptyString(searchParameters.getGroupName())
								&& StringUtility.isEmptyString(searchParameters.getMember())) {
					// With no parameters at all, every coverage in the user's organization is
					// returned without filtering.
					groups = organizationService.getCoveragesInOrg(webServiceUser.getOrganization());
				} else {
					// Append description criterion as 'contains'
					if(!StringUtility.isEmptyString(searchParameters.getDescription())) {
						SearchCriterion criterion = new BasicSearchCriterionImpl();
						criterion.setSearchFieldName(GroupSearchFieldName.DESCRIPTION.getAccessorName());
						criterion.setValue(searchParameters.getDescription());
						// Description matches on a substring, while the group name below must
						// match exactly.
						criterion.setOperator(SearchType.CONTAINS);
						andCriteria.addSearchCriterion(criterion);
					}

					// Append group name criterion
					if(!StringUtility.isEmptyString(searchParameters.getGroupName())) {
						SearchCriterion criterion = new BasicSearchCriterionImpl();
						criterion.setSearchFieldName(GroupSearchFieldName.NAME.getAccessorName());
						criterion.setValue(searchParameters.getGroupName());
						criterion.setOperator(SearchType.EQUALS);
						andCriteria.addSearchCriterion(criterion);
					}

					// Append member criterion as 'can contain'
					if(!StringUtility.isEmptyString(searchParameters.getMember())) {
						Person member = personService.getPersonByTargetNameInOrg(searchParameters.getMember(), organization.getId());

						// The member is looked up by person, the search itself runs on the member's teams
						if(member != null) {
							Set<Team> teams = member.getGroupMemberships();
							if(teams != null) {
								for(Team team : teams) {
									SearchCriterion criterion = new BasicSearchCriterionImpl();

									// Match groups whose owned teams include this team
									criterion.setSearchFieldName("ownedTeams");
									criterion.setValue(team);
									criterion.setOperator(SearchType.IN);
									orCriteria.addSearchCriterion(criterion);
								}
							}
						}
					}
					// The filter runs only if at least one criterion was added. For example, if
					// only a member is given and that person is not found or has no teams, both
					// lists stay empty, groups stays the empty list and the result is
					// EMPTY_RESULT_SET.
					if (!andCriteria.getSearchCriterion().isEmpty()
							|| !orCriteria.getSearchCriterion().isEmpty()) {
						groups = groupService.filterCoverages(webServiceUser.getOrganization(), andCriteria, orCriteria);
					}
				}

				if (groups.isEmpty()) {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				} else {
					for (Group group : groups) {
						soapGroups.add(new SoapGroup(group));
					}
					status = SoapReturnStatus.OK;
				}
			} catch(Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		// The audit event is written for every call, including authentication failures, and its
		// return value becomes the server timestamp in the response. orgId stays null when no
		// organization was resolved.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		// The zero-length array gives toArray its element type. An empty result comes back as an
		// empty array, not null.
		SoapGroup[] g = new SoapGroup[0];
		
		return new FindGroupsReturn(serverTimestamp, status, soapGroups.toArray(g));
	}

	/**
	 * Returns all of the members of the specified group.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param groupName the name of the group to list members for
	 * @param includePersons whether to include the members directly in the group
	 * @param ignoreCoverages whether to search only for teams and ignore coverage schedule members
	 * 
	 * @return the group and its members
	 */
	@Override
	public ListGroupMembersReturn ListGroupMembers(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company, 
			String groupName, Boolean includePersons, Boolean ignoreCoverages) {

		String methodName = "ListGroupMembers";
		SoapReturnStatus status = null;
		Group group = null;

		status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.LIST_GROUP_MEMBERS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {
				group = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);
				if (group == null) {
					status = SoapReturnStatus.GROUP_NOT_FOUND;
				} else {
					status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		// group is null whenever status is not OK. The include and ignore flags are passed through
		// unchanged.
		return new ListGroupMembersReturn(serverTimestamp, status, group, includePersons, ignoreCoverages, dynamicTeamService);
	}

	/**
	 * Finds the Temporary Replacements of the replaced user given in the search parameters.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param searchParameters the user to search Temporary Replacements for
	 * 
	 * @return the results of the Temporary Replacement search
	 */
	@Override
	public FindTemporaryReplacementsReturn FindTemporaryReplacements(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company,
			TemporaryReplacementSearchParameters searchParameters) {

		String methodName = "FindTemporaryReplacements";
		// The temporary replacement operations first check extended licensing, which leaves status
		// null when it passes. Company validation and authentication run only after that.
		SoapReturnStatus status = hasExtendedLicensing();
		Person replacedUser = null;
		if (status == null) {
			status = validateCompany(company.trim());
		}
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_TEMPORARY_REPLACEMENTS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		// Here the timestamp check only runs while status is null, so the first failure reported
		// is kept.
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// If the user is empty or null, return status 'NO_SEARCH_PARAMETERS_SPECIFIED' as there was no search criteria specified
		if(status == null && (searchParameters == null || StringUtility.isEmptyString(searchParameters.getReplacedUser()))) {
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		}

		// Find the User
		if (status == null) {
			try {
				replacedUser = personService.getPersonByTargetNameInOrg(searchParameters.getReplacedUser(), organization.getId());
				if (replacedUser == null) {
					status = SoapReturnStatus.REPLACED_USER_NOT_FOUND;
				} else {
					status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		return new FindTemporaryReplacementsReturn(serverTimestamp, status, replacedUser);
	}

	/**
	 * Deletes the Temporary Replacement with the id given in the search parameters.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param searchParameters the search parameters
	 * 
	 * @return the status of the deletion and the server timestamp
	 */
	@Override
	public DeleteTemporaryReplacementReturn DeleteTemporaryReplacement(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company, 
			TemporaryReplacementDeleteCriteria searchParameters) {

		String methodName = "DeleteTemporaryReplacement";
		SoapReturnStatus status = hasExtendedLicensing();

		if (status == null) {
			status = validateCompany(company.trim());
		}
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_TEMPORARY_REPLACEMENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// If the search parameters are null, return status 'NO_SEARCH_PARAMETERS_SPECIFIED' as there was no search criteria specified
		if (status == null && searchParameters == null) {
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		}

		// Delete the Temporary Replacement
		if (status == null) {
			try {
				VacationReplacement replacement = replacementService.getVacationReplacmentsById(searchParameters.getTemporaryReplacementId());
				// A missing id and a replacement from another organization both give the same
				// status, so the caller cannot tell them apart.
				if (!belongsToOrganization(replacement, organization)){
					status = SoapReturnStatus.NO_TEMPORARY_REPLACEMENTS_DELETED;
				}else{
					// OK is set before the delete call. If the delete throws, the catch below
					// replaces it with UNKNOWN_APPLICATION_ERROR.
					status = SoapReturnStatus.OK;
					// The delete call takes the id as a string.
					replacementService.deleteVacationReplacement(String.valueOf(searchParameters.getTemporaryReplacementId()));
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		return new DeleteTemporaryReplacementReturn(status, serverTimestamp);
	}

	/**
	 * Updates the Temporary Replacement with the given id.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param temporaryReplacementId the id of the Temporary Replacement to update
	 * @param replacementUser the user who takes over during the Temporary Replacement
	 * @param group the group for the Temporary Replacement
	 * @param allGroups for all groups
	 * @param startTimestamp the date and time the Temporary Replacement will start
	 * @param endTimestamp the date and time the Temporary Replacement will end
	 * 
	 * @return the id of the updated Temporary Replacement, which is new if its type changed
	 */
	@Override
	public UpdateTemporaryReplacementReturn UpdateTemporaryReplacement(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company, 
			Long temporaryReplacementId, String replacementUser, String group, Boolean allGroups,
			String startTimestamp, String endTimestamp) {

		String methodName = "UpdateTemporaryReplacement";
		SoapReturnStatus status = hasExtendedLicensing();

		if (status == null) {
			status = validateCompany(company.trim());
		}
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_TEMPORARY_REPLACEMENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// Create a Date from the replacement start string
		Date startDate = getDateFromString(startTimestamp);
		if (status == null && !StringUtility.isEmptyString(startTimestamp) && startDate == null) {
			status = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}

		// Create a Date from the replacement end string
		Date endDate = getDateFromString(endTimestamp);
		if (status == null && !StringUtility.isEmptyString(endTimestamp) && endDate == null) {
			status = SoapReturnStatus.INVALID_END_TIMESTAMP;
		}

		// Get Temporary Replacement and try to update
		if (status == null) {
			try {
				VacationReplacement vacation = replacementService.getVacationReplacmentsById(temporaryReplacementId);
				// A missing replacement and one whose vacationer is in another organization are
				// both reported as an invalid id.
				if (!belongsToOrganization(vacation, organization)) {
					status = SoapReturnStatus.INVALID_TEMPORARY_REPLACEMENT_ID;
				}else{
					Person replacedUser = vacation.getVacationer();
					Person replacementUserObj = null;
					Group groupObj = null;
					// An empty replacement user name keeps the current replacement person.
					if (!StringUtility.isEmptyString(replacementUser)){
						replacementUserObj = personService.getPersonByTargetNameInOrg(replacementUser,organization.getId());
						if (replacementUserObj == null) {
							status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
						}
					}

					// The group lookup is skipped when all groups are requested or no group name
					// is given. The group is looked up in the replaced user's organization, and
					// the replaced user must be one of its workers.
					if (status == null && !allGroups && !StringUtility.isEmptyString(group)){
						groupObj = groupService.getCoverageByTargetName(replacedUser.getOrganization(), group);
						if (groupObj == null) {
							status = SoapReturnStatus.GROUP_NOT_FOUND;
						}else{
							if (!groupObj.hasWorker(replacedUser)){
								status = SoapReturnStatus.REPLACED_USER_NOT_MEMBER_OF_GROUP;
							}
						}
					}

					// A missing start or end keeps the current period's value, so a caller can
					// move just one end. The cast assumes the stored replacement is a
					// VacationReplacementImpl.
					if (startDate == null){
						startDate = ((VacationReplacementImpl)vacation).getReplacementPeriod().getStartDate();
					}
					if (endDate == null){
						endDate = ((VacationReplacementImpl)vacation).getReplacementPeriod().getEndDate();
					}
					// The end must be strictly after the start. For example, start 10:00 and end
					// 10:00 is rejected as INVALID_PERIOD.
					if (status == null && startDate!=null && endDate!=null && endDate.compareTo(startDate)<=0){
						status = SoapReturnStatus.INVALID_PERIOD;
					}

					// Attempt save
					if (status == null){
						VacationReplacement newReplacement = vacation;
						if (replacementUserObj != null){
							// The fetched object is changed in memory before validation, and it is
							// saved only if every check passes.
							vacation.setReplacement(replacementUserObj);
						}
						Period replacementPeriod = new Period(new DateTime(startDate), new DateTime(endDate));
						((VacationReplacementImpl)vacation).setReplacementPeriod(new DateRangeImpl(replacementPeriod));

						// Validate proposed Temporary Replacement before applying
						TemporaryReplacementView viewBean = new TemporaryReplacementView(vacation, personService);
						// This check runs after the new replacement user and period are set on the
						// object, so it sees the proposed state. If it fails, nothing is saved
						// here.
						if (viewBean.hasCircularDependencies()) {
							status = SoapReturnStatus.CIRCULAR_REFERENCE;
						}

						// Replace the Temporary Replacement with a new one when its type changes
						if (status == null){

							// Pick the replacement of the requested type
							if (allGroups && vacation.getType().equals(VacationReplacementCategory.COVERAGE)){
								newReplacement = new GlobalVacationReplacementImpl();
							}else if (groupObj != null && vacation.getType().equals(VacationReplacementCategory.GLOBAL)){
								newReplacement = new CoverageVacationReplacementImpl();
								((CoverageVacationReplacementImpl)newReplacement).setCoverage(groupObj);
							}

							// The type changed, so move the data over to the new replacement
							if (!vacation.getType().equals(newReplacement.getType())){
								newReplacement.setName(vacation.getName());
								newReplacement.setReplacement(vacation.getReplacement());
								newReplacement.setVacationer(vacation.getVacationer());
								((VacationReplacementImpl)newReplacement).setReplacementPeriod(new DateRangeImpl(replacementPeriod));
								replacedUser.removeVacationReplacement(vacation);
								replacedUser.addVacationReplacement(newReplacement);
								replacementService.saveOrUpdateVacationReplacement(newReplacement);
								// The returned id changes whenever the replacement type changes.
								temporaryReplacementId=((VacationReplacementImpl)newReplacement).getId();
								personService.saveOrUpdatePerson(replacedUser);
							}else{
								// Same type: the existing replacement is saved in place and the
								// returned id is unchanged.
								replacementService.saveOrUpdateVacationReplacement(vacation);
							}

							status = SoapReturnStatus.OK;
						}
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		// On any failure the id sent in the request is returned unchanged.
		return new UpdateTemporaryReplacementReturn(serverTimestamp, temporaryReplacementId, status);
	}

	/**
	 * Returns whether the given Temporary Replacement exists and its replaced user is in the given organization.
	 */
	private boolean belongsToOrganization(VacationReplacement replacement, Organization organization) {
		// False for a missing replacement, a missing organization, or an organization without an
		// id.
		if (replacement == null || organization == null || organization.getId() == null) {
			return false;
		}
		Person vacationer = replacement.getVacationer();
		// A vacationer with no organization never matches. Ids are compared with equals because
		// they are boxed Long values, and == would compare object identity.
		return vacationer != null && vacationer.getOrganization() != null
				&& organization.getId().equals(vacationer.getOrganization().getId());
	}
}
