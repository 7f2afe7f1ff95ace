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
 * SOAP entry points share one pattern: status stays null while every check passes, each later
 * check runs only while it is still null, so the first failure decides the result, and every call
 * ends in an audit event whatever the outcome.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected PersonService personService;
    protected OrganizationService organizationService;
    protected DeviceService deviceService;
    protected ServiceProviderService serviceProviderService;

    private LicenseComponentRegistry licenseComponentRegistry;

    @Override
    public FindUserServiceProviderReturn FindUserServiceProvider
        (
            String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company, UserServiceProviderSearchParameters search
        )
    {
        SoapReturnStatus status = null;
        List users = null;

        //validate company name and authenticate web user
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null)
        {
            // An empty company falls back to the default organization only on a single-tenant
            // license; on a multi-tenant license the empty name is passed on to authentication and
            // lookup as is.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);

        }
        if (status == null && webServiceUser == null)
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // webServiceUser is non-null here, since a null user already set AUTHENTICATION_ERROR and
        // the status check short-circuits.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_USER_SERVICE_PROVIDER.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // do not bother validating the client time stamp if authentication error has already occurred
        Date client = getDateFromString(clientTimestamp);
        // The timestamp is parsed even after a failure because the audit event below records it.
        // An empty timestamp is accepted; only a non-empty one that does not parse is rejected.
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && client == null)
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if (status == null)
        {
            try
            {
                DeviceType thisType = null;
                try
                {
                    // Matching is case-insensitive; a null or unknown type name throws and is
                    // turned into null, which is reported below as INVALID_DEVICE_TYPE.
                    thisType = DeviceType.valueOf(search.getDeviceType().toUpperCase());
                }
                catch (Exception e)
                {
                    thisType = null;
                }
                if (thisType != null)
                {
                    // Providers are taken from the authenticated web user's organization, not from
                    // the organization looked up by company name.
                    users = organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(), thisType);
                }

                // users stays null only when the type did not resolve, so null means an invalid
                // type while an empty list means a valid type with no providers.
                if (users == null)
                {
                    status = SoapReturnStatus.INVALID_DEVICE_TYPE;
                } else if (users.isEmpty())
                {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else
                {
                    status = SoapReturnStatus.OK;
                }
            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // orgId stays null when company validation failed before the organization was looked up,
        // and the audit event is then written without one.
        Long orgId = null;
        if (organization != null)
        {
            orgId = organization.getId();
        }
        Date newClientTimestamp = addNewWebServiceAuditEvent(user, "FindUserServiceProvider", status, client, clientIP, clientOSUser, orgId);
        return new FindUserServiceProviderReturn(newClientTimestamp, status, users);

    }

    @Override
    public FindPriorityThresholdsReturn FindPriorityThresholds
        (
            String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company
        )
    {
        SoapReturnStatus status = null;
        NotificationPriority[] priorities = null;


        //validate company name and authenticate web user
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null)
        {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);

        }
        if (status == null && webServiceUser == null)
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PRIORITY_THRESHOLDS.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // do not bother validating the client time stamp if authentication error has already occurred
        Date client = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && client == null)
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if (status == null)
        {
            try
            {
                // The returned array is the set of threshold values a caller may later pass to
                // AddDevice.
                priorities = NotificationPriority.getDisplayValues();
                status = SoapReturnStatus.OK;
            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null)
        {
            orgId = organization.getId();
        }
        Date newClientTimestamp = addNewWebServiceAuditEvent(user, "FindPriorityThresholds", status, client, clientIP, clientOSUser, orgId);
        return new FindPriorityThresholdsReturn(newClientTimestamp, status, priorities);
    }


    @Override
    public AddDeviceReturn AddDevice
        (
            String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company, String owner, DeviceParameters device
        )
    {
        SoapReturnStatus status = null;
        Device newDevice = null;

        //validate company name and authenticate web user
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null)
        {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);

        }
        if (status == null && webServiceUser == null)
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // do not bother validating the client time stamp if authentication error has already occurred
        Date client = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && client == null)
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        // A missing parameter block is its own status, checked before SoapDeviceUtil is built from
        // it.
        if (status == null && device == null)
        {
            status = SoapReturnStatus.NO_DEVICES_SPECIFIED;
        }

        if (status == null)
        {
            // make sure only one device  is specified in the parameter so we are adding a single thing here
            try
            {

                SoapDeviceUtil util = new SoapDeviceUtil(device);

                // A null result means the parameters passed validation; any other value is
                // returned to the caller unchanged.
                status = util.validateDeviceParams();

                if (status == null)
                {
                    SoapDevice newSoapDevice = util.getTheUniqueDeviceNotNull();
                    DeviceType ourType = util.getDeviceType();

                    // the owner is looked up in the organization of the request; an owner
                    // outside that organization is reported as not found
                    Person ownerObj = null;
                    // The owner is searched by target name in the request's organization.
                    ownerObj = personService.getPersonByTargetNameInOrg(owner, organization.getId());
                    if (ownerObj == null)
                    {
                        status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
                    }

                    if (status == null)
                    {

                        // the device name must exist in the owner's organization and match the device type
                        OrgDeviceName orgName = organizationService.getOrgDeviceNameByName(ownerObj.getOrganization(), newSoapDevice.getName());
                        // Type names are compared as strings without regard to case.
                        if (orgName == null || !orgName.getType().toString().equalsIgnoreCase(ourType.toString()))
                        {
                            status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
                        }
                        if (status == null)
                        {
                            // the name must be among the names of this type not yet used by the owner
                            Collection<OrgDeviceName> lDevices = organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(ownerObj, ourType);
                            // lDevices holds the names of this type the owner does not already
                            // use. An empty list means every such name is taken.
                            if (lDevices == null || lDevices.size() == 0)
                            {
                                status = SoapReturnStatus.DEVICE_NAME_IN_USE;
                            } else
                            {
                                boolean deviceValid = true;
                                for (OrgDeviceName dn : lDevices)
                                {
                                    if (orgName.compareTo(dn) == 0)
                                    {
                                        deviceValid = false;
                                        break;
                                    }
                                }
                                // deviceValid stays true only when orgName is absent from the free
                                // names, which means the owner already has a device with this
                                // name.
                                if (deviceValid)
                                {
                                    status = SoapReturnStatus.DEVICE_NAME_IN_USE;
                                }
                            }
                        }

                        String useName = newSoapDevice.getUserServiceProvider().getName();
                        String useId = newSoapDevice.getUserServiceProvider().getIdentifier();

                        // At least one of provider name and identifier must be given.
                        if (status == null && StringUtility.isEmptyString(useName) && StringUtility.isEmptyString(useId))
                        {
                            status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
                        }

                        OrgUserServiceProvider useProv = null;
                        // When both are given the name wins and the identifier is ignored; the
                        // name is looked up in the request's organization.
                        if (status == null && !StringUtility.isEmptyString(useName))
                        {
                            useProv =
                                serviceProviderService.getUserServiceProviderByNameAndOrg(useName, organization.getId());
                            if (useProv == null)
                            {
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;

                            }
                        }
                        if (status == null && StringUtility.isEmptyString(useName) && !StringUtility.isEmptyString(useId))
                        {

                            try
                            {
                                // A non-numeric or out-of-range identifier throws
                                // NumberFormatException and ends up as
                                // INVALID_USER_SERVICE_PROVIDER_ID.
                                long lid = Long.parseLong(useId);
                                useProv = serviceProviderService.getOrgUserServiceProvider(lid);
                                if (useProv == null)
                                {
                                    status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                                }
                            }
                            catch (Exception e)
                            {
                                // a malformed identifier is reported as an invalid provider id
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                            }

                        }

                        // the provider must be one of the user level providers for this device type
                        if (status == null)
                        {
                            // This check covers providers found by either name or identifier, so a
                            // provider fetched by bare identifier must still be a user level
                            // provider for this type in the owner's organization.
                            List<OrgUserServiceProvider> lProv =
                                organizationService.getUserLevelProvidersInOrgForDeviceType
                                    (
                                        ownerObj.getOrganization(),
                                        ourType
                                    );
                            boolean foundProvider = false;
                            for (OrgUserServiceProvider up : lProv)
                            {
                                // compareTo returning 0 is treated as the same provider.
                                if (up.compareTo(useProv) == 0)
                                {
                                    foundProvider = true;
                                    break;
                                }
                            }
                            if (!foundProvider)
                            {
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
                            }
                        }

                        // check the priority threshold
                        NotificationPriority thePriority = null;
                        if (status == null)
                        {
                            try
                            {
                                // Matching is case-insensitive; a null or unknown threshold throws
                                // and becomes INVALID_PRIORITY_THRESHOLD.
                                thePriority = NotificationPriority.valueOf(newSoapDevice.getPriorityThreshold().toUpperCase());
                            }
                            catch (Exception e)
                            {
                                status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
                            }
                        }
                        //Now check the Country code if applicable
                        String validCountryCode = null;
                        // Only numeric pagers and voice devices carry a country code override. A
                        // null override is allowed and leaves the country null on the new device.
                        if (status == null && ((ourType == DeviceType.NUMERIC_PAGER) || (ourType == DeviceType.VOICE)))
                        {
                            String countryIdentifier = "";
                            if (ourType == DeviceType.NUMERIC_PAGER)
                            {
                                countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
                            }
                            if (ourType == DeviceType.VOICE)
                            {
                                countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
                            }
                            if (countryIdentifier != null)
                            {
                                // A null result means the identifier matched no country known for
                                // this web user.
                                validCountryCode = matchCountryIdentifier(webServiceUser, countryIdentifier);
                                if (validCountryCode == null)
                                {
                                    status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
                                }
                            }
                        }


                        if (status == null)
                        {
                            // so here we actually have a valid device that can be added to the system
                            newDevice = deviceService.createDevice(ownerObj, ourType);
                            copyDeviceInfo(newDevice, newSoapDevice, ourType, orgName, useProv, thePriority, validCountryCode);
                            newDevice = deviceService.saveOrUpdateDevice(newDevice);

                            status = SoapReturnStatus.OK;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null)
        {
            orgId = organization.getId();
        }
        Date newClientTimestamp = addNewWebServiceAuditEvent(user, "AddDevice", status, client, clientIP, clientOSUser, orgId);
        if (newDevice != null)
        {
            return new AddDeviceReturn(newClientTimestamp, status, newDevice.getId());
        } else
        {
            // An id of -1 tells the caller that no device was created.
            return new AddDeviceReturn(newClientTimestamp, status, Long.parseLong("-1"));
        }
    }


    /**
     * Copies the validated request values onto a new device. The casts rely on newDevice and
     * newSoapDevice both being the subclasses matching ourType; a type not listed below gets only
     * the common fields.
     */
    private void copyDeviceInfo
        (
            Device newDevice, SoapDevice newSoapDevice, DeviceType ourType, OrgDeviceName orgName, OrgUserServiceProvider useProv,
            NotificationPriority thePriority, String country
        )
    {

        newDevice.setDeviceName(orgName);
        newDevice.setProvider(useProv);
        newDevice.setPriorityThreshhold(thePriority);
        newDevice.setDelay(newSoapDevice.getDelay());
        // The boolean active flag maps onto the two DeviceStatus values.
        if (newSoapDevice.isActive())
        {
            newDevice.setStatus(DeviceStatus.ACTIVE);
        }
        else
        {
            newDevice.setStatus(DeviceStatus.INACTIVE);
        }
        // The SOAP default flag becomes the device's emergency flag.
        newDevice.setEmergencyDevice(newSoapDevice.isDefault());
        // parseBoolean yields true only for "true" in any case; null or any other text becomes
        // false.
        newDevice.setExternallyOwned(Boolean.parseBoolean(newSoapDevice.getExternallyOwned()));

        // Types are compared by their string form; each branch copies the fields specific to that
        // device class.
        if (ourType.toString().equals(DeviceType.BES.toString()))
        {
            ((BESDevice) newDevice).setAddress(((SoapBlackBerryDevice) newSoapDevice).getPinOrEmail());
        }
        else if (ourType.toString().equals(DeviceType.EMAIL.toString()))
        {
            ((EmailDevice) newDevice).setAddress(((SoapEmailDevice) newSoapDevice).getAddress());
        }
        else if (ourType.toString().equals(DeviceType.IM.toString()))
        {
            ((InstantMsgDevice) newDevice).setAddress(((SoapIMDevice) newSoapDevice).getAddress());
        }
        else if (ourType.toString().equals(DeviceType.NUMERIC_PAGER.toString()))
        {
            ((NumericPagerDevice) newDevice).setAreaCode(((SoapNumericPagerDevice) newSoapDevice).getAreaCode());
            ((NumericPagerDevice) newDevice).setCountry(country);
            ((NumericPagerDevice) newDevice).setPagerNumber(((SoapNumericPagerDevice) newSoapDevice).getNumber());
            ((NumericPagerDevice) newDevice).setPin(((SoapNumericPagerDevice) newSoapDevice).getPin());
        } else if (ourType.toString().equals(DeviceType.TEXT_PAGER.toString()))
        {
            ((TextPagerDevice) newDevice).setPin(((SoapTextPagerDevice) newSoapDevice).getPin());
            ((TextPagerDevice) newDevice).setTwoWay(((SoapTextPagerDevice) newSoapDevice).isTwo_way());
        } else if (ourType.toString().equals(DeviceType.TEXT_PHONE.toString()))
        {
            ((TextPhoneDevice) newDevice).setPhoneNumber(((SoapTextPhoneDevice) newSoapDevice).getNumber());
        } else if (ourType.toString().equals(DeviceType.VOICE.toString()))
        {
            ((VoiceDevice) newDevice).setAreaCode(((SoapVoiceDevice) newSoapDevice).getAreaCode());
            ((VoiceDevice) newDevice).setCountry(country);
            ((VoiceDevice) newDevice).setNumber(((SoapVoiceDevice) newSoapDevice).getNumber());
            ((VoiceDevice) newDevice).setExtension(((SoapVoiceDevice) newSoapDevice).getExtension());
        } else if (ourType.toString().equals(DeviceType.GENERIC.toString()))
        {
            ((GenDevice) newDevice).setPin(((SoapGenericDevice) newSoapDevice).getPin());
        }
    }

}
