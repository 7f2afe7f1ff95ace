package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.web.soap.DeleteSubscriptionReturn;
import com.mitebex.apex.web.soap.DeleteSubscriptionSearchCriteria;
import com.mitebex.apex.web.soap.FindPhoneLoginReturn;
import com.mitebex.apex.web.soap.OrderDevicesReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionSearchParameters;
import com.mitebex.apex.web.soap.SoapOrderDevice;
import com.mitebex.apex.web.soap.SoapOrderDevices;
import com.mitebex.apex.web.soap.SoapPhoneCredentials;
import com.mitebex.apex.web.soap.SoapRecipient;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.UpdatePhoneCredentialsReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * SOAP operations that share one pipeline: licensing, company, authentication, per-operation
 * permission, client timestamp, then the operation itself. Each step runs only while status is
 * still null, so the first failure wins and is the status that gets audited and returned.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

	/**
	 * Supplies every service and check used below; it must be set before any operation is called,
	 * since each one dereferences it first.
	 */
	protected WebServiceHelper webServiceHelper;

	/**
	 * Change the order of the devices for a given person.
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param owner The name of the User/Group/Resource/Custom Contact for which the device order is to change
	 * @param devices The devices of the owner, each with its identifier and new order
	 * @return OrderDevicesReturn the return object containing the result of the web service call
	 */
	@Override
	public OrderDevicesReturn OrderDevices(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String owner,
			SoapOrderDevices devices) {

		final String methodName = "OrderDevices";

		// A non-null result means the license rejects the call; every later step is then skipped.
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			// An empty company falls back to the default organization only on a single-tenant
			// license. On a multi-tenant license the empty name is passed on as it stands.
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		// A null user means the credentials did not match for this company. This check comes
		// before the permission check so that the next line never dereferences a null user.
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Permission is checked per operation name, so a user can be allowed some operations and
		// denied others.
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ORDER_DEVICES.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		// An empty timestamp is accepted and leaves clientTime null; only a non-empty value that
		// fails to parse is rejected. clientTime is parsed even after an earlier failure so the
		// audit can still record it.
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// A failure in this block, such as a null organization or an unparsable device identifier,
		// ends up in the catch as UNKNOWN_APPLICATION_ERROR.
		if (status == null) {
			try {
				//Validate the owner
				Person deviceOwner = webServiceHelper.personService.getPersonByTargetNameInOrg(owner, organization.getId());
				if (deviceOwner != null) {

					List<Long> soapDeviceIds = new ArrayList<Long>();
					List<Integer> ordinals = new ArrayList<Integer>();

					//First we have to validate that all the device ids are
					//owned by the owner and that the order has no duplicates and
					//lies between 1 and the number of devices.
					for (SoapOrderDevice soapOrderDevice : devices.getDevice()) {
						// The identifier must parse as an int; a non-numeric or out-of-range value
						// throws and is reported as UNKNOWN_APPLICATION_ERROR, not INVALID_DEVICE.
						if (!deviceOwner.hasOwnedDevice(Integer.parseInt(soapOrderDevice.getIdentifier()+""))) {
							status = SoapReturnStatus.INVALID_DEVICE;
							break;
						}

						// Orders must be unique and lie in 1..n, where n is the number of
						// submitted devices, so they form a permutation of 1..n. For example, with
						// three devices, orders 2, 3, 1 pass, but 1, 1, 2 or 1, 2, 4 fail.
						if (soapOrderDevice.getOrder() < 1 || soapOrderDevice.getOrder() > devices.getDevice().length || ordinals.contains(soapOrderDevice.getOrder())) {
							status = SoapReturnStatus.INVALID_ORDER;
							break;
						}

						soapDeviceIds.add(Long.valueOf(soapOrderDevice.getIdentifier()));
						ordinals.add(soapOrderDevice.getOrder());
					}

					if (status == null) {
						//next we have to validate that all owned devices are represented
						//in the devices
						List<Long> ownedDeviceIds = deviceOwner.getOwnedDeviceIds();
						// Together with the ownership check above, this means no owned device can
						// be left out of the new order.
						if (!soapDeviceIds.containsAll(ownedDeviceIds)) {
							status = SoapReturnStatus.MISSING_DEVICE;
						} else {
							//This is the valid case. At this point
							//the number of device ids and ordinals are the same

							//create the array in the correct order
							Collections.sort(ordinals);
							// Because the orders are a permutation of 1..n, each sorted order
							// matches exactly one device and every slot gets filled. For example,
							// A with order 2 and B with order 1 give ["B", "A"].
							String[] orderedDeviceIds = new String[devices.getDevice().length];

							int i = 0;
							for (int order : ordinals) {
								for (SoapOrderDevice soapOrderDevice : devices.getDevice()) {
									if (soapOrderDevice.getOrder() == order) {
										orderedDeviceIds[i++] = soapOrderDevice.getIdentifier()+"";
									}
								}
							}

							// This is called only after all validation has passed, so a rejected
							// request never changes the stored order.
							webServiceHelper.personService.setOrderForPersonsDevices(deviceOwner, orderedDeviceIds);

							status = SoapReturnStatus.OK;
						}
					}
				} else {

					status = SoapReturnStatus.INVALID_OWNER;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// orgId stays null when the call failed before the organization was resolved, or when the
		// name matched no organization.
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		// An audit event is written for every call, including failed ones. Its timestamp is the
		// server timestamp returned to the caller.
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new OrderDevicesReturn(serverTimestamp, status);
	}


	/**
	 * Retrieve the phone login associated with a given User/Group/Resource/Custom Contact
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param targetName The name of the User/Group/Resource/Custom Contact for look up.
	 * @return FindPhoneLoginReturn the return object containing the result of the web service call
	 */
	@Override
	public FindPhoneLoginReturn FindPhoneLogin(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String targetName) {

		final String methodName = "FindPhoneLogin";

		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		String phoneLogin = null;

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PHONE_LOGIN.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}


		if (status == null) {
			try {
				//Validate targetName and fetch person phone login if exists
				Person targetPerson = webServiceHelper.personService.getPersonByTargetNameInOrg(targetName, organization.getId());
				if (targetPerson == null) {
					status = SoapReturnStatus.INVALID_PERSON;
				} else if (targetPerson.getPhoneCredential() == null) {
					status = SoapReturnStatus.NO_PHONE_LOGIN;
				} else {
					phoneLogin = targetPerson.getPhoneLogin();
					status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new FindPhoneLoginReturn(serverTimestamp, status, phoneLogin);
	}


	/**
	 * Change the phone credentials associated with a given User/Group/Resource/Custom Contact.
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param targetName The name of the User/Group/Resource/Custom Contact for look up.
	 * @param phoneCredentials The phone login and password to be assigned to the targetName.
	 * @return UpdatePhoneCredentialsReturn the return object containing the result of the web service call
	 */
	@Override
	public UpdatePhoneCredentialsReturn UpdatePhoneCredentials(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String targetName,
			SoapPhoneCredentials phoneCredentials) {

		// The audit records this operation under this name, which differs from the operation name
		// UpdatePhoneCredentials.
		final String methodName = "UpdatePhoneLogin";

		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_PHONE_CREDENTIALS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {

				//Validate targetName and the new numeric phone credentials
				Person targetPerson = webServiceHelper.personService.getPersonByTargetNameInOrg(targetName, organization.getId());
				if (targetPerson == null) {
					status = SoapReturnStatus.INVALID_PERSON;
				} else if (Long.parseLong(phoneCredentials.getLogin()) <= 0) {
					status = SoapReturnStatus.INVALID_LOGIN;
				} else if (Long.parseLong(phoneCredentials.getPassword()) <= 0) {
					status = SoapReturnStatus.INVALID_PASSWORD;
				} else {

					// Both values are set before the save, so a failed save still leaves them on
					// this in-memory person.
					targetPerson.setPhoneLogin(phoneCredentials.getLogin());
					targetPerson.setPhonePassword(phoneCredentials.getPassword());

					// Any failure while saving is reported as PHONE_LOGIN_EXISTS, whatever its
					// cause.
					try {
						targetPerson = webServiceHelper.personService.saveOrUpdatePerson(targetPerson);
					} catch (Exception e) {
						status = SoapReturnStatus.PHONE_LOGIN_EXISTS;
					}

					// status is still null here only when the save succeeded.
					if (status == null) {
						status = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new UpdatePhoneCredentialsReturn(serverTimestamp, status);
	}


	/**
	 * Retrieve the subscriptions associated with a given set of predicates, recipients and supervisors.
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param subscriptionDomainName The name of the subscription domain that contains the subscriptions.
	 * @param searchParameters The filters under which the subscriptions will be searched.
	 * @return QuerySubscriptionReturn the return object containing the result of the web service call
	 */
	@Override
	public QuerySubscriptionReturn QuerySubscription(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String subscriptionDomainName,
			QuerySubscriptionSearchParameters searchParameters) {

		final String methodName = "QuerySubscription";

		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		List<Subscription> subscriptions = null;

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_SUBSCRIPTION.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		//Validate subscription domain name
		if (status == null && StringUtility.isEmptyString(subscriptionDomainName)) {
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
		}

		//At least one parameter has to be provided
		if (status == null			&&
			searchParameters.getPredicates() == null &&
			searchParameters.getRecipients() == null &&
			searchParameters.getSupervisors() == null) {

			status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
		}

		if (status == null) {
			try {
				List<Person> supervisors = new ArrayList<Person>();
				List<Recipient> recipients = new ArrayList<Recipient>();

				// From here on, lookups use the authenticated user's organization instead of the
				// one looked up by company name. The audit's orgId then comes from this
				// organization as well.
				organization = webServiceUser.getOrganization();
				SubscriptionDomain subscriptionDomain = webServiceHelper.subscriptionService.getSubscriptionDomainByName(organization, subscriptionDomainName);
				if (subscriptionDomain == null) {
					status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NOT_FOUND;
				}

				// Supervisors are resolved within the organization. The first unknown target name
				// stops the search and rejects the whole request.
				if (status == null &&
						searchParameters.getSupervisors() != null &&
						searchParameters.getSupervisors().getSupervisor() != null) {

					//Validate all supervisor targetNames
					for (SoapSupervisor target : searchParameters.getSupervisors().getSupervisor()) {
						Person supervisor = webServiceHelper.personService.getPersonByTargetNameInOrg(target.getTargetName(), organization.getId());
						if (supervisor == null) {
							status = SoapReturnStatus.INVALID_SUPERVISOR_TARGETNAME;
							break;
						}

						//If this supervisor is valid, store it for search criteria
						supervisors.add(supervisor);
					}
				}

				if (status == null &&
						searchParameters.getRecipients() != null &&
						searchParameters.getRecipients().getRecipient() != null) {

					//Validate all recipient targetNames
					for (SoapRecipient target : searchParameters.getRecipients().getRecipient()) {
						// Recipients are resolved through the access service instead of the person
						// service. The first unknown target name rejects the whole request.
						Recipient recipient = webServiceHelper.accessService.getRecipientByTargetName(
								webServiceUser.getOrganization(),
								target.getTargetName());
						if (recipient == null) {
							status = SoapReturnStatus.INVALID_RECIPIENT_TARGETNAME;
							break;
						}

						//If this recipient is valid, store it for search criteria
						recipients.add(recipient);
					}
				}

				if (status == null) {
					// The query returns a single page fetched with default pagination settings.
					PaginationSettings paginationSettings = new PaginationSettings();

					subscriptions = webServiceHelper.subscriptionService.getPageOfRelatedSubscriptions(
							subscriptionDomain,
							searchParameters.predicatesAsHashMap(),
							paginationSettings,
							recipients,
							supervisors,
							true).getSubscriptions();
					// An empty page is reported as EMPTY_RESULT_SET and returned as an empty list.
					// subscriptions stays null only when an earlier step failed.
					if (subscriptions.isEmpty()) {
						status = SoapReturnStatus.EMPTY_RESULT_SET;
					} else {
						status = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}

		}

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new QuerySubscriptionReturn(serverTimestamp, status, subscriptions);
	}


	/**
	 * Delete subscription(s) depending on the search criteria.
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param searchParameters The filters under which the subscriptions will be searched.
	 * @return DeleteSubscriptionReturn the return object containing the result of the web service call
	 */
	@Override
	public DeleteSubscriptionReturn DeleteSubscription(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			DeleteSubscriptionSearchCriteria searchParameters) {

		final String methodName = "DeleteSubscription";

		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		SubscriptionDomain subscriptionDomain = null;
		Subscription subscription = null;

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_SUBSCRIPTION.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		//At least one parameter has to be provided
		if (status == null && StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier()) && StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {

			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		}

		//Only one parameter can be provided
		if (status == null && !StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier()) && !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {

			status = SoapReturnStatus.BOTH_SEARCH_PARAMETERS_SPECIFIED;
		}

		if (status == null) {
			try {
				//delete the single subscription if an identifier is provided
				if (!StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier())) {
					subscription = webServiceHelper.subscriptionService.getSubscriptionInOrg(Long.parseLong(searchParameters.getSubscriptionIdentifier()), organization.getId());
					// A missing subscription, one outside the organization, or one already marked
					// deleted all give NO_SUBSCRIPTIONS_DELETED.
					if (subscription != null && !subscription.getIsDeleted()) {
						Collection<String> subIds = new ArrayList<String>();
						subIds.add(String.valueOf(subscription.getId()));
						webServiceHelper.subscriptionService.removeSubscriptions(subIds);
						status = SoapReturnStatus.OK;
					} else {
						status = SoapReturnStatus.NO_SUBSCRIPTIONS_DELETED;
					}
				}

				// The status guard keeps the two delete paths exclusive, although the checks above
				// already allow only one parameter.
				if (status == null && !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {
					// The domain is resolved in the web service user's organization, while the
					// identifier path uses the organization looked up by company name.
					subscriptionDomain = webServiceHelper.subscriptionService.getSubscriptionDomainByName(webServiceUser.getOrganization(), searchParameters.getSubscriptionDomainName());
					if (subscriptionDomain == null) {
						status = SoapReturnStatus.UNKNOWN_SUBSCRIPTION_DOMAIN;
					} else {
						Collection<Subscription> subscriptions = subscriptionDomain.getSubscriptions();
						Collection<String> subscriptionIds = new ArrayList<String>();
						for (Subscription aSub : subscriptions) {
							// Subscriptions already marked deleted are skipped, so only active
							// ones are removed and counted.
							if (!aSub.getIsDeleted()) {
								subscriptionIds.add(String.valueOf(aSub.getId()));
							}
						}
						//A domain without active subscriptions reports NO_SUBSCRIPTIONS_DELETED.
						if (subscriptionIds.size() > 0) {
							webServiceHelper.subscriptionService.removeSubscriptions(subscriptionIds);
							status = SoapReturnStatus.OK;
						} else {
							status = SoapReturnStatus.NO_SUBSCRIPTIONS_DELETED;
						}
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new DeleteSubscriptionReturn(serverTimestamp, status);
	}

}
