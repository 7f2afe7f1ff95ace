package com.mitebex.apex.web.services;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.web.messages.UserMessageType;
import com.mitebex.apex.web.soap.DeviceParameters;
import com.mitebex.apex.web.soap.DeviceSearchParameters;
import com.mitebex.apex.web.soap.FindDevicesReturn;
import com.mitebex.apex.web.soap.InitiateDeviceValidationReturn;
import com.mitebex.apex.web.soap.SoapDevice;
import com.mitebex.apex.web.soap.SoapDeviceUtil;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.UpdateDeviceReturn;
import com.mitebex.apex.web.soap.ValidateDeviceReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// this class implements the web service operations defined in the TelviRoWebService interface
public class TelviRoWebServiceImpl implements TelviRoWebService {

	// services used to implement web service operations
	protected PersonService personService;
	protected NotificationService notificationService;
	protected UserMessageService userMessageService;
	protected OrganizationService organizationService;
	protected DeviceService deviceService;
	protected ServiceProviderService serviceProviderService;

	private LicenseComponentRegistry licenseComponentRegistry;
	
	@Override
	public UpdateDeviceReturn UpdateDevice(String user, String hashedPassword, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceParameters device) {
		String methodName = "UpdateDevice";
		SoapReturnStatus status = hasExtendedLicensing();
		status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null){
			if (StringUtility.isEmptyString(company) && licenseComponentRegistry.isMultiTenantLicense() == false){
				//empty company
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, hashedPassword, company);
			organization = organizationService.getOrganizationByName(company);
		}
        if (status == null && webServiceUser == null)
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        SoapDevice soapDevice = null;
        try{
        		if (status == null){
        			Device dev = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
        			if (dev == null){
        				status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
        			} else {
        				Person personOwner = dev.getOwner();
        				
        				SoapDeviceUtil soapDeviceUtil = new SoapDeviceUtil(device);
        				status = soapDeviceUtil.validateDeviceParams();
        				if (status == null){
        					DeviceType deviceType = dev.getType();
        					if (soapDeviceUtil.getDeviceType() != deviceType){
        						status = SoapReturnStatus.TYPE_MISMATCH;
        					} else {
        						soapDevice = soapDeviceUtil.getTheUniqueDeviceNotNull();
        						OrgDeviceName orgDeviceName = null;
        						try {
        							orgDeviceName = organizationService.getOrgDeviceNameByName(webServiceUser.getOrganization(), soapDevice.getName());
        							if (orgDeviceName == null || orgDeviceName.getName() == null || !orgDeviceName.getName().equalsIgnoreCase(soapDevice.getName())){
        								status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
        							} 
        						} catch (Exception ex){
        							status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
        						}
        						if (status == null){
        							//device name can not be changed to a name that is currently in use
        							Collection<OrgDeviceName> orgDeviceNames = organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(personOwner, deviceType);
        							boolean isDeviceNameInUse = true;
        							if (!dev.getDeviceName().getName().equalsIgnoreCase(soapDevice.getName())) {
        								for (OrgDeviceName orgDevName :orgDeviceNames){
        									if (orgDevName.getName().equalsIgnoreCase(soapDevice.getName())){
        										isDeviceNameInUse = false;
        										break;
        									}
        								}
        							} else {
        								isDeviceNameInUse = false;
        							}
        							if (isDeviceNameInUse){
        								status = SoapReturnStatus.DEVICE_NAME_IN_USE;
        							}
        						}
        						if (status == null){
        							//check notification priority threshhold 
        							NotificationPriority priorityThreshhold = null;
        							try{
        								priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());
        							} catch (Exception ex){
        								status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
        							}

        							OrgUserServiceProvider orgUserServiceProvider = null;
        							if(status == null){
        								//if user service provider (unique) name not specified sp identifier is required
        								//if user service provider(unique) name is specified then sp identifier is ignored
        								String userServiceProviderName = soapDevice.getUserServiceProvider().getName();
        								String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();
        								if (StringUtility.isEmptyString(userServiceProviderName) && StringUtility.isEmptyString(userServiceProviderIdString)){
        									status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
        								}
        								if (status == null && !StringUtility.isEmptyString(userServiceProviderName)){
        									orgUserServiceProvider = serviceProviderService.getUserServiceProviderByNameAndOrg(userServiceProviderName, organization.getId());
        									if (orgUserServiceProvider == null)
        										status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
        								}
        								if (status == null && StringUtility.isEmptyString(userServiceProviderName) && !StringUtility.isEmptyString(userServiceProviderIdString)){
        									try{
        										long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);
        										orgUserServiceProvider = serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
        										if (orgUserServiceProvider == null){
        											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
        										} 
        									} catch (Exception e){
        										status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
        									}
        								}

        								//the specified user service provider must be one of the organization's providers for this device type
        								if (status == null){
        									boolean notMatchedProvider = true;
        									List<OrgUserServiceProvider> orgUserServiceProviderList = organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(), deviceType);
        									for (OrgUserServiceProvider orgUSP:orgUserServiceProviderList ){
        										if (orgUSP.equals(orgUserServiceProvider)){
        											notMatchedProvider = false;
        											break;
        										}
        									}
        									if (notMatchedProvider){
        											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
        									}
        								}
        							}
        							String countryCode = null;
        							if (status == null){
        								if (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE){
        									//check country code

        									String countryIdentifier = "";
        									if (deviceType == DeviceType.NUMERIC_PAGER){
        										countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
        									}
        									if (deviceType == DeviceType.VOICE){
        										countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
        									}

        									if (countryIdentifier != null){
        											countryCode = matchCountryIdentifier(webServiceUser, countryIdentifier);
        											if (countryCode == null){
        												status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
        											}
        									} 
        								} 
        							}
        							//now copy device info
        							if (status == null){
        								copyDeviceInfo(dev, soapDevice, deviceType, orgDeviceName, orgUserServiceProvider, priorityThreshhold, countryCode);
        								deviceService.saveOrUpdateDevice(dev);
        								status = SoapReturnStatus.OK;
        							}
        						}
        					}
        				}
        			}


        			if (status == null)
        				status = SoapReturnStatus.OK;
        		}
        }catch(Exception ex){
        	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        Long orgId = null;
        if (organization != null)
        	orgId = organization.getId();
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateDeviceReturn(serverTimestamp, status);
    }
	
	private String matchCountryIdentifier(WebServiceUser webServiceUser, String countryIdentifier) {
		List<Country> countries = organizationService.getCountriesInOrg(webServiceUser.getOrganization());
		for (Country country : countries) {
			String countryCode = country.getCountryCode();
			if (countryCode.equalsIgnoreCase(countryIdentifier.trim()))
				return countryIdentifier;
		}
		return null;
	}


    @Override
    public ValidateDeviceReturn ValidateDevice(String user, String hashedPassword, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, int validationCode) {
        String methodName = "ValidateDevice";
        SoapReturnStatus status = hasExtendedLicensing();
        Device device = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null){
        	if (StringUtility.isEmptyString(company) && licenseComponentRegistry.isMultiTenantLicense() == false){
        		//empty company
        		company = organizationService.getDefaultOrganization().getName();
        	}
           webServiceUser = getAuthenticatedWebServiceUser(user, hashedPassword, company);
           organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null)
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.VALIDATE_DEVICE.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		if (status == null){
			try {
				
		   		device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
		   		if (device == null){
		   			status = SoapReturnStatus.NO_SUCH_DEVICE;
		   		}
		   		if (status == null){
		   			if (device.getTestStatus().equals(DeviceTestStatus.PENDING) && validationCode == device.getValidationCode().intValue()){
		   				deviceService.validateDevice(deviceIdentifier);
		   				status = SoapReturnStatus.OK;
		   			} else if (device.getTestStatus().equals(DeviceTestStatus.TESTED)){
		   				status = SoapReturnStatus.DEVICE_IS_TESTED;
		   			} else {
		   				status = SoapReturnStatus.INVALID_VALIDATION_CODE;
		   			}
		   		} 
			} catch (Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
        Long orgId = null;
        if (organization != null)
        	orgId = organization.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new ValidateDeviceReturn(serverTimestamp, status);
    }

    @Override
    public FindDevicesReturn FindDevices(String user, String hashedPassword, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceSearchParameters searchParameters) {
        String methodName = "FindDevices";
        SoapReturnStatus status = null;
        List<Device> devices = new ArrayList<Device>();
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null){
        	if (StringUtility.isEmptyString(company) && licenseComponentRegistry.isMultiTenantLicense() == false){
        		//empty company
        		company = organizationService.getDefaultOrganization().getName();
        	}
           webServiceUser = getAuthenticatedWebServiceUser(user, hashedPassword, company);
           organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null)
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        if (status == null && StringUtility.isEmptyString(searchParameters.getOwner()) && StringUtility.isEmptyString(searchParameters.getTargetName())){
        	//at least owner or target name are required
        	status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }
		if (status == null){
			try {
				if (!StringUtility.isEmptyString(searchParameters.getOwner())){
					Person person = personService.getPersonByTargetNameInOrg(searchParameters.getOwner(), organization.getId());
					if (person == null){
						// person not found in organization
						status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
					} else {
						//person in organization 
						List<Device> devicesOfPerson = new ArrayList<Device>();
						devicesOfPerson = person.getOrderedOwnedDevices();
						if (!StringUtility.isEmptyString(searchParameters.getTargetName())){
							//both owner and target name are specified
							Device deviceByTarget = findRecipientByTargetName(searchParameters.getTargetName(), devicesOfPerson);
							if (deviceByTarget != null)
								devices.add(deviceByTarget);
						} else {
							//search by owner only
							devices.addAll(devicesOfPerson);
						}
					}
				} else {
					//owner field is empty, search by target
					Device deviceByTarget = findRecipientByTargetName(searchParameters.getTargetName(), null);
					if (deviceByTarget != null)
						devices.add(deviceByTarget);
				}
				
				if (status == null){
					if (devices != null && !devices.isEmpty())
						status = SoapReturnStatus.OK;
					else
						status = SoapReturnStatus.EMPTY_RESULT_SET;
				}
			} catch (Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
        Long orgId = null;
        if (organization != null)
        	orgId = organization.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new FindDevicesReturn(serverTimestamp, status, devices);
        
    }
    
    private Device findRecipientByTargetName(String targetName, List<Device> joinFilter){
		try {
			Device deviceByTarget = (Device)notificationService.findRecipient(targetName);
			if (deviceByTarget != null && joinFilter != null && !joinFilter.contains(deviceByTarget))
				//Target is found but does not satisfy join filter
				deviceByTarget = null;
			
			return deviceByTarget;
		} catch (TelviRoNotFoundException ex){
			//Target with specified name does not exist
			return null;
		}
    }

    @Override
    public InitiateDeviceValidationReturn InitiateDeviceValidation(String user, String hashedPassword, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier) {
        String methodName = "InitiateDeviceValidation";
        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null){
        	if (StringUtility.isEmptyString(company) && licenseComponentRegistry.isMultiTenantLicense() == false){
        		//empty company
        		company = organizationService.getDefaultOrganization().getName();
        	}
           webServiceUser = getAuthenticatedWebServiceUser(user, hashedPassword, company);
           organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null)
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.INITIATE_DEVICE_VALIDATION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		if (status == null){
			try {
		   		Device device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
		   		if (device == null){
		   			status = SoapReturnStatus.NO_SUCH_DEVICE;
		   		} else if (device.getTestStatus().equals(DeviceTestStatus.UNTESTED)){
		   			Person person = device.getOwner();
		   			Locale locale = new Locale(person.getPreferredLanguage().getCode());
		   			HashMap<String, String> messageTemplates = new HashMap<>(); 
		   			messageTemplates.put("SUBJECT",userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_SUBJECT));
		   			messageTemplates.put("PAYLOAD",userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_PAYLOAD));
		   			messageTemplates.put("ABBREVIATED", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_ABBREVIATED));
		   			deviceService.testDevice(person, Long.toString(deviceIdentifier), messageTemplates);
		   			status = SoapReturnStatus.OK;
		   		} else if (device.getTestStatus().equals(DeviceTestStatus.PENDING)){
		   			status = SoapReturnStatus.DEVICE_IS_PENDING;
		   		} else {
		   			status = SoapReturnStatus.DEVICE_IS_TESTED;
		   		}
			} catch (Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
        Long orgId = null;
        if (organization != null)
        	orgId = organization.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new InitiateDeviceValidationReturn(serverTimestamp, status);
    }
    
}
