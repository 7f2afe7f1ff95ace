/*
 * Drives the script processes of one incident on one node: it creates the main process for an
 * event, handler processes for notification responses, and short-lived processes for external
 * service responses, each run by a script interpreter. Each entry point builds the script objects,
 * lets safeGetScriptObjects or safeSetScriptObjects inject the factory, broker context and a
 * default object, starts the interpreter, and passes the resulting state to onProcessStateChanged.
 * That method saves blocked processes, tears down terminated ones and closes the event when its
 * main process ends. processContinuations then keeps resuming interpreters that have become
 * runnable until none are left. Failures while handling a state go into a lock-guarded queue keyed
 * by event id, which processUnfinishedJob retries.
 */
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.MDC;

public class ProcessManagerImpl extends TelviRoObject implements ProcessManager {

    /**
     * Name given to the script object that carries the response commodity's variables in handler
     * processes.
     */
    public static final String RESPONSE_SCRIPT_OBJECT = "";  //$NON-NLS-1$

    /**
     * Retry limit checked in processEventCompleteFailed. A job is dropped only when its count is
     * already above this value, so with 5 it survives the first seven failures and is removed on
     * the eighth.
     */
    private static final int MAX_TRY_TIMES = 5;

    /**
     * Batch size passed to getRunableInterpreterIds, so each pass of processContinuations loads at
     * most this many interpreters.
     */
    private int maxRetrivedMessages = 10;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private long timeCreated;

    /**
     * Set as the generator id on every interpreter created here, and also used to find runnable
     * interpreters and the events of the incident.
     */
    private String incidentId;

    /**
     * Node this manager runs on; processContinuations skips processes whose event belongs to
     * another node. Marked transient, so it is not written out if the object is serialized.
     */
    private transient long currentProcessingNodeId;

    private ScriptInterpreterFactory scriptFactory;
    private BusinessScriptService businessScriptService;
    private ProcessBrokerContext processBrokerContext;
    private EventService eventService;
    private AuditService auditService;
    private ProcessService processService;
    private ProcessFactory processFactory;
    private NotificationService notificationService;
    /**
     * Used only to delink an event's notifications when the event ends, while notificationService
     * handles lookups and flushes.
     */
    private NotificationService transactionalNotificationService;
    private SubscriptionService subscriptionService;
    private TelviRoScriptObjectFactory telviRoScriptObjectFactory;
    private String globalScriptLogDir;
    
    /**
     * Failed state changes waiting for a retry, at most one job per event id. A second failing
     * process of the same event only raises the existing job's count and does not store its own
     * interpreter.
     */
    private Map<Long, ReprocessEventJob> reprocessQueue = new HashMap<Long, ProcessManagerImpl.ReprocessEventJob>();
    /**
     * Guards every read and write of reprocessQueue, since processUnfinishedJob and the failure
     * path can touch it from different calls.
     */
    private Lock reprocessQueueLock = new ReentrantLock();

    /**
     * Resolves the event's domain, script package version and main script, removes any earlier
     * processes of the event, then creates and starts a new main process and drains the
     * continuations it made runnable. Throws when the event, a default domain, the production
     * version or a required main script cannot be found.
     */
    @Override
    @SuppressExceptionLogging
    public void createMainProcess(String eventId) {
        // The id arrives as text; a value that is not a number makes Long.parseLong throw
        // NumberFormatException before any lookup.
        Event event = this.getEventService().getEvent(Long.parseLong(eventId));

        if (event == null) {
            throw new TelviRoInvalidDataException(this.logString(LogMessages.EVENT_NOT_FOUND));
        }

        // A terminated event never gets a new main process; the call only logs a warning.
        if (event.isTerminated()) {
            logWarn(LogMessages.EVENT_COMPLETED_NO_INITIAL, eventId);
            return;
        }

        // Domain lookup falls back in order: the event's own domain, then by domain name and
        // company id, then by domain name and company name, then the company's default domain.
        EventDomain domain = event.getDomain();
        if (domain == null) {
            // First try the event's company id
            domain = this.getSubscriptionService().getEventDomainByName(event.getDomainName(), event.getCompanyId());
        }
        // The company-name lookup is skipped when the event carries no company name.
        if (domain == null && (!StringUtility.isEmptyString(event.getCompanyName()))) {
            // Try the event's company name
            domain = this.getSubscriptionService().getEventDomainByName(event.getDomainName(), event.getCompanyName());
        }
        // Reaching the default domain is recorded as an audit event with the unknown domain name
        // before the fallback is tried.
        if (domain == null) {
            ProcessAuditEvent auditEvent =
                    ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.UNDEFINED_DOMAIN, event
                            .getDomainName());
            this.getAuditService().saveOrUpdateAuditEvent(auditEvent);

            logWarn(LogMessages.UNDEFINED_DOMAIN);

            domain = this.getSubscriptionService().getDefaultEventDomain(event.getCompanyId());
        }
        // Only when even the default domain is missing does the method fail, after writing a
        // second audit event.
        if (domain == null) {
            ProcessAuditEvent auditEvent =
                    ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.UNDEFINED_DEFAULT_DOMAIN);
            this.getAuditService().saveOrUpdateAuditEvent(auditEvent);

            throw new TelviRoInvalidStateException(this.logString(LogMessages.UNDEFINED_DEFAULT_DOMAIN));
        }
        // Both the domain object and its name are written back, so a later call finds
        // event.getDomain() already set and skips the whole lookup chain.
        event.setDomain(domain);
        event.setDomainName(domain.getName());

        // Subscriptions, the owning node and ACTIVE status are set before any script runs, so the
        // node filter in processContinuations matches this node.
        this.getEventService().populateSubscriptionForEvent(event);
        event.setNode(this.getProcessBrokerContext().getNodeComponentModel().getNode());
        event.setStatus(EventStatus.ACTIVE);

        // fetch script package
        ScriptPackage sp = domain.getScriptPackage();
        // A domain without its own script package borrows the package of a domain looked up by a
        // fixed name for the event's company.
        if (sp == null) {
            EventDomain defaultDomain =
                    this.getSubscriptionService().getEventDomainByName("", 
                            event.getCompanyName());
            sp = defaultDomain.getScriptPackage();
        }

        // Only the production version of the package is used; without one the event cannot be
        // processed.
        ScriptPackageVersion spv = this.getBusinessScriptService().getProductionScriptPackageVersion(sp.getId());
        if (spv == null) {
            throw new TelviRoInvalidDataException(this.logString(LogMessages.SCRIPT_NOT_FOUND));
        }
        event.setScriptPackageVersion(spv);

        logInfo(LogMessages.PROCESSING_EVENT, event.getId());
        logInfo(LogMessages.PROCESS_SCRIPT, spv.getScriptPackage().getName(), spv.getVersion(), event.getId());

        // A missing main script is an error only when the package type requires one; otherwise the
        // method logs and returns, leaving the event ACTIVE with its domain and version set but
        // without a process.
        Script invoqScript = spv.getMainScript();        
        if (invoqScript == null) {
            if (spv.getScriptPackage().getType().hasMainScript()) {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.MAIN_SCRIPT_NOT_FOUND));                
            } else {
                logError(LogMessages.MAIN_SCRIPT_DOES_NOT_EXIST, spv.getScriptPackage().getType(), domain.getName());
                return;                               
            }
        }
        
        // Remove old event processes together with their children
        List<TelviRoProcess> mainProcesses = this.getProcessService().getMainProcessesForEvent(event);
        // Children are deleted before their parent, and each delete also removes its interpreter
        // and owned script objects. Running this method twice for one event therefore replaces the
        // processes instead of stacking them.
        for (TelviRoProcess mainProcess : mainProcesses) {
            for (TelviRoProcess child : mainProcess.getChildren()) {
                this.deleteProcess(child);
            }
            this.deleteProcess(mainProcess);
        }

        // process script
        TelviRoProcess process = this.getProcessFactory().createMainProcess(event);
        // The factory already received the event, but it is set again together with the script and
        // version before setup builds the interpreter.
        process.setEvent(event);
        process.setMainScript(invoqScript);
        process.setScriptPackageVersion(spv);

        // The event script object is tied to the new process id and the broker context, so scripts
        // can reach the event through it.
        EventScriptObject eventObj =
                this.getTelviRoScriptObjectFactory().createEventScriptObject(process.getId(),
                        this.getProcessBrokerContext(), event);

        // A plain script object under a random UUID key, created empty for the main script to use.
        ScriptObject sc = new ScriptObjectImpl();
        sc.setName(""); //$NON-NLS-1$
        sc.setObjectKey(UUID.randomUUID().toString());

        // Capacity 3 leaves room for the default object that safeGetScriptObjects appends when
        // none is present.
        List<ScriptObject> objList = new ArrayList<ScriptObject>(3);
        objList.add(sc);
        objList.add(eventObj);

        // setup turns the prepared objects into the interpreter's object set; the interpreter is
        // not started until process.start below.
        ScriptInterpreter interpreter =
                process.setup(this.getScriptFactory(), this.safeGetScriptObjects(objList));
        interpreter.setGeneratorId(this.getIncidentId());
        // Both keys are owned and shared. Owned keys are deleted when the process ends, and shared
        // keys of a main process are also deleted by cleanProcessData, so these objects live
        // exactly as long as the main process.
        process.addOwnedScriptObjectKey(eventObj.getObjectKey());
        process.addOwnedScriptObjectKey(sc.getObjectKey());
        process.addSharedScriptObjectKey(eventObj.getObjectKey());
        process.addSharedScriptObjectKey(sc.getObjectKey());
        logInfo(LogMessages.PROCESS_CREATED, process.getId(), process.getType().toString(), event
                .getId());

        // Run again on the interpreter's own map, because setup may hold objects that were not in
        // objList and still lack the factory or context.
        this.safeSetScriptObjects(interpreter.getScriptObjects());
        StateEvent stateEvent = process.start(interpreter);
        logInfo(LogMessages.PROCESS_STARTED, process.getId(), process.getEventId());

        // start returns the state the script stopped in; a blocked script is saved here, a
        // finished one is torn down.
        this.onProcessStateChanged(interpreter, process, stateEvent);

        // process queue
        this.processContinuations();
    }    

    /**
     * Runs a notification's response script in a new handler process. The response commodity
     * becomes a script object, the notification's own script object is attached under the
     * handler's name, and both are linked to the response before the interpreter starts.
     */
    @Override
    public void createHandlerProcess(Commodity commodity, long responseNotificationId) {
        SourceNotification sourceNotification =
                this.getNotificationService().getSourceNotification(responseNotificationId);

        if (sourceNotification == null) {
            throw new TelviRoInvalidDataException(this.logString(LogMessages.SOURCE_NOT_FOUND));
        }

        Event event = sourceNotification.getEvent();
        // Routes the log output of this call to the event before anything else is logged.
        NodeLogManager.configureEvent(event.getId());
        if (event.isTerminated()) {
            logWarn(LogMessages.EVENT_COMPLETED_NO_RES);
            return;
        }

        // The response script belongs to the source notification, and its own package version is
        // used instead of the event's production version.
        Script invoqScript = sourceNotification.getResponseScript();
        if (invoqScript == null) {
            throw new TelviRoInvalidDataException(this.logString(LogMessages.RESPONSE_SCRIPT_NOT_FOUND));
        }

        // Handler processes share every script object key that the notification service associates
        // with the event, so the response script works on the same objects as the main script.
        TelviRoProcess process = this.getProcessFactory().createHandlerProcess(sourceNotification.getEvent());
        logInfo(LogMessages.PROCESS_CREATED, process.getId(), process.getType().toString(), sourceNotification.getEventId());
        process.setMainScript(invoqScript);
        process.setScriptPackageVersion(invoqScript.getScriptPackageVersion());

        // shared objects
        Set<String> sharedObjectIds =
                this.getNotificationService().getAssociatedScriptObjectKeys(sourceNotification.getEventId());
        // These keys are shared only; a handler process does not own them, so cleanProcessData
        // does not delete them when the handler ends.
        for (String objectKey : sharedObjectIds) {
            process.addSharedScriptObjectKey(objectKey);
        }

        // response object
        List<ScriptObject> objList = new ArrayList<ScriptObject>(3);
        // Stays null when the notification has no script object key or the stored object is gone,
        // and then neither the team id nor the response link is set on it.
        NotificationScriptObjectImpl notObj = null;

        // notification object
        if (sourceNotification.getScriptObjectKey() != null) {
            // The stored object is cast to NotificationScriptObjectImpl without a check, so any
            // other stored type throws ClassCastException here.
            ScriptObject obj =
                    this.getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService()
                            .getScriptObject(sourceNotification.getScriptObjectKey());
            if (obj != null) {
                notObj = (NotificationScriptObjectImpl) obj;
                // The current name is kept in mainScriptName before the rename and the object is
                // saved right away; processContinuations later renames it back for non-handler
                // processes and clears its response object.
                notObj.setMainScriptName(notObj.getName());
                notObj.setName("");
                this.getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService().saveScriptObject(
                        notObj);
                objList.add(notObj);
            }
        }
        // set the first team notification object
        if ((notObj != null)
                && commodity.fieldExists(NotificationVariable.TEAM_NOTIFICATION_IDS.toString())) {
            // The whole field value is parsed as one long, so a value that is not a single number
            // throws NumberFormatException.
            notObj.setResponseTeamNotificationId(Long.parseLong(commodity
                    .getStringValue(NotificationVariable.TEAM_NOTIFICATION_IDS.toString())));
        }

        // Holds the commodity's fields as script variables, under RESPONSE_SCRIPT_OBJECT as its
        // name.
        ScriptObject resp = new ScriptObjectImpl();
        resp.setName(ProcessManagerImpl.RESPONSE_SCRIPT_OBJECT);

        // The true argument is passed straight to extractAsScriptVariables; this class does not
        // read the variables itself.
        resp.setVariableContainer(commodity.extractAsScriptVariables(true));
        objList.add(resp);

        // create process
        ScriptInterpreter interpreter =
                process.setup(this.getScriptFactory(), this.safeGetScriptObjects(objList));
        interpreter.setGeneratorId(this.getIncidentId());
        // The event object is looked up by name in the built interpreter and cast unchecked; when
        // present it gets the same response object as the notification object.
        EventScriptObjectImpl evtObj = (EventScriptObjectImpl) interpreter.getScriptObject(""); //$NON-NLS-1$
        if (evtObj != null) {
            evtObj.setResponseObject(resp);
        }
        if (notObj != null) {
            notObj.setResponseObject(resp);
        }

        // Injection happens after the links are set, since setup may add objects that still need
        // the factory and context.
        this.safeSetScriptObjects(interpreter.getScriptObjects());
        StateEvent stateEvent = process.start(interpreter);
        logInfo(LogMessages.PROCESS_STARTED, process.getId(), process.getEventId());

        this.onProcessStateChanged(interpreter, process, stateEvent);

        // process queue
        this.processContinuations();
    }

    /**
     * Delivers an external service response to the script object that made the request.
     * uniqueRequestor is that object's key. A throwaway process, not made by the process factory,
     * runs a generated handler script against it, and the object is saved afterwards.
     */
    @Override
    public void processExternalServiceResponse(String uniqueRequestor, Commodity message,
            String ownerScriptName, boolean useErrorCallback) {

        // An unknown key is only logged; the response is dropped and nothing is thrown.
        ScriptObject scriptObject =
                this.getScriptFactory().getObjectManualService().getScriptObject(uniqueRequestor);

        if (scriptObject == null) {
            logError(LogMessages.ESR_UNIQUE_REQUESTOR_NOT_FOUND);
            return;
        }

        // The process is never saved through processService, and its start result does not go
        // through onProcessStateChanged, so it leaves no process record and is never queued for
        // retry.
        TelviRoProcess hp = new TelviRoProcessImpl();
        hp.addOwnedScriptObjectKey(scriptObject.getObjectKey());
        // The class of the stored object picks the handler generator.
        // ExternalServiceResponseScriptObjectImpl objects use the first one; every other class
        // uses the second, which is the only one given useErrorCallback.
        InvoqScript invoqScript = (scriptObject instanceof ExternalServiceResponseScriptObjectImpl)
                ? ExternalServiceRequestScriptObjectImpl.getExternalServiceResponseHandlerScript(
                        message, ownerScriptName)
                : ExternalServiceRequest2ScriptObjectImpl.getExternalServiceResponseHandlerScript(
                        message, ownerScriptName, useErrorCallback);
        hp.setInvoqScript(invoqScript);

        // This setup overload takes the incident id and builds an interpreter for the generated
        // script; the requestor object is added afterwards so it is part of the map passed to
        // safeSetScriptObjects.
        ScriptInterpreter interpreter = hp.setup(this.incidentId, this.getScriptFactory());
        interpreter.setGeneratorId(this.getIncidentId());
        interpreter.addScriptObject(scriptObject);

        this.safeSetScriptObjects(interpreter.getScriptObjects());
        hp.start(interpreter);
        // Saving after start keeps whatever the handler script changed on the requestor object.
        this.getScriptFactory().getObjectManualService().saveScriptObject(scriptObject);
    }

    /**
     * Resumes runnable interpreters of this incident in batches until a pass finds none.
     * Notifications are flushed before the first batch and after each batch, so notifications sent
     * by one batch can make interpreters runnable for the next.
     */
    @Override
    @SuppressWarnings("synthetic-access")
    public void processContinuations() {
        // Flushing first lets notifications queued by the caller's interpreter release waiting
        // interpreters before the first lookup.
        this.getNotificationService().flush();
        List<ScriptInterpreter> iplist = this.getRunableInterpreters();

        // getRunableInterpreters returns null, not an empty list, when nothing is runnable; both
        // checks end the loop.
        while ((iplist != null) && (iplist.size() > 0)) {
            for (ScriptInterpreter interpreter : iplist) {
                // The interpreter id doubles as the process lookup key.
                TelviRoProcess hp = this.getProcessService().getProcess(interpreter.getScriptInterpreterId());
                // An interpreter without a process is deleted so it is not returned in the next
                // batch.
                if (hp == null) {
                    this.logError(LogMessages.CONTINUATION_FOR_UNKNOWN_PROCESS, interpreter
                            .getScriptInterpreterId());
                    this.getScriptFactory().getInterpreterManualService().deleteInterpreter(
                            interpreter.getScriptInterpreterId());
                    continue;
                }

                // The company name goes into the log MDC for the lines logged while this
                // interpreter runs; it is not removed afterwards.
                String company = hp.getEvent().getCompanyName();
                if (company != null) {
                    MDC.put(MDCKeys.COMPANY_NAME_KEY.toString(), company);
                }

                // Processes whose event runs on another node are only logged and left untouched.
                if (hp.getEvent().getNode().getId() != this.getCurrentProcessingNodeId()) {
                    this.logInfo(LogMessages.IGNORE_PROCESS, interpreter.getScriptInterpreterId());
                    continue;
                }
                
                // An interpreter of a terminated event is deleted and the event's remaining
                // processes are terminated instead of resumed.
                if (hp.getEvent().isTerminated()) {
                    logError(LogMessages.CONTINUATION_FOR_TERMINATED_EVENT, interpreter.getScriptInterpreterId());
                    this.getScriptFactory().getInterpreterManualService().deleteInterpreter(
                            interpreter.getScriptInterpreterId());
                    this.cleanupProcesses(hp.getEvent());
                    continue;
                }

                this.logDebug(LogMessages.CONTINUATION_START_INTERPRETER, interpreter.getScriptInterpreterId());

                // Reattaches the stored interpreter to its process before the objects are injected
                // and the interpreter runs.
                interpreter = hp.setup(this.getScriptFactory(), interpreter);

                this.safeSetScriptObjects(interpreter.getScriptObjects());

                // Handler processes keep their renamed notification objects; every other process
                // gets them back under the names saved in createHandlerProcess.
                if (hp.getType() != ProcessType.HANDLER) {
                    // restore notification object names and detach their response objects
                    Map<String, ScriptObject> objects = interpreter.getScriptObjects();
                    // The values are copied into a list first, so changeObjectName can be called
                    // on the interpreter while the loop walks the copy.
                    List<ScriptObject> listObject =
                            new ArrayList<ScriptObject>(objects.values().size());
                    listObject.addAll(objects.values());

                    for (ScriptObject object : listObject) {
                        if (object instanceof NotificationScriptObjectImpl) {
                            NotificationScriptObjectImpl notificationScriptObject =
                                    (NotificationScriptObjectImpl) object;
                            String mainName = notificationScriptObject.getMainScriptName();
                            if (mainName != null) {
                                interpreter.changeObjectName(notificationScriptObject.getName(),
                                        mainName);
                            }
                            // The response object belonged to the handler run, so it is cleared
                            // and the object saved before the main script continues.
                            notificationScriptObject.setResponseObject(null);
                            this.getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService().saveScriptObject(
                                            notificationScriptObject);
                        }
                    }
                }

                // interpret continues from the saved state, and the resulting state gets the same
                // handling as a fresh start.
                StateEvent stateEvent = interpreter.interpret();
                this.onProcessStateChanged(interpreter, hp, stateEvent);
            }

            // Flushing after the whole batch lets notifications sent during it make further
            // interpreters runnable for the next pass.
            this.getNotificationService().flush();
            iplist = this.getRunableInterpreters();
        }
    }

    /**
     * Retries every queued failed state change. A snapshot of the queue is taken under the lock
     * and the retries run without it. A job is removed only when its retry succeeds; a failing
     * retry raises its count in processEventCompleteFailed.
     */
    @Override
    public void processUnfinishedJob() {
        List<ReprocessEventJob> jobList = new ArrayList<ProcessManagerImpl.ReprocessEventJob>();
        
        // Copying under the lock keeps other calls from changing the map while the snapshot is
        // taken.
        this.getReprocessQueueLock().lock();
        try {
            if (!this.getReprocessQueue().isEmpty()) {
                jobList.addAll(this.getReprocessQueue().values());
            }
        } finally {
            this.getReprocessQueueLock().unlock();
        }
        
        for (ReprocessEventJob job : jobList) {
            this.logWarn(LogMessages.EVENT_REPROCESS, job.event.getEvent().getId(), job.state);
            // The job's event field holds the process, so the queue key is read through its event.
            if (this.onProcessStateChanged(job.interpreter, job.event, job.state)) {
                this.getReprocessQueueLock().lock();
                try {
                    this.getReprocessQueue().remove(job.event.getEvent().getId());
                } finally {
                    this.getReprocessQueueLock().unlock();
                }                
            }
        }
    }
    
    /**
     * Ends every non-terminated event of this incident through deleteEvent; terminated events are
     * skipped. When no event is found the call only logs a warning.
     */
    @Override
    public void processDeleteIncident() {
        List<Event> eventList = this.getEventService().getEventsByIncident(this.getIncidentId());
        if ((eventList == null) || (eventList.size() == 0)) {
            this.logWarn(LogMessages.DELETE_METHOD_INVALID_INCIDENT, this.getIncidentId());
            return;
        }

        for (Event event : eventList) {
            if (!event.isTerminated()) {
                this.deleteEvent(event);
            }
        }
    }

    /**
     * Ends one event through deleteEvent; an unknown or terminated event only causes a warning.
     */
    @Override
    public void processDeleteEvent(long eventId) {
        Event event = this.getEventService().getEvent(eventId);
        if (event == null) {
            this.logWarn(LogMessages.DELETE_METHOD_INVALID_EVENT, eventId);
            return;
        }
        
        if (event.isTerminated()) {
            this.logWarn(LogMessages.EVENT__ALREADY_TERMINATED, eventId, event.getStatus());
            return;
        }
        
        this.deleteEvent(event);
    }
    
    /**
     * Marks a non-terminated event SUSPENDED, records the user and writes an audit event. Its
     * processes and interpreters are not touched here.
     */
    @Override
    public void processSuspendEvent(long eventId, String userName) {
        Event event = this.getEventService().getEvent(eventId);
        if (event == null) {
            this.logWarn(LogMessages.DELETE_METHOD_INVALID_EVENT, eventId);
            return;
        }
        
        if (event.isTerminated()) {
            this.logWarn(LogMessages.EVENT__ALREADY_TERMINATED, eventId, event.getStatus());
            return;
        }
        
        // This call only changes the status and the last action user; what SUSPENDED means for
        // running scripts is decided elsewhere.
        event.setStatus(EventStatus.SUSPENDED);
        event.setLastActionUser(userName);
        
        ProcessAuditEvent auditEvent =
                ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_SUSPENDED, userName);
        this.getAuditService().saveOrUpdateAuditEvent(auditEvent);        
    }
    
    /**
     * Sets a non-terminated event back to ACTIVE from whatever status it has, records the user and
     * writes an audit event.
     */
    @Override
    public void processResumeEvent(long eventId, String userName) {
        Event event = this.getEventService().getEvent(eventId);
        if (event == null) {
            this.logWarn(LogMessages.DELETE_METHOD_INVALID_EVENT, eventId);
            return;
        }
        
        if (event.isTerminated()) {
            this.logWarn(LogMessages.EVENT__ALREADY_TERMINATED, eventId, event.getStatus());
            return;
        }
        
        // Any non-terminated status becomes ACTIVE, not just SUSPENDED.
        event.setStatus(EventStatus.ACTIVE);
        event.setLastActionUser(userName);
        
        ProcessAuditEvent auditEvent =
                ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_RESUMED, userName);
        this.getAuditService().saveOrUpdateAuditEvent(auditEvent);        
    }    

    // ------------------------------------------------------------------------
    // PROPERTIES
    // ------------------------------------------------------------------------

    public TelviRoScriptObjectFactory getTelviRoScriptObjectFactory() {
        return this.telviRoScriptObjectFactory;
    }

    public void setTelviRoScriptObjectFactory(TelviRoScriptObjectFactory telviRoScriptObjectFactory) {
        this.telviRoScriptObjectFactory = telviRoScriptObjectFactory;
    }

    public BusinessScriptService getBusinessScriptService() {
        return this.businessScriptService;
    }

    public void setBusinessScriptService(BusinessScriptService businessScriptService) {
        this.businessScriptService = businessScriptService;
    }

    public NotificationService getNotificationService() {
        return this.notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public ProcessBrokerContext getProcessBrokerContext() {
        return this.processBrokerContext;
    }

    public void setProcessBrokerContext(ProcessBrokerContext processBrokerContext) {
        this.processBrokerContext = processBrokerContext;
    }

    public ProcessFactory getProcessFactory() {
        return this.processFactory;
    }

    public void setProcessFactory(ProcessFactory processFactory) {
        this.processFactory = processFactory;
    }

    public ProcessService getProcessService() {
        return this.processService;
    }

    public void setProcessService(ProcessService processService) {
        this.processService = processService;
    }

    @Override
    public ScriptInterpreterFactory getScriptFactory() {
        return this.scriptFactory;
    }

    public void setScriptFactory(ScriptInterpreterFactory scriptFactory) {
        this.scriptFactory = scriptFactory;
    }

    public EventService getEventService() {
        return this.eventService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    @Override
    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    @Override
    public String getIncidentId() {
        return this.incidentId;
    }

    @Override
    public long getTimeCreated() {
        return this.timeCreated;
    }

    @Override
    public void setTimeCreated(long createTime) {
        this.timeCreated = createTime;
    }

    public SubscriptionService getSubscriptionService() {
        return this.subscriptionService;
    }

    public void setSubscriptionService(SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    public int getMaxRetrivedMessages() {
        return this.maxRetrivedMessages;
    }

    @Override
    public void setMaxRetrivedMessages(int collectionNumber) {
        this.maxRetrivedMessages = collectionNumber;
    }

    public AuditService getAuditService() {
        return this.auditService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    public NotificationService getTransactionalNotificationService() {
        return this.transactionalNotificationService;
    }

    public void setTransactionalNotificationService(NotificationService transactionalNotificationService) {
        this.transactionalNotificationService = transactionalNotificationService;
    }

    /**
     * Also passes the directory on to the script object factory, so that factory must be set
     * before this call or it throws NullPointerException. The stored value is handed to every
     * DefaultScriptObject created here.
     */
    @Override
    public void setGlobalScriptLogDir(String scriptLogDirectory) {
        this.globalScriptLogDir = scriptLogDirectory;
        this.getTelviRoScriptObjectFactory().setGlobalScriptLogDir(scriptLogDirectory);
    }

    // ------------------------------------------------------------------------
    // PRIVATE
    // ------------------------------------------------------------------------
    private List<ScriptInterpreter> getRunableInterpreters() {
        // The factory returns at most maxRetrivedMessages ids for this incident, which are then
        // narrowed to those whose processes this node owns.
        List<String> runnableInterpreters =
                this.getScriptFactory().getRunableInterpreterIds(this.getIncidentId(), this.getMaxRetrivedMessages());
        // null rather than an empty list tells processContinuations to stop.
        if (runnableInterpreters.isEmpty()) {
            return null;
        }

        // The node filter runs on ids before the interpreters are loaded, so interpreters of other
        // nodes are never loaded.
        runnableInterpreters =
                this.getProcessService().getNodeOwnedInterpreters(runnableInterpreters,
                        this.getCurrentProcessingNodeId());
        if (runnableInterpreters.isEmpty()) {
            return null;
        }

        List<ScriptInterpreter> interpreters = this.getScriptFactory().getInterpreters(runnableInterpreters);
        return interpreters;
    }

    /**
     * Ends an event from outside: its notifications are delinked first, its script objects and
     * processes removed, and its status set to TERMINATED_EXTERNAL before the response statistics
     * are computed.
     */
    private void deleteEvent(Event event) {
        // Delinking first keeps further responses from reaching the event while its processes are
        // torn down.
        this.getTransactionalNotificationService().delinkEventNotifications(event.getId());
        this.cleanupScriptObjects(event);
        this.cleanupProcesses(event);
        // Set after the processes are terminated, so cleanupProcesses still sees the event as it
        // was.
        event.setStatus(EventStatus.TERMINATED_EXTERNAL);
        this.getEventService().populateRecipientResponseStatistics(event.getId());
    }
    
    /**
     * Terminates, rather than deletes, every process of the event, so the process records stay
     * with a terminated status and an audit entry.
     */
    private void cleanupProcesses(Event event) {
        for (TelviRoProcess process : this.getProcessService().getProcessesForEvent(event)) {
            this.terminateProcess(process);
        }
    }

    /**
     * Removes the script objects kept by the event itself: one set per recipient context and one
     * per copy source notification that has a key.
     */
    private void cleanupScriptObjects(Event event) {
        ScriptObjectManualService scriptObjectService =
                this.getScriptFactory().getObjectManualService();
        // Only the map values, the context keys, are used; the long keys are ignored.
        for (Map.Entry<Long, String> entry : event.getRecipientContexts().entrySet()) {
            scriptObjectService.deleteScriptObjects(entry.getValue());
        }
        // Notifications without a script object key have nothing to delete.
        for (SourceNotification on : event.getCopySourceNotifications()) {
            String key = on.getScriptObjectKey();
            if (key != null) {
                scriptObjectService.deleteScriptObjects(key);
            }
        }
    }

    /**
     * Clears the process's interpreter and objects but keeps its record, marked
     * TERMINATED_BY_MNG_SYS, and writes an audit event naming the process type.
     */
    private void terminateProcess(TelviRoProcess process) {
        this.cleanProcessData(process);

        process.setStatus(ProcessStatus.TERMINATED_BY_MNG_SYS);

        logInfo(LogMessages.PROCESS_TERMINATED, process.getId(), process.getEventId());

        // create audit message
        ProcessAuditEvent auditEvent =
                ProcessAuditEvent.createEvent(process.getEventId(), TelviRoAuditEventType.PROCESS_TERMINATED_BY_MNG_SYS, process
                        .getType().name());
        this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
    }

    /**
     * Same cleanup as terminateProcess, but the process record is removed and no audit event is
     * written.
     */
    private void deleteProcess(TelviRoProcess process) {
        this.cleanProcessData(process);
        this.getProcessService().deleteProcess(process);
    }

    /**
     * Deletes the process's interpreter and every script object it owns.
     */
    private void cleanProcessData(TelviRoProcess process) {
        // delete interpreter
        this.getScriptFactory().getInterpreterManualService().deleteInterpreter(process.getInterpreterId());

        // delete owned script objects and user contexts
        Set<String> keys = process.getOwnedScriptObjectKeys();
        // A main process also removes its shared objects, since createMainProcess puts the same
        // keys in both sets; handler processes share objects they did not create, so theirs stay.
        if (process.getType() == ProcessType.MAIN) {
            // shared object owned by main processes
            keys.addAll(process.getSharedScriptObjectKeys());
        }

        // deleteScriptObjects is called once per key, whatever the key stands for.
        for (String key : keys) {
            this.getScriptFactory().getObjectManualService().deleteScriptObjects(key);
        }
    }

    /**
     * Handles the new state of a process.
     * @param interpreter
     * @param process
     * @param stateEvent
     * @return true if the state change was handled, false if it failed and was queued for reprocessing
     */
    @SuppressExceptionLogging
    @SuppressWarnings("synthetic-access")
    private boolean onProcessStateChanged(ScriptInterpreter interpreter, TelviRoProcess process,
            StateEvent stateEvent) {

        // Every exception inside the switch, including the one thrown on purpose for
        // TERMINATED_WITH_ERROR, is caught and queued for retry. States not listed need no
        // handling and return true.
        try {
            switch (stateEvent.getState()) {
                // A blocked or suspended script keeps its state. Objects and interpreter are
                // persisted and the process saved as BLOCKED, so processContinuations can resume
                // it later.
                case BLOCKED:
                case SUSPENDED: {
                    process.setStatus(ProcessStatus.BLOCKED);
                    Collection<ScriptObject> sc = interpreter.getScriptObjects().values();
                    // Objects are saved through the process before the interpreter is persisted,
                    // so a resumed interpreter finds them.
                    process.saveScriptObjects(this.getScriptFactory(), sc);
                    interpreter.persist();

                    this.getProcessService().saveOrUpdateProcess(process);
                    this.logInfo(LogMessages.PROCESS_SUSPENDED, process.getId(), process.getEventId());
                    break;
                }
                case TERMINATED: {
                    ScriptObjectManualService soManualService =
                            this.getScriptFactory().getObjectManualService();
                    //clear all the other objects
                    Event event = process.getEvent();
                    // Only owned objects go here; shared objects of the event stay for the other
                    // processes unless the event itself ends below.
                    for (String objectKey : process.getOwnedScriptObjectKeys()) {
                        soManualService.deleteScriptObjects(objectKey);
                    }

                    this.getScriptFactory().getInterpreterManualService().deleteInterpreter(process
                                    .getInterpreterId());

                    this.logInfo(LogMessages.PROCESS_TERMINATED, process.getId(), process.getEventId());
                    process.setStatus(ProcessStatus.TERMINATED);
                    // Flushing before the event check sends notifications the finished script
                    // queued.
                    this.getNotificationService().flush();

                    // Handler processes end often and quietly; only main and other non-handler
                    // types get an audit entry.
                    if (process.getType() != ProcessType.HANDLER) {
                        // create audit message
                        ProcessAuditEvent auditEvent =
                                ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.PROCESS_TERMINATED, process
                                        .getType().name());
                        this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
                    }

                    // The event closes only when its main process ends while the event is ACTIVE
                    // or SUSPENDED. Then its notifications are delinked, its objects removed and
                    // the main process record deleted.
                    if ((process.getType() == ProcessType.MAIN)
                            && ((event.getStatus() == EventStatus.ACTIVE) || (event.getStatus() == EventStatus.SUSPENDED))) {
                        // delink the event's notifications
                        this.getTransactionalNotificationService().delinkEventNotifications(event.getId());
                        event.setStatus(EventStatus.TERMINATED);

                        this.cleanupScriptObjects(event);
                        this.getProcessService().deleteProcess(process);
                        this.getEventService().populateRecipientResponseStatistics(event.getId());
                    }
                    break;
                }
                // Does the same teardown as TERMINATED and always writes an audit event, but marks
                // the event TERMINATED_WITH_ERR and saves the main process instead of deleting it.
                case TERMINATED_WITH_ERROR: {
                    // clear all the other objects
                    ScriptObjectManualService soManualService =
                            this.getScriptFactory().getObjectManualService();

                    Event event = process.getEvent();
                    for (String objectKey : process.getOwnedScriptObjectKeys()) {
                        soManualService.deleteScriptObjects(objectKey);
                    }

                    this.getScriptFactory().getInterpreterManualService().deleteInterpreter(process
                                    .getInterpreterId());

                    this.getNotificationService().flush();
                    logInfo(LogMessages.PROCESS_TERMINATED_WITH_ERROR, process.getId(), process.getEvent());

                    // terminate process
                    process.setStatus(ProcessStatus.TERMINATED_WITH_ERROR);

                    // process audit trail
                    ProcessAuditEvent auditEvent =
                            ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.PROCESS_TERMINATED_WITH_ERROR, process
                                    .getType().name());
                    this.getAuditService().saveOrUpdateAuditEvent(auditEvent);

                    // As in the TERMINATED case, only a main process of an ACTIVE or SUSPENDED
                    // event closes the event.
                    if ((process.getType() == ProcessType.MAIN)
                            && ((event.getStatus() == EventStatus.ACTIVE) || (event.getStatus() == EventStatus.SUSPENDED))) {
                        // delink the event's notifications
                        this.getTransactionalNotificationService().delinkEventNotifications(event.getId());
                        event.setStatus(EventStatus.TERMINATED_WITH_ERR);
                        this.cleanupScriptObjects(event);
                        this.getProcessService().saveOrUpdateProcess(process);
                    }

                    // This throw lands in the catch below, so this state always returns false and
                    // the process and state are put in the retry queue.
                    throw new FailedToExecuteScriptException();
                }
            }
            return true;
        } catch (Exception e) {
            // The failure is logged and queued instead of rethrown, so callers like
            // processContinuations go on with the next interpreter.
            this.processEventCompleteFailedWithLock(interpreter, process, stateEvent, e);
            return false;
        }
    }

    /**
     * Takes the queue lock around processEventCompleteFailed so queue checks and updates happen as
     * one step.
     */
    private void processEventCompleteFailedWithLock(ScriptInterpreter interpreter,
            TelviRoProcess process, StateEvent stateEvent, Exception e) {
        try {
            this.getReprocessQueueLock().lock();

            this.processEventCompleteFailed(interpreter, process, stateEvent, e);
        } finally {
            this.getReprocessQueueLock().unlock();
        }
    }

    @SuppressWarnings("synthetic-access")
    private void processEventCompleteFailed(ScriptInterpreter interpreter, TelviRoProcess process,
            StateEvent stateEvent, Exception e) {
        // Jobs are keyed by event id, so several failing processes of one event share a single job
        // and count.
        long eventId = process.getEvent().getId();
        ReprocessEventJob job = this.getReprocessQueue().get(eventId);

        // An existing job only has its count raised, or is dropped with the exception logged once
        // the count is above MAX_TRY_TIMES; its stored interpreter and state are not replaced.
        if (job != null) {
            if (job.failedTimes > ProcessManagerImpl.MAX_TRY_TIMES) {
                this.getReprocessQueue().remove(eventId);
                this.logError(LogMessages.EVENT_COMPLETED_ERROR, eventId, stateEvent, job.failedTimes);
                this.logThrowable(e, LogMessages.EVENT_COMPLETED_EXCEPTION, eventId);
                return;
            } else {
                this.logWarn(LogMessages.EVENT_COMPLETED_ERROR, eventId, stateEvent, job.failedTimes);
                job.failedTimes = job.failedTimes + 1;
                return;
            }
        }
        
        // First failure for this event: a new job starts at zero with this interpreter, process
        // and state, ready for processUnfinishedJob.
        this.logWarn(LogMessages.EVENT_COMPLETED_ERROR, eventId, stateEvent, 0);
        job = new ReprocessEventJob();
        job.interpreter = interpreter;
        job.event = process;
        job.state = stateEvent;
        this.getReprocessQueue().put(eventId, job);
    }

    private String getGlobalScriptLogDir() {
        return this.globalScriptLogDir;
    }

    /**
     * Prepares objects before an interpreter is built. Each TelviRoScriptObject gets the factory
     * and broker context where they are still null, and a DefaultScriptObject with the global log
     * directory is appended when no object carries the default name. The same collection is
     * returned.
     */
    private Collection<ScriptObject> safeGetScriptObjects(Collection<ScriptObject> objectList) {
        boolean defaultObjectExits = false;
        for (ScriptObject object : objectList) {
            // Names are compared ignoring case, and a single match anywhere in the list prevents
            // the default object from being added.
            if (object.getName().equalsIgnoreCase("")) {
                defaultObjectExits = true;
            }
            
            // inject factory
            if (object instanceof TelviRoScriptObject) {
                // Values already set are left alone, so objects loaded with their own factory or
                // context keep them.
                TelviRoScriptObject apiScriptObject = (TelviRoScriptObject) object;
                if (apiScriptObject.getTelviRoScriptObjectFactory() == null) {
                    apiScriptObject.setTelviRoScriptObjectFactory(this.getTelviRoScriptObjectFactory());
                }
                if (apiScriptObject.getNodeComponentContext() == null) {
                    apiScriptObject.setNodeComponentContext(this.getProcessBrokerContext());
                }
            }
        }

        // Appending changes the caller's list, which is why callers size their lists with spare
        // room.
        if (!defaultObjectExits) {
            DefaultScriptObject dso = new DefaultScriptObject();
            dso.setGlobalLogDir(this.getGlobalScriptLogDir());
            objectList.add(dso);
        }
        return objectList;
    }

    /**
     * Does the same injection as safeGetScriptObjects on an interpreter's object map. A missing
     * default object is put into the map under its own name.
     */
    private void safeSetScriptObjects(Map<String, ScriptObject> objects) {
        boolean defaultObjectExits = false;
        for (ScriptObject object : objects.values()) {
            if (object.getName().equalsIgnoreCase("")) {
                defaultObjectExits = true;
            }
            
            // inject factory            
            if (object instanceof TelviRoScriptObject) {
                TelviRoScriptObject apiScriptObject = (TelviRoScriptObject) object;
                if (apiScriptObject.getTelviRoScriptObjectFactory() == null) {
                    apiScriptObject.setTelviRoScriptObjectFactory(this.getTelviRoScriptObjectFactory());
                }
                if (apiScriptObject.getNodeComponentContext() == null) {
                    apiScriptObject.setNodeComponentContext(this.getProcessBrokerContext());
                }
            }
        }

        if (!defaultObjectExits) {
            DefaultScriptObject dso = new DefaultScriptObject();
            dso.setGlobalLogDir(this.getGlobalScriptLogDir());
            // The new object is keyed by dso.getName(), the name later lookups by name use.
            objects.put(dso.getName(), dso);
        }
    }

    /**
     * One retry entry in reprocessQueue: the interpreter, process and state to pass again to
     * onProcessStateChanged, and how many retries have failed so far.
     */
    private class ReprocessEventJob {
        private int failedTimes;
        private ScriptInterpreter interpreter;
        /**
         * Holds the process, not the event; its event supplies the queue key.
         */
        private TelviRoProcess event;
        private StateEvent state;
    }

    private Map<Long, ReprocessEventJob> getReprocessQueue() {
        return this.reprocessQueue;
    }

    private Lock getReprocessQueueLock() {
        return this.reprocessQueueLock;
    }

    public long getCurrentProcessingNodeId() {
        return this.currentProcessingNodeId;
    }

    @Override
    public void setCurrentProcessingNodeId(long currentProcessingNodeId) {
        this.currentProcessingNodeId = currentProcessingNodeId;
    }

}
