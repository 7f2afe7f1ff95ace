package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.NodeLogManager;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.EventScriptObjectImpl;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.ExternalServiceRequest2ScriptObjectImpl;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.ExternalServiceRequestScriptObjectImpl;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.ExternalServiceResponseScriptObjectImpl;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.NotificationScriptObjectImpl;
import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.model.process.TelviRoProcessImpl;
import com.mitebex.apex.model.process.ProcessFactory;
import com.mitebex.apex.model.process.ProcessStatus;
import com.mitebex.apex.model.process.ProcessType;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.ProcessService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectManualService;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.DefaultScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.StateEvent;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.log.MDCKeys;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.MDC;

/**
 * Implementation of the ProcessManager interface. One manager per incident
 * processing.
 */
public class ProcessManagerImpl extends TelviRoObject implements ProcessManager {

    public static final String RESPONSE_SCRIPT_OBJECT = "";
    /** Names used by the manager, kept in encoded form */
    private static final String[] NAMES = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /** Holds maximum try-times for reprocessing events */
    private static final int MAX_TRY_TIMES = 5;
    /** Default maximum number of messages */
    private int maxRetrivedMessages = 10;
    /** Holds incident processing start time */
    private long timeCreated;
    /** Holds incident Id owned by this manager */
    private String incidentId;
    /** holds currentProcessing Node Id */
    private transient long currentProcessingNodeId;
    /** Holds script interpreter factory instance. Setter/Getter defined */
    private ScriptInterpreterFactory scriptFactory;
    /** Holds business script service instance. Setter/Getter defined */
    private BusinessScriptService businessScriptService;
    /** Holds processBrokerContext instance. Setter/Getter defined */
    private ProcessBrokerContext processBrokerContext;
    /** Holds EventService instance. Setter/getter defined */
    private EventService eventService;
    /** Holds AuditService instance. Setter/getter defined */
    private AuditService auditService;
    /** Holds ProcessService instance.. Setter/getter defined */
    private ProcessService processService;
    /** Holds ProcessFactory instance. Setter/getter defined */
    private ProcessFactory processFactory;
    /** Holds NotificationService instance... Setter/getter defined */
    private NotificationService notificationService;
    /** Holds the transactional NotificationService instance. Setter/getter defined */
    private NotificationService transactionalNotificationService;
    /** Holds SubscriptionService instance. Setter/getter defined */
    private SubscriptionService subscriptionService;
    /** Holds TelviRoScriptObjectFactory instance. Setter/getter defined */
    private TelviRoScriptObjectFactory telviRoScriptObjectFactory;
    /** Holds global script log dir */
    private String globalScriptLogDir;
    /**
     * This reprocess queue holds, keyed by event id, the jobs for failed
     * process state changes that are to be processed again
     */
    private Map<Long, ReprocessEventJob> reprocessQueue = new HashMap<Long, ReprocessEventJob>();
    /** Holds multi-thread safety lock instance. Getter defined */
    private Lock reprocessQueueLock = new ReentrantLock();

    /**
     * {@inheritDoc}
     *
     * @see com.mitebex.apex.component.broker.process.ProcessManager#createMainProcess(String)
     */
    @SuppressExceptionLogging
    public void createMainProcess(final String eventId) {
        // Load Event from database
        final Event event = getEventService().getEvent(Long.parseLong(eventId));
        if (event == null) {
            throw new TelviRoInvalidDataException(logString(LogMessages.EVENT_NOT_FOUND));
        }
        if (event.isTerminated()) {
            logWarn(LogMessages.EVENT_COMPLETED_NO_INITIAL, eventId);
            return;
        }

        //if the domain of the triggered event is deleted, use the default domain
        EventDomain eventDomain = event.getDomain();
        if (eventDomain == null) {
            eventDomain = getSubscriptionService()
                    .getEventDomainByName(event.getDomainName(), event.getCompanyId());
        }
        if (eventDomain == null && !StringUtility.isEmptyString(event.getCompanyName())) {
            eventDomain = getSubscriptionService()
                    .getEventDomainByName(event.getDomainName(), event.getCompanyName());
        }
        if (eventDomain == null) {
            ProcessAuditEvent newAuditEvent = ProcessAuditEvent.createEvent(event.getId(),
                    TelviRoAuditEventType.UNDEFINED_DOMAIN, event.getDomainName());
            getAuditService().saveOrUpdateAuditEvent(newAuditEvent);
            logWarn(LogMessages.UNDEFINED_DOMAIN);
            eventDomain = getSubscriptionService()
                    .getDefaultEventDomain(event.getCompanyId());
        }

        if (eventDomain == null) {
            ProcessAuditEvent newAuditEvent = ProcessAuditEvent.createEvent(event.getId(),
                    TelviRoAuditEventType.UNDEFINED_DEFAULT_DOMAIN);
            getAuditService().saveOrUpdateAuditEvent(newAuditEvent);

            throw new TelviRoInvalidStateException(
                    logString(LogMessages.UNDEFINED_DEFAULT_DOMAIN));
        }
        event.setDomain(eventDomain);
        event.setDomainName(eventDomain.getName());
        getEventService().populateSubscriptionForEvent(event);
        event.setNode(getProcessBrokerContext().getNodeComponentModel().getNode());
        event.setStatus(EventStatus.ACTIVE);
        // Get script package from domain

        ScriptPackage scriptPackage = eventDomain.getScriptPackage();
        if (scriptPackage == null) {
             scriptPackage = getSubscriptionService()
                    .getEventDomainByName(NAMES[3], event.getCompanyName())
                    .getScriptPackage();
        }
        ScriptPackageVersion productionVersion = getBusinessScriptService()
                .getProductionScriptPackageVersion(scriptPackage.getId());
        if (productionVersion == null) {
            throw new TelviRoInvalidDataException(logString(LogMessages.SCRIPT_NOT_FOUND));
        }

        event.setScriptPackageVersion(productionVersion);


        logInfo(LogMessages.PROCESSING_EVENT, event.getId());
        logInfo(LogMessages.PROCESS_SCRIPT,
                productionVersion.getScriptPackage().getName(), productionVersion.getVersion(), event.getId());
        // Locate main event script. Can be null if the package type does not require one
        final Script mainScript = productionVersion.getMainScript();
        if (mainScript == null) {
            if (productionVersion.getScriptPackage().getType().hasMainScript()) {
                throw new TelviRoInvalidDataException(logString(LogMessages.MAIN_SCRIPT_NOT_FOUND));
            } else {
                logError(LogMessages.MAIN_SCRIPT_DOES_NOT_EXIST, productionVersion.getScriptPackage().getType(), eventDomain.getName());
                return;
            }
        }
        // Delete any previous MAIN processes of the event together with their children
        for (TelviRoProcess oldProcess : getProcessService().getMainProcessesForEvent(event)) {
            for (TelviRoProcess child : oldProcess.getChildren()) {
                deleteProcess(child);
            }
            deleteProcess(oldProcess);
        }

        // Create new MAIN process
        final TelviRoProcess process = getProcessFactory().createMainProcess(event);
        process.setEvent(event);
        process.setMainScript(mainScript);
        process.setScriptPackageVersion(productionVersion);

        // Create Event Script Object
        EventScriptObject eventScriptObject = getTelviRoScriptObjectFactory()
                .createEventScriptObject(process.getId(), getProcessBrokerContext(), event);

        // Create generic Script Object holds the process specific variable needed?
        ScriptObject processInfo = new ScriptObjectImpl();
        processInfo.setName(NAMES[4]);
        processInfo.setObjectKey(UUID.randomUUID().toString());

        // Convert scriptObjects to a list, so we can inject additional ScriptObject into it
        final List<ScriptObject> scriptObjects = new ArrayList<ScriptObject>(3);

        // Add additional required ScriptObjects to scriptObjects list, if needed!!!
        scriptObjects.add(processInfo);
        scriptObjects.add(eventScriptObject);

        // Create and setup the ScriptInterpreter instance to be registered in the ScriptFactory
        final ScriptInterpreter interpreter = process.setup(getScriptFactory(), safeGetScriptObjects(scriptObjects));
        interpreter.setGeneratorId(getIncidentId());

        // put keys into the owned creeps
        process.addOwnedScriptObjectKey(eventScriptObject.getObjectKey());
        process.addOwnedScriptObjectKey(processInfo.getObjectKey());

        // share the same keys as well
        process.addSharedScriptObjectKey(eventScriptObject.getObjectKey());
        process.addSharedScriptObjectKey(processInfo.getObjectKey());

        // Log process status
        logInfo(LogMessages.PROCESS_CREATED,
                process.getId(), process.getType().toString(), event.getId());

        Map<String, ScriptObject> modifiedScripts = interpreter.getScriptObjects();
        safeSetScriptObjects(modifiedScripts);
        StateEvent stateEvent = process.start(interpreter);
        logInfo(LogMessages.PROCESS_STARTED, process.getId(), process.getEventId());
        onProcessStateChanged(interpreter, process, stateEvent);

        // Process any continuation waiting on existing interpreter... waiting threads and continuation...
        processContinuations();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.mitebex.apex.component.broker.process.ProcessManager#createHandlerProcess(Commodity,
     * long)
     */
    public void createHandlerProcess(final Commodity commodity, final long notificationId) {
        SourceNotification sourceNotification = getNotificationService().getSourceNotification(notificationId);
        if (sourceNotification == null) {
            throw new TelviRoInvalidDataException(logString(LogMessages.SOURCE_NOT_FOUND));
        }

        final Event event = sourceNotification.getEvent();
        NodeLogManager.configureEvent(event.getId());

        if (event.isTerminated()) {
            logWarn(LogMessages.EVENT_COMPLETED_NO_RES);
            return;
        }

        final Script responseScript = sourceNotification.getResponseScript();

        if (responseScript == null) {
            throw new TelviRoInvalidDataException(logString(LogMessages.RESPONSE_SCRIPT_NOT_FOUND));
        }

        final TelviRoProcess process = getProcessFactory().createHandlerProcess(sourceNotification.getEvent());

        logInfo(LogMessages.PROCESS_CREATED,
                process.getId(), process.getType().toString(), sourceNotification.getEventId());
        process.setMainScript(responseScript);
        process.setScriptPackageVersion(responseScript.getScriptPackageVersion());

        // Share all ScriptObjects which are tied to this event with the process
        for (String scriptObjectKey : getNotificationService().getAssociatedScriptObjectKeys(sourceNotification.getEventId())) {
            process.addSharedScriptObjectKey(scriptObjectKey);
        }

        // Load NotificationScriptObject, if exist
        // If the Commodity contains a team notification id
        // we need to set that on the NSO object.
        NotificationScriptObjectImpl notificationScriptObject = null;

        // Convert list of ScriptObjects to generic list, so we can manipulate it
        final List<ScriptObject> notificationSro = new ArrayList<ScriptObject>(3);

        // Retrieve existing NotificationScriptObject from the DB as needed
        if (sourceNotification.getScriptObjectKey() != null) {
            ScriptObject nso = getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService()
                    .getScriptObject(sourceNotification.getScriptObjectKey());
            if (nso != null) {
                notificationScriptObject = (NotificationScriptObjectImpl) nso;
                // Copy the name to main script name
                if (StringUtility.isEmptyString(notificationScriptObject.getMainScriptName())) {
                    notificationScriptObject.setMainScriptName(notificationScriptObject.getName());
                }
                // tricky part... changing the name...
                notificationScriptObject.setName(NAMES[2]);
                // TODO: In system with a lot of concurrency this is bad... lock we might need +
                // then refresh and regrab the data and set the new keys!!!
                getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService()
                        .saveScriptObject(notificationScriptObject);
                // Add it to the list(So ScriptObjectInterpreter can pick it up)
                notificationSro.add(notificationScriptObject);
                // Because we need to retain the link!!
                process.addSharedScriptObjectKey(notificationScriptObject.getObjectKey());
            }
        }

        // if the commodity has been passed a team notification id
        // I need to send the id to the notification script object
        if (notificationScriptObject != null &&
                commodity.fieldExists(NotificationVariable.TEAM_NOTIFICATION_IDS.toString())) {
            notificationScriptObject.setResponseTeamNotificationId(Long.parseLong(
                    commodity.getStringValue(NotificationVariable.TEAM_NOTIFICATION_IDS.toString())));
        }
        // Creation of ScriptObject for response script variables
        ScriptObject responseScriptObject = new ScriptObjectImpl();
        responseScriptObject.setName(RESPONSE_SCRIPT_OBJECT);

        responseScriptObject.setVariableContainer(commodity.extractAsScriptVariables(true));

        // Add it to the list
        notificationSro.add(responseScriptObject);
        // Add it to owned key
        process.addOwnedScriptObjectKey(responseScriptObject.getObjectKey());

        // Create and setup the ScriptInterpreter instance to be registered in the ScriptFactory
        final ScriptInterpreter interpreter = process
                .setup(getScriptFactory(), safeGetScriptObjects(notificationSro));
        interpreter.setGeneratorId(getIncidentId());

        // Setup the Event Object that is shared from event process to the responder process
        // So that we get ourselves access... update the reference...
        EventScriptObjectImpl eventScriptObject = (EventScriptObjectImpl) interpreter
                .getScriptObject(NAMES[1]);
        if (eventScriptObject != null) {
            eventScriptObject.setResponseObject(responseScriptObject);
        }
        if (notificationScriptObject != null) {
            notificationScriptObject.setResponseObject(responseScriptObject);
        }

        Map<String, ScriptObject> modifiedScripts = interpreter.getScriptObjects();
        safeSetScriptObjects(modifiedScripts);
        StateEvent stateEvent = process.start(interpreter);
        logInfo(LogMessages.PROCESS_STARTED, process.getId(), process.getEventId());
        onProcessStateChanged(interpreter, process, stateEvent);

        // Process any continuation waiting on existing interpreter... waiting threads and continuation...
        processContinuations();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.mitebex.apex.component.broker.process.ProcessManager#processExternalServiceResponse(String,
     * Commodity, String, boolean)
     */
     public void processExternalServiceResponse(String requestorKey, Commodity commodity, 
       String responseStatusField, boolean emeaRequest) {

        ScriptObject scriptObject = getScriptFactory().getObjectManualService().getScriptObject(requestorKey);
        if (scriptObject == null) {
            logError(LogMessages.ESR_UNIQUE_REQUESTOR_NOT_FOUND);
            return;
        }

        TelviRoProcess process = new TelviRoProcessImpl();
        process.addSharedScriptObjectKey(scriptObject.getObjectKey());

        InvoqScript script = null;
        if (scriptObject instanceof ExternalServiceResponseScriptObjectImpl) {
            script = ExternalServiceRequestScriptObjectImpl.getExternalServiceResponseHandlerScript(commodity,
              responseStatusField);
        } else {
            script = ExternalServiceRequest2ScriptObjectImpl.getExternalServiceResponseHandlerScript(commodity,
              responseStatusField, emeaRequest);
        }

        process.setInvoqScript(script);
        ScriptInterpreter interpreter = process.setup(incidentId, getScriptFactory());
        interpreter.setGeneratorId(getIncidentId());
        interpreter.addScriptObject(scriptObject);
        this.safeSetScriptObjects(interpreter.getScriptObjects());
        process.start(interpreter);
        getScriptFactory().getObjectManualService().saveScriptObject(scriptObject);
    }


    /**
     * {@inheritDoc}
     *
     * @see com.mitebex.apex.component.broker.process.ProcessManager#processContinuations()
     */
    public void processContinuations() {
        // Send all buffered updated for now
        getNotificationService().flush();

        // Get List of interpreter which are ready to run
        List<ScriptInterpreter> interpreters = getRunableInterpreters();

        while (interpreters != null && interpreters.size() > 0) {
            for (ScriptInterpreter interpreterItem : interpreters) {
                ScriptInterpreter interpreter = interpreterItem;

                final TelviRoProcess process =
                        getProcessService().getProcess(interpreter.getScriptInterpreterId());

                if (process == null) {
                    // LOG error and try to delete it for good!!!
                    logError(LogMessages.CONTINUATION_FOR_UNKNOWN_PROCESS,
                            interpreter.getScriptInterpreterId());
                    getScriptFactory().getInterpreterManualService().deleteInterpreter(
                            interpreter.getScriptInterpreterId());
                    continue;
                }

                // put company name into MDC context for logging
                String companyName = process.getEvent().getCompanyName();
                if(companyName != null) {
                    MDC.put(MDCKeys.COMPANY_NAME_KEY.toString(), companyName);
                }

                if (process.getEvent().getNode().getId() != getCurrentProcessingNodeId()) {
                    // the event is handled by another node
                    logInfo(LogMessages.IGNORE_PROCESS, interpreter.getScriptInterpreterId());
                    continue;
                }

                // Make sure the attached Event is still active
                if (process.getEvent().isTerminated()) {
                    // OOPS! terminate all associated processes
                    logError(LogMessages.CONTINUATION_FOR_TERMINATED_EVENT, interpreter.getScriptInterpreterId());
                    getScriptFactory().getInterpreterManualService().deleteInterpreter(
                            interpreter.getScriptInterpreterId());
                    cleanupProcesses(process.getEvent());
                    continue;
                }
                logDebug(LogMessages.CONTINUATION_START_INTERPRETER, interpreter.getScriptInterpreterId());
                try {
                    interpreter = process.setup(getScriptFactory(), interpreter);
                } catch (OutOfMemoryError e) {
                    logError(LogMessages.CONTINUATION_FOR_WRONG_SETUP, interpreter.getScriptInterpreterId());
                    return;
                } catch (Exception e) {
                    logError(LogMessages.CONTINUATION_FOR_WRONG_SETUP, interpreter.getScriptInterpreterId());
                    getScriptFactory().getInterpreterManualService().deleteInterpreter(
                            interpreter.getScriptInterpreterId());
                    continue;
                }

                safeSetScriptObjects(interpreter.getScriptObjects());

                if (process.getType() != ProcessType.HANDLER) {
                    Map<String, ScriptObject> scriptObjects = interpreter.getScriptObjects();
                    List<ScriptObject> scriptObjectValues = new ArrayList<ScriptObject>(scriptObjects.values().size());
                    scriptObjectValues.addAll(scriptObjects.values());
                    for (ScriptObject instance : scriptObjectValues) {
                        if (instance instanceof NotificationScriptObjectImpl) {
                            NotificationScriptObjectImpl nso = (NotificationScriptObjectImpl) instance;
                            // rename back to the main script name
                            if (!StringUtility.isEmptyString(nso.getMainScriptName())) {
                                interpreter.changeObjectName(nso.getName(), nso.getMainScriptName());
                            }
                            // break the link
                            nso.setResponseObject(null);
                            // Save the revision
                            getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService()
                                    .saveScriptObject(nso);
                        }
                    }
                }

                StateEvent stateEvent = interpreter.interpret();
                onProcessStateChanged(interpreter, process, stateEvent);
            }
            // re-grab the Pending List!!!
            getNotificationService().flush();
            interpreters = getRunableInterpreters();
        }
    }

    /**
     * Method to process unfinished reprocess job
     */
    public void processUnfinishedJob() {
        List<ReprocessEventJob> list = new ArrayList<ReprocessEventJob>();

        getReprocessQueueLock().lock();
        try {
            if (!getReprocessQueue().isEmpty()) {
                list.addAll(getReprocessQueue().values());
            }
        } finally {
            getReprocessQueueLock().unlock();
        }

        // Foreach job call onProcessStateChanged
        for (ReprocessEventJob job : list) {
            logWarn(LogMessages.EVENT_REPROCESS, job.process.getEvent().getId(), job.event);
            if (onProcessStateChanged(job.interpreter, job.process, job.event)) {

                // if everything was complete with success
                getReprocessQueueLock().lock();
                try {
                    getReprocessQueue().remove(job.process.getEvent().getId());
                } finally {
                    getReprocessQueueLock().unlock();
                }
            }
        }
    }

    /**
     * Method used to delete entire incident processing
     */
    public void processDeleteIncident() {
        List<Event> events = getEventService().getEventsByIncident(getIncidentId());
        if (events == null || events.size() == 0) {

            logWarn(LogMessages.DELETE_METHOD_INVALID_INCIDENT, getIncidentId());
            return;
        }
        for (Event event : events) {
            if (!event.isTerminated()) {
                deleteEvent(event);
            }
        }
    }

    /**
     * Method used to delete single event processing.
     *
     * @param eventId the event's id
     */
    public void processDeleteEvent(final long eventId) {
        Event event = getEventService().getEvent(eventId);

        if (event == null) {
            logWarn(LogMessages.DELETE_METHOD_INVALID_EVENT, eventId);
            return;
        } else if (event.isTerminated()) {
            logWarn(LogMessages.EVENT__ALREADY_TERMINATED, eventId, event.getStatus());
            return;
        }

        deleteEvent(event);
    }

    public void processSuspendEvent(long eventId, String userName) {
        Event event = getEventService().getEvent(eventId);

        if (event == null) {
            logWarn(LogMessages.DELETE_METHOD_INVALID_EVENT, eventId);
            return;
        } else if (event.isTerminated()) {
            logWarn(LogMessages.EVENT__ALREADY_TERMINATED, eventId, event.getStatus());
            return;
        }
        event.setStatus(EventStatus.SUSPENDED);
        event.setLastActionUser(userName);

        ProcessAuditEvent newAuditEvent = ProcessAuditEvent.createEvent(event.getId(),
                TelviRoAuditEventType.EVENT_SUSPENDED, userName);
        getAuditService().saveOrUpdateAuditEvent(newAuditEvent);
    }

    public void processResumeEvent(long eventId, String userName) {
        Event event = getEventService().getEvent(eventId);

        if (event == null) {
            logWarn(LogMessages.DELETE_METHOD_INVALID_EVENT, eventId);
            return;
        } else if (event.isTerminated()) {
            logWarn(LogMessages.EVENT__ALREADY_TERMINATED, eventId, event.getStatus());
            return;
        }
        event.setStatus(EventStatus.ACTIVE);
        event.setLastActionUser(userName);

        ProcessAuditEvent newAuditEvent = ProcessAuditEvent.createEvent(event.getId(),
                TelviRoAuditEventType.EVENT_RESUMED, userName);
        getAuditService().saveOrUpdateAuditEvent(newAuditEvent);
    }

    /**
     * Get a list of interpreters ready for execution for this processing node.
     *
     * @return List of interpreters ready to be run
     */
    private List<ScriptInterpreter> getRunableInterpreters() {
        // Get list of interpreters ready to run
        List<Long> interpreterIds = getScriptFactory()
                .getRunableInterpreterIds(getIncidentId(), getMaxRetrivedMessages());

        if (interpreterIds.isEmpty()) {
            return null;
        }
        // get list of interpreteres owned by this node
        interpreterIds = getProcessService().getNodeOwnedInterpreters(interpreterIds, getCurrentProcessingNodeId());

        if (interpreterIds.isEmpty()) {
            return null;
        }

        // Get associated ScriptInterpreters
        List<ScriptInterpreter> interpreters = getScriptFactory().getInterpreters(interpreterIds);
        return interpreters;
    }

    /**
     * Method used to delete single event processing. De-links the event's notifications, deletes
     * the script objects of the event, terminates its processes and marks the event as
     * terminated externally.
     *
     * @param event a Event to be deleted,
     */
    private void deleteEvent(final Event event) {
        // De-link all notification which are associate with this event
        getTransactionalNotificationService().delinkEventNotifications(event.getId());

        /** Terminate all in-progress process and callback/requests */
        cleanupScriptObjects(event);
        cleanupProcesses(event);

        event.setStatus(EventStatus.TERMINATED_EXTERNAL);
        getEventService().populateRecipientResponseStatistics(event.getId());
    }

    /**
     * Terminate all running process associated with the Event.
     *
     * @param event The event
     */
    private void cleanupProcesses(final Event event) {
        List<TelviRoProcess> mainProcesses = getProcessService().getProcessesForEvent(event);
        for (TelviRoProcess mainProcess : mainProcesses) {
            terminateProcess(mainProcess);
        }
    }

    /**
     * Removes the script objects belonging to the recipients in this event from the database.
     *
     * @param event
     */
    private void cleanupScriptObjects(final Event event) {
        final ScriptObjectManualService manualService = getScriptFactory().getObjectManualService();
        // Clean up Recipient Contacts Info
        for (Map.Entry<String, String> objKeyEntry : event.getRecipientContexts().entrySet()) {
            manualService.deleteScriptObjects(objKeyEntry.getValue());
        }
        // cleanup Copy source Notification script objects
        for (SourceNotification notification : event.getCopySourceNotifications()) {
            // CleanUp for CopySourceNotification and NotificationScriptObject
            if (notification.getScriptObjectKey() != null) {
                manualService.deleteScriptObjects(notification.getScriptObjectKey());
            }
        }
    }

    /**
     * Mark a given process as terminated by the manager system.
     *
     * @param process
     */
    private void terminateProcess(final TelviRoProcess process) {
        // Clean all associate resource, interpreter and objects
        cleanProcessData(process);
        process.setStatus(ProcessStatus.TERMINATED_BY_MNG_SYS);
        logInfo(LogMessages.PROCESS_TERMINATED, process.getId(), process.getEventId());

        ProcessAuditEvent newAuditEvent = ProcessAuditEvent.createEvent(process.getEventId(),
                TelviRoAuditEventType.PROCESS_TERMINATED_BY_MNG_SYS, process.getType().name());
        getAuditService().saveOrUpdateAuditEvent(newAuditEvent);
    }

    /**
     * Delete given process
     *
     * @param process the TelviRoProcess instance to be deleted
     */
    private void deleteProcess(final TelviRoProcess process) {
        cleanProcessData(process);
        getProcessService().deleteProcess(process);
    }

    private void cleanProcessData(final TelviRoProcess process) {
        getScriptFactory().getInterpreterManualService().deleteInterpreter(process.getInterpreterId());

        Set<String> scriptObjectKeys = process.getOwnedScriptObjectKeys();
        if (process.getType() == ProcessType.MAIN) {
            // Now also delete the shared objects
            scriptObjectKeys.addAll(process.getSharedScriptObjectKeys());
        }
        for (String objKey : scriptObjectKeys) {
            getScriptFactory().getObjectManualService().deleteScriptObjects(objKey);
        }
    }

    /**
     * Distributes the new state of a given process to the various services of the system.
     *
     * @param interpreter The interpreter of the process.
     * @param process The process that had it's state changed.
     * @param state   The desired next state of the process
     * @return false if handling the state failed and was queued for reprocessing
     */
    @SuppressExceptionLogging
    private boolean onProcessStateChanged(final ScriptInterpreter interpreter, final TelviRoProcess process,
                                          final StateEvent state) {
        boolean success = true;
        try {
            switch (state.getState()) {
                case BLOCKED:
                case SUSPENDED:
                    process.setStatus(ProcessStatus.BLOCKED);
                    Collection<ScriptObject> modifiedScripts = interpreter.getScriptObjects().values();
                    // Persist(memory or database) the state of the script objects
                    process.saveScriptObjects(getScriptFactory(), modifiedScripts);
                    // persist the state the interpreter
                    interpreter.persist();
                    // Save state of the blocked process
                    getProcessService().saveOrUpdateProcess(process);
                    logInfo(LogMessages.PROCESS_SUSPENDED, process.getId(), process.getEventId());
                    break;
                case TERMINATED:
                    final ScriptObjectManualService manualService =
                            getScriptFactory().getObjectManualService();
                    final Event event = process.getEvent();

                    for (String objKey : process.getOwnedScriptObjectKeys()) {
                        manualService.deleteScriptObjects(objKey);
                    }

                    getScriptFactory().getInterpreterManualService()
                            .deleteInterpreter(process.getInterpreterId());
                    logInfo(LogMessages.PROCESS_TERMINATED, process.getId(),
                            process.getEventId());
                    process.setStatus(ProcessStatus.TERMINATED);
                    // Flush the buffered notification updates
                    getNotificationService().flush();
                    if (process.getType() != ProcessType.HANDLER) {
                        ProcessAuditEvent newAuditEvent = ProcessAuditEvent.createEvent(event.getId(),
                                TelviRoAuditEventType.PROCESS_TERMINATED, process.getType().name());
                        getAuditService().saveOrUpdateAuditEvent(newAuditEvent);
                    }
                    if (process.getType() == ProcessType.MAIN
                            && (event.getStatus() == EventStatus.ACTIVE
                            || event.getStatus() == EventStatus.SUSPENDED)) {
                        getTransactionalNotificationService().delinkEventNotifications(event.getId());
                        event.setStatus(EventStatus.TERMINATED);
                        // CleanUp for CopySourceNotification and NotificationScriptObject
                        cleanupScriptObjects(event);

                        getProcessService().deleteProcess(process);
                        getEventService().populateRecipientResponseStatistics(event.getId());
                    }

                    break;
                case TERMINATED_WITH_ERROR:
                    final ScriptObjectManualService manualService1 =
                            getScriptFactory().getObjectManualService();
                    final Event event1 = process.getEvent();

                    for (String objKey : process.getOwnedScriptObjectKeys()) {
                        manualService1.deleteScriptObjects(objKey);
                    }

                    getScriptFactory().getInterpreterManualService()
                            .deleteInterpreter(process.getInterpreterId());
                    // Flush the buffered notification updates
                    getNotificationService().flush();

                    logInfo(LogMessages.PROCESS_TERMINATED_WITH_ERROR,
                            process.getId(), process.getEvent());
                    process.setStatus(ProcessStatus.TERMINATED_WITH_ERROR);

                    ProcessAuditEvent newAuditEvent1 = ProcessAuditEvent.createEvent(event1.getId(),
                            TelviRoAuditEventType.PROCESS_TERMINATED_WITH_ERROR, process.getType().name());
                    getAuditService().saveOrUpdateAuditEvent(newAuditEvent1);
                    if (process.getType() == ProcessType.MAIN
                            && (event1.getStatus() == EventStatus.ACTIVE
                            || event1.getStatus() == EventStatus.SUSPENDED)) {
                        getTransactionalNotificationService().delinkEventNotifications(event1.getId());
                        event1.setStatus(EventStatus.TERMINATED_WITH_ERR);
                        // CleanUp for CopySourceNotification and NotificationScriptObject
                        cleanupScriptObjects(event1);
                        getProcessService().saveOrUpdateProcess(process);
                    }
                    throw new FailedToExecuteScriptException();
            }
        } catch (Exception ex) {
            processEventCompleteFailedWithLock(interpreter, process, state, ex);
            success = false;
        }
        return success;
    }

    /**
     * Sets the <code>TelviRoScriptObjectFactory</code> instance used by the manager.
     * This factory will create any ScriptObjects necessary during event and response processing.
     *
     * @param telviRoScriptObjectFactory The interface to a <code>TelviRoScriptObjectFactory</code> instance.
     */
    public void setTelviRoScriptObjectFactory(final TelviRoScriptObjectFactory telviRoScriptObjectFactory) {
        this.telviRoScriptObjectFactory = telviRoScriptObjectFactory;
    }

    /**
     * Gets the <code>TelviRoScriptObjectFactory</code> instance used by the manager.
     * This factory will create any ScriptObjects necessary during event and response processing.
     *
     * @return telviRoScriptObjectFactory The interface to a <code>TelviRoScriptObjectFactory</code> instance.
     */
    public TelviRoScriptObjectFactory getTelviRoScriptObjectFactory() {
        return this.telviRoScriptObjectFactory;
    }

    /**
     * Set the <code>BusinessScriptService</code> instance to be used by this bean.
     *
     * @param businessScriptService The interface to a <code>BusinessScriptService</code> instance.
     */
    public void setBusinessScriptService(final BusinessScriptService businessScriptService) {
        this.businessScriptService = businessScriptService;
    }

    /**
     * Returns the <code>BusinessScriptService</code> instance to be used by this bean.
     *
     * @return businessScriptService The interface to a <code>BusinessScriptService</code> instance.
     */
    public BusinessScriptService getBusinessScriptService() {
        return this.businessScriptService;
    }

    /**
     * Set the <code>NotificationService</code> instance to be used by this bean.
     *
     * @param notificationService The interface to a <code>NotificationService</code> instance.
     */
    public void setNotificationService(final NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Returns the <code>NotificationService</code> instance to be used by this bean.
     *
     * @return notificationService The interface to a <code>NotificationService</code> instance.
     */
    public NotificationService getNotificationService() {
        return this.notificationService;
    }

    /**
     * Sets the instance of a ProcessBrokerContext used by this manager.
     *
     * @param processBrokerContext The interface to a ProcessBrokerContext bean.
     */
    public void setProcessBrokerContext(final ProcessBrokerContext processBrokerContext) {
        this.processBrokerContext = processBrokerContext;
    }

    /**
     * Returns the instance of a ProcessBrokerContext used by this manager.
     *
     * @return processBrokerContext The interface to a ProcessBrokerContext bean.
     */
    public ProcessBrokerContext getProcessBrokerContext() {
        return this.processBrokerContext;
    }

    /**
     * Set the <code>ProcessFactory</code> instance to be used by this bean.
     *
     * @param processFactory The interface to a <code>ProcessFactory</code> instance.
     */
    public void setProcessFactory(final ProcessFactory processFactory) {
        this.processFactory = processFactory;
    }

    /**
     * Returns the <code>ProcessFactory</code> instance to be used by this bean.
     *
     * @return processFactory The interface to a <code>ProcessFactory</code> instance.
     */
    public ProcessFactory getProcessFactory() {
        return this.processFactory;
    }

    /**
     * Set the <code>ProcessService</code> instance to be used by this bean.
     *
     * @param processService The interface to a <code>ProcessService</code> instance.
     */
    public void setProcessService(final ProcessService processService) {
        this.processService = processService;
    }

    /**
     * Returns the <code>ProcessService</code> instance to be used by this bean.
     *
     * @return processService The interface to a <code>ProcessService</code> instance.
     */
    public ProcessService getProcessService() {
        return this.processService;
    }

    /**
     * Set the <code>ScriptInterpreterFactory</code> instance to be used by this bean.
     *
     * @param scriptFactory The interface to a <code>ScriptInterpreterFactory</code> instance.
     */
    public void setScriptFactory(final ScriptInterpreterFactory scriptFactory) {
        this.scriptFactory = scriptFactory;
    }

    /**
     * Returns the <code>ScriptInterpreterFactory</code> instance to be used by this bean.
     *
     * @return scriptFactory The interface to a <code>ScriptInterpreterFactory</code> instance.
     */
    public ScriptInterpreterFactory getScriptFactory() {
        return this.scriptFactory;
    }

    /**
     * Sets the <code>EventService</code> instance
     *
     * @param eventService the EventService instance
     */
    public void setEventService(final EventService eventService) {
        this.eventService = eventService;
    }

    /**
     * Returns the <code>EventService</code> instance
     *
     * @return Interface to the <code>EventService</code> instance
     */
    public EventService getEventService() {
        return this.eventService;
    }

    /** {@inheritDoc} */
    public void setIncidentId(final String incidentId) {
        this.incidentId = incidentId;
    }

    /** {@inheritDoc} */
    public String getIncidentId() {
        return this.incidentId;
    }

    /** {@inheritDoc} */
    public long getTimeCreated() {
        return timeCreated;
    }

    /** {@inheritDoc} */
    public void setTimeCreated(final long timeCreated) {
        this.timeCreated = timeCreated;
    }

    /**
     * Sets the <code>SubscriptionService</code> instance
     *
     * @param subscriptionService the SubscriptionService instance
     */
    public void setSubscriptionService(final SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    /**
     * Returns the <code>SubscriptionService</code> instance
     *
     * @return Interface to the <code>SubscriptionService</code> instance
     */
    public SubscriptionService getSubscriptionService() {
        return this.subscriptionService;
    }

    /**
     * Returns the maximum number of retrieved messages
     *
     * @return maximum number of retrieved messages
     */
    public int getMaxRetrivedMessages() {
        return maxRetrivedMessages;
    }

    /** {@inheritDoc} */
    public void setMaxRetrivedMessages(final int maxRetrivedMessages) {
        this.maxRetrivedMessages = maxRetrivedMessages;
    }

    /**
     * Gets AuditService
     *
     * @return AuditService instance
     */
    public AuditService getAuditService() {
        return auditService;
    }

    /**
     * Sets AuditService
     *
     * @param auditService AuditService instance to be set
     */
    public void setAuditService(final AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * Gets the transactional NotificationService
     *
     * @return NotificationService instance
     */
    public NotificationService getTransactionalNotificationService() {
        return transactionalNotificationService;
    }

    /**
     * Sets the transactional NotificationService
     *
     * @param transactionalNotificationService NotificationService instance to be set
     */
    public void setTransactionalNotificationService(final NotificationService transactionalNotificationService) {
        this.transactionalNotificationService = transactionalNotificationService;
    }

    /**
     * @param globalScriptLogDir the globalScriptLogDir to set
     */
    public void setGlobalScriptLogDir(final String globalScriptLogDir) {
        this.globalScriptLogDir = globalScriptLogDir;
        // update it for scriptObjectFactory as well
        getTelviRoScriptObjectFactory().setGlobalScriptLogDir(globalScriptLogDir);
    }

    /**
     * Process Failed Backup. Add Interpreter,Process and Event the List for reprocess again
     *
     * @param interpreter         Interpreter for which update failed
     * @param process             Process for which update failed
     * @param stateEvent          StateEvent for which update failed
     * @param context             Exception instace
     */
    private void processEventCompleteFailedWithLock(final ScriptInterpreter interpreter,
                                                    final TelviRoProcess process,
                                                    final StateEvent stateEvent,
                                                    final Exception context) {
        try {
            getReprocessQueueLock().lock();
            processEventCompleteFailed(interpreter, process, stateEvent, context);
        } finally {
            getReprocessQueueLock().unlock();
        }
    }

    /**
     * process Event Complete Failed
     *
     * @param interpreter Interpreter for which update failed
     * @param process     Process for which update failed
     * @param stateEvent  StateEvent for which update failed
     */
    private void processEventCompleteFailed(final ScriptInterpreter interpreter,
                                            final TelviRoProcess process,
                                            final StateEvent stateEvent,
                                            final Exception context) {
        final long eventId = process.getEvent().getId();
        ReprocessEventJob failedBackup = getReprocessQueue().get(eventId);
        // if it's already in failed queue and failed more than max times, give up on this event
        if (failedBackup != null) {
            if (failedBackup.attempts > MAX_TRY_TIMES) {
                getReprocessQueue().remove(eventId);
                logError(LogMessages.EVENT_COMPLETED_ERROR, eventId, stateEvent, failedBackup.attempts);
                logThrowable(context, LogMessages.EVENT_COMPLETED_EXCEPTION, eventId);
                return;
            }
            logWarn(LogMessages.EVENT_COMPLETED_ERROR, eventId, stateEvent, failedBackup.attempts);
            failedBackup.attempts = failedBackup.attempts + 1;
            return;
        }
        logWarn(LogMessages.EVENT_COMPLETED_ERROR, eventId, stateEvent, 0);
        // first failure
        failedBackup = new ReprocessEventJob();
        failedBackup.interpreter = interpreter;
        failedBackup.process = process;
        failedBackup.event = stateEvent;
        getReprocessQueue().put(eventId, failedBackup);
    }
    private String getGlobalScriptLogDir() {
        return globalScriptLogDir;
    }
    private Collection<ScriptObject> safeGetScriptObjects(final Collection<ScriptObject> scriptObjects) {
        // by default there is no global script object in database
        boolean isGlobalScriptObjectPresent = false;
        for (ScriptObject currentScriptObject : scriptObjects) {
            if (currentScriptObject.getName().equalsIgnoreCase(NAMES[0])) {
                isGlobalScriptObjectPresent = true;
            }
            if (currentScriptObject instanceof TelviRoScriptObject) {
                TelviRoScriptObject object = (TelviRoScriptObject) currentScriptObject;
                if (object.getTelviRoScriptObjectFactory() == null) {
                    object.setTelviRoScriptObjectFactory(getTelviRoScriptObjectFactory());
                }
                if (object.getNodeComponentContext() == null) {
                    object.setNodeComponentContext(getProcessBrokerContext());
                }
            }
        }
        if (!isGlobalScriptObjectPresent) {
            // creating the default script object
            DefaultScriptObject globalScriptObject = new DefaultScriptObject();
            globalScriptObject.setGlobalLogDir(this.getGlobalScriptLogDir());
            Properties globalConstants = getTelviRoScriptObjectFactory().getGlobalConstantsService().getGlobalConstantsAsProperties();
            globalScriptObject.setGlobalConstants(globalConstants);
            // add this script object into the interpreter
            scriptObjects.add(globalScriptObject);
        }
        return scriptObjects;
    }
    private void safeSetScriptObjects(final Map<String, ScriptObject> scriptObjects) {

        // by default there is no global script object in database
        boolean isGlobalScriptObjectPresent = false;

        for (ScriptObject currentScriptObject : scriptObjects.values()) {

            if (currentScriptObject.getName().equalsIgnoreCase(NAMES[0])) {
                isGlobalScriptObjectPresent = true;
            }

            if (currentScriptObject instanceof TelviRoScriptObject) {
                TelviRoScriptObject object = (TelviRoScriptObject) currentScriptObject;
                if (object.getTelviRoScriptObjectFactory() == null) {
                    object.setTelviRoScriptObjectFactory(getTelviRoScriptObjectFactory());
                }
                if (object.getNodeComponentContext() == null) {
                    object.setNodeComponentContext(getProcessBrokerContext());
                }
            }
        }

        if (!isGlobalScriptObjectPresent) {
            // creating the default script object
            DefaultScriptObject globalScriptObject = new DefaultScriptObject();
            globalScriptObject.setGlobalLogDir(this.getGlobalScriptLogDir());
            Properties globalConstants = getTelviRoScriptObjectFactory().getGlobalConstantsService().getGlobalConstantsAsProperties();
            globalScriptObject.setGlobalConstants(globalConstants);
            // add this script object into the interpreter
            scriptObjects.put(globalScriptObject.getName(), globalScriptObject);
        }
    }

    private Map<Long, ReprocessEventJob> getReprocessQueue() {
        return reprocessQueue;
    }

    private Lock getReprocessQueueLock() {
        return reprocessQueueLock;
    }

    public long getCurrentProcessingNodeId() {
        return currentProcessingNodeId;
    }
    public void setCurrentProcessingNodeId(final long currentProcessingNodeId) {
        this.currentProcessingNodeId = currentProcessingNodeId;
    }

    /**
     * Decodes a name kept in encoded form.
     *
     * @param encoded the encoded name
     * @return the decoded name
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6b;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 72;
                    break;
                case 1:
                    mask = 8;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 107;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }

    /**
     * Holds the data needed to process a failed process state change again.
     */
    private class ReprocessEventJob {
        private ScriptInterpreter interpreter;
        private TelviRoProcess process;
        private StateEvent event;
        private int attempts;
    }
}
