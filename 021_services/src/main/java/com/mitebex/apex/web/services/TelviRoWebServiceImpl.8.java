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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TelviRoWebServiceImpl implements TelviRoWebService {
   
   protected PersonService personService;
   protected NotificationService notificationService;
   protected UserMessageService userMessageService;

   protected OrganizationService organizationService;
   protected DeviceService deviceService;
   protected ServiceProviderService serviceProviderService;
   private LicenseComponentRegistry licenseComponentRegistry;
   
   @Override
   public UpdateDeviceReturn UpdateDevice(final String user, final String password, final String clientTimestamp, final String clientIP,
      final String clientOSUser, String company, final long deviceIdentifier, final DeviceParameters device
   ) {
      SoapReturnStatus status = hasExtendedLicensing();
      status = validateCompany(company.trim());

      WebServiceUser webServiceUser = null;
      Organization organization = null;
      if(status == null) {
         if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
            company = organizationService.getDefaultOrganization().getName();
         }
         
         webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
         organization = organizationService.getOrganizationByName(company);
      }

      if(status == null && webServiceUser == null) {
         status = SoapReturnStatus.AUTHENTICATION_ERROR;
      }
      
      if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE.getFormattedName())) {
         status = SoapReturnStatus.SERVICE_DENIED;
      }
      
      Date clientTime = getDateFromString(clientTimestamp);
      if(status == null) {
         if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
         }
      }

      SoapDevice soapDevice = null;

      try {
         if (status == null) {
            Device dev = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
            if(dev == null) {
                status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
            }     
            else {
               Person personOwner = dev.getOwner();
               SoapDeviceUtil soapDeviceUtil = new SoapDeviceUtil(device);
                
               status = soapDeviceUtil.validateDeviceParams();

               if(status == null) {
                  DeviceType deviceType = dev.getType();
                  if(soapDeviceUtil.getDeviceType() !=  deviceType) {
                     status = SoapReturnStatus.TYPE_MISMATCH;
                  }   
                  else {
                     soapDevice = soapDeviceUtil.getTheUniqueDeviceNotNull();
                     
                     OrgDeviceName orgDeviceName = null;
                     //get OrgDeviceName from DeviceName input + checking
                     try {
                        //..1. null case: default devicename was not set -or - given device name not found
                        orgDeviceName = organizationService.getOrgDeviceNameByName(webServiceUser.getOrganization(), soapDevice.getName());
                        
                        if ( orgDeviceName == null || 
                           orgDeviceName.getName() == null ||
                           !orgDeviceName.getName().equalsIgnoreCase(soapDevice.getName())
                        ) {
                           status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
                        }
                     }
                     catch (Exception e1) {                        
                        status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
                     }

                     //new name does not colide with existing ones (passive test)
                     if(status == null) {
                        //device names of this type not owned by the device's owner
                        Collection orgDeviceNames = organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(personOwner, deviceType);
                        
                        boolean deviceNameInUse = true;
                        
                        if ( !dev.getDeviceName().getName().equalsIgnoreCase(soapDevice.getName())  ) {
                           for(Iterator iter = orgDeviceNames.iterator(); iter.hasNext(); ) {
                              OrgDeviceName orgDevName = (OrgDeviceName)iter.next();
                              
                              if(orgDevName.getName().equalsIgnoreCase(soapDevice.getName())) {
                                 deviceNameInUse = false;
                                 break;
                              }
                           }
                        } else {
                           deviceNameInUse = false;
                        }
                        if(deviceNameInUse) {
                           status = SoapReturnStatus.DEVICE_NAME_IN_USE;
                        }
                     }

                     if(status == null) {
                        // ----- convert the given Priority Threshold String
                        // ---- Check NotificationPriority
                        NotificationPriority priorityThreshhold = null;
                        try {
                           priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());                        
                        }
                        catch (Exception ee) {
                           status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
                        }
                        
                        // --- check OrgUserServiceProvider
                        OrgUserServiceProvider orgUserServiceProvider = null;
                        
                        if (status == null) {
                           boolean notMatchedProvider = true;
                           String userServiceProviderName     = soapDevice.getUserServiceProvider().getName(); 
                           String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();
                           
                           if  (  StringUtility.isEmptyString(userServiceProviderName) &&
                                StringUtility.isEmptyString(userServiceProviderIdString)
                           ) {
                              status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
                           }    
                           
                           if ( status == null && 
                                !StringUtility.isEmptyString(userServiceProviderName)
                           ) {
                              orgUserServiceProvider = serviceProviderService.getUserServiceProviderByNameAndOrg(
                                 userServiceProviderName, (organization.getId())
                              );
                                                         
                              if(orgUserServiceProvider == null) {
                                 status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
                              }
                           }     

                           // ---- UserServiceProviderID check 
                           if ( status == null      && 
                                StringUtility.isEmptyString(userServiceProviderName) && 
                                !StringUtility.isEmptyString(userServiceProviderIdString) 
                           ) {
                              try {
                                 long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);

                                 orgUserServiceProvider = serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
                                 if (  orgUserServiceProvider == null ) {
                                    status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                                 }                        
                              } catch (Exception exc) {
                                 status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                              }	                             
                           }
                           
                           //the UserServiceProvider has been set: check the org and the deviceType from user device
                           if (status == null) {
                              
                              List orgUserServiceProviderList = organizationService.getUserLevelProvidersInOrgForDeviceType(
                                 webServiceUser.getOrganization(), deviceType
                              ); 
                              
                              // checking FETCHED OrgUSP and the INPUT one                           
                              for (Iterator iterator = orgUserServiceProviderList.iterator(); iterator.hasNext();) {
                                 OrgUserServiceProvider orgUSP = (OrgUserServiceProvider) iterator.next();
                                 
                                 if (orgUSP.equals(orgUserServiceProvider) ) {
                                    notMatchedProvider = false;
                                    break;
                                 }
                              }
                              
                              if (notMatchedProvider) {
                                 status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
                              }
                           }
                        }
                        
                        String countryCode = null;
                        if(status == null) {
                           // ---- If DeviceTypeNumeric Pager or Voice, check Country Code if present
                           if (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE) {
                              String countryIdentifier = "";
                              if (deviceType == DeviceType.NUMERIC_PAGER) {
                                 countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
                              }
                              if (deviceType == DeviceType.VOICE) {
                                 countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
                              }
                           
                              if (countryIdentifier != null) {
                                 countryCode = matchCountryIdentifier(webServiceUser, countryIdentifier);
                                 if(countryCode == null) {
                                    status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
                                 }
                              }
                           }
                        }                  
                        
                        if(status == null) {               
                           copyDeviceInfo(dev, soapDevice, deviceType, orgDeviceName, orgUserServiceProvider, priorityThreshhold, countryCode);

                           deviceService.saveOrUpdateDevice(dev);
                           
                           status = SoapReturnStatus.OK;              
                        }
                     }
                  } //end of else - type mismatch
               }
            } //end of else - device does exists

            if(status == null) {
               status = SoapReturnStatus.OK;
            }
         }   
      }
      catch (Exception ex) {
          status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
      }
      
      Long orgId = null;
      if (organization != null) {
          orgId = organization.getId();
      }
      Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateDevice", status, clientTime, clientIP, clientOSUser, orgId);
      
      return new UpdateDeviceReturn(serverTimestamp, status);
   }
   
   private String matchCountryIdentifier(WebServiceUser webServiceUser, String countryIdentifier) {
       
       List countries = organizationService.getCountriesInOrg(webServiceUser.getOrganization());
       for(final Iterator it = countries.iterator(); it.hasNext(); ) {
           Country country = (Country)it.next();            
           String countryCode = country.getCountryCode();
           if(countryCode.equalsIgnoreCase(countryIdentifier.trim()) ) {
               return countryIdentifier;
           }
       }
       return null;
   }

    @Override
    public ValidateDeviceReturn ValidateDevice(String user, String password, String clientTimestamp,
        String clientIP, String clientOSUser, String company, long deviceIdentifier, int validationCode) {
        
        SoapReturnStatus status = hasExtendedLicensing();
        Device device = null;
        
        status = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
           if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
               company = organizationService.getDefaultOrganization().getName();
           }
           
           webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
           organization = organizationService.getOrganizationByName(company);
        }
        
        if(status == null && webServiceUser == null) {
           status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
         if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.VALIDATE_DEVICE.getFormattedName())) {
           status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if(status == null) {
           try {
               device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
               if(device == null) {
                   status = SoapReturnStatus.NO_SUCH_DEVICE;
               }
               
               if (status == null) {
                   if (device.getTestStatus().equals(DeviceTestStatus.PENDING) && (validationCode == device.getValidationCode())) {
                       deviceService.validateDevice(deviceIdentifier);
                       status = SoapReturnStatus.OK;
                   }
                   else if (device.getTestStatus().equals(DeviceTestStatus.TESTED)) {
                       status = SoapReturnStatus.DEVICE_IS_TESTED;
                   }
                   else {
                       status = SoapReturnStatus.INVALID_VALIDATION_CODE;
                   }
               }
            }
            catch(Exception e) {
               status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "ValidateDevice", status, clientTime, clientIP, clientOSUser, orgId);
        
        return new ValidateDeviceReturn(serverTimestamp, status);
    }

    @Override
    public FindDevicesReturn FindDevices(String user, String password, String clientTimestamp,
        String clientIP, String clientOSUser, String company, DeviceSearchParameters searchParameters) {

        SoapReturnStatus status = null;
        List devices = new ArrayList();
        
        status = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if(status == null) {
            if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        //both search parameter can not be blank
        if (status == null) {
            if(StringUtility.isEmptyString(searchParameters.getOwner()) && StringUtility.isEmptyString(searchParameters.getTargetName())) {
                status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            }
        }
        
        if(status == null) {
           try {
               //1. owner in search parameter
               if ( !StringUtility.isEmptyString(searchParameters.getOwner()) ) {                    
                   Person person = personService.getPersonByTargetNameInOrg(
                       searchParameters.getOwner(), organization.getId() );            
                   if(person == null) {
                       status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
                   }
                   else {
                       List devicesOfPerson = new ArrayList();
                       devicesOfPerson = person.getOrderedOwnedDevices();
                       
                       if ( !StringUtility.isEmptyString(searchParameters.getTargetName()) ) {
                           Device deviceByTarget = findRecipientByTargetName(searchParameters.getTargetName(), devicesOfPerson);
                           if (deviceByTarget != null) {
                               devices.add(deviceByTarget);
                           }
                       }
                       else {
                           //only add devices that belongs to the owner - find all
                           devices.addAll(devicesOfPerson);
                       }
                   }
               }
               else {
                   Device deviceByTarget = findRecipientByTargetName(searchParameters.getTargetName(), null);
                   if (deviceByTarget != null) {
                       devices.add(deviceByTarget);
                   }
               }
               
               if(status == null) {
                   if(devices == null || devices.isEmpty()) {
                       status = SoapReturnStatus.EMPTY_RESULT_SET;
                   }
                   else {
                       status = SoapReturnStatus.OK;
                   }
               }
            }
            catch(Exception e) {
               status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindDevices", status, clientTime, clientIP, clientOSUser, orgId);
        
        return new FindDevicesReturn(serverTimestamp, status, devices);
    }
    
    private Device findRecipientByTargetName(String targetName, List<Device> joinFilter) {
        Device deviceByTarget = null;
        try {
            deviceByTarget = (Device) notificationService.findRecipient( targetName );
            
            if ( deviceByTarget != null &&
                 joinFilter != null     &&
                 !joinFilter.contains(deviceByTarget)
            ) {
                //the TargetName was not inside the joinFilter List - Nullify
                deviceByTarget = null;
            }
        } catch (TelviRoNotFoundException e) {
           deviceByTarget = null;
        }
        
        return deviceByTarget;
    }

    @Override
    public InitiateDeviceValidationReturn InitiateDeviceValidation(String user, String password, String clientTimestamp, String clientIP,
        String clientOSUser, String company, long deviceIdentifier) {

        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }   
        
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.INITIATE_DEVICE_VALIDATION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if(status == null) {
            if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }
        
        if(status == null) {
           try {
               Device device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
               if(device == null) {
                   status = SoapReturnStatus.NO_SUCH_DEVICE;
               }
               else if (device.getTestStatus().equals(DeviceTestStatus.UNTESTED)) {
                   Person person = device.getOwner();
                   Locale locale = new Locale(person.getPreferredLanguage().getCode());
                   HashMap messageTemplates = new HashMap();
                   messageTemplates.put("SUBJECT", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_SUBJECT));
                   messageTemplates.put("PAYLOAD", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_PAYLOAD));
                   messageTemplates.put("ABBREVIATED", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_ABBREVIATED));
                   
                   deviceService.testDevice(person, Long.toString(deviceIdentifier), messageTemplates);
                   status = SoapReturnStatus.OK;
               }
               else if (device.getTestStatus().equals(DeviceTestStatus.PENDING)) {
                   status = SoapReturnStatus.DEVICE_IS_PENDING;
               }                
               else {
                   status = SoapReturnStatus.DEVICE_IS_TESTED;
               }
                   
            }
            catch(Exception e) {
               status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "InitiateDeviceValidation", status, clientTime, clientIP, clientOSUser, orgId);
        
        return new InitiateDeviceValidationReturn( serverTimestamp, status);
    }

}
