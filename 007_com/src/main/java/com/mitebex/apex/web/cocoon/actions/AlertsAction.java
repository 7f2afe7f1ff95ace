/*
 * Handles three forms on the alerts page, and only the first one submitted is acted on.
 * performSelectedActions posts browser responses to the selected notifications, but only if none
 * of their person notifications is delinked. removeButton removes the selected recipients from a
 * subscription. copyButton replaces a target subscription's recipients with those of a source
 * subscription. Outcomes are stored as session attributes, and act always returns null.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class AlertsAction extends ApplicationContextAwareAction 
{
    /**
     * This value is stored against a notification id to mark that its person notification is
     * delinked.
     */
    private final String DELINKED = "delinked";
    /**
     * Session key under which the map of delinked ids is stored when responses are refused.
     */
    private final String ALERT_ACTION_ERRORS = "alertActionErrors";
	
	public Map act(Redirector redirector, SourceResolver sourceResolver,
			Map objectModel, String src, Parameters parameters)
			throws Exception {

		Request request = ObjectModelHelper.getRequest(objectModel);
		Person loggedInUser = getLoggedInUser(request);

		// The ids are read once, before the branch, and both passes over the selected
		// notifications use them.
		List<String> actionsIds = getActionIds(objectModel);
		// This map stores the Id, and the method used to resolve that alert.
		Map<String, String> newActionIds = new HashMap<String, String>();
		
		// if the user chose an action, add their response to the notification
		if (isActionSubmitted(objectModel, "performSelectedActions")) 
		{
		    NotificationService notificationService = getWebuiUtil().getNotificationService();
		    boolean someWereDelinked = false;
		    // This first pass only checks the ids. If any person is delinked, no reply is posted
		    // for any id; for ids 5 and 7 with 7 delinked, the map becomes {7: delinked}.
		    for( String idStr : actionsIds)
		    {
                long notifId = Long.parseLong(idStr);

                // Detect delinked person notification
                long pNotId = notificationService.getPersonNotificationId(notifId);
                boolean b = notificationService.isPersonDelinked(pNotId);
                if (b) {
                    newActionIds.put(idStr, DELINKED);
                    someWereDelinked = true;
                }
		    }
		    if (someWereDelinked) {
                // Returning here leaves a map that holds only the delinked entries, and no replies
                // are posted.
                getSession(objectModel).setAttribute(ALERT_ACTION_ERRORS, newActionIds);
		        return null;
		    }
		    
		    // Each reply text comes from the parameter notificationAction_<id>, for example
		    // notificationAction_5, and is null if the form did not send it.
		    for( String nextId : actionsIds)
		    {
		    	String acknowledgement = request.getParameter("notificationAction_" + nextId);
		        this.postReply( Long.parseLong(nextId), NotificationEventStatus.RECEIVED_RESPONSE, acknowledgement, loggedInUser);
		        // No delinked entries can exist at this point, so the map ends up holding only
		        // id-to-acknowledgement pairs.
		        newActionIds.put(nextId, acknowledgement);
		    }

		    // Saves the Alert message that was displayed on the Alert: {NotificationId, MethodUsedToAck}.
		    getSession(objectModel).setAttribute("newAlertActionIds", newActionIds);
		}
		else if( isActionSubmitted(objectModel, "removeButton")) 
		{
			List<String> idsToRemove = getActionIds(objectModel);
			String subscriptionId = request.getParameter("subscriptionId");
			// Nothing is removed unless both a subscription id and a selection are present.
			if (!StringUtility.isEmptyString(subscriptionId) && idsToRemove != null)
			{
			   SubscriptionService subSvc = getWebuiUtil().getSubscriptionService();
			   subSvc.removeSubscriptionRecipients( Long.parseLong(subscriptionId), idsToRemove);
			}
		}
        else if (isActionSubmitted(objectModel, "copyButton"))
        {
            String subscriptionIdFrom = request.getParameter("copySubscribersFrom");
            String subscriptionIdTo = request.getParameter("subscriptionId");

            // Both ids are required; when either is missing, TelviRoInvalidDataException is thrown
            // before any subscription is loaded.
            if (StringUtility.isEmptyString(subscriptionIdFrom) || StringUtility.isEmptyString(subscriptionIdTo))
                throw new TelviRoInvalidDataException("Both source subscription and target subscription are needed.");
            
            SubscriptionService subscriptionService = getWebuiUtil().getSubscriptionService();
            Subscription from = subscriptionService.getSubscription(Long.parseLong(subscriptionIdFrom));
            Subscription to = subscriptionService.getSubscription(Long.parseLong(subscriptionIdTo));

            // Purging first means the target ends up holding only the source's recipients, not the
            // union of both lists.
            to.purgeAllSubscribers();
            for(SubscriptionRecipient s : from.getRecipients())
            {
                to.addRecipient(s);
            }
            
            // The purge and the additions are made to the loaded object, and this save persists
            // them.
            subscriptionService.saveOrUpdateSubscription(to);
        }
		
		return null;
	}
	
	/**
	 * Every reply is tagged with DeviceType.BROWSER, because this path is only reached from the
	 * web UI.
	 */
	private void postReply( long targetNotificationId, NotificationEventStatus nes, String statusString,  Person loggedInUser)
    {
    	NotificationService notificationService = getWebuiUtil().getNotificationService();
       
        /************************************************************************************************************
         * This request is only generated from the web
         ************************************************************************************************************/    	
        notificationService.injectResponseMessage( targetNotificationId, nes, statusString, loggedInUser, DeviceType.BROWSER);
    }
}
