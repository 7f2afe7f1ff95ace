/*
 * Runs device operations chosen by the submitted button: testing the selected devices with
 * localized message templates, resetting them, or checking the validation codes typed for each
 * device. With none of these buttons, a single device named by the deviceId parameter is tested.
 * All work goes through the DeviceService from the WebUI helper. Validation problems are gathered
 * as localized messages in the request attribute errorMessageList, while test and reset report
 * nothing back.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.messages.UserMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.apex.web.services.UserMessageService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class DeviceAction extends ApplicationContextAwareAction {

  public DeviceAction() {
    super();
  }

  public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters)
          throws Exception {
    // Buttons are checked in this order, so testSelectedDevices wins if several were submitted.
    if (isActionSubmitted(objectModel, "testSelectedDevices")) {
      testDevices(ObjectModelHelper.getRequest(objectModel),
                  getLoggedInUser(objectModel),
                  getActionIds(objectModel));
    } else if (isActionSubmitted(objectModel, "resetSelectedDevices")) {
      resetDevices(getActionIds(objectModel));
    } else if (isActionSubmitted(objectModel, "validateDevices")) {
      validateDevices(ObjectModelHelper.getRequest(objectModel), getActionIds(objectModel));
    } else {
      // This fallback runs on every request without one of the three buttons, and it does nothing
      // unless deviceId is non-empty.
      testDevice(ObjectModelHelper.getRequest(objectModel), getLoggedInUser(objectModel));
    }
    return null;
  }

  private void testDevice(Request request, Person loggedInUser) {
    String deviceId = request.getParameter("deviceId");
    if (!StringUtility.isEmptyString(deviceId)) {
      // A one-element list lets the single-device case reuse testDevices.
      List<String> ids = new ArrayList<String>();
      ids.add(deviceId);
      testDevices(request, loggedInUser, ids);
    }
  }

  private void testDevices(Request request, Person loggedInUser, List<String> deviceIds) {
    UserMessageService msgService = getWebuiUtil().getUserMessageService();
    Locale locale = new Locale((String) request.getSession().getAttribute("locale"));
    // The keys SUBJECT, PAYLOAD and ABBREVIATED label the three localized texts that the device
    // service receives for the test messages.
    Map<String, String> messageTemplates = new HashMap<String, String>();
    messageTemplates.put("SUBJECT", msgService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_SUBJECT));
    messageTemplates.put("PAYLOAD", msgService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_PAYLOAD));
    messageTemplates.put("ABBREVIATED", msgService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_ABBREVIATED));
    getDeviceService().testDevices(loggedInUser, deviceIds, messageTemplates);
  }

  private void resetDevices(List<String> deviceIds) {

    getDeviceService().resetDevices(deviceIds);
  }

  private void validateDevices(Request request, List<String> deviceIds) {
    Map<Long, String> validationCodes = new HashMap<Long, String>();
    Locale locale = new Locale((String) request.getSession().getAttribute("locale"));
    ErrorMessageService errorMessageService = getWebuiUtil().getErrorMessageService();

    List<String> errorMessageList = new ArrayList<String>();

    // Every request parameter is scanned, not only the selected ids. A name such as
    // validationcode42 carries the code for device 42.
    Enumeration enumer = request.getParameterNames();
    while (enumer.hasMoreElements()) {
      String nextParamName = (String) enumer.nextElement();
      if (nextParamName.startsWith("validationcode")) {
        // The text after the prefix must parse as a long. Otherwise new Long throws
        // NumberFormatException, which is not caught here and ends the whole method.
        Long id = new Long(nextParamName.substring("validationcode".length()));
        if (StringUtility.isEmptyString(request.getParameter(nextParamName))) {
          // An empty code counts as an error only for a selected device, so the empty fields of
          // unselected rows are ignored.
          if (deviceIds.contains(id.toString())) {
            String errorMessage = errorMessageService.getMessage(locale,
                                                                 ErrorMessageType.VALIDATE_FIELD_EMPTY,
                                                                 getDeviceService().getDevice(id).getDisplayName());
            errorMessageList.add(errorMessage);
          }
        } else {
          try {
            // Parsing through Integer normalises the text, so 007 is stored as 7. Text that is not
            // an int, such as 99999999999 or abc, adds INTEGER_FIELD_MAXIMUM instead and leaves
            // that device out of validationCodes.
            int codeInt = Integer.valueOf(request.getParameter(nextParamName));
            validationCodes.put(id, String.valueOf(codeInt));
          } catch (Exception e) {
            String errorMessage = errorMessageService.getMessage(locale,
                                                                 ErrorMessageType.INTEGER_FIELD_MAXIMUM,
                                                                 "Validation Code");
            errorMessageList.add(errorMessage);
          }
        }
      }
    }

    // The service is called whenever at least one code parsed, even if other fields produced
    // errors. Each id it returns as failed adds VALIDATE_FAILED with that device's display name.
    if (!validationCodes.isEmpty()) {
      Collection<Long> failures = getDeviceService().validateDevices(validationCodes);
      for (Long id : failures) {
        String msg = errorMessageService.getMessage(locale,
                                                    ErrorMessageType.VALIDATE_FAILED,
                                                    getDeviceService().getDevice(id).getDisplayName());
        errorMessageList.add(msg);
      }
    }

    // The attribute is set only when something failed, so its absence means every code passed.
    if (!errorMessageList.isEmpty()) {
      request.setAttribute("errorMessageList", errorMessageList);
    }
  }

  private DeviceService getDeviceService() {
    return getWebuiUtil().getDeviceService();
  }
}
