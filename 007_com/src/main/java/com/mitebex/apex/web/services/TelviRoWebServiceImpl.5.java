package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.web.soap.AddDeviceReturn;
import com.mitebex.apex.web.soap.DeviceParameters;
import com.mitebex.apex.web.soap.FindPriorityThresholdsReturn;
import com.mitebex.apex.web.soap.FindUserServiceProviderReturn;
import com.mitebex.apex.web.soap.SoapBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapDevice;
import com.mitebex.apex.web.soap.SoapDeviceUtil;
import com.mitebex.apex.web.soap.SoapEmailDevice;
import com.mitebex.apex.web.soap.SoapGenericDevice;
import com.mitebex.apex.web.soap.SoapIMDevice;
import com.mitebex.apex.web.soap.SoapNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapTextPagerDevice;
import com.mitebex.apex.web.soap.SoapTextPhoneDevice;
import com.mitebex.apex.web.soap.SoapVoiceDevice;
import com.mitebex.apex.web.soap.UserServiceProviderSearchParameters;
import com.mitebex.foundation.utility.StringUtility;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Implements the SOAP operations. Each one runs the same sequence of checks: company string,
 * authentication, per-request denial, then client timestamp. Only then does it do its work. It
 * always writes an audit event and returns the server timestamp with the status, whether the call
 * succeeded or failed.
 */
public class TelviRoWebServiceImpl implements com.mitebex.apex.web.services.TelviRoWebService {

    protected PersonService personService;
    protected OrganizationService organizationService;
    protected DeviceService deviceService;
    protected ServiceProviderService serviceProviderService;
    /**
     * Decides whether an empty company may fall back to the default organization.
     */
    private LicenseComponentRegistry licenseComponentRegistry;


    /**
     * This method returns information on all the user service provider available within
     * an organization for a particular notification device type.
     */
    @Override
    public FindUserServiceProviderReturn FindUserServiceProvider(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, UserServiceProviderSearchParameters searchParameters) {

        String methodName = "FindUserServiceProvider";
        // A null status means no check has failed yet. Every later step is guarded by status ==
        // null, so the first failure is the one reported.
        SoapReturnStatus status = null;
        List<OrgUserServiceProvider> ogrUserServiceProviders = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) { // not invalid org string

            // An empty company is replaced by the default organization only on a license that is
            // not multi-tenant. On a multi-tenant license the empty name is passed on unchanged.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            // The organization is looked up separately from authentication so the audit event can
            // carry its id even when authentication fails.
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_USER_SERVICE_PROVIDER.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // The timestamp is parsed even after an earlier failure, so the audit event still records
        // the client time when it can be read.
        Date clientTime = getDateFromString(clientTimestamp);

        // An empty timestamp is accepted. Only a non-empty one that cannot be parsed is rejected.
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {

            try {
                DeviceType deviceType = null;

                // Any failure here gives a null type, whether the value is null or not an enum
                // constant. The user then gets INVALID_DEVICE_TYPE instead of an application
                // error. Case is ignored, so "voice" matches VOICE.
                try {
                    deviceType = DeviceType.valueOf(searchParameters.getDeviceType().toUpperCase());
                } catch (Exception ex) {
                    deviceType = null;
                }
                if (deviceType != null)  {
                    // The providers are searched in the authenticated user's organization.
                    ogrUserServiceProviders = organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(), deviceType);
                }

                // A null list covers both an unparseable type and a lookup that returned null. An
                // empty list means the type is valid but has no providers.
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

        // The org id stays null when the company did not resolve, and the audit event is written
        // without one.
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        // The audit event is written for every outcome, including validation and authentication
        // failures.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindUserServiceProviderReturn(serverTimestamp, status, ogrUserServiceProviders);
    }

    /**
     * This method returns a list of all the valid priority thresholds.
     */
    @Override
    public FindPriorityThresholdsReturn FindPriorityThresholds(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {

        String methodName = "FindPriorityThresholds";
        SoapReturnStatus status = null;
        NotificationPriority[] notificationPriorities = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) { // not invalid org string

            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PRIORITY_THRESHOLDS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {

            try {
                // These are the display values, which need not be every NotificationPriority
                // constant.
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindPriorityThresholdsReturn(serverTimestamp, status, notificationPriorities);
    }

    /**
     * This method will add a device to a person in an organization.
     */
    @Override
    public AddDeviceReturn AddDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, DeviceParameters device) {

        String methodName = "AddDevice";
        SoapReturnStatus status = null;
        Device newDevice = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) { // not invalid org string

            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // A null parameter block is rejected before SoapDeviceUtil is built from it.
        if (status == null && device == null) {
            status = SoapReturnStatus.NO_DEVICES_SPECIFIED;
        }

        if (status == null) {

            try {

                SoapDeviceUtil deviceUtil = new SoapDeviceUtil(device);
                // validateDeviceParams returns null when the parameters pass, keeping the same
                // null-means-ok rule.
                status = deviceUtil.validateDeviceParams();

                if (status == null) {

                    SoapDevice soapDevice = deviceUtil.getTheUniqueDeviceNotNull();
                    DeviceType deviceType = deviceUtil.getDeviceType();
                    // The owner is looked up by target name within the requested organization
                    // only.
                    Person ownerObj = personService.getPersonByTargetNameInOrg(owner, organization.getId());
                    if (ownerObj == null) {
                        status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
                    }

                    if (status == null) {

                        OrgDeviceName deviceName = organizationService.getOrgDeviceNameByName(ownerObj.getOrganization(), soapDevice.getName());
                        // The name must exist in the owner's organization and be defined for the
                        // same device type. The two types are compared by their string forms,
                        // ignoring case.
                        if (deviceName == null || !deviceName.getType().toString().equalsIgnoreCase(deviceType.toString())) {
                            status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
                        }

                        if (status == null) {

                            // This list holds the names of this type that the owner does not
                            // already use. An empty list means every name of the type is taken.
                            Collection<OrgDeviceName> deviceNameList = organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(ownerObj, deviceType);
                            if (deviceNameList == null || deviceNameList.size() == 0) {
                                status = SoapReturnStatus.DEVICE_NAME_IN_USE;
                            } else {
                                boolean inUse = true;
                                for (OrgDeviceName orgDeviceName : deviceNameList) {
                                    // The requested name is free only if it appears in the list of
                                    // names not yet used by the owner.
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

                        String userServiceProviderName = soapDevice.getUserServiceProvider().getName();
                        String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();

                        // A provider must be given either by name or by identifier.
                        if (status == null && StringUtility.isEmptyString(userServiceProviderName) && StringUtility.isEmptyString(userServiceProviderIdString)) {
                            status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
                        }

                        OrgUserServiceProvider orgUserSerViceProvider = null;

                        // When both are given, the name wins and the identifier is ignored.
                        if (status == null && !StringUtility.isEmptyString(userServiceProviderName)) {
                            orgUserSerViceProvider = serviceProviderService.getUserServiceProviderByNameAndOrg(userServiceProviderName, organization.getId());
                            if (orgUserSerViceProvider == null) {
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
                            }
                        }

                        if (status == null && StringUtility.isEmptyString(userServiceProviderName) && !StringUtility.isEmptyString(userServiceProviderIdString)) {
                            try {
                                // A non-numeric identifier fails to parse and is reported the same
                                // way as an unknown id.
                                long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);
                                orgUserSerViceProvider = serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
                                if (orgUserSerViceProvider == null) {
                                    status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                                }
                            } catch (Exception e) {
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                            }
                        }

                        if (status == null) {
                            // The resolved provider must also be one of the user-level providers
                            // offered for this device type in the owner's organization. A provider
                            // that exists but serves another type is rejected.
                            List<OrgUserServiceProvider> orgProviderList = organizationService.getUserLevelProvidersInOrgForDeviceType(ownerObj.getOrganization(), deviceType);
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
                                // A null or unknown threshold throws, and that is mapped to
                                // INVALID_PRIORITY_THRESHOLD. Case is ignored.
                                priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());
                            } catch (Exception e) {
                                status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
                            }
                        }

                        String countryCode = null;

                        // Only numeric pager and voice devices carry a country code.
                        if (status == null && (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE)) {

                            String countryIdentifier = "";
                            if (deviceType == DeviceType.NUMERIC_PAGER) {
                                countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
                            }
                            if (deviceType == DeviceType.VOICE) {
                                countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
                            }

                            // A null override leaves countryCode null, and the device is saved
                            // without a country. A non-null override must match, or the request
                            // fails.
                            if (countryIdentifier != null) {
                                countryCode = matchCountryIdentifier(webServiceUser, countryIdentifier);
                                if (countryCode == null) {
                                    status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
                                }
                            }
                        }

                        if (status == null) {

                            // The device is created for the owner, filled in, and then saved. The
                            // saved instance replaces the local one so that its id is the one
                            // returned.
                            newDevice = deviceService.createDevice(ownerObj, deviceType);
                            copyDeviceInfo(newDevice, soapDevice, deviceType, deviceName, orgUserSerViceProvider, priorityThreshhold, countryCode);
                            newDevice = deviceService.saveOrUpdateDevice(newDevice);
                            // OK is set only after the save returns. An exception from the save is
                            // caught below and reported as UNKNOWN_APPLICATION_ERROR.
                            status = SoapReturnStatus.OK;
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        if (newDevice != null) {
            return new AddDeviceReturn(serverTimestamp, status, newDevice.getId());
        } else {
            // An id of -1 tells the caller that no device id is available.
            return new AddDeviceReturn(serverTimestamp, status, Long.parseLong("-1"));
        }
    }


    /**
     * Copies the settings of the SOAP device onto the newly created device,
     * including the type-specific fields.
     */
    private void copyDeviceInfo(Device newDevice, SoapDevice soapDevice, DeviceType deviceType, OrgDeviceName deviceName, OrgUserServiceProvider orgUserSerViceProvider, NotificationPriority priorityThreshhold, String countryCode) {

        // The fields common to all device types are copied first, then the fields for the given
        // type.
        newDevice.setDeviceName(deviceName);
        newDevice.setProvider(orgUserSerViceProvider);
        newDevice.setPriorityThreshhold(priorityThreshhold);
        newDevice.setDelay(soapDevice.getDelay());
        // The boolean active flag maps to ACTIVE or INACTIVE status.
        if (soapDevice.isActive()) {
            newDevice.setStatus(DeviceStatus.ACTIVE);
        } else {
            newDevice.setStatus(DeviceStatus.INACTIVE);
        }
        // The SOAP default flag becomes the emergency-device flag.
        newDevice.setEmergencyDevice(soapDevice.isDefault());
        // parseBoolean gives true only for "true" in any case. Null or any other text gives false.
        newDevice.setExternallyOwned(Boolean.parseBoolean(soapDevice.getExternallyOwned()));
        // Each branch casts both objects to the subclass for the type. This relies on createDevice
        // returning the matching subclass and on the SOAP device being the matching SOAP class. A
        // mismatch throws ClassCastException, which AddDevice reports as an application error. A
        // type with no branch keeps only the common fields.
        if (deviceType.toString().equals(DeviceType.BES.toString())) {
            ((BESDevice)newDevice).setAddress(((SoapBlackBerryDevice)soapDevice).getPinOrEmail());
        } else if (deviceType.toString().equals(DeviceType.EMAIL.toString())) {
            ((EmailDevice)newDevice).setAddress(((SoapEmailDevice)soapDevice).getAddress());
        } else if (deviceType.toString().equals(DeviceType.IM.toString())) {
            ((InstantMsgDevice)newDevice).setAddress(((SoapIMDevice)soapDevice).getAddress());
        } else if (deviceType.toString().equals(DeviceType.NUMERIC_PAGER.toString())) {
            ((NumericPagerDevice)newDevice).setAreaCode(((SoapNumericPagerDevice)soapDevice).getAreaCode());
            ((NumericPagerDevice)newDevice).setCountry(countryCode);
            ((NumericPagerDevice)newDevice).setPagerNumber(((SoapNumericPagerDevice)soapDevice).getNumber());
            ((NumericPagerDevice)newDevice).setPin(((SoapNumericPagerDevice)soapDevice).getPin());
        } else if (deviceType.toString().equals(DeviceType.TEXT_PAGER.toString())) {
            ((TextPagerDevice)newDevice).setPin(((SoapTextPagerDevice)soapDevice).getPin());
            ((TextPagerDevice)newDevice).setTwoWay(((SoapTextPagerDevice)soapDevice).isTwo_way());
        } else if (deviceType.toString().equals(DeviceType.TEXT_PHONE.toString())) {
            ((TextPhoneDevice)newDevice).setPhoneNumber(((SoapTextPhoneDevice)soapDevice).getNumber());
        } else if (deviceType.toString().equals(DeviceType.VOICE.toString())) {
            ((VoiceDevice)newDevice).setAreaCode(((SoapVoiceDevice)soapDevice).getAreaCode());
            ((VoiceDevice)newDevice).setCountry(countryCode);
            ((VoiceDevice)newDevice).setNumber(((SoapVoiceDevice)soapDevice).getNumber());
            ((VoiceDevice)newDevice).setExtension(((SoapVoiceDevice)soapDevice).getExtension());
        } else if (deviceType.toString().equals(DeviceType.GENERIC.toString())) {
            ((GenDevice)newDevice).setPin(((SoapGenericDevice)soapDevice).getPin());
        }
    }

}
