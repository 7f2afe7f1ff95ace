package com.mitebex.apex.web.services;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.web.dao.SoapEventDAO;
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
import java.util.StringTokenizer;

public class TelviRoWebServiceImpl implements TelviRoWebService
{
	protected EventService eventService;
	protected NotificationService notificationService;
	protected OrganizationService organizationService;
	protected SoapEventDAO soapEventDAO;

	@Override
	public FindDeviceNotificationsReturn FindDeviceNotifications( String user
																, String password
																, String clientTimestamp
																, String clientIP
																, String clientOSUser
																, String company
																, FindDeviceNotificationsSearchParameters searchParameters
																)
	{
		// Every step below runs only while status is still null, so the first failure decides the
		// code. The audit event after the try block is written on every path, including failures.
		String methodName = "FindDeviceNotifications";

		SoapReturnStatus status = null;
		SoapDeviceNotificationList notificationList = new SoapDeviceNotificationList();
		List<SoapFindDeviceNotification> notifications = new ArrayList<SoapFindDeviceNotification>();

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;

		try
		{
			// Validate the company parameter
			status = validateCompany(company);

			if (status == null)
				{
					webServiceUser = getAuthenticatedWebServiceUser(user,password,company);
					organization = organizationService.getOrganizationByName(company);
					clientTime = getDateFromString(clientTimestamp);
				}

			if (status == null && webServiceUser == null)
				{
					status = SoapReturnStatus.AUTHENTICATION_ERROR;
				}

			// This test cannot reach a null user, because a null user has already set status
			// above.
			if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_NOTIFICATIONS.getFormattedName()))
				{
					status = SoapReturnStatus.SERVICE_DENIED;
				}

			// Validate the Client Timestamp
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
				{
					status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
				}

			//validate the Search Parameters
			if (status == null)
				{
					status = checkFindDeviceNotificationsSearchParameters(searchParameters);
				}

			if (status == null)
				{
					// Validation guarantees a start date, so dateList always holds two dates:
					// start, then end. The end falls back to now when it is missing.
					Date startDate = getDateFromString(searchParameters.getStartDate());
					Date endDate = getDateFromString(searchParameters.getEndDate());

					List<Date> dateList = new ArrayList<Date>();
					if (startDate != null)
						{
							dateList.add(startDate);
						}
					if (endDate != null)
						{
							dateList.add(endDate);
						}
					else
						{
							dateList.add(new Date());
						}

					Set<Long> notificationIds = soapEventDAO.getUpdatedDeviceNotifications(dateList);

					for (Long notificationId : notificationIds)
						{
							DeviceNotification notification = notificationService.getDeviceNotification(notificationId);
							if (isDeliveryStatusMatch(notification.getDeliveryStatus(),searchParameters.getState()))
								{
									notifications.add(new SoapFindDeviceNotification(notification));
								}
						}
				}

			if (status == null)
				{
					// No matches is reported as EMPTY_RESULT_SET, not OK, and the list is left
					// without an array.
					if (notifications.size() == 0)
						{
							status = SoapReturnStatus.EMPTY_RESULT_SET;
						}
					else
						{
							status = SoapReturnStatus.OK;
							// The zero-length array only fixes the element type that toArray
							// returns.
							SoapFindDeviceNotification [] not = new SoapFindDeviceNotification[0];
							notificationList.setDeviceNotification(notifications.toArray(not));
						}
				}
		}
		catch (Exception e)
		{
			// Any exception becomes UNKNOWN_APPLICATION_ERROR, and results gathered so far are
			// dropped because the list is only set on success. Values looked up before the failure
			// still go into the audit.
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		// orgId stays null when the company failed validation or the lookup threw or found
		// nothing.
		Long orgId = null;
		if (organization != null)
			{
				orgId = organization.getId();
			}

		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new FindDeviceNotificationsReturn(serverTimestamp, status, notificationList);
	}

	private SoapReturnStatus checkFindDeviceNotificationsSearchParameters(FindDeviceNotificationsSearchParameters searchParameters)
	{
		SoapReturnStatus status = null;

		Date startOfDate = null;
		Date endOfDate = null;

		// A null parameter object or one with both dates empty fails at once, before any other
		// check runs.
		boolean noSearchParameter = (searchParameters == null || (StringUtility.isEmptyString(
				searchParameters.getEndDate()) && StringUtility.isEmptyString(searchParameters.getStartDate())));
		if (noSearchParameter)
			{
				status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
				return status;
			}

		// Parse the Start Date
		if (!StringUtility.isEmptyString(searchParameters.getStartDate()))
			{
				startOfDate = getDateFromString(searchParameters.getStartDate());
			}

		// The start date is required: an empty start with a given end still yields
		// INVALID_START_DATE.
		if (startOfDate == null)
			{
				// Later checks can overwrite this status, so the code returned is that of the last
				// failing check.
				status = SoapReturnStatus.INVALID_START_DATE;
			}

		// Parse the End Date; a missing End Date means now
		if (!StringUtility.isEmptyString(searchParameters.getEndDate()))
			{
				endOfDate = getDateFromString(searchParameters.getEndDate());

				if (endOfDate == null)
					{
						status = SoapReturnStatus.INVALID_END_DATE;
					}
			}
		else
			{
				endOfDate = new Date();
			}

		// Validate the dates
		// EndDate must not be earlier than start date
		if ((endOfDate != null) && (startOfDate != null) && (endOfDate.compareTo(startOfDate) < 0))
			{
				status = SoapReturnStatus.INVALID_DATE_RANGE;
			}

		// The state list is comma-separated, and each token is trimmed and compared
		// case-insensitively with DeliveryStatus names. StringTokenizer skips empty tokens, so
		// "a,,b" is read as two tokens. A token of only spaces trims to "" and is rejected.
		if (!StringUtility.isEmptyString(searchParameters.getState()))
			{
				DeliveryStatus[] statuses = DeliveryStatus.values();
				// validate for each state
				StringTokenizer tokenizer = new StringTokenizer(searchParameters.getState(), ",", false);
				while (tokenizer.hasMoreTokens())
					{
						boolean isValid = false;
						String state = tokenizer.nextToken().trim();

						for (int i = 0; i < statuses.length; i++)
							{
								if (state.equalsIgnoreCase(statuses[i].toString()))
									{
										isValid = true;
										break;
									}
							}

						// The first unknown state returns at once and overrides any earlier date
						// error.
						if (!isValid)
							{
								status = SoapReturnStatus.INVALID_STATE_LIST;
								return status;
							}
					}
			}

		return status;

	}

	/**
	 * An empty or null list matches every status. Otherwise a match needs one token equal,
	 * ignoring case and surrounding spaces, to the status name.
	 */
	private boolean isDeliveryStatusMatch(DeliveryStatus deliveryStatus, String statusList)
	{
		if (!StringUtility.isEmptyString(statusList))
			{
				// For each state check if one of the state corresponds
				StringTokenizer tokenizer = new StringTokenizer(statusList, ",", false);
				while (tokenizer.hasMoreTokens())
					{
						String state = tokenizer.nextToken().trim();
						if (state.equalsIgnoreCase(deliveryStatus.toString()))
							{
								return true;
							}
					}
				return false;
			}
		else //an empty statusList means that we take all the status
			{
				return true;
			}
	}

	@Override
	public FindResponsesReturn FindResponses( String user
											, String password
											, String clientTimestamp
											, String clientIP
											, String clientOSUser
											, String company
											, FindResponsesSearchParameters searchParameters
											)
	{
		String methodName = "FindResponses";

		SoapReturnStatus status = null;

		SoapResponseList responseList = new SoapResponseList();
		List<SoapFindResponse> responses = new ArrayList<SoapFindResponse>();

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;

		try
		{
			// This follows the same status-gated order as FindDeviceNotifications.
			status = validateCompany(company);

			if (status == null)
				{
					webServiceUser = getAuthenticatedWebServiceUser(user,password,company);
					organization = organizationService.getOrganizationByName(company);
					clientTime = getDateFromString(clientTimestamp);
				}

			if (status == null && webServiceUser == null)
				{
					status = SoapReturnStatus.AUTHENTICATION_ERROR;
				}

			if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_RESPONSES.getFormattedName()))
				{
					status = SoapReturnStatus.SERVICE_DENIED;
				}

			// Validate the Client Timestamp
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
				{
					status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
				}

			// Validate the Search Parameters
			if (status == null)
				{
					status = checkFindResponsesSearchParameters(searchParameters);
				}

			if (status == null)
				{
					Date startDate = getDateFromString(searchParameters.getStartDate());
					Date endDate = getDateFromString(searchParameters.getEndDate());

					List<Date> dateList = new ArrayList<Date>();
					if (startDate != null)
						{
							dateList.add(startDate);
						}
					if (endDate != null)
						{
							dateList.add(endDate);
						}
					else
						{
							dateList.add(new Date());
						}

					TimeZone timezone = organizationService.getTimeZoneByName("GMT");
					// The page of events is found from the start and end in dateList. Each event's
					// reply times are then filtered again below against the raw start and end
					// dates.
					EventDAO.EventsPage eventPage = getPageOfEventActivity(dateList, "creationDate", true, timezone, 1, 10000);

					// A null page leaves responses empty, which gives EMPTY_RESULT_SET.
					if (eventPage != null)
						{
							for (Event event : eventPage.getEvents())
								{
									Set<SourceNotification> sourceNots = eventService.getEvent(event.getId()).getSourceNotifications();

									for (SourceNotification sourceNot : sourceNots)
										{
											fillResponseNotificationList(sourceNot, startDate, endDate, responses);
										}
								}
						}
				}

			if (status == null)
				{
					if (responses.size() == 0)
						{
							status = SoapReturnStatus.EMPTY_RESULT_SET;
						}
					else
						{
							status = SoapReturnStatus.OK;
							SoapFindResponse[] resp = new SoapFindResponse[0];
							responseList.setResponse(responses.toArray(resp));
						}
				}
		}
		catch (Exception e)
		{
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		Long orgId = null;
		if (organization != null)
			{
				orgId = organization.getId();
			}

		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new FindResponsesReturn(serverTimestamp, status, responseList);
	}

	/**
	 * These are the same date rules as the device search, without a state list.
	 */
	private SoapReturnStatus checkFindResponsesSearchParameters(FindResponsesSearchParameters searchParameters)
	{
		SoapReturnStatus status = null;

		Date startOfDate = null;
		Date endOfDate = null;

		boolean noSearchParameter = (searchParameters == null || (StringUtility.isEmptyString(
				searchParameters.getEndDate()) && StringUtility.isEmptyString(searchParameters.getStartDate())));
		if (noSearchParameter)
			{
				status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
				return status;
			}

		// Parse the Start Date
		if (!StringUtility.isEmptyString(searchParameters.getStartDate()))
			{
				startOfDate = getDateFromString(searchParameters.getStartDate());
			}

		if (startOfDate == null)
			{
				status = SoapReturnStatus.INVALID_START_DATE;
			}

		// Parse the End Date; a missing End Date means now
		if (!StringUtility.isEmptyString(searchParameters.getEndDate()))
			{
				endOfDate = getDateFromString(searchParameters.getEndDate());

				if (endOfDate == null)
					{
						status = SoapReturnStatus.INVALID_END_DATE;
					}
			}
		else
			{
				endOfDate = new Date();
			}

		// Validate the dates
		// EndDate must not be earlier than start date
		if ((endOfDate != null) && (startOfDate != null) && (endOfDate.compareTo(startOfDate) < 0))
			{
				status = SoapReturnStatus.INVALID_DATE_RANGE;
			}

		return status;

	}

	private void fillResponseNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications)
	{
		fillResponseNotificationsRecursive(sn, startDate, endDate, responseNotifications);
	}

	/**
	 * The walk goes depth-first through child notifications. PERSON is collected and then
	 * descended into, TEAM and GROUP are only descended into, and DEVICE is collected but treated
	 * as a leaf. Other categories and null children are skipped.
	 */
	private void fillResponseNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications)
	{
		Set<Notification> notifications = rootNotif.getChildren();

		if (notifications != null)
			{
				for (Notification notification : notifications)
					{
						NotificationCategory cat = notification.getCategory();

						switch (cat)
						{
						case PERSON:
							String personReply = ((PersonNotification)notification).getReply();
							// Only notifications with a non-empty reply count as responses.
							if ((personReply != null) && (personReply.length() > 0))
								{
									// Just add the notification if the properties of the notification correspond to the search parameters
									if (isWithinDates(((PersonNotification)notification).getReplyTime(), startDate, endDate))
										{
											responseNotifications.add(new SoapFindResponse((PersonNotification)notification));
										}
								}

							fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
							break;
						case TEAM:
							fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
							break;
						case GROUP:
							fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
							break;
						case DEVICE:
							String reply = ((DeviceNotification)notification).getReply();
							if ((reply != null) && (reply.length() > 0))
								{
									// Just add the notification if the properties of the notification correspond to the search parameters
									if (isWithinDates(((DeviceNotification)notification).getReplyTime(), startDate, endDate))
										{
											responseNotifications.add(new SoapFindResponse((DeviceNotification)notification));
										}
								}
							break;
						default:
							break;
						}
					}
			}
	}

	/**
	 * Both bounds are exclusive. For example, with start 10:00 and end 11:00, a reply at 10:30 is
	 * included, but replies at exactly 10:00 or 11:00 are not. A null reply time or start date
	 * never matches.
	 */
	private boolean isWithinDates(Date date , Date startDate, Date endDate)
	{
		if (date != null && startDate != null)
			{
				// A null end means the current time at each call. That can be slightly later than
				// the "now" used to build dateList.
				return (date.after(startDate) && (date.before(endDate != null ? endDate : new Date())));

			}
		return false;
	}
}
