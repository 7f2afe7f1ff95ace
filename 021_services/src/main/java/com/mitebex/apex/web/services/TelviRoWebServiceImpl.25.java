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
import com.mitebex.apex.web.soap.SoapFindPersonNotification;
import com.mitebex.apex.web.soap.SoapFindResponse;
import com.mitebex.apex.web.soap.SoapResponseList;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class TelviRoWebServiceImpl implements TelviRoWebService {
    
    protected EventService eventService;
    protected NotificationService notificationService;
    protected OrganizationService organizationService;
    
    protected SoapEventDAO soapEventDAO;
    
    
    /**
     * Walks the notification tree below rootNotif and collects PERSON notifications created
     * strictly between startDate and endDate. PERSON, DEVICE, TEAM and GROUP nodes are all
     * descended into, so people found under a device or team are still collected; any other
     * category ends the walk along that branch.
     */
    private void fillPersonNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications) {
        // Children may be null on a leaf, which is treated as having no children.
        Set notifications = rootNotif.getChildren();
        if (notifications != null) {
            for (Iterator<Notification> it = notifications.iterator(); it.hasNext(); ) {
                Notification notification = (Notification)it.next();
                NotificationCategory cat = notification.getCategory();
                
                switch (cat) {
                    case PERSON: {
                        if (isWithinDates(notification.getCreationDate(), startDate, endDate))
                            personNotifications.add(new SoapFindPersonNotification((PersonNotification)notification));
                    } break;
                    
                    // These categories add nothing themselves, but leaving the switch with break
                    // still reaches the recursive call below.
                    case DEVICE:
                    case TEAM:
                    case GROUP: {
                    } break;
                    
                    // Inside the loop, continue skips the recursive call below, so children of
                    // these nodes are never visited.
                    default:
                        // other categories are not descended into
                        continue;
                }
                
                fillPersonNotificationsRecursive(notification, startDate, endDate, personNotifications);
            }
        }        
    }
    
    
    /**
     * Finds the device notifications updated in the specified time period whose
     * delivery status matches the requested state list.
     */
    @Override
    public FindDeviceNotificationsReturn FindDeviceNotifications(
            String user,
            String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            FindDeviceNotificationsSearchParameters searchParameters) {
        
        // A null status means every check so far has passed. Each later step is guarded by status
        // == null, so the first failure is the one reported.
        SoapReturnStatus status = null;
        SoapDeviceNotificationList notificationList = new SoapDeviceNotificationList();
        List notifications = new ArrayList();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        try {
            status = validateCompany(company);
            if (status == null) {
                webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
                // The organization and client time are resolved only when the company is valid.
                // Otherwise the audit entry gets a null organization id and a null client time.
                organization =  organizationService.getOrganizationByName(company);
                
                clientTime = getDateFromString(clientTimestamp);
            }
            
            if ((status == null) && (webServiceUser == null))
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            
            // This dereferences webServiceUser and is only safe because the check above has
            // already set a status when the user is null.
            if ((status == null) && 
                    (webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_NOTIFICATIONS.getFormattedName()))) {
            	
                status = SoapReturnStatus.SERVICE_DENIED;
            }
            // An empty client timestamp is allowed. A non-empty one that does not parse is
            // rejected.
            if ((status == null) &&
                    (!StringUtility.isEmptyString(clientTimestamp)) &&
                    (clientTime == null)) {
                
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
            
            //Check the search parameters for constraints
            if (status == null) {
                status = checkFindDeviceNotificationsSearchParameters(searchParameters);
            }

            
            if (status == null) {
                // The parameter check has already required a parseable start date, so dateList
                // always holds exactly two entries: the start, then the end or the current time.
                Date startDate = getDateFromString(searchParameters.getStartDate());
                Date endDate = getDateFromString(searchParameters.getEndDate());
                
                List dateList = new ArrayList();
                
                if (startDate != null) {
                    dateList.add(startDate);
                }
                
                if (endDate != null) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                // Device notifications are found by update time. Their creation date is not
                // filtered here.
                Set notificationIds = soapEventDAO.getUpdatedDeviceNotifications(dateList);
                
                for (Iterator<Long> it = notificationIds.iterator(); it.hasNext(); ) {
                    Long notificationId = (Long)it.next();
                    
                    DeviceNotification notification = notificationService.getDeviceNotification(notificationId);
                    // An empty state list matches every delivery status.
                    if (isDeliveryStatusMatch(notification.getDeliveryStatus(), searchParameters.getState()))
                        notifications.add(new SoapFindDeviceNotification(notification));
                }
            } // if status == null
            
            if (status == null) {
                if (notifications.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                    
                    // The zero-length typed array lets toArray allocate a
                    // SoapFindDeviceNotification[] of the right size.
                    SoapFindDeviceNotification[] not = new SoapFindDeviceNotification[0];
                    notificationList.setDeviceNotification((SoapFindDeviceNotification[])notifications.toArray(not));
                }
            }
        } catch (Exception e) {
            // logged by the ExceptionLogging aspect
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        // An audit event is written for every call, including failed and rejected ones, and its
        // timestamp is returned to the client.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindDeviceNotifications", status, clientTime, clientIP, clientOSUser, orgId);
        return new FindDeviceNotificationsReturn(serverTimestamp, status, notificationList);
    }
    
    
    /**
     * Later checks overwrite earlier ones, so the last failing rule decides the status. The order
     * is: no parameters, start, end, range, state list. A missing start date therefore reports
     * INVALID_START_DATE even after NO_SEARCH_PARAMETERS_SPECIFIED was set. A start date is
     * required in practice.
     */
    private SoapReturnStatus checkFindDeviceNotificationsSearchParameters(FindDeviceNotificationsSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        
        Date startOfDate = null;
        Date endOfDate = null;
        
        boolean noSearchParameter = (searchParameters == null) ||
                                    ((StringUtility.isEmptyString(searchParameters.getEndDate())) &&
                                            (StringUtility.isEmptyString(searchParameters.getStartDate())));
        if (noSearchParameter) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            // Only a null object returns early, because every line below dereferences
            // searchParameters.
            if (searchParameters == null)
                return status;
        }
        
        if (! StringUtility.isEmptyString(searchParameters.getStartDate()))
            startOfDate = getDateFromString(searchParameters.getStartDate());
        
        if (startOfDate == null) {
            status = SoapReturnStatus.INVALID_START_DATE;
        }
        if (! StringUtility.isEmptyString(searchParameters.getEndDate())) {
            endOfDate = getDateFromString(searchParameters.getEndDate());
            if (endOfDate == null)
                status = SoapReturnStatus.INVALID_END_DATE;
        } else {
            // A missing end date means "up to now".
            endOfDate = new Date();
        }
        
        // The range is only compared when both dates parsed. An end equal to the start is
        // accepted.
        if (endOfDate != null && startOfDate != null && endOfDate.compareTo(startOfDate) < 0)
            status = SoapReturnStatus.INVALID_DATE_RANGE;
        
        
        // every state in the comma-separated list must name a delivery status
        if (! StringUtility.isEmptyString(searchParameters.getState())) {
            
            DeliveryStatus states[] = (DeliveryStatus.values());
            
            // StringTokenizer skips empty fields, so "A,,B" checks only A and B. A blank field
            // such as "A, ,B" trims to "" and fails.
            StringTokenizer tokenizer = new StringTokenizer(searchParameters.getState(), ",", false);
            while(tokenizer.hasMoreTokens()) {
                boolean isValid = false;
                String state = tokenizer.nextToken().trim();
                int index = 0;
                while (! isValid && index < states.length) {
                    // Matching is case-insensitive against DeliveryStatus.toString(), the same
                    // rule used in isDeliveryStatusMatch.
                    if (state.equalsIgnoreCase(states[index].toString()))
                        isValid = true;
                    index++;
                }
                if (! isValid) {
                    status = SoapReturnStatus.INVALID_STATE_LIST;
                    // Checking stops at the first unknown state.
                    break;
                }
            }
        }
        
        return status;
    }
    
    /**
     * Returns true when statusList is empty, or when one of its comma-separated entries equals the
     * status ignoring case and surrounding spaces.
     */
    private boolean isDeliveryStatusMatch(DeliveryStatus deliveryStatus, String statusList) {
        if (! StringUtility.isEmptyString(statusList)) {
            StringTokenizer tokenizer = new StringTokenizer(statusList, ",", false);
            while(tokenizer.hasMoreTokens()) {
                if (tokenizer.nextToken().trim().equalsIgnoreCase(deliveryStatus.toString()))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }
    
    
    /**
     * Finds the person and device responses whose reply time lies in the
     * specified time period.
     */
    @Override
    public FindResponsesReturn FindResponses(
            String user,
            String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            FindResponsesSearchParameters searchParameters) {
        
        SoapReturnStatus status = null;
        SoapResponseList responseList = new SoapResponseList();
        List responses = new ArrayList();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        try {
            status = validateCompany(company);
            if (status == null) {
                webServiceUser =  getAuthenticatedWebServiceUser(user, password, company);
                organization =  organizationService.getOrganizationByName(company);
                
                clientTime = getDateFromString(clientTimestamp);
            }
            
            if ((status == null) && (webServiceUser == null))
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            
            if ((status == null) && 
                 (webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_RESPONSES.getFormattedName()))) {
                
                status = SoapReturnStatus.SERVICE_DENIED;
            }
            
            if ((status == null) &&
                    (! StringUtility.isEmptyString(clientTimestamp)) &&
                    (clientTime == null)) {
                
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
            
            if (status == null) {
                status = checkFindResponsesSearchParameters(searchParameters);
            }
            
            // As in FindDeviceNotifications, a passed check guarantees a start date, so dateList
            // holds exactly two entries.
            if (status == null) {
                Date startDate = getDateFromString(searchParameters.getStartDate());
                Date endDate = getDateFromString(searchParameters.getEndDate());
                
                List dateList = new ArrayList();
                if (startDate != null)
                    dateList.add(startDate);
                
                if (endDate != null) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                
                TimeZone timezone = organizationService.getTimeZoneByName("GMT");

                
                EventDAO.EventsPage eventPage = getPageOfEventActivity(dateList, "creationDate", true, timezone, 1, 10000);
                if (eventPage != null) {
                    Set sourceNots;
                    for (Event event : eventPage.getEvents()) {
                            sourceNots = eventService.getEvent(event.getId()).getSourceNotifications();
                            
                            for ( SourceNotification sourceNot : (Set<SourceNotification>)sourceNots ) {
                                // Responses are filtered by reply time inside the walk,
                                // independent of the event's creation date.
                                fillResponseNotificationList(sourceNot, startDate, endDate, responses);
                            }
                    }
                }
            }
            
            if (status == null) {
                if (responses.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                    
                    SoapFindResponse[] resp = new SoapFindResponse[0];
                    responseList.setResponse((SoapFindResponse[])responses.toArray(resp));
                }
            }
        } catch (Exception e) {
            // logged by the ExceptionLogging aspect
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindResponses", status, clientTime, clientIP, clientOSUser, orgId);
        return new FindResponsesReturn(serverTimestamp, status, responseList);
    }
    
    /**
     * This follows the same overwrite order as the device-notification check, without the state
     * list.
     */
    private SoapReturnStatus checkFindResponsesSearchParameters(FindResponsesSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        
        Date startOfDate = null;
        Date endOfDate = null;
        
        boolean noSearchParameter = (searchParameters == null) ||
                                    ((StringUtility.isEmptyString(searchParameters.getEndDate())) &&
                                            (StringUtility.isEmptyString(searchParameters.getStartDate())));
        if (noSearchParameter) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            if (searchParameters == null)
                return status;
        }
        
        if (! StringUtility.isEmptyString(searchParameters.getStartDate()))
            startOfDate = getDateFromString(searchParameters.getStartDate());
        if (startOfDate == null) {
            status = SoapReturnStatus.INVALID_START_DATE;
        }
        if (! StringUtility.isEmptyString(searchParameters.getEndDate())) {
            endOfDate = getDateFromString(searchParameters.getEndDate());
            if (endOfDate == null)
                status = SoapReturnStatus.INVALID_END_DATE;
        } else {
            endOfDate = new Date();
        }
        
        if (endOfDate != null && startOfDate != null && endOfDate.compareTo(startOfDate) < 0)
            status = SoapReturnStatus.INVALID_DATE_RANGE;
        
        return status;
    }
    
    private void fillResponseNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications) {
        fillResponseNotificationsRecursive(sn, startDate, endDate, responseNotifications);
    }
    
    /**
     * Collects PERSON and DEVICE notifications that have a non-empty reply whose reply time lies
     * strictly between the dates. PERSON, TEAM and GROUP nodes are descended into. DEVICE nodes
     * are not, and categories without a case are ignored along with their children.
     */
    private void fillResponseNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications) {
        Set notifications = rootNotif.getChildren();
        if (notifications != null) {
            for (Iterator<Notification> it = notifications.iterator(); it.hasNext(); ) {
                Notification notification = (Notification)it.next();
                NotificationCategory cat = notification.getCategory();
                switch (cat) {
                    case PERSON: {
                        String reply = ((PersonNotification)notification).getReply();
                        if (reply != null && reply.length() > 0)
                            if (isWithinDates(((PersonNotification)notification).getReplyTime(), startDate, endDate)) {
                                responseNotifications.add(new SoapFindResponse((PersonNotification)notification));
                            }
                        
                        // Children are visited whether or not this person replied.
                        fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
                    } break;
                    
                    case DEVICE: {
                        String reply = ((DeviceNotification)notification).getReply();
                        if (reply != null && reply.length() > 0)
                            if (isWithinDates(((DeviceNotification)notification).getReplyTime(), startDate, endDate)) {
                                responseNotifications.add(new SoapFindResponse((DeviceNotification)notification));
                            }
                    } break;
                    
                    case TEAM:
                    case GROUP: {
                    	fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
                    } break;
                }
            }
        }
    }
    
    /**
     * Both bounds are exclusive. With a start of 10:00, a date of exactly 10:00 is outside the
     * range. A null date or null start gives false, and a null end means the current time.
     */
    private boolean isWithinDates(Date date, Date startDate, Date endDate) {
        if (date == null || startDate == null) {
            return false;
        } else {
            if (date.after(startDate) && (date.before(endDate != null ? endDate : new Date()))) {
                return true;
            } else {
                return false;
            }
        }
        
    }


    /**
     * Carries a return status and an optional description, which is null when the one-argument
     * constructor is used.
     */
    private class ValidateException extends Exception {
		private static final long serialVersionUID = 8840535687327559198L;
		SoapReturnStatus status;
        String description;
        ValidateException(SoapReturnStatus status) {
            this.status = status;
            this.description = null;
        }
        
        ValidateException(SoapReturnStatus status, String description) { 
            this.status = status;
            this.description = description;
        }
    }
    
    /**
     * Groups the authenticated user, the organization and the parsed client timestamp.
     */
    private class ValidateReturn {
        WebServiceUser user;
        Organization org;
        Date clientTimestamp;
    }
}
