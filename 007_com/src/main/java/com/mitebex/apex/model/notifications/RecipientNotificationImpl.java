/*
 * Holds the per-recipient state of a notification (its recipient, delivery, attempt and escalation
 * flags, and the recipient's responses) and builds device-specific content for that recipient.
 * Many read methods delegate to the attached SourceNotification or Recipient and return 0, an
 * empty string or null when that object is absent. generateDeviceContent drives a shared content
 * generator. It clears the generator, gives it an interpreter and the source's scripts, and
 * registers script objects. It then runs generation and checks the content object's MESSAGE
 * variable before converting the result into a NotificationCommodity. Escalations are recorded
 * here and passed up the chain of recipient-notification parents, and subclasses supply getStatus.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.TeamEscalationType;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.device.LogMessages;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectManualService;
import com.mitebex.foundation.interpreter.invoqscript.Variable;
import com.mitebex.foundation.interpreter.invoqscript.processor.DefaultScriptObject;
import com.mitebex.foundation.log.ExceptionLogging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class RecipientNotificationImpl extends NotificationBase implements RecipientNotification
{
    private Recipient recipient;
    private SourceNotification sourceNotification;
    private boolean isDelivered;
    private boolean isActive;
    /**
     * Counts send attempts, starts at 0 and only changes through setNumberOfAttemptsMade or
     * increaseAttemptsMade.
     */
    private int numberOfAttemptsMade = 0;
    private int invalidResponseCount = 0;
    private boolean isAttempted;
    private boolean isEscalated;
    private boolean isAllowDuplicated;
    private int order;
    /**
     * Marked transient, so Java serialization skips it; getNotificationResponses recreates it as
     * an empty list when it comes back null.
     */
    private transient List<NotificationResponse> notificationResponses;
    private int escalationLevel = 0;
    /**
     * Starts as None rather than null, so comparisons against TeamEscalationType values work
     * before any setter runs.
     */
    private TeamEscalationType escalationType = TeamEscalationType.None;
    /**
     * Null until first requested; getContentGenerator then creates a
     * NotificationContentGeneratorImpl.
     */
    private NotificationContentGenerator contentGenerator;
    private Date targetDate;
    private String lastResponseValue;

    private Date lastResponseReceived;

    private Contribution lastResponseContribution;

    private Date firstScheduled;

    /**
     * The two escalation flags are only set to true by processEscalationOccurred; nothing in this
     * class clears them.
     */
    private boolean hasPeerEscalation = false;
    private boolean hasManagerEscalation = false;
    /**
     * Copied from a recipient-notification parent in setParent, so a child follows its parent's
     * setting at the time it is attached.
     */
    private boolean isTrackPerformance = false;

    /**
     * Static join point handed to ExceptionLogging together with the exception caught in
     * generateDeviceContent.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    /**
     * Four-entry string table filled once in the static block: entry 0 is the date pattern, entry
     * 1 the temporary script-object name, and entries 2 and 3 feed the join-point factory.
     */
    private static final String[] TEXT;

    static
    {
        // TEXT must be filled before the try block, because the Factory constructor reads TEXT[3]
        // and TEXT[2].
        String[] text = new String[4];
        text[0] = decode(prepare(""));
        text[1] = decode(prepare(""));
        text[2] = decode(prepare(""));
        text[3] = decode(prepare(""));
        TEXT = text;
        try
        {
            // join point handed to the exception logging aspect
            Factory factory = new Factory(TEXT[3], Class.forName(TEXT[2]));
            ajc$tjp_0 = factory.makeESJP(decode(prepare("")),
                    factory.makeMethodSig("", decode(prepare("")), TEXT[2], decode(prepare("")),
                            decode(prepare("")), "", decode(prepare(""))),
                    579);
        }
        catch (ClassNotFoundException e)
        {
            // Wrapping the lookup failure makes class initialization fail, so the class cannot be
            // used at all if the named class is not found.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @return the lastResponseContribution
     */
    @Override
    public Contribution getLastResponseContribution()
    {
        return this.lastResponseContribution;
    }

    @Override
    public void setParent(Notification parent)
    {
        // The base class stores the parent first; the performance flag is inherited only when the
        // parent is a RecipientNotification, otherwise the current value is kept.
        super.setParent(parent);
        if (parent instanceof RecipientNotification)
        {
            setTrackPerformance(((RecipientNotification) parent).isTrackPerformance());
        }
    }

    /**
     * @param lastResponseContribution
     *            the lastResponseContribution to set
     */
    @Override
    public void setLastResponseContribution(final Contribution lastResponseContribution)
    {
        this.lastResponseContribution = lastResponseContribution;
    }

    /**
     * @return the lastResponseValue
     */
    @Override
    public String getLastResponseValue()
    {
        return this.lastResponseValue;
    }

    /**
     * @param lastResponseValue
     *            the lastResponseValue to set
     */
    @Override
    public void setLastResponseValue(final String lastResponseValue)
    {
        this.lastResponseValue = lastResponseValue;
    }

    /**
     * @return the lastResponseReceived
     */
    @Override
    public Date getLastResponseReceived()
    {
        return this.lastResponseReceived;
    }

    /**
     * @param lastResponseReceived
     *            the lastResponseReceived to set
     */
    @Override
    public void setLastResponseReceived(final Date lastResponseReceived)
    {
        this.lastResponseReceived = lastResponseReceived;
    }

    @Override
    public NotificationContentGenerator getContentGenerator()
    {
        // Lazy creation means a generator injected through setContentGenerator is never replaced,
        // and one is always available to generateDeviceContent.
        if (contentGenerator == null)
        {
            contentGenerator = new NotificationContentGeneratorImpl();
        }
        return contentGenerator;
    }

    @Override
    public void setContentGenerator(final NotificationContentGenerator contentGenerator)
    {
        this.contentGenerator = contentGenerator;
    }

    @Override
    public SourceNotification getSourceNotification()
    {
        return sourceNotification;
    }

    @Override
    public void setSourceNotification(final SourceNotification sourceNotification)
    {
        this.sourceNotification = sourceNotification;
    }

    @Override
    public Subscription getRelatedSubscription()
    {
        // Requires a source notification; with none set, this dereference throws
        // NullPointerException.
        return getSourceNotification().getRelatedSubscription();
    }

    @Override
    public RecipientNotification getParentRecipientNotification()
    {
        Notification parent = this.getParent();
        // Returns the parent only when it reports itself as a recipient notification, so a parent
        // of any other kind yields null, just as having no parent does.
        if (parent != null && parent.isRecipientNotification())
        {
            return (RecipientNotification) parent;
        }
        return null;
    }

    @Override
    public RecipientNotification getGrandParentRecipientNotification()
    {
        // Walks two levels up; null at either level gives null.
        RecipientNotification parent = this.getParentRecipientNotification();
        if (parent == null)
        {
            return null;
        }
        return parent.getParentRecipientNotification();
    }

    @Override
    public String getParentRecipientNotificationName()
    {
        RecipientNotification rn = this.getParentRecipientNotification();
        if (rn == null)
        {
            // Missing parent gives an empty string rather than null, so callers can embed the name
            // directly.
            return "";
        }
        return rn.getRecipientName();
    }

    @Override
    public String getGrandParentRecipientNotificationName()
    {
        RecipientNotification rn = this.getGrandParentRecipientNotification();
        if (rn == null)
        {
            return "";
        }
        return rn.getRecipientName();
    }

    @Override
    public boolean isDelivered()
    {
        return isDelivered;
    }

    @Override
    public void setDelivered(final boolean isDelivered)
    {
        this.isDelivered = isDelivered;
    }

    @Override
    public boolean isActive()
    {
        return isActive;
    }

    @Override
    public void setActive(final boolean isActive)
    {
        this.isActive = isActive;
    }

    @Override
    public boolean isAttempted()
    {
        return isAttempted;
    }

    @Override
    public void setAttempted(final boolean isAttempted)
    {
        this.isAttempted = isAttempted;
    }

    @Override
    public boolean isEscalated()
    {
        return isEscalated;
    }

    @Override
    public void setEscalated(final boolean isEscalated)
    {
        this.isEscalated = isEscalated;
    }

    @Override
    public boolean isAllowDuplicated()
    {
        return isAllowDuplicated;
    }

    @Override
    public void setAllowDuplicated(final boolean isAllowDuplicated)
    {
        this.isAllowDuplicated = isAllowDuplicated;
    }

    public int getNumberOfAttemptsMade()
    {
        return numberOfAttemptsMade;
    }

    public void increaseAttemptsMade()
    {
        // Goes through the getter and setter so that any subclass overrides of them take part; int
        // arithmetic wraps to a negative value past Integer.MAX_VALUE.
        setNumberOfAttemptsMade(getNumberOfAttemptsMade() + 1);
    }

    public void setNumberOfAttemptsMade(final int numberOfAttemptsMade)
    {
        this.numberOfAttemptsMade = numberOfAttemptsMade;
    }

    public int getInvalidResponseCount()
    {
        return invalidResponseCount;
    }

    public void setInvalidResponseCount(final int invalidResponseCount)
    {
        this.invalidResponseCount = invalidResponseCount;
    }

    @Override
    public void setRecipient(final Recipient recipient)
    {
        this.recipient = recipient;
    }

    @Override
    public Recipient getRecipient()
    {
        return recipient;
    }

    @Override
    public long getRecipientId()
    {
        // With no recipient, the id is reported as 0 instead of failing.
        if (getRecipient() != null)
        {
            return getRecipient().getId();
        }
        return 0;
    }

    @Override
    public String getRecipientName()
    {
        if (getRecipient() != null)
        {
            return getRecipient().getNotificationTargetName();
        }
        return "";
    }

    @Override
    public String getRecipientType()
    {
        if (getRecipient() != null)
        {
            return getRecipient().getCategory().getFormattedName();
        }
        return "";
    }

    @Override
    public Long getLastUpdateRecipientId()
    {

        // Returns a boxed Long so that "no source notification" can be reported as null, unlike
        // getEventId, which reports 0.
        if (getSourceNotification() != null)
        {
            return getSourceNotification().getLastUpdateRecipientId();
        }
        return null;

    }

    public String getLastUpdateDate(final String formatString)
    {
        // Falls back to the creation date when the source has no last-update date. If both are
        // null, SimpleDateFormat.format throws NullPointerException.
        Date date = getLastUpdateDate();
        if (date == null)
        {
            date = getCreationDate();
        }
        // A new SimpleDateFormat is built per call, so no formatter instance is shared between
        // callers.
        return new SimpleDateFormat(formatString).format(date);

    }

    public String getFormattedLastUpdateDate()
    {
        // Uses the first string-table entry as the SimpleDateFormat pattern.
        return getLastUpdateDate(TEXT[0]);
    }

    @Override
    public Date getLastUpdateDate()
    {

        if (getSourceNotification() != null)
        {
            return getSourceNotification().getLastUpdateDate();
        }
        return null;

    }

    @Override
    public NotificationCommodity getGenericContent()
    {
        if (getSourceNotification() != null)
        {
            return getSourceNotification().getGenericContent();
        }
        return null;
    }

    @Override
    public long getEventId()
    {
        if (getSourceNotification() != null)
        {
            return getSourceNotification().getEventId();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public String getEventDomainName()
    {
        // Unlike the neighbouring delegating getters, this one has no null check and needs a
        // source notification to be set.
        return getSourceNotification().getEventDomainName();
    }

    @Override
    public abstract String getStatus();

    @Override
    public int compareTo(final Object other)
    {
        // Ties from the base ordering are broken by recipient name. The other object's name is
        // compared against this one's, which reverses natural string order; other must be a
        // RecipientNotificationImpl at that point, or the cast throws ClassCastException.
        int result = super.compareTo(other);
        if (result == 0)
        {
            return ((RecipientNotificationImpl) other).getRecipientName().compareTo(getRecipientName());
        }
        return result;
    }

    @Override
    public List<Object> registerMyEquates()
    {
        // Extends the list the base class returns with entries built from the recipient and the
        // order, so both take part alongside the base entries.
        List<Object> list = super.registerMyEquates();
        list.addAll(createEquatesList(getRecipient(), getOrder()));
        return list;
    }

    @Override
    public int getOrder()
    {
        return order;
    }

    @Override
    public void setOrder(final int order)
    {
        this.order = order;
    }

    @Override
    public List<NotificationResponse> getNotificationResponses()
    {
        // Lazily creates the list, which also restores it after deserialization because the field
        // is transient.
        if (notificationResponses == null)
        {
            notificationResponses = new ArrayList<NotificationResponse>();
        }
        return notificationResponses;
    }

    public void setNotificationResponses(final List<NotificationResponse> notificationResponses)
    {
        this.notificationResponses = notificationResponses;
    }

    @Override
    public void addNotificationResponse(final String response, final Date responseTime, final DeviceType deviceType,
            final Contribution contribution)
    {
        // Responses are appended, so the last element is always the most recently added; getReply,
        // getReplyTime and getReplyDeviceType read that element.
        getNotificationResponses().add(new NotificationResponseImpl(response, responseTime, deviceType, contribution));
    }

    @Override
    public String getReply()
    {
        // An empty response list gives null for the reply, its time and its device type alike.
        if (getNotificationResponses().isEmpty())
        {
            return null;
        }
        return getNotificationResponses().get(getNotificationResponses().size() - 1).getResponse();
    }

    @Override
    public Date getReplyTime()
    {
        if (getNotificationResponses().isEmpty())
        {
            return null;
        }
        return getNotificationResponses().get(getNotificationResponses().size() - 1).getResponseTime();
    }

    @Override
    public DeviceType getReplyDeviceType()
    {
        if (getNotificationResponses().isEmpty())
        {
            return null;
        }
        return getNotificationResponses().get(getNotificationResponses().size() - 1).getDeviceType();
    }

    @Override
    public NotificationCommodity getContent(final DeviceType type)
    {
        // Resolution order for a device type: this notification's own device content, then the
        // source notification's content for that device, then the source's generic content.
        // Reaching the second step requires a source notification.
        NotificationCommodity mc = getDeviceContent().get(type);
        if (mc == null)
        {
            mc = getSourceNotification().getDeviceContent().get(type);
        }
        if (mc == null)
        {
            mc = getSourceNotification().getGenericContent();
        }
        return mc;
    }

    @Override
    public NotificationCommodity getBrowserContent()
    {
        // If every step in getContent fails, this falls back to getGenericContent, which returns
        // the source's generic content or null when there is no source.
        NotificationCommodity content = getContent(DeviceType.BROWSER);
        if (content == null)
        {
            return getGenericContent();
        }
        else
        {
            return content;
        }
    }

    @Override
    public String getBrowserMessage()
    {
        if (getBrowserContent() != null)
        {
            // An empty string, not null, is returned when no browser content can be found.
            return getBrowserContent().getBody();
        }
        return "";
    }

    /**
     * Does nothing at this level.
     */
    @Override
    public void process(final NotificationEvent event)
    {

    }

    @Override
    public Set<Notification> publish(final NotificationEvent notificationEvent)
    {
        // Returns null rather than an empty set, so callers must check for null.
        return null;
    }

    @Override
    public int getEscalationLevel()
    {
        return escalationLevel;
    }

    @Override
    public void setEscalationLevel(final int escalationLevel)
    {
        this.escalationLevel = escalationLevel;
    }

    protected void configureScriptsForContentGeneration(final SourceNotification sourceNotification)
    {
        // The presentation script is set as the main script and is excluded from sub-scripts by
        // id. The loop reads its id for every event script, so it must not be null when event
        // scripts exist.
        Script presentationScript = sourceNotification.getPresentationScript();
        getContentGenerator().setPresentationScript(presentationScript);
        for (Script script : sourceNotification.getEventScripts())
        {
            // A script is added as a sub-script only if it is not of type PROCESS and is not the
            // presentation script. For example, a PROCESS script or the presentation script itself
            // is skipped, and any other event script is added.
            if (!(script.getType() == ScriptType.PROCESS || script.getId() == presentationScript.getId()))
            {
                getContentGenerator().addSubScript(script);
            }
        }
    }

    protected ScriptObject configureDefaultSOForContentGeneration(final String scriptObjectDir)
    {
        // The default script object only gets the global log directory taken from the context.
        DefaultScriptObject def = new DefaultScriptObject();
        def.setGlobalLogDir(scriptObjectDir);
        return def;
    }

    protected ScriptObject configureContentSOForContentGeneration(final String deviceType, final String recipientName,
            final String recipientNotificationId, final TelviRoScriptObjectFactory apScriptObjectFactory)
    {
        // The content script object is seeded with three string variables: device class, recipient
        // target name and notification key. The interpreter later writes MESSAGE into this same
        // object, which validateDeviceContent reads.
        ScriptObject contentSO = apScriptObjectFactory.createContentScriptObject();
        contentSO.createStrVariable(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceType);
        contentSO.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(), recipientName);
        contentSO.createStrVariable(NotificationVariable.NOTIFICATION_KEY.toString(), recipientNotificationId);
        return contentSO;
    }

    protected ScriptObject configureNotificationSOForContentGeneration(final String scriptObjectKey,
            final ScriptObjectManualService manualService)
    {
        // A null key means the source has no notification script object; null is returned, and
        // generateDeviceContent then skips registering one.
        if (scriptObjectKey != null)
        {
            return manualService.getScriptObject(scriptObjectKey);
        }
        return null;
    }

    @Override
    public NotificationCommodity generateDeviceContent(final NotificationEventContext context, final Recipient recipient,
            final DeviceType deviceType)
    {
        // Clearing first removes scripts and objects left in the shared generator by an earlier
        // call; it is cleared again before returning.
        getContentGenerator().clear();

        SourceNotification sourceNotification = getSourceNotification();

        NotificationCommodity commodity = new NotificationCommodity();

        // The interpreter is set before scripts and script objects are added; each call gets a
        // fresh transient interpreter from the context's script factory.
        getContentGenerator().setInterpreter(context.getScriptFactory().createTransientInterpreter());
        configureScriptsForContentGeneration(getSourceNotification());

        ScriptObject notificationSOForContent = null;

        // Script objects are registered in a fixed order: default, content, the source's
        // notification object, then all associated objects of the source.
        ScriptObject defaultSO = configureDefaultSOForContentGeneration(context.getGlobalScriptObjectDir());
        logDebug(LogMessages.ADD_SCRIPT_OBJECT, defaultSO.getName());
        getContentGenerator().addScriptObject(defaultSO);

        // Requires a recipient, because its target name is read here and again in
        // validateDeviceContent.
        ScriptObject contentSO = configureContentSOForContentGeneration(deviceType.toString(),
                getRecipient().getNotificationTargetName(), String.valueOf(this.getId()),
                context.getTelviRoScriptObjectFactory());
        logDebug(LogMessages.ADD_SCRIPT_OBJECT, contentSO.getName());
        getContentGenerator().addScriptObject(contentSO);

        notificationSOForContent = configureNotificationSOForContentGeneration(getSourceNotification()
                .getScriptObjectKey(), context.getScriptManualService());

        String soNameBak = null;
        if (notificationSOForContent != null)
        {
            // renamed for the interpreter run, restored afterwards
            soNameBak = notificationSOForContent.getName();
            // The source's script object is shared, so its original name is saved before it is
            // given the fixed name from the string table.
            notificationSOForContent.setName(TEXT[1]);
            logDebug(LogMessages.ADD_SCRIPT_OBJECT, notificationSOForContent.getName());
            getContentGenerator().addScriptObject(notificationSOForContent);
        }

        Set<ScriptObject> scriptObjects = sourceNotification.retrieveAssociatedScriptObjects(
                context.getNotificationService(), context.getScriptFactory());

        for (ScriptObject scriptObject : scriptObjects)
        {
            logDebug(LogMessages.ADD_SCRIPT_OBJECT, scriptObject.getName());
            getContentGenerator().addScriptObject(scriptObject);
        }

        // When the generator reports the event script object as invalid, nothing is interpreted,
        // an error is logged and null is returned.
        if (getContentGenerator().isEventScriptObjectValid())
        {
            try
            {
                logDebug(LogMessages.INTERPRETER_BEGIN);
                getContentGenerator().generateContent();
                logDebug(LogMessages.INTERPRETER_COMPLETE);
            }
            catch (TelviRoIncompleteInitializationException e)
            {
                // The exception is only reported to the ExceptionLogging aspect along with the
                // static join point; execution continues, so validation decides the result from
                // whatever the content object holds.
                ExceptionLogging.aspectOf()
                        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            }

            // Restores the shared script object's original name once interpretation has finished
            // or failed. This restore happens only inside the valid-event branch.
            if (notificationSOForContent != null && soNameBak != null)
            {
                notificationSOForContent.setName(soNameBak);
            }

            // A commodity is built from the content object only when it carries a non-empty
            // message; otherwise the method returns null.
            if (validateDeviceContent(contentSO))
            {
                commodity.convert(contentSO);
            }
            else
            {
                commodity = null;
            }
        }
        else
        {
            logError(LogMessages.EVENT_NOT_LONGER_VALID);
            commodity = null;
        }
        getContentGenerator().clear();
        return commodity;
    }

    protected boolean validateDeviceContent(final ScriptObject contentSO)
    {
        String name = getRecipient().getNotificationTargetName();
        // A missing MESSAGE variable is logged as a warning and recorded as a
        // DEVICE_MISSING_MESSAGE audit event.
        if (!contentSO.variableExists(NotificationVariable.MESSAGE.toString()))
        {
            logWarn(LogMessages.NO_MESSAGE_SCRIPT_VARIABLE, getId(), name);

            getAuditService().saveOrUpdateAuditEvent(
                    NotificationAuditEvent.createEvent(getEventId(), getId(),
                            TelviRoAuditEventType.DEVICE_MISSING_MESSAGE, name));

        }
        else
        {
            Variable messageVar = contentSO.getVariable(NotificationVariable.MESSAGE.toString());
            // Only the first element of the variable is checked. If the variable has no elements,
            // or its first element is null, the method falls through to false without a log entry
            // or audit event.
            if (!messageVar.isEmpty() && messageVar.get(0) != null)
            {
                String messageValue = messageVar.get(0).toString();
                // A zero-length message, for example an empty string, is logged and audited like a
                // missing variable, and the method returns false.
                if (messageValue.length() > 0)
                {
                    logInfo(LogMessages.NOTIFICATION_CONTENT, name, messageValue);
                    return true;
                }
                else
                {
                    logWarn(LogMessages.NOTIFICATION_NULL_CONTENT, name);

                    getAuditService().saveOrUpdateAuditEvent(
                            NotificationAuditEvent.createEvent(getEventId(), getId(),
                                    TelviRoAuditEventType.DEVICE_MISSING_MESSAGE, name));
                }
            }
        }

        return false;
    }

    @Override
    public Date getTargetDate()
    {
        return targetDate;
    }

    @Override
    public void setTargetDate(final Date targetDate)
    {
        this.targetDate = targetDate;
    }

    @Override
    public TeamEscalationType getEscalationType()
    {
        return escalationType;
    }

    @Override
    public void setEscalationType(final TeamEscalationType escalationType)
    {
        this.escalationType = escalationType;
    }

    @Override
    public boolean isTrackPerformance()
    {
        return isTrackPerformance;
    }

    @Override
    public void setTrackPerformance(final boolean trackPerformance)
    {
        isTrackPerformance = trackPerformance;
    }

    @Override
    public Date getFirstScheduled()
    {
        return firstScheduled;
    }

    @Override
    public void setFirstScheduled(final Date firstScheduled)
    {
        this.firstScheduled = firstScheduled;
    }

    @Override
    public boolean isHasPeerEscalation()
    {
        return hasPeerEscalation;
    }

    @Override
    public void setHasPeerEscalation(final boolean hasPeerEscalation)
    {
        this.hasPeerEscalation = hasPeerEscalation;
    }

    @Override
    public boolean isHasManagerEscalation()
    {
        return hasManagerEscalation;
    }

    @Override
    public void setHasManagerEscalation(final boolean hasManagerEscalation)
    {
        this.hasManagerEscalation = hasManagerEscalation;
    }

    @Override
    public void processEscalationOccurred(TeamEscalationType escalationType)
    {
        // Flags are recorded only for GROUP, PERSON and TEAM categories. For these, None returns
        // at once, so it is not passed to the parent; for any other category, every type, None
        // included, is passed on unchanged.
        if (getCategory() == NotificationCategory.GROUP || getCategory() == NotificationCategory.PERSON
                || getCategory() == NotificationCategory.TEAM)
        {
            if (escalationType == TeamEscalationType.None)
            {
                return;
            }
            // Management sets the manager flag and Peer the peer flag. For example, a Management
            // escalation on a PERSON notification whose parent is a TEAM recipient notification
            // sets hasManagerEscalation on both.
            if (escalationType == TeamEscalationType.Management)
            {
                this.setHasManagerEscalation(true);
            }
            if (escalationType == TeamEscalationType.Peer)
            {
                this.setHasPeerEscalation(true);
            }
        }
        // Propagation is recursive: each recipient-notification ancestor runs the same method,
        // through the object returned by NotificationBase.getImplementation, until a parent is
        // missing or is not a recipient notification.
        Notification parent = this.getParent();
        if(parent != null && parent.isRecipientNotification())
        {
            ((RecipientNotification)NotificationBase.getImplementation(parent)).processEscalationOccurred(escalationType);
        }
    }

    /**
     * First step of restoring a string table entry: single characters are xor-ed with 7.
     */
    private static char[] prepare(final String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Only a string of exactly one character is altered here; longer strings pass through as
        // their characters unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 7;
        }
        return chars;
    }

    /**
     * Second step of restoring a string table entry: every character is xor-ed with a repeating five-value key.
     */
    private static String decode(final char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key is chosen by position modulo 5, so positions 0, 5, 10 and so on use the same
            // key.
            switch (i % 5)
            {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal table entries share one String instance.
        return new String(chars).intern();
    }
}
