/*
 * Models an alert event built from an incoming XML event element: it copies the event's attributes
 * and every child element into the event's commodity data, then picks a sender and creation date.
 * It tracks the source notifications, subscriptions and recipient contexts tied to the event. Its
 * delink and deliver operations either call a NotificationService once per source notification or
 * post a single bulk message on the node component context. Element and attribute names are string
 * constants decoded by the static initializer at class load. That initializer also builds the join
 * points passed to the exception-logging aspect when a date or id fails to parse.
 */
package com.mitebex.apex.model.event;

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
import com.mitebex.foundation.log.ExceptionLogging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.jdom.Element;

public class EventImpl extends AbstractEventImpl implements Event {
    private static final String ELEMENT_EVENT;
    private static final String ATTRIBUTE_DOMAIN;
    private static final String ATTRIBUTE_EXTERNAL_ID;
    private static final String ATTRIBUTE_CREATION_TIME;
    private static final String VARIABLE_SENDER;
    private static final String VARIABLE_AGENT_CLIENT_ID;
    private String incidentId;
    private long companyId;
    private String companyName;
    private String lastActionUser;
    /**
     * Set lazily by getSubscriptions, so a null stored through the setter is replaced by an empty
     * set on the next read.
     */
    private Set<Subscription> subscriptions;
    /**
     * Same lazy pattern as subscriptions; getCopySourceNotifications reads the field directly so
     * that it does not create the set.
     */
    private Set<SourceNotification> sourceNotifications;
    private Node node;
    private Map<Long, String> recipientContexts;
    private VoiceMessage voiceMessage;
    private Conference conference;
    private String applicationName;
    private String messagePanelName;
    private Long messagePanelId;
    private Long presentationId;
    private Date terminationDate;
    /**
     * Defaults to the version supported by the alert-report-from-audit-report level.
     */
    private long version = EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion();
    // Domain name of application-message events and incident-id prefix of dev messages (hidden strings).
    private static final String APPLICATION_MESSAGE_DOMAIN;
    private static final String DEV_MESSAGE_PREFIX;
    private static final JoinPoint.EnclosingStaticPart parseDateJoinPoint;
    private static final JoinPoint.EnclosingStaticPart parseIdJoinPoint;
    private static final String[] STRINGS;

    @Override
    public Collection<Predicate> getRankedPredicates() {
        // An event with no domain has no ranked predicates, so null is returned instead of an
        // empty collection.
        if (getDomain() == null) {
            return null;
        }
        return getDomain().getRankedPredicates();
    }

    public EventImpl() {
        // Events built directly start ACTIVE and are stamped with the construction time; the
        // private factory below switches its events to CREATE.
        setStatus(EventStatus.ACTIVE);
        setCreationDate(new Date());
    }

    /**
     * Rejects any element whose name differs from the event element name, then fills a new
     * CREATE-status event from its attributes and children. Steps run in this order because the
     * sender lookup reads variables that populateVariables has just stored.
     */
    public static Event create(Element eventMessage) throws MessageElementException {
        if (!isEventMessage(eventMessage)) {
            throw new MessageElementException(eventMessage.toString());
        }
        EventImpl event = (EventImpl) create();
        String extId = eventMessage.getAttributeValue(ATTRIBUTE_EXTERNAL_ID);
        if (extId != null) {
            event.setIncidentId(extId);
        } else {
            // Without an external id attribute, the event's own id (as text) serves as the
            // incident id.
            event.setIncidentId(String.valueOf(event.getId()));
        }
        populateEnhancedMessageId(event, eventMessage);
        String domainName = eventMessage.getAttributeValue(ATTRIBUTE_DOMAIN);
        event.setDomainName(domainName);
        String creationTimeStr = eventMessage.getAttributeValue(ATTRIBUTE_CREATION_TIME);
        if (creationTimeStr != null) {
            // A SimpleDateFormat built with no arguments uses the default pattern for the default
            // locale, so the attribute must be in that form to parse.
            SimpleDateFormat myDateFormat = new SimpleDateFormat();
            Date creationTime = null;
            try {
                creationTime = myDateFormat.parse(creationTimeStr);
            } catch (ParseException e) {
                // The parse failure is handed to the ExceptionLogging aspect with the date join
                // point, and the event falls back to the current time instead of failing.
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, parseDateJoinPoint);
                creationTime = new Date();
            }
            event.setCreationDate(creationTime);
        }
        // Every child of the root is stored as a variable, including the enhanced message id child
        // read above.
        event.populateVariables(eventMessage);
        String sender = event.getVariable(VARIABLE_SENDER);
        // The agent client id variable is used only when the sender variable is missing or empty;
        // if both are empty, the sender is left unset.
        if (sender == null || sender.length() == 0) {
            sender = event.getVariable(VARIABLE_AGENT_CLIENT_ID);
        }
        if (sender != null && sender.length() > 0) {
            event.setSender(sender);
        }
        return event;
    }

    /**
     * Sets the enhanced message id from the text of the child named STRINGS[1]. A missing child or
     * null text leaves the id unset. Non-numeric text, such as "12a", is logged through the aspect
     * and also leaves it unset.
     */
    private static void populateEnhancedMessageId(Event evt, Element root) {
        Element idElement = root.getChild(STRINGS[1]);
        if (idElement == null) {
            return;
        }
        String idStr = idElement.getValue();
        if (idStr == null) {
            return;
        }
        try {
            evt.setEnhancedMessageId(Long.parseLong(idStr));
        } catch (NumberFormatException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, parseIdJoinPoint);
        }
    }

    /**
     * Builds an empty event element and attaches it under the given parent, so the caller receives
     * an element already in the tree.
     */
    public static Element createElement(Element parent) {
        Element eventElement = new Element(ELEMENT_EVENT);
        parent.addContent(eventElement);
        return eventElement;
    }

    protected void populateVariables(Element root) {
        // Uses a raw iterator over the JDOM children and casts each one to Element.
        Iterator iterator = root.getChildren().iterator();
        while (iterator.hasNext()) {
            Element child = (Element) iterator.next();
            populateVariable(child);
        }
    }

    /**
     * An element with two or more children becomes a list variable. One with zero or one child
     * becomes a string of its full text content. For example, children "a" and "b" give the list
     * [a, b], while a single child "a" gives the string "a".
     */
    protected void populateVariable(Element variable) {
        if (variable.getChildren().size() > 1) {
            populateListVariable(variable);
            return;
        }
        populateStringVariable(variable);
    }

    private void populateListVariable(Element variable) {
        // Each child contributes its full text value in document order. Unlike the single-value
        // path, neither the variable name nor the values are trimmed here.
        List<Element> values = variable.getChildren();
        List<String> stringValues = new ArrayList<>();
        Iterator<Element> iterator = values.iterator();
        while (iterator.hasNext()) {
            Element v = iterator.next();
            stringValues.add(v.getValue());
        }
        if (stringValues.size() > 0) {
            getEventCommodity().addData(variable.getName(), stringValues);
        }
    }

    private void populateStringVariable(Element variable) {
        // Both the value and the variable name are trimmed before storage, so surrounding
        // whitespace in the XML does not reach the commodity.
        String value = variable.getValue().trim();
        getEventCommodity().addData(variable.getName().trim(), value);
    }

    protected String getIdPrefix() {
        return STRINGS[0];
    }

    /**
     * The constructor has already set ACTIVE status and the creation date; this overrides the
     * status with CREATE for events parsed from messages.
     */
    private static Event create() {
        Event event = new EventImpl();
        event.setStatus(EventStatus.CREATE);
        return event;
    }

    private static boolean isEventMessage(Element eventMessage) {
        return nameEquals(eventMessage.getName());
    }

    private static boolean nameEquals(String compareTo) {
        // Null-safe comparison; an element whose name is null is not an event message.
        return compareTo != null && compareTo.equals(ELEMENT_EVENT);
    }

    @Override
    public Set<SourceNotification> getSourceNotifications() {
        if (this.sourceNotifications == null) {
            this.sourceNotifications = new HashSet();
        }
        return this.sourceNotifications;
    }

    @Override
    public Set<SourceNotification> getCopySourceNotifications() {
        // Returns a new set holding the same notification objects, so callers can iterate while
        // the event's own set changes. When the field is null the result is empty, and no set is
        // created on the event.
        Set<SourceNotification> result = new HashSet<>();
        if (this.sourceNotifications != null) {
            Iterator<SourceNotification> iterator = this.sourceNotifications.iterator();
            while (iterator.hasNext()) {
                SourceNotification sn = iterator.next();
                result.add(sn);
            }
        }
        return result;
    }

    @Override
    public long getCompanyId() {
        return this.companyId;
    }

    @Override
    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    @Override
    public void setSourceNotifications(Set<SourceNotification> sourceNotifications) {
        this.sourceNotifications = sourceNotifications;
    }

    /**
     * Identical to addSourceNotification; both add to the lazily created set.
     */
    @Override
    public void addNotification(SourceNotification sn) {
        getSourceNotifications().add(sn);
    }

    @Override
    public void addSourceNotification(SourceNotification sn) {
        getSourceNotifications().add(sn);
    }

    public Set<Subscription> getSubscriptions() {
        if (this.subscriptions == null) {
            this.subscriptions = new HashSet();
        }
        return this.subscriptions;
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
    public void delink(List<String> fails, NodeComponentContext ctx, NotificationService notifyService) {
        ensureValid();
        Iterator<SourceNotification> iterator = getCopySourceNotifications().iterator();
        while (iterator.hasNext()) {
            SourceNotification sn = iterator.next();
            notifyService.delink(getId(), sn.getId(), fails, ctx, false);
        }
    }

    @Override
    public void delinkAll(NodeComponentContext ctx) {
        // Collects the ids of all source notifications into one DelinkNotificationsMessage for the
        // domain organization's company. The message is posted even when the list is empty, and
        // the event must have a domain with an organization.
        ensureValid();
        Set<SourceNotification> notifications = getCopySourceNotifications();
        List<Long> ids = new ArrayList<>();
        Iterator<SourceNotification> iterator = notifications.iterator();
        while (iterator.hasNext()) {
            SourceNotification sn = iterator.next();
            ids.add(Long.valueOf(sn.getId()));
        }
        DelinkNotificationsMessage msg = new DelinkNotificationsMessage();
        msg.setNotificationIds(ids);
        msg.setCompanyName(getDomain().getOrganization().getName());
        ctx.publish(DelinkNotificationsMessage.class);
        ctx.post(msg);
    }

    @Override
    public void delinkAllExcept(NodeComponentContext ctx, List<Long> exclusions) {
        ensureValid();
        Set<SourceNotification> notifications = getCopySourceNotifications();
        List<Long> ids = new ArrayList<>();
        Iterator<SourceNotification> iterator = notifications.iterator();
        while (iterator.hasNext()) {
            SourceNotification sn = iterator.next();
            // The primitive id is boxed to Long here, so the match against the Long exclusion list
            // is by value.
            if (!exclusions.contains(sn.getId())) {
                ids.add(Long.valueOf(sn.getId()));
                continue;
            }
            // An excluded notification stays linked, but its children are still checked
            addChildrenToDelinkList(exclusions, ids, sn.getChildren());
        }
        if (!ids.isEmpty()) {
            DelinkNotificationsMessage msg = new DelinkNotificationsMessage();
            msg.setNotificationIds(ids);
            msg.setCompanyName(getDomain().getOrganization().getName());
            ctx.publish(DelinkNotificationsMessage.class);
            ctx.post(msg);
        }
    }

    /**
     * Recurses through a notification subtree. A non-excluded child is queued and its own subtree
     * is not visited. An excluded child is descended into only when its category is not LIVE.
     * Example: exclusions {3} and children {2, 3}, where 3 has child 4. Here 2 is queued, then 4
     * is queued if 3 is not LIVE, while a LIVE 3 keeps 4 linked.
     */
    private void addChildrenToDelinkList(List<Long> exclusions, List<Long> ids, Set<Notification> children) {
        Iterator<Notification> iterator = children.iterator();
        while (iterator.hasNext()) {
            Notification child = iterator.next();
            if (!exclusions.contains(child.getId())) {
                ids.add(Long.valueOf(child.getId()));
                continue;
            }
            if (child.getCategory() != NotificationCategory.LIVE) {
                addChildrenToDelinkList(exclusions, ids, child.getChildren());
            }
        }
    }

    @Override
    public void delivered(List<String> fails, NodeComponentContext ctx, NotificationService notifyService) {
        // Mirrors delink: one service call per source notification, taken from a copy of the set.
        ensureValid();
        Iterator<SourceNotification> iterator = getCopySourceNotifications().iterator();
        while (iterator.hasNext()) {
            SourceNotification sn = iterator.next();
            notifyService.delivered(getId(), sn.getId(), fails, ctx);
        }
    }

    @Override
    public void deliveredAll(NodeComponentContext ctx) {
        ensureValid();
        Set<SourceNotification> notifications = getCopySourceNotifications();
        List<Long> ids = new ArrayList<>();
        List<Long> eventIds = new ArrayList<>();
        Iterator<SourceNotification> iterator = notifications.iterator();
        while (iterator.hasNext()) {
            SourceNotification sn = iterator.next();
            ids.add(Long.valueOf(sn.getId()));
            eventIds.add(Long.valueOf(sn.getEventId()));
        }
        DeliverNotificationsMessage msg = new DeliverNotificationsMessage();
        // The message defaults to this event's id. Only when there is exactly one source
        // notification is its event id used instead. With two notifications, even if both carry
        // event id 7, this event's id is kept.
        msg.setEventId(getId());
        if (eventIds.size() == 1) {
            msg.setEventId(eventIds.get(0).longValue());
        }
        msg.setNotificationIds(ids);
        msg.setCompanyName(getDomain().getOrganization().getName());
        ctx.publish(DeliverNotificationsMessage.class);
        ctx.post(msg);
    }

    @Override
    public List<Object> registerMyEquates() {
        // Domain and creation date are the values passed to createEquatesList for this event.
        return createEquatesList(new Object[]{getDomain(), getCreationDate()});
    }

    @Override
    public Node getNode() {
        return this.node;
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    @Override
    public String getIncidentId() {
        return this.incidentId;
    }

    @Override
    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    @Override
    public Map<Long, String> getRecipientContexts() {
        // Created on first read as an empty HashMap keyed by Long.
        if (this.recipientContexts == null) {
            this.recipientContexts = new HashMap();
        }
        return this.recipientContexts;
    }

    @Override
    public void setRecipientContexts(Map<Long, String> recipientContexts) {
        this.recipientContexts = recipientContexts;
    }

    @Override
    public EventCommodity getEventCommodity() {
        if (this.eventCommodity == null) {
            this.eventCommodity = new EventCommodity();
            this.eventCommodity.setEvent(this);
        }
        return this.eventCommodity;
    }

    @Override
    public boolean hasEventCommodity() {
        return this.eventCommodity != null;
    }

    @Override
    public VoiceMessage getVoiceMessage() {
        return this.voiceMessage;
    }

    @Override
    public void setVoiceMessage(VoiceMessage voiceMessage) {
        this.voiceMessage = voiceMessage;
    }

    @Override
    public String getLastActionUser() {
        return this.lastActionUser;
    }

    @Override
    public void setLastActionUser(String lastActionUser) {
        this.lastActionUser = lastActionUser;
    }

    @Override
    public boolean checkTokens() {
        boolean replaceTokens = true;
        if (this.eventCommodity != null) {
            Iterator iterator = this.eventCommodity.getData().values().iterator();
            while (iterator.hasNext()) {
                CommodityField cdt = (CommodityField) iterator.next();
                if (cdt.getMaxValueLength() > 4000) {
                    logWarn(LogMessages.EVENT_TOKEN_TRUNCATED, new Object[]{getIncidentId(), cdt.getName(), Integer.valueOf(cdt.getMaxValueLength()), 4000});
                }
            }
        }
        return true == replaceTokens;
    }

    @Override
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @Override
    public String getCompanyName() {
        return this.companyName;
    }

    @Override
    public String extractCompanyName() {
        // Checks the field directly so that reading the company name never creates an empty
        // commodity; null is returned when there is none.
        if (this.eventCommodity != null) {
            return getEventCommodity().getStringValue(AbstractEventImpl.COMPANY_KEY);
        }
        return null;
    }

    public Conference getConference() {
        return conference;
    }

    public void setConference(Conference conference) {
        this.conference = conference;
    }

    /**
     * True exactly when a conference is attached.
     */
    public boolean isConferenceBridge() {
        return getConference() != null;
    }

    public boolean isApplicationMessage() {
        // Case-insensitive, and a null domain name yields false.
        return APPLICATION_MESSAGE_DOMAIN.equalsIgnoreCase(getDomainName());
    }

    public boolean isDevMessage() {
        // Requires a non-null incident id, which create always sets.
        return getIncidentId().startsWith(DEV_MESSAGE_PREFIX);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getMessagePanelName() {
        return messagePanelName;
    }

    public void setMessagePanelName(String messagePanelName) {
        this.messagePanelName = messagePanelName;
    }

    public Long getMessagePanelId() {
        return messagePanelId;
    }

    public void setMessagePanelId(Long messagePanelId) {
        this.messagePanelId = messagePanelId;
    }

    public Long getPresentationId() {
        return presentationId;
    }

    public void setPresentationId(Long presentationId) {
        this.presentationId = presentationId;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }

    public void setTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    // Prepares an encoded constant; single-character constants get an extra mask
    private static char[] prepare(String encoded) {
        // toCharArray returns a fresh array, so decode can overwrite it in place.
        char[] chars = encoded.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    // Decodes a prepared constant with a repeating five-value key
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index mod 5. For example, index 7 gives
        // 7 % 5 = 2, so key 98. Interning makes equal constants share one String instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is inferred at the call site, so the compiler requires no throws
        // clause, and the erased cast lets the original throwable propagate unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(th), which ends the
        // catch path.
        throw (T) thrown;
    }

    static {
        // All static finals are assigned in one try block. The catch ends with a throw, so every
        // path either assigns them or fails class initialization.
        try {
            ATTRIBUTE_CREATION_TIME = decode(prepare(""));
            ATTRIBUTE_EXTERNAL_ID = decode(prepare(""));
            ELEMENT_EVENT = decode(prepare(""));
            ATTRIBUTE_DOMAIN = decode(prepare(""));
            VARIABLE_SENDER = decode(prepare(""));
            VARIABLE_AGENT_CLIENT_ID = decode(prepare(""));
            APPLICATION_MESSAGE_DOMAIN = decode(prepare(""));
            DEV_MESSAGE_PREFIX = decode(prepare(""));
            // STRINGS[0] is the id prefix, STRINGS[1] the enhanced message id element name, and
            // STRINGS[2] and STRINGS[3] the Factory arguments.
            String[] strArr = new String[4];
            strArr[0] = decode(prepare(""));
            strArr[1] = decode(prepare(""));
            strArr[2] = decode(prepare(""));
            strArr[3] = decode(prepare(""));
            STRINGS = strArr;
            // Class.forName loads the class named by STRINGS[3], so a failure to resolve that name
            // fails initialization of this class.
            Factory factory = new Factory(STRINGS[2], Class.forName(STRINGS[3]));
            // Join point used when the creation time attribute cannot be parsed in create.
            parseDateJoinPoint = factory.makeESJP(decode(prepare("")),
                    factory.makeMethodSig("", decode(prepare("")), STRINGS[3], decode(prepare("")),
                            decode(prepare("")), decode(prepare("")), decode(prepare(""))), 109);
            // Join point used when the enhanced message id text is not a valid long.
            parseIdJoinPoint = factory.makeESJP(decode(prepare("")),
                    factory.makeMethodSig("", decode(prepare("")), STRINGS[3], decode(prepare("")),
                            decode(prepare("")), "", decode(prepare(""))), 168);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
}
