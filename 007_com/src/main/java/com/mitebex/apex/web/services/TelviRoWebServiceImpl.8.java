package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.DeleteDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * SOAP entry points. Each call checks licensing, company, authentication, service denial and
 * client timestamp, then runs its operation and always writes an audit event. A null status means
 * no check has failed yet. Each later step runs only while status is null, so the first failing
 * check decides the returned status.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected PersonService personService;
    protected GroupService groupService;
    protected SubscriptionService subscriptionService;
    protected OrganizationService organizationService;
    protected DeviceService deviceService;
    protected AccessService accessService;

    private LicenseComponentRegistry licenseComponentRegistry;

    @Override
    public DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceTimeframeDeleteParameters searchParameters) {
        String methodName = "DeleteDeviceTimeframe";
        // Null here means the licence allows these extended operations. Any non-null value is
        // returned as-is after auditing.
        SoapReturnStatus status = hasExtendedLicensing();
        if (null == status) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            // A blank company falls back to the default organization only on a single-tenant
            // licence. On a multi-tenant licence the blank name is passed on unchanged.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DEVICE_TIMEFRAME.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Parsed even after an earlier failure, so the audit event can still carry the client
        // time. A blank timestamp yields no client time and is not an error.
        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (null == status && StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceTimeframeIdentifier())) || StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceIdentifier()))) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if (null == status) {
            try {
                Device device = deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
                if (device == null) {
                    status = SoapReturnStatus.NO_SUCH_DEVICE;
                } else {
                    // The rule is looked up by id alone. Whether it belongs to this device is
                    // checked separately below.
                    DateRule dateRule = groupService.getRule(searchParameters.getDeviceTimeframeIdentifier());

                    if (dateRule == null) {
                        status = SoapReturnStatus.NO_SUCH_DEVICE_TIMEFRAME;

                    } else {
                        // A rule that exists but is not attached to this device deletes nothing
                        // and reports NO_DEVICE_TIMEFRAMES_DELETED.
                        if (device.hasTimeframeRule(dateRule)) {
                            // A device must keep at least one included rule. With exactly one,
                            // removal is refused as UNDELETEABLE_DEVICE_TIMEFRAME.
                            if (device.getDeviceTimeframe().getIncludedRules().size() > 1) {
                                device.removeInclusiveRule(dateRule.getId());
                                status = SoapReturnStatus.OK;
                            } else {
                                status = SoapReturnStatus.UNDELETEABLE_DEVICE_TIMEFRAME;
                            }
                        } else {
                            status = SoapReturnStatus.NO_DEVICE_TIMEFRAMES_DELETED;
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure in lookup or removal is reported as UNKNOWN_APPLICATION_ERROR rather
                // than thrown to the SOAP caller.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // prepare audit event logging and return data
        Long orgId = null;
        // The organization stays null when an early check failed, and the audit event is then
        // written with a null org id.
        if (organization != null) {
            orgId = organization.getId();
        }
        // Every request is audited, whatever its outcome. The server timestamp returned to the
        // client comes from that audit event.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteDeviceTimeframeReturn(serverTimestamp, status);
    }

    @Override
    public OrderDevicesReturn OrderDevices(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, SoapOrderDevices devices) {
        String methodName = "OrderDevices";
        SoapReturnStatus status = hasExtendedLicensing();
        if (null == status) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.ORDER_DEVICES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (null == status && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (null == status) {

            try {
                // The owner is resolved by target name within the caller's company only.
                Person deviceOwner = personService.getPersonByTargetNameInOrg(owner, organization.getId());
                if (deviceOwner != null) {
                    List<Long> soapDeviceIds = new ArrayList<>();
                    List<Integer> ordinals = new ArrayList<>();
                    // The first invalid entry stops the loop. Its status is kept and no order is
                    // saved.
                    for (SoapOrderDevice soapOrderDevice : devices.getDevice()) {
                        // Every listed device must already belong to the owner. An identifier that
                        // does not parse as an int throws, which the outer catch reports as
                        // UNKNOWN_APPLICATION_ERROR.
                        if (!deviceOwner.hasOwnedDevice(Integer.parseInt("" + soapOrderDevice.getIdentifier()))) {
                            status = SoapReturnStatus.INVALID_DEVICE;
                            break;
                        }

                        // Orders must lie in 1..n, where n is the number of listed devices, with
                        // no repeats. This makes them a permutation of 1..n. Example: 3 devices
                        // may use 2,3,1 but not 1,1,3 or 0,1,2.
                        if (soapOrderDevice.getOrder() < 1 || soapOrderDevice.getOrder() > devices.getDevice().length || ordinals.contains(soapOrderDevice.getOrder())) {
                            status = SoapReturnStatus.INVALID_ORDER;
                            break;
                        }

                        soapDeviceIds.add(Long.valueOf(soapOrderDevice.getIdentifier()));
                        ordinals.add(soapOrderDevice.getOrder());
                    }

                    if (null == status) {
                        List<Long> ownedDeviceIds = deviceOwner.getOwnedDeviceIds();

                        // Every device the owner has must be listed. Together with the ownership
                        // check above, the request must cover the owner's whole device set.
                        if (!soapDeviceIds.containsAll(ownedDeviceIds)) {
                            status = SoapReturnStatus.MISSING_DEVICE;
                        } else {
                            // After sorting, the ordinals are 1..n. Because they are unique, each
                            // pass of the inner loop matches exactly one device, so i ends at n
                            // with no gaps. Example: orders {A:2, B:3, C:1} give [C, A, B].
                            Collections.sort(ordinals);
                            String[] orderedDeviceIds = new String[devices.getDevice().length];
                            int i = 0;
                            for (int order : ordinals) {
                                for (SoapOrderDevice soapOrderDevice : devices.getDevice()) {
                                    if (soapOrderDevice.getOrder() == order) {
                                        orderedDeviceIds[i++] = "" + soapOrderDevice.getIdentifier();
                                    }
                                }
                            }
                            // The array position is the new device order passed to the person
                            // service.
                            personService.setOrderForPersonsDevices(deviceOwner, orderedDeviceIds);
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

        // prepare audit event logging and return data
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new OrderDevicesReturn(serverTimestamp, status);
    }

    @Override
    public FindPhoneLoginReturn FindPhoneLogin(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName) {
        String methodName = "FindPhoneLogin";
        SoapReturnStatus status = hasExtendedLicensing();
        String phoneLogin = null;

        if (null == status) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PHONE_LOGIN.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (null == status && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (null == status) {
            try {
                // The target is resolved within the caller's company, not by name across all
                // organizations.
                Person targetPerson = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
                if (targetPerson == null) {
                    status = SoapReturnStatus.INVALID_PERSON;

                } else if (targetPerson.getPhoneCredential() == null) {
                    status = SoapReturnStatus.NO_PHONE_LOGIN;

                } else {
                    // phoneLogin stays null for every status other than OK.
                    phoneLogin = targetPerson.getPhoneLogin();
                    status = SoapReturnStatus.OK;
                }

            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // prepare audit event logging and return data
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new FindPhoneLoginReturn(serverTimestamp, status, phoneLogin);
    }

    @Override
    public UpdatePhoneCredentialsReturn UpdatePhoneCredentials(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName, SoapPhoneCredentials phoneCredentials) {
        // The audit event records this operation under this name, not under the SOAP operation
        // name.
        String methodName = "UpdatePhoneLogin";
        SoapReturnStatus status = hasExtendedLicensing();

        if (null == status) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_PHONE_CREDENTIALS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (null == status && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (null == status) {
            try {
                Person targetPerson = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
                if (targetPerson == null) {
                    status = SoapReturnStatus.INVALID_PERSON;

                } else if (Long.parseLong(phoneCredentials.getLogin()) <= 0) {
                    status = SoapReturnStatus.INVALID_LOGIN;

                } else if (Long.parseLong(phoneCredentials.getPassword()) <= 0) {
                    status = SoapReturnStatus.INVALID_PASSWORD;

                } else {
                    targetPerson.setPhoneLogin(phoneCredentials.getLogin());
                    targetPerson.setPhonePassword(phoneCredentials.getPassword());

                    // The inner catch turns any save failure into PHONE_LOGIN_EXISTS, so the
                    // failure does not reach the outer catch and become UNKNOWN_APPLICATION_ERROR.
                    try {
                        targetPerson = personService.saveOrUpdatePerson(targetPerson);
                    } catch (Exception e) {
                        status = SoapReturnStatus.PHONE_LOGIN_EXISTS;
                    }

                    // Status is still null here only when the save succeeded.
                    if (null == status) {
                        status = SoapReturnStatus.OK;
                    }
                }

            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // prepare audit event logging and return data
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdatePhoneCredentialsReturn(serverTimestamp, status);
    }


    @Override
    public QuerySubscriptionReturn QuerySubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String subscriptionDomainName, QuerySubscriptionSearchParameters searchParameters) {
        String methodName = "QuerySubscription";		
        SoapReturnStatus status = hasExtendedLicensing();
        List<Subscription> subscriptions = null;
		
        if (null == status) {
            status = validateCompany(company.trim());
        }
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_SUBSCRIPTION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (null == status && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        // A blank domain name fails before any domain lookup is attempted.
        if (null == status && StringUtility.isEmptyString(subscriptionDomainName)) {
            status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
        }
        
        // At least one of predicates, recipients or supervisors must be supplied. Supplying any
        // one of them is enough.
        if (null == status && searchParameters.getPredicates() == null && searchParameters.getRecipients() == null && searchParameters.getSupervisors() == null) {
            status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
        }
        
        if (null == status) {
            try {
            	List<Person> supervisors = new ArrayList<>();
            	List<Recipient> recipients = new ArrayList<>();
            	// From here on, the organization is the authenticated user's own. Domain,
            	// supervisor and recipient lookups and the audit org id all use it instead of the
            	// organization found by company name.
            	organization = webServiceUser.getOrganization();
            	SubscriptionDomain subscriptionDomain = subscriptionService.getSubscriptionDomainByName(organization, subscriptionDomainName);
            	if (subscriptionDomain == null) {
            		status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NOT_FOUND;
            	}
            	
            	// When no supervisors are given, the list stays empty and is passed on as an empty
            	// filter.
            	if (null == status && searchParameters.getSupervisors() != null && searchParameters.getSupervisors().getSupervisor() != null) {
            		// The first unknown supervisor target name stops the search with
            		// INVALID_SUPERVISOR_TARGETNAME.
            		for (SoapSupervisor target : searchParameters.getSupervisors().getSupervisor()) {
            			Person supervisor = personService.getPersonByTargetNameInOrg(target.getTargetName(), organization.getId());
            			if (supervisor == null) {
            				status = SoapReturnStatus.INVALID_SUPERVISOR_TARGETNAME;
            				break;
            			}
            			supervisors.add(supervisor);
            		}
            	}
            	
            	if (null == status && searchParameters.getRecipients() != null && searchParameters.getRecipients().getRecipient() != null) {
            		// The first unknown recipient target name stops the search with
            		// INVALID_RECIPIENT_TARGETNAME.
            		for (SoapRecipient target : searchParameters.getRecipients().getRecipient()) {
            			Recipient recipient = accessService.getRecipientByTargetName(webServiceUser.getOrganization(), target.getTargetName());
            			if (recipient == null) {
            				status = SoapReturnStatus.INVALID_RECIPIENT_TARGETNAME;
            				break;
            			}
            			recipients.add(recipient);
            		}
            	}
            	
            	if (null == status) {
            		// Default pagination settings are used. The result is whatever page those
            		// defaults select.
            		PaginationSettings paginationSettings = new PaginationSettings();
            		subscriptions = subscriptionService.getPageOfRelatedSubscriptions(subscriptionDomain, searchParameters.predicatesAsHashMap(), paginationSettings, recipients, supervisors, true).getSubscriptions();
            		
            		// A query that matches nothing reports EMPTY_RESULT_SET instead of OK, but
            		// still returns the empty list.
            		if (subscriptions.isEmpty()) {
            			status = SoapReturnStatus.EMPTY_RESULT_SET;
            		} else {
            			status = SoapReturnStatus.OK;
            		}
            	}
            	
            } catch (Exception e) {
                // subscriptions stays null on failure, so the return carries no list for error
                // statuses other than EMPTY_RESULT_SET.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        // prepare audit event logging and return data
    	Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new QuerySubscriptionReturn(serverTimestamp, status, subscriptions);
    }
}
