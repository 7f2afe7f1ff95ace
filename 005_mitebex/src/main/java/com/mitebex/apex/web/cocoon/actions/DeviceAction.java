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

/**
 * this class handles the device test, reset and validation actions
 *
 */
public class DeviceAction extends ApplicationContextAwareAction {

    /**
     * The first submitted button that matches wins, in the order test, reset, validate. Any other
     * submission is treated as a single-device test driven by the deviceId parameter.
     */
    @Override
    public Map act(Redirector redirector, SourceResolver sourceResolver, Map paramsMap, String formName, Parameters parameters) throws Exception {

        // TestAction will test the device

        if (isActionSubmitted(paramsMap, "testSelectedDevices")) { // Test devices
        	testDevices(ObjectModelHelper.getRequest(paramsMap), getLoggedInUser(paramsMap), getActionIds(paramsMap));
        } else if (isActionSubmitted(paramsMap, "resetSelectedDevices")) { // Reset devices
        	resetDevices(getActionIds(paramsMap));
        } else if (isActionSubmitted(paramsMap, "validateDevices")) { // Validate devices
        	validateDevices(ObjectModelHelper.getRequest(paramsMap), getActionIds(paramsMap));
        } else {
        	testDevice(ObjectModelHelper.getRequest(paramsMap), getLoggedInUser(paramsMap));
        }

        return null;
    }

    /**
     * Test a single device
     *
     * @param request
     * @param loggedInUser
     */
	private void testDevice(Request request, Person loggedInUser) {

		/* If Test was clicked from the Edit screen then load the Edit Pager fragment */
		String deviceId = request.getParameter("deviceId");
		// Get list of device ids
		if (!StringUtility.isEmptyString(deviceId)) {

			// Wraps the single id so one device goes through the same path as a bulk test.
			List<String> ids = new ArrayList();
			ids.add(deviceId);

			// Nothing is tested when deviceId is missing or empty.
			testDevices(request, loggedInUser, ids);
		}

	}

	/**
	 * Test a list of devices
	 *
	 * @param request
	 * @param loggedInUser
	 */
	private void testDevices(Request request, Person loggedInUser, List<String> deviceIds) {

		// get user message service
		UserMessageService userMessageService = getWebuiUtil().getUserMessageService();

		// get locale
		Locale locale = new Locale((String) request.getSession().getAttribute("locale"));

		// These keys name the templates the device service fills in for each test message. They
		// are resolved in the user's locale before the call.
		Map messageTemplates = new HashMap();
		messageTemplates.put("SUBJECT", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_SUBJECT));
		messageTemplates.put("PAYLOAD", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_PAYLOAD));
		messageTemplates.put("ABBREVIATED", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_ABBREVIATED));

		getDeviceService().testDevices(loggedInUser, deviceIds, messageTemplates);
	}

	/**
	 * Reset a list of devices
	 *
	 * @param deviceIds
	 */
	private void resetDevices(List<String> deviceIds) {

		getDeviceService().resetDevices(deviceIds);

	}

	/**
	 * Validate a list of devices
	 *
	 * @param request
	 * @param deviceIds
	 */
	private void validateDevices(Request request, List<String> deviceIds) {

		Map validationCodes = new HashMap();

		// get locale
		Locale locale = new Locale((String) request.getSession().getAttribute("locale"));

		// get error message service
		ErrorMessageService messageService = getWebuiUtil().getErrorMessageService();

		// List of error messages to display
		List<String> errorMessageList = new ArrayList();

		// Iterate through request to fetch all validation codes
		Enumeration enumer = request.getParameterNames();
		boolean anyValidationCodeInput = false;
		while (enumer.hasMoreElements()) {

			String nextParamName = (String) enumer.nextElement();
			if (nextParamName.startsWith("validationcode")) {

				if (request.getParameter(nextParamName) != null && request.getParameter(nextParamName).trim().length() != 0) {
					// This counts any non-blank field as input, even one that later fails to
					// parse, so NO_VALIDATION_CODE appears only when every field is blank.
					anyValidationCodeInput = true;
				}

				// Parameter names carry the device id after the prefix, so "validationcode42"
				// gives id 42. A non-numeric suffix makes the Long constructor throw
				// NumberFormatException, which propagates out of act.
				Long id = new Long(nextParamName.substring(new String("validationcode").length()));

				// Add field to map
				if (!StringUtility.isEmptyString(request.getParameter(nextParamName))) {

					try {
						// Non-numeric values, and values beyond the int range (above 2147483647),
						// are reported with INTEGER_FIELD_MAXIMUM. Parsed codes are stored in
						// normalized form, so "007" becomes "7".
						int value = Integer.valueOf(request.getParameter(nextParamName));
						validationCodes.put(id, String.valueOf(value));
					} catch (Exception e) {
						String errorMessage = messageService.getMessage(locale, ErrorMessageType.INTEGER_FIELD_MAXIMUM, "Validation Code");
						errorMessageList.add(errorMessage);
					}
				} else {

					// An empty field is reported only for devices the user selected, so blank rows
					// for unselected devices are ignored.
					if(deviceIds.contains(id.toString())){
						String errorMessage = messageService.getMessage(locale, ErrorMessageType.VALIDATE_FIELD_EMPTY, getDeviceService().getDevice(id).getDisplayName());
						errorMessageList.add(errorMessage);
					}

				}
			}
		}

		// The service is called only when at least one code parsed. Every id it returns as failed
		// gets its own message.
		if (!validationCodes.isEmpty()) {

			// Make call to get failed devices
			Collection<Long> failedIds = getDeviceService().validateDevices(validationCodes);

			for (Long id : failedIds) {

				String msg = messageService.getMessage(locale, ErrorMessageType.VALIDATE_FAILED, getDeviceService().getDevice(id).getDisplayName());
				errorMessageList.add(msg);

			}
		}

		if (!anyValidationCodeInput) {
			String msg = messageService.getMessage(locale, ErrorMessageType.NO_VALIDATION_CODE);
			errorMessageList.add(msg);
		}

		// Set list of validation errors in request scope to be displayed back to user
		if (!errorMessageList.isEmpty()) {
			// The attribute is set only when there are errors, so its presence signals a
			// validation failure.
			request.setAttribute("errorMessageList", errorMessageList);
		}

	}

	private DeviceService getDeviceService() {
		return getWebuiUtil().getDeviceService();
	}
}
