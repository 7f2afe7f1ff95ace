/*
 * Creates a notification event addressed to a configured target and hands it to the node for
 * processing. initialize must run first to load the subject from the user strings bundle. Each
 * generateNotification call rereads the target from configuration. It then builds an event for the
 * default organization with the recipient, subject and message as commodity data, saves it through
 * the event DAO, and posts an inbound event message carrying the saved event's id. When no target
 * has ever been configured, the call does nothing.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.communication.messages.InboundEventMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;

public class NotificationGeneratorImpl extends NodeSubcomponentImpl implements NotificationGenerator
{
	/**
	 * SUBJECT_KEY is looked up in the user strings bundle; the others name the incident id, the
	 * domain and the commodity data fields set on each event.
	 */
	private static final String SUBJECT_KEY = unscramble("");
	private static final String SUBJECT_VARIABLE = unscramble("");
	private static final String INCIDENT_ID = unscramble("");
	private static final String MESSAGE_VARIABLE = unscramble("");
	private static final String DOMAIN = unscramble("");
	private static final String RECIPIENTS_VARIABLE = unscramble("");
	private String subject;
	/**
	 * Kept between calls: it is replaced only when the configuration supplies a non-null value,
	 * and never cleared.
	 */
	private String targetName;
	private EventDAO eventDAO;
	private SubscriptionService subscriptionService;
	private OrganizationService organizationService;
	private PropertyResourceBundle userStrings;
	/**
	 * Must run before generateNotification; if the key is missing, the bundle lookup throws
	 * MissingResourceException.
	 */
	public void initialize()
	{
		setSubject(getUserStrings().getObject(SUBJECT_KEY).toString());
	}
	public void generateNotification(String message)
	{
		// Look for a new target name
		refreshConfiguration();
		if(!isConfigured())
		{
			return;
		}
		Event failureNotificationEvent = new EventImpl();
		Organization apexOrganization = getOrganizationService().getDefaultOrganization();
		failureNotificationEvent.setCompanyId(apexOrganization.getId());
		failureNotificationEvent.setCompanyName(apexOrganization.getName());
		failureNotificationEvent.setIncidentId(INCIDENT_ID);
		
		// The event domain is looked up by name within the default organization.
		failureNotificationEvent.setDomain(getSubscriptionService().getEventDomainByName(DOMAIN, apexOrganization.getId()));
		
		List<String> recipients = new ArrayList<String>();
		// The recipients are a list holding the single configured target.
		recipients.add(this.getTargetName());
		failureNotificationEvent.getEventCommodity().addData(RECIPIENTS_VARIABLE, recipients);
		
		// Only add optional fields if they are present
		
		if(!StringUtility.isEmptyString(subject))
		{
			failureNotificationEvent.getEventCommodity().addData(SUBJECT_VARIABLE, getSubject());
		}
		if(!StringUtility.isEmptyString(message))
		{
			failureNotificationEvent.getEventCommodity().addData(MESSAGE_VARIABLE, message);
		}
		
		// Saved before the message is built, since the message carries the event's id, which is
		// read after saving.
		getEventDAO().saveOrUpdateEvent(failureNotificationEvent);
		InboundEventMessage inboundEventMessage = new InboundEventMessageImpl();
		inboundEventMessage.setCompanyName(failureNotificationEvent.getCompanyName());
		inboundEventMessage.addEventId(Long.toString(failureNotificationEvent.getId()));
		inboundEventMessage.setIncidentId(INCIDENT_ID);
		// Hands the saved event to the node as an inbound message under the same company and
		// incident id.
		getNodeComponentContext().post(inboundEventMessage);
		
	}

	private void refreshConfiguration() 
	{
		Configuration config = getNodeComponentContext().getConfiguration();
		// A missing parameter or a null value leaves the previous target in place.
		if(config.containsKey(ConfigurationParameterKey.HM_NOTIFICATION_TARGET))
		{
			ConfigurationParameter param = config.get(ConfigurationParameterKey.HM_NOTIFICATION_TARGET);
			if(param.getValue() != null)
			{
				setTargetName(param.getValue());
			}
		}
	}

	/**
	 * Only the target is required; subject and message are optional fields.
	 */
	private boolean isConfigured() 
	{
		if(this.getTargetName() == null)
		{
			return false;
		}else{
			return true;
		}

		
	}
	public PropertyResourceBundle getUserStrings() {
		return userStrings;
	}
	public void setUserStrings(PropertyResourceBundle userStrings) {
		this.userStrings = userStrings;
	}
	private String getSubject() {
		return subject;
	}
	private void setSubject(String subject) {
		this.subject = subject;
	}
	private String getTargetName() {
		return targetName;
	}
	private void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	public SubscriptionService getSubscriptionService() {
		return subscriptionService;
	}
	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}
	public EventDAO getEventDAO() {
		return eventDAO;
	}
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}
	public OrganizationService getOrganizationService() {
		return organizationService;
	}
	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	// Reverses the XOR scrambling of the stored string constants
	private static String unscramble(String scrambled)
	{
		char[] chars = scrambled.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int mask;
			switch(i % 5)
			{
				case 0:
					mask = 14;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 43;
					break;
				case 3:
					mask = 20;
					break;
				default:
					mask = 41;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
