/*
 * Builds a notification event for the configured target and publishes it on the node bus. Each
 * call to generateNotification first rereads the target from node configuration and returns
 * silently when none is set. Otherwise it splits the target into a recipient and an optional
 * organization name, fills an event with recipient, subject and message data, saves it through the
 * event DAO, and posts a message that refers to the saved event by id. initialize has to run
 * first, since it loads the subject from the resource bundle, which must be injected before then.
 */
package com.mitebex.apex.component.monitor.health;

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

public class NotificationGeneratorImpl extends NodeSubcomponentImpl implements NotificationGenerator {
	
    /**
     * Names of the event data entries, plus the fixed incident id and domain name used for every
     * notification.
     */
    private static final String RECIPIENTS_VARIABLE = decode("");
    private static final String MESSAGE_VARIABLE = decode("");
    private static final String SUBJECT_VARIABLE = decode("");
    private static final String INCIDENT_ID = decode("");
    private static final String DOMAIN = decode("");
    // separates the recipient from the organization name in the notification target
    private static final String TARGET_DELIMITER = decode("");
    // resource key of the notification subject
    private static final String SUBJECT_KEY = decode("");
    
    private PropertyResourceBundle userStrings;
    
    private SubscriptionService subscriptionService;
    private OrganizationService organizationService;
    private EventDAO eventDAO;
    
    /**
     * Reset on every generateNotification call; null means no target is configured.
     */
    private String targetName;
    private String subject;
    
    /**
     * Requires userStrings to be set; the subject is loaded once and reused for every
     * notification.
     */
    public void initialize(){
    	this.setSubject(this.getUserStrings().getObject(SUBJECT_KEY).toString());
    }
    
    public void generateNotification(String messageBody){
    	this.refreshConfiguration();
    	
    	if(!this.isConfigured()){    		
    		//if no user specified return
    		return;  
    	}
    	
    	Event event = new EventImpl();
    	
    	// Example: a target that splits into two parts uses part 1 as the organization name and
    	// part 0 as the recipient. Any other number of parts uses the default organization, and
    	// part 0 is still the recipient.
    	String [] targetNameArray = this.getTargetName().split(TARGET_DELIMITER);
    	Organization organization = null;
    	if (targetNameArray.length==2){
    		organization = this.getOrganizationService().getOrganizationByName(targetNameArray[1]);
    	} else {
    		organization = this.getOrganizationService().getDefaultOrganization();
    	}
    	
    	// The organization id is also used below to look up the event domain within that
    	// organization.
    	event.setCompanyId(organization.getId());
        event.setCompanyName(organization.getName());
        event.setIncidentId(INCIDENT_ID);
        
        event.setDomain(this.getSubscriptionService().getEventDomainByName(DOMAIN, organization.getId()));
        
        List recipientValueList = new ArrayList();
        // The recipients entry is a list holding only the single target recipient.
        recipientValueList.add(targetNameArray[0]);

        event.getEventCommodity().addData(RECIPIENTS_VARIABLE, recipientValueList);
        
        // The subject and message are added only when they are non-empty, so the event otherwise
        // has no such entries.
        if(!StringUtility.isEmptyString(subject)) {
        	event.getEventCommodity().addData(SUBJECT_VARIABLE, this.getSubject());
        }
        if(!StringUtility.isEmptyString(messageBody)) {
        	event.getEventCommodity().addData(MESSAGE_VARIABLE, messageBody);
        }
    	
        //persist event
        this.getEventDAO().saveOrUpdateEvent(event);
        
        //send message on the bus
        InboundEventMessageImpl eventMsg = new InboundEventMessageImpl();
        eventMsg.setCompanyName(event.getCompanyName());
        // The message carries only the company name, event id and incident id; the id is read
        // after the save call.
        eventMsg.addEventId(Long.toString(event.getId()));
        eventMsg.setIncidentId(INCIDENT_ID);
        
        this.getNodeComponentContext().post(eventMsg);
    }
    
    /**
     * The target is set only when the parameter exists with a quantity above zero; otherwise it is
     * cleared, so removing it from configuration stops notifications on the next call.
     */
    private void refreshConfiguration(){
    	Configuration config = this.getNodeComponentContext().getConfiguration();
    	if(config.containsKey(ConfigurationParameterKey.HM_NOTIFICATION_TARGET)){
    		ConfigurationParameter targ = (ConfigurationParameter)config.get(ConfigurationParameterKey.HM_NOTIFICATION_TARGET);
    		if (targ.quantity() > 0){
    			this.setTargetName(targ.getValue());
    		} else {
    			this.setTargetName(null);
    		}
    	} else {
    		this.setTargetName(null);
    	}
    }
    
    /**
     * Only a null target counts as unconfigured; an empty target string passes this check.
     */
    private boolean isConfigured(){
    	if(this.getTargetName() == null){
    		return false;
    	} else {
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

	/**
	 * Restores a string kept in masked form by xor-ing each character with a repeating mask.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// The mask is picked by index mod 5, the same scheme as the monitor's decode but with
			// its own masks; applying it twice restores the text.
			switch (index % 5) {
				case 0:
					mask = 37;
					break;
				case 1:
					mask = 64;
					break;
				case 2:
					mask = 29;
					break;
				case 3:
					mask = 15;
					break;
				default:
					mask = 111;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

}
