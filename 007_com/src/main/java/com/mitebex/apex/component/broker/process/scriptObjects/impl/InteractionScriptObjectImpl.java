/*
 * Exposes interaction operations, such as phone login, user sessions, recipient lookup and running
 * an interaction script for a notification, as methods that scripts can call through the
 * interpreter. Collaborating services are supplied through setters, and the class is marked
 * @Configurable for Spring. Per-call state lives on the instance between script calls: the contact
 * session, notification id, current user session and interaction context. A typical run calls
 * retrieveInteractionContext to store the context for a notification. runInteractionScript then
 * builds a fresh interpreter, loads the named script with the others as subscripts, attaches
 * script objects and interprets under a shared timer whose check can call
 * onCheckInteractionTimeoutEvent. On success, the login methods also populate and save the contact
 * session and keep the created session in userSessionScriptObject.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("interactionScriptObject")
public class InteractionScriptObjectImpl extends TelviRoScriptObjectImpl implements
		InteractionScriptObject 
{
     /**
      * Name of a content variable; runInteractionScript uses its value, when present, as the
      * script name instead of the default.
      */
     private static final String INTERACTION_SCRIPT_VARIABLE = decode(prepare(""));
	
	// encoded string literals, decoded once at class load
	private static final String[] STRINGS = new String[] {
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare(""))
		};
	
	/**
	 * Value is in seconds: configureScriptTimeoutTimer multiplies by 1000, so 300 becomes a first
	 * check and repeat period of 300000 ms.
	 */
	private static final long DEFAULT_SCRIPT_TIMEOUT = 300;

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
	 * Set by retrieveInteractionContext, including to null when none is found;
	 * runInteractionScript throws when it is null.
	 */
	private transient InteractionContext interactionContext;
	
	/**
	 * Replaced with a new transient interpreter on every runInteractionScript; the timeout
	 * callback terminates whichever interpreter is current.
	 */
	private transient ScriptInterpreter interpreter = null;
	
	/**
	 * Read by getInitiatingEvent and retrieveInitialEventScriptObject, and copied into every user
	 * session this object creates.
	 */
	private transient Long notificationId;
	
	//timer for checking if an interaction script has exceeded the alloted total runtime vars
	private static transient InternalEventTimer runtimeTimer = new InternalEventTimer(STRINGS[14]);
	/**
	 * Handle of this instance's scheduled runtime check on the static runtimeTimer, which all
	 * instances share; null when no check is pending.
	 */
	private transient TimerTask task;
	/**
	 * Written from the timer callback and read by scripts through isSessionTimeout, so an
	 * AtomicBoolean gives visibility across threads; no shown code sets it back to false.
	 */
	private transient AtomicBoolean isSessionTimeout = new AtomicBoolean(false);
	
	private transient String nodeName;
	
	private transient UserSessionScriptObject userSessionScriptObject;
	
	private transient EventScriptObject initialEventScriptObject;
	
	private transient ContactSession contactSession;
	
	/**
	 * Primitive while its accessors use Long, so passing null to setSessionDeviceId throws a
	 * NullPointerException on unboxing.
	 */
	private transient long sessionDeviceId;
	
	/**
	 * The only field declared here that is not transient, so it alone of these fields survives
	 * Java serialization.
	 */
	private String companyName;
	
	/**
	 * Holds the result of populateCallinContactSession from authenticatePhoneLogin; when true,
	 * isCallInProgress makes no service calls.
	 */
	private transient boolean contactSessionPopulated;
	
	public InteractionScriptObjectImpl() {
		super();
		// Gives the object its fixed script-object name, taken from the decoded string table.
		setName(STRINGS[11]); 
	}

    /********************************* Script Called Methods*************************************************/

	//Method for authenticating a user at an interactive phone call. Authentication is done using the
	//login and pin provided
	@InterpreterAccessable
	@SuppressExceptionLogging
	@Deprecated
	public UserSessionScriptObject authenticatePhoneLogin(String login, String pin) {
		// When isMSPInstalled is true, the organization-less form is refused with a deprecation
		// exception; otherwise it delegates using the default organization's name.
		if (getOrganizationService().isMSPInstalled())
		{
			throw new TelviRoDeprecatedException(logString(LogMessages.METHOD_DEPRECATED, new Object[]{STRINGS[6], STRINGS[7]}));
		}
		else
		{
			return authenticatePhoneLogin(getOrganizationService().getDefaultOrganization().getName(), login, pin);
		}
	}

	@InterpreterAccessable
	@SuppressExceptionLogging
	public UserSessionScriptObject authenticatePhoneLogin(String organizationName, String login, String pin) {
	    ensureValid();
		
		boolean invalidAuth = false;
		UserSessionScriptObject session = null;
		
		Person person = null;
		
		// Keeps -1 only if getOrgIdByName throws, and in that case authentication is never
		// attempted.
		long organizationId = -1;
		// Any exception, including a failed organization lookup or a NullPointerException from a
		// null authentication result, is treated the same as a wrong login or pin.
		try {
			
			organizationId = getOrganizationService().getOrgIdByName(organizationName);
			
	        // now authenticate
			person = getAuthenticationService().authenticatePhoneLogin(login, pin, organizationId).getAuthenticatedPerson();
			
			if (person == null){
				invalidAuth = true;
			}
		} catch (Exception e) {
			invalidAuth = true;
		}
		
		if (invalidAuth) {
			logInfo(LogMessages.AUTHENTICATION_FAILED, login); 
			// The failed-login session is built directly and given its own NotificationServiceImpl
			// rather than coming from the factory; it carries an empty target name and an invalid
			// company status.
			UserSessionScriptObject invalidSession = new UserSessionScriptObjectImpl();
			((UserSessionScriptObjectImpl)invalidSession).setNotificationService(new NotificationServiceImpl());
			
			session = invalidSession;
			session.setAuthenticated(false);
			((UserSessionScriptObjectImpl)session).setCompanyStatusValid(false);
			session.setUserTargetName("");
			
			session.setSessionDeviceId(this.getSessionDeviceId());
		} else {
			logInfo(LogMessages.AUTHENTICATION_SUCCEEDED, login);
			// Company status rules: maintenance or terminated organizations are always invalid;
			// test or assigned organizations are valid only for company admins or developers; e.g.
			// a plain user in a test organization gets false plus the test/assigned flag; all
			// others are valid.
			try{
				session = this.getTelviRoScriptObjectFactory().createUserSessionScriptObject(getNodeComponentContext(), person);
				session.setAuthenticated(true);
				session.setUserTargetName(person.getNotificationTargetName());
				session.setSessionDeviceId(getSessionDeviceId());
				
				//check for blocked company
				if (person.isInMaintenanceOrganization() || person.isInTerminatedOrganization()) {
					//maintenance & terminated organization users can't login
					((UserSessionScriptObjectImpl)session).setCompanyStatusValid(false);
					((UserSessionScriptObjectImpl)session).setInvalidDueToMantenanceTerminated(true);
				} else if (person.isInTestOrganization() || person.isInAssignedOrganization()) {
					//testing/bogus organization - only company admin & developer users can login
					if (person.isCompanyAdmin() || person.isDeveloper()) {
						((UserSessionScriptObjectImpl)session).setCompanyStatusValid(true); //assigned or testing company admins or developers can login
					} else {
						((UserSessionScriptObjectImpl)session).setCompanyStatusValid(false);
						((UserSessionScriptObjectImpl)session).setInvalidDueToTestAssigned(true);
					}
				} else {
					//company status ok
					((UserSessionScriptObjectImpl)session).setCompanyStatusValid(true);
				} 
			}catch(Exception e) {
				// Marking failure here keeps the contact session below from being populated for a
				// session that could not be set up.
				invalidAuth = true;
			}
		} 
		
		// The contact session is populated only after a successful login, and the result is kept
		// so isCallInProgress can skip re-populating.
		if (!invalidAuth)
		{
			setContactSessionPopulated(this.populateCallinContactSession(person.getId()));
		}
		
		// Both outcomes carry the notification id and are stored, so getUserSessionScriptObject
		// returns the latest attempt.
		session.setNotificationId(this.getNotificationId());
		
		userSessionScriptObject = session;
		return userSessionScriptObject;
	}

	@InterpreterAccessable
	@Deprecated
	public boolean checkPhoneLogin(String login, String pin) 
	{
		if (getOrganizationService().isMSPInstalled())
		{
			throw new TelviRoDeprecatedException(logString(LogMessages.METHOD_DEPRECATED, new Object[]{STRINGS[4], STRINGS[5]}));
		}
		else
		{
			return checkPhoneLogin(getOrganizationService().getDefaultOrganization().getName(), login, pin);
		}
	}

	@InterpreterAccessable
	public boolean checkPhoneLogin(String organizationName, String login, String pin)
	{
		ensureValid();
		
		// Performs the same lookup and authentication as authenticatePhoneLogin but returns only a
		// boolean; it creates no session and does not update contactSessionPopulated.
		boolean authenticated = true;
		
		Person person = null;
		
		long organizationId = -1;
		try 
		{	
			organizationId = getOrganizationService().getOrgIdByName(organizationName);
			
	        // now authenticate
			person = getAuthenticationService().authenticatePhoneLogin(login, pin, organizationId).getAuthenticatedPerson();
			
			if (person == null)
			{
				authenticated = false;
			}
		} catch (Exception e) 
		{
			authenticated = false;
		}
		
		if (authenticated)
		{
			// The populate result is ignored here; the service still saves the contact session
			// when it returns one.
			populateCallinContactSession(person.getId());
		}
		
		return authenticated;
	}
	
	@InterpreterAccessable
	public boolean isCallInProgress()
	{
		boolean isCallInProgress = false;
		ContactSession contactSessionSaved = null;
		
		// Only runs when login did not populate the contact session; it then uses the person id
		// already stored on the session and this node's id.
		if (!isContactSessionPopulated())
		{
			long nodeId = this.getNodeComponentContext().getNodeComponentModel().getNodeId();
			contactSessionSaved = this.getContactSessionService().populateContactSession(this.getContactSession(), this.getContactSession().getPersonId(), nodeId);
			// A null result from populateContactSession is read as a call already in progress;
			// otherwise the returned session replaces the stored one and is saved.
			if (contactSessionSaved == null)
			{
				isCallInProgress = true;
			}
			else
			{
				this.setContactSession(contactSessionSaved);
			
				this.getContactSessionService().saveOrUpdateSession(this.getContactSession());
			}
		}
		
		return isCallInProgress;
	}
	
	/**
	 * Returns false only when the service returns null. It returns true when there is no contact
	 * session, when the session is already populated, or after saving a returned session; e.g. an
	 * already populated session gives true with no service call.
	 */
	private boolean populateCallinContactSession(long personId)
	{
		ContactSession contactSessionSaved = null;
		boolean isCallInInProgress = true;
		
		//make sure the contact session isnt already populated
		if (this.getContactSession() != null && !this.getContactSession().isPopulated())
		{	
			long nodeId = this.getNodeComponentContext().getNodeComponentModel().getNodeId();
			contactSessionSaved = this.getContactSessionService().populateContactSession(this.getContactSession(), personId, nodeId);
			if (contactSessionSaved == null)
			{
				isCallInInProgress = false;
			}
			else
			{
				this.setContactSession(contactSessionSaved);
			
				this.getContactSessionService().saveOrUpdateSession(this.getContactSession());
			}
		}
		
		return isCallInInProgress;
	}
	
	@InterpreterAccessable
	@Deprecated
	public UserSessionScriptObject createUserSession(String targetName) 
	{
		if (getOrganizationService().isMSPInstalled())
		{
			throw new TelviRoDeprecatedException(logString(LogMessages.METHOD_DEPRECATED, new Object[]{STRINGS[0], STRINGS[1]}));
		}
		else
		{
			return createUserSession(getOrganizationService().getDefaultOrganization().getName(), targetName);
		}
	}

	@SuppressExceptionLogging
	@InterpreterAccessable
	public UserSessionScriptObject createUserSession(String organizationName, String targetName)
	{
		Person person = null;
		
		Organization organization = null;
		try 
		{
			// Any exception from the lookup is treated as an unknown organization.
			organization = getOrganizationService().getOrganizationByName(organizationName);
		}
		catch(Exception e)
		{
			organization = null;
		}
		
		if (organization == null)
		{
			// For an unknown organization, the invalid session is returned at once. It is not
			// stored in userSessionScriptObject and gets no notification id, unlike the paths
			// below.
			UserSessionScriptObject invalidSession = this.getTelviRoScriptObjectFactory().createInvalidUserSessionScriptObject(this.getNodeComponentContext());
			
			invalidSession.setAuthenticated(false);
			invalidSession.setUserTargetName(targetName);
			return invalidSession;
		}
		
		// The person is looked up by target name within the organization; no login or pin is
		// checked and no contact session is populated here.
		person = this.getPersonService().getPersonByTargetName(organization, targetName);
		
		UserSessionScriptObject uss = null;
		
		if (person == null)
		{
			// An unknown target name yields an unauthenticated session that keeps the requested
			// name.
			uss = this.getTelviRoScriptObjectFactory().createInvalidUserSessionScriptObject(this.getNodeComponentContext());
			uss.setAuthenticated(false);
			uss.setUserTargetName(targetName);
		}
		else
		{
			// A known person yields an authenticated session named with the person's own
			// notification target name, which may differ from the name passed in.
			uss = this.getTelviRoScriptObjectFactory().createUserSessionScriptObject(this.getNodeComponentContext(), person);
			uss.setAuthenticated(true);
			uss.setUserTargetName(person.getNotificationTargetName());
			uss.setSessionDeviceId(getSessionDeviceId());
		}
			
		uss.setNotificationId(this.getNotificationId());
		
		userSessionScriptObject = uss;
		return uss;
	}


	@InterpreterAccessable
	@Deprecated
	public RecipientScriptObject getRecipient(String recipientName) {
		if (getOrganizationService().isMSPInstalled())
		{
			throw new TelviRoDeprecatedException(logString(LogMessages.METHOD_DEPRECATED, new Object[]{STRINGS[3], STRINGS[2]}));
		}
		else
		{
			return getRecipient(getOrganizationService().getDefaultOrganization().getName(), recipientName);
		}
	}

	@InterpreterAccessable
	public RecipientScriptObject getRecipient(String organizationName, String recipientName) 
	{
		ensureValid();
		// Loads the recipient into a container through the factory, then turns that container into
		// the script object returned.
		ScriptObjectContainer rsoContainer = this.getTelviRoScriptObjectFactory().loadRecipientScriptObject(organizationName, recipientName);
		
		return this.getTelviRoScriptObjectFactory().getRecipientScriptObject(rsoContainer);
	}

	@InterpreterAccessable
	public boolean retrieveInteractionContext(long notificationId) {
		// The context is stored before the null check, so a failed lookup clears any previous
		// context.
		InteractionContext context = this.getNotificationService().getInteractionContext(notificationId);
		this.setInteractionContext(context);
		
		PersonNotification prNotification =  getNotificationService().getPersonNotification(notificationId);
		NotificationAuditEvent auditEvent = null;
		// The delivered audit event is saved whenever a person notification exists, even if no
		// interaction context is found.
		if (prNotification != null)
		{
			auditEvent = NotificationAuditEvent.createEvent(prNotification.getEventId(), prNotification.getId(), TelviRoAuditEventType.PHONE_NOTIFICATION_PROVIDER_DELIVERED, this.getNodeName());
			this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
		
		if (context == null) {
			logWarn(LogMessages.MISSING_CONTEXT, notificationId);
			return false;
		}
		
		return true;
	}
	
	@InterpreterAccessable
	public boolean runInteractionScript(long notificationId,
			String recipientTargetName,
			ScriptObject recipientScriptObject,
			ScriptObject personNotificationScriptObject, ScriptObject calloutNotificationScriptObject,
			ScriptObject userSessionScriptObject,
			ScriptObject solicitationScriptObject) {

		//fetch the personNotificationId from the notificationId
		long personNotificationId = this.getNotificationService().getPersonNotificationId(notificationId);
		//method returns the interaction context
		boolean isContextFound = retrieveInteractionContext(personNotificationId);
		
		//if true, then run script
		if (!isContextFound)
		{
			// Returns false without running anything when no context exists; script failures
			// instead propagate as DeviceScriptException.
			return isContextFound;			
		}
		
		this.runInteractionScript(recipientScriptObject, personNotificationScriptObject, userSessionScriptObject, solicitationScriptObject);

		return true;
	}

	@InterpreterAccessable
	public void runInteractionScript(ScriptObject recipientScriptObject,
									 ScriptObject personNotificationScriptObject,
									 ScriptObject userSessionScriptObject,
									 ScriptObject solicitationScriptObject) 
	{
		InteractionContext context = this.getInteractionContext();
		if (context == null) 
		{
			// Requires a context from an earlier retrieveInteractionContext call.
			throw new DeviceScriptException(new FoundationSuppressLogStackTraceException(logString(LogMessages.INVALID_INTERACTION_SCRIPT)));
		}
		
		// A new interpreter per run keeps script objects and scripts from a previous run out of
		// this one.
		this.setInterpreter(this.getInvoqScriptFactory().createTransientInterpreter());
		
		long notificationId = context.getNotificationId();
		ScriptPackageVersion version = context.getScriptPackageVersion();
		if (version == null) {
			throw new DeviceScriptException(logString(LogMessages.INVALID_SCRIPT_VERSION, notificationId));
		}
		
		ScriptObject contentScriptObject = this.getTelviRoScriptObjectFactory().createContentScriptObject();

		// The notification commodity's variables become the content object, which is the first
		// object added to the interpreter.
		contentScriptObject.setVariableContainer(context.getNotificationCommodity().extractAsScriptVariables(true));
		this.getInterpreter().addScriptObject(contentScriptObject);
		
		String scriptPackageName = version.getScriptPackageName();
		
		// The default name applies unless the content object defines the script-name variable,
		// whose string value then takes over.
		String scriptName = STRINGS[10]; //default script name if it's not defined in the content script object
		if (contentScriptObject.variableExists(INTERACTION_SCRIPT_VARIABLE))
		{
			scriptName = ((ScriptVariable)contentScriptObject.getVariable(INTERACTION_SCRIPT_VARIABLE)).getValueString();
		}
		List<Script> scripts = version.getScriptsByType(ScriptType.INTERACTION);
		boolean scriptFoundAndLoaded = false;
		// Names match case-insensitively. A matching script becomes the main script and every
		// other interaction script is added as a subscript; with duplicate names, setScript is
		// called once per match.
		for(Script script: scripts) {
			if (script.getName().equalsIgnoreCase(scriptName)) {
				scriptFoundAndLoaded = true;
				this.getInterpreter().setScript(script.getInvoqScript());
			}
			else
			{
				this.getInterpreter().addSubscript(script.getInvoqScript());	
			}
		}
		
		// Throws before any caller script objects are attached when no interaction script has the
		// wanted name.
		if (!scriptFoundAndLoaded) {
			throw new DeviceScriptException(logString(LogMessages.FALIED_LOAD_SCRIPT, scriptPackageName, scriptName));
		}
		
		this.getInterpreter().addScriptObject(recipientScriptObject);
		this.getInterpreter().addScriptObject(personNotificationScriptObject);
		this.getInterpreter().addScriptObject(userSessionScriptObject);
		this.getInterpreter().addScriptObject(solicitationScriptObject);
		
		// Collects the names of the four caller objects; the initial capacity of 3 only sizes the
		// set and does not limit it.
		Set<String> preDefScriptObjects = new HashSet<String>(3);
		preDefScriptObjects.add(recipientScriptObject.getName());
		preDefScriptObjects.add(personNotificationScriptObject.getName());
		preDefScriptObjects.add(userSessionScriptObject.getName());
		preDefScriptObjects.add(solicitationScriptObject.getName());
		
		// Salvaged objects from the context are recreated. Any whose name clashes with a caller
		// object is skipped, so the caller's version wins, and the rest receive this node's
		// context.
		List<ScriptObjectProxy> scriptObjectProxies = context.getScriptObjectProxies();
        for(ScriptObjectProxy proxy : scriptObjectProxies) {
        	//a salvaged script object maybe a collision of the ones we've added
        	ScriptObject scriptObject = proxy.createScriptObject();
        	if (!preDefScriptObjects.contains(scriptObject.getName()))
        	{
	        	if (scriptObject instanceof TelviRoScriptObject) {
	        		((TelviRoScriptObject)scriptObject).setNodeComponentContext(this.getNodeComponentContext());
	        	}
	        	
	            this.getInterpreter().addScriptObject(scriptObject);
        	}
        }
		
        // The timeout is the default, or the first value of a named variable on a named script
        // object, parsed as seconds; e.g. "60" gives 60000 ms, and a non-numeric value throws
        // NumberFormatException before interpretation.
        long timeout = DEFAULT_SCRIPT_TIMEOUT;
        if (this.getInterpreter().scriptObjectExist(STRINGS[9]) && this.getInterpreter().getScriptObject(STRINGS[9]).variableExists(STRINGS[8])) 
        {
        	timeout = Long.parseLong((String)this.getInterpreter().getScriptObject(STRINGS[9]).getVariable(STRINGS[8]).get(0));
        }
        
        // The timer starts just before interpretation, and the finally block cancels it on success
        // or failure, so no check fires after the script ends.
        configureScriptTimeoutTimer(timeout);
        
        try {
        	this.getInterpreter().interpret();
        } catch( Exception e) {
        	// Any exception is wrapped with the package name, script name and the original
        	// exception's text.
        	throw new DeviceScriptException(logString(LogMessages.FALIED_EXE_SCRIPT, scriptPackageName, scriptName, e.toString()));
        } finally{
        	cancelScriptTimeoutTimer();
        }
		
	}
	// sets up the script timeout timer vars
	private void configureScriptTimeoutTimer(long timeout){
		// Cancels any earlier task first, so an instance never has two checks pending.
		cancelScriptTimeoutTimer();
		
		// A zero or negative timeout disables the check. Otherwise a repeating
		// CheckMaximumScriptRuntime runs first after timeout*1000 ms and then at that same period.
		if (timeout > 0){
			CheckMaximumScriptRuntime cmsr = new CheckMaximumScriptRuntime(InteractionScriptObjectImpl.this);
			task = runtimeTimer.schedule(cmsr,  timeout * 1000, timeout * 1000);
		}
	}
	
	//cancel the script timeout timer
	private void cancelScriptTimeoutTimer(){
		// Safe to call repeatedly; the task is cleared after cancelling.
		if (task != null){
			task.cancel();
			task = null;
		}
	}
	
	public void onCheckInteractionTimeoutEvent(){
		// The flag is set before terminate, so scripts that read isSessionTimeout after being
		// stopped see true.
		setSessionTimeout(true);
		this.getInterpreter().terminate();
		logError(LogMessages.SCRIPT_RUNTIME_EXCEEDED);
	}
	
	
	/********************************* Required method registry*********************************************/
	@Override
	public List<Object> registerRequired() 
	{
		// Lists the collaborators this object needs: the script object factory, authentication
		// service, interpreter factory and business script service.
		return createRequiredList(new Object[] {
				getTelviRoScriptObjectFactory(),
				getAuthenticationService(),
				getInvoqScriptFactory(),
				getBusinessScriptService()  
			});
	}

	@Override
	public void hydrate(List<Object> values) 
	{
		// Empty input is rejected. The first value must be the hydration controller, which is
		// validated before the superclass hydrates the rest.
		if (values.size() <= 0) {
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
		}
		
		ensureValidParameter((TelviRoHydrationController) values.get(0));
		super.hydrate(values);
	}
	
	/*************************************Accessor methods*****************************************/
	
    public AuthenticationService getAuthenticationService() {
		return authenticationService;
	}
	
	public void setAuthenticationService(
			AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public ScriptInterpreterFactory getInvoqScriptFactory() {
		return invoqScriptFactory;
	}

	public void setInvoqScriptFactory(ScriptInterpreterFactory invoqFactory) {
		this.invoqScriptFactory = invoqFactory;
	}

	public BusinessScriptService getBusinessScriptService() {
		return businessScriptService;
	}

	public void setBusinessScriptService(BusinessScriptService businessScriptService) {
		this.businessScriptService = businessScriptService;
	}

	public EventService getEventService() {
		return eventService;
	}
	
	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}
	
	public InteractionContext getInteractionContext() {
		return interactionContext;
	}
	
	public void setInteractionContext(InteractionContext interactionContext) {
		this.interactionContext = interactionContext;
	}
	
	private ScriptInterpreter getInterpreter() {
		return interpreter;
	}

	private void setInterpreter(ScriptInterpreter interpreter) {
		this.interpreter = interpreter;
	}
	
	public PersonService getPersonService() {
		return personService;
	}
	
	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}
	
	/**
	 * @return contactSessionService
	 */
	private ContactSessionService getContactSessionService() {
		return contactSessionService;
	}

	/**
	 * @param contactSessionService
	 */
	public void setContactSessionService(ContactSessionService contactSessionService) {
		this.contactSessionService = contactSessionService;
	}
	
	/**
	 * @return contactSession
	 */
	private ContactSession getContactSession() {
		return contactSession;
	}

	/**
	 * @param contactSession
	 */
	@Override
	public void setContactSession(ContactSession contactSession) {
		this.contactSession = contactSession;
	}
	
	public Long getNotificationId() {
		return notificationId;
	}

	@Override
	public void setNotificationId(Long notificationId) {
		this.notificationId = notificationId;
	}

	@InterpreterAccessable
	public EventScriptObject getInitiatingEvent()
	{
		// Loads the notification by the stored id and builds a fresh event script object from its
		// event.
		Notification notification = getNotificationService().getNotification(this.notificationId);
		Event event = notification.getEvent();
		
		//The EventScriptObject built from the event of this notification.
		EventScriptObject initiatingEventScriptObject = this.getTelviRoScriptObjectFactory().createEventScriptObject(0, this.getNodeComponentContext(), event);
		// Only when an initial event object was retrieved earlier does it fill in extra variables.
		if( this.getInitialEventScriptObject() != null ) {
			//This is the event scriptor object created at the beginning of the Event life
			//cycle, it is with out salvaged variables, etc.
			EventScriptObject initialEventScriptObject = this.getInitialEventScriptObject();
			
			//Iterate through all of the original event object data members and copy them to
			//the event script object being the initiating event.
			Collection<ScriptVariable> variableList = initialEventScriptObject.getVariableContainer().values();
			Map<String, ScriptVariable> alreadySalvagedVariables = initiatingEventScriptObject.getVariableContainer();
			
			// add variables from the initial event that are not already present
			for (ScriptVariable scriptVariableFromEvent : variableList) 
			{
				// Only names missing from the new object are added, as shallow copies; e.g. if the
				// initial object has a and b and the new one has b, only a is copied and b keeps
				// its new value.
				if (!alreadySalvagedVariables.containsKey(scriptVariableFromEvent.getName())) 
				{
					initiatingEventScriptObject.saveVariable(scriptVariableFromEvent.makeShallowCopy());
				}
			}
		}
		
		return initiatingEventScriptObject;
	}

	@InterpreterAccessable
	public boolean isSessionTimeout() {
		return isSessionTimeout.get();
	}

	@Override
	public void retrieveInitialEventScriptObject(ScriptInterpreterFactory scriptInterpreterFactory)
	{
		// Returns silently when there is no notification id, notification or event, leaving any
		// earlier initial event object in place.
		if (notificationId == null || notificationId == 0) return;
		
		Notification notification = getNotificationService().getNotification(this.notificationId);
		if( notification == null ) return;
		
		Event event = notification.getEvent();
		if( event == null ) return;
		
		// Fetches the event's script object through the notification service, using the given
		// interpreter factory.
		this.setInitialEventScriptObject(getNotificationService().getEventScriptObject(scriptInterpreterFactory, event.getId()));
	}
	
	private void setSessionTimeout(boolean b) {
		isSessionTimeout.set(b);
	}

	private String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public EventScriptObject getInitialEventScriptObject() {
		return initialEventScriptObject;
	}

	public void setInitialEventScriptObject(
			EventScriptObject initialEventScriptObject) {
		this.initialEventScriptObject = initialEventScriptObject;
	}
	
	@Override
	public void resetInitialEventScriptObject() {
		this.setInitialEventScriptObject(null);
	}

	public Long getSessionDeviceId() {
		return sessionDeviceId;
	}

	@Override
	public void setSessionDeviceId(Long sessionDeviceId) {
		this.sessionDeviceId = sessionDeviceId;
	}

	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	@InterpreterAccessable
	public String getCompanyName() {
		return companyName;
	}

	@Override
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	private boolean isContactSessionPopulated() {
		return contactSessionPopulated;
	}

	private void setContactSessionPopulated(boolean contactSessionPopulated) {
		this.contactSessionPopulated = contactSessionPopulated;
	}

	@Override
	public UserSessionScriptObject getUserSessionScriptObject() {
		return userSessionScriptObject;
	}

	@Override
	public void resetUserSessionScriptObject() {
		// Clears the stored session so getUserSessionScriptObject returns null until a login or
		// createUserSession runs again.
		this.setUserSessionScriptObject(null);
	}

	public void setUserSessionScriptObject(UserSessionScriptObject userSessionScriptObject) {
		this.userSessionScriptObject = userSessionScriptObject;
	}

	// first stage of decoding an encoded literal: single characters get an extra mask
	private static char[] prepare(String s) {
		// toCharArray returns a new array, so the later in-place changes do not touch the source
		// string.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x36;
		}
		return chars;
	}

	// second stage of decoding: xor every character with a rotating five-value key
	private static String decode(char[] chars) {
		// Changes the array in place; the key depends only on the index modulo five, so positions
		// 0, 5, 10 share a key.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 30;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 30;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 54;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the canonical instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}
}
