/*
 * Builds and manages an alert event: create checks an event XML element, reads its attributes for
 * incident id, domain, priority and creation time, and copies each child element into the lazily
 * created EventCommodity as a string or list variable. After population, finalValidateTokens
 * checks those commodity fields against the domain's predicates and writes an audit event for each
 * missing required field or rejected value. The event's source notifications, held in a lazily
 * created set, drive the delink and deliver operations. These either call NotificationService once
 * per notification or post one bulk message through the node component context. The remaining
 * members hold routing and reporting state such as node, subscriptions, recipient contexts,
 * priority and version.
 */
package com.mitebex.apex.model.event;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.EventCommodity;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.component.communication.messages.DeliverNotificationsMessage;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.messaging.Conference;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.type.Priority;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Beyond what AbstractEventImpl holds, state here is plain fields. Subscriptions, source
 * notifications, recipient contexts and the commodity are created on first access through their
 * getters, so those getters never return null, while code that reads the fields directly sees null
 * until something is added.
 */
public class EventImpl extends AbstractEventImpl implements Event {

    @Override
    public Collection<Predicate> getRankedPredicates(){
        // Returns null rather than an empty collection when the event has no domain, so callers
        // must check before iterating.
        if(getDomain() == null)
            return null;
        return getDomain().getRankedPredicates();
    }

    /**
     * Starting priority for every new event; setPriority refuses null, so priority stays non-null
     * for the life of the object.
     */
    private static final Priority DEFAULT_PRIORITY = Priority.MEDIUM;
    /**
     * Name the root element must carry for create to accept it, and the name createElement gives
     * the child it appends.
     */
    private static final String ELEMENT_EVENT = decode("");
    /**
     * Attribute names read by create; each attribute is optional on the element.
     */
    private static final String ATTRIBUTE_DOMAIN = decode("");
    private static final String ATTRIBUTE_EXTERNAL_ID = decode("");
    private static final String ATTRIBUTE_CREATION_TIME = decode("");
    private static final String ATTRIBUTE_PRIORITY = decode("");
    /**
     * Variables tried in order to find the sender: the second is used only when the first is
     * absent or empty.
     */
    private static final String VARIABLE_SENDER = decode("");
    private static final String VARIABLE_AGENT_CLIENT_ID = decode("");

    /**
     * Set by create from the external id attribute or from getId(); isDevMessage tests its prefix.
     */
    private String incidentId;
    private long companyId;
    private String companyName;
    private String lastActionUser;
    /**
     * Stays null until getSubscriptions or addSubscription is called, which then creates an empty
     * HashSet.
     */
    private Set<Subscription> subscriptions;
    /**
     * Notifications linked to this event; delink, delivered and their bulk forms iterate a copy of
     * this set, never the set itself.
     */
    private Set<SourceNotification> sourceNotifications;
    private Node node;
    /**
     * Keyed by a Long id and created empty on the first getRecipientContexts call.
     */
    private Map<Long, String> recipientContexts;
    private VoiceMessage voiceMessage;
    private Conference conference;
    private Priority priority = DEFAULT_PRIORITY;
    private Long messagePanelId;
    private Long presentationId;
    private Date terminationDate;
    /**
     * forbidRuntimeAuditData and alertReportBasedOnAuditReportData both test this value through
     * EventVersion, so setVersion changes which of those behaviours apply.
     */
    private long version = EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion();

    /**
     * New events start ACTIVE with the current time as creation date; create overrides the status
     * and may override the date when building from XML.
     */
    public EventImpl() {
        setStatus(EventStatus.ACTIVE);

        setCreationDate(new Date());
        setLogger(Logger.getLogger(EventImpl.class));
    }

    public static Event create(Element xml) throws MessageElementException {
        // An element with any other name is rejected with MessageElementException carrying the
        // element's text form.
        if (!isEventMessage(xml)) {
            throw new MessageElementException(xml.toString());
        }
        EventImpl event = new EventImpl();
        // Events built from XML are marked CREATE instead of the constructor's ACTIVE.
        event.setStatus(EventStatus.CREATE);

        /*
         * Set the incident id as the external id if one has been provided.
         */
        String externalId = xml.getAttributeValue(ATTRIBUTE_EXTERNAL_ID);
        if (externalId != null) {
            event.setIncidentId(externalId);
            if (EventStatus.z) {
                event.setIncidentId(String.valueOf(event.getId()));
			}
        } else {
            // Without an external id, the incident id falls back to the event's own id as a
            // string.
            event.setIncidentId(String.valueOf(event.getId()));
        }
        
        // Runs before the variables are populated; a missing or non-numeric child leaves the
        // enhanced message id unset.
        populateEnhancedMessageId(event, xml);

        event.setDomainName(xml.getAttributeValue(ATTRIBUTE_DOMAIN));
        String priority = xml.getAttributeValue(ATTRIBUTE_PRIORITY);
        // Priority stays MEDIUM unless the attribute is present.
        if (priority != null) {
            event.setPriority(Priority.valueOf(priority));
        }

        String timestamp = xml.getAttributeValue(ATTRIBUTE_CREATION_TIME);
        if (timestamp != null) {
            // Uses SimpleDateFormat's default pattern and locale. Text it cannot parse yields the
            // current time, and an absent attribute keeps the constructor's timestamp.
            SimpleDateFormat format = new SimpleDateFormat();
            Date date = null;
            try {
                date = format.parse(timestamp);
            } catch (ParseException e) {
                date = new Date();
            }
            event.setCreationDate(date);
        }

        //now populate the event, the event's externally defined fields first
        event.populateVariables(xml);

        //set the message sender
        String sender = event.getVariable(VARIABLE_SENDER);
        // An empty value counts as missing, so the fallback variable is tried; if both are empty
        // or absent, no sender is set.
        if (sender == null || sender.length() == 0) {
            sender = event.getVariable(VARIABLE_AGENT_CLIENT_ID);
        }
        if (sender != null && sender.length() > 0) {
            event.setSender(sender);
        }

        return event;
    }

	/**
	 * Long.parseLong does not trim, so a value with surrounding whitespace is ignored like any
	 * other non-numeric text. The NumberFormatException is swallowed so that create still
	 * succeeds.
	 */
	private static void populateEnhancedMessageId(Event event, Element xml) {
		Element element = xml.getChild(STRINGS[6]);
		if (element == null) {
			return;
		}
		String messageId = element.getValue();
		if (messageId == null) {
			return;
		}
		try {
			event.setEnhancedMessageId(Long.parseLong(messageId));
		} catch (NumberFormatException e) {
			// fall thru
		}
	}

	public static Element createElement(Element xml) {
        // Appends an empty event element and returns the given parent, since JDOM's addContent
        // returns the element it was called on.
        return xml.addContent(new Element(ELEMENT_EVENT));
    }

    protected void populateVariables(Element xml) {
    	boolean z = EventStatus.z;
        // Each direct child of the event element becomes one commodity entry named after that
        // child.
        for (Object element : xml.getChildren()) {
            populateVariable((Element) element);
            if (z) {
				break;
			}
        }
    }

    protected void populateVariable(Element element) {
        // An element with two or more children becomes a list variable; one with a single child or
        // none is stored as the string of its trimmed text. Example: <a><v>1</v><v>2</v></a> gives
        // list [1, 2], while <a><v>1</v></a> gives string "1".
        if (element.getChildren().size() > 1) {
            populateListVariable(element);
            if (!EventStatus.z) {
				return;
			}
        }
        populateStringVariable(element);
    }

    private void populateListVariable(Element element) {
    	boolean z = EventStatus.z;
        List children = element.getChildren();
        List<String> values = new ArrayList<String>();
        // Collects each child's full text in document order; an empty list is never stored.
        for (Object child2 : children) {
            Element child = (Element) child2;
            values.add(child.getValue());
            if (z) {
				break;
			}
        }
        if (values.size() > 0) {
            getEventCommodity().addData(element.getName(), values);
        }

    }

    private void populateStringVariable(Element element) {
        // Both the name and the value are trimmed, so whitespace around a token name does not
        // change the key it is stored under.
        String value = element.getValue().trim();
        getEventCommodity().addData(element.getName().trim(), value);
    }

    protected String getIdPrefix() {
        return STRINGS[17];
    }

    private static boolean isEventMessage(Element xml) {
        return nameEquals(xml.getName());
    }

    private static boolean nameEquals(String name) {
        // A null name never matches.
        return name != null && name.equals(ELEMENT_EVENT);
    }

    @Override
    public Set<SourceNotification> getSourceNotifications() {
        if (sourceNotifications == null) {
            sourceNotifications = new HashSet<SourceNotification>();
        }
        return sourceNotifications;
    }

    @Override
    public Set<SourceNotification> getCopySourceNotifications() {
    	boolean z = EventStatus.z;
        // Shallow copy: a new set holding the same notification objects, empty when the field was
        // never set. Callers loop over it so that changes to the event's own set during the loop
        // do not disturb iteration.
        Set<SourceNotification> copy = new HashSet<SourceNotification>();
        if (sourceNotifications != null) {
            for (SourceNotification notification : sourceNotifications) {
                copy.add(notification);
                if (z) {
					break;
				}
            }
        }
        return copy;
    }


    @Override
    public long getCompanyId() {
        return companyId;
    }

    @Override
    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    @Override
    public void setSourceNotifications(Set<SourceNotification> sourceNotifications) {
        this.sourceNotifications = sourceNotifications;
    }

    @Override
    public void addNotification(SourceNotification notification) {
        // Same effect as addSourceNotification: both add to the lazily created set, and the
        // HashSet ignores a duplicate by the notification's equals.
        getSourceNotifications().add(notification);
    }

    @Override
    public void addSourceNotification(
        SourceNotification notification) {
        getSourceNotifications().add(notification);
    }

    public Set<Subscription> getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = new HashSet<Subscription>();
        }
        return subscriptions;
    }

    public void setSubscriptions(Set<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public Iterator<Subscription> getSubscriptionIterator() {
        return getSubscriptions().iterator();
    }

    @Override
    public void addSubscription(Subscription subscription) {
        getSubscriptions().add(subscription);
    }

    @Override
    public void delink(List<String> reasons,
                       NodeComponentContext context, 
                       NotificationService notificationService) {
    	boolean z = EventStatus.z;
        // ensureValid runs before any notification is touched; each notification is then delinked
        // separately through the service, with the final argument fixed to false.
        ensureValid();
        Set<SourceNotification> copySourceNotifications = getCopySourceNotifications();
        for (SourceNotification notification : copySourceNotifications) {
            notificationService.delink(getId(), notification.getId(), reasons, context, false);
            if (z) {
				break;
			}
        }
    }

    @Override
    public void delinkAll(NodeComponentContext context) {
    	boolean z = EventStatus.z;
        ensureValid();
        // Sends one bulk message instead of one service call per notification; the message class
        // is published on the context before the message is posted. The event needs a domain with
        // an organization, whose name becomes the message's company name.
        Set<SourceNotification> copySourceNotifications = getCopySourceNotifications();
        List<Long> notificationIds = new ArrayList<Long>();
        for (SourceNotification notification : copySourceNotifications) {
            notificationIds.add(notification.getId());
            if (z) {
				break;
			}
        }
        DelinkNotificationsMessage delinkNotificationsMessage = new DelinkNotificationsMessage();
        delinkNotificationsMessage.setNotificationIds(notificationIds);
        delinkNotificationsMessage.setCompanyName(getDomain().getOrganization().getName());
        context.publish(DelinkNotificationsMessage.class);
        context.post(delinkNotificationsMessage);
    }

    @Override
    public DelinkNotificationsMessage getDelinkAllExceptMessage(List<Long> midTierNotificationIds) {
        boolean z = EventStatus.z;
        // Builds, but does not send, a delink message for every notification in this event's tree
        // that the mid tier does not list. A listed notification is kept and its children are
        // examined; an unlisted one is added and its children are not visited. Returns null when
        // nothing needs delinking, so callers must check before posting.
        ensureValid();
        Set<SourceNotification> copySourceNotifications = getCopySourceNotifications();
        List<Long> notificationIds = new ArrayList<Long>();
        // Example: the mid tier lists {1, 3}; source 1 has children 2 and 3, child 3 has child 4,
        // and source 5 is unlisted. The result holds 2, 4 and 5 in set iteration order, with 4
        // reached only when 3 is not LIVE.
        for (SourceNotification notification : copySourceNotifications) {
            if (!midTierNotificationIds.contains(notification.getId())) {
                notificationIds.add(notification.getId());
                if (z) {
                    addChildrenToDelinkList(midTierNotificationIds, notificationIds, notification.getChildren());
                }
            } else {
                addChildrenToDelinkList(midTierNotificationIds, notificationIds, notification.getChildren());
            }
            if (z) {
                break;
            }
        }
        if (!notificationIds.isEmpty()) {
            DelinkNotificationsMessage delinkNotificationsMessage = new DelinkNotificationsMessage();
            delinkNotificationsMessage.setNotificationIds(notificationIds);
            delinkNotificationsMessage.setCompanyName(getDomain().getOrganization().getName());
            delinkNotificationsMessage.setEventId(getId());
            return delinkNotificationsMessage;
        }
        else {
            return null;
        }
    }

    /*
    * Recursive call to delink children of notification. */
    private void addChildrenToDelinkList(Collection<Long> midTierNotificationIds, List<Long> notificationIds, Set<Notification> children) {
        boolean z = EventStatus.z;
        // Listed children in the LIVE category are skipped together with their whole subtree;
        // other listed children are descended into, and unlisted ones are added without visiting
        // their children.
        for (Notification child : children) {
            if (!midTierNotificationIds.contains(child.getId())) {
                notificationIds.add(child.getId());
                if (z) {
                    addChildrenToDelinkList(midTierNotificationIds, notificationIds, child.getChildren());
                }
            } else {
                if (child.getCategory() == NotificationCategory.LIVE && !z) {
                    continue;
                }
                addChildrenToDelinkList(midTierNotificationIds, notificationIds, child.getChildren());
            }
            if (z) {
                break;
            }
        }
    }

    @Override
    public void delivered(List<String> reasons, 
                          NodeComponentContext context,
                          NotificationService notificationService) {
    	boolean z = EventStatus.z;
        // Reports delivery per notification through the service after ensureValid, iterating a
        // copy just as delink does.
        ensureValid();
        Set<SourceNotification> copySourceNotifications = getCopySourceNotifications();
        for (SourceNotification notification : copySourceNotifications) {
            notificationService.delivered(getId(), notification.getId(), reasons, context);
            if (z) {
				break;
			}
        }
    }


    @Override
    public void deliveredAll(NodeComponentContext context) {
    	boolean z = EventStatus.z;
        ensureValid();
        Set<SourceNotification> copySourceNotifications = getCopySourceNotifications();
        List<Long> notificationIds = new ArrayList<Long>();
        List<Long> sourceEventIds = new ArrayList<Long>();
        for (SourceNotification notification : copySourceNotifications) {
            notificationIds.add(notification.getId());
            sourceEventIds.add(notification.getEventId());
            if (z) {
				break;
			}
        }
        DeliverNotificationsMessage deliverNotificationsMessage = new DeliverNotificationsMessage();
        deliverNotificationsMessage.setEventId(getId());
        // The message's event id defaults to this event's id and is replaced by the notification's
        // own event id only when exactly one source notification exists. Example: one notification
        // from event 42 gives 42, while two notifications keep this event's id even if both came
        // from event 42.
        if(sourceEventIds.size() == 1)
            deliverNotificationsMessage.setEventId(sourceEventIds.get(0));
        deliverNotificationsMessage.setNotificationIds(notificationIds);
        deliverNotificationsMessage.setCompanyName(getDomain().getOrganization().getName());
        context.publish(DeliverNotificationsMessage.class);
        context.post(deliverNotificationsMessage);
        if (TelviRoObject.z) {
			EventStatus.z = !z;
		}
    }


    public List<Object> registerMyEquates() {
        // The domain and the creation date are the values handed to createEquatesList for this
        // event.
        return createEquatesList(new Object[]{getDomain(), getCreationDate()});
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    @Override
    public String getIncidentId() {
        return incidentId;
    }

    @Override
    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }
    @Override
    public Map<Long, String> getRecipientContexts() {
        if (recipientContexts == null) {
            recipientContexts = new HashMap<Long, String>();
        }
        return recipientContexts;
    }
    @Override
    public void setRecipientContexts(Map<Long, String> recipientContexts) {
        this.recipientContexts = recipientContexts;
    }
    @Override
    public EventCommodity getEventCommodity() {
        // Created on first access and linked back to this event; code that must not create one
        // reads the field or calls hasEventCommodity instead.
        if (eventCommodity == null) {
            eventCommodity = new EventCommodity();
            eventCommodity.setEvent(this);
        }
        return eventCommodity;
    }

    @Override
    public boolean hasEventCommodity() {
        return eventCommodity != null;
    }

    @Override
    public VoiceMessage getVoiceMessage() {
        return voiceMessage;
    }

    @Override
    public void setVoiceMessage(VoiceMessage voiceMessage) {
        this.voiceMessage = voiceMessage;
    }

    @Override
    public String getLastActionUser() {
        return lastActionUser;
    }

    @Override
    public void setLastActionUser(String lastActionUser) {
        // Null is ignored, so once set, the last action user can be replaced but never cleared.
        if (lastActionUser != null)
            this.lastActionUser = lastActionUser;
    }

    @Override
    public boolean finalValidateTokens(AuditService auditService) {
        boolean validationPassed = true;

        // Returns true without checking when no commodity exists, and throws IllegalStateException
        // when there is a commodity but no domain.
        if(eventCommodity == null)
            return validationPassed;

        if (getDomain() == null)
            throw new IllegalStateException(STRINGS[2]);

        final Date startTime = new Date();


        Collection<CommodityField> tokens = eventCommodity.getData().values();
        Collection<Predicate> predicates = getDomain().getPredicates();

        boolean requiredPredicatesPresent = checkRequiredPredicatesPresent(tokens, predicates, auditService);
        // Value validation runs only if every required predicate is present, so a missing field
        // suppresses all value audit events for this call.
        boolean predicateValidationsPass = requiredPredicatesPresent
                && performPredicateValidation(tokens, predicates, auditService);

        if(!requiredPredicatesPresent || !predicateValidationsPass){
            validationPassed = false;
        }

        // Elapsed milliseconds are computed only when debug logging is on.
        if (getLogger().isDebugEnabled()) {
            final Date now = new Date();
            final long time = now.getTime() - startTime.getTime();
            logDebug(LogMessages.METHOD_DURATION, new Object[]{STRINGS[3], getId(), time});
        }

        return validationPassed;
    }

    @Override
    public boolean checkMaxPredicateValueLength() {
    	boolean z = EventStatus.z;
        boolean validationPassed = true;
        // Flags, but does not shorten, any field whose longest value exceeds 4000, logging a
        // warning per field. Example: a maximum length of 4000 passes and 4001 fails. No commodity
        // means a pass.
        if (eventCommodity != null) {
            for (CommodityField elem : eventCommodity.getData().values()) {
                if (elem.getMaxValueLength() > 4000) {
                    logWarn(LogMessages.EVENT_TOKEN_TRUNCATED, new Object[]{getIncidentId(), elem.getName(),
                            elem.getMaxValueLength(), 4000});
                    validationPassed = false;
                }
                if (z) {
					break;
				}
            }
        }
        return validationPassed;
    }

    boolean performPredicateValidation(Collection<CommodityField> tokens, Collection<Predicate> predicates, AuditService auditService) {
    	boolean z = EventStatus.z;
        // Counts failing predicates instead of stopping at the first, so every failure is logged
        // and audited before false is returned. Only predicates with isValidateValues set are
        // checked, and a predicate with no matching field passes here, because presence is checked
        // in checkRequiredPredicatesPresent.
        boolean validationPassed = true;
        int InvalidCountTotal = 0;
        // Keys are lowercased names; if two fields differ only in case, the later one in iteration
        // order wins.
        Map<String, CommodityField> tokenMap = new HashMap<String, CommodityField>();
        for (CommodityField element : tokens) {
            tokenMap.put(element.getName().toLowerCase(), element);
            if (z) {
				break;
			}
        }

        for (Predicate predicate : predicates) {
            if (predicate.isValidateValues()) {
                String lookupVal = predicate.getName().toLowerCase();
                CommodityField token = tokenMap.get(lookupVal);

                if (token != null) {
                    // A list predicate is checked only against its allowed values; the labelled
                    // break skips the text check, so a predicate flagged as both kinds is never
                    // regex-checked.
                    validation: {
                        if (predicate.isListPredicate()) {
                            validationPassed = performListPredicateValidation(predicate, token, auditService);
                            if (!z) {
                                break validation;
                            }
                        }

                        if (predicate.isTextPredicate()) {
                            validationPassed = performTextPredicateValidation(predicate, token, auditService);
                        }
                    }
                }

                // Reset so the next predicate starts from a pass; a predicate without a matching
                // field leaves the flag true and is not counted.
                if (!validationPassed) {
                    InvalidCountTotal++;
                    validationPassed = true;
                }
            }
            if (z) {
				break;
			}
        }

        return InvalidCountTotal == 0;
    }

    private boolean performListPredicateValidation(Predicate predicate, CommodityField token, AuditService auditService) {
    	boolean z = EventStatus.z;
        // Fails when the predicate lists allowed values but the field has none. Otherwise every
        // field value missing from the allowed list gets its own warning and audit event. Example:
        // allowed [A, B] with field values [A, C, D] produces two audit events and false.
        boolean validationPassed = true;
        /* The predicate has values but the token has none: the validation fails.
         */
        if(predicate.getValues() != null && predicate.getValues().size() > 0)
        {
            if(token.getValues() == null || token.getValues().size() == 0){
                validationPassed = false;
                if (!z) {
                    return validationPassed;
                }
            }
        }

        for (String value : token.getValues()) {
            if (!predicate.getValues().contains(value)) {
                logWarn(LogMessages.PREDICATE_FAILED_LIST_VALIDATION, new Object[]{predicate.getName(), value});
                List<String> messageList = new ArrayList<String>();
                messageList.add(predicate.getName());
                messageList.add(value);
                auditService.saveOrUpdateAuditEvent(
                        ProcessAuditEvent.createEventWithMessageList(
                                getId(),
                                TelviRoAuditEventType.EVENT_INVALID_PREDICATE_FAILED_LIST_VALIDATION,
                                messageList,
                                getCompanyId()
                        )
                );
                validationPassed = false;
            }
            if (z) {
				break;
			}
        }
        return validationPassed;
    }

    private boolean performTextPredicateValidation(Predicate predicate, CommodityField token, AuditService auditService) {
        boolean validationPassed;
        // The whole string form of the field must match the predicate's expression, ignoring case,
        // because matches() anchors both ends. Example: "ab+" accepts "ABB" but rejects "xabb". An
        // expression that fails to compile counts as a failure and is logged and audited the same
        // way.
        String regex = predicate.getValidateRegularExpression();
        final String value = token.getStringRepresentationOfValue();
        try {
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(value);
            validationPassed = matcher.matches();
        } catch (PatternSyntaxException pe) {
            getLogger().warn(pe);
            validationPassed = false;
        }
        if (!validationPassed) {
            logWarn(LogMessages.PREDICATE_FAILED_PATTERN_VALIDATION, new Object[]{predicate.getName(), value});
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEventWithMessageList(
                            getId(),
                            TelviRoAuditEventType.EVENT_INVALID_PREDICATE_FAILED_STRING_VALIDATION,
                            Arrays.asList(predicate.getName(), value),
                            getCompanyId()
                    )
            );
        }
        return validationPassed;
    }
    
    boolean checkRequiredPredicatesPresent(Collection<CommodityField> tokens, Collection<Predicate> predicates, AuditService auditService)
    {
        boolean z = EventStatus.z;
        // Every required predicate lacking a field with the same name, compared ignoring case, is
        // logged and audited, so one call reports all missing fields; the result is false if any
        // were missing.
        boolean requiredPredicatesPresent = true;
        for (Predicate predicate : predicates) {
            if (predicate.isRequired()) {
                boolean foundPredicate = false;
                for (CommodityField token : tokens) {
                    if (token.getName().equalsIgnoreCase(predicate.getName())) {
                        foundPredicate = true;
                        if (!z) {
							break;
						}
                    }
                    if (z) {
						break;
					}
                }
                if(!foundPredicate){
                    logWarn(LogMessages.PREDICATE_FAILED_REQUIRED_VALIDATION, new Object[]{predicate.getName()});
                    requiredPredicatesPresent = false;
                    auditService.saveOrUpdateAuditEvent(
                            ProcessAuditEvent.createEvent(
                                    getId(),
                                    TelviRoAuditEventType.EVENT_INVALID_PREDICATE_MISSING,
                                    predicate.getName(),
                                    Long.valueOf(getCompanyId())
                            )
                    );
                }
            }
            if (z) {
				break;
			}
        }
        return requiredPredicatesPresent;
    }

    @Override
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    @Override
    public String extractCompanyName() {
        // Reads the company variable only when a commodity already exists, so this never creates
        // one; otherwise returns null.
        String companyName = null;
        if (eventCommodity != null) {
            companyName = getEventCommodity().getStringValue(COMPANY_KEY);
        }
        return companyName;
    }

    @Override
    public void filterStringData() {
        // Does nothing when no commodity exists, and does not create one.
        if (eventCommodity != null) {
            eventCommodity.filterStringData();
        }
    }

    @Override
    public Conference getConference() {
        return conference;
    }

    @Override
    public void setConference(Conference conference) {
        this.conference = conference;
    }

    @Override
    public void setPriority(Priority priority) {
        // Null is rejected with IllegalArgumentException, which keeps the invariant that
        // getPriority's assertion relies on.
        if (priority == null) {
            throw new IllegalArgumentException(STRINGS[4]);
        }
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        assert priority != null;
        return priority;
    }

    @Override
    public String toString() {
        boolean z = EventStatus.z;
        // Joins labelled fields; collections and referenced objects are rendered through their own
        // toString.
        String eventString = STRINGS[16] + getId() +
                STRINGS[11] + incidentId + '\'' +
                STRINGS[10] + companyId +
                STRINGS[13] + companyName + '\'' +
                STRINGS[14] + lastActionUser + '\'' +
                STRINGS[12] + subscriptions +
                STRINGS[9] + sourceNotifications +
                STRINGS[15] + node +
                STRINGS[7] + recipientContexts +
                STRINGS[8] + voiceMessage +
                '}';
        if(z)
        	TelviRoObject.z = !TelviRoObject.z;
        return eventString;
    }

    @Override
    public boolean isApplicationMessage() {
        return STRINGS[18].equalsIgnoreCase(getDomainName());
    }

    @Override
    public String getConferenceBridge() {
        // Returns "true" or "false" depending on whether a conference is attached.
        return String.valueOf(isConferenceBridge());
    }

    @Override
    public boolean isConferenceBridge() {
        return getConference() != null;
    }

    @Override
    public boolean hasAttachments() {
        // Goes through getEventCommodity, so it creates an empty commodity when none exists yet.
        return getEventCommodity().fieldExists(STRINGS[19]);
    }

    @Override
    public boolean isDevMessage() {
        // Tests only the prefix of the incident id set by create or setIncidentId.
        return getIncidentId().startsWith(STRINGS[5]);
    }

    @Override
    public boolean isRebRecordingMessage() {
        // The domain name is compared first, so the commodity is read, and created if missing,
        // only when that name matches.
        return STRINGS[0].equals(getDomainName()) &&
                getEventCommodity().getBooleanValue(STRINGS[1]);
    }

    @Override
    public Long getMessagePanelId() {
        return messagePanelId;
    }

    @Override
    public void setMessagePanelId(Long messagePanelId) {
        this.messagePanelId = messagePanelId;
    }

    @Override
    public Date getTerminationDate() {
        return terminationDate;
    }

    @Override
    public void setTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public boolean forbidRuntimeAuditData() {
        return EventVersion.FORBID_RUNTIME_AUDIT_DATA_VERSION.isVersionSupport(version);
    }

    @Override
    public boolean alertReportBasedOnAuditReportData() {
        return EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.isVersionSupport(version);
    }

    @Override
    public Long getPresentationId() {
        return presentationId;
    }

    @Override
    public void setPresentationId(Long presentationId) {
        this.presentationId = presentationId;
    }

    /**
     * Static fields initialize in textual order, so this array is built after the constants above.
     * It is read only from methods, never from another initializer, so it is always filled before
     * use.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /*
     * Decodes a string that was XOR-encoded with a five-character key.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // Each character is XORed with a key chosen by its position modulo 5, so the sixth
        // character reuses the first character's key. The output has the input's length and is
        // interned so that equal results share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
