/*
 * Base for phone device engines. It ties the engine's lifecycle to the node component context,
 * hands outbound payloads to the outbound task facilitator, and runs handler scripts for external
 * service requests that return. start publishes five message types and registers the voice
 * recordings resource category; stop withdraws both. Collaborating services are injected through
 * the setters and read by transports, as AbstractOutboundPhoneTransport does with the business
 * script service. The static flag is shared by every instance and by the transports, and it
 * switches control flow in several methods.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.JobType;
import com.mitebex.apex.component.NotificationJob;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.ExternalServiceRequestContext;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.ExternalServiceRequest2ScriptObjectImpl;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.ExternalServiceRequestScriptObjectImpl;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.ExternalServiceResponseScriptObjectImpl;
import com.mitebex.apex.component.communication.messages.ContactSessionStatusMessage;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.communication.messages.DispatchCompleteMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.communication.messages.ResourceChangedMessage;
import com.mitebex.apex.component.communication.messages.ResourceDeregistrationMessage;
import com.mitebex.apex.component.communication.messages.ResourceRegistrationMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;
import com.mitebex.apex.component.device.engine.PayloadProcessingResult;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.exceptions.ShutdownException;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.processor.DefaultScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractPhoneDeviceEngine extends AbstractDeviceEngine
{
	protected AbstractPhoneDeviceEngine()
	{
		super();
	}

	@Override
	public void start()
	{
	    // Without a context nothing can be published; with flag false the method logs and returns
	    // here, so no registration is sent.
	    if(getNodeComponentContext() == null)
	    {
	    	logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
	    	if(!flag)
	    		return;
	    }

	    getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	    getNodeComponentContext().publish(ContactSessionStatusMessage.class);
	    getNodeComponentContext().publish(ResourceRegistrationMessage.class);
	    getNodeComponentContext().publish(ResourceDeregistrationMessage.class);
	    getNodeComponentContext().publish(ResourceChangedMessage.class);
	    // Registration is sent only after ResourceRegistrationMessage has been published.
	    sendResourceRegistrationMessage();
	}

	/**
	 * Declares this component type as handling the voice recordings category; the deregistration
	 * below carries the same single category, so the two mirror each other.
	 */
	private void sendResourceRegistrationMessage()
	{
		ResourceRegistrationMessage message = new ResourceRegistrationMessage();
	    message.setComponentType(getComponentType());
	    List<ResourceCategoryType> categoryTypes = new ArrayList<ResourceCategoryType>();
	    categoryTypes.add(ResourceCategoryType.VOICE_RECORDINGS);
	    message.setCategoryTypes(categoryTypes);
	    sendMessage(message);
	}

	private void sendResourceDeregistrationMessage()
	{
		ResourceDeregistrationMessage message = new ResourceDeregistrationMessage();
	    message.setComponentType(getComponentType());
	    List<ResourceCategoryType> categoryTypes = new ArrayList<ResourceCategoryType>();
	    categoryTypes.add(ResourceCategoryType.VOICE_RECORDINGS);
	    message.setCategoryTypes(categoryTypes);
	    sendMessage(message);
	}

	@Override
	public void periodicWork()
	{
	}

	@Override
	public void stop()
	{
	    if(getNodeComponentContext() == null)
	    {
	        logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
	        if(!flag)
	            return;
	    }
	    getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
	    getNodeComponentContext().unpublish(ContactSessionStatusMessage.class);
	    // The deregistration is sent while ResourceDeregistrationMessage is still published; the
	    // three resource message types are unpublished only afterwards.
	    sendResourceDeregistrationMessage();
	    getNodeComponentContext().unpublish(ResourceRegistrationMessage.class);
	    getNodeComponentContext().unpublish(ResourceDeregistrationMessage.class);
	    getNodeComponentContext().unpublish(ResourceChangedMessage.class);
	}

    @Override
	public void processExternalServiceResponse(ExternalServiceResponseMessage responseMessage)
	{
	    InvoqScript externalServiceResponseHandlerScript = null;
	    // requestReturned uses this id to fetch the context stored when the request went out.
	    String requestId = responseMessage.getRequestID().toString();
	    ScriptInterpreter interp = getScriptFactory().createTransientInterpreter();
	    ExternalServiceRequestContext esrContext = getNodeComponentContext().requestReturned(requestId);
	    // A response with no matching context is logged and dropped without running any script;
	    // the interpreter created above goes unused.
	    if(esrContext == null)
	    {
	        logError(LogMessages.ESR_UNIQUE_REQUESTOR_NOT_FOUND, new Object[0]);
	        return;
	    }
	    // When the stored object is an ExternalServiceResponseScriptObjectImpl, the first lookup
	    // is used, and it ignores the success flag unless flag is set. Every other request object
	    // uses the second lookup, which also takes whether the call succeeded.
	    if(esrContext.getRequestObject() instanceof ExternalServiceResponseScriptObjectImpl)
	    {
	        externalServiceResponseHandlerScript = ExternalServiceRequestScriptObjectImpl.getExternalServiceResponseHandlerScript(responseMessage.getCommodity(), esrContext.getRequestObjectName());
	        if(flag)
	            externalServiceResponseHandlerScript = ExternalServiceRequest2ScriptObjectImpl.getExternalServiceResponseHandlerScript(responseMessage.getCommodity(), esrContext.getRequestObjectName(), responseMessage.isWasSuccessful());
	    } else
	    {
	        externalServiceResponseHandlerScript = ExternalServiceRequest2ScriptObjectImpl.getExternalServiceResponseHandlerScript(responseMessage.getCommodity(), esrContext.getRequestObjectName(), responseMessage.isWasSuccessful());
	    }
	    // The handler runs with the original request object plus a default script object pointed
	    // at the global script log directory.
	    interp.addScriptObject(esrContext.getRequestObject());
	    interp.setScript(externalServiceResponseHandlerScript);
	    DefaultScriptObject defaultscriptobject = new DefaultScriptObject();
	    defaultscriptobject.setGlobalLogDir(getGlobalScriptLogDir());
	    interp.addScriptObject(defaultscriptobject);
	    interp.interpret();
	}

	@Override
	public void sendOutboundMessage(DeviceEnginePayloadMessage payload)
	{
	    // result stays null if process throws; the catch clauses can then only log, and the
	    // finally block has nothing to remove.
	    PayloadProcessingResult result = null;
	    try
	    {
	    	result = getOutboundTaskFacilitator().process(payload);
	        // An exception message from processing is forwarded as is; with flag false the method
	        // stops here, though the finally block still removes any task.
	        if(result.getExceptionMessage() != null)
	        {
	            sendMessage(result.getExceptionMessage());
	            if(!flag)
	                return;
	        }
	        if(result.getTask() != null)
	        {
	            // Dispatch completion is posted before the task runs, so it goes out even if
	            // executeTask then throws.
	            sendDispatchComplete(payload);
	            getOutboundTaskFacilitator().executeTask(result.getTask());
	        }
	    }
	    catch(ShutdownException e)
	    {
	        // ShutdownException is unchecked and is caught ahead of the generic clause, so it
	        // propagates instead of being recorded as a failed delivery.
	        throw e;
	    } catch(TransportUnrecoverableException e)
	    {
	        // An unrecoverable transport error marks the live notifications as failed deliveries
	        // using the raw transport message; it is not logged.
	        if(result != null && result.getLiveNotifications() != null)
	            getOutboundTaskFacilitator().failedDelivery(result.getLiveNotifications(), e.getRawMessage());
	    } catch(Exception e)
	    {
	        if(result != null && result.getLiveNotifications() != null)
	        {
	            // Query jobs are recorded as failed deliveries and other job types as failed
	            // connections; flag also records a failed connection for queries.
	            if(payload.getJob().getType() == JobType.Query)
	            {
	                getOutboundTaskFacilitator().failedDelivery(result.getLiveNotifications(), e.getMessage());
	                if(flag)
	                    getOutboundTaskFacilitator().failedConnection(result.getLiveNotifications(), e.getMessage());
	            } else
	            {
	                getOutboundTaskFacilitator().failedConnection(result.getLiveNotifications(), e.getMessage());
	            }
	        }
	        logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] {
	            getProtocol(), e
	        });
	    }
	    finally
	    {
	    	// Runs on every path, including the early return and the rethrown shutdown, so a task
	    	// produced by processing does not stay among the active outbound tasks.
	    	if(result != null && result.getTask() != null)
	    		getActiveOutboundTasks().removeTask(result.getTask());
	    }
	}

	/**
	 * Posts one DispatchCompleteMessage per notification id: every id of a Notification job, the
	 * single id of a Contact job, and none for other job types. For example, a notification job
	 * holding ids 5 and 9 posts two messages, and a repeated id is posted once per occurrence,
	 * because the list is not deduplicated.
	 */
	private void sendDispatchComplete(DeviceEnginePayloadMessage payload)
	{
	    boolean flag = AbstractPhoneDeviceEngine.flag;
	    Job job = payload.getJob();
	    List<Long> notificationIds = new ArrayList<Long>();
	    if(job.getType() == JobType.Notification)
	    {
	        notificationIds.addAll(((NotificationJob)job).getNotificationIds());
	    } else if(job.getType() == JobType.Contact)
	    {
	        notificationIds.add(((ContactJob)job).getNotificationId());
	    }
	    if(!notificationIds.isEmpty())
	    {
	        Iterator it = notificationIds.iterator();
	        // Same alternating pattern: with flag false, hasNext is tested before each element,
	        // and the method returns once the ids run out.
	        boolean checkNext = !flag;
	        do
	        {
	            if(checkNext)
	            {
	                if(!it.hasNext())
	                    return;
	                checkNext = false;
	            } else
	            {
	                Long notificationId = (Long)it.next();
	                DispatchCompleteMessage message = new DispatchCompleteMessage(notificationId);
	                getNodeComponentContext().post(message);
	                checkNext = true;
	            }
	        } while(true);
	    }
	}

	@Override
	protected abstract void onSettingChanged();

	public ScriptInterpreterFactory getScriptFactory()
	{
	    return scriptFactory;
	}

	public void setScriptFactory(ScriptInterpreterFactory scriptFactory)
	{
	    this.scriptFactory = scriptFactory;
	}

	public BusinessScriptService getBusinessScriptService()
	{
	    return businessScriptService;
	}

	public void setBusinessScriptService(BusinessScriptService businessScriptService)
	{
	    this.businessScriptService = businessScriptService;
	}

	public TelviRoHydrationController getHydrationController()
	{
	    return hydrationController;
	}

	public void setHydrationController(TelviRoHydrationController hydrationController)
	{
	    this.hydrationController = hydrationController;
	}

	public LocaleService getLocaleService()
	{
	    return localeService;
	}

	public void setLocaleService(LocaleService localeService)
	{
	    this.localeService = localeService;
	}

	public ResourceService getResourceService()
	{
	    return resourceService;
	}

	public void setResourceService(ResourceService resourceService)
	{
	    this.resourceService = resourceService;
	}

	public TelviRoScriptObjectFactory getScriptObjectFactory()
	{
	    return scriptObjectFactory;
	}

	public void setScriptObjectFactory(TelviRoScriptObjectFactory scriptObjectFactory)
	{
	    this.scriptObjectFactory = scriptObjectFactory;
	}

	public OrganizationService getOrganizationService()
	{
	    return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService)
	{
	    this.organizationService = organizationService;
	}

	/**
	 * Set through the setters above and read without null checks, so each must be set before the
	 * methods or transports that use it run.
	 */
	private ScriptInterpreterFactory scriptFactory;
	private TelviRoHydrationController hydrationController;
	private BusinessScriptService businessScriptService;
	private ResourceService resourceService;
	private LocaleService localeService;
	private OrganizationService organizationService;
	private TelviRoScriptObjectFactory scriptObjectFactory;

  // Selects alternate control flow in several methods; false by default.
  public static boolean flag = false;
}
