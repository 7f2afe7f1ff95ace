package com.mitebex.apex.web.services;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.web.soap.AddDeviceReturn;
import com.mitebex.apex.web.soap.DeviceParameters;
import com.mitebex.apex.web.soap.FindPriorityThresholdsReturn;
import com.mitebex.apex.web.soap.FindUserServiceProviderReturn;
import com.mitebex.apex.web.soap.SoapDevice;
import com.mitebex.apex.web.soap.SoapDeviceUtil;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.UpdateDeviceReturn;
import com.mitebex.apex.web.soap.UserServiceProviderSearchParameters;
import com.mitebex.foundation.utility.StringUtility;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * SOAP entry points. Each operation runs its checks in a fixed order, and every check is guarded
 * by status == null, so the first failure found is the one reported and later checks never
 * overwrite it. Every call ends in an audit event, whether it succeeded or failed.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

	/**
	 * Supplies the services, license registry and audit logging that all operations use.
	 */
	protected WebServiceHelper webServiceHelper;

	@Override
	public FindUserServiceProviderReturn FindUserServiceProvider(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, com.mitebex.apex.web.soap.UserServiceProviderSearchParameters searchParameters) {
		String methodName = "FindUserServiceProvider";
		SoapReturnStatus status = null;
		List<OrgUserServiceProvider> ogrUserServiceProviders = null;
		// A non-null result here skips authentication and organization lookup entirely, leaving
		// organization null, so the audit event is written with a null org id.
		status = webServiceHelper.validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			//No Company Code is Specified and No multi Tenant License
			if(StringUtility.isEmptyString(company) && ! webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()){
				// Only a single-tenant license may omit the company. The default organization's
				// name is then used for both authentication and the organization lookup below.
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// webServiceUser is non-null whenever status is still null here, because a null user has
		// already set AUTHENTICATION_ERROR.
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_USER_SERVICE_PROVIDER.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		// Parsed before the status check so clientTime is available to the audit event even on
		// failure. An empty timestamp is accepted; only a non-empty one that fails to parse is
		// rejected.
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {
                DeviceType deviceType = null; 
				
				// an unknown or missing device type leaves deviceType null
				try {
				    // Upper-casing lets "voice" match VOICE. A null type or an unknown name
				    // throws, which is caught and treated as no type.
				    deviceType = DeviceType.valueOf(searchParameters.getDeviceType().toUpperCase());
				} catch (Exception e) {
				    deviceType = null;	
				}
				
				//returning the default list of provider for the organization for the given type
				if (deviceType != null) {
				    // Scoped to the authenticated user's organization, not to the organization
				    // looked up by company name.
				    ogrUserServiceProviders = webServiceHelper.organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(),deviceType);
				}
				
				//return no data found (invalid usp **type** ,empty) or ok.
				if (ogrUserServiceProviders == null) {
                    status = SoapReturnStatus.INVALID_DEVICE_TYPE;
                } else if (ogrUserServiceProviders.isEmpty()) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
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
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "FindUserServiceProvider", status, clientTime, clientIP, clientOSUser, orgId);
		return new FindUserServiceProviderReturn(serverTimestamp, status, ogrUserServiceProviders);
	}

	@Override
	public FindPriorityThresholdsReturn FindPriorityThresholds(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {
		String methodName = "FindPriorityThresholds";
		SoapReturnStatus status = null;
		NotificationPriority[] notificationPriorities = null;
		status = webServiceHelper.validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			//No Company Code is Specified and No multi Tenant License
			if(StringUtility.isEmptyString(company) && ! webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()){
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PRIORITY_THRESHOLDS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {
				// The priority list does not depend on the organization; organization is only used
				// for the audit event.
				notificationPriorities = NotificationPriority.getDisplayValues();
				status = SoapReturnStatus.OK;
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "FindPriorityThresholds", status, clientTime, clientIP, clientOSUser, orgId);
		return new FindPriorityThresholdsReturn(serverTimestamp, status, notificationPriorities);
	}

	@Override
	public AddDeviceReturn AddDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, DeviceParameters device) {
		String methodName = "AddDevice";
		SoapReturnStatus status = null;
		Device newDevice = null;
		status = webServiceHelper.validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			//No Company Code is Specified and No multi Tenant License
			if(StringUtility.isEmptyString(company) && ! webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()){
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		// If the admin settings are enabled to use country codes, then we need to reject add requests
		if (status == null && webServiceHelper.deviceService.isTextPhoneUsingCountryCode()) {
			status = SoapReturnStatus.INVALID_WEB_SERVICES_VERSION;
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null && device == null) {
			status = SoapReturnStatus.NO_DEVICES_SPECIFIED;
		}

		if (status == null) {
			try {
				SoapDeviceUtil deviceUtil = new SoapDeviceUtil(device, webServiceHelper.deviceService);
				// Returns null when the parameters are valid, otherwise the status to report.
				status = deviceUtil.validateDeviceParams();
				if (status == null) {
					SoapDevice soapDevice = deviceUtil.getTheUniqueDeviceNotNull();

					DeviceType deviceType = deviceUtil.getDeviceType();

					Person ownerObj = webServiceHelper.personService.getPersonByTargetNameInOrg(owner, organization.getId());

					if (ownerObj == null) {
						status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
					}

					if (status == null) {
						OrgDeviceName deviceName = webServiceHelper.organizationService.getOrgDeviceNameByName(ownerObj.getOrganization(), soapDevice.getName());

						// The name must exist in the owner's organization and its type must match
						// the requested device type, compared case-insensitively by string form.
						if (deviceName == null || !deviceName.getType().toString().equalsIgnoreCase(deviceType.toString())) {
							status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
						}

						if (status == null) {
							// These are the names of this type the owner does not already use. A
							// requested name missing from this collection is already taken by the
							// owner.
							Collection<OrgDeviceName> deviceNameList = webServiceHelper.organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(ownerObj, deviceType);

							if (deviceNameList == null || deviceNameList.size() == 0) {
								// no device names available for the person.
								status = SoapReturnStatus.DEVICE_NAME_IN_USE;
							} else {
								boolean inUse = true;

								for (OrgDeviceName orgDeviceName : deviceNameList) {
									if (deviceName.compareTo(orgDeviceName) == 0) {
										inUse = false;
										break;
									}
								}

								if (inUse) {
									status = SoapReturnStatus.DEVICE_NAME_IN_USE;
								}
							}
						}

						// NO, not returning if 'IDENTIFIER' if it is NOT filled because it is optional as well as
						// 'NAME'.
						String userServiceProviderName = soapDevice.getUserServiceProvider().getName();
						// Name takes precedence over identifier: the identifier is only consulted
						// when the name is empty.
						String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();

						// Abort when values for both NAME and IDENTIFIER
						// are not provided.
						if (status == null && StringUtility.isEmptyString(userServiceProviderName) && StringUtility.isEmptyString(userServiceProviderIdString)) {
							status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
						}
						OrgUserServiceProvider orgUserSerViceProvider = null;

						if (status == null && !StringUtility.isEmptyString(userServiceProviderName)) {
							orgUserSerViceProvider = webServiceHelper.serviceProviderService.getUserServiceProviderByNameAndOrg(userServiceProviderName, organization.getId());

							if (orgUserSerViceProvider == null) {
								status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
							}
						}

						if (status == null && StringUtility.isEmptyString(userServiceProviderName) && !StringUtility.isEmptyString(userServiceProviderIdString)) {
							try {
								// A non-numeric identifier throws NumberFormatException, which is
								// reported as INVALID_USER_SERVICE_PROVIDER_ID.
								long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);
								orgUserSerViceProvider = webServiceHelper.serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
								if (orgUserSerViceProvider == null) {
									status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
								}
							} catch (Exception ex) {
								status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
							}
						}

						if (status == null) {
							// Whichever way the provider was found, it must be one of the owner's
							// organization's user-level providers for this device type.
							List<OrgUserServiceProvider> orgProviderList = webServiceHelper.organizationService.getUserLevelProvidersInOrgForDeviceType(ownerObj.getOrganization(), deviceType);
							boolean validProvider = false;

							for (OrgUserServiceProvider provoder : orgProviderList) {
								if (provoder.compareTo(orgUserSerViceProvider) == 0) {
									validProvider = true;
									break;
								}
							}

							if (!validProvider) {
								status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
							}
						}

						NotificationPriority priorityThreshhold = null;

						if (status == null) {
							try {
								// A null threshold throws on toUpperCase and is reported the same
								// way as an unknown name.
								priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());
							} catch (Exception e) {
								status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
							}
						}

						String countryCode = null;
						// Only numeric pager and voice devices carry a country code override. A
						// null override is not an error and leaves countryCode null.
						if (status == null && (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE)) {
							String countryIdentifier = "";

							if (deviceType == DeviceType.NUMERIC_PAGER) {
								countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
							}

							if (deviceType == DeviceType.VOICE) {
								countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
							}

							// If an override country code is supplied, then let's try to validate it
							if (countryIdentifier != null) {
								// A null match means the supplied identifier was not recognised
								// for this user.
								countryCode = webServiceHelper.matchCountryIdentifier(webServiceUser, countryIdentifier);

								if (countryCode == null) {
									status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
								}
							}
						}

						if (status == null) {
							// The device is created, then filled from the request, then persisted.
							// The saved instance is kept so its id can be returned.
							newDevice = webServiceHelper.deviceService.createDevice(ownerObj, deviceType);
							webServiceHelper.copyDeviceInfo(newDevice, soapDevice, deviceType, deviceName, orgUserSerViceProvider, priorityThreshhold, countryCode);
							newDevice = webServiceHelper.deviceService.saveOrUpdateDevice(newDevice);
							status = SoapReturnStatus.OK;
						}
					}//ownerObj
				}
			} catch (Exception e) {
				// Any unexpected runtime failure during validation or persistence is reported as a
				// generic application error.
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddDevice", status, clientTime, clientIP, clientOSUser, orgId);

		if (newDevice != null) {
			return new AddDeviceReturn(serverTimestamp, status, newDevice.getId());
		}else{
			// -1 is returned as the device id whenever no device was created.
			return new AddDeviceReturn(serverTimestamp, status, Long.parseLong("-1"));
		}
	}

	@Override
	public UpdateDeviceReturn UpdateDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceParameters device) {
		String methodName = "UpdateDevice";
		// Updates require extended licensing. A non-null status here skips every later step,
		// including authentication.
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//No Company Code is Specified and No multi Tenant License
			if(StringUtility.isEmptyString(company) && ! webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()){
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		// If the admin settings are enabled to use country codes, then we need to reject update requests
		if (status == null && webServiceHelper.deviceService.isTextPhoneUsingCountryCode()) {
			status = SoapReturnStatus.INVALID_WEB_SERVICES_VERSION;
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		SoapDevice soapDevice = null;
		try {
			if (status == null) {
				// The lookup is scoped to the caller's organization, so an id from another
				// organization reads as DEVICE_DOES_NOT_EXIST.
				Device dev = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());

				if (dev == null) {
					status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
				} else {
					Person personOwner = dev.getOwner();
					SoapDeviceUtil soapDeviceUtil = new SoapDeviceUtil(device, webServiceHelper.deviceService);
					status = soapDeviceUtil.validateDeviceParams();

					if (status == null) {
						DeviceType deviceType = dev.getType();

						// An update cannot change a device's type.
						if (soapDeviceUtil.getDeviceType() != deviceType) {
							status = SoapReturnStatus.TYPE_MISMATCH;
						} else {
							soapDevice = soapDeviceUtil.getTheUniqueDeviceNotNull();
							// check if name is valid
							OrgDeviceName orgDeviceName = null;

							try {
								// The name is resolved in the authenticated user's organization
								// and must match the requested name case-insensitively. Any lookup
								// failure reads as UNKNOWN_DEVICE_NAME.
								orgDeviceName = webServiceHelper.organizationService.getOrgDeviceNameByName(webServiceUser.getOrganization(), soapDevice.getName());

								if (orgDeviceName == null || orgDeviceName.getName() == null) {
									status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
								} else {
									if (!orgDeviceName.getName().equalsIgnoreCase(soapDevice.getName())) {
										status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
									}
								}
							}
							catch (Exception ex) {
								status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
							}

							if (status == null) {
								// in use ??
								Collection<OrgDeviceName> orgDeviceNames = webServiceHelper.organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(personOwner, deviceType);
								boolean deviceNameInUse = true;

								// Keeping the device's current name is always allowed. Any other
								// name must be one the owner does not already use for this type.
								if (dev.getDeviceName().getName().equalsIgnoreCase(soapDevice.getName())) {
									deviceNameInUse = false;
								} else {
									for (OrgDeviceName orgDevName : orgDeviceNames) {
										if (orgDevName.getName().equalsIgnoreCase(soapDevice.getName())) {
											deviceNameInUse = false;
											break;
										}
									}
								}

								if (deviceNameInUse) {
									status = SoapReturnStatus.DEVICE_NAME_IN_USE;
								}
							}

							if (status == null) {
								NotificationPriority priorityThreshhold = null;
								try {
									priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());
								} catch (Exception ex) {
									status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
								}
								OrgUserServiceProvider orgUserServiceProvider = null;

								if (status == null) {
									// NO, not returning if 'IDENTIFIER' if it is NOT filled because it is optional as
									// well as 'NAME'.
									String userServiceProviderName = soapDevice.getUserServiceProvider().getName();
									String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();

									// Abort when values for both NAME and IDENTIFIER
									// are not provided.
									if (StringUtility.isEmptyString(userServiceProviderName) && StringUtility.isEmptyString(userServiceProviderIdString)) {
										status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
									}

									if (status == null && !StringUtility.isEmptyString(userServiceProviderName)) {
										orgUserServiceProvider = webServiceHelper.serviceProviderService.getUserServiceProviderByNameAndOrg(userServiceProviderName, organization.getId());
										if (orgUserServiceProvider == null) {
											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
										}
									}

									if (status == null && StringUtility.isEmptyString(userServiceProviderName) && !StringUtility.isEmptyString(userServiceProviderIdString)) {
										try {
											long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);
											orgUserServiceProvider = webServiceHelper.serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
											if (orgUserServiceProvider == null) {
												status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
											}
										} catch (Exception e) {
											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
										}
									}

									if (status == null) {
										boolean notMatchedProvider = true;
										List<OrgUserServiceProvider> orgUserServiceProviderList = webServiceHelper.organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(), deviceType);
										for (OrgUserServiceProvider orgUSP : orgUserServiceProviderList) {
											// Membership is tested with equals here, where
											// AddDevice uses compareTo.
											if (orgUSP.equals(orgUserServiceProvider)) {
												notMatchedProvider = false;
												break;
											}
										}
										if (notMatchedProvider) {
											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
										}
									} // status null
								}

								String countryCode = null;
								if (status == null && (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE)) {
									String countryIdentifier = "";

									if (deviceType == DeviceType.NUMERIC_PAGER) {
										countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
									}

									if (deviceType == DeviceType.VOICE) {
										countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();

									}

									if (countryIdentifier != null) {
										countryCode = webServiceHelper.matchCountryIdentifier(webServiceUser, countryIdentifier);
										if (countryCode == null) {
											status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
										}
									}
								}

								if (status == null) {
									// The existing device is modified in place and saved; no new
									// device is created.
									webServiceHelper.copyDeviceInfo(dev, soapDevice, deviceType, orgDeviceName, orgUserServiceProvider, priorityThreshhold, countryCode);
									webServiceHelper.deviceService.saveOrUpdateDevice(dev);
									status = SoapReturnStatus.OK;
								}

							}
						}
					}
				}
				if (status == null) {
					status = SoapReturnStatus.OK;
				}

			}
		} catch (Exception ex) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "UpdateDevice", status, clientTime, clientIP, clientOSUser, orgId);
		// Unlike AddDevice, no device id is returned.
		return new UpdateDeviceReturn(serverTimestamp, status);
	}

}
