/*
 * Exposes one subscription to scripts. populateVariables copies the subscription's settings into
 * named script variables. notification() turns the current event into a source notification shaped
 * by those settings, saves it, writes audit events and links the recipients. content() and
 * getRecipients() give scripts the subscription's responses and recipients. Only three ids survive
 * save and load; the services, subscription and event are transient, and hydrate fetches the
 * subscription and event again from those ids.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.ContentScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.broker.process.scriptObjects.NotificationScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.SubscriptionScriptObject;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.ProcessService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("subscriptionScriptObject")
public class SubscriptionScriptObjectImpl extends TelviRoScriptObjectImpl implements SubscriptionScriptObject
{
    public static final String OBJECT_NAME = "subscription";
    public static final String RESERVED_VARIABLE_ID = "";
    public static final String RESERVED_VARIABLE_NAME = "name";
    public static final String RESERVED_VARIABLE_RECIPIENTS = "recipients";
    public static final String RESERVED_VARIABLE_RESPONSES = "responses";
    public static final String RESERVED_VARIABLE_DOMAIN_NAME = "domain";
    public static final String RESERVED_VARIABLE_DELAY = "delay";
    public static final String RESERVED_VARIABLE_DEVICE_FILTER = "devicefilter";
    public static final String RESERVED_VARIABLE_EMERGENCY_DEVICE_USAGE = "emergencydeviceusage";
    
    public static final String RESERVED_VARIABLE_ESCALATION_OVERRIDE = "escalationoverride";
    public static final String RESERVED_VARIABLE_TIMEFRAME_OVERRIDE = "timeframeoverride";
    public static final String RESERVED_VARIABLE_IGNORE_DEVICE_DELAYS = "ignoredevicedelays";
    public static final String RESERVED_VARIABLE_SEVERITY_OVERRIDE = "severityoverride";

    // Name of the variable saved by content(), stored encoded and decoded at class load.
    private static final String CONTENT_VARIABLE_NAME = decode(mask(""));

    /**
     * These three ids are the only state load copies back, and hydrate uses the subscription and
     * event ids as lookup keys.
     */
    private long subscriptionId;
    private long eventId;
    private long owningProcessId;
    
    /**
     * XStream leaves transient fields out of the XML, so after load these stay unset until hydrate
     * or the setters fill them.
     */
    private transient NotificationService notificationService;
    private transient EventService eventService;
    private transient SubscriptionService subscriptionService;
    private transient ProcessService processService;
    private transient AuditService auditService;
    private transient Subscription subscription;
    private transient Event event;

    public SubscriptionScriptObjectImpl()
    {
        super();
        setName(OBJECT_NAME);
    }

    public void populateVariables(Subscription subscription)
    {
        // Variables can be populated only once per object; if any variable is already present,
        // from an earlier call or otherwise, this throws instead of adding duplicates.
        if (getVariableContainer().size() > 0)
        {
            throw new TelviRoInvalidStateException(logString(LogMessages.VARIABLE_INITIAL_TWICE));
        }

        addScriptVariable(RESERVED_VARIABLE_ID, Long.toString(subscription.getId()), false);
        addScriptVariable(RESERVED_VARIABLE_NAME, subscription.getName(), false);
        addScriptVariable(RESERVED_VARIABLE_DOMAIN_NAME, subscription.getSubscriptionDomainName(), false);

        // Recipients, responses and device filters each become one variable with one value per
        // entry, so three recipients give a recipients variable holding three target names.
        ScriptVariable recipients = new ScriptVariable(RESERVED_VARIABLE_RECIPIENTS);
        for (SubscriptionRecipient recipient : subscription.getRecipients())
        {
            recipients.addValue(recipient.getRecipient().getNotificationTargetName(), true);
        }
        saveVariable(recipients);

        ScriptVariable responses = new ScriptVariable(RESERVED_VARIABLE_RESPONSES);
        for(String action : subscription.getSubscriptionDomain().getActions())
        {
            responses.addValue(action, true);
        }
        saveVariable(responses);
        
        // The variable holds the raw subscription delay, while notification() scales the same
        // value by 60 before applying it.
        addScriptVariable(RESERVED_VARIABLE_DELAY, Long
                .toString(subscription.getNotificationDelay()), false);
       
        ScriptVariable deviceFilters = new ScriptVariable(RESERVED_VARIABLE_DEVICE_FILTER);
        for( OrgDeviceName deviceName : subscription.getDeviceNameOverrides())
        {
            deviceFilters.addValue(deviceName.getName(), true);
        }
        saveVariable(deviceFilters);
        
        addScriptVariable(RESERVED_VARIABLE_ESCALATION_OVERRIDE, subscription
                .getEscalationOverride(), false);
        addScriptVariable(RESERVED_VARIABLE_TIMEFRAME_OVERRIDE, Boolean
                .toString(subscription.isOverrideDeviceTimeframes()), false);
        
        // Emergency device usage is always reported as false.
        addScriptVariable(RESERVED_VARIABLE_EMERGENCY_DEVICE_USAGE, Boolean
                .toString(false), false);
        
        addScriptVariable(RESERVED_VARIABLE_IGNORE_DEVICE_DELAYS, Boolean
                .toString(subscription.isIgnoreDeviceDelays()), false);
        addScriptVariable(RESERVED_VARIABLE_SEVERITY_OVERRIDE, Boolean
                .toString(subscription.isOverrideDeviceSeverities()), false);

    }
    
    @InterpreterAccessable
    public NotificationScriptObject notification()
    {
        ensureValid();
        
        NotificationScriptObject notifObj = null;
        // Any exception in this block is printed and not rethrown; the method then returns
        // notifObj as it stood, which is still null if the failure came before the factory call.
        try
        {
            // A new source notification is created from the event loaded by hydrate, then copies
            // the subscription's overrides before it is wrapped.
            SourceNotification srcNotification = getEventService().createNotificationForEvent(
                    getEventId());
            Subscription subscription = getSubscription();
            
            srcNotification.setRelatedSubscription(subscription);
            srcNotification.setEscalationOverride(subscription.getEscalationOverride());
            // Severity override forces HIGH priority; otherwise the priority set by
            // createNotificationForEvent is kept.
            if (subscription.isOverrideDeviceSeverities())
            {
                srcNotification.setPriority(NotificationPriority.HIGH);
            }
            
            Set<OrgDeviceName> deviceNameOverrides = subscription.getDeviceNameOverrides();
            // Device names go into a set, so duplicate names collapse into a single filter.
            Set<String> deviceFilters = new HashSet<String>();
            for( OrgDeviceName deviceName : deviceNameOverrides)
            {
                deviceFilters.add(deviceName.getName());
            }
            srcNotification.setDeviceFilters(deviceFilters);
            
            srcNotification.setTimeframeOverride(subscription.isOverrideDeviceTimeframes());
            srcNotification.setIgnoreDeviceDelays(subscription.isIgnoreDeviceDelays());
 
            notifObj = getTelviRoScriptObjectFactory().createNotificationScriptObject(
                    getOwningProcessId(), getNodeComponentContext(), srcNotification);
            // A positive delay is multiplied by 60, so a delay of 5 becomes 300; zero or a
            // negative value leaves the notification object's delay as the factory set it.
            if (getSubscription().getNotificationDelay() > 0)
            {
                notifObj.setDelay(getSubscription().getNotificationDelay() * 60);
            }
            
            List<String> recipients = new ArrayList<String>();
            
            for (SubscriptionRecipient subRecipient : subscription.getRecipients())
            {
                recipients.add(subRecipient.getRecipient().getNotificationTargetName());
            }
            // The source notification is saved before the audit events, which record its id.
            getNotificationService().saveOrUpdateSourceNotification(srcNotification);
            
            
            // One CREATE_SUBSCRIPTION event is written, then one CREATE_SUBSCRIPTION_NOTIFICATION
            // event per recipient, so three recipients produce four audit events.
            getAuditService().saveOrUpdateAuditEvent(
                    NotificationAuditEvent.createEvent(getEventId(), srcNotification.getId(),
                            TelviRoAuditEventType.CREATE_SUBSCRIPTION, subscription.getName()));
            for( String recipientName : recipients )
            {
                getAuditService().saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(getEventId(), srcNotification.getId(),
                        TelviRoAuditEventType.CREATE_SUBSCRIPTION_NOTIFICATION,
                        recipientName));
            }
            
            // Linking happens only after the notification and all its audit events are saved.
            notifObj.link(recipients);
            
            
        }
        
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return notifObj;
    }
    
    @InterpreterAccessable
    public ContentScriptObject content()
    {
        // A fresh content object receives one variable holding every action of the subscription's
        // domain, read from the subscription loaded by hydrate.
        ContentScriptObject contSO = getTelviRoScriptObjectFactory().createContentScriptObject();
        List<String> responses = getSubscription().getSubscriptionDomain().getActions();
        ScriptVariable responseVar = new ScriptVariable(CONTENT_VARIABLE_NAME);
        responseVar.addAll(responses);
        contSO.saveVariable(responseVar);
        return contSO;
    }
    
    @InterpreterAccessable
    public List<String> getRecipients()
    {
        ensureValid();
        return getSubscriptionService().getRecipientsForSubscription(getSubscriptionId());
    }

    public long getSubscriptionId()
    {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId)
    {
        this.subscriptionId = subscriptionId;
    }

    @Override
    public synchronized String save()
    {
        return getXStream().toXML(this);
    }

    public synchronized void load(String serialized)
    {
        // Reads a separate instance from the XML and copies just the three ids onto this one;
        // services, subscription and event are left as they were.
        SubscriptionScriptObjectImpl savedState = (SubscriptionScriptObjectImpl) getXStream()
                .fromXML(serialized);
        this.setEventId(savedState.getEventId());
        this.setSubscriptionId(savedState.getSubscriptionId());
        this.setOwningProcessId(savedState.getOwningProcessId());
    }
    
    @Override
    public void hydrate(List<Object> parameters)
    {
        // The first parameter must be a TelviRoHydrationController; an empty list throws, and a
        // different type there fails the cast.
        if (parameters.size() <= 0)
        {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
        }
        TelviRoHydrationController controller = (TelviRoHydrationController) parameters.get(0);
        ensureValidParameter(controller);
        super.hydrate(parameters);
        
        // The audit service comes from the controller, not from the required list built by
        // registerRequired.
        setAuditService(controller.getAuditService());
        
        // The subscription and event are fetched after super.hydrate, using the subscription and
        // event services and the restored ids.
        setSubscription(getSubscriptionService().getSubscription(getSubscriptionId()));
        
        setEvent(getEventService().getEvent(getEventId()));
    }
    
    public EventService getEventService()
    {
        return eventService;
    }

    public void setEventService(EventService service)
    {
        this.eventService = service;
    }
    
    public NotificationService getNotificationService()
    {
        return this.notificationService;
    }

    public void setNotificationService(NotificationService service)
    {
        this.notificationService = service;
    }
    
    @Override
    public List<Object> registerRequired()
    {
        // Lists the two ids and four services; the audit service is absent here and is set in
        // hydrate instead.
        return createRequiredList(getSubscriptionId(), getEventId(), getNotificationService(),
                getEventService(), getSubscriptionService(), getProcessService());
    }

    public SubscriptionService getSubscriptionService()
    {
        return subscriptionService;
    }

    public void setSubscriptionService(SubscriptionService subscriptionService)
    {
        this.subscriptionService = subscriptionService;
    }

    public Subscription getSubscription()
    {
        return subscription;
    }

    public void setSubscription(Subscription subscription)
    {
        this.subscription = subscription;
    }

    public Event getEvent()
    {
        return event;
    }

    public void setEvent(Event event)
    {
        this.event = event;
    }

    public long getOwningProcessId()
    {
        return owningProcessId;
    }

    public void setOwningProcessId(long owningProcessId)
    {
        this.owningProcessId = owningProcessId;
    }

    public ProcessService getProcessService()
    {
        return processService;
    }

    public void setProcessService(ProcessService processService)
    {
        this.processService = processService;
    }

    public long getEventId()
    {
        return eventId;
    }

    public void setEventId(long eventId)
    {
        this.eventId = eventId;
    }

    private AuditService getAuditService()
    {
        return auditService;
    }

    public void setAuditService(AuditService service)
    {
        this.auditService = service;
    }

    // Single-character strings get their only character flipped before decoding.
    private static char[] mask(String encoded)
    {
        // Input of any length other than one is returned unchanged.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x67;
        }
        return chars;
    }

    // Undoes the repeating five-value XOR applied to stored strings.
    private static String decode(char[] chars)
    {
        // Each character is XORed with a key picked by its index modulo 5, so index 7 uses 90 and
        // index 10 uses 51 again; since XOR undoes itself, running the same keys twice returns the
        // input.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The decoded name is interned, so equal names share one pooled String instance.
        return new String(chars).intern();
    }

}
