package com.mitebex.apex.web.services;

import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.soap.DeleteDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters;
import com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters;
import com.mitebex.apex.web.soap.FindDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.FindPhoneLoginReturn;
import com.mitebex.apex.web.soap.OrderDevicesReturn;
import com.mitebex.apex.web.soap.SoapOrderDevice;
import com.mitebex.apex.web.soap.SoapOrderDevices;
import com.mitebex.apex.web.soap.SoapPhoneCredentials;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.UpdatePhoneCredentialsReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService
{
	protected PersonService personService;
	protected GroupService groupService;
	protected OrganizationService organizationService;
	protected DeviceService deviceService;
	
	private LicenseComponentRegistry licenseComponentRegistry;
	
	@SuppressWarnings("unchecked")
	public FindDeviceTimeframeReturn FindDeviceTimeframe(String user, String password, String clientTimestamp,
	                                                     String clientIP, String clientOSUser, String company, DeviceTimeframeSearchParameters searchParameters)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		Device device = null;
		Set ruleList = null;
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		
		status = validateCompany(company.trim());
		
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_TIMEFRAME.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);
		if ((status == null) && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		if (status == null)
		{
			try
			{
				device = deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
				if (device != null)
				{
					ruleList = device.getDeviceTimeframe().getRules().getInclusiveRules();
					if (ruleList == null)
						status = SoapReturnStatus.EMPTY_RESULT_SET;
					else
						status = SoapReturnStatus.OK;
				} else
					status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new FindDeviceTimeframeReturn(serverTimestamp, status, ruleList);
	}
	
	public DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String user, String password, String clientTimestamp,
	                                                         String clientIP, String clientOSUser, String company, DeviceTimeframeDeleteParameters searchParameters)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		status = validateCompany(company.trim());
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DEVICE_TIMEFRAME.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		Date clientTime = getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		if ((status == null) &&
		    (StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceTimeframeIdentifier()))) ||
		    (StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceIdentifier()))))
		{
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		}
		
		if (status == null)
		{
			try
			{
				Device device = deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
				if (device == null)
				{
					status = SoapReturnStatus.NO_SUCH_DEVICE;
				} else
				{
					DateRule dateRule = groupService.getRule(searchParameters.getDeviceTimeframeIdentifier());
					if (dateRule == null)
					{
						status = SoapReturnStatus.NO_SUCH_DEVICE_TIMEFRAME;
					} else
					{
						if (device.hasTimeframeRule(dateRule))
						{
							if (device.getDeviceTimeframe().getIncludedRules().size() > 1)
							{
								device.removeInclusiveRule(dateRule.getId());
								status = SoapReturnStatus.OK;
							} else
							{
								status = SoapReturnStatus.UNDELETEABLE_DEVICE_TIMEFRAME;
							}
						} else
							status = SoapReturnStatus.NO_DEVICE_TIMEFRAMES_DELETED;
					}
				}
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "DeleteDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteDeviceTimeframeReturn(serverTimestamp, status);
	}
	
	public OrderDevicesReturn OrderDevices(String user, String password, String clientTimestamp,
	                                       String clientIP, String clientOSUser, String company, String owner, SoapOrderDevices devices)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		status = validateCompany(company.trim());
		
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.ORDER_DEVICES.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		Date clientTime = getDateFromString(clientTimestamp);
		if ((status == null) && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		if (status == null)
		{
			try
			{
				Person deviceOwner = personService.getPersonByTargetNameInOrg(owner, organization.getId());
				
				if (deviceOwner != null)
				{
					
					List soapDeviceIds = new ArrayList();
					List ordinals = new ArrayList();
					
					for (SoapOrderDevice soapOrderDevice : devices.getDevice())
					{
						if (deviceOwner.hasOwnedDevice(Integer.parseInt(soapOrderDevice.getIdentifier() + "")))
						{
							if ((soapOrderDevice.getOrder() < 1) || (soapOrderDevice.getOrder() > (devices.getDevice().length)) || (ordinals.contains(soapOrderDevice.getOrder())))
							{
								status = SoapReturnStatus.INVALID_ORDER;
								break;
							} else
							{
								soapDeviceIds.add(Long.valueOf(soapOrderDevice.getIdentifier()));
								ordinals.add(Integer.valueOf(soapOrderDevice.getOrder()));
							}
						} else
						{
							status = SoapReturnStatus.INVALID_DEVICE;
							break;
						}
					}
					
					if (null == status) //all soap devices belong to this person
					{
						List ownedDeviceIds = deviceOwner.getOwnedDeviceIds();
						if (!soapDeviceIds.containsAll(ownedDeviceIds))
						{
							status = SoapReturnStatus.MISSING_DEVICE;
						} else //the provided device ids include all of the persons assigned devices
						{
							Collections.sort(ordinals);
							String[] orderedDeviceIds = new String[devices.getDevice().length];
							int orderIndex = 0;
							for (Object ordinal : ordinals)
							{
								int order = (Integer) ordinal;
								for (SoapOrderDevice soapOrderDevice : devices.getDevice())
								{
									if (soapOrderDevice.getOrder() == order)
										orderedDeviceIds[orderIndex++] = soapOrderDevice.getIdentifier() + "";
								}
							}
							
							//we only call setOrderForPersonsDevices if the devices match and are ordered properly
							personService.setOrderForPersonsDevices(deviceOwner, orderedDeviceIds);
							status = SoapReturnStatus.OK;
						}
					}
				} else
				{
					status = SoapReturnStatus.INVALID_OWNER;
				}
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "OrderDevices", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new OrderDevicesReturn(serverTimestamp, status);
	}
	
	
	public FindPhoneLoginReturn FindPhoneLogin(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		String phoneLogin = null;
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		status = validateCompany(company.trim());
		
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PHONE_LOGIN.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);
		if ((status == null) && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		if (status == null)
		{
			try
			{
				Person targetPerson = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
				
				if (targetPerson == null)
				{
					status = SoapReturnStatus.INVALID_PERSON;
				} else
				{
					if (targetPerson.getPhoneCredential() == null)
					{
						status = SoapReturnStatus.NO_PHONE_LOGIN;
					} else
					{
						phoneLogin = targetPerson.getPhoneLogin();
						status = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindPhoneLogin", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new FindPhoneLoginReturn(serverTimestamp, status, phoneLogin);
	}
	
	
	public UpdatePhoneCredentialsReturn UpdatePhoneCredentials(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName,
	                                                           SoapPhoneCredentials phoneCredentials)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		status = validateCompany(company.trim());
		
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_PHONE_CREDENTIALS.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);
		if ((status == null) && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		if (status == null)
		{
			try
			{
				Person targetPerson = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
				
				if (targetPerson == null)
				{
					status = SoapReturnStatus.INVALID_PERSON;
				} else if (Long.parseLong(phoneCredentials.getLogin()) <= 0)
				{
					status = SoapReturnStatus.INVALID_LOGIN;
				} else if (Long.parseLong(phoneCredentials.getPassword()) <= 0)
				{
					status = SoapReturnStatus.INVALID_PASSWORD;
				} else
				{
					targetPerson.setPhoneLogin(phoneCredentials.getLogin());
					targetPerson.setPhonePassword(phoneCredentials.getPassword());
					
					try
					{
						personService.saveOrUpdatePerson(targetPerson);
					} catch (Exception e)
					{
						// logged by the ExceptionLogging aspect
						status = SoapReturnStatus.PHONE_LOGIN_EXISTS;
					}
					
					if (null == status)
						status = SoapReturnStatus.OK;
					
				}
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdatePhoneLogin", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new UpdatePhoneCredentialsReturn(serverTimestamp, status);
	}
	
}
