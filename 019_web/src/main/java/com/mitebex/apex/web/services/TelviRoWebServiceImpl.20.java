package com.mitebex.apex.web.services;

import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.web.soap.FindDeviceNotificationsReturn;
import com.mitebex.apex.web.soap.FindDeviceNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindResponsesReturn;
import com.mitebex.apex.web.soap.FindResponsesSearchParameters;
import com.mitebex.apex.web.soap.SoapDeviceNotificationList;
import com.mitebex.apex.web.soap.SoapFindDeviceNotification;
import com.mitebex.apex.web.soap.SoapFindResponse;
import com.mitebex.apex.web.soap.SoapResponseList;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * SOAP endpoints that search notifications and responses. Each call runs its checks in a fixed
 * order, with a null status meaning "no failure yet", so the first failure decides the returned
 * status and every later step is skipped.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

	protected WebServiceHelper webServiceHelper;

	@Override
	public FindDeviceNotificationsReturn FindDeviceNotifications(String user, String password, String clientTimestamp,
			String clientIP, String clientOSUser, String company,
			FindDeviceNotificationsSearchParameters searchParameters) {

		String methodName = "FindDeviceNotifications";
		SoapReturnStatus status = null;
		SoapDeviceNotificationList notificationList = new SoapDeviceNotificationList();
		List<SoapFindDeviceNotification> notifications = new ArrayList<SoapFindDeviceNotification>();
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		Date clientTime = null;
		try {
			status = this.webServiceHelper.validateCompany(company);
			if (status == null) {
				webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
				// The organization and client time are resolved even when authentication fails, so
				// that the audit entry below can still record them.
				organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
				clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
			}
			if (status == null && webServiceUser == null) {
				status = SoapReturnStatus.AUTHENTICATION_ERROR;
			}
			// webServiceUser cannot be null here, because a null user has already set
			// AUTHENTICATION_ERROR and short-circuits this test.
			if (status == null
					&& webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_NOTIFICATIONS
							.getFormattedName())) {
				status = SoapReturnStatus.SERVICE_DENIED;
			}
			// An empty client timestamp is accepted and audited as null; only a non-empty value
			// that fails to parse is rejected.
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			}
			if (status == null) {
				status = this.webServiceHelper.checkFindDeviceNotificationsSearchParameters(searchParameters);
			}

			// Getting actual result
			if (status == null) {
				Date startDate = this.webServiceHelper.getDateFromString(searchParameters.getStartDate());
				Date endDate = this.webServiceHelper.getDateFromString(searchParameters.getEndDate());

				// The list holds the start date if one is given, then the end date, defaulting to
				// the current time. It has one element when no start date is sent.
				List<Date> dateList = new ArrayList<Date>();
				if (startDate != null) {
					dateList.add(startDate);
				}
				if (endDate != null) {
					dateList.add(endDate);
				}
				else {
					dateList.add(new Date());
				}

				Set<Long> notificationIds = this.webServiceHelper.soapEventDAO.getUpdatedDeviceNotifications(organization
						.getName(), dateList);

				DeviceNotification notification;
				for (Long notificationId : notificationIds) {
					notification = this.webServiceHelper.notificationService.getDeviceNotification(notificationId);
					// Only notifications whose delivery status matches the requested state are
					// returned.
					if (this.webServiceHelper.isDeliveryStatusMatch(notification.getDeliveryStatus(), searchParameters
							.getState())) {
						notifications.add(new SoapFindDeviceNotification(notification));
					}
				}
			}

			if (status == null) {
				// A successful search with no matches reports EMPTY_RESULT_SET rather than OK and
				// leaves the list unset.
				if (notifications.size() == 0) {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				}
				else {
					status = SoapReturnStatus.OK;

					// A zero-length array only supplies the element type; toArray allocates one of
					// the right size.
					SoapFindDeviceNotification[] not = new SoapFindDeviceNotification[0];
					notificationList.setDeviceNotification(notifications.toArray(not));
				}
			}

		}
		catch (Exception e) {
			// Any exception, including one thrown partway through collecting results, becomes a
			// single generic status. The list is set only as the last step, so it stays empty.
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		Long orgId = null;
		// orgId stays null when the company was invalid or not found.
		if (organization != null) {
			orgId = organization.getId();
		}

		// The audit entry is written for every call, successful or not. It sits outside the try,
		// so a failure here propagates to the caller.
		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);

		return new FindDeviceNotificationsReturn(serverTimestamp, status, notificationList);
	}

	@Override
	public FindResponsesReturn FindResponses(String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, FindResponsesSearchParameters searchParameters) {

		String methodName = "FindResponses";
		SoapReturnStatus status = null;
		SoapResponseList responseList = new SoapResponseList();
		List<SoapFindResponse> responses = new ArrayList<SoapFindResponse>();
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		Date clientTime = null;
		try {
			status = this.webServiceHelper.validateCompany(company);
			if (status == null) {
				webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
				organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
				clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
			}
			if (status == null && webServiceUser == null) {
				status = SoapReturnStatus.AUTHENTICATION_ERROR;
			}
			if (status == null
					&& webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_RESPONSES.getFormattedName())) {
				status = SoapReturnStatus.SERVICE_DENIED;
			}
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			}
			if (status == null) {
				status = this.webServiceHelper.checkFindResponsesSearchParameters(searchParameters);
			}

			// Getting actual result
			if (status == null) {
				Date startDate = this.webServiceHelper.getDateFromString(searchParameters.getStartDate());
				Date endDate = this.webServiceHelper.getDateFromString(searchParameters.getEndDate());

				List<Date> dateList = new ArrayList<Date>();
				if (startDate != null) {
					dateList.add(startDate);
				}
				if (endDate != null) {
					dateList.add(endDate);
				}
				else {
					dateList.add(new Date());
				}

				// Only the first page of up to 10000 events is searched
				TimeZone timezone = this.webServiceHelper.organizationService.getTimeZoneByName("GMT");
				EventDAO.EventsPage eventPage = this.webServiceHelper.getPageOfEventActivity(organization.getId(), dateList,
						"creationDate", true, timezone, 1, 10000);

				// A null page is treated as no events and yields EMPTY_RESULT_SET.
				if (eventPage != null) {
					for (Event event : eventPage.getEvents()) {
						// Each event is reloaded by id to obtain its source notifications.
						Set<SourceNotification> sourceNots = this.webServiceHelper.eventService.getEvent(event.getId())
								.getSourceNotifications();
						for (SourceNotification sourceNot : sourceNots) {
							// responses is passed in to be filled, and the start and end dates are
							// checked again for each notification.
							this.webServiceHelper.fillResponseNotificationList(sourceNot, startDate, endDate, responses);
						}
					}
				}
			}

			if (status == null) {
				if (responses.size() == 0) {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				}
				else {
					status = SoapReturnStatus.OK;

					SoapFindResponse[] resp = new SoapFindResponse[0];
					responseList.setResponse(responses.toArray(resp));
				}
			}

		}
		catch (Exception e) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);

		return new FindResponsesReturn(serverTimestamp, status, responseList);
	}

}
