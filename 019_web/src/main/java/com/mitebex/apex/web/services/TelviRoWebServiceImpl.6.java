package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.web.messages.UserMessageType;
import com.mitebex.apex.web.soap.DeviceSearchParameters;
import com.mitebex.apex.web.soap.FindDevicesReturn;
import com.mitebex.apex.web.soap.InitiateDeviceValidationReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeParameter;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.ValidateDeviceReturn;
import com.mitebex.apex.web.view.time.RecurringDeviceScheduleView;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Web service implementation. Among its operations are the device operations: validating a device,
 * finding devices, initiating device validation, and updating a device timeframe.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

  protected WebServiceHelper webServiceHelper;

  /**
   * Validates a device
   * <p>
   * Validates a device from the Web service.
   *
   * @param user            The username of the Web services user
   * @param password        The password of the Web services user
   * @param clientTimestamp The client time at the start of the request
   * @param clientIP        The IP address of the client
   * @param clientOSUser    The operating system user account of the client
   * @param company         The name of the company
   * @param deviceIdentifier     The identifier of the device to validate
   * @param validationCode  The code to validate the device
   *
   * @return A ValidateDeviceReturn object containing the return status
   *
   */
  @Override
  public ValidateDeviceReturn ValidateDevice(String user, String password,
      String clientTimestamp, String clientIP, String clientOSUser, String company,
      long deviceIdentifier, int validationCode) {
    String methodName = "ValidateDevice";

    SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
    Device device = null;

    status = webServiceHelper.validateCompany(company.trim());
    WebServiceUser webServiceUser = null;
    Organization organization = null;
    if (status==null) {
      if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
        company = webServiceHelper.organizationService.getDefaultOrganization().getName();
      }
      webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
      organization = webServiceHelper.organizationService.getOrganizationByName(company);
    }
    if (status==null && webServiceUser == null) {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;
    }
    if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.VALIDATE_DEVICE.getFormattedName())) {
      status = SoapReturnStatus.SERVICE_DENIED;
    }

    Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
    if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    if (status==null) {
      try {
        device = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
        if(device==null) {
          status = SoapReturnStatus.NO_SUCH_DEVICE;
        }

        if (status==null) {
          if ((device.getTestStatus().equals(DeviceTestStatus.PENDING))
              && (validationCode == device.getValidationCode())) {
            webServiceHelper.deviceService.validateDevice(deviceIdentifier);
            status = SoapReturnStatus.OK;
          } else if (device.getTestStatus().equals(DeviceTestStatus.TESTED)) {
            status = SoapReturnStatus.DEVICE_IS_TESTED;
          } else {
            status = SoapReturnStatus.INVALID_VALIDATION_CODE;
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
    Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
        clientIP, clientOSUser, orgId);
    return new ValidateDeviceReturn(serverTimestamp, status);
  }

  /**
   * Finds devices from the Web service.
   * <p>
   * Finds devices from the Web service with a search parameters object.
   *
   * @param user             The username of the Web services user
   * @param password         The password of the Web services user
   * @param clientTimestamp  The client time at the start of the request
   * @param clientIP         The IP address of the client
   * @param clientOSUser     The operating system user account of the client
   * @param company          The name of the company
   * @param searchParameters The search parameters for targets
   *
   * @return A FindDevicesReturn object containing the return status, and list of devices that match the search parameters
   */
  @Override
  public FindDevicesReturn FindDevices(String user, String password, String clientTimestamp, String clientIP,
                            String clientOSUser, String company, DeviceSearchParameters searchParameters) {
    String methodName="FindDevices";
    SoapReturnStatus status = null;
    java.util.List<Device> devices = new ArrayList<Device>();

    status = webServiceHelper.validateCompany(company.trim());
    WebServiceUser webServiceUser = null;
    Organization organization = null;
    if (status==null) {
      if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
        company = webServiceHelper.organizationService.getDefaultOrganization().getName();
      }
      webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
      organization = webServiceHelper.organizationService.getOrganizationByName(company);
    }

    if (status==null && webServiceHelper.deviceService.isTextPhoneUsingCountryCode()) {
      status = SoapReturnStatus.INVALID_WEB_SERVICES_VERSION;
    }
    if (status==null && webServiceUser == null) {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;
    }
    if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICES.getFormattedName())) {
      status = SoapReturnStatus.SERVICE_DENIED;
    }

    Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
    if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    if (status==null && StringUtility.isEmptyString(searchParameters.getOwner()) &&
        StringUtility.isEmptyString(searchParameters.getTargetName())) {
      status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
    }

    if (status==null) {
      try {
        if (!StringUtility.isEmptyString(searchParameters.getOwner())) {
          Person person = webServiceHelper.personService.getPersonByTargetNameInOrg(searchParameters.getOwner(),
              organization.getId());
          if (person == null) {
            status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
          } else {
            List<Device> devicesOfPerson = new ArrayList<Device>();
            devicesOfPerson = person.getOrderedOwnedDevices();
            if (!StringUtility.isEmptyString(searchParameters.getTargetName())) {
              Device deviceByTarget = webServiceHelper.findRecipientByTargetName(searchParameters.getTargetName(),
                  devicesOfPerson);
              if (deviceByTarget!=null) devices.add(deviceByTarget);
            } else {
              devices.addAll(devicesOfPerson);
            }
          }
        } else {
          Device deviceByTarget = webServiceHelper.findRecipientByTargetName(searchParameters.getTargetName(), null);
          if (deviceByTarget!=null) devices.add(deviceByTarget);
        }

        if (status==null) {
          if (devices == null || devices.isEmpty()) {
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
    Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
        clientIP, clientOSUser, orgId);

    return new FindDevicesReturn(serverTimestamp, status, devices);
  }

  /**
   * Sends a validation message for the given device.
   * <p>
   * Only untested devices are sent a validation message.
   *
   * @param user             The username of the Web services user
   * @param password         The password of the Web services user
   * @param clientTimestamp  The client time at the start of the request
   * @param clientIP         The IP address of the client
   * @param clientOSUser     The operating system user account of the client
   * @param company          The name of the company
   * @param deviceIdentifier      The identifier of the device to validate
   *
   * @return A InitiateDeviceValidationReturn object containing the return status
   */
  @Override
  public InitiateDeviceValidationReturn InitiateDeviceValidation(String user, String password, String clientTimestamp, String clientIP,
                                     String clientOSUser, String company, long deviceIdentifier) {
    String methodName = "InitiateDeviceValidation";

    SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

    status = webServiceHelper.validateCompany(company.trim());
    WebServiceUser webServiceUser = null;
    Organization organization = null;
    if (status==null) {
      if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
        company = webServiceHelper.organizationService.getDefaultOrganization().getName();
      }
      webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
      organization = webServiceHelper.organizationService.getOrganizationByName(company);
    }
    if (status==null && webServiceUser == null) {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;
    }
    if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.INITIATE_DEVICE_VALIDATION.getFormattedName())) {
      status = SoapReturnStatus.SERVICE_DENIED;
    }

    Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
    if (status==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    if (status==null) {
      try {
        Device device = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
        if(device==null) {
          status = SoapReturnStatus.NO_SUCH_DEVICE;
        } else if (device.getTestStatus().equals(DeviceTestStatus.UNTESTED)) {
          Person person = device.getOwner();
          Locale locale = new Locale(person.getPreferredLanguage().getCode());

          HashMap<String, String> messageTemplates = new HashMap<String, String>();
          messageTemplates.put("SUBJECT", webServiceHelper.userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_SUBJECT));
          messageTemplates.put("PAYLOAD", webServiceHelper.userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_PAYLOAD));
          messageTemplates.put("ABBREVIATED", webServiceHelper.userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_ABBREVIATED));

          webServiceHelper.deviceService.testDevice(person, Long.toString(deviceIdentifier), messageTemplates);

          status = SoapReturnStatus.OK;
        } else if (device.getTestStatus().equals(DeviceTestStatus.PENDING)) {
          status = SoapReturnStatus.DEVICE_IS_PENDING;
        } else {
          status = SoapReturnStatus.DEVICE_IS_TESTED;
        }
      } catch (Exception e) {
        status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
      }
    }
    Long orgId = null;
    if (organization != null) {
      orgId = organization.getId();
    }
    Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
        clientIP, clientOSUser, orgId);
    return new InitiateDeviceValidationReturn(serverTimestamp, status);
  }

  /**
   * Updates a timeframe of a device.
   * <p>
   * Updates the timeframe for the device.
   *
   * @param user             The username of the Web services user
   * @param password         The password of the Web services user
   * @param clientTimestamp  The client time at the start of the request
   * @param clientIP         The IP address of the client
   * @param clientOSUser     The operating system user account of the client
   * @param company          The name of the company
   * @param deviceIdentifier      The identifier of the device
   * @param deviceTimeframe  An {@link UpdateDeviceTimeframeParameter} object with new timeframe to apply to the device
   * @return An UpdateDeviceTimeframeReturn object containing the return status
   */
  @Override
  public UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP,
                                          String clientOSUser, String company, long deviceIdentifier, UpdateDeviceTimeframeParameter deviceTimeframe) {
    String methodName = "UpdateDeviceTimeframe";

    SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

    status = webServiceHelper.validateCompany(company.trim());
    WebServiceUser webServiceUser = null;
    Organization organization = null;
    if (status==null) {
      if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
        company = webServiceHelper.organizationService.getDefaultOrganization().getName();
      }
      webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
      organization = webServiceHelper.organizationService.getOrganizationByName(company);
    }
    if (status==null && webServiceUser == null) {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;
    }
    if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE_TIMEFRAME.getFormattedName())) {
      status = SoapReturnStatus.SERVICE_DENIED;
    }


    Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
    if (status==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    Date startTime = webServiceHelper.getDateFromString(deviceTimeframe.getStartTime());
    if (status==null && startTime == null) {
      status = SoapReturnStatus.INVALID_START_TIMESTAMP;
    }

    try {
      if (status == null) {

        Device device = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
        String timeframeName = deviceTimeframe.getName();
        if (status == null && StringUtility.isEmptyString(timeframeName)) {
          status = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
        }
        if (device == null) {
          status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
        } else {
          DateRule dateRule = webServiceHelper.groupService.getRule(deviceTimeframe.getDeviceTimeframeIdentifier());
          if (status == null && dateRule == null) {
            status = SoapReturnStatus.INVALID_TIMEFRAME_IDENTIFIER;
          }
          if (status == null && !device.hasTimeframeRule(dateRule)) {
            status = SoapReturnStatus.TIMEFRAME_NOT_IN_DEVICE;
          }
          if (status == null && deviceTimeframe.getDurationHours() < 0) {
            status = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
          }
          if (status == null && deviceTimeframe.getDurationMinutes() < 0) {
            status = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
          }
          if (status == null && deviceTimeframe.getDurationHours() == 0 && deviceTimeframe.getDurationMinutes() == 0) {
            status = SoapReturnStatus.INVALID_DURATION;
          }
          if (status == null && !deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday() &&
              !deviceTimeframe.isThursday() && !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday()) {
            status = SoapReturnStatus.INVALID_WEEKDAYS;
          }

          if (status == null) {
            RepeatingPattern rule = (RepeatingPattern) dateRule;
            rule.setInitialStartDate(startTime);
            RecurringDeviceScheduleView ruleView = new RecurringDeviceScheduleView(device.getOwnerOrgTimeZone(), rule);// set Org time zone
            ruleView.setName(deviceTimeframe.getName());
            ruleView.setInitialHourDuration(deviceTimeframe.getDurationHours());
            ruleView.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());
            ruleView.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());

            if (!ruleView.getRecurrenceRule().isOnMonday() == deviceTimeframe.isMonday()) {
              ruleView.getRecurrenceRule().setOnMonday(deviceTimeframe.isMonday());
            }
            if (!ruleView.getRecurrenceRule().isOnTuesday() == deviceTimeframe.isTuesday()) {
              ruleView.getRecurrenceRule().setOnTuesday(deviceTimeframe.isTuesday());
            }
            if (!ruleView.getRecurrenceRule().isOnWednesday() == deviceTimeframe.isWednesday()) {
              ruleView.getRecurrenceRule().setOnWednesday(deviceTimeframe.isWednesday());
            }
            if (!ruleView.getRecurrenceRule().isOnThursday() == deviceTimeframe.isThursday()) {
              ruleView.getRecurrenceRule().setOnThursday(deviceTimeframe.isThursday());
            }
            if (!ruleView.getRecurrenceRule().isOnFriday() == deviceTimeframe.isFriday()) {
              ruleView.getRecurrenceRule().setOnFriday(deviceTimeframe.isFriday());
            }
            if (!ruleView.getRecurrenceRule().isOnSaturday() == deviceTimeframe.isSaturday()) {
              ruleView.getRecurrenceRule().setOnSaturday(deviceTimeframe.isSaturday());
            }
            if (!ruleView.getRecurrenceRule().isOnSunday() == deviceTimeframe.isSunday()) {
              ruleView.getRecurrenceRule().setOnSunday(deviceTimeframe.isSunday());
            }
            ruleView.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());

            rule = ruleView.buildRecurrenceRule();
            webServiceHelper.deviceService.saveOrUpdateDevice(String.valueOf(device.getId()), rule);
            status = SoapReturnStatus.OK;
          }
        }
      }
    } catch(Exception e) {
      status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    }
    Long orgId = null;
    if (organization != null) {
      orgId = organization.getId();
    }
    Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
        clientIP, clientOSUser, orgId);

    return new UpdateDeviceTimeframeReturn(serverTimestamp, status );
  }

}
