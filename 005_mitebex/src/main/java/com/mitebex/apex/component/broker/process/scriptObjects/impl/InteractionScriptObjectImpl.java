/*
 * Exposes to the script interpreter the operations a phone interaction script uses: phone login
 * and user-session creation, recipient lookup, loading a notification's interaction context, and
 * running the interaction script held in that context's package under a runtime limit. The login
 * and session methods store their result in userSessionScriptObject, and a successful login also
 * fills the call-in contact session through the contact session service.
 * retrieveInteractionContext or preloadInteractionContext must run before the four-argument
 * runInteractionScript, because they cache the context by person-notification id and record which
 * id the run will read. Each run builds a fresh interpreter, loads content, scripts and script
 * objects from that context, and schedules a CheckMaximumScriptRuntime task on a shared timer,
 * then cancels it when interpretation ends.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.InteractionScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.broker.process.scriptObjects.RecipientScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ScriptObjectContainer;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionScriptObject;
import com.mitebex.apex.component.device.engine.DeviceScriptException;
import com.mitebex.apex.component.device.engine.script.CheckMaximumScriptRuntime;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.exceptions.TelviRoDeprecatedException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.services.NotificationServiceImpl;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("interactionScriptObject")
public class InteractionScriptObjectImpl extends TelviRoScriptObjectImpl implements InteractionScriptObject
{
    /**
     * Name of a content variable whose value, when present, chooses which interaction script
     * becomes the main script in runInteractionScript.
     */
    private static final String INTERACTION_SCRIPT_VARIABLE = decode("");

    // Encoded string constants, decoded once at class load
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };

    /**
     * Used when the context supplies no override. configureScriptTimeoutTimer multiplies the value
     * by 1000, so 300 becomes a 300000 ms delay.
     */
    private static final long DEFAULT_SCRIPT_TIMEOUT = 300; // seconds

    private transient AuthenticationService authenticationService;
    private transient PersonService personService;
    private transient NotificationService notificationService;
    private transient EventService eventService;
    private transient AuditService auditService;
    private transient OrganizationService organizationService;
    private transient ScriptInterpreterFactory invoqScriptFactory;
    private transient BusinessScriptService businessScriptService;
    private transient ContactSessionService contactSessionService;
    /**
     * Filled by retrieveInteractionContext and preloadInteractionContext. The four-argument
     * runInteractionScript reads from it using currentRetrivedNotificaitonId. Only non-null
     * contexts are stored, so a missing context is looked up again on the next call.
     */
    private transient Map<Long, InteractionContext> interactionContexts = new HashMap<Long, InteractionContext>();
    /**
     * Replaced on every run, so onCheckInteractionTimeoutEvent always terminates the interpreter
     * of the most recent run.
     */
    private transient ScriptInterpreter interpreter = null;
    /**
     * Used by getInitiatingEvent and retrieveInitialEventScriptObject, and copied onto each user
     * session that the login and session methods finish building.
     */
    private transient Long notificationId;

    /**
     * Set by the last retrieve or preload call, even when no context was found for that id.
     */
    private transient Long currentRetrivedNotificaitonId;
    /**
     * Static, so all instances share one timer. Each instance tracks and cancels only its own task
     * field.
     */
    private static transient InternalEventTimer runtimeTimer = new InternalEventTimer(STRINGS[12]);
    private transient TimerTask task;
    /**
     * Only onCheckInteractionTimeoutEvent sets this flag, always to true. Scripts read it through
     * isSessionTimeout. An AtomicBoolean makes a write on one thread visible to reads on another.
     */
    private transient AtomicBoolean isSessionTimeout = new AtomicBoolean(false);
    
    private transient String nodeName;
    private transient UserSessionScriptObject userSessionScriptObject;
    private transient EventScriptObject initialEventScriptObject;
    private transient ContactSession contactSession;
    private transient long sessionDeviceId;
    /**
     * Unlike the other fields, this one is not transient, so it is kept by Java serialization.
     */
    private String companyName;
    /**
     * Recorded by authenticatePhoneLogin after a successful login. While it is false,
     * isCallInProgress tries again to populate the contact session.
     */
    private transient boolean contactSessionPopulated;

    public InteractionScriptObjectImpl()
    {
        super();
        setName(STRINGS[7]);
    }

    @InterpreterAccessable
    @SuppressExceptionLogging
    @Deprecated
    public UserSessionScriptObject authenticatePhoneLogin(final String username,
                                                          final String password)
    {
        // When the MSP service is installed, the organization-less overload is refused with a
        // deprecation exception. Otherwise it delegates using the default organization's name.
        if (getOrganizationService().isMSPInstalled())
        {
            throw new TelviRoDeprecatedException(logString(LogMessages.METHOD_DEPRECATED, STRINGS[0], STRINGS[1]));
        }
        else
        {
            return authenticatePhoneLogin(getOrganizationService().getDefaultOrganization().getName(),username,password);
        }
    }

    @InterpreterAccessable
    @SuppressExceptionLogging
    public UserSessionScriptObject authenticatePhoneLogin(final String orgName,
                                                          final String username,
                                                          final String password)
    {
        ensureValid();

        // This flag gathers three failure paths: an exception from the organization lookup or the
        // authentication, a null authenticated person, and an exception while building the session
        // object.
        boolean authenticationFailed = false;
        UserSessionScriptObject userSessionScript = null;
        Person loginPerson = null;
        long orgId = -1;
        try
        {   
            orgId = getOrganizationService().getOrgIdByName(orgName);
            loginPerson = getAuthenticationService().authenticatePhoneLogin(
                                                username, password, orgId).getAuthenticatedPerson();

            if (loginPerson == null)
            {
                authenticationFailed = true;
            }
        }
        catch (final Exception ex)
        {
            // Any exception here, including an unknown organization name, is swallowed and treated
            // as a failed login. The script therefore receives an unauthenticated session instead
            // of an error.
            authenticationFailed = true;
        }

        if (!authenticationFailed)
        {
            logInfo(LogMessages.AUTHENTICATION_SUCCEEDED, username);
            try
            {
                userSessionScript = getTelviRoScriptObjectFactory().createUserSessionScriptObject(
                                    getNodeComponentContext(), loginPerson);
                userSessionScript.setAuthenticated(true);
                userSessionScript.setUserTargetName(loginPerson.getNotificationTargetName());
                userSessionScript.setSessionDeviceId(getSessionDeviceId());

                // Check maintenance status of the organization
                if(loginPerson.isInMaintenanceOrganization() || loginPerson.isInTerminatedOrganization())
                {
                    ((UserSessionScriptObjectImpl) userSessionScript).setCompanyStatusValid(false);
                    ((UserSessionScriptObjectImpl) userSessionScript).setInvalidDueToMantenanceTerminated(true);
                }
                else if(loginPerson.isInTestOrganization() || loginPerson.isInAssignedOrganization())
                {
                    if(loginPerson.isCompanyAdmin() || loginPerson.isDeveloper())
                    {
                        ((UserSessionScriptObjectImpl) userSessionScript).setCompanyStatusValid(true);
                    }
                    else
                    {
                        ((UserSessionScriptObjectImpl) userSessionScript).setCompanyStatusValid(false);
                        ((UserSessionScriptObjectImpl) userSessionScript).setInvalidDueToTestAssigned(true);
                    }
                }
                else
                {
                    ((UserSessionScriptObjectImpl) userSessionScript).setCompanyStatusValid(true);
                }
            }
            catch (final Exception ex)
            {
                // Marking the login as failed here keeps the contact session from being populated
                // below.
                authenticationFailed = true;
            }
        }
        else
        {
            logInfo(LogMessages.AUTHENTICATION_FAILED, username);
            // A failed login builds the session directly instead of through the factory. It gets
            // its own NotificationServiceImpl, an empty target name and an invalid company status.
            userSessionScript = new UserSessionScriptObjectImpl();
            ((UserSessionScriptObjectImpl) userSessionScript).setNotificationService(new NotificationServiceImpl());
            userSessionScript.setAuthenticated(false);
            ((UserSessionScriptObjectImpl) userSessionScript).setCompanyStatusValid(false);
            userSessionScript.setUserTargetName("");
            userSessionScript.setSessionDeviceId(getSessionDeviceId());
        }

        // The contact session is populated only after a successful login. The outcome is kept so
        // that isCallInProgress knows whether to retry.
        if (!authenticationFailed)
        {
            setContactSessionPopulated(populateCallinContactSession(loginPerson.getId()));
        }
        
        // The success and failure paths both reach this point. The session is stamped with the
        // notification id and remembered as the current user session.
        userSessionScript.setNotificationId(getNotificationId());
        userSessionScriptObject = userSessionScript;
        return userSessionScript;
    }

    @InterpreterAccessable
    @Deprecated
    public boolean checkPhoneLogin(final String username,
                                   final String password)
    {
        // Uses the same MSP rule as the other organization-less overloads.
        if (getOrganizationService().isMSPInstalled())
        {
            throw new TelviRoDeprecatedException(logString(LogMessages.METHOD_DEPRECATED, STRINGS[8], STRINGS[9]));
        }
        else
        {
            return checkPhoneLogin(getOrganizationService().getDefaultOrganization().getName(), username, password);
        }
    }

    @InterpreterAccessable
    public boolean checkPhoneLogin(final String orgName,
                                   final String username,
                                   final String password)
    {
        // Authenticates the same way as authenticatePhoneLogin but builds no session object. The
        // contact session is populated on success, but that result is discarded and
        // contactSessionPopulated is left unchanged.
        ensureValid();

        boolean success = true;
        Person loginPerson = null;
        long orgId = -1;
        try
        {
            orgId = getOrganizationService().getOrgIdByName(orgName);
            loginPerson = getAuthenticationService().authenticatePhoneLogin(
                                                username, password, orgId).getAuthenticatedPerson();

            if (loginPerson == null)
            {
                success = false;
            }
        }
        catch (final Exception ex)
        {
            success = false;
        }

        if (success)
        {
            populateCallinContactSession(loginPerson.getId());
        }
        return success;
    }

    /**
     * Returns true only when the contact session was not yet populated and the service's new
     * attempt returns null. A successful attempt is saved and the method returns false. When the
     * session is already populated, no service call is made and the result is false.
     */
    @InterpreterAccessable
    public boolean isCallInProgress()
    {
        boolean sessionDisconnected = false;
        if (!isContactSessionPopulated())
        {
            // The retry uses the person id already stored on the contact session, not a logged-in
            // person.
            final long nodeId = getNodeComponentContext().getNodeComponentModel().getNodeId();
            ContactSession newContactSession = getContactSessionService().populateContactSession(
                  getContactSession(),
                  getContactSession().getPersonId(),
                  nodeId);
            if(newContactSession == null)
            {
                sessionDisconnected = true;
            }
            else
            {
            setContactSession(newContactSession);
            getContactSessionService().saveOrUpdateSession(getContactSession());
        }
        }
        return sessionDisconnected;
    }
    
    /**
     * Returns true without any service call when there is no contact session or it is already
     * populated. Only a null result from the service counts as failure. A non-null result replaces
     * the held session and is saved.
     */
    private boolean populateCallinContactSession(long personId)
    {
        boolean success = true;
        if ((getContactSession() != null) && (!getContactSession().isPopulated()))
        {
            final long nodeId = getNodeComponentContext().getNodeComponentModel().getNodeId();
            ContactSession newContactSession = getContactSessionService().populateContactSession(
                                               getContactSession(), personId, nodeId);
            if(newContactSession == null)
            {
                success = false;
            }
            else
            {
                setContactSession(newContactSession);
                getContactSessionService().saveOrUpdateSession(getContactSession());
            }
        }
        return success;
    }

    @InterpreterAccessable
    @Deprecated
    public UserSessionScriptObject createUserSession(
            final String targetName)
    {
        // Uses the same MSP rule as the deprecated login overloads.
        if (getOrganizationService().isMSPInstalled())
        {
            throw new TelviRoDeprecatedException(logString(LogMessages.METHOD_DEPRECATED, STRINGS[11], STRINGS[10]));
        }
        else
        {
            return createUserSession(getOrganizationService().getDefaultOrganization().getName(), targetName);
        }
    }

    @SuppressExceptionLogging
    @InterpreterAccessable
    public UserSessionScriptObject createUserSession(final String orgName,
                                                     final String targetName)
    {
    	// Looks a person up by target name alone, with no password. An unknown organization and an
    	// unknown person both yield an invalid, unauthenticated session that carries the requested
    	// target name.
    	UserSessionScriptObject userSessionScript = null;
        Organization org = null;
        try
        {
            org = getOrganizationService().getOrganizationByName(orgName);
        }
        catch (final Exception ex)
        {
            org = null;
        }
        // This path returns at once, so unlike the other paths its session is not stamped with the
        // notification id and not stored as the current user session. A lookup exception is
        // treated the same as a null organization.
        if (org == null)
        {
            userSessionScript = getTelviRoScriptObjectFactory().createInvalidUserSessionScriptObject(
                                getNodeComponentContext());
            userSessionScript.setAuthenticated(false);
            userSessionScript.setUserTargetName(targetName);
            return userSessionScript;
        }

        Person person = getPersonService().getPersonByTargetName(org, targetName);

        if (person == null)
        {
            userSessionScript = getTelviRoScriptObjectFactory().createInvalidUserSessionScriptObject(
                                getNodeComponentContext());
            userSessionScript.setAuthenticated(false);
            userSessionScript.setUserTargetName(targetName);
        }
        else
        {
            // A person found by target name is marked authenticated, and the target name is
            // replaced with the person's own notification target name.
            userSessionScript = getTelviRoScriptObjectFactory().createUserSessionScriptObject(
                                getNodeComponentContext(), person);
            userSessionScript.setAuthenticated(true);
            userSessionScript.setUserTargetName(person.getNotificationTargetName());
            userSessionScript.setSessionDeviceId(getSessionDeviceId());
        }
        userSessionScript.setNotificationId(getNotificationId());
        userSessionScriptObject = userSessionScript;
        return userSessionScript;
    }

    @InterpreterAccessable
    @Deprecated
    public RecipientScriptObject getRecipient(final String recipientName)
    {
        // Uses the same MSP rule as the other deprecated overloads.
        if (getOrganizationService().isMSPInstalled())
        {
            throw new TelviRoDeprecatedException(logString(LogMessages.METHOD_DEPRECATED, STRINGS[5], STRINGS[6]));
        }
        else
        {
            return getRecipient(getOrganizationService().getDefaultOrganization().getName(), recipientName);
        }
    }

    @InterpreterAccessable
    public RecipientScriptObject getRecipient(final String orgName,
                                              final String recipientName)
    {
        ensureValid();

        // The factory first loads a container for the organization and recipient names, then wraps
        // it in a recipient script object.
        final ScriptObjectContainer container = getTelviRoScriptObjectFactory().loadRecipientScriptObject(orgName, recipientName);

        return getTelviRoScriptObjectFactory().getRecipientScriptObject(container);
    }

    @InterpreterAccessable
    public boolean retrieveInteractionContext(final long personNotificationId)
    {
        // The id is recorded before the lookup, so a later run uses this id even when no context
        // is found.
        setCurrentRetrivedNotificaitonId(personNotificationId);
        InteractionContext context = getInteractionContexts().get(personNotificationId);

        // Check to see if we've not already preloaded the context
        if (context == null)
        {
            // A cache miss falls back to the notification service. Only a non-null result is
            // cached.
            context = getNotificationService().getInteractionContext(personNotificationId);

            if (context != null)
            {
                getInteractionContexts().put(personNotificationId, context);
            }
        }
        
        // Save the delivered status in notification audit log
        final PersonNotification person = getNotificationService().getPersonNotification(personNotificationId);
        if (person != null)
        {
            // A delivered audit event is written on every call where the person notification
            // exists, even when the context is missing and the method returns false.
            NotificationAuditEvent notificationEvent = NotificationAuditEvent.createEvent(person.getEventId(), person.getId(), TelviRoAuditEventType.PHONE_NOTIFICATION_PROVIDER_DELIVERED, getNodeName());
            getAuditService().saveOrUpdateAuditEvent(notificationEvent);
        }

        if (context == null)
        {
            logWarn(LogMessages.MISSING_CONTEXT, personNotificationId);
            return false;
        }

        return true;
    }

    @InterpreterAccessable
    public boolean preloadInteractionContext(final long personNotificationId)
    {
        // Follows the same cache-then-service lookup as retrieveInteractionContext, but writes no
        // audit event and warns only on a service miss.
        setCurrentRetrivedNotificaitonId(personNotificationId);
        final InteractionContext context = getInteractionContexts().get(personNotificationId);

        if (context == null)
        {
            final InteractionContext result = getNotificationService().getInteractionContext(personNotificationId);

            if (result == null)
            {
                logWarn(LogMessages.MISSING_CONTEXT, personNotificationId);
                return false;
            }

            getInteractionContexts().put(personNotificationId, result);
        }

        return true;
    }

    @InterpreterAccessable
    public boolean runInteractionScript(long extendedNotificationId, String targetName, ScriptObject variablesScriptObject, ScriptObject userSessionScriptObject,
                                        ScriptObject contactSessionScriptObject, ScriptObject contentScriptObject, ScriptObject recipientsScriptObject)
    {
        // Translates the extended id into a person notification id, then retrieves its context.
        // The script runs only when a context was found. The return value reports that lookup,
        // while script failures propagate as DeviceScriptException.
        long notificationId = getNotificationService().getPersonNotificationId(extendedNotificationId);
        boolean success = retrieveInteractionContext(notificationId);
        if (success)
        {
            runInteractionScript(variablesScriptObject, userSessionScriptObject, contentScriptObject, recipientsScriptObject);

        }
        return success;
    }

    @InterpreterAccessable
    public void runInteractionScript(final ScriptObject variablesScriptObject, final ScriptObject userSessionScriptObject,
                                     final ScriptObject contactSessionScriptObject, final ScriptObject contentScriptObject)
    {
        // The context comes from the last retrieve or preload call. Calling this without one, or
        // after a failed lookup, throws.
        final InteractionContext context = getInteractionContexts().get(getCurrentRetrivedNotificaitonId());

        if (context == null)
        {
            throw new DeviceScriptException(new FoundationSuppressLogStackTraceException(
                    logString(LogMessages.INVALID_INTERACTION_SCRIPT)));
        }

        // A new interpreter per run ensures that scripts and objects from a previous run are not
        // carried over.
        setInterpreter(getInvoqScriptFactory().createTransientInterpreter());

        // Populate interpreter with script object context
        final long notificationId = context.getNotificationId();
        final ScriptPackageVersion scriptPkgVersion = context.getScriptPackageVersion();

        if (scriptPkgVersion == null)
        {
            throw new DeviceScriptException(logString(LogMessages.INVALID_SCRIPT_VERSION, notificationId));
        }

        final ScriptObject content = getTelviRoScriptObjectFactory().createContentScriptObject();
        // The content object is built from the notification commodity's variables. It is added
        // first because the script name is read from it below.
        content.setVariableContainer(context.getNotificationCommodity().extractAsScriptVariables(true));
        getInterpreter().addScriptObject(content);

        final String pkgName = scriptPkgVersion.getScriptPackageName();
        // The default script name applies unless the content variable overrides it.
        String scriptName = STRINGS[4];

        // Search for the script to load into the interpreter.
        boolean scriptFound = false;

        if (content.variableExists(INTERACTION_SCRIPT_VARIABLE))
        {
            scriptName = ((ScriptVariable) content.getVariable(INTERACTION_SCRIPT_VARIABLE)).getValueString();
        }

        // Every INTERACTION script in the package is loaded. A script whose name matches ignoring
        // case is set as the main script, and the others become subscripts. For example, with
        // scripts Main and Helper and the name main, Main runs and Helper is a subscript.
        final List<Script> scripts = scriptPkgVersion.getScriptsByType(ScriptType.INTERACTION);
        for (final Script script : scripts)
        {
            if (script.getName().equalsIgnoreCase(scriptName))
            {
                scriptFound = true;
                getInterpreter().setScript(script.getInvoqScript());
            }
            else
            {
                getInterpreter().addSubscript(script.getInvoqScript());
            }
        }

        // With no match, the method throws before any caller objects are added or the timer is
        // scheduled.
        if (!scriptFound)
        {
            throw new DeviceScriptException(logString(LogMessages.FALIED_LOAD_SCRIPT, pkgName, scriptName));
        }

        getInterpreter().addScriptObject(variablesScriptObject);
        getInterpreter().addScriptObject(userSessionScriptObject);
        getInterpreter().addScriptObject(contactSessionScriptObject);
        getInterpreter().addScriptObject(contentScriptObject);
        // Proxies from the context whose names match a caller-supplied object are skipped, so the
        // caller's objects take their place. Any added TelviRo proxy is given this object's node
        // context.
        final Set<String> names = new HashSet<String>(3);
        names.add(variablesScriptObject.getName());
        names.add(userSessionScriptObject.getName());
        names.add(contactSessionScriptObject.getName());
        names.add(contentScriptObject.getName());
        final Iterator< ? extends ScriptObjectProxy> it = context.getScriptObjectProxies().iterator();
        while (it.hasNext())
        {
            final ScriptObject proxy = it.next().createScriptObject();
            if (!names.contains(proxy.getName()))
            {
                if (proxy instanceof TelviRoScriptObject)
                {
                    ((TelviRoScriptObject) proxy).setNodeComponentContext(getNodeComponentContext());
                }
                getInterpreter().addScriptObject(proxy);
            }
        }

        // An override is read as the first value of a variable on a named script object and parsed
        // as seconds. For example, "60" gives 60000 ms. A non-numeric value makes Long.parseLong
        // throw, and zero or a negative value schedules no task.
        long scriptTimeout = DEFAULT_SCRIPT_TIMEOUT;
        if (getInterpreter().scriptObjectExist(STRINGS[3]) &&
            (getInterpreter().getScriptObject(STRINGS[3]).variableExists(STRINGS[2])))
        {
            scriptTimeout = Long.parseLong((String) getInterpreter().getScriptObject(STRINGS[3]).getVariable(STRINGS[2]).get(0));
        }
        configureScriptTimeoutTimer(scriptTimeout);
        
        try
        {
            // The finally block cancels the task whether the script ends normally or throws. Any
            // exception is wrapped with the package name, the script name and the exception text.
            getInterpreter().interpret();
        }
        catch (final Exception ex)
        {
            throw new DeviceScriptException(logString(LogMessages.FALIED_EXE_SCRIPT, pkgName, scriptName, ex.toString()));
        }
        finally
        {
            cancelScriptTimeoutTimer();
        }
    }

    //Re-schedule the current timer task with the given timeout value 
    private void configureScriptTimeoutTimer(long timeout)
    {
        // Cancelling first ensures that an instance holds at most one task. Both the delay and the
        // period are the timeout in milliseconds, so the task repeats every period until it is
        // cancelled.
        cancelScriptTimeoutTimer();
        if (timeout > 0)
        {
            task = runtimeTimer.schedule(new CheckMaximumScriptRuntime(this), timeout * 1000,
                    timeout * 1000);
        }
    }

    // Cancels only the current timer task
    private void cancelScriptTimeoutTimer()
    {
        // The null check makes repeated cancels harmless. Clearing the field lets the next
        // schedule start fresh.
        if (task != null)
        {
            task.cancel();
            task = null;
        }
    }

    /**
     * Event to check the maximum runtime for the interaction
     */
    public void onCheckInteractionTimeoutEvent()
    {
        // The flag is set before terminating, so anything that checks isSessionTimeout after the
        // interpreter stops sees true.
        setSessionTimeout(true);
        getInterpreter().terminate();
        logError(LogMessages.SCRIPT_RUNTIME_EXCEEDED);
    }

    @Override
    public List<Object> registerRequired()
    {
        // Lists the four collaborators passed to the base class's createRequiredList.
        return createRequiredList(new Object[] {getTelviRoScriptObjectFactory(), getAuthenticationService(),
                                                getInvoqScriptFactory(), getBusinessScriptService()});
    }

    @Override
    public void hydrate(final List<Object> parameters)
    {
        // The first parameter is cast to TelviRoHydrationController, so another type fails with a
        // ClassCastException. An empty list throws an invalid-state exception instead of
        // hydrating.
        if (parameters.size() > 0)
        {
            ensureValidParameter((TelviRoHydrationController) parameters.get(0));

            super.hydrate(parameters);
        }
        else
        {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
        }
    }

    public AuthenticationService getAuthenticationService()
    {
        return authenticationService;
    }

    public void setAuthenticationService(final AuthenticationService authenticationService)
    {
        this.authenticationService = authenticationService;
    }

    public NotificationService getNotificationService()
    {
        return notificationService;
    }

    public void setNotificationService(final NotificationService notificationService)
    {
        this.notificationService = notificationService;
    }

    public ScriptInterpreterFactory getInvoqScriptFactory()
    {
        return invoqScriptFactory;
    }

    public void setInvoqScriptFactory(final ScriptInterpreterFactory invoqScriptFactory)
    {
        this.invoqScriptFactory = invoqScriptFactory;
    }

    public BusinessScriptService getBusinessScriptService()
    {
        return businessScriptService;
    }

    public void setBusinessScriptService(final BusinessScriptService businessScriptService)
    {
        this.businessScriptService = businessScriptService;
    }

    public EventService getEventService()
    {
        return eventService;
    }

    public void setEventService(final EventService eventService)
    {
        this.eventService = eventService;
    }

    private ScriptInterpreter getInterpreter()
    {
        return interpreter;
    }

    private void setInterpreter(final ScriptInterpreter interpreter)
    {
        this.interpreter = interpreter;
    }


    public PersonService getPersonService()
    {
        return personService;
    }

    public void setPersonService(final PersonService personService)
    {
        this.personService = personService;
    }

    private ContactSessionService getContactSessionService()
    {
        return contactSessionService;
    }
    
    public void setContactSessionService(final ContactSessionService contactSessionService)
    {
        this.contactSessionService = contactSessionService;
    }
    
    private ContactSession getContactSession()
    {
        return contactSession;
    }

    @Override
    public void setContactSession(ContactSession contactSession)
    {
        this.contactSession = contactSession;
    }
    
    public Long getNotificationId()
    {
        return notificationId;
    }
    
    @Override
    public void setNotificationId(Long notificationId)
    {
        this.notificationId = notificationId;
    }

    @InterpreterAccessable
    public EventScriptObject getInitiatingEvent()
    {
        // Loads the event through the stored notificationId and wraps it with index 0.
        final Notification notification = getNotificationService().getNotification(notificationId); 
        final Event event = notification.getEvent();

        final EventScriptObject createEventScriptObject = getTelviRoScriptObjectFactory().createEventScriptObject(0, getNodeComponentContext(), event);

        // Variables from the initial event object are shallow-copied in only where the current
        // event lacks that name, so the current values win. For example, if the initial object has
        // A and B and the current event has B, the result gains a copy of A and keeps its own B.
        if(getInitialEventScriptObject() != null)
        {
            Collection<ScriptVariable> earlyEventVariables = getInitialEventScriptObject().getVariableContainer().values();
        
            Map<?, ?> currentEventVariables = createEventScriptObject.getVariableContainer();
        
            for(ScriptVariable varb : earlyEventVariables)
            {
                if(!currentEventVariables.containsKey(varb.getName()))
                {
                    createEventScriptObject.saveVariable(varb.makeShallowCopy());
                }
            }
        }
        
        return createEventScriptObject;
    }
    
    @InterpreterAccessable
    public boolean isSessionTimeout()
    {
        return isSessionTimeout.get();
    }
    
    @Override
    public void retrieveInitialEventScriptObject(ScriptInterpreterFactory invoqScriptFactory) 
    {
        // A null or zero id does nothing. A missing notification or event leaves any existing
        // initial event object unchanged.
        if (notificationId == null || notificationId.longValue() == 0)
        {
            return;
        }
        Notification notification = getNotificationService().getNotification(notificationId);
        if (notification != null)
        {
            Event event = notification.getEvent();
            if (event != null)
            {
                setInitialEventScriptObject(getNotificationService().getEventScriptObject(
                                                invoqScriptFactory, event.getId()));
            }
        }
    }
    
    private void setSessionTimeout(boolean start)
    {
        this.isSessionTimeout.set(start);
    }

    private String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }
    
    public AuditService getAuditService()
    {
        return auditService;
    }

    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    public EventScriptObject getInitialEventScriptObject()
    {
        return initialEventScriptObject;
    }

    public void setInitialEventScriptObject(EventScriptObject initialEventScriptObject)
    {
        this.initialEventScriptObject = initialEventScriptObject;
    }

    @Override
    public void resetInitialEventScriptObject()
    {
        setInitialEventScriptObject(null);
    }
    
    public Long getSessionDeviceId()
    {
        return sessionDeviceId;
    }

    @Override
    public void setSessionDeviceId(Long deviceId)
    {
        // The Long is unboxed into a primitive field, so passing null throws a
        // NullPointerException.
        this.sessionDeviceId = deviceId;
    }

    public OrganizationService getOrganizationService()
    {
        return organizationService;
    }

    public void setOrganizationService(OrganizationService organizationService)
    {
        this.organizationService = organizationService;
    }    
    
    @InterpreterAccessable
    public String getCompanyName()
    {
        return companyName;
    }
    
    @Override
    public void setCompanyName(String name)
    {
        this.companyName = name;
    }
    
    private boolean isContactSessionPopulated()
    {
        return contactSessionPopulated;
    }

    private void setContactSessionPopulated(boolean contactSessionPopulated)
    {
        this.contactSessionPopulated = contactSessionPopulated;
    }

    @Override
    public UserSessionScriptObject getUserSessionScriptObject()
    {
        return userSessionScriptObject;
    }

    @Override
    public void resetUserSessionScriptObject()
    {
        setUserSessionScriptObject(null);
    }
    
    public void setUserSessionScriptObject(UserSessionScriptObject scriptObject)
    {
        this.userSessionScriptObject = scriptObject;
    }
    
    private Long getCurrentRetrivedNotificaitonId()
    {
        return currentRetrivedNotificaitonId;
    }

    private void setCurrentRetrivedNotificaitonId(Long currentRetrivedNotificaitonId)
    {
        this.currentRetrivedNotificaitonId = currentRetrivedNotificaitonId;
    }

    private Map<Long, InteractionContext> getInteractionContexts()
    {
        return interactionContexts;
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded)
    {
        // A one-character input is XORed with 0x1f and then with the first key. Every character is
        // XORed with a key chosen by its index modulo 5, so the sixth character reuses the first
        // key. The result is interned, so equal constants share one instance.
        final char[] chars = encoded.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x1f;
        }
        for (int i = 0; i < chars.length; i++)
        {
            final int key;
            switch (i % 5)
            {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
